/*
 * Tracks mirror hosts found by several transport sources and wraps each new transport in a
 * MirrorClient keyed by a host id. Sources report transports or errors through onNewTransport,
 * while client callbacks, battery broadcasts and Wi-Fi broadcasts all lead into update. update
 * recomputes Wi-Fi and USB state, prunes closed clients and unreachable hosts, then notifies
 * onUpdate. A session starts with beginStartNewSession; if permission is pending,
 * updateConnectingClient settles it when allowState changes, and startSession then launches
 * MirrorActivity. LiveData values are assigned directly, so these calls belong on the main thread.
 */
package com.drariro.mirrorclient.transports

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.drariro.mirrorclient.MirrorActivity
import com.drariro.mirrorclient.MirrorClient
import com.drariro.mirrorclient.TAG
import com.drariro.mirrorclient.ui.MainActivity
import java.net.InetSocketAddress

class TransportListener(private val context: Context) {
	enum class HostType {
		Wifi,
		USB,
		IP,
	}

	enum class WifiState {
		Disabled,
		NotConnected,
		Connected,
	}

	enum class USBState {
		NotPlugged,
		NoADB,
		Ready,
	}

	class Host(val id: String) {
		var type: HostType? = null
		var address: InetSocketAddress? = null
		var ready = false
		var name: String? = null
		/**
		 * Id the IP source gave this host; addByAddressRemove passes it back to remove a manually
		 * added address.
		 */
		var addId: String? = null
		var error: Int? = null

		val displayName get() = name ?: (address?.toString()?.removePrefix("/")?.removeSuffix(":26796"))
	}

	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Pairs of host id and client; lookups by id take the first matching pair.
	 */
	private val clients = ArrayList<Pair<String, MirrorClient>>()
	val hosts = ArrayList<Host>()
	val connectingClient = MutableLiveData<MirrorClient?>(null)
	/**
	 * Called once with the client's allowState when a pending start settles, then cleared.
	 */
	private var connectingClientResultHandler: ((Int) -> Unit)? = null
	val activeClient = MutableLiveData<MirrorClient?>(null)
	val onClientError = ArrayList<(Int) -> Unit>()
	var onUpdate: () -> Unit = {}
	private var lastError: Int? = null
	var usbState = USBState.NoADB
		private set
	private var usbPlugged = false
	var wifiState = WifiState.Disabled
		private set
	var enabled = false
		set(value) {
			field = value
			sources.forEach { it.setEnabled(value) }
		}
	/**
	 * Held as a field because addByAddress and addByAddressRemove call it directly; it is also one
	 * of the sources.
	 */
	private val ipSource = ClientTransportSource(this.context).also {
		it.setOnNewTransport { id, tp, error ->
			onNewTransport(makeId(HostType.IP, id), tp.address, HostType.IP, tp, error)
		}
		it.setOnAddOrRemoveHost { id, address, add ->
			val fullId = makeId(HostType.IP, id)
			if (add) {
				getOrAddHost(fullId).also {
					it.address = address
					it.type = HostType.IP
					it.addId = id
				}
			} else {
				hosts.removeAll { it.id == fullId }
			}
			update()
		}
	}
	/**
	 * Both server sources pick Wi-Fi or USB from isRemote; every USB transport maps to the single
	 * id "#usb" because makeId ignores the address for USB.
	 */
	private val sources = listOf(
		ServerTransportSource().also {
		it.setOnNewTransport { tp, error ->
			onNewTransport(makeId(if (tp.isRemote) HostType.Wifi else HostType.USB, "${tp.address?.address}"), tp.address, if (tp.isRemote) HostType.Wifi else HostType.USB, tp, error)
		} },
		ServerTransportSource(1445).also {
		it.setOnNewTransport { tp, error ->
			onNewTransport(makeId(if (tp.isRemote) HostType.Wifi else HostType.USB, "${tp.address?.address}"), tp.address, if (tp.isRemote) HostType.Wifi else HostType.USB, tp, error)
		} },
		ipSource,
		MDNSTransportSource(this.context).also {
			it.setOnNewTransport { tp, error ->
				onNewTransport(makeId(HostType.Wifi, "${tp.address?.address}"), tp.address, HostType.Wifi, tp, error)
			} },
		AOAPTransportSource(this.context, this).also {
			it.setOnNewTransport { tp, error ->
				onNewTransport(makeId(HostType.USB, "#aoap#"), null, HostType.USB, tp, error)
			} },
	)

