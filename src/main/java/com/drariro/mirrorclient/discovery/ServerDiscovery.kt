package com.drariro.mirrorclient.discovery

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.drariro.mirrorclient.AppException
import com.drariro.mirrorclient.TAG
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Handle incoming server discovery packets.
 *
 * @param context App context.
 */
class ServerDiscovery(context: Context) {
    private val lock = ReentrantLock()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var thread: Thread

    private var server: ServerSocket? = null
    private var client: Socket? = null

    /** Starts listening for discovery packets on a background thread. */
    fun start() {
        thread = thread {
            runServer()
        }
    }

    fun stop() {
        // Interrupt before closing the sockets: the IOException that close() causes in runServer
        // is only turned into InterruptedException if the flag is already set. Otherwise the loop
        // logs it and keeps running.
        thread.interrupt()
        lock.withLock {
            server?.close() // Unblocks accepting clients
            client?.close() // Unblocks reading from client socket
        }
        // Waits for runServer to return. start() must have run first, or the lateinit thread
        // throws here.
        thread.join()
    }

    /** Callback that runs on the listener thread for each new discovered host. */
    var onNewHost: (Host) -> Unit = {}

    private fun runServer() {
        try {
            val server = ServerSocket(SERVER_PORT).also {
                lock.withLock {
                    // Stored under the lock so stop() can close it from another thread while
                    // accept() blocks. A stop() that ran before this has already interrupted.
                    this.server = it
                    if (Thread.currentThread().isInterrupted) it.close()
                }
            }
            val buffer = ByteArray(READ_BUFFER_SIZE)

            // Main listener loop
            while (true) {
                try {
                    server.accept().also {
                        lock.withLock {
                            client = it
                        }
                    }.apply {
                        // A silent client times out after READ_TIMEOUT ms with an IOException,
                        // which is logged before the loop accepts the next client.
                        soTimeout = READ_TIMEOUT
                    }.let {
                        // Only one read is made, so the whole packet must arrive at once. Bytes
                        // past READ_BUFFER_SIZE are ignored.
                        val read = it.getInputStream().read(buffer, 0, buffer.size)
                        it.close()

                        // Minimum message size is protocol name + version + port + 1 char for name
                        if (read < PROTOCOL_NAME.length + 2 + 2 + 1) {
                            throw AppException("Too little data")
                        }

                        // Parse the data
                        val data = ByteBuffer.wrap(buffer)

                        // The first 4 characters must spell out the protocol name
                        for (i in 0 until PROTOCOL_NAME.length) {
                            if (data.get() != PROTOCOL_NAME[i].toByte()) {
                                throw AppException("Wrong protocol name")
                            }
                        }

                        // The endianess of the rest of the protocol depends based on the version bytes
                        data.order(ByteOrder.LITTLE_ENDIAN)
                        // Version 1 sent little-endian arrives as 0x01 0x00. Any other value
                        // switches the port to big-endian, and the version is not checked further.
                        if (data.short != 1.toShort()) {
                            data.order(ByteOrder.BIG_ENDIAN)
                        }
                        val hostPort = data.short
                        // The name runs from offset 8 to the end of the read, e.g. 20 bytes read
                        // gives a 12-byte name.
                        val hostName = String(
                                buffer,
                                data.position(),
                                read - data.position(),
                                Charsets.UTF_8)

                        // Report the new host details
                        it.remoteSocketAddress.let {
                            if (it is InetSocketAddress) {
                                // Always send unresolved addresses; the port is an unsigned 16-bit value
                                onNewHost(Host(InetSocketAddress.createUnresolved(it.hostString, hostPort.toInt() and 0xFFFF), hostName))
                            }
                        }
                    }
                } catch (e: IOException) {
                    // interrupted() clears the flag while testing it, and the rethrow ends the
                    // listener loop.
                    if (Thread.interrupted()) {
                        throw InterruptedException()
                    }
                    Log.d(TAG, "Client IO exception")
                } catch (e: AppException) {
                    if (Thread.interrupted()) {
                        throw InterruptedException()
                    }
                    Log.e(TAG, e.message)
                }
            }
        } catch (e: InterruptedException) {
            // This can be called from multiple places
            Log.d(TAG, "Host ping listener interrupted")
        } catch (e: IOException) {
            // The port could not be bound
            Log.e(TAG, "$e")
        }
    }
}

// Protocol constants
private const val PROTOCOL_NAME = "MIRD"
private const val SERVER_PORT = 1454

// Buffer for reading the wake-up packet, must be enough for version and name, any additional data is ignored
private const val READ_BUFFER_SIZE = 128

// In milliseconds
private const val READ_TIMEOUT = 1000
