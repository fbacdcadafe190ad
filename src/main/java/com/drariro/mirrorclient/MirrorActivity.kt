/*
 * Runs one mirroring session from start to end. onCreate resolves the host name on a worker
 * thread, then connect() starts a TCPTransport. onReady sends the hello, starts Audio and arms a
 * 10 s timeout. onPacket runs on the transport's thread: it first checks the host's hello reply,
 * then routes video-format, video, audio and new-client packets, and each packet re-arms the
 * timeout. All failures go through fail(), which records the error once and tears down through
 * endSession(); onDestroy also calls endSession() when no error came.
 */
package com.drariro.mirrorclient

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.drariro.mirrorclient.transports.TCPTransport
import com.drariro.mirrorclient.transports.Transport
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import kotlin.concurrent.thread

/**
 * The mirror screen: connects to the host at the "address" extra, tells it the settings it was
 * given, shows its video and plays its sound. An error finishes it with RESULT_CANCELED and the
 * ErrorType as "error".
 */
class MirrorActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var surfaceView: SurfaceView
    private lateinit var fader: Fader
    private var debugView: DebugView? = null
    private var transport: Transport? = null
    /**
     * Volatile because onPacket replaces decoder on the transport thread while endSession closes
     * it on the main thread; audio is set on the main thread and read on the transport thread.
     */
    @Volatile private var decoder: Decoder? = null
    @Volatile private var audio: Audio? = null
    /**
     * Read and written only on the transport thread, inside onPacket.
     */
    private var accepted = false
    /**
     * Set by endSession; once true, fail() returns at once and a late name lookup does not
     * connect.
     */
    private var ended = false
    private val timeout = Runnable { fail(AppException("The host stopped answering", ErrorType.TimedOut)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = RelativeLayout(this)
        surfaceView = SurfaceView(this)
        layout.addView(surfaceView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        setContentView(layout)
        fader = Fader(this)
        fader.inflate(layout)
        // When an error has ended the session, the fade started in fail() finishes the activity.
        fader.onFadeFinished = { if (ended) finish() }
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            debugView = DebugView(layout)
        }
        // The same extra also goes to the host in the hello; any other value leaves the
        // orientation to the system.
        requestedOrientation = when (intent.getStringExtra("orientation")) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        val address = intent.getSerializableExtra("address") as InetSocketAddress
        // The lookup blocks, so it runs off the main thread; its result is posted back and dropped
        // if the session ended meanwhile, for example by Back during a slow lookup.
        thread {
            try {
                val resolved = InetSocketAddress(InetAddress.getByName(address.hostString), address.port)
                handler.post { if (!ended) connect(resolved) }
            } catch (e: UnknownHostException) {
                handler.post { fail(AppException("Unknown host ${address.hostString}", ErrorType.UnknownHost, e)) }
            }
        }
    }

    private fun connect(address: InetSocketAddress) {
        transport = TCPTransport(SocketChannel.open(), address).also {
            it.onReady = { onReady(it) }
            // Transport reports at most one error, on the main thread, which is where fail() must
            // run.
            it.onError = ::fail
            it.onData = ::onPacket
            it.start()
        }
    }

    private fun onReady(transport: Transport) {
        val orientation = (intent.getStringExtra("orientation") ?: "").toByteArray()
        // 8 fixed bytes (4 for the name, 2 for the version, 1 for quality, 1 for the error-report
        // flag), then the orientation text; with "landscape" the payload is 17 bytes.
        val hello = ByteBuffer.allocate(8 + orientation.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(PROTOCOL_NAME.toByteArray()).putShort(PROTOCOL_VERSION.toShort())
            .put(intent.getIntExtra("quality", 80).toByte())
            .put((if (intent.getBooleanExtra("allow_error_reports", false)) 1 else 0).toByte())
            .put(orientation)
        // Sending blocks on the socket, so it gets its own thread; an IOException here is dropped,
        // and errors reach fail() only through onError or the timeout.
        thread { try { transport.send(PACKET_HELLO, hello.array()) } catch (e: IOException) {} }
        audio = Audio(this).also { it.start() }
        // Armed here rather than at connect, so a host that accepts the TCP connection but never
        // answers fails with TimedOut after 10 s.
        handler.postDelayed(timeout, HOST_TIMEOUT)
    }

    /** Runs on the transport's thread. */
    private fun onPacket(data: Transport.Data) {
        // Every packet from the host re-arms the timeout, so only 10 s of silence ends the
        // session.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, HOST_TIMEOUT)
        val buffer = data.buffer
        if (!accepted) {
            // The reply must be a hello with at least 7 payload bytes (4 for the name, 2 for the
            // version, 1 for the accept flag), so a 6-byte reply is refused before anything is
            // read past its end.
            if (data.type != PACKET_HELLO || data.length - buffer.position() < 7 ||
                String(buffer.array(), buffer.position(), 4) != PROTOCOL_NAME) {
                // Thrown on the transport thread; Transport catches it and reports it through
                // onError, which is fail().
                throw AppException("Not a mirror host", ErrorType.InvalidHost)
            }
            buffer.position(buffer.position() + 4)
            if (buffer.short.toInt() != PROTOCOL_VERSION) {
                throw AppException("The host speaks another version", ErrorType.WrongVersion)
            }
            // A zero byte means the host declined this client.
            if (buffer.get().toInt() == 0) {
                throw AppException("The host refused the connection", ErrorType.ConnectionRejected)
            }
            accepted = true
            // The hello reply carries nothing else to handle.
            return
        }
        when (data.type) {
            PACKET_VIDEO_FORMAT -> {
                // Both ints are read little-endian, the byte order Transport sets on its buffers.
                val width = buffer.int
                val height = buffer.int
                // Each format packet replaces the decoder and closes the old one first, so a size
                // change restarts decoding.
                decoder?.close()
                decoder = try {
                    Decoder(surfaceView.holder.surface, { fader.shouldHide = false }, ::fail).also { it.start(width, height) }
                } catch (e: IOException) {
                    // The Decoder constructor throws IOException when no AVC decoder exists; it
                    // becomes an error of type Unknown.
                    throw AppException("No video decoder", cause = e)
                }
            }
            // Dropped until a format packet has made a decoder; the frame runs from the buffer's
            // position up to length.
            PACKET_VIDEO -> decoder?.processInput(buffer.array(), buffer.position(), data.length - buffer.position(), 0, true, 0)
            PACKET_AUDIO -> audio?.onData(data)
            // Packet types not listed here are ignored.
            PACKET_NEW_CLIENT -> throw AppException("Another client took over the host", ErrorType.NewClient)
        }
    }

    private fun fail(e: AppException) {
        // Only the first error sets the result; later ones, from the decoder or a closing
        // transport, stop here.
        if (ended) return
        traceMessage(TAG, "${e.message}")
        // The enum is Serializable, so the caller reads it back with getSerializableExtra.
        setResult(RESULT_CANCELED, Intent().putExtra("error", e.errorType))
        endSession()
        // Finishes once the screen has faded out.
        if (fader.shouldHide) finish() else fader.shouldHide = true
    }

    /**
     * Both callers check ended first, so the transport, decoder, audio and debug view are closed
     * once per session.
     */
    private fun endSession() {
        ended = true
        handler.removeCallbacks(timeout)
        // Transport.close() reports no error, so the read failure it causes does not reach fail().
        transport?.close()
        decoder?.close()
        audio?.close()
        debugView?.close()
    }

    override fun onDestroy() {
        // Back or any other finish without an error still ends the session here; no result is set,
        // so the caller gets RESULT_CANCELED with no intent.
        if (!ended) endSession()
        super.onDestroy()
    }
}

private const val PROTOCOL_NAME = "MIRR"
private const val PROTOCOL_VERSION = 1
/**
 * 10 s, in milliseconds, that the host may stay silent.
 */
private const val HOST_TIMEOUT = 10000L
/**
 * Packet type numbers shared with the host; type 1 is the hello in both directions.
 */
private const val PACKET_HELLO = 1
private const val PACKET_VIDEO_FORMAT = 2
private const val PACKET_VIDEO = 3
private const val PACKET_AUDIO = 4
private const val PACKET_NEW_CLIENT = 5
