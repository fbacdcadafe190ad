/*
 * Builds and immediately shows Material alert dialogs whose title and message come from string
 * resource ids. The OK button has an empty listener, so tapping it only dismisses the dialog. The
 * help variant adds a negative button that opens the URL stored in the link resource. Both return
 * the shown Dialog so callers can dismiss it later.
 */
package com.drariro.mirrorclient.ui

import android.app.Dialog
import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.drariro.mirrorclient.R

object Dialogs
{
    fun showBasic (context: Context, title: Int, body: Int): Dialog
    {
        val builder = MaterialAlertDialogBuilder (context)
        builder.setTitle (context.getString (title))
        builder.setMessage (context.getString (body))
        builder.setPositiveButton (R.string.word_ok) { _, _ -> }
        return builder.show ()
    }

    fun showBasicWithHelp (context: Context, title: Int, body: Int, link: Int): Dialog
    {
        val builder = MaterialAlertDialogBuilder (context)
        builder.setTitle (context.getString (title))
        builder.setMessage (context.getString (body))
        builder.setPositiveButton (R.string.word_ok) { _, _ -> }
        builder.setNegativeButton (R.string.word_help) { _, _ -> Util.openURL (context, context.getString (link)) }
        return builder.show ()
    }
}
