/*
 * Shows the app against a live host: it starts a StandInHost on port 1444 before the activity
 * exists, launches the manifest's launcher activity, and waits for a text ending in " is ready".
 * Only then does it render the window and print its texts, and it tears the activity down before
 * the host process is killed at the end of use.
 */
package com.drariro.mirrorclient

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.drariro.mirrorclient.ui.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * README's start command: the stand-in host announcing itself, and the app's launcher activity
 * from the manifest under Robolectric; saves its screen to target/screen.png and prints its texts.
 * Not a test (surefire runs only *Test classes).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // 1444 is parseAddress's default port, so the app's default address reaches this host.
        StandInHost("--announce", "Desk", port = 1444).use {
            val app = RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup()
            val screen = controller.get().window.decorView
            // Allows up to 15 s for a screen text ending in " is ready".
            waitUntil(15) { screen.texts().any { text -> text.endsWith(" is ready") } }
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            // Real pixels come from GraphicsMode NATIVE; other Robolectric graphics modes do not
            // render.
            screen.draw(Canvas(bitmap))
            FileOutputStream("target/screen.png").use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("Screen saved to target/screen.png; its texts:\n" + screen.texts().joinToString("\n"))
            // Runs pause, stop and destroy, so the activity's onStop work finishes before the host
            // is killed.
            controller.pause().stop().destroy()
        }
    }
}
