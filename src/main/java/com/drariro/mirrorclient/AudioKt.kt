package com.drariro.mirrorclient

internal const val SAMPLE_RATE = 48000
/**
 * Frames are 10 ms long: 48000 / 1000 * 10 = 480 samples per channel.
 */
internal const val OPUS_FRAME_SAMPLES = SAMPLE_RATE / 1000 * 10
/**
 * 480 samples × 2 channels × 2 bytes = 1920 bytes.
 */
internal const val OPUS_FRAME_BYTES = OPUS_FRAME_SAMPLES * 4
internal const val MAX_PACKET_SIZE = 2880
