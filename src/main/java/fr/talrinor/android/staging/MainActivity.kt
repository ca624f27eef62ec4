/*
 * Starts the Firebase services, keeps the messaging token in step with the server, turns incoming
 * dynamic links into web-app URLs broadcast to this app's receivers, and shows the Compose
 * navigation host. onCreate does the token and link work once per instance, while onStart restores
 * cookies, runs the permission prompts and fetches client settings each time the activity becomes
 * visible. Permissions are asked one at a time: every result from requestPermissionLauncher calls
 * verifyPermissions again, which asks the next permission that is neither granted nor already
 * asked, using the three asked flags as shared state. onResume and onPause broadcast foreground
 * and background events.
 */
package fr.talrinor.android.staging

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val TAG = "MainActivity"

class MainActivity : ComponentActivity() {
    /**
     * Each flag is set when its request is launched, so a denied permission is not asked again by
     * this instance; without the flags, the result callback calling verifyPermissions would ask
     * the same denied permission over and over.
     */
    private var isNotificationPermissionAsked = false
    private var isLocationPermissionAsked = false
    private var isPhonePermissionAsked = false

    /**
     * Set to true only by storageActivityResultLauncher on an OK result and never set back to
     * false here.
     */
    var storagePermissionGranted = false

    /**
     * Grant or denial, the callback calls verifyPermissions again so that the next permission in
     * the chain is asked.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            verifyPermissions()
        }

    val storageActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                storagePermissionGranted = true
            }
        }

    private fun startApp() {
        // Called last in onCreate, after the token and dynamic-link listeners are registered;
        // those listeners finish later and do not wait for this content.
        setContent {
            MainActivityContent()
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun askNotificationPermission() {
        // Set before any branch, so even a refused rationale dialog counts as asked; the next
        // verifyPermissions call then moves on to location.
        isNotificationPermissionAsked = true
        // This is only necessary for API level >= 33 (TIRAMISU)
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED -> {
                // FCM SDK (and your app) can post notifications.
            }

            // If the user refuses here, the dialog is only dismissed and no request is launched,
            // so no result callback runs; the chain stops until the next onStart calls
            // verifyPermissions.
            shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS
            ) -> {
                val builder = AlertDialog.Builder(this, R.style.DefaultAlertDialog)
                builder.setTitle(R.string.notification_title)
                builder.setMessage(R.string.notification_message)
                builder.setPositiveButton(R.string.accept) { dialog, _ ->
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    dialog.dismiss()
                }
                builder.setNegativeButton(R.string.refuse) { dialog, _ ->
                    dialog.dismiss()
                }
                builder.show()
            }

            else -> {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun askPhonePermission() {
        isPhonePermissionAsked = true
        // Last step of the chain: its result calls verifyPermissions, which then finds every step
        // asked and does nothing.
        requestPermissionLauncher.launch(Manifest.permission.CALL_PHONE)
    }

    private fun askCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_DENIED
        ) {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun askLocationPermission() {
        isLocationPermissionAsked = true
        requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flag is read from the intent that started the activity; when it is true, an implicit
        // broadcast signals that the app was opened from a notification.
        if (intent.getBooleanExtra("fromNotification", false)){
            sendBroadcast(Intent("NativeAppNotification"))
        }

        // The returned instance is not kept; the call is made only so that analytics is set up at
        // launch.
        FirebaseAnalytics.getInstance(this)

        // The current token is always stored first. An expired TTL forces a server update even if
        // the token is unchanged; otherwise an update is sent only when an old token exists and
        // differs. With no old token stored, nothing is sent.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }

            val pref = SharedPreferencesManager.getInstance(this)
            val token = task.result

            pref.saveValue("fcmToken", token)
            val oldFcmToken = pref.getValue("oldFcmToken", "").orEmpty()
            val fcmTtl = pref.getValue("fcmTokenTtl", "").orEmpty()
            val ttl = if (fcmTtl.isNotEmpty()) {
                // The TTL is read as a UTC timestamp with milliseconds and a zone suffix; if the
                // stored string has another form, parse throws inside this listener.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
                format.timeZone = TimeZone.getTimeZone("GMT")
                format.parse(fcmTtl)
            } else null
            // A missing TTL gives null, and null never counts as expired.
            if (ttl?.before(Date()) == true) {
                // Ttl is expired, refresh the token on the server
                updateToken(oldFcmToken, token, pref)
                return@addOnCompleteListener
            }

            if (oldFcmToken.isNotEmpty()) {
                if (token != oldFcmToken) {
                    updateToken(oldFcmToken, token, pref)
                }
            }
        }

        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener { pendingDynamicLinkData ->

                // Get deep link from result (may be null if no link is found)
                pendingDynamicLinkData ?: return@addOnSuccessListener
                // The link's query string is carried into the web app's entry URL. A host
                // containing the auth domain selects the auth page instead; each page's version
                // comes from BuildConfig.
                val host = pendingDynamicLinkData.link?.host.orEmpty()
                val query = pendingDynamicLinkData.link?.query.orEmpty()
                var link = "https://cdn.rider.example/mobile/app/${BuildConfig.WEBAPP_VERSION}/index.html?$query&statusBarHeight=${getStatusBarHeight()}"
                if (host.contains("auth.ridehail.example")) {
                    link = "https://cdn.rider.example/mobile/auth/${BuildConfig.AUTH_VERSION}/index.html?$query&statusBarHeight=${getStatusBarHeight()}"
                }

                Log.d("DeepLink", link)
                // Sent once the content is attached, so the WebView's receiver is registered.
                window.decorView.post {
                    // setPackage limits delivery to this app's own receivers, so other apps do not
                    // receive the deep link.
                    sendBroadcast(Intent("OPEN_URL_FROM_DEEPLINK").apply { putExtra("deeplink", link); setPackage(packageName) })
                }
            }
            .addOnFailureListener(::onFailure)

        SharedPreferencesManager.getInstance(this@MainActivity)
            .saveValue("NativeAppStarted", true)
        startApp()
    }

    private fun onFailure(it: Exception) {
        Log.e(TAG, it.localizedMessage.orEmpty())
    }

    fun checkIsDefaultLinkHandler(url: String): Boolean {
        // Asks which activity would open a VIEW intent for the URL among default-category
        // handlers; true only when that activity is in this package. A null result gives false.
        val resolveInfo = this.application.packageManager.resolveActivity(Intent(
            Intent.ACTION_VIEW,
            url.toUri()
        ), PackageManager.MATCH_DEFAULT_ONLY)

        return resolveInfo?.activityInfo?.packageName == "fr.talrinor.android.staging"
    }

    private fun updateToken(
        oldFcmToken: String,
        fcmToken: String,
        pref: SharedPreferencesManager
    ) {
        // An empty old token is sent as null.
        val request = FCMTokenRequest(fcmToken, oldFcmToken.ifEmpty { null })
        val riderToken = pref.getValue("token", "").orEmpty()
        // Without a stored rider token nothing is sent, and the preferences are left as they were.
        if (riderToken.isNotEmpty()) {
            // The new scope is not tied to the activity, so the request keeps running after the
            // activity is destroyed.
            CoroutineScope(Job() + Dispatchers.Main).launch {
                val api = Api(applicationContext)
                api.updateDeviceToken(riderToken, request)

                // Preferences are written only after updateDeviceToken returns; the token sent is the
                // old token of the next update.
                pref.saveValue("fcmToken", fcmToken)
                pref.saveValue("oldFcmToken", fcmToken)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Cookies are restored on every start, before the permission prompts and the settings
        // request.
        loadCookies()
        Logger.instance.context = applicationContext
        // The asked flags belong to this instance, so a recreated activity runs the whole chain
        // again.
        this.verifyPermissions()

        // These three checks only log their result; they do not change behaviour.
        if (checkIsDefaultLinkHandler("https://links.ridehail.example/9o8t")) {
            Log.d(
                TAG,
                "https://links.ridehail.example/9o8t is default link handler"
            )
        }
        if (checkIsDefaultLinkHandler("https://links.ridehail.example/test")) {
            Log.d(
                TAG,
                "https://links.ridehail.example/test is default link handler"
            )
        }
        if (checkIsDefaultLinkHandler("https://links.ridehail.example/AMCW")) {
            Log.d(
                TAG,
                "https://links.ridehail.example/AMCW is default link handler"
            )
        }

        // Settings are fetched on every onStart. Null settings count as "no update needed". The
        // request ends with the activity.
        lifecycleScope.launch {
            val api = Api(this@MainActivity)
            val settings = api.riderClientSettings()
            val shouldUpdate = settings?.shouldUpdate() ?: false
            if (shouldUpdate) {
                val builder = AlertDialog.Builder(
                    this@MainActivity,
                    R.style.DefaultAlertDialog
                )
                builder.setTitle(R.string.force_update_title)
                builder.setMessage(settings?.upgrade_message)
                // The dialog cannot be cancelled, so the only way out is Ok, which opens the store
                // listing; if no app handles the market scheme, the store's web page is opened
                // instead.
                builder.setCancelable(false)
                builder.setPositiveButton("Ok") { dialog, _ ->
                    dialog.dismiss()
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                "market://details?id=com.example.rideapp".toUri()
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW, (
                                        "https://play.google.com/store/apps/details?id=com.example.rideapp").toUri()
                            )
                        )
                    }
                }
                builder.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Sent as an implicit broadcast with no package set, unlike the deep-link broadcast.
        sendBroadcast(Intent("NativeAppForeground"))
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the foreground broadcast in onResume.
        sendBroadcast(Intent("NativeAppBackground"))
    }

    override fun onStop() {
        super.onStop()
    }

    private fun verifyPermissions() {
        // Notification permission is requested only from API 33 on; on older versions the chain
        // starts with location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED && !isNotificationPermissionAsked
            ) {
                askNotificationPermission()
                return
            }
        }
        // At most one permission is asked per call, in this order: notification, then location,
        // then phone. For example, on API 33 with nothing granted, three result callbacks in turn
        // ask notification, then location, then phone, and the fourth call does nothing.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && !isLocationPermissionAsked
        ) {
            askLocationPermission()
            return
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED && !isPhonePermissionAsked
        ) {
            askPhonePermission()
        }
    }

    fun loadCookies() {
        // Restores every cookie stored from the previous session
        val storedCookies = SharedPreferencesManager.getInstance(this).getValue("cookies", "").orEmpty()
        if (storedCookies.isNotEmpty()) {
            val manager = CookieManager.getInstance()
            // The stored value is one string with cookies separated by semicolons; trailing empty
            // pieces are dropped, and each remaining piece is set on the web app's base URL.
            val cookies = storedCookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (cookie in cookies) {
                manager.setCookie("https://cdn.rider.example/mobile/app", cookie)
            }
            // flush writes the restored cookies to persistent storage straight away.
            manager.flush()
        }
    }

    @Deprecated("Deprecated in Java", ReplaceWith("super.onActivityResult(requestCode, resultCode, data)"))
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1002 is handled. Any result for it, OK or not, sends the notification
        // broadcast.
        when (requestCode) {
            1002 -> {
                sendBroadcast(Intent("NativeAppNotification"))
            }
        }
    }
}

/**
 * The activity's content: the navigation host, whose only route is Home.
 */
@Composable
fun MainActivityContent() {
    // rememberNavController keeps the same controller across recompositions.
    AppNavHost(navController = rememberNavController())
}
