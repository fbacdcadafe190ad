/*
 * Adds a slide-in toolbar and a settings panel to the parent view and drives both from two flags.
 * The buttons flip those flags and call update. update can animate bounds changes and springs each
 * panel's horizontal translation to 0 when shown, or to minus its own width when hidden. The flags
 * live in a Kotlin object, so every Toolbar instance shares them. Stored preferences are read
 * once, as JSON, from the "toolbar" key.
 */
package com.drariro.mirrorclient.ui.toolbar

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.doOnLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.preference.PreferenceManager
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import com.drariro.mirrorclient.App
import com.drariro.mirrorclient.MirrorSession
import com.drariro.mirrorclient.R
import org.json.JSONObject

class Toolbar(parentView: ViewGroup, private val session: MirrorSession) {
    private val context = parentView.context

    private val prefManager = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Any failure while reading or parsing the stored string leaves an empty JSONObject, so a bad
     * value never stops construction.
     */
    private val prefs =
        try {
            JSONObject(prefManager.getString("toolbar", "{}"))
        } catch (e: Throwable) {
            JSONObject()
        }

    /**
     * Setting this runs update with a bounds transition, the same as pressing the open button.
     */
    var open: Boolean
        get() = state.open
        set(value) {
            state.open = value
            update()
        }

    private val view = LayoutInflater.from(context).inflate(R.layout.view_toolbar, parentView, false) as ViewGroup
    /**
     * Damping ratio 1 is critical damping: the panel slides to its target without overshoot.
     */
    private val openAnim: SpringAnimation =
        SpringAnimation(view.findViewById<LinearLayout>(R.id.toolbar_wrap), DynamicAnimation.TRANSLATION_X).apply {
            spring = SpringForce().apply {
                stiffness = 500f
                dampingRatio = 1f
            }
        }
    private val openSettingsAnim: SpringAnimation =
        SpringAnimation(view.findViewById<ScrollView>(R.id.settings_view), DynamicAnimation.TRANSLATION_X).apply {
        spring = SpringForce().apply {
            stiffness = 500f
            dampingRatio = 1f
        }
    }

    /**
     * A singleton, so open and settings state outlive this Toolbar and are seen by any later one.
     */
    private object state {
        var open = false
        var settingsOpen = false
    }

    init {
        // The view was inflated without attaching, so it is added to the parent here.
        parentView.addView(view)

        view.findViewById<ImageButton>(R.id.open_button).setOnClickListener {
            state.open = !state.open
            update()
        }
        view.findViewById<ImageButton>(R.id.exit_button).setOnClickListener {
            App.instance.listener.stopSession(null)
        }

        view.findViewById<ImageButton>(R.id.settings_button).setOnClickListener {
            // While the toolbar is closed this change has no effect, because update clears
            // settingsOpen again.
            state.settingsOpen = !state.settingsOpen

            update()
        }
        // Toggles, not sets, so it behaves just like the open button.
        view.findViewById<ImageButton>(R.id.close_button).setOnClickListener {
            state.open = !state.open
            update()
        }

        // The first update skips the bounds transition so the initial layout does not animate. It
        // waits for the first layout: before it the widths, and so the closed offsets, are zero.
        view.doOnLayout { update(false) }
    }

    fun layout() {
        view.bringToFront()
    }

    fun update(transition: Boolean = true) {
        if (transition) {
            // Bounds are captured now, and the layout changes made before the next frame are
            // animated.
            TransitionManager.beginDelayedTransition(view, ChangeBounds())
        }

        // Closing the toolbar also closes settings, so reopening shows it with settings hidden.
        if (!state.open) state.settingsOpen = false

        // Closed means shifted left by the toolbar's full width, e.g. -200 for a 200 px width.
        openAnim.animateToFinalPosition(if (open) 0f else -view.findViewById<LinearLayout>(R.id.toolbar_view).width.toFloat())

        // Hidden settings sit left by their own width, e.g. -300 for a 300 px panel.
        openSettingsAnim.animateToFinalPosition(if (state.settingsOpen) 0f else - view.findViewById<ScrollView>(R.id.settings_view).width.toFloat())
    }
}
