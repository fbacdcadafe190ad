package com.drariro.mirrorclient.ui

import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.drariro.mirrorclient.App
import com.drariro.mirrorclient.R
import com.drariro.mirrorclient.discovery.Host
import java.net.InetSocketAddress

class ConnectADBFragment : ConnectUSBFragment() {
    /** Cache of ADB enabled state. */
    private var isADBEnabled = false

    /** ADB steps. */
    private val stepEnableDebugging = Step()
    private val stepSearch = Step()
    /**
     * Displayed order: cable, then debugging, then search. stepConnectCable comes from the parent
     * class.
     */
    override val steps = arrayOf(
            stepConnectCable,
            stepEnableDebugging,
            stepSearch)

    /** Connect action, set once an ADB host has been discovered. */
    override val connect = MutableLiveData<(() -> InetSocketAddress?)?>(null)
    override val host = App.instance.discovery.adbHost

    /**
     * A missing setting counts as 0, meaning disabled. context!! throws if called while the
     * fragment is detached.
     */
    private fun getADBEnabled() = Settings.Global.getInt(
            context!!.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Make sure context is non-null
        val context = context!!

        // Setup linkify
        stepEnableDebugging.text.value = TextTools.linkify(
            context.getString(R.string.connect_usb_enable_adb)
        ) {
            Util.openURL(context, context.getString(R.string.connect_usb_enable_adb_url))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun updateState() {
        super.updateState()
        val context = context
        if (context != null) {
            // Reflect the cached state of ADB settings
            if (isADBEnabled) {
                // Only the cached value is read here, because querying Settings happens in
                // onStart.
                stepEnableDebugging.state.value = SetupStepView.STATE_DONE
            } else {
                stepEnableDebugging.state.value = SetupStepView.STATE_NOT_DONE
            }

            // ACTIVE - Discover server and wait for the user to connect
            host.value?.let {
                stepSearch.text.value = context.getString(R.string.connect_ready)
                stepSearch.state.value = SetupStepView.STATE_DONE
                // The lambda captures the host seen at this update. connect stays null whenever
                // there is no host, so no connect action exists without one.
                connect.value = {
                    it.address
                }
            } ?: run {
                // Not active, in this case we are still making connection or something just failed
                connect.value = null
                // Waiting (STATE_WORKING) needs both cable and ADB. Otherwise STATE_HIDDEN is set with
                // empty text.
                if (isCableConnected && isADBEnabled) {
                    stepSearch.text.value = context.getString(R.string.connect_usb_adb_waiting)
                    stepSearch.state.value = SetupStepView.STATE_WORKING
                } else {
                    // Error, let's remove any text to reduce noise
                    stepSearch.text.value = ""
                    stepSearch.state.value = SetupStepView.STATE_HIDDEN
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Check the current state of ADB settings
        isADBEnabled = getADBEnabled()

        // Initial state refresh
        updateState()
    }
}
