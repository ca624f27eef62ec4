/*
 * Checks the app against Backend on two points: the forced-update dialog driven by the server's
 * minimum version, and when the push token is sent. The token may go at start or after the page
 * hands over the rider's token. Backend.settings and Backend.deviceTokens hold the server's side,
 * while preferences and log lines show what the app did.
 */
package fr.talrinor.android.staging

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import backend.Backend
import com.google.firebase.messaging.FirebaseMessaging
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

class BackendTest : AppTest() {
    /**
     * The token Firebase gives this device, read as the finished task's result; the app must send
     * this same value.
     */
    private val fcmToken get() = FirebaseMessaging.getInstance().token.result

    /**
     * True once Api has logged a response naming rider_client_settings, that is, once the settings
     * request has been answered.
     */
    private fun settingsFetched() = ShadowLog.getLogsForTag(Api::class.java.name)
        .any { it.msg.startsWith("Response{") && it.msg.contains("rider_client_settings") }

    @Test
    fun forcedUpdateWhenTheServerAsksForANewerVersion() {
        // 8.4.0 is above the running version, as the "8.4" case of shouldUpdateRule shows, so the
        // app must block with the update dialog.
        Backend.settings.setProperty("com.example.rider.android.min_version", "8.4.0")
        val controller = launch()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.force_update_title), shadowOf(dialog).title)
        assertEquals(Backend.settings.getProperty("com.example.rider.android.upgrade_message"), shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        // Drains the activities started so far, so the next lastStarted returns the click's.
        lastStarted()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=com.example.rideapp", lastStarted()!!.dataString)

        // With no store app, Ok opens the store's web page.
        val web = "https://play.google.com/store/apps/details?id=com.example.rideapp"
        // With activity checks on, only intents with a registered resolver start. The market
        // intent has none, so the app must fall back to the store's web page.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // Stopping and restarting makes the app check again and show a new dialog, told apart from
        // the first by identity.
        controller.stop().restart()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(web, lastStarted()!!.dataString)
    }

    @Test
    fun noDialogWhenTheVersionIsCurrent() {
        launch()
        waitUntil(::settingsFetched)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun shouldUpdateRule() {
        mapOf("8.3.0" to false, "8.3" to false, "8.2.9" to false, "7.9.9.9" to false, null to false,
            "8.3.0.1" to true, "8.3.1" to true, "8.4" to true, "9" to true)
            .forEach { (minVersion, update) -> assertEquals("$minVersion", update, RiderClientSettings(minVersion).shouldUpdate()) }
    }

    @Test
    fun pushTokenIsSentAtStartWhenItsTtlPassedOrItChanged() {
        prefs.saveValue("token", riderToken)
        // With a TTL still ahead, the first launch is checked only for storing the current token
        // under fcmToken.
        prefs.saveValue("fcmTokenTtl", "2099-01-01T00:00:00.000Z")
        launch()
        assertEquals(fcmToken, prefs.getValue("fcmToken", ""))

        // An oldFcmToken that differs from the current token makes the next launch send the token.
        prefs.saveValue("oldFcmToken", "old-token")
        launch()
        // Once sent, the token is the old token of the next update.
        waitUntil { Backend.deviceTokens[riderToken] == fcmToken && prefs.getValue("oldFcmToken", "") == fcmToken }

        Backend.deviceTokens.clear()
        prefs.clearValue("oldFcmToken")
        // A TTL in the past forces a send even with no old token, and the stored TTL must then
        // move into the future.
        prefs.saveValue("fcmTokenTtl", "2020-01-01T00:00:00.000Z")
        launch()
        waitUntil { Backend.deviceTokens[riderToken] == fcmToken }
        waitUntil { prefs.getValue("fcmTokenTtl", "") != "2020-01-01T00:00:00.000Z" }
        val ttl = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).parse(prefs.getValue("fcmTokenTtl", "")!!)!!
        assertTrue(ttl.after(Date()))
    }

    @Test
    fun pageTokenAnswerSendsUserPropertiesAndTheDeviceToken() {
        val webView = launch().webView()
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://cdn.rider.example/mobile/app/1.1.162/index.html")
        idle(1000)
        // single fails unless exactly one script asked the page for its token; its callback plays
        // the page's reply.
        val answer = PageShadow.scripts.single { it.first.contains("window.nativeAppGetToken(") }.second!!
        // A page that holds no token answers null: nothing is asked of the backend.
        answer.onReceiveValue("null")
        idle()
        assertFalse(ShadowLog.getLogsForTag(Api::class.java.name).any { it.msg.contains("user-properties") })
        // The page answers with the rider's token, as JSON.
        answer.onReceiveValue("\"$riderToken\"")

        waitUntil { Backend.deviceTokens[riderToken] == fcmToken }
        // The city property is expected from the backend's user-properties answer.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "User property city = Lyon" })
    }
}
