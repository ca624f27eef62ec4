/*
 * Drives the page's side of the app through the WebView client callbacks and the bridges the app
 * registers. It covers navigation of app, auth, phone and outside links, the scripts sent when a
 * page finishes, each bridge's effect, file choosing with camera and gallery, page permission
 * prompts, and location fixes. Each test launches MainActivity, acts as the page or the system
 * would, and reads results from recorded scripts, preferences, logs and started activities.
 */
package fr.talrinor.android.staging

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.view.WindowInsetsControllerCompat
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

class PageTest : AppTest() {
    private val appUrl = "https://cdn.rider.example/mobile/app/1.1.162/index.html"
    /**
     * The loaded index carries the status-bar height and app=marcel as query parameters. The
     * getter calls getStatusBarHeight on every access.
     */
    private val appIndex get() = "$appUrl?statusBarHeight=${getStatusBarHeight()}&app=marcel"
    private val authIndex get() = "https://cdn.rider.example/mobile/auth/0.0.86/index.html?statusBarHeight=${getStatusBarHeight()}&app=marcel"

    /**
     * Calls the client's shouldOverrideUrlLoading directly with a hand-built main-frame GET that
     * has a user gesture, as a tapped link would send.
     */
    private fun WebView.open(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    private fun WebView.finishPage() {
        shadowOf(this).webViewClient.onPageFinished(this, appUrl)
        // A second of looper time passes, so page-finished work scheduled on the main looper has
        // run before scripts are counted.
        idle(1000)
    }

    @Test
    fun navigationRules() {
        val webView = launch().webView()
        // Each loads its index, alternating; auth URLs clear the cookies.
        listOf("https://cdn.rider.example/mobile/app/1.1.162/rides" to appIndex,
            "https://cdn.rider.example/mobile/auth/0.0.86/home?reason=expired" to authIndex,
            "https://cdn.rider.example/tracking_mobile/ride/7" to appIndex,
            "https://cdn.rider.example/mobile/auth/0.0.86/login" to authIndex).forEach { (url, index) ->
            CookieManager.getInstance().setCookie(appUrl, "session=abc")
            webView.open(url)
            // The app loads its own index, not the tapped URL: app and tracking links give the app
            // index, and auth links give the auth index.
            assertEquals(url, index, shadowOf(webView).lastLoadedUrl)
            assertEquals(url, index == authIndex, CookieManager.getInstance().getCookie(appUrl) == null)
        }

        // Drains earlier started activities.
        lastStarted()
        webView.open("tel://0612345678")
        // Without CALL_PHONE nothing starts, and the app shows its phone-permission dialog
        // instead.
        assertNull(lastStarted())
        assertEquals(app.getString(R.string.homescreen_phone_permission_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        webView.open("tel://0612345678")
        // Once the permission is granted, the same link starts a direct call.
        assertEquals(Intent.ACTION_CALL, lastStarted()!!.action)

        webView.open("https://www.example.org/terms")
        val outside = lastStarted()!!
        // A link outside the app's hosts opens in another app through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://www.example.org/terms", outside.action to outside.dataString)
        // A link that no installed app opens leaves the page as it is.
        shadowOf(app).checkActivities(true)
        webView.open("mailto:help@rider.example")
        assertNull(lastStarted())
    }

    @Test
    fun pageFinishedWithASavedRiderToken() {
        prefs.saveValue("token", riderToken)
        val webView = launch().webView()
        webView.finishPage()

        // Three scripts, one per console method the log bridge receives, forward the page's
        // console to it.
        assertEquals(3, PageShadow.scripts.count { it.first.contains("window?.log.receiveMessage(message)") })
        // With a saved token, each of these is sent once. Online and offline are counted together,
        // and two such calls are expected in all.
        assertEquals(1, calls("nativeAppStarted"))
        assertEquals(1, calls("nativeAppGetToken"))
        assertEquals(1, calls("nativeAppForeground"))
        assertEquals(2, calls("nativeAppOnline") + calls("nativeAppOffline"))
        // A second page finish asks for the token again but does not announce the start twice.
        webView.finishPage()
        assertEquals(1, calls("nativeAppStarted"))
        assertEquals(2, calls("nativeAppGetToken"))
    }

    @Test
    fun refreshTokenBridgeHoldsAndSavesTheToken() {
        val webView = launch().webView()
        webView.finishPage()
        // With no saved token, the page is not told the app started.
        assertEquals(0, calls("nativeAppStarted"))

        (webView.bridge("refreshToken") as RefreshTokenJSInterface)
            .receiveMessage("""{"token":"t1","expiredAt":"2030-01-01T00:00:00.000Z"}""")
        assertEquals("t1", prefs.getValue("token", ""))
        // expiredAt is stored as epoch milliseconds.
        assertEquals(1893456000000L, prefs.getValue("cookieExpiresDate", 0L))
        webView.finishPage()
        // The token saved through the bridge is enough for the next page finish to send
        // nativeAppStarted.
        assertEquals(1, calls("nativeAppStarted"))
    }

    @Test
    fun logAndLoadingBridges() {
        val webView = launch().webView()
        (webView.bridge("log") as LogJSInterface).receiveMessage("page says hi")
        // The line reaches both the LOGGER tag and the Crashlytics log.
        assertTrue(ShadowLog.getLogsForTag("LOGGER").any { it.msg == "page says hi" })
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg.contains("page says hi") })

        // Setting loading first shows that finishLoading is what clears it.
        loading.value = true
        (webView.bridge("finishLoading") as LoadingJSInterface).receiveMessage("ready")
        assertFalse(loading.value)
    }

    @Test
    fun devBridgeLogsTheOtp() {
        (launch().webView().bridge("dev") as DevJSInterface).receiveMessage("""{"otp":"4321"}""")
        // The otp value must show in the LOGGER output.
        assertTrue(ShadowLog.getLogsForTag("LOGGER").any { it.msg.contains("4321") })
    }

    @Test
    fun statusBarBridgeSetsTheAppearance() {
        val controller = launch()
        val window = controller.get().window
        val bridge = controller.webView().bridge("statusBar") as StatusbarJSInterface
        bridge.receiveMessage("dark")
        assertTrue(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars)
        bridge.receiveMessage("light")
        assertFalse(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun askLocationBridgeAsksForTheLocation() {
        // Notification and phone permissions are granted up front, so only location is left for
        // the start to ask.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE)
        val controller = launch()
        val activity = controller.get()
        // The location asked at start was dismissed.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        (controller.webView().bridge("askLocation") as AskLocationJSInterface).receiveMessage(null)
        // The bridge asks again although the start request was dismissed, and it ignores its null
        // message.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun blobBridgeOpensTheSavedFile() {
        val webView = launch().webView()
        // The file holds the base64 of "receipt", and its filename carries a folder part, so the
        // opened file can be compared with the original.
        val base64 = Base64.getEncoder().encodeToString("receipt".toByteArray())
        (webView.bridge("blobAndroid") as BlobJavaScriptInterface)
            .receiveMessage("""{"base64":"$base64","filename":"docs/receipt.pdf","contentType":"application/pdf"}""")

        val view = lastStarted()!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        // The file is shared through the app's FileProvider authority, packageName.provider, with
        // read access granted to the viewer.
        assertEquals("${app.packageName}.provider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the content URI back gives the decoded bytes.
        assertEquals("receipt", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        // No app opens this type: the page's call returns, and the app goes on.
        shadowOf(app).checkActivities(true)
        (webView.bridge("blobAndroid") as BlobJavaScriptInterface)
            .receiveMessage("""{"base64":"$base64","filename":"receipt.rider","contentType":"application/x-rider"}""")
        // Nothing starts, and receiveMessage still returns.
        assertNull(lastStarted())
    }

    /**
     * Grants the three start permissions and image reading, leaving only the camera out.
     */
    private fun grantAllButCamera() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_MEDIA_IMAGES)

    /**
     * Registers an app that resolves ACTION_IMAGE_CAPTURE, so the camera choice has a handler.
     */
    private fun addCameraApp() = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })

    @Test
    fun fileChooserOffersTheCameraAndPageRequestsAreGranted() {
        grantAllButCamera()
        addCameraApp()
        val controller = launch()
        val webView = controller.webView()
        val chrome = shadowOf(webView).webChromeClient
        // Without the camera the page can still pick a picture.
        assertTrue(chrome.onShowFileChooser(webView, {}, null))
        assertEquals(listOf(MediaStore.ACTION_PICK_IMAGES), shadowOf(controller.get()).nextStartedActivityForResult.intent
            .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action })
        // Camera and image reading are requested in one call, the latter although already granted.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES),
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the camera granted, the chooser's first initial intent is a capture that writes to
        // a content URI from the app's FileProvider.
        assertTrue(chrome.onShowFileChooser(webView, {}, null))
        val chooser = shadowOf(controller.get()).nextStartedActivityForResult.intent
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content" to "${app.packageName}.provider", output.scheme to output.authority)

        // Only the rider web app's own origin gets the device's location, camera and microphone.
        fun located(origin: String): Boolean {
            // The prompt's callback must run before this returns; otherwise the !! below throws
            // and fails the test.
            var allowed: Boolean? = null
            chrome.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> allowed = allow }
            return allowed!!
        }
        fun granted(origin: String): List<String> {
            var granted: List<String>? = null
            // A page asking for the camera: grant records the resources allowed, and deny records
            // an empty list.
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { granted = resources.toList() }
                override fun deny() { granted = emptyList() }
            })
            return granted!!
        }
        assertTrue(located("https://cdn.rider.example/"))
        // The app's own origin gets the camera, and the other origin is refused both location and
        // camera.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted("https://cdn.rider.example"))
        assertFalse(located("https://ads.example.org/"))
        assertEquals(emptyList<String>(), granted("https://ads.example.org"))
    }

    @Test
    fun fileChooserResultReachesThePage() {
        grantAllButCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addCameraApp()
        val controller = launch()
        val activity = controller.get()
        val webView = controller.webView()
        var picked: List<Uri>? = null
        // Opens the chooser with a callback that records the URIs the page would receive, and
        // returns the intent the activity started.
        fun choose(): Intent {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it.toList() }, null)
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        // A picked item's URI goes to the page unchanged.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picked/1")))
        assertEquals(listOf(Uri.parse("content://media/picked/1")), picked)
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, null)
        // An OK result with no data means the camera shot, so the page receives a file URI of a
        // tmp_ PNG.
        assertTrue(picked!!.single().toString().matches(Regex("file:.*/tmp_.*\\.png")))
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        // A cancel still answers the page, with an empty list rather than null.
        assertEquals(emptyList<Uri>(), picked)
    }

    @Test
    fun locationFixesReachThePageOnlyWithPermission() {
        val locationManager = app.getSystemService(LocationManager::class.java)
        // Builds a GPS fix with fixed longitude, altitude and accuracies; only the latitude and
        // the time vary.
        fun fix(latitude: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; longitude = 4.83; altitude = 170.0; accuracy = 5f; verticalAccuracyMeters = 3f; this.time = time
        }
        launch()
        shadowOf(locationManager).simulateLocation(fix(45.76, 1_700_000_001_500))
        idle()
        // Without location permission, a fix sent while the app runs never reaches the page.
        assertEquals(0, calls("nativeAppUpdateLocation"))

        // With the permission: the fix held since, then the live ones.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        shadowOf(locationManager).simulateLocation(fix(45.77, 1_700_000_002_000))
        idle()
        // Each call's argument, between the first "(" and the last ")", is parsed as JSON.
        val sent = PageShadow.scripts.map { it.first }.filter { it.startsWith("window.nativeAppUpdateLocation(") }
            .map { JSONObject(it.substringAfter("(").substringBeforeLast(")")) }
        // Time goes from milliseconds to seconds, so 1_700_000_001_500 ms gives 1_700_000_001.5,
        // in arrival order.
        assertEquals(listOf(1_700_000_001.5 to 45.76, 1_700_000_002.0 to 45.77), sent.map { it.getDouble("timestamp") to it.getDouble("latitude") })
        // accuracy maps to horizontalAccuracy and verticalAccuracyMeters to verticalAccuracy, and
        // the floats come back as 5.0 and 3.0.
        assertEquals(listOf(4.83, 170.0, 5.0, 3.0), listOf("longitude", "altitude", "horizontalAccuracy", "verticalAccuracy").map { sent[1].getDouble(it) })
    }
}
