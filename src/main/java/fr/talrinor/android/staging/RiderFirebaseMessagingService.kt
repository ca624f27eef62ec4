/*
 * Handles Firebase push messages and token refreshes for the app. Each incoming message is first
 * broadcast as the "NativeAppNotification" intent and then shown as a high-importance notification
 * that opens MainActivity. On a token refresh, the new token is compared with the one stored under
 * "oldFcmToken". If it differs and a session value is stored under "token", the new token is sent
 * to the server. After that call returns, the new token is stored under both "fcmToken" and
 * "oldFcmToken".
 */
package fr.talrinor.android.staging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal const val CHANNEL_ID = "RiderFirebaseMessaging"

private const val TAG = "RiderFirebaseMessagingService"

class RiderFirebaseMessagingService : FirebaseMessagingService() {

   override fun onMessageReceived(message: RemoteMessage) {
      super.onMessageReceived(message)

      // The broadcast goes out before anything is displayed, so listeners hear of every message.
      // This includes messages with no notification payload, whose title and body become empty
      // strings.
      sendBroadcast(Intent("NativeAppNotification"))

      val title =
          message.notification?.title.orEmpty()

      val body =
          message.notification?.body.orEmpty()

      // Math.random() is below 1, so the id falls in [0, Int.MAX_VALUE). For example, 0.5 gives
      // 1073741823. A random id makes each message usually get its own notification instead of
      // replacing the last one.
      val nid = (Math.random() * Int.MAX_VALUE).toInt()

      displayNotification(title, body, nid)
   }

   override fun onNewToken(fcmToken: String) {
      Log.d(TAG, "Refreshed token: $fcmToken")

      val sharedPreferences = SharedPreferencesManager.getInstance(applicationContext)
      // The empty default and the elvis make an absent key read as "", the same as a key that was
      // never set.
      val oldFcmToken = sharedPreferences.getValue("oldFcmToken", "") ?: ""

      if (fcmToken != oldFcmToken) {
         val fcmTokenRequest = FCMTokenRequest(
             token = fcmToken,
             old_token = oldFcmToken.ifEmpty { null })

         val token = sharedPreferences.getValue("token", "") ?: ""
         // Without a stored session value, nothing is sent or saved. The next refresh therefore
         // still compares against the earlier stored token.
         if (token.isNotEmpty()) {
            // The two saves run only after updateDeviceToken returns. If it throws, neither key is
            // written.
            CoroutineScope(Job() + Dispatchers.Main).launch {
               Api(applicationContext).updateDeviceToken(token, fcmTokenRequest)

               sharedPreferences.saveValue("fcmToken", fcmToken)
               sharedPreferences.saveValue("oldFcmToken", fcmToken)
            }
         }
      }
   }

   private fun displayNotification(title: String, message: String, notificationId: Int) {
      val intent = Intent(applicationContext, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) }
      intent.putExtra("fromNotification", true)

      // Every notification uses request code 1002 and the same intent. Tapping any of them opens
      // MainActivity with fromNotification set to true.
      val pendingIntent =
          PendingIntent.getActivity(
              applicationContext,
              1002,
              intent,
              PendingIntent.FLAG_IMMUTABLE)

      val smallIcon = R.mipmap.ic_launcher_marcel_foreground

      val notificationBuilder =
          NotificationCompat.Builder(this, CHANNEL_ID)
              .setContentTitle(title).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
              .setContentText(message)
              .setStyle(NotificationCompat.BigTextStyle().bigText(message))
              .setSmallIcon(smallIcon)
              .setContentIntent(pendingIntent)

      val notificationManager =
          getSystemService(NOTIFICATION_SERVICE) as NotificationManager

      // The channel is created before each notify call. From API 26, a notification posted to a
      // missing channel is not shown.
      createNotificationChannel(notificationManager)
      notificationManager.notify(notificationId, notificationBuilder.build())
   }

   private fun createNotificationChannel(notificationManager: NotificationManager) {
      // Notification channels exist only from API 26. On older versions the builder's channel id
      // is ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         val channelName = "Default TalriNor Channel"
         val importance = NotificationManager.IMPORTANCE_HIGH

         val channel = NotificationChannel(CHANNEL_ID, channelName, importance)
         channel.setShowBadge(false)
         channel.description =
             "Default TalriNor Channel"
         notificationManager.createNotificationChannel(channel)
      }
   }
}
