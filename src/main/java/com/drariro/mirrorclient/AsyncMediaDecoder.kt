/*
 * Runs a MediaCodec in asynchronous callback mode and turns its callbacks into a simple feed API.
 * The codec callback adds free input buffer indices to a deque under a lock and signals a
 * condition. processInput takes an index, waiting up to one second if asked, copies the bytes in
 * and queues them. Output and format events go to the subclass hooks. start must run before input
 * is fed, and stop empties the deque and turns callbacks off.
 */
package com.drariro.mirrorclient

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class AsyncMediaDecoder(protected val codec: MediaCodec) {
  /**
   * Input buffer indices the codec has handed over but that are not yet filled; stop clears them
   * after the reset, so old indices are never reused.
   */
  private val buffers = ArrayDeque<Int>()
  private val bufferLock = ReentrantLock()
  private val bufferCondition = bufferLock.newCondition()
  protected val handler: Handler = Handler(Looper.getMainLooper())
  val callback: MediaCodec.Callback =
    object: MediaCodec.Callback() {
      override fun onInputBufferAvailable(codec: MediaCodec, id: Int) {
        // Callbacks that arrive before start's posted flag has run, or after stop, are ignored.
        if (!acceptBuffers) {
          return
        }
        bufferLock.withLock {
          buffers.add(id)
          // Wakes one processInput call that is blocked waiting for a buffer.
          bufferCondition.signal()
        }
      }

      override fun onOutputBufferAvailable(codec: MediaCodec, id: Int, info: MediaCodec.BufferInfo) {
        if (!acceptBuffers) {
          return
        }
        onOutput(id, info)
      }

      override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        this@AsyncMediaDecoder.onError(AppException("Codec error", cause = e))
      }

      override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        onNewFormat(format)
      }
    }
  private var running = false
  private var acceptBuffers = false
  protected abstract fun onOutput(id: Int, info: MediaCodec.BufferInfo)
  protected abstract fun onError(e: AppException)
  protected abstract fun onNewFormat(format: MediaFormat)
  /**
   * Release failures are only logged, so close can still finish.
   */
  open fun close() {
    this.stop()
    try {
      this.codec.release()
    } catch (e: IllegalStateException) {
      Log.w(TAG, e)
    }
  }
  fun processInput(data: ByteArray, offset: Int, length: Int, flags: Int, wait: Boolean, time: Long) {
    bufferLock.withLock {
      // Example: with wait true and an empty deque, the call waits for signals until the deadline;
      // if awaitUntil reaches the deadline and returns false, the input is dropped.
      var id = this.buffers.poll()
      if (id == null) {
        if (!wait) {
          return
        }
        // The deadline is set once, so wakeups that find no index do not extend the one-second
        // limit.
        val endTime = Date(System.currentTimeMillis() + 1000)
        while (id == null) {
          if (!bufferCondition.awaitUntil(endTime)) {
            return
          }
          id = this.buffers.poll()
        }
      }
      val buffer = codec.getInputBuffer(id)!!
      buffer.position(0)
      buffer.put(data, offset, length)
      try {
        // The size queued is the position after put, which equals length, because the position was
        // reset to 0 first.
        codec.queueInputBuffer(id, 0, buffer.position(), time, flags)
      } catch (e: IllegalStateException) {
        // On failure the input is dropped and the index is not put back into the deque.
        traceMessage(TAG, e.toString())
      }
    }
  }
  fun start(configure: () -> Unit) {
    // A restart first stops and resets the codec, then sets the callback and runs configure again.
    this.stop()
    bufferLock.withLock {
      try {
        // The callback must be set before configure, or the codec runs synchronously.
        this.codec.setCallback(this.callback)
        configure()
        this.handler.post {
          this.acceptBuffers = true
        }
        this.codec.start()
        this.running = true
      } catch (e: MediaCodec.CodecException) {
        throw AppException("Codec error", cause = e)
      }
    }
  }
  fun stop() {
    bufferLock.withLock {
      // Calling stop more than once does nothing after the first call.
      if (!this.running) {
        return
      }
      Log.i(TAG, "Stopping decoding")
      this.running = false
      // Errors from stop and reset are swallowed, so the deque and flags are still cleared.
      try {
        this.codec.stop()
      } catch (e: Throwable) {}
      try {
        this.codec.reset()
      } catch (e: Throwable) {}
      this.buffers.clear()
      this.acceptBuffers = false
    }
  }
}
