// Stand-in for Firebase Analytics, which sends to Google's servers: user properties are recorded in
// the Android log.
package com.google.firebase.analytics

import android.content.Context
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun setUserProperty(name: String, value: String?) {
        // A null value is only logged as null, where the real call clears the property.
        Log.i("FirebaseAnalytics", "User property $name = $value")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
