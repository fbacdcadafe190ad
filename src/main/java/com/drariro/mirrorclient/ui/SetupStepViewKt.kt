package com.drariro.mirrorclient.ui

/**
 * Milliseconds; the length of one fade phase in SetupStepView.
 */
const val FADE_DURATION = 300L
