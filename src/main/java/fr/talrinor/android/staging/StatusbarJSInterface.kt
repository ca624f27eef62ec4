/*
 * Sets the window's status-bar appearance from the page's message. "dark" turns the light
 * appearance on, and any other value, "light" or null included, turns it off.
 */
package fr.talrinor.android.staging

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The page tells how the status bar's content over it should look: "light" or "dark".
 */
class StatusbarJSInterface(val context: Context) {
    @JavascriptInterface
    fun receiveMessage(message: String?) {
        val activity = context as? Activity ?: return
        // WebView calls bridge methods on a background thread, so the window change is moved to
        // the main thread.
        activity.runOnUiThread {
            // A light status bar appearance draws dark content.
            WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                .isAppearanceLightStatusBars = message == "dark"
        }
    }
}
