/*
 * Handles a JSON message sent from WebView JavaScript that carries a token and an expiredAt
 * timestamp, and stores both on the TokenViewModel. When both values are present and an FCM token
 * is stored in shared preferences, it also updates analytics user properties and the device token
 * through Api.
 */
package fr.talrinor.android.staging

import android.webkit.JavascriptInterface
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class RefreshTokenJSInterface(private val tokenViewModel: TokenViewModel) {

    @JavascriptInterface
    fun receiveMessage(message: String?) {
        Logger.instance.log("Refresh token received")
        // A null message leaves jsonBody and token null, and setToken then gets the string form of
        // null; getString throws JSONException if a key is missing.
        val jsonBody = message?.let { JSONObject(message) }
        val token = jsonBody?.getString("token")
        tokenViewModel.setToken(token.toString())
        val expiresAt = jsonBody?.getString("expiredAt")

        // The pattern treats Z as literal text, so the UTC zone must be set explicitly; a
        // mismatching string makes parse throw ParseException.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val expiresAtDate = expiresAt?.let { sdf.parse(expiresAt) }
        tokenViewModel.setCookieExpiresDate(expiresAtDate?.time ?: -1)

        if (token != null && expiresAtDate != null) {
            val context = tokenViewModel.context
            val sharedPreferencesManager = SharedPreferencesManager.getInstance(context)

            val fcmTokenValue = sharedPreferencesManager.getValue("fcmToken", "") ?: ""
            // Returning here also skips the save call below.
            if (fcmTokenValue.isEmpty()) {
                return
            }

            val oldFcmTokenValue = sharedPreferencesManager.getValue("oldFcmToken", "") ?: ""

            val fcmTokenRequest = FCMTokenRequest(
                fcmTokenValue,
                oldFcmTokenValue.ifEmpty { null }
            )

            if (token.isNotEmpty()) {
                // This scope is not tied to any lifecycle, and the save call below runs without
                // waiting for it.
                CoroutineScope(Job() + Dispatchers.Main).launch {
                    val api = Api(context)
                    val firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(context)
                    val userProperties = api.userProperties(token)
                    userProperties?.forEach { (key, value) ->
                        firebaseAnalyticsInstance.setUserProperty(key, value.toString())
                    }
                    api.updateDeviceToken(token, fcmTokenRequest)
                    sharedPreferencesManager.saveValue("fcmToken", fcmTokenValue)
                    // Both keys now hold the current token, so the next request sends it as the
                    // old token.
                    sharedPreferencesManager.saveValue("oldFcmToken", fcmTokenValue)
                }
            }

            tokenViewModel.save(token, expiresAtDate.time)
        }
    }
}
