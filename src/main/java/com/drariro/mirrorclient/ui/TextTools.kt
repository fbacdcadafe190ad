/*
 * Turns plain text into one clickable span for use in a TextView.
 */
package com.drariro.mirrorclient.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

object TextTools {
    /** The whole text as one link that calls onClick. */
    fun linkify(text: CharSequence, onClick: () -> Unit): CharSequence =
        SpannableString(text).apply {
            // Covers the whole text, 0 to length; clicks reach it only in a TextView with a link
            // movement method such as LinkMovementMethod.
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick()
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
}
