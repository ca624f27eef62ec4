// Stand-in for Firebase Crashlytics, which sends to Google's servers: non-fatal reports are recorded
// in the Android log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        // Only the throwable's string is logged, without the stack trace a real report carries.
        Log.w("FirebaseCrashlytics", "Non-fatal: $throwable")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
