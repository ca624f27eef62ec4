// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's
// servers. The registration token is this install's: made once at random and kept.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        // A new token is made each time the process starts; the real one outlives restarts.
        private val registrationToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
