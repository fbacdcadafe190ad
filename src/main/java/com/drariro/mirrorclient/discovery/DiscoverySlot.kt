/*
 * Tracks one remembered host for a connection type. It polls a candidate, publishes it through
 * host while it is online, and saves it to the default shared preferences so the next launch
 * starts polling it again. When the current candidate is reported offline, the slot asks
 * requestHint for a replacement. Hints are ignored while the poller reports online.
 */
package com.drariro.mirrorclient.discovery

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.drariro.mirrorclient.HostPoller
import com.drariro.mirrorclient.TAG
import com.drariro.mirrorclient.parseAddress
import java.net.URISyntaxException

class DiscoverySlot(context: Context, private val lastHostNameKey: String, private val lastHostAddrKey: String) {
    /**
     * The default returns null, so an offline candidate stays in place until giveHint supplies
     * another one.
     */
    var requestHint: () -> Host? = { null }
    val host = MutableLiveData<Host?>(null)

    private val poller = HostPoller()

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    init {
        poller.onResult = { request, online ->
            if (!online && request == poller.request) {
                giveHint(requestHint())
            }
            if (online) {
                // userData carries the name stored by giveHint or on load; anything that is not a
                // String becomes null.
                host.value = Host(request.address, request.userData as? String)
                with (prefs.edit()) {
                    putString(lastHostAddrKey, host.value?.address?.hostString)
                    putString(lastHostNameKey, host.value?.name)
                    apply()
                }
                Log.d(TAG, "Saved ${host.value!!.address.hostString} (${host.value!!.name}) as $lastHostAddrKey")
            } else {
                host.value = null
            }
        }

        // A saved address that parseAddress rejects with URISyntaxException is ignored, and the
        // slot then waits for a hint.
        try {
            prefs.getString(lastHostAddrKey, null)?.let { addr ->
                poller.request = HostPoller.PollRequest(
                    parseAddress(addr),
                    prefs.getString(lastHostNameKey, null)
                )
                Log.d(TAG, "Loaded $addr (${poller.request!!.userData}) as $lastHostAddrKey")
            }
        } catch (_: URISyntaxException) {}
    }

    fun giveHint(host: Host?) {
        // A null hint is dropped, and so is any hint while the current candidate is online.
        if (!poller.online && host != null) {
            poller.request = HostPoller.PollRequest(host.address, host.name)
        }
    }

    fun start() {
        poller.start()
    }

    fun stop() {
        poller.stop()
    }
}

private const val SOURCE_WIFI = 0
private const val SOURCE_USB = 1
private const val SOURCE_COUNT = 2

internal const val LAST_WIFI_HOST_ADDR = "last_wifi_host"
internal const val LAST_WIFI_HOST_NAME = "last_wifi_host_name"
internal const val LAST_USB_HOST_ADDR = "last_usb_host"
internal const val LAST_USB_HOST_NAME = "last_usb_host_name"

internal const val USB_ADDR_PREFIX = "192.168.42."
