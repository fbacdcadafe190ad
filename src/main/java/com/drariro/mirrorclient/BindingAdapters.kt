/*
 * Lets data-binding layouts set an ImageView's image from a drawable resource ID through the
 * srcCompat attribute.
 */
package com.drariro.mirrorclient

import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.databinding.BindingAdapter

@BindingAdapter("srcCompat")
fun setSrcVector(view: ImageView, @DrawableRes drawable: Int) {
    view.setImageResource(drawable)
}
