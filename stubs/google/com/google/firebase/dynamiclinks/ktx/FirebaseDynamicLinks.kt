// Stand-in for Firebase Dynamic Links, which resolves links with Google's servers: the link that
// opened the app is the intent's data.
package com.google.firebase.dynamiclinks.ktx

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks

/**
 * Any intent data counts as the link, and short links are never expanded.
 */
object FirebaseDynamicLinks {
    /**
     * The link that opened the app, or null when it was not opened by one.
     */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent?.data?.let { PendingDynamicLinkData(it) })
}

class PendingDynamicLinkData(val link: Uri?)
