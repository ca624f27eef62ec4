// Stand-in for Firebase Cloud Messaging's service: the service that a push is delivered to, as a
// RemoteMessage, and that hears of a new registration token.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

/**
 * What a push delivers: its notification part, if any.
 */
class RemoteMessage(val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
