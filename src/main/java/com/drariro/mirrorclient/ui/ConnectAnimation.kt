/*
 * Loads a Lottie animation and recolors every layer under "host_screen" through a value callback.
 * A ValueAnimator fades that color between a fixed grey and the primary color whenever hostOnline
 * changes, and each animation frame feeds the new color into the callback.
 */
package com.drariro.mirrorclient.ui

import android.animation.ValueAnimator
import androidx.annotation.RawRes
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.drariro.mirrorclient.R

/**
 * Implements the connect phase animations.
 *
 * @param view Animation view.
 */
open class ConnectAnimation(protected val view: LottieAnimationView, @RawRes resId: Int) {
    private val hostOffColor = 0xFF444444.toInt()
    private val hostOnColor = ContextCompat.getColor(view.context, R.color.colorPrimary)

    private val hostColorCallback = LottieValueCallback<Int>(hostOffColor)
    /**
     * Start and end are both the off color, so animatedValue is a valid Int before the first state
     * change.
     */
    private val hostStateAnimator = ValueAnimator.ofArgb(hostOffColor, hostOffColor)

    /** Reapplies the current animated host color. */
    protected fun workAroundStupidAssFrameworkBugs() {
        // Pushes the animator's current color into the callback again without restarting the fade.
        hostColorCallback.setValue(hostStateAnimator.animatedValue as Int)
    }

    var hostOnline: Boolean = false
        set(value) {
            if (value != field) {
                val endColor = if (value) hostOnColor else hostOffColor
                // Starting from the current animated color means a toggle in the middle of a fade
                // reverses from the visible color instead of jumping.
                hostStateAnimator.setIntValues(
                        hostStateAnimator.animatedValue as Int,
                        endColor)
                hostStateAnimator.start()
                field = value
            }
        }

    // Apply the color animation
    init {
        hostStateAnimator.apply {
            duration = 500
            addUpdateListener {
                hostColorCallback.setValue(it.animatedValue as Int)
            }
            // end() jumps straight to the final value, so the off color is applied at once.
            end()
        }

        // Initialize the LottieAnimationView
        view.apply {
            setAnimation(resId)
            // The key path matches "host_screen" under any top-level layer, together with all of
            // its children.
            addValueCallback(
                    KeyPath("*", "host_screen", "**"),
                    LottieProperty.COLOR,
                    hostColorCallback)
        }
    }
}
