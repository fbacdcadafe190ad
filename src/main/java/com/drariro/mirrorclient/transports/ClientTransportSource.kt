/*
 * Keeps a saved list of manually added TCP hosts and, while enabled, keeps trying to open a
 * transport to each host that has none. A background thread waits on a condition variable that the
 * enabled setter opens. It then copies the host list under a lock, opens a socket channel for each
 * unconnected host and posts the transport setup to the main thread. New transports and their
 * errors go out through onNewTransport, and list changes go out through onAddOrRemoveHost. start
 * loads the saved hosts before it launches the thread.
 */
package com.drariro.mirrorclient.transports

import android.content.Context
import android.content.SharedPreferences
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.preference.PreferenceManager
import com.drariro.mirrorclient.TAG
import com.drariro.mirrorclient.parseAddress
import com.drariro.mirrorclient.traceMessage
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ClientTransportSource(context: Context) : TransportSource() {

    /**
     * transport stays null until the main thread sets one up, and it is set back to null after an
     * error so that the next pass reconnects.
     */
    private class Host(val id: String, val addr: InetSocketAddress) {
        var transport: TCPTransport? = null
    }

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val handler = Handler(Looper.getMainLooper())
    private val networkThread = Thread { runNetwork() }
    private val condition = ConditionVariable()
    private var hosts = mutableListOf<Host>()
    private val hostsLock = ReentrantLock()

    /**
     * A null third argument means the transport became ready; otherwise it carries the error type.
     */
    var onNewTransport = { _: String, _: Transport, _: Int? -> }
    var onAddOrRemoveHost = { _: String, _: InetSocketAddress, _: Boolean -> }

    private var enabledState = false
    override var enabled: Boolean
        get() { return enabledState }
        set(value) {
            // Closing the condition stops the loop only at the next block() call, and transports
            // that are already open stay open.
            if (value)
                condition.open()
            else
                condition.close()
            enabledState = value
        }

    /**
     * Set while load runs so that each addHost call it makes does not rewrite the preference set
     * it is reading.
     */
    private var deferSave = false

    private fun load() {
        deferSave = true
        prefs.getStringSet("manual_hosts", null)?.forEach {
            try {
                addHost(it)
            } catch (e: Throwable) {
                Log.w(TAG, e.toString())
            }
        }
        deferSave = false
    }

    private fun save() {
        if (deferSave)
            return

        val editor = prefs.edit()
        // Each host is stored as hostString plus port, so a name is saved as entered and not as a
        // resolved address.
        editor.putStringSet("manual_hosts", hosts.map { "${it.addr.hostString}:${it.addr.port}" }.toSet())
        editor.apply()
    }

    fun addHost(addrStr: String): Boolean {
        val addr = parseAddress(addrStr, 26796)

        val id = "$addr"
        // This duplicate check runs outside the lock; a duplicate returns false with no callback
        // and no save.
        val dup = hosts.firstOrNull { it.id == id }
        if (dup != null)
            return false

        val host = Host(id, addr)
        hostsLock.withLock {
            hosts.add(host)
        }
        onAddOrRemoveHost(id, addr, true)
        save()
        return true
    }

    fun removeHost(id: String) {
        val host = hosts.firstOrNull { it.id == id }
        if (host != null) {
            hostsLock.withLock {
                hosts.remove(host)
            }
            onAddOrRemoveHost(id, host.addr, false)
            host.transport?.close()
            save()
        }
    }

    // While enabled, tries once per second to connect every host that has no transport yet.
    private fun runNetwork() {
        while (!Thread.interrupted()) {
            condition.block()

            val hosts =
                hostsLock.withLock {
                    hosts.toTypedArray()
                }

            for (host in hosts) {
                try {
                    if (host.transport == null) {
                        // The name is resolved again on each attempt; a lookup failure is an
                        // IOException, so it is logged and the loop goes on to the next host.
                        val addr = InetSocketAddress(InetAddress.getByName(host.addr.hostString), host.addr.port)
                        val socket = SocketChannel.open()
                        handler.post {
                            // A pass before this one may have connected the host already.
                            if (host.transport != null) {
                                socket.close()
                                return@post
                            }
                            val transport = TCPTransport(socket, addr)
                            transport.onReady = { onNewTransport(host.id, transport, null) }
                            transport.onError = {
                                onNewTransport(host.id, transport, it.type)
                                host.transport?.close()
                                host.transport = null
                            }
                            transport.start()
                            host.transport = transport
                        }
                    }
                } catch (e: IOException) {
                    traceMessage(TAG, "$e")
                }
            }

            try {
                // An interrupt during this sleep ends the thread.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                // close() ends the loop
                return
            }
        }
    }

    override fun start() {
        load()
        networkThread.start()
    }

    override fun close() {
        networkThread.interrupt()
        networkThread.join(1000)
    }
}
