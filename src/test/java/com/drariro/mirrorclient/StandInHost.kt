/*
 * Test support for running the mirror-host program while keeping Robolectric's main looper going.
 * StandInHost starts the process, reads its first line for the port, and pumps the remaining lines
 * into lines from a daemon thread. nextLine() and other waits go through waitUntil, so main-thread
 * work posted by the activity keeps running while a test waits. uncaughtDuring() collects
 * exceptions that escape any thread during a block.
 */
package com.drariro.mirrorclient

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/** Runs target/native/mirror-host, the stand-in for the desktop host, on loopback. */
class StandInHost(vararg options: String, port: Int = 0) : AutoCloseable {
    /**
     * Port 0, the default, lets the system pick a free port; redirectErrorStream merges the host's
     * error output into the lines read below.
     */
    private val process = ProcessBuilder(listOf("target/native/mirror-host", "--port", "$port") + options)
        .redirectErrorStream(true).start()
    val lines = LinkedBlockingQueue<String>()
    val port: Int

    init {
        val reader = process.inputStream.bufferedReader()
        // The first line must read "listening on <port>"; anything else makes toInt() throw, and
        // the constructor fails.
        this.port = reader.readLine().removePrefix("listening on ").trim().toInt()
        // A daemon thread, so a reader blocked on a host that never exits does not keep the JVM
        // running.
        thread(isDaemon = true) { reader.forEachLine { lines.add(it) } }
    }

    /** The next line it prints, while the main looper runs. */
    fun nextLine(): String {
        waitUntil { lines.isNotEmpty() }
        return lines.poll()!!
    }

    override fun close() {
        process.destroy()
        // Waits for the process to exit, so the host is gone before the next test starts.
        process.waitFor()
    }
}

/** Runs the main looper, its clock going with real time, until the condition holds. */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    // Real time bounds the wait, while idleFor moves the looper clock 10 ms per round, so delayed
    // posts such as HOST_TIMEOUT fire roughly on schedule.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // check() throws IllegalStateException with "Timed out" once the limit passes.
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Runs the block and returns what any thread let fall uncaught meanwhile (on a device, a crash). */
fun uncaughtDuring(block: () -> Unit): List<Throwable> {
    val uncaught = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Only threads without a handler of their own report here; the previous handler is restored
    // even if block throws, and that exception then propagates.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
    try {
        block()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }
    return uncaught
}
