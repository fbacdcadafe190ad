/*
 * Connects to an address typed by hand, with no setup steps. `connect` holds a parser function
 * from construction onward, so the button is always enabled. On a click the function parses the
 * text field, and if parsing throws URISyntaxException it shows an invalid-address dialog and
 * returns null, so nothing is launched. The field is filled from the "manual_ip" preference when
 * the view is created and written back in onStop.
 */
package com.drariro.mirrorclient.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.textfield.TextInputEditText
import com.drariro.mirrorclient.R
import com.drariro.mirrorclient.parseAddress
import java.net.InetSocketAddress
import java.net.URISyntaxException

class ConnectManualFragment : ConnectFragment() {

    /**
     * Assigned in onCreateView, which onStop depends on having run.
     */
    private lateinit var prefs: SharedPreferences
    private var isCableConnected = false

    override val steps = arrayOf<Step>()

    protected fun isCableConnected(): Boolean {
        return isCableConnected
    }

    /**
     * The lambda only runs on a button click, when the view and its text field exist.
     */
    override val connect = MutableLiveData<(() -> InetSocketAddress?)?>({
        try {
            parseAddress(requireView().findViewById<TextInputEditText>(R.id.edit_ip).text.toString())
        } catch (e: URISyntaxException) {
            Dialogs.showBasic(
                context!!,
                R.string.error_connection_failed,
                R.string.error_invalid_address
            )
            null
        }
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // The layout has to be set before inflate(), and edit_ip exists only after the stub is
        // replaced by that layout.
        view.findViewById<ViewStub>(R.id.view_extras).setLayoutResource(R.layout.layout_connect_manual)
        view.findViewById<ViewStub>(R.id.view_extras).inflate()

        // Restore saved state
        view.findViewById<TextInputEditText>(R.id.edit_ip).setText(prefs.getString("manual_ip", ""))

        view.findViewById<LottieAnimationView>(R.id.image_view).setAnimation(R.raw.anim_connect_manual)
        // INFINITE makes the connect animation loop for as long as the view is shown.
        view.findViewById<LottieAnimationView>(R.id.image_view).setRepeatCount(LottieDrawable.INFINITE)
        view.findViewById<LottieAnimationView>(R.id.image_view).playAnimation()

        return view
    }

    override fun onStop() {
        super.onStop()

        // Save state
        val editor = prefs.edit()
        // Saving in onStop keeps the typed address when MirrorActivity is opened on top or the app
        // is left.
        editor.putString("manual_ip", requireView().findViewById<TextInputEditText>(R.id.edit_ip).text.toString())
        editor.apply()
    }
}
