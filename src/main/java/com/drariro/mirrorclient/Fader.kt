/*
 * Fades a full-screen black overlay and a lock icon over a RelativeLayout. Changing shouldLock or
 * shouldHide recomputes target alphas, and two animators fade the background and the icon toward
 * them. When the background fade ends, hidden takes shouldHide's value and onFadeFinished runs.
 * inflate attaches the overlay and snaps it to its starting state without animating.
 */
package com.drariro.mirrorclient

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.graphics.drawable.AnimatedStateListDrawableCompat

class Fader(private val context: Context) {

    /**
     * Locking makes the overlay opaque and shows the icon; assigning the same value again starts
     * no fade.
     */
    var shouldLock = false
        set(value) {
            if (field != value) {
                field = value
                updateTargetValues()
            }
        }

    /**
     * Changes only when a background fade ends, so it lags shouldHide while a fade runs.
     */
    var hidden: Boolean = true
        private set

    var shouldHide = hidden
        set(value) {
            if (field != value) {
                field = value
                updateTargetValues()
            }
        }

    var onFadeFinished: () -> Unit = {}

    private val lockIcon =
        AnimatedStateListDrawableCompat.create(context, R.drawable.asl_trimclip_eye, context.theme)!!

    private val view = ImageView(context).also {
        lockIcon.setTint(Color.WHITE)
        it.setImageDrawable(lockIcon)
        it.scaleType = ImageView.ScaleType.CENTER
    }

    /**
     * Animates the background alpha over black, from 0 (clear) to 255 (opaque).
     */
    private val viewAnimator = ValueAnimator.ofInt(0, 255).also {
        it.duration = FADE_DURATION
        it.addUpdateListener { animator ->
            view.setBackgroundColor(Color.argb(animator.animatedValue as Int, 0, 0, 0))
            updateVisibility()
        }
        it.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                hidden = shouldHide
                onFadeFinished()
            }
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
        })
    }

    private val lockAnimator = ValueAnimator.ofInt(0, 255).also {
        it.duration = FADE_DURATION
        it.addUpdateListener { animator ->
            view.drawable.alpha = animator.animatedValue as Int
        }
    }

    fun inflate(layout: RelativeLayout) {
        layout.addView(view, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ))
        view.z = 10f

        updateTargetValues(false)
    }

    private fun updateVisibility() {
        // A fully clear overlay is made invisible rather than left in place.
        view.visibility = if (viewAnimator.animatedValue as Int == 0) View.INVISIBLE else View.VISIBLE
    }

    private fun updateTargetValues(animated: Boolean = true) {
        // Example: shouldLock false and shouldHide true give viewTarget 255 and lockTarget 0, an
        // opaque overlay with no icon.
        var lockTarget = 0
        var viewTarget = 0
        if (shouldLock) {
            viewTarget = 255
            lockTarget = 255
        }
        if (shouldHide) {
            viewTarget = 255
        }

        // Starting from the current animated value lets a fade reversed midway continue from where
        // it stopped.
        viewAnimator.setIntValues(viewAnimator.animatedValue as Int, viewTarget)
        lockAnimator.setIntValues(lockAnimator.animatedValue as Int, lockTarget)

        if (animated) {
            viewAnimator.start()
            lockAnimator.start()
        } else {
            // end() jumps straight to the targets with no visible fade.
            viewAnimator.end()
            lockAnimator.end()
        }

        // Negating state_checked while locked leaves the icon unchecked; when unlocked it is
        // checked.
        lockIcon.state = intArrayOf(android.R.attr.state_checked * (if (shouldLock) -1 else 1))
    }

}

/**
 * Milliseconds for both fades.
 */
internal const val FADE_DURATION: Long = 200
