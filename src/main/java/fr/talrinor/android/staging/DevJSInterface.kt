/*
 * Parses the page's JSON into DebugModel and logs its otp field through Logger.
 */
package fr.talrinor.android.staging

import android.content.Context
import android.webkit.JavascriptInterface
import com.google.gson.Gson

/**
 * Receives the page's debug data, such as {"otp": "1234"}.
 */
class DevJSInterface(val context: Context) {
    @JavascriptInterface
    fun receiveMessage(message: String?) {
        val debugModel = Gson().fromJson(message, DebugModel::class.java)
        // The safe call keeps a null model from failing; the line then logs null.
        Logger.instance.log("OTP : ${debugModel?.otp}")
    }
}
