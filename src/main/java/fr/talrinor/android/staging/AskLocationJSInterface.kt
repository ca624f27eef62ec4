/*
 * Asks for fine and coarse location when the page calls this bridge and fine location is not yet
 * granted. The message itself is never read, so a call with null does the same.
 */
package fr.talrinor.android.staging

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The page wants the location: the permission is asked for when it is not granted yet.
 */
class AskLocationJSInterface(val context: Context) {
    @JavascriptInterface
    fun receiveMessage(message: String?) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Both permissions go in one request with code 1003, which the activity's
            // permission-result callback receives. PageTest checks this exact pair, in this order.
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                1003
            )
        }
    }
}
