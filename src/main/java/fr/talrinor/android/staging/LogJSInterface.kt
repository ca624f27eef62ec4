/*
 * Passes each line the page logs to Logger, and logs an empty string when the page sends null.
 */
package fr.talrinor.android.staging

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * Receives the page's console.log, console.trace and console.warn lines.
 */
class LogJSInterface(val context: Context) {
    @JavascriptInterface
    fun receiveMessage(message: String?) {
        Logger.instance.log(message ?: "")
    }
}
