/*
 * Frames and carries packets over a pair of byte channels; subclasses such as TCPTransport supply
 * the connection setup and the closing. One reading thread runs finishConnect() and posts onReady.
 * It then loops, reading a 6-byte header and its payload into a reused buffer and calling onData
 * synchronously. Any failure becomes an AppException that is posted to onError once. send() may be
 * called from other threads, and close() marks the transport so that the errors it causes are not
 * reported.
 */
package com.drariro.mirrorclient.transports

import android.os.Handler
import android.os.Looper
import com.drariro.mirrorclient.AppException
import com.drariro.mirrorclient.ErrorType
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A packet stream: each packet is its payload length (u32), its type (u16), both little-endian,
 * then the payload. start() returns at once; a thread of its own connects, reports onReady and
 * reads the peer's packets, handing each to onData on that thread. onReady and onError run on the
 * main thread, onError at most once; close() gives no error.
 */
abstract class Transport(private val input: ReadableByteChannel, private val output: WritableByteChannel) {
    /** A received packet: buffer is positioned at the payload, which ends at length. */
    class Data(val type: Int, val buffer: ByteBuffer, val length: Int)

    abstract val address: InetSocketAddress?
    abstract val isRemote: Boolean
    protected abstract fun doClose()
    protected abstract fun finishConnect()

    var onReady: () -> Unit = {}
    var onError: (AppException) -> Unit = {}

    /** Runs on the reading thread; an AppException it throws ends the transport with that error. */
    var onData: (Data) -> Unit = {}

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created with the object but started only by start(), so the callbacks must be set first; a
     * thread cannot be started twice, so start() works once.
     */
    private val thread = Thread { run() }
    /**
     * closed silences onReady and onError once close() has run; failed keeps onError to a single
     * call.
     */
    private val closed = AtomicBoolean(false)
    private val failed = AtomicBoolean(false)

    fun start() = thread.start()

    fun close() {
        // compareAndSet lets only the first close() call doClose(); an IOException from closing is
        // dropped.
        if (closed.compareAndSet(false, true)) {
            try {
                doClose()
            } catch (e: IOException) {
            }
        }
    }

    fun send(type: Int, payload: ByteArray) {
        val packet = ByteBuffer.allocate(HEADER_SIZE + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        // A 10-byte payload of type 3 makes a 16-byte packet: length 10 in four bytes, type 3 in
        // two, then the payload; flip() readies it for writing.
        packet.putInt(payload.size).putShort(type.toShort()).put(payload).flip()
        // Holding the output lock for the whole packet keeps packets sent from different threads
        // from interleaving; write() may take only part of the buffer, hence the loop.
        synchronized(output) {
            while (packet.hasRemaining()) {
                output.write(packet)
            }
        }
    }

    private fun run() {
        try {
            finishConnect()
            // Checked on the main thread, so a close() made while connecting suppresses onReady.
            handler.post { if (!closed.get()) onReady() }
            // One buffer serves every packet and only grows; onData receives this same buffer, so
            // it must finish with the data before returning.
            var buffer = ByteBuffer.allocate(HEADER_SIZE + INITIAL_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            while (true) {
                buffer.clear().limit(HEADER_SIZE)
                readFully(buffer)
                // Absolute reads leave the position alone; the type is masked to 0 to 65535, while
                // the length is read as a signed int.
                val length = buffer.getInt(0)
                val type = buffer.getShort(4).toInt() and 0xFFFF
                // A length of 2 GiB or more reads as negative; that, or more than 16 MiB, is taken
                // as a stream that does not come from a mirror host.
                if (length < 0 || length > MAX_PAYLOAD) {
                    throw AppException("Not a mirror host", ErrorType.InvalidHost)
                }
                // A 100,000-byte payload exceeds the first 65,542-byte buffer, so a 100,006-byte
                // buffer replaces it and is kept for later packets.
                if (buffer.capacity() < HEADER_SIZE + length) {
                    buffer = ByteBuffer.allocate(HEADER_SIZE + length).order(ByteOrder.LITTLE_ENDIAN)
                }
                // The header stays in bytes 0 to 5, and the payload is read after it up to the
                // packet's end.
                buffer.clear().limit(HEADER_SIZE + length).position(HEADER_SIZE)
                readFully(buffer)
                buffer.position(HEADER_SIZE)
                // Data.length counts the header too, so the payload size is length minus the
                // buffer's position.
                onData(Data(type, buffer, HEADER_SIZE + length))
            }
        } catch (e: AppException) {
            // Includes AppExceptions thrown by onData, which end the loop just as read errors do.
            fail(e)
        } catch (e: EOFException) {
            // Comes from readFully when the peer has closed the stream.
            fail(AppException("Disconnected", ErrorType.Disconnected, e))
        } catch (e: IOException) {
            fail(AppException("Network error: $e", ErrorType.NetworkError, e))
        }
    }

    private fun readFully(buffer: ByteBuffer) {
        while (buffer.hasRemaining()) {
            // read() returns -1 at end of stream; a 0 just loops again.
            if (input.read(buffer) < 0) {
                throw EOFException()
            }
        }
    }

    private fun fail(e: AppException) {
        handler.post {
            // Checked on the main thread, so a close() made before the post runs still silences
            // the error.
            if (!closed.get() && failed.compareAndSet(false, true)) {
                onError(e)
            }
        }
    }
}

private const val HEADER_SIZE = 6
private const val INITIAL_SIZE = 64 * 1024
private const val MAX_PAYLOAD = 16 * 1024 * 1024
