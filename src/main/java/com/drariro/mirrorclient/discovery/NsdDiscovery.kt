/*
 * Browses DNS-SD for SERVICE_TYPE, resolves each matching service, and appends the resolved ones
 * to services while also handing them to onNewHost. Additions and removals coming from NsdManager
 * callbacks are posted to a main-looper handler, so those list changes run in order on the main
 * thread. getNextHost cycles through the list to offer alternate candidates when a slot needs one.
 */
package com.drariro.mirrorclient.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.drariro.mirrorclient.TAG
import java.net.InetSocketAddress

class NsdDiscovery(context: Context) : NsdManager.DiscoveryListener {
    var onNewHost: (Host) -> Unit = {}

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    internal val handler = Handler(Looper.getMainLooper())
    internal val services = mutableListOf<NsdServiceInfo>()

    /**
     * Takes the head and moves it to the tail, so repeated calls rotate: with [A, B, C] the calls
     * return A, B, C, A. Returns null when nothing has been resolved.
     */
    fun getNextHost(): Host? {
        if (!services.isEmpty()) {
            // Rotate service list
            val service = services.removeAt(0)
            services.add(service)
            return Host(InetSocketAddress(service.host, service.port), service.serviceName)
        }
        return null
    }

    fun start() {
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this)
    }

    fun stop() {
        nsdManager.stopServiceDiscovery(this)
    }

    override fun onServiceFound(service: NsdServiceInfo) {
        Log.i(TAG, "Service found: ${service.serviceName}")
        // Services of any other type are logged but never resolved.
        if (service.serviceType == SERVICE_TYPE) {
            val tag = TAG
            nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                override fun onResolveFailed(service: NsdServiceInfo?, errorCode: Int) {
                    Log.w(tag, "Failed to resolve service ${service?.serviceName} ($errorCode)")
                }

                override fun onServiceResolved(service: NsdServiceInfo?) {
                    service?.let {
                        Log.i(tag, "Service resolved: ${it.serviceName}")
                        // The add and the notification happen together on the main looper, so
                        // onNewHost sees the list already containing the new service.
                        handler.post {
                            // No duplicate check is made, so a service resolved twice appears
                            // twice in the rotation.
                            services.add(it)
                            onNewHost(Host(InetSocketAddress(it.host, it.port), it.serviceName))
                        }
                    }
                }
            })
        }
    }

    override fun onServiceLost(service: NsdServiceInfo) {
        // Removal goes through the same handler, so it is ordered with the additions already
        // posted there.
        handler.post {
            if (service.serviceType == SERVICE_TYPE) {
                Log.i(TAG, "Service lost: ${service.serviceName}")
                // The lost event carries a new instance, so the service is matched by its name.
                services.removeAll { it.serviceName == service.serviceName }
            }
        }
    }

    override fun onDiscoveryStarted(regType: String) {
        Log.i(TAG, "Service discovery started")
    }

    override fun onDiscoveryStopped(serviceType: String) {
        Log.i(TAG, "Service discovery stopped")
    }

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.w(TAG, "Service discovery start failed ($errorCode)")
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.w(TAG, "Service discovery stop failed ($errorCode)")
    }
}

/**
 * The exact type string passed to discovery and compared against found and lost services.
 */
internal val SERVICE_TYPE = "_mirrorbrush._tcp."
