/*
 * Small helpers shared across the app: logging to both logcat and DebugView, debug-only toasts,
 * turning user text into an unresolved socket address, and a squared vector length.
 */
package com.drariro.mirrorclient

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.net.InetSocketAddress
import java.net.URI
import java.net.URISyntaxException

/** The log tag of a class: its simple name. */
val Any.TAG: String
    get() = javaClass.simpleName

/** Logs the message and shows it on the newest DebugView. */
fun traceMessage(tag: String, message: String) {
    Log.d(tag, message)
    DebugView.print("$tag: $message")
}

/**
 * Uses a fixed tag for callers that give none.
 */
fun Context.debugToast(message: String) = debugToast("debugToast", message)

/** Logs the message and, in a debuggable build only, shows it as a short Toast. */
fun Context.debugToast(tag: String, message: String) {
    Log.d(tag, message)
    if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
        // Posted to the main looper, so callers may be on any thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * "host" or "host:port" to an unresolved address; the port defaults to the host program's 1444.
 * Throws URISyntaxException when the text names no host.
 */
fun parseAddress(text: String, defaultPort: Int = 1444): InetSocketAddress {
    val uri = URI("tcp://${text.trim()}")
    // Text that URI cannot read as a server, such as a port that is not a number, leaves host null
    // and ends here.
    val host = uri.host ?: throw URISyntaxException(text, "No host")
    // Unresolved, so no DNS lookup happens here; MirrorActivity resolves the name later off the
    // main thread.
    return InetSocketAddress.createUnresolved(host, if (uri.port == -1) defaultPort else uri.port)
}

/** The squared length of a vector. */
fun length2(p: PointF) = p.x * p.x + p.y * p.y
