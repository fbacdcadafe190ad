/*
 * Shows the cable step and the USB animation for a setup screen, driven by two inputs. Battery
 * broadcasts decide isCableConnected, and the subclass's host LiveData decides whether a host is
 * online. Both feed updateState, which writes the step state and updates the animation. onStart
 * registers the broadcast receiver and the host observer, and onStop removes them. Their nullable
 * fields keep each one from being registered twice.
 */
package com.drariro.mirrorclient.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.drariro.mirrorclient.R
import com.drariro.mirrorclient.discovery.Host

/**
 * Subclasses supply host, whose changes refresh the cable step and animation the same way a
 * battery broadcast does.
 */
abstract class ConnectUSBFragment: ConnectFragment ()
{
    protected val stepConnectCable = Step ()
    protected var isCableConnected = false
        private set

    protected abstract val host: MutableLiveData <Host?>

    private var broadcastReceiver: BroadcastReceiver? = null
    private var hostObserver: Observer <Host?>? = null

    private lateinit var animation: ConnectUSBAnimation

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View
    {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!

        val imageView: LottieAnimationView = rootView.findViewById (R.id.image_view)
        animation = ConnectUSBAnimation (imageView)

        return rootView
    }

    /**
     * The animation field is set in onCreateView, and the first call comes from onStart, which
     * runs after the view is created.
     */
    protected open fun updateState ()
    {
        if (context == null) return

        if (isCableConnected)
            // STATE_DONE when plugged into USB, STATE_NOT_DONE otherwise: the states the Wi-Fi step
            // uses for connected and not connected.
            stepConnectCable.state.value = SetupStepView.STATE_DONE
        else
            stepConnectCable.state.value = SetupStepView.STATE_NOT_DONE

        animation.hostOnline = host.value != null
        animation.cableConnected = isCableConnected
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        stepConnectCable.text.value = context!!.getString (R.string.connect_usb_connect_cable)
    }

    override fun onStart()
    {
        super.onStart ()

        // observeForever is not tied to a lifecycle, so the observer stays active until onStop
        // removes it explicitly.
        if (hostObserver == null)
        {
            hostObserver = object: Observer <Host?> {
                override fun onChanged (host: Host?) = updateState ()
            }
            host.observeForever (hostObserver!!)
        }

        if (broadcastReceiver == null)
        {
            val filter = IntentFilter (Intent.ACTION_BATTERY_CHANGED)

            broadcastReceiver = object: BroadcastReceiver() {
                override fun onReceive (context: Context, intent: Intent) = parseIntent (intent)
            }
            context!!.registerReceiver (broadcastReceiver, filter)
            // Registering with a null receiver returns the sticky last ACTION_BATTERY_CHANGED
            // intent. This sets the cable state right away instead of waiting for the next battery
            // broadcast.
            this.parseIntent (
                context!!.registerReceiver (null, filter)
            )
        }
    }

    private fun parseIntent (intent: Intent?)
    {
        // Only USB counts. An AC charger gives BATTERY_PLUGGED_AC, and a missing extra gives -1,
        // so both leave the cable unplugged. A null intent, when no sticky broadcast exists, gives
        // null and is also treated as unplugged.
        val plugged: Int? = intent?.getIntExtra (BatteryManager.EXTRA_PLUGGED, -1)
        isCableConnected = plugged != null && plugged == BatteryManager.BATTERY_PLUGGED_USB

        updateState ()
    }

    override fun onStop()
    {
        super.onStop ()

        if (hostObserver != null)
        {
            host.removeObserver (hostObserver!!)
            hostObserver = null
        }

        if (broadcastReceiver != null)
        {
            context!!.unregisterReceiver (broadcastReceiver)
            broadcastReceiver = null
        }
    }
}
