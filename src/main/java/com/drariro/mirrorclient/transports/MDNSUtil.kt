/*
 * Advertises this device on the local network as a SERVICE_TYPE service named after the app's user
 * id, with callbacks that only log the registration outcome.
 */
package com.drariro.mirrorclient.transports

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.drariro.mirrorclient.App

fun registerMDNSService(context: Context) {
    val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    val serviceInfo = NsdServiceInfo().apply {
        serviceName = App.instance.userId
        serviceType = SERVICE_TYPE
        // This is the port advertised with the service; the listener below only logs its result,
        // so a failed registration shows up in the log and nowhere else.
        port = 26806
    }

    nsdManager.registerService(
        serviceInfo,
        NsdManager.PROTOCOL_DNS_SD,
        object: NsdManager.RegistrationListener {
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                Log.i("registerMDNSService", "onRegistrationFailed")
            }

            override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {
                Log.i("registerMDNSService", "onServiceRegistered")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {
                Log.i("registerMDNSService", "onServiceUnregistered")
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                Log.i("registerMDNSService", "onUnregistrationFailed")
            }

        }
    )
}
