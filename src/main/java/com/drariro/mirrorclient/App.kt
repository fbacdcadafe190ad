/*
 * Builds the process-wide state once: onCreate publishes the App as App.instance, loads or makes
 * the persistent userId, and creates the DiscoveryManager that activities start and stop.
 */
package com.drariro.mirrorclient

import android.app.Application
import androidx.preference.PreferenceManager
import com.drariro.mirrorclient.discovery.DiscoveryManager
import java.util.UUID

class App : Application() {
    lateinit var discovery: DiscoveryManager
        private set

    /** A random id, made once and kept in the default preferences. */
    lateinit var userId: String
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first, since instance is lateinit and any read before this line throws
        // UninitializedPropertyAccessException.
        instance = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // On first launch the key is absent, so a new UUID is made and saved with apply(), which
        // writes in the background; later launches read the same id back.
        userId = prefs.getString(USER_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(USER_ID, it).apply() }
        discovery = DiscoveryManager(this)
    }

    companion object {
        lateinit var instance: App
            private set
    }
}

private const val USER_ID = "user_id"
