/*
 * Hosts the app's main screens under a navigation graph, reached from a material drawer with five
 * entries, and ties the app's DiscoveryManager to this activity's visible lifetime. onCreate sets
 * up the toolbar, takes the NavHostFragment's controller and hands it to the drawer, which turns a
 * tapped entry's id into a navigation using shared options. onStart and onStop start and stop
 * discovery, so it runs only while this activity is visible.
 */
package com.drariro.mirrorclient.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.drariro.mirrorclient.App
import com.drariro.mirrorclient.R
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.NavigationDrawerItem

class MainActivity : AppCompatActivity() {
    lateinit var drawer: Drawer
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // activity_main must hold a NavHostFragment under nav_host, or this cast throws.
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        // Each entry replaces the shown screen, so Back leaves the app from any of them.
        val options = NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(R.id.nav_wifi, false).build()
        // All entries share the same options: navigating pops the stack down to nav_wifi, which
        // stays because inclusive is false, and single-top keeps a repeated tap from stacking a
        // copy.
        drawer = DrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .withSavedInstance(savedInstanceState)
            .addDrawerItems(
                NavigationDrawerItem(R.id.nav_wifi, R.string.nav_wifi, options = options),
                NavigationDrawerItem(R.id.nav_tether, R.string.nav_tether, options = options),
                NavigationDrawerItem(R.id.nav_adb, R.string.nav_adb, options = options),
                NavigationDrawerItem(R.id.nav_manual, R.string.nav_manual, options = options),
                NavigationDrawerItem(R.id.nav_about, R.string.nav_about, options = options)
            )
            .build()
        drawer.setupWithNavController(navController, true)
    }

    override fun onStart() {
        super.onStart()
        // App.instance is set in App.onCreate, which runs before any activity, so it is ready
        // here.
        App.instance.discovery.start()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with onStart: leaving the screen or switching apps stops discovery.
        App.instance.discovery.stop()
    }
}