	init {
		this.context.registerReceiver(object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent?) {
				intent?.let {
					val plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
					// Infix and binds tighter than !=, so each flag is tested separately; a
					// missing extra gives -1, whose bits are all set, so it counts as plugged.
					usbPlugged = plugged and BatteryManager.BATTERY_PLUGGED_USB != 0 || plugged and BatteryManager.BATTERY_PLUGGED_AC != 0
					update()
				}
			}
		}, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

		val wifiReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				val action: String? = intent.action

				when (action) {
					WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
						val oldState = wifiState
						update()
						// Sources restart only when update changed the Wi-Fi state, not on every
						// network broadcast.
						if (oldState != wifiState)
							sources.forEach { it.restart() }
					}
				}
			}
		}

		val intentFilter = IntentFilter().apply {
			addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
		}

		this.context.registerReceiver(wifiReceiver, intentFilter)
	}

	private fun getClientByHost(host: Host) = clients.firstOrNull { it.first == host.id }?.second
	private fun getOrAddHost(id: String) =
		hosts.firstOrNull { it.id == id } ?: Host(id).also { hosts.add(it) }

	private fun makeId(type: HostType, addr: String) = when (type) {
		HostType.Wifi -> "#wifi#${addr}"
		HostType.USB -> "#usb"
		HostType.IP -> "#ip#${addr}"
	}

	/**
	 * allowState 3 or 4 promotes the waiting client to active; 1 or 2 ends the attempt without
	 * activating it; any other value keeps waiting.
	 */
	private fun updateConnectingClient() {
		connectingClient.value?.also {
			when (it.allowState) {
				3, 4 -> {
					connectingClient.value = null
					activeClient.value = it
					connectingClientResultHandler?.invoke(it.allowState)
					connectingClientResultHandler = null
				}
				1, 2 -> {
					connectingClient.value = null
					connectingClientResultHandler?.invoke(it.allowState)
					connectingClientResultHandler = null
				}
				else -> Unit
			}
		}
	}

	fun addByAddress(address: String): Boolean = ipSource.addHost(address)

	/**
	 * Returns null and removes nothing when the host was not added by address.
	 */
	fun addByAddressRemove(host: Host) = host.addId?.let { ipSource.removeHost(it) }

	fun onNewTransport(id: String, address: InetSocketAddress?, type: HostType, transport: Transport?, error: Int?) {
		// An error is only passed to the onClientError listeners and creates no host record.
		if (error != null) {
			onClientError.forEach {
				it(error)
			}
			return
		}
		val host = getOrAddHost(id)
		host.address = address
		host.type = type
		host.error = error
		transport?.also {
			// On close, lastError is kept only for the active client, and listeners receive 0 when
			// the client has no error.
			clients.add(Pair(id, MirrorClient(it, MirrorClient.Callbacks(
				onClose = { client, error ->
					if (client == activeClient.value)
						lastError = client.error?.type
					client.close()
					onClientError.forEach { cb ->
						cb(client.error?.type ?: 0)
					}
					update()
				},
				onUpdate = {
					update()
					updateConnectingClient()
				},
			)
			)))
		}
		update()
	}

	fun close() {
		clients.forEach { it.second.close() }
		sources.forEach { it.close() }
	}

	fun start() {
		sources.forEach { it.start() }
	}

	/**
	 * Does nothing when no client is active; otherwise the calling activity is replaced by
	 * MirrorActivity.
	 */
	fun startSession(activity: Activity) {
		activeClient.value?.also {
			it.startSession()
			activity.startActivity(Intent(activity, MirrorActivity::class.java))
			activity.finish()
		}
	}

	fun stopSession(activity: Activity?) {
		activeClient.value?.also {
			it.stopSession()
		}
		activeClient.value = null
		// activeClient was just cleared, so this navigates to MainActivity whenever an activity is
		// given.
		if (activeClient.value == null && activity != null) {
			activity.startActivity(Intent(activity, MainActivity::class.java))
			activity.finish()
		}
	}

	fun consumeLastError(): Int? {
		val res = lastError
		lastError = null
		return res
	}

	fun cancelStartNewSession() {
		connectingClient.value = null
		connectingClientResultHandler = null
	}

	/**
	 * Ignores hosts without a client. Any current session is stopped first. allowState 3 or 4
	 * activates at once, 1 reports at once, and every other value, including 2, requests
	 * permission and waits for updateConnectingClient.
	 */
	fun beginStartNewSession(host: Host, callback: (Int) -> Unit) {
		getClientByHost(host)?.also { client ->
			activeClient.value?.also {
				it.stopSession()
			}
			activeClient.value = null
			lastError = null
			connectingClient.value = null
			connectingClientResultHandler = callback
			when (client.allowState) {
				3, 4 -> {
					activeClient.value = client
					connectingClientResultHandler?.invoke(client.allowState)
					connectingClientResultHandler = null
				}
				1 -> {
					connectingClientResultHandler?.invoke(client.allowState)
					connectingClientResultHandler = null
				}
				else -> {
					connectingClient.value = client
					client.requestPermission()
				}
			}
		}
	}

	fun openIntent(intent: Intent) {
		sources.forEach {
			it.openIntent(intent)
		}
	}

	fun update() {
		wifiState = try {
			val wifiManager =
				context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
			if (wifiManager.isWifiEnabled) {
				// A networkId of -1 means Wi-Fi is on but not associated with a network.
				if (wifiManager.connectionInfo?.networkId == -1) {
					WifiState.NotConnected
				} else {
					WifiState.Connected
				}
			} else {
				WifiState.Disabled
			}
		} catch (e: Throwable) {
			Log.w(TAG, e)
			WifiState.Connected	// assume connected when the state can't be read
		}
		usbState = when {
			!usbPlugged -> {
				USBState.NotPlugged
			}
			Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0 -> {
				USBState.Ready
			}
			else -> {
				USBState.NoADB
			}
		}
		// Unplugging closes the shared USB client; the removal below drops it only if its state
		// already reads Closed.
		if (!usbPlugged) {
			clients.forEach {
				if (it.first == "#usb")
					it.second.close()
			}
		}
		clients.removeAll { it.second.state.value == MirrorClient.State.Closed }
		// A host is ready exactly when it has a client, and it takes its name from that client.
		hosts.forEach { host ->
			getClientByHost(host).also { client ->
				host.ready = client != null
				host.name = client?.name
				if (host.ready)
					host.error = null
			}
		}
		// drop hosts that are no longer reachable over their transport
		hosts.removeAll { host ->
			val active = host.ready || host.error != null
			// Wi-Fi hosts stay while ready or errored if Wi-Fi is connected, otherwise only while
			// ready; USB hosts follow the same rule on usbPlugged; IP hosts always stay; hosts
			// with no type are removed. For example, an errored Wi-Fi host without a client is
			// dropped once Wi-Fi disconnects.
			!when (host.type) {
				HostType.Wifi -> if (wifiState == WifiState.Connected) active else host.ready
				HostType.USB -> if (usbPlugged) active else host.ready
				HostType.IP -> true
				else -> false
			}
		}
		// Sources update after hosts are pruned, and onUpdate runs last so listeners see the final
		// lists.
		sources.forEach { it.update() }
		onUpdate()
	}
}
