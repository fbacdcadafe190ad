/*
 * Finds peers advertised over DNS-SD, turns each service name into one or more IP:port addresses,
 * and keeps them in a cache saved to shared preferences as JSON. start() loads the cache and
 * starts a background thread. While enabled is true, that thread retries each inactive cached
 * address every second, opening a socket channel and handing it to a TCPTransport on the main
 * thread. Discovery results add addresses to the cache, a successful connection refreshes
 * lastSeen, and entries unseen for longer than the cache timeout are dropped at the next load.
 * cacheLock guards the list across the discovery callbacks, the network thread and the main
 * thread.
 */
package com.drariro.mirrorclient.transports

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.drariro.mirrorclient.TAG
import com.drariro.mirrorclient.debugToast
import com.drariro.mirrorclient.parseAddress
import com.drariro.mirrorclient.traceMessage
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an Int.
 */
private const val MS_CACHE_TIMEOUT = 1000*60*60*24*7
internal const val SERVICE_TYPE = "_superdisplay._tcp."

class MDNSTransportSource(private val context: Context) : TransportSource() {

    class Service(val address: String) {
        var name: String? = null

        var lastSeen: Long = 0
        /**
         * Set while a connection attempt or live transport exists for this address, so the network
         * thread does not open a second one; cleared on error so a later pass retries.
         */
        @Transient var active = false
        @Transient var transport: TCPTransport? = null
    }

    /**
     * Receives the transport with null when it becomes ready, or with the error's type when it
     * fails.
     */
    var onNewTransport: (Transport, Int?) -> Unit = { _, _ -> }

