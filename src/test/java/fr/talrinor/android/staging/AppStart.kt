/*
 * Starts the app's launcher activity under Robolectric and lets the main looper and the backend
 * threads run for a while. It then prints the WebView's last loaded URL, plus any permission
 * request or dialog left on screen.
 */
package fr.talrinor.android.staging

import android.app.Activity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * Not part of the test run: starts the app under Robolectric, its host, as a launcher would, with the
 * backend stand-in running, then prints what the screen shows. The README gives the command.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(launcher.component!!.className) as Class<MainActivity>
        val controller = Robolectric.buildActivity(activity, launcher).setup()
        // Fifty rounds of 100 ms of looper time plus a 100 ms sleep give about five seconds of
        // each. Backend answers from other threads can land in that time.
        repeat(50) {
            idle(100)
            Thread.sleep(100)
        }

        println("Screen: WebView at ${shadowOf(controller.webView()).lastLoadedUrl}")
        shadowOf(controller.get() as Activity).lastRequestedPermission?.let {
            println("Permission asked: ${it.requestedPermissions.joinToString()}")
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Dialog: ${shadowOf(it).title}: ${shadowOf(it).message}")
        }
    }
}
