/*
 * Handles connecting over USB tethering, reusing the cable step, host and updateState inherited
 * from ConnectUSBFragment and adding tethering and search steps. While started, it polls every
 * TETHER_STATE_POLL_DELAY ms for an active rndis interface. Each poll stores the result and calls
 * updateState, which recomputes both steps and the connect function, and onStop drops the pending
 * poll. The button gets a function only while the usbHost LiveData holds a host, and the tethering
 * step's text links to the system tether settings.
 */
package com.drariro.mirrorclient.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import com.drariro.mirrorclient.App
import com.drariro.mirrorclient.R
import com.drariro.mirrorclient.discovery.Host
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections

class ConnectTetherFragment : ConnectUSBFragment() {

    /**
     * The Handler uses the looper of the thread that constructs the fragment, and the polls and
     * LiveData writes below run on that thread.
     */
    private val handler = Handler()
    private val stepEnableTethering = Step()
    private val stepSearch = Step()
    private var isTetheringEnabled = false

    override val steps = arrayOf(
        stepConnectCable,
        stepEnableTethering,
        stepSearch
    )

    /**
     * It starts null, so the button stays disabled until a host is found.
     */
    override val connect = MutableLiveData<(() -> InetSocketAddress?)?>(null)

    override val host = App.instance.discovery.usbHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this.context!!

        // The link opens TetherSettings by explicit class name, and any Throwable while starting
        // it shows a dialog with a help link instead.
        stepEnableTethering.text.value = TextTools.linkify(context.getString(R.string.connect_usb_enable_tethering)) {
            try {
                val intent = Intent()
                intent.setClassName(
                    "com.android.settings",
                    "com.android.settings.TetherSettings"
                )
                context.startActivity(intent)
            } catch (err: Throwable) {
                Dialogs.showBasicWithHelp(
                    context,
                    R.string.error_tethering_failed_title,
                    R.string.error_tethering_failed_body,
                    R.string.error_usb_link
                )
            }
        }
    }

    override fun updateState() {
        super.updateState()

        // The method returns early when the fragment has no context.
        val context = this.context ?: return

        // Disconnecting the cable always disables tethering
        if (!isCableConnected) {
            isTetheringEnabled = false
        }

        if (isTetheringEnabled) {
            stepEnableTethering.state.value = SetupStepView.STATE_DONE
        } else {
            stepEnableTethering.state.value = SetupStepView.STATE_NOT_DONE
        }

        // For example, with the cable in, tethering on and no host, search shows the waiting text
        // as working, and with the cable out it is hidden.
        val host = host.value
        if (host != null) {
            stepSearch.text.value = context.getString(R.string.connect_ready)
            stepSearch.state.value = SetupStepView.STATE_DONE

            // The lambda captures the host found now and reads its address only when clicked.
            connect.value = { host.address }
        } else {
            connect.value = null

            if (isCableConnected && isTetheringEnabled) {
                stepSearch.text.value = context.getString(R.string.connect_usb_waiting)
                stepSearch.state.value = SetupStepView.STATE_WORKING
            } else {
                stepSearch.text.value = ""
                stepSearch.state.value = SetupStepView.STATE_HIDDEN
            }
        }
    }

    override fun onStart() {
        super.onStart()
        checkTetherState()
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The method reschedules itself, so the chain runs until onStop clears the handler, and
     * onStart starts it again at once.
     */
    private fun checkTetherState() {
        isTetheringEnabled = getTetheringEnabled()
        updateState()

        handler.postDelayed({ checkTetherState() }, TETHER_STATE_POLL_DELAY.toLong())
    }

    // Tethering is detected by looking for an active, non-loopback rndis network interface
    private fun getTetheringEnabled(): Boolean {
        // Any interface that is up, is not loopback and has "rndis" in its name, such as rndis0,
        // counts as tethering.
        for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp && !ni.isLoopback && ni.name.contains("rndis")) {
                return true
            }
        }
        return false
    }
}

/**
 * The value is the poll period in milliseconds, converted to Long for postDelayed.
 */
const val TETHER_STATE_POLL_DELAY = 1000 // ms
