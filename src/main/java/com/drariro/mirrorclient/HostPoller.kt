/*
 * Probes one host for reachability in the background. A single thread loops: it reads the volatile
 * request each round, tries a TCP connect with a 500 ms limit, then sleeps a second. Each result
 * is posted to the main thread. There, online is updated only if the request was not replaced
 * meanwhile, and onResult is always called. start() and stop() own the thread, and request may be
 * changed from any thread while it runs.
 */
package com.drariro.mirrorclient

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * While started, tries a TCP connection to the current request's address about once a second and
 * reports on the main thread whether it answered.
 */
class HostPoller {
    class PollRequest(val address: InetSocketAddress, val userData: Any?)

    @Volatile
    var request: PollRequest? = null
    /**
     * Also called with results for a request that has since been replaced; compare the request
     * argument with request to tell them apart.
     */
    var onResult: (PollRequest, Boolean) -> Unit = { _, _ -> }

    /** Whether the current request answered its last poll. */
    var online = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    private var thread: Thread? = null

    fun start() {
        if (thread == null) {
            // A second start() while the thread is running does nothing.
            thread = thread { run() }
        }
    }

    fun stop() {
        thread?.interrupt()
        thread = null
    }

    private fun run() {
        try {
            // stop() ends the loop here or by interrupting the sleep; a connect under way is not
            // cut short by the interrupt, so the thread may run up to POLL_TIMEOUT longer.
            while (!Thread.interrupted()) {
                request?.let { request ->
                    val result = try {
                        Socket().use {
                            // A fresh address built from the host name and port looks the name up
                            // again each round; a failed lookup or connect counts as offline.
                            it.connect(InetSocketAddress(request.address.hostString, request.address.port), POLL_TIMEOUT)
                        }
                        true
                    } catch (e: IOException) {
                        false
                    }
                    handler.post {
                        // request is the one just polled and this.request is the current one; only
                        // a match may change online.
                        if (request == this.request) {
                            online = result
                        }
                        onResult(request, result)
                    }
                }
                // One round takes 1 s plus the connect time, so results come every 1 to 1.5 s.
                Thread.sleep(POLL_INTERVAL)
            }
        } catch (e: InterruptedException) {
        }
    }
}

private const val POLL_INTERVAL = 1000L
private const val POLL_TIMEOUT = 500
