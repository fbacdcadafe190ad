/*
 * Wraps a platform AVC MediaCodec. MirrorActivity builds one Decoder per video format, start()
 * configures the codec with that size and the target surface, and each output buffer is rendered
 * straight to the surface. Only the first rendered frame is logged and reported, and codec errors
 * go back through onFailure.
 */
package com.drariro.mirrorclient

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

/** Decodes the host's H.264 video onto a surface; onFirstFrame runs on the main thread. */
class Decoder(private val surface: Surface?, private val onFirstFrame: () -> Unit, private val onFailure: (AppException) -> Unit) :
    AsyncMediaDecoder(MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)) {
    /**
     * Taken at construction, so the first-frame log measures from decoder creation, not from
     * start(); 250,000,000 ns elapsed logs 250 ms.
     */
    private val startTime = System.nanoTime()
    private var drawn = false

    fun start(width: Int, height: Int) = start {
        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), surface, null, 0)
    }

    override fun onOutput(id: Int, info: MediaCodec.BufferInfo) {
        // true renders the buffer onto the configured surface as it is released.
        codec.releaseOutputBuffer(id, true)
        if (!drawn) {
            drawn = true
            traceMessage(TAG, "First frame after ${(System.nanoTime() - startTime) / NS_MILLISECOND} ms")
            handler.post(onFirstFrame)
        }
    }

    override fun onError(e: AppException) {
        // Posted the same way as onFirstFrame, so onFailure also runs on the main thread, which
        // MirrorActivity's fail() expects.
        handler.post { onFailure(e) }
    }

    override fun onNewFormat(format: MediaFormat) {
        traceMessage(TAG, "Video format $format")
    }
}

/**
 * Nanoseconds per millisecond: 1000 × 1000 = 1,000,000.
 */
internal const val NS_MILLISECOND = 1000 * 1000
