/*
 * Shows one setup step as a line of text plus a status icon, each swapped through a switcher with
 * fade animations. Callers set text and state, and both setters return early on an unchanged
 * value, so no fade replays. onLayout wires the animations and sets enableAnimation. Until that
 * first layout, state changes skip the timing tweaks and show the static done icon.
 */
package com.drariro.mirrorclient.ui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.drariro.mirrorclient.R

class SetupStepView(context: Context, attributeSet: AttributeSet? = null) :
    LinearLayout(context, attributeSet) {

    /**
     * These are the only values state accepts; any other value makes its setter throw
     * IllegalStateException.
     */
    companion object {
        const val STATE_NOT_DONE = 0
        const val STATE_WORKING = 1
        const val STATE_DONE = 2
        const val STATE_HIDDEN = 3
    }

    /**
     * Each factory must be set before the first setText or setImageDrawable, because the switcher
     * uses it to build the child views it alternates between. LinkMovementMethod lets links in the
     * step text respond to taps.
     */
    init {
        inflate(context, R.layout.view_setup_step, this)
        findViewById<TextSwitcher>(R.id.text_switcher).setFactory {
            TextView(context).apply {
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
        findViewById<ImageSwitcher>(R.id.icon_switcher).setFactory {
            ImageView(context)
        }
    }

    private var enableAnimation = false
    /**
     * This runs on every layout and reloads fresh fade animations each time. The text's fade-in
     * waits FADE_DURATION, so old text fades out over 300 ms before the new text fades in over the
     * next 300 ms.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        findViewById<TextSwitcher>(R.id.text_switcher).setInAnimation(context,
            android.R.anim.fade_in
        )
        findViewById<TextSwitcher>(R.id.text_switcher).setOutAnimation(context,
            android.R.anim.fade_out
        )
        findViewById<TextSwitcher>(R.id.text_switcher).inAnimation.startOffset =
            FADE_DURATION
        findViewById<TextSwitcher>(R.id.text_switcher).inAnimation.duration = FADE_DURATION
        findViewById<TextSwitcher>(R.id.text_switcher).outAnimation.duration =
            FADE_DURATION
        findViewById<ImageSwitcher>(R.id.icon_switcher).setInAnimation(context,
            android.R.anim.fade_in
        )
        findViewById<ImageSwitcher>(R.id.icon_switcher).setOutAnimation(context,
            android.R.anim.fade_out
        )

        enableAnimation = true
    }

    var text: CharSequence = ""
        set(value) {
            if (field == value) {
                return
            }

            findViewById<TextSwitcher>(R.id.text_switcher).setText(value)
            field = value
        }

    var state: Int = STATE_HIDDEN
        set(value) {
            if (field == value) {
                return
            }

            // 11 marks the hidden state, which shows no icon
            val res: Int = when (value) {
                STATE_NOT_DONE -> R.drawable.check_mark_not_checked
                STATE_WORKING -> R.drawable.check_mark_working
                // The animated check is chosen only after the first layout; before that, the
                // static variant is shown.
                STATE_DONE -> if (enableAnimation) {
                    R.drawable.check_mark_checked
                } else {
                    R.drawable.check_mark_checked_static
                }
                STATE_HIDDEN -> 11
                else -> throw IllegalStateException()
            }

            // Example of the timing below: NOT_DONE to WORKING gives an in offset of 0, an in
            // duration of 1 ms and an out duration of 300 ms. WORKING to NOT_DONE gives an in
            // offset of 0, an in duration of 300 ms, and an out that waits 300 ms then lasts 1 ms.
            val pullAway =
                value == STATE_NOT_DONE && field == STATE_WORKING || value == STATE_WORKING && field == STATE_NOT_DONE
            // Any move into DONE also makes the new icon appear after a 1 ms fade.
            val fastIn = value == STATE_WORKING && field == STATE_NOT_DONE || value == STATE_DONE
            val pullAwayOut = value == STATE_NOT_DONE && field == STATE_WORKING
            if (enableAnimation) {
                findViewById<ImageSwitcher>(R.id.icon_switcher).inAnimation.startOffset =
                    if (pullAway) 0 else FADE_DURATION
                findViewById<ImageSwitcher>(R.id.icon_switcher).inAnimation.duration =
                    if (fastIn) 1 else FADE_DURATION
                findViewById<ImageSwitcher>(R.id.icon_switcher).outAnimation.startOffset =
                    if (pullAwayOut) FADE_DURATION else 0
                findViewById<ImageSwitcher>(R.id.icon_switcher).outAnimation.duration =
                    (if (pullAwayOut) 1L else FADE_DURATION)
            }

            if (res == 11) {
                findViewById<ImageSwitcher>(R.id.icon_switcher).setImageDrawable(null)
            } else {
                // create returns null if the resource can't be loaded as an animated vector, and
                // the !! turns that into a crash. Each new icon is tinted colorPrimary and
                // started, so its animation plays as it swaps in.
                val d = AnimatedVectorDrawableCompat.create(context, res)!!
                d.setTint(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )
                findViewById<ImageSwitcher>(R.id.icon_switcher).setImageDrawable(d)
                d.start()
            }
            field = value
        }
}

/**
 * Fade length in milliseconds, shared by the text and icon switchers for both offsets and
 * durations.
 */
const val FADE_DURATION = 300L
