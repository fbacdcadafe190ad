/*
 * Subclasses must implement start and close; restart, update and openIntent do nothing unless
 * overridden.
 */
package com.drariro.mirrorclient.transports

import android.content.Intent

abstract class TransportSource {
    open var enabled: Boolean = false

    abstract fun start()
    abstract fun close()

    open fun restart() {}
    open fun update() {}
    open fun openIntent(intent: Intent) {}
}
