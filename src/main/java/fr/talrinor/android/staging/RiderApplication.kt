/*
 * Application class whose onCreate only calls the superclass.
 */
package fr.talrinor.android.staging

import android.app.Application
import androidx.lifecycle.LifecycleObserver

class RiderApplication : Application(), LifecycleObserver {

    override fun onCreate() {
        super.onCreate()
    }

}
