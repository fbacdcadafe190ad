/*
 * Tests the three transport sources that report through onNewTransport with a Transport and an
 * optional ErrorType ordinal. ServerTransportSource accepts peers on a port. ClientTransportSource
 * dials hosts kept in the manual_hosts preference. MDNSTransportSource connects to hosts whose NSD
 * service names encode their address. Every report is appended to reports, where a null error
 * marks a live connection and a later Disconnected ordinal marks its end. The last test checks
 * that registerMDNSService advertises the device under App.instance.userId.
 */
package com.drariro.mirrorclient.transports

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Base64
import androidx.preference.PreferenceManager
import com.drariro.mirrorclient.App
import com.drariro.mirrorclient.ErrorType
import com.drariro.mirrorclient.uncaughtDuring
import com.drariro.mirrorclient.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TransportSourcesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private val reports = mutableListOf<Pair<Transport, Int?>>()

    @Test
    fun serverSourceReportsAcceptedPeers() {
        // Binding port 0 and closing at once yields a port that was free a moment ago.
        val port = ServerSocket(0).use { it.localPort }
        val source = ServerTransportSource(port)
        source.onNewTransport = { transport, error -> reports.add(transport to error) }
        source.start()
        // Connects until the source listens; the socket closes at once, so the source reports the
        // connection with a null error and then its end as Disconnected, two reports in all.
        waitUntil { try { Socket("127.0.0.1", port).close(); true } catch (e: java.io.IOException) { false } }
        waitUntil { reports.size == 2 }
        assertNull(reports[0].second)
        assertEquals(ErrorType.Disconnected.ordinal, reports[1].second)
        source.close()

        // A port in use fails each bind; every failed try closes its channel.
        ServerSocket(0).use { busy ->
            fun openFiles() = java.io.File("/proc/self/fd").list()!!.size
            // Counts descriptors in /proc/self/fd; during 100 ms of failed binds, a leaked channel
            // per try would push the count past the limit of 20 new files.
            val before = openFiles()
            val blocked = ServerTransportSource(busy.localPort)
            blocked.start()
            Thread.sleep(100)
            val during = openFiles()
            blocked.close()
            assertTrue("${during - before} files opened", during - before < 20)
        }
    }

    @Test
    fun clientSourceKeepsManualHostsAndRetriesThem() {
        ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress()).use { peer ->
            val source = ClientTransportSource(context)
            // addHost returns false for a text it already holds, and the stored set keeps the text
            // exactly as given.
            assertTrue(source.addHost("127.0.0.1:${peer.localPort}"))
            assertFalse(source.addHost("127.0.0.1:${peer.localPort}"))
            assertEquals(setOf("127.0.0.1:${peer.localPort}"), prefs.getStringSet("manual_hosts", null))

            // A fresh source reads manual_hosts back; ids is checked right after start, so start
            // announces the stored host before it returns.
            val reloaded = ClientTransportSource(context)
            val ids = mutableListOf<String>()
            reloaded.onAddOrRemoveHost = { id, _, add -> if (add) ids.add(id) }
            reloaded.onNewTransport = { _, transport, error -> reports.add(transport to error) }
            reloaded.enabled = true
            reloaded.start()
            assertEquals(1, ids.size)
            val peerSaw = LinkedBlockingQueue<Int>()
            // The peer drops the first connection and reads from the second, so the expected
            // reports are connect, Disconnected, then a reconnect with a null error.
            thread { peer.accept().close(); peer.accept().use { peerSaw.add(it.getInputStream().read()) } }
            waitUntil { reports.size >= 3 }
            assertEquals(listOf(null, ErrorType.Disconnected.ordinal, null), reports.map { it.second }.take(3))
            // Removing the host also clears it from manual_hosts.
            reloaded.removeHost(ids[0])
            assertEquals(emptySet<String>(), prefs.getStringSet("manual_hosts", null))
            // Removing the host ends its connection.
            assertEquals(-1, peerSaw.poll(5, TimeUnit.SECONDS))
            // Closing must not leave uncaught throwables on the source's threads.
            assertEquals(emptyList<Throwable>(), uncaughtDuring { reloaded.close() })
        }
    }

    @Test
    fun mdnsSourceConnectsHostsNamedByTheirServices() {
        // Port 5555 is fixed because the advertised service name carries it.
        ServerSocket(5555, 5, java.net.InetAddress.getLoopbackAddress()).use { peer ->
            val source = MDNSTransportSource(context)
            source.onNewTransport = { transport, error -> reports.add(transport to error) }
            source.start()
            source.enabled = true
            val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            val listener = shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE)!![0]
            fun found(name: String) = listener.onServiceFound(NsdServiceInfo().also { it.serviceName = name; it.serviceType = SERVICE_TYPE })
            // A name that is not Base64 must be ignored without a report.
            found("not base64!")
            // The name is six bytes, a little-endian port short and four address bytes, Base64
            // encoded URL-safe without line breaks, followed by "(desk)"; the source must connect
            // to the port and address packed before the parenthesis.
            val address = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort(5555).put(byteArrayOf(127, 0, 0, 1))
            found(Base64.encodeToString(address.array(), Base64.URL_SAFE or Base64.NO_WRAP) + "(desk)")
            // Accepted on another thread so the source's connect can complete.
            thread { peer.accept() }
            waitUntil { reports.isNotEmpty() }
            assertEquals(InetSocketAddress("127.0.0.1", 5555), reports[0].first.address)
            assertNull(reports[0].second)
            // The JSON in mdns_cache has a lastSeen value starting with 1 and exactly one
            // "address" key, so only the valid host was cached.
            assertTrue(prefs.getString("mdns_cache", "")!!.contains("\"lastSeen\":1"))
            assertEquals(1, prefs.getString("mdns_cache", "")!!.split("address").size - 1)
            source.enabled = false
            assertEquals(emptyList<Throwable>(), uncaughtDuring { source.close() })
        }
    }

    @Test
    fun deviceIsAdvertisedUnderItsUserId() {
        registerMDNSService(context)
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val key = NsdServiceInfo().also { it.serviceName = App.instance.userId; it.serviceType = SERVICE_TYPE }
        // The shadow finds the registration listener by an info with the same name and type; the
        // registered port must be 26806.
        assertEquals(26806, shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(key))!!.port)
    }
}
