@file:JvmName("RiderFirebaseMessagingServiceKt")

package fr.talrinor.android.staging

/**
 * Changing this creates a new channel; user settings on the old one are not kept.
 */
internal const val CHANNEL_ID = "RiderFirebaseMessaging"

internal const val TAG = "RiderFirebaseMessagingService"
