/*
 * Keeps the rider's token and cookie expiry in memory, first reading both from
 * SharedPreferencesManager when the model is built.
 */
package fr.talrinor.android.staging

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel

/**
 * Holds the rider's token and its expiry. It starts from what was last saved, so the page-finished
 * code knows the rider after a restart.
 */
class TokenViewModel(val context: Context, lifecycle: Lifecycle) : ViewModel() {
    private val sharedPreferencesManager = SharedPreferencesManager.getInstance(context)
    private var token: String? = sharedPreferencesManager.getValue("token", "")
    /**
     * Reads -1 when no expiry was saved.
     */
    private var cookieExpiresDate: Long = sharedPreferencesManager.getValue("cookieExpiresDate", -1L)

    fun getToken(): String? = token

    fun setToken(token: String) {
        this.token = token
    }

    fun setCookieExpiresDate(expiresAt: Long) {
        cookieExpiresDate = expiresAt
    }

    /**
     * The token goes under "token", the key MainActivity and RiderFirebaseMessagingService read.
     */
    fun save(token: String, expiresAt: Long) {
        // The setters change only the in-memory copy. save also writes both values to preferences,
        // so an instance built later starts from them.
        setToken(token)
        setCookieExpiresDate(expiresAt)
        sharedPreferencesManager.saveValue("token", token)
        sharedPreferencesManager.saveValue("cookieExpiresDate", expiresAt)
    }
}
