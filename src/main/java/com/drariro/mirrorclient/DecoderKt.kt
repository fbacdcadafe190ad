package com.drariro.mirrorclient

/**
 * Nanoseconds per millisecond: 1000 × 1000 = 1,000,000.
 */
internal const val NS_MILLISECOND = 1000 * 1000
