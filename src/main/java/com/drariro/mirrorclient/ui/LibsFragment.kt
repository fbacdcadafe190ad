/*
 * Shows the app's open-source library and license list by handing each view lifecycle step to one
 * LibsFragmentCompat helper. onCreateView builds a LibsBuilder configuration, puts it in a Bundle
 * and passes that to the helper, which returns the view. onViewCreated and onDestroyView then
 * forward to the same helper, so it sees the three calls in lifecycle order.
 */
package com.drariro.mirrorclient.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.drariro.mirrorclient.R
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.LibsFragmentCompat

@Suppress("DEPRECATION")
class LibsFragment : Fragment() {

    /**
     * One helper per fragment, kept as a field so the same instance receives the create, created
     * and destroy calls.
     */
    private val libsFragmentCompat = LibsFragmentCompat()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val bundle = Bundle()
        // The configuration is stored under the key "data" in a fresh Bundle rather than in the
        // fragment's own arguments.
        bundle.putSerializable(
            "data",
            LibsBuilder()
                .withAboutIconShown(false)
                .withLicenseShown(true)
                .withLicenseDialog(true)
                .withAboutAppName(getString(R.string.app_name))
                .withAboutDescription(getString(R.string.about_oss_description))
                .withLibraries(
                    "androidmaterialpreferences",
                    "play_licensing",
                    "adp_delightful_details",
                    "lz4_java"
                )
        )
        return libsFragmentCompat.onCreateView(
            inflater.context,
            inflater,
            container,
            savedInstanceState,
            bundle
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        libsFragmentCompat.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        libsFragmentCompat.onDestroyView()
        super.onDestroyView()
    }
}
