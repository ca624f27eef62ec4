/*
 * Push token reply; token and ttl must be given, while provider and app default.
 */
package fr.talrinor.android.staging

data class FCMTokenResponse(val token: String, val provider: String = "fcm", val app: String = "rider", val ttl: String)
