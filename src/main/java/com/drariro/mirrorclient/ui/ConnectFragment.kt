/*
 * Serves as the base screen for connection methods, where subclasses supply an ordered list of
 * setup steps and a LiveData holding the function that produces the target address. onViewCreated
 * builds one SetupStepView per step and binds its state and text to the step's LiveData. It also
 * enables the connect button only while `connect` holds a function. A click runs that function,
 * and a non-null address starts MirrorActivity for a result, with the address and settings read
 * from the default preferences. A cancelled result that carries an "error" extra is turned into a
 * dialog by showError.
 */
package com.drariro.mirrorclient.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.drariro.mirrorclient.ErrorType
import com.drariro.mirrorclient.MirrorActivity
import com.drariro.mirrorclient.R
import com.mikepenz.materialdrawer.holder.DimenHolder
import java.net.InetSocketAddress

abstract class ConnectFragment : Fragment() {

    class Step {

        val state = MutableLiveData<Int>()

        val text = MutableLiveData<CharSequence>()
    }

    /**
     * The array order is the on-screen order of the step rows, and an empty array shows no rows.
     */
    abstract val steps: Array<Step>

    /**
     * A null value disables the connect button, while a function that returns null leaves the
     * click without any effect.
     */
    abstract val connect: LiveData<(() -> InetSocketAddress?)?>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_connect, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observers use the fragment as lifecycle owner, so they only deliver while it is
        // started and are removed when it is destroyed.
        for (step in steps) {
            val stepView = SetupStepView(context!!)
            step.state.observe(this, Observer<Int> { stepView.state = it })
            step.text.observe(this, Observer<CharSequence> { stepView.text = it })
            // The view is added before its margins are set, because adding it gives it the
            // LinearLayout.LayoutParams that the cast below relies on; it then gets 4dp above and
            // below.
            requireView().findViewById<LinearLayout>(R.id.layout_steps).addView(stepView)

            (stepView.layoutParams as LinearLayout.LayoutParams).setMargins(
                0,
                DimenHolder.fromDp(4).asPixel(context!!),
                0,
                DimenHolder.fromDp(4).asPixel(context!!)
            )
        }

        connect.observe(this, Observer<(() ->  InetSocketAddress?)?> {
            requireView().findViewById<Button>(R.id.button_connect).isEnabled = (it != null)
        })

        requireView().findViewById<Button>(R.id.button_connect).setOnClickListener {
            // The value is read at click time, so the subclass's latest function is used, and that
            // function may show its own error and return null.
            val address = connect.value?.invoke()
            if (address != null) {
                val intent = Intent(context, MirrorActivity::class.java)
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                intent.putExtra("address", address)
                // Quality is stored as a float with a default of 80 and is truncated, so 80.6 is
                // sent as 80.
                intent.putExtra("quality", prefs.getFloat("quality", 80f).toInt())
                intent.putExtra("orientation", prefs.getString("orientation", context!!.getString(R.string.pref_orientation_default)))
                intent.putExtra("allow_error_reports", prefs.getBoolean("allow_error_reports", false))
                startActivityForResult(intent, 0)
            }
        }
    }

    /**
     * NetworkError, Disconnected and NewClient share one message, and every type without its own
     * branch, including Unknown, gets the dialog with a help link.
     */
    private fun showError(error: ErrorType) {
        when (error) {
            ErrorType.ConnectionRejected -> Dialogs.showBasic(
                context!!,
                R.string.error_connection_failed,
                R.string.error_connection_rejected
            )
            ErrorType.NetworkError,
            ErrorType.Disconnected,
            ErrorType.NewClient -> Dialogs.showBasic(
                context!!,
                R.string.error_disconnected,
                R.string.error_disconnected_body
            )
            ErrorType.WrongVersion -> Dialogs.showBasic(
                context!!,
                R.string.error_connection_failed,
                R.string.error_wrong_version
            )
            ErrorType.InvalidHost -> Dialogs.showBasic(
                context!!,
                R.string.error_connection_failed,
                R.string.error_invalid_host
            )
            ErrorType.TimedOut -> Dialogs.showBasic(
                context!!,
                R.string.error_disconnected,
                R.string.error_timed_out
            )
            ErrorType.UnknownHost -> Dialogs.showBasic(
                context!!,
                R.string.error_connection_failed,
                R.string.error_unknown_host
            )
            else -> Dialogs.showBasicWithHelp(
                context!!,
                R.string.error_app_error_title,
                R.string.error_app_error_body,
                R.string.error_app_error_link
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a cancelled result that carries data is reported; a missing extra or one that is
        // not an ErrorType falls back to Unknown.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            val error = data.getSerializableExtra("error") as? ErrorType
            showError(error ?: ErrorType.Unknown)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
