/*
 * Shows the last ten printed lines in a magenta TextView on top of the parent. Building one makes
 * it the static instance used by the companion's print, and close removes the view and clears that
 * instance.
 */
package com.drariro.mirrorclient

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView

class DebugView(private val parentView: ViewGroup) {
  private val view: TextView
  private val lines = Array(10) {""}
  private val handler = Handler(Looper.getMainLooper())
  fun close() {
    this.parentView.removeView(this.view)
    Companion.instance = null
  }
  fun layout() {
    this.view.bringToFront()
  }
  fun print(str: String) {
    // Posted to the main looper so it can be called from any thread; the oldest line moves out.
    this.handler.post {
      for (i in 0 until lines.size - 1) {
        lines[i] = lines[i + 1]
      }
      lines[lines.size - 1] = str
      this.view.text = lines.joinToString("\n")
    }
  }
  companion object {
    private var instance: DebugView? = null
    fun print(str: String) = instance?.print(str)
  }
  init {
    this.view = TextView(this.parentView.context)
    this.view.setTextColor(0xFFFF00FF.toInt())
    this.view.z = 30f
    this.parentView.addView(view)
    instance = this
  }
}
