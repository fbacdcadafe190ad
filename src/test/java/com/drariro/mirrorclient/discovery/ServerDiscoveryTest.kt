/*
 * Tests ServerDiscovery, which listens on TCP port 1454 for announce packets and reports each
 * valid one through onNewHost. announce writes one packet: four protocol bytes, a little-endian
 * short 1, a little-endian port short, then the name bytes, so "Desk" gives 12 bytes. The second
 * test checks that start and stop neither hang nor throw when called back to back or when the port
 * is already taken.
 */
package com.drariro.mirrorclient.discovery

import org.robolectric.RuntimeEnvironment
import com.drariro.mirrorclient.uncaughtDuring
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ServerDiscoveryTest {
    private fun announce(name: String, port: Int, protocol: String = "MIRD") = Socket("127.0.0.1", 1454).use {
        // toShort keeps the low 16 bits, so 60000 is sent as the same two bytes and reads back as
        // 60000 only if the receiver treats them as unsigned.
        val packet = ByteBuffer.allocate(8 + name.length).order(ByteOrder.LITTLE_ENDIAN)
            .put(protocol.toByteArray()).putShort(1).putShort(port.toShort()).put(name.toByteArray())
        it.getOutputStream().write(packet.array())
        Thread.sleep(100)
    }

    @Test
    fun announcedHostIsReportedAndBadPacketsAreSkipped() {
        val hosts = LinkedBlockingQueue<Host>()
        val discovery = ServerDiscovery(RuntimeEnvironment.getApplication())
        discovery.onNewHost = { hosts.add(it) }
        discovery.start()
        try {
            var host: Host? = null
            // The listener may not be bound yet when start returns, so a refused connection is
            // retried up to 50 times, 100 ms apart.
            for (i in 0 until 50) {
                try {
                    announce("Desk", 5555)
                    host = hosts.poll(1, TimeUnit.SECONDS)
                    break
                } catch (e: java.net.ConnectException) {
                    Thread.sleep(100)
                }
            }
            // The address comes from the peer that sent the packet, loopback here, while the port
            // comes from the packet itself.
            assertEquals("127.0.0.1", host!!.address.hostString)
            assertEquals(5555, host.address.port)
            assertEquals("Desk", host.name)

            // A wrong protocol and a six-byte packet, too short even for the eight header bytes,
            // must both be skipped, so only Laptop arrives, and the 200 ms poll shows nothing else
            // was reported.
            announce("Desk", 5555, protocol = "HTTP")
            Socket("127.0.0.1", 1454).use { it.getOutputStream().write(byteArrayOf(77, 73, 82, 68, 1, 0)) }
            announce("Laptop", 60000)
            assertEquals("Laptop", hosts.poll(2, TimeUnit.SECONDS)!!.name)
            assertEquals(null, hosts.poll(200, TimeUnit.MILLISECONDS))
        } finally {
            discovery.stop()
        }
    }

    @Test
    fun listenerStopsRightAfterStartAndSurvivesABusyPort() {
        val discovery = ServerDiscovery(RuntimeEnvironment.getApplication())
        // Stop runs right after start on the same thread; the 5 s join limit turns a hang into a
        // failed assertion.
        val stopping = thread { discovery.start(); discovery.stop() }
        stopping.join(5000)
        assertFalse("stop() hangs", stopping.isAlive)

        // Holding port 1454 makes the listener's bind fail; uncaughtDuring collects uncaught
        // throwables, so the failure must be handled inside ServerDiscovery.
        ServerSocket(1454).use {
            val busy = ServerDiscovery(RuntimeEnvironment.getApplication())
            assertEquals(emptyList<Throwable>(), uncaughtDuring {
                busy.start()
                Thread.sleep(200)
                busy.stop()
            })
        }
    }
}
