/*
 * Process-wide singleton that writes each message to logcat under the tag LOGGER and also records
 * it in Crashlytics as a non-fatal Error.
 */
package fr.talrinor.android.staging

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

class Logger {
    companion object {
        val instance: Logger by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            Logger()
        }
    }

    lateinit var context: Context

    fun prepare() {
    }

    fun log(message: String) {
        Log.d("LOGGER", message)
        FirebaseCrashlytics.getInstance().recordException(Error(message))
    }
}
