/*
 * Accepts TCP connections on a background thread and posts each one to the thread that created
 * this source, where it is wrapped in a TCPTransport and reported once ready or failed. After any
 * I/O failure the listening channel is reopened and rebound. close() interrupts the loop and waits
 * for it to end.
 */
package com.drariro.mirrorclient.transports

import android.os.Handler
import android.util.Log
import com.drariro.mirrorclient.AppException
import com.drariro.mirrorclient.TAG
import com.drariro.mirrorclient.traceMessage
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.channels.ServerSocketChannel

class ServerTransportSource(val port: Int = 26806) : TransportSource() {
    private val thread = Thread { runThread() }

    /**
     * Handler() binds to the creating thread's Looper, so that thread needs one.
     */
    private val handler = Handler()

    private fun runThread() {
        while (!Thread.interrupted()) {
            var server: ServerSocketChannel? = null
            try {
                server = ServerSocketChannel.open()
                server.socket().bind(InetSocketAddress(port))

                server.socket().soTimeout = 500

                while (!Thread.interrupted()) {
                    try {
                        val socketChannel = server.accept()
                        handler.post {
                            val transport = TCPTransport(socketChannel)
                            Log.i(TAG, "Accepted TCP client from ${transport.address}")
                            transport.onReady = { onNewTransport(transport, null) }
                            transport.onError = { onNewTransport(transport, it.type); transport.close() }
                            transport.start()
                        }
                    } catch (e: SocketTimeoutException) {
                    }
                }

            } catch (e: IOException) {
                traceMessage(TAG, e.toString())
            } finally {
                server?.close()
            }
        }
    }

    override fun start() {
        thread.start()
    }

    var error: AppException? = null

    override fun close() {
        thread.interrupt()
        thread.join()
    }

    /**
     * Runs on the handler's thread. A null second argument means the transport is ready. Otherwise
     * it carries the error type, and the transport is closed right after.
     */
    var onNewTransport: (Transport, Int?) -> Unit = { _, _ -> }
}
