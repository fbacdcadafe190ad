/*
 * Drives DiscoveryManager through Robolectric's NsdManager shadow, with the test acting as the
 * system. It calls the discovery listener that the manager registered for SERVICE_TYPE, then the
 * resolve listener that this opened, and expects the resolved service to appear in wifiHost with
 * its name and port. StandInHost supplies the port that the resolved service points at. Discovery
 * is stopped in finally, so a failed assertion still ends it.
 */
package com.drariro.mirrorclient.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.drariro.mirrorclient.StandInHost
import com.drariro.mirrorclient.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NsdDiscoveryTest {
    @Test
    fun resolvedServiceBecomesTheWifiHost() {
        val app = RuntimeEnvironment.getApplication()
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val discovery = DiscoveryManager(app)
        discovery.start()
        try {
            StandInHost().use { host ->
                val other = NsdServiceInfo().also { it.serviceName = "Printer"; it.serviceType = "_ipp._tcp." }
                val service = NsdServiceInfo().also { it.serviceName = "Desk"; it.serviceType = SERVICE_TYPE }
                nsd.getDiscoveryListeners(SERVICE_TYPE)!![0].let {
                    it.onServiceFound(other)
                    it.onServiceFound(service)
                }
                // Only services of SERVICE_TYPE are resolved, so finding a service of another type
                // must not open a resolve listener for it.
                assertTrue(nsd.getResolveListeners(other).isNullOrEmpty())
                // Host and port are set only now, as a resolve result would carry them; the shadow
                // finds the resolve listener by this same info object.
                service.host = InetAddress.getLoopbackAddress()
                service.port = host.port
                nsd.getResolveListeners(service)!![0].onServiceResolved(service)
                // wifiHost is polled rather than read at once, since the resolved host need not be
                // published before onServiceResolved returns.
                waitUntil { discovery.wifiHost.value != null }
                assertEquals("Desk", discovery.wifiHost.value!!.name)
                assertEquals(host.port, discovery.wifiHost.value!!.address.port)
            }
        } finally {
            discovery.stop()
        }
    }
}
