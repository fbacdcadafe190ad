/*
 * Launches web links from any context and logs the link when no app can open it.
 */
package com.drariro.mirrorclient.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

object Util {
    /** Opens the URL in a browser; nothing happens where no app handles it. */
    fun openURL(context: Context, url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity, such as the
            // application, start the browser.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w("Util", "No app opens $url")
        }
    }
}
