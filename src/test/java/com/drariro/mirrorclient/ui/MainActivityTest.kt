/*
 * Robolectric tests of MainActivity: its drawer, each connect screen shown in the NavHostFragment,
 * and what starting MirrorActivity sends and gets back. Helpers read the primary navigation
 * fragment of the nav host, its SetupStepView rows under layout_steps, and the latest dialog's
 * texts through View.texts. Cable state is faked with sticky ACTION_BATTERY_CHANGED broadcasts and
 * Wi-Fi through the WifiManager shadow, while StandInHost gives tests a host on port 1444. Each
 * test launches its own activity, and stop tears it down afterwards.
 */
package com.drariro.mirrorclient.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.drariro.mirrorclient.App
import com.drariro.mirrorclient.ErrorType
import com.drariro.mirrorclient.MirrorActivity
import com.drariro.mirrorclient.R
import com.drariro.mirrorclient.StandInHost
import com.drariro.mirrorclient.discovery.DiscoveryManager
import com.drariro.mirrorclient.waitUntil
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetSocketAddress

/** Texts of the shown TextViews below the view, in order. */
fun View.texts(): List<String> = when {
    // A hidden view hides its whole subtree; a ViewGroup is walked depth first, so texts come in
    // child order.
    !isShown -> emptyList()
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    // Buttons are TextViews too, so their labels count; empty texts are dropped.
    this is TextView -> listOf(text.toString()).filter { it.isNotEmpty() }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Throws when launch has not run.
     */
    private val activity get() = controller!!.get()

    /**
     * setup() takes the activity through create, start, resume and visible, and the controller is
     * kept for teardown.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    private fun navHost() = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment

    /**
     * The primary navigation fragment is the destination now shown.
     */
    private fun shown(): Fragment = navHost().childFragmentManager.primaryNavigationFragment!!

    /**
     * Selecting with fireOnClick true makes the drawer navigate; idling the main looper runs the
     * pending fragment transaction before waiting for the new screen to resume.
     */
    private fun open(id: Int): Fragment {
        activity.drawer.setSelection(id.toLong(), true)
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil { shown().isResumed }
        return shown()
    }

    /**
     * Every child of layout_steps is cast to SetupStepView, so any other child view would throw
     * here.
     */
    private fun steps() = shown().requireView().findViewById<LinearLayout>(R.id.layout_steps)
        .let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) as SetupStepView } }

    private fun connect() = shown().requireView().findViewById<Button>(R.id.button_connect)

    private fun dialogTexts() = ShadowDialog.getLatestDialog().window!!.decorView.texts()

    /**
     * A sticky broadcast reaches receivers registered later; plugged 0 stands for no cable.
     */
    private fun plugUsb(plugged: Int) =
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))

    @After
    fun stop() {
        // Safe calls skip teardown when the test never launched.
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun startsOnTheWifiScreenWithTheDrawer() {
        launch()
        waitUntil { shown().isResumed }
        assertEquals(ConnectWifiFragment::class.java, shown().javaClass)
        // Without a Wi-Fi connection only the first of the two steps has text.
        assertEquals(2, steps().size)
        assertEquals(listOf(app.getString(R.string.connect_wifi_network_not_connected)), steps().map { it.text.toString() }.filter { it.isNotEmpty() })
        assertEquals(listOf(R.id.nav_wifi, R.id.nav_tether, R.id.nav_adb, R.id.nav_manual, R.id.nav_about).map { it.toLong() },
            activity.drawer.drawerItems.map { it.identifier })
        assertEquals(R.id.nav_wifi.toLong(), activity.drawer.currentSelection)
    }

    @Test
    fun drawerEntriesOpenTheirScreensAndFollowNavigation() {
        launch()
        for ((id, screen) in listOf(R.id.nav_tether to ConnectTetherFragment::class.java, R.id.nav_adb to ConnectADBFragment::class.java,
                R.id.nav_manual to ConnectManualFragment::class.java, R.id.nav_about to AboutFragment::class.java,
                R.id.nav_wifi to ConnectWifiFragment::class.java)) {
            assertEquals(screen, open(id).javaClass)
            assertEquals(id.toLong(), activity.drawer.currentSelection)
        }
        // Navigating through the NavController rather than the drawer must still move the drawer's
        // selection.
        navHost().navController.navigate(R.id.nav_adb)
        assertEquals(R.id.nav_adb.toLong(), activity.drawer.currentSelection)
    }

    @Test
    fun wifiHostIsAnnouncedConnectedAndPolledOnTheNextStart() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Network id 1 with SSID Home makes the screen treat Wi-Fi as connected to Home.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setNetworkId(1)
            shadowOf(it).setSSID("Home")
        })
        launch()
        waitUntil { shown().isResumed }
        assertEquals(app.getString(R.string.connect_wifi_network_connected, "Home"), steps()[0].text.toString())
        assertEquals(app.getString(R.string.connect_searching), steps()[1].text.toString())
        // The announcing host must turn the second step into "Desk is ready" within the longer
        // wait of 15.
        StandInHost("--announce", "Desk", port = 1444).use {
            waitUntil(15) { steps()[1].text.toString() == "Desk is ready" }
            assertTrue(connect().isEnabled)
            connect().performClick()
            // MirrorActivity is started for a result, which is how the errors in
            // cancelledMirrorResultsShowTheirDialogs come back.
            val intent = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(MirrorActivity::class.java.name, intent.component!!.className)
            // The address is sent unresolved, with quality 80 and orientation auto when no setting
            // was changed.
            assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", 1444), intent.getSerializableExtra("address"))
            assertEquals(80, intent.getIntExtra("quality", 0))
            assertEquals("auto", intent.getStringExtra("orientation"))
        }
        // This StandInHost gets no --announce, yet a new DiscoveryManager must find it named Desk
        // and clear wifiHost once it closes.
        controller!!.pause().stop()
        StandInHost(port = 1444).use {
            val discovery = DiscoveryManager(app)
            discovery.start()
            waitUntil { discovery.wifiHost.value?.name == "Desk" }
            it.close()
            waitUntil { discovery.wifiHost.value == null }
            discovery.stop()
        }
    }

    @Test
    fun adbScreenFollowsCableSettingAndHost() {
        // USB plugged, ADB enabled and a host on 1444 bring all three ADB steps to state 2,
        // STATE_DONE.
        plugUsb(BatteryManager.BATTERY_PLUGGED_USB)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        StandInHost(port = 1444).use {
            launch()
            open(R.id.nav_adb)
            waitUntil { steps()[2].state == SetupStepView.STATE_DONE }
            assertEquals(listOf(2, 2, 2), steps().map { it.state })
            assertEquals(app.getString(R.string.connect_ready), steps()[2].text.toString())
            assertTrue(connect().isEnabled)
        }
    }

    @Test
    fun tetheringScreenFollowsCableAndShowsHelpWithoutSettings() {
        plugUsb(BatteryManager.BATTERY_PLUGGED_USB)
        launch()
        open(R.id.nav_tether)
        // With the cable in, the tether steps read 2, 0 and 3; unplugging must turn the first step
        // to STATE_NOT_DONE.
        assertEquals(listOf(2, 0, 3), steps().map { it.state })
        plugUsb(0)
        waitUntil { steps()[0].state == SetupStepView.STATE_NOT_DONE }
        // checkActivities(true) makes starting an intent that no activity handles throw, so the
        // link in the second step cannot open settings and the tethering help dialog shows
        // instead.
        shadowOf(app).checkActivities(true)
        val link = steps()[1].text as Spanned
        link.getSpans(0, link.length, ClickableSpan::class.java)[0].onClick(steps()[1])
        assertEquals(app.getString(R.string.error_tethering_failed_title), dialogTexts()[0])
    }

    @Test
    fun manualAddressIsCheckedLaunchedAndKept() {
        launch()
        open(R.id.nav_manual)
        connect().performClick()
        // An empty field gives the invalid address dialog and starts nothing.
        assertTrue(dialogTexts().contains(app.getString(R.string.error_invalid_address)))
        assertNull(shadowOf(activity).nextStartedActivity)
        shown().requireView().findViewById<TextInputEditText>(R.id.edit_ip).setText("127.0.0.1:5555")
        connect().performClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", 5555), intent.getSerializableExtra("address"))
        // Leaving the screen and coming back must keep the typed address.
        open(R.id.nav_about)
        open(R.id.nav_manual)
        assertEquals("127.0.0.1:5555", shown().requireView().findViewById<TextInputEditText>(R.id.edit_ip).text.toString())
    }

    @Test
    fun cancelledMirrorResultsShowTheirDialogs() {
        launch()
        open(R.id.nav_manual)
        shown().requireView().findViewById<TextInputEditText>(R.id.edit_ip).setText("127.0.0.1")
        fun request(): Intent {
            connect().performClick()
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val failed = R.string.error_connection_failed
        val lost = R.string.error_disconnected
        val expected = mapOf(
            ErrorType.ConnectionRejected to (failed to R.string.error_connection_rejected),
            ErrorType.NetworkError to (lost to R.string.error_disconnected_body),
            ErrorType.Disconnected to (lost to R.string.error_disconnected_body),
            ErrorType.NewClient to (lost to R.string.error_disconnected_body),
            ErrorType.WrongVersion to (failed to R.string.error_wrong_version),
            ErrorType.InvalidHost to (failed to R.string.error_invalid_host),
            ErrorType.TimedOut to (lost to R.string.error_timed_out),
            ErrorType.UnknownHost to (failed to R.string.error_unknown_host),
            ErrorType.Unknown to (R.string.error_app_error_title to R.string.error_app_error_body))
        // Every ErrorType must have an expected dialog, so a new enum value fails here until it is
        // added to the map.
        assertEquals(ErrorType.values().toSet(), expected.keys)
        for ((type, texts) in expected) {
            // Dismissing the previous dialog makes the latest one the dialog shown for this
            // result.
            ShadowDialog.getLatestDialog()?.dismiss()
            // The error extra is the ErrorType itself; the dialog's first two texts must be its
            // title and body.
            shadowOf(activity).receiveResult(request(), Activity.RESULT_CANCELED, Intent().putExtra("error", type))
            assertEquals(listOf(app.getString(texts.first), app.getString(texts.second)), dialogTexts().take(2))
        }
        // The last dialog, for Unknown, also offers the help button.
        assertTrue(dialogTexts().contains(app.getString(R.string.word_help)))
        val last = ShadowDialog.getLatestDialog()
        // A cancelled result without data must open no new dialog.
        shadowOf(activity).receiveResult(request(), Activity.RESULT_CANCELED, null)
        assertEquals(last, ShadowDialog.getLatestDialog())
    }

    @Test
    @Config(qualifiers = "h6000dp")
    fun aboutScreenLinksAndListsTheLibraries() {
        launch()
        val about = open(R.id.nav_about).requireView()
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.label_version).text.toString())
        about.findViewById<Button>(R.id.button_help).performClick()
        val help = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals(app.getString(R.string.about_help_url), help.dataString)
        about.findViewById<Button>(R.id.button_bugreport).performClick()
        // The bug report arrives wrapped in EXTRA_INTENT of the started intent, and its text must
        // include userId.
        val report = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, report.action)
        assertEquals("support@example.com", report.data!!.schemeSpecificPart)
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT)!!.contains(App.instance.userId))
        about.findViewById<Button>(R.id.button_oss).performClick()
        // Waits until LibsFragment is shown and its list has filled in.
        waitUntil { shown() is LibsFragment && activity.window.decorView.texts().contains("LZ4 Java") }
        val texts = activity.window.decorView.texts()
        for (name in listOf("Android Material Preferences", "Google Play Licensing Library", "Delightful Details (adp-delightful-details)")) {
            assertTrue(name, texts.contains(name))
        }
    }
}
