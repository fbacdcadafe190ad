/*
 * Slides the "host_cable" layer of the USB connect Lottie animation sideways to show whether the
 * cable is plugged in. A value callback is bound to that layer's position. A 500 ms ValueAnimator
 * feeds the callback new x offsets, with y held at 0. Setting cableConnected retargets the
 * animator toward the plugged or unplugged offset.
 */
package com.drariro.mirrorclient.ui

import android.animation.ValueAnimator
import android.graphics.PointF
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.drariro.mirrorclient.R

class ConnectUSBAnimation (view: LottieAnimationView) :
    ConnectAnimation (view, R.raw.anim_connect_usb)
{
    private val cableOffOffset = -30f
    private var cableOnOffset = 0f
    private val cableOffsetCallback = LottieValueCallback (PointF (cableOffOffset, 0f))
    /**
     * Both ends start at the unplugged offset, so the animator begins with a valid Float range
     * before any state change retargets it.
     */
    private val cableStateAnimator = ValueAnimator.ofFloat (cableOffOffset, cableOffOffset)

    var cableConnected: Boolean = false
        set (connected)
        {
            if (connected != field)
            {
                val newOffset = if (connected) cableOnOffset else cableOffOffset
                // Starting from the current animated value instead of the old target keeps the
                // cable moving continuously when the state flips during a running slide.
                cableStateAnimator.setFloatValues (cableStateAnimator.animatedValue as Float, newOffset)

                cableStateAnimator.start ()
                field = connected
            }
        }

    init
    {
        cableStateAnimator.duration = 500

        cableStateAnimator.addUpdateListener { valueAnimator ->
            cableOffsetCallback.setValue (PointF (valueAnimator.animatedValue as Float, 0f))
            workAroundStupidAssFrameworkBugs ()
        }

        view.addValueCallback (
            KeyPath ("host_cable"),
            LottieProperty.TRANSFORM_POSITION,
            cableOffsetCallback)

        view.playAnimation ()
    }
}
