/*
 * Drives MirrorActivity under Robolectric against a StandInHost process on loopback. launch()
 * builds the activity with the extras a caller passes. The helpers wait on the main looper through
 * waitUntil and read the result the activity finishes with. Each test covers one path: a full
 * session with video and sound, each failure's ErrorType, the silence timeout, and a second client
 * taking over. A pass-through AVC codec registered before each test counts the frames that reach
 * decoding.
 */
package com.drariro.mirrorclient

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MirrorActivityTest {
    /**
     * Counts frames handed to the registered codec; it is written from the codec's thread.
     */
    private val decoded = AtomicInteger()

    @Before
    fun registerCodec() {
        // The device's video codec is the host's part under Robolectric: it passes frames through.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output ->
            decoded.incrementAndGet()
            output.put(input)
        })
    }

    private fun launch(host: String, port: Int): ActivityController<MirrorActivity> {
        // Unresolved, as callers pass it; MirrorActivity does the lookup itself.
        val intent = Intent(RuntimeEnvironment.getApplication(), MirrorActivity::class.java)
            .putExtra("address", InetSocketAddress.createUnresolved(host, port))
            .putExtra("quality", 80)
            .putExtra("orientation", "landscape")
            .putExtra("allow_error_reports", true)
        // setup() takes the activity through create, start, resume and visible, so the lookup
        // thread is already running on return.
        return Robolectric.buildActivity(MirrorActivity::class.java, intent).setup()
    }

    private fun errorOf(controller: ActivityController<MirrorActivity>, seconds: Int = 10): Any? {
        // After an error, finishing waits for the fade started in fail(), so this runs the looper
        // instead of checking at once.
        waitUntil(seconds) { controller.get().isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
        // The error extra is the ErrorType; destroying here frees the activity before the next
        // launch.
        return shadowOf(controller.get()).resultIntent.getSerializableExtra("error").also { controller.destroy() }
    }

    /** The first view of that class on the screen's root: the Fader's ImageView, the DebugView's TextView. */
    private inline fun <reified T : View> overlay(activity: MirrorActivity): T {
        // Child 0 of the content view is the RelativeLayout that MirrorActivity builds.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }.first { it is T } as T
    }

    /**
     * Starts a host with the given options and returns the error the session ends with.
     */
    private fun errorWith(vararg options: String) = StandInHost(*options).use { errorOf(launch("127.0.0.1", it.port)) }

    @Test
    fun sessionShowsVideoAndPlaysSound() {
        val writes = Collections.synchronizedList(mutableListOf<ByteArray>())
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> writes.add(data.clone()) }
        // Makes the app debuggable so MirrorActivity adds a DebugView, whose TextView shows the
        // first-frame trace.
        RuntimeEnvironment.getApplication().applicationInfo.flags += ApplicationInfo.FLAG_DEBUGGABLE
        StandInHost().use { host ->
            val controller = launch("127.0.0.1", host.port)
            val activity = controller.get()
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
            // The host prints how it read the hello: each extra from launch(), plus version 1.
            assertEquals("hello quality=80 orientation=landscape allow_error_reports=1 version=1", host.nextLine())
            // The Fader's image hides once the decoder reports its first frame.
            waitUntil { overlay<ImageView>(activity).visibility == View.INVISIBLE }
            assertTrue(decoded.get() > 0)
            assertTrue(overlay<TextView>(activity).text.contains("First frame after"))
            // Waits for three writes and checks the second: 1920 bytes, not all zero.
            waitUntil { writes.size >= 3 }
            assertEquals(1920, writes[1].size)
            assertTrue(writes[1].any { it != 0.toByte() })

            // Back is a normal end: the activity finishes at once with no result intent, since
            // fail() never ran.
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
            assertNull(shadowOf(activity).resultIntent)
            controller.destroy()
        }
    }

    @Test
    fun eachFailureEndsWithItsErrorType() {
        // A name that cannot be resolved fails in the lookup thread.
        assertEquals(ErrorType.UnknownHost, errorOf(launch("no-such-host.invalid", 1444)))
        // The port is free once the socket closes, so connecting to it is refused and reported as
        // NetworkError.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(ErrorType.NetworkError, errorOf(launch("127.0.0.1", closedPort)))
        // Each host option makes one failure: refusal, another version, an unframed stream and a
        // closed connection.
        assertEquals(ErrorType.ConnectionRejected, errorWith("--refuse"))
        assertEquals(ErrorType.WrongVersion, errorWith("--version", "2"))
        assertEquals(ErrorType.InvalidHost, errorWith("--garbage"))
        assertEquals(ErrorType.Disconnected, errorWith("--close"))
    }

    @Test
    fun silentHostTimesOut() {
        StandInHost("--silent").use { host ->
            val controller = launch("127.0.0.1", host.port)
            // Waits for the hello to reach the host; onReady has armed the 10 s timeout by then.
            host.nextLine()
            // No frame has come yet, so the Fader's image still covers the screen.
            assertEquals(View.VISIBLE, overlay<ImageView>(controller.get()).visibility)
            // Robolectric's main looper clock moves only when told: 9 s is under HOST_TIMEOUT, and
            // 11 s in total is past it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            assertTrue(!controller.get().isFinishing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(ErrorType.TimedOut, errorOf(controller))
        }
    }

    @Test
    fun newClientReplacesTheSession() {
        StandInHost().use { host ->
            val first = launch("127.0.0.1", host.port)
            host.nextLine()
            // The host tells the first client, with packet type 5, that another client has
            // connected.
            val second = launch("127.0.0.1", host.port)
            assertEquals(ErrorType.NewClient, errorOf(first))
            // The newer session stays up.
            assertTrue(!second.get().isFinishing)
            second.destroy()
        }
    }
}
