/*
 * Checks the push service. A received message is passed to the running page once and shown as a
 * notification whose tap reopens MainActivity flagged fromNotification. A new push token reaches
 * the backend only when a rider token is saved.
 */
package fr.talrinor.android.staging

import android.app.Notification
import android.app.NotificationManager
import backend.Backend
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    @Test
    fun pushMessageReachesThePageAndIsNotified() {
        launch()
        Robolectric.setupService(RiderFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(RemoteMessage.Notification("Your driver is here", "Blue car, AB-123")))
        idle()
        assertEquals(1, calls("nativeAppNotification"))

        // single fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(CHANNEL_ID, notification.channelId)
        assertEquals("Your driver is here", notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("fromNotification", false))
    }

    @Test
    fun newPushTokenIsSentOnlyWithASavedRiderToken() {
        val service = Robolectric.setupService(RiderFirebaseMessagingService::class.java)
        service.onNewToken("new-token-1")
        idle()
        assertTrue(Backend.deviceTokens.isEmpty())

        prefs.saveValue("token", riderToken)
        service.onNewToken("new-token-2")
        // The send runs off the main thread, so the test waits until the backend holds the newest
        // token under the rider's.
        waitUntil { Backend.deviceTokens[riderToken] == "new-token-2" }
    }
}
