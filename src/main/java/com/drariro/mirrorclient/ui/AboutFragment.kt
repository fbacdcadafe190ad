/*
 * Builds the about screen: it inflates the layout, fills the version label from the app's own
 * package info, and wires three buttons to in-app navigation, a help web page and an email error
 * report chooser.
 */
package com.drariro.mirrorclient.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.drariro.mirrorclient.App
import com.drariro.mirrorclient.R

class AboutFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The version name is looked up from this app's own package; if the fragment has no
        // context or no version name is set, null is passed as the format argument.
        requireView().findViewById<TextView>(R.id.label_version).text = getString(
                R.string.about_version_text,
                context?.let {
                    it.packageManager?.getPackageInfo(it.packageName, 0)?.versionName
                })

        // OSS disclosure button
        requireView().findViewById<MaterialButton>(R.id.button_oss).setOnClickListener {
            findNavController().navigate(R.id.nav_oss)
        }

        // Help button
        requireView().findViewById<MaterialButton>(R.id.button_help).setOnClickListener {
            Util.openURL(it.context, getString(R.string.about_help_url))
        }

        // Error report button
        requireView().findViewById<MaterialButton>(R.id.button_bugreport).setOnClickListener {
            // ACTION_SENDTO with a mailto Uri offers only apps that handle mailto, with the
            // recipient taken from a string resource.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", getString(R.string.error_report_email), null))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.error_report_subject))
            // The body format string is filled with App.instance.userId, so each report carries
            // this user's id.
            intent.putExtra(Intent.EXTRA_TEXT, getString(
                    R.string.error_report_body, App.instance.userId))
            // Wrapping in a chooser shows the app picker on every report rather than reusing a
            // remembered default.
            startActivity(Intent.createChooser(intent, "Send an error report"))
        }
    }
}
