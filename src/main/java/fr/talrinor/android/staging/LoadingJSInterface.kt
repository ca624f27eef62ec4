/*
 * The web page calls this when loading is done; it logs the message and sets the shared loading
 * value to false.
 */
package fr.talrinor.android.staging

import android.content.Context
import android.webkit.JavascriptInterface

class LoadingJSInterface(val context: Context) {
    @JavascriptInterface
    fun receiveMessage(message: String?) {
        Logger.instance.log(message ?: "")
        loading.value = false
    }
}
