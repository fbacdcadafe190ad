/*
 * Plays an Opus audio stream. onData copies each packet into a pooled DataBuffer and queues it. A
 * background thread decodes the packets to 48 kHz stereo 16-bit PCM and writes them to an
 * AudioTrack, then returns each buffer to the pool. The pool size comes from the "audio_buffer"
 * preference. Call start once, and close stops the thread and waits for its cleanup.
 */
package com.drariro.mirrorclient

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import com.drariro.mirrorclient.deps.Opus
import com.drariro.mirrorclient.transports.Transport
import java.util.concurrent.ArrayBlockingQueue

class Audio(context: Context) {
  private val thread = Thread{ this.runThread() }
  /**
   * Buffers cycle from freeBuffers to nextBuffers and back, and both queues have room for the
   * whole pool, so put never blocks on a full queue.
   */
  val freeBuffers: ArrayBlockingQueue<DataBuffer>
  val nextBuffers: ArrayBlockingQueue<DataBuffer>
  private fun runThread() {
    var audio: AudioTrack? = null
    var decoder: Long = 0
    try {
      val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
        .build()
      val format = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(SAMPLE_RATE)
        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
        .build()
      val minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
      // Setting the performance mode needs the Builder from API 26; older versions use the
      // constructor with the same attributes.
      audio = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioTrack.Builder()
          .setAudioAttributes(attributes)
          .setAudioFormat(format)
          .setBufferSizeInBytes(minBufferSize)
          .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
          .build()
      } else {
        AudioTrack(attributes, format, minBufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
      }
      audio.play()
      decoder = Opus.opus_decoder_create(SAMPLE_RATE, 2)
      // A handle of 0 means the decoder could not be created; the exception ends the thread after
      // finally cleans up.
      if (decoder == 0L) {
        throw Exception("opus_decoder_create failed.")
      }
      val output = ByteArray(OPUS_FRAME_BYTES)
      // The loop ends on the interrupt flag or on InterruptedException from take or put.
      while(!Thread.interrupted()) {
        val data = nextBuffers.take()
        // Decoded samples per channel times 4 bytes (2 channels, 16 bit)
        audio.write(output, 0, Opus.opus_decode(decoder, data.data, 0, data.length, output, 0, OPUS_FRAME_SAMPLES, 0) * 4)
        freeBuffers.put(data)
      }
    } catch (e: InterruptedException) {
      Log.i(TAG, "Audio thread interrupted.")
    } finally {
      audio?.stop()
      audio?.release()
      if (decoder != 0L) {
        Opus.opus_decoder_destroy(decoder)
      }
    }
  }
  fun close() {
    this.thread.interrupt()
    // Blocks until the thread has released the track and the decoder.
    this.thread.join()
  }
  fun onData(data: Transport.Data) {
    // Bytes from the current position up to data.length. Empty packets, and packets larger than a
    // DataBuffer or than the remaining input, are dropped.
    val length = data.length - data.buffer.position()
    // Example: length 500 at position 100 gives 400 bytes, which are copied.
    if (length <= 0 || length > MAX_PACKET_SIZE || length > data.buffer.remaining()) {
      Log.w(TAG, "Dropping audio packet of length $length")
      return
    }
    val buffer = this.freeBuffers.poll()
    // When every buffer is waiting to be decoded, the packet is dropped without a log message.
    if (buffer != null) {
      buffer.length = length
      data.buffer.get(buffer.data, 0, buffer.length)
      nextBuffers.put(buffer)
    }
  }
  fun start() {
    this.thread.start()
  }
  init {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // The preference is stored as a string; a missing or non-numeric value counts as 1.
    val bufferConfig = prefs.getString("audio_buffer", null)?.toIntOrNull() ?: 1
    // 1 gives 3 buffers, 2 gives 6, and any other value gives 1.
    val capacity = when(bufferConfig) {
      1 -> 3
      2 -> 6
      else -> 1
    }
    this.freeBuffers = ArrayBlockingQueue(capacity)
    this.nextBuffers = ArrayBlockingQueue(capacity)
    for (i in 0 until capacity) {
      this.freeBuffers.put(DataBuffer())
    }
  }
  class DataBuffer {
    val data = ByteArray(MAX_PACKET_SIZE)
    var length = 0
  }
}

internal const val SAMPLE_RATE = 48000
/**
 * 48000 / 1000 × 10 = 480 samples per channel, which is 10 ms of audio.
 */
internal const val OPUS_FRAME_SAMPLES = SAMPLE_RATE / 1000 * 10
/**
 * 480 samples × 4 bytes = 1920 bytes.
 */
internal const val OPUS_FRAME_BYTES = OPUS_FRAME_SAMPLES * 4
internal const val MAX_PACKET_SIZE = 2880
