/*
 * Push token registration body; only token is required, and the other fields have defaults, with
 * old_token defaulting to null.
 */
package fr.talrinor.android.staging

data class FCMTokenRequest(
    val token: String,
    val old_token: String? = null,
    val app_bundle: String = "com.classco.marcel",
    val provider: String = "fcm",
    val app: String = "rider",
    val os: String = "android"
)
