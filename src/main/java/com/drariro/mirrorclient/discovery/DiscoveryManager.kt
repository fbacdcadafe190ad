/*
 * Combines several host sources into three observable hosts: Wi-Fi, USB and a fixed local address.
 * NSD and server discovery feed hints into the Wi-Fi or USB slot, and the Wi-Fi slot pulls its
 * next candidate from NSD. start and stop bring every source up or down together, and the running
 * flag makes repeated calls do nothing.
 */
package com.drariro.mirrorclient.discovery

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.drariro.mirrorclient.HostPoller
import com.drariro.mirrorclient.parseAddress

class DiscoveryManager(context: Context) {
    val nsd = NsdDiscovery(context)
    val server = ServerDiscovery(context)

    private val wifi = DiscoverySlot(context, LAST_WIFI_HOST_ADDR, LAST_WIFI_HOST_NAME)
    private val usb = DiscoverySlot(context, LAST_USB_HOST_ADDR, LAST_USB_HOST_NAME)
    private val adb = HostPoller()

    val wifiHost = wifi.host
    val usbHost = usb.host
    val adbHost: MutableLiveData<Host?>
            = MutableLiveData<Host?>(null)

    init {
        // When the Wi-Fi candidate goes offline, the slot asks NSD for the next resolved service.
        wifi.requestHint = {
            nsd.getNextHost()
        }
        server.onNewHost = { host ->
            if (host.address.hostString.startsWith(USB_ADDR_PREFIX)) {
                usb.giveHint(host)
            } else {
                wifi.giveHint(host)
            }
        }
        nsd.onNewHost = wifi::giveHint

        adb.request = HostPoller.PollRequest(parseAddress("localhost:1444"), null)
        // adbHost is set to that local address whenever the poller reports it online, and to null
        // otherwise.
        adb.onResult = { request, online ->
            adbHost.value = if (online) Host(request.address, null) else null
        }
    }

    private var running = false

    fun start() {
        if (!running) {
            nsd.start()
            server.start()
            adb.start()
            usb.start()
            wifi.start()

            running = true
        }
    }

    fun stop() {
        if (running) {
            nsd.stop()
            server.stop()
            adb.stop()
            usb.stop()
            wifi.stop()

            running = false
        }
    }
}
