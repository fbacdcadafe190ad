package com.drariro.mirrorclient

/**
 * Fade length in milliseconds, shared by both animators.
 */
internal const val FADE_DURATION: Long = 200
