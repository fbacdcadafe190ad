/*
 * Runs a two-step Wi-Fi setup screen: join a Wi-Fi network, then find a host on it. updateState
 * reads the current connection from WifiManager and the discovered host from the app's discovery
 * LiveData. From these it sets both steps, the animation and the connect lambda. It runs again
 * whenever the host changes or a Wi-Fi network becomes available or is lost. onStart registers
 * both listeners and onStop removes them.
 */
package com.drariro.mirrorclient.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.drariro.mirrorclient.App
import com.drariro.mirrorclient.R
import com.drariro.mirrorclient.discovery.Host
import java.net.InetSocketAddress

class ConnectWifiFragment: ConnectFragment ()
{
    /**
     * Handler() binds to the looper of the thread that constructs the fragment. Network callbacks
     * are relayed through it, so updateState touches views and LiveData on that thread.
     */
    private val handler = Handler()

    private val stepConnectWifi = Step ()
    private val stepSearch = Step ()

    override val steps = arrayOf (stepConnectWifi, stepSearch)

    private var hostObserver: Observer <Host?>? = null
    private var connCallback: NetworkCallback? = null

    private lateinit var searchingText: CharSequence
    private lateinit var wifi: WifiManager
    private lateinit var connManager: ConnectivityManager

    private lateinit var animation: ConnectWifiAnimation

    /**
     * Holds a lambda that returns the host address, or null when no host is known and there is
     * nothing to connect to.
     */
    override val connect = MutableLiveData <(() -> InetSocketAddress?)?> (null)
    private val host = App.instance.discovery.wifiHost

    override fun onCreate (savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        searchingText = TextTools.linkify (context!!.getString (R.string.connect_searching)) {
            Util.openURL (context!!, context!!.getString (R.string.connect_searching_link))
        }

        // The application context is used so the WifiManager does not hold a reference to the
        // fragment's activity context.
        wifi = context!!.applicationContext.getSystemService (Context.WIFI_SERVICE) as WifiManager
        connManager = context!!.getSystemService (Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View
    {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!

        val imageView: LottieAnimationView = rootView.findViewById (R.id.image_view)
        animation = ConnectWifiAnimation (imageView)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = super.onViewCreated(view, savedInstanceState)

    fun updateState ()
    {
        val context = context ?: return

        val wifiInfo = wifi.connectionInfo
        // A networkId of -1 means the device is not associated with any network.
        val connected = wifiInfo != null && wifiInfo.networkId != -1

        if (connected)
        {
            // Strip the surrounding quotes from the SSID
            var ssid = wifiInfo.ssid
            // For example, "\"Home\"" becomes Home.
            if (ssid.startsWith ("\"") && ssid.endsWith ("\""))
                ssid = ssid.substring (1, ssid.length - 1)

            // Android reports "<unknown ssid>" when the name is unavailable. The step still counts
            // as connected (STATE_DONE) but shows the not-connected wording.
            if (ssid.equals ("<unknown ssid>", true)) ssid = null

            stepConnectWifi.text.value =
                ssid?.let { context.getString(R.string.connect_wifi_network_connected, it) }
                ?: run { context.getString(R.string.connect_wifi_network_not_connected) }

            stepConnectWifi.state.value = SetupStepView.STATE_DONE
        }
        else
        {
            stepConnectWifi.text.value = context.getString (R.string.connect_wifi_network_not_connected)
            stepConnectWifi.state.value = SetupStepView.STATE_NOT_DONE
        }

        // Cases: with a host, the search step is done whatever the Wi-Fi state. With Wi-Fi but no
        // host, it shows the searching text as working and the animation loops. With neither, the
        // step is hidden.
        val host = host.value
        if (host != null)
        {
            stepSearch.text.value = context.getString (R.string.connect_wifi_ready, host.name)
            stepSearch.state.value = SetupStepView.STATE_DONE

            // The lambda captures this host, so a later call returns this host's address even if
            // the LiveData has changed since.
            connect.value = { host.address }
        }
        else
        {
            connect.value = null

            if (connected)
            {
                stepSearch.text.value = searchingText
                stepSearch.state.value = SetupStepView.STATE_WORKING
            }
            else
            {
                stepSearch.text.value = ""
                // With no Wi-Fi, the search step is blank and hidden rather than showing the
                // searching text.
                stepSearch.state.value = SetupStepView.STATE_HIDDEN
            }
        }

        animation.hostOnline = host != null
        animation.searching = connected && host == null
    }

    override fun onStart()
    {
        super.onStart ()

        if (hostObserver == null)
        {
            hostObserver = object: Observer <Host?> {
                override fun onChanged (host: Host?) = updateState ()
            }
            host.observeForever (hostObserver!!)
        }

        if (connCallback == null)
        {
            val networkRequest = NetworkRequest.Builder ()
                .addTransportType (NetworkCapabilities.TRANSPORT_WIFI)
                .build ()

            connCallback = object: NetworkCallback() {
                override fun onAvailable (network: Network) = post()
                override fun onLost (network: Network) = post()

                private fun post ()
                {
                    // The check drops updates posted after onStop has cleared connCallback.
                    handler.post { if (connCallback != null) updateState () }
                }
            }

            connManager.registerNetworkCallback (networkRequest, connCallback)
        }
    }

    override fun onStop()
    {
        super.onStop ()

        if (hostObserver != null)
        {
            host.removeObserver (hostObserver!!)
            hostObserver = null
        }

        if (connCallback != null)
        {
            connManager.unregisterNetworkCallback (connCallback)
            connCallback = null
        }
    }
}
