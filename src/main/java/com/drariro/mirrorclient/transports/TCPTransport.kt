/*
 * Wraps a SocketChannel as a Transport: either an accepted connection, or one that dials connectTo
 * when finishConnect runs.
 */
package com.drariro.mirrorclient.transports

import android.util.Log
import com.drariro.mirrorclient.TAG
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

private const val CONNECT_TIMEOUT = 10000

class TCPTransport(val socket: SocketChannel, val connectTo: InetSocketAddress? = null) : Transport(socket, socket) {
    override val address = connectTo ?: socket.socket().remoteSocketAddress as? InetSocketAddress

    init {
        socket.socket().soTimeout = CONNECT_TIMEOUT
    }

    override fun doClose() {
        socket.close()
    }

    /**
     * A null address counts as remote; only loopback peers are local.
     */
    override val isRemote: Boolean = !(address?.address?.isLoopbackAddress ?: false)

    override fun finishConnect() {
        // Accepted sockets are already connected, so nothing happens for them.
        if (connectTo != null) {
            Log.i(TAG, "Connecting to $connectTo")
            socket.connect(connectTo)
        }
    }
}