    /**
     * Opening the condition lets the network thread's block() return so it keeps polling; closing
     * it parks the thread at its next block(). Each enable starts discovery with a new listener,
     * which is kept so that disabling stops that same one.
     */
    override var enabled: Boolean = false
        set(value) {
            if (value != enabled) {
                if (value) {
                    condition.open()
                    listener = MyDiscoveryListener().also {
                        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, it)
                    }
                }
                else {
                    condition.close()
                    listener?.let {
                        nsdManager.stopServiceDiscovery(it)
                        listener = null
                    }
                }
                field = value
            }
        }

    private val handler = Handler(Looper.getMainLooper())
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val networkThread = Thread { runNetwork() }
    private val condition = ConditionVariable()
    private var listener: MyDiscoveryListener? = null

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val serviceCache = mutableListOf<Service>()
    private val cacheLock = ReentrantLock()

    private var deferSave = false

    /**
     * Returns the entry with this exact address or appends a new one, so repeated discoveries of
     * one address keep a single entry; callers hold cacheLock.
     */
    private fun getOrAddService(address: String): Service =
        serviceCache.find { it.address == address } ?:
        Service(address).also { serviceCache.add(it) }

    /**
     * Replaces the cache with the saved list, then drops entries whose lastSeen is older than
     * MS_CACHE_TIMEOUT. Any exception is logged; if it happens after clear(), as when no value is
     * stored yet, the cache stays empty.
     */
    private fun load() {
        try {
            prefs.getString("mdns_cache", null).let {
                serviceCache.clear()
                serviceCache.addAll(Gson().fromJson(it, object : TypeToken<List<Service>>() {}.type))
                serviceCache.removeAll { System.currentTimeMillis() > it.lastSeen + MS_CACHE_TIMEOUT }
            }
        }
        catch (ex: Throwable) {
            Log.w(TAG, ex)
        }
    }

    private fun runNetwork() {
        // Each pass waits while disabled, tries every inactive cached address, then sleeps one
        // second.
        while (!Thread.interrupted()) {
            condition.block()
            cacheLock.withLock {
                for (service in serviceCache) {
                    try {
                        if (!service.active) {
                            // Marked before connecting so later passes skip this entry until an
                            // error clears it.
                            service.active = true
                            val addr = parseAddress(service.address, 0)
                            // Name resolution and SocketChannel.open() run here, off the main
                            // thread; an IOException from either clears active and is traced.
                            val address = InetSocketAddress(InetAddress.getByName(addr.hostName), addr.port)
                            val channel = SocketChannel.open()
                            // The transport is built and started on the main thread; any exception
                            // there also clears active so the address is retried.
                            handler.post {
                                try {
                                    val transport = TCPTransport(channel, address)
                                    // On success the entry's lastSeen is refreshed and the cache
                                    // saved, which keeps the entry from expiring at load.
                                    transport.onReady = {
                                        onNewTransport(transport, null)
                                        cacheLock.withLock {
                                            service.lastSeen = System.currentTimeMillis()
                                            save()
                                        }
                                    }
                                    // Reports the failure, closes the transport and clears active,
                                    // so the next pass reconnects.
                                    transport.onError = {
                                        onNewTransport(transport, it.type)
                                        service.transport?.close()
                                        service.transport = null
                                        service.active = false
                                    }
                                    transport.start()
                                    service.transport = transport
                                }
                                catch (ex: Throwable) {
                                    service.active = false
                                }
                            }
                        }
                    }
                    catch (ex: IOException) {
                        service.active = false
                        traceMessage(TAG, ex.toString())
                    }
                }
            }
            // An interrupt that arrives outside the sleep is caught by the interrupted() check at
            // the top of the loop.
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                // close() ends the loop
                return
            }
        }
    }

    private fun save() {
        try {
            // Gson writes only address, name and lastSeen; apply() stores the value
            // asynchronously.
            prefs.edit().putString("mdns_cache", Gson().toJson(serviceCache)).apply()
        }
        catch (ex: Throwable) {
            Log.w(TAG, ex)
        }
    }

    inner class MyDiscoveryListener : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {
            context.debugToast("Service discovery started")
        }

        override fun onDiscoveryStopped(serviceType: String) {
            context.debugToast("Service discovery stopped")
        }

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            context.debugToast(TAG, "Service found: ${serviceInfo.serviceName}")
            try {
                // The service name holds URL-safe base64: a little-endian port followed by IPv4 addresses
                val encoded = serviceInfo.serviceName.substringBefore("(")
                val byteString = Base64.decode(encoded, Base64.URL_SAFE)

                val buffer = ByteBuffer.wrap(byteString)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                // The port is unsigned: bytes E8 FD read as the short -536, and masking with
                // 0xFFFF gives 65000.
                val port = buffer.short.toInt() and 0xFFFF

                // Reads addresses until the buffer runs out
                while (true) {
                    val ipBytes = ByteArray(4)
                    // When fewer than four bytes remain, get() throws BufferUnderflowException,
                    // which the catch below absorbs; addresses read before it are already cached.
                    // A 10-byte decode thus yields the port and two addresses.
                    buffer.get(ipBytes)
                    val ip = InetAddress.getByAddress(ipBytes)

                    val socketAddress = InetSocketAddress(ip, port).toString().substring(1)

                    cacheLock.withLock {
                        // Every address from one service name gets that name, and the cache is
                        // saved after each one.
                        getOrAddService(socketAddress).name = serviceInfo.serviceName
                        save()
                    }
                }
            }
            catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            Log.i(TAG, "Service lost: ${serviceInfo.serviceName}")
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            context.debugToast("Start discovery failed: $errorCode")
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            context.debugToast("Stop discovery failed: $errorCode")
        }
    }

    /**
     * Interrupts the network thread and waits up to one second for it, then stops discovery.
     */
    override fun close() {
        networkThread.interrupt()
        networkThread.join(1000)
        // Stops the service discovery if it still runs
        enabled = false
    }

    /**
     * Turning discovery off and on again starts a fresh listener; does nothing while disabled.
     */
    override fun restart() {
        if (enabled) {
            enabled = false
            enabled = true
        }
    }

    /**
     * Loads the cache before the thread first reads it. A Thread can be started only once, so a
     * second start() call throws IllegalThreadStateException.
     */
    override fun start() {
        cacheLock.withLock {
            load()
        }
        networkThread.start()
    }
}
