/*
 * Covers what MainActivity does from launch onward: the URL it loads and the bridges it registers,
 * and the order of its permission requests. It also covers deep links, lifecycle and network
 * events passed to the page as nativeApp calls, and cookies kept across a restart. Network and
 * permission states are set through Robolectric shadows before or during each test.
 */
package fr.talrinor.android.staging

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class StartTest : AppTest() {
    private val appUrl = "https://cdn.rider.example/mobile/app/1.1.162/index.html"

    @Test
    fun startShowsTheWebAppWithItsBridges() {
        val webView = launch().webView()

        assertEquals("$appUrl?statusBarHeight=${getStatusBarHeight()}&app=marcel", shadowOf(webView).lastLoadedUrl)
        // Every bridge name the page's scripts call must be registered on the WebView.
        listOf("dev", "finishLoading", "log", "refreshToken", "statusBar", "askLocation", "blobAndroid")
            .forEach { assertTrue(it, shadowOf(webView).getJavascriptInterface(it) != null) }
        // The app records in preferences that it has started.
        assertTrue(prefs.getValue("NativeAppStarted", false))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }

    @Test
    fun permissionsAreAskedOneAfterAnother() {
        // With a rationale due for notifications, the app first shows its own explanation dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val activity = launch().get()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.notification_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After Ok, notification, location and phone are each asked alone, and each request comes
        // only after the previous one is dismissed.
        for (next in listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)) {
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(next), request.requestedPermissions.toList())
            // The user dismisses the system's request.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            idle()
        }
    }

    @Test
    fun deepLinkLoadsTheAppOrTheAuthBundle() {
        val link = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.ridehail.example/9o8t?ride=42")))
        // The link's query is put ahead of statusBarHeight, and app=marcel is not added.
        assertEquals("$appUrl?ride=42&statusBarHeight=${getStatusBarHeight()}", shadowOf(link.webView()).lastLoadedUrl)
        // The link's host and path are ones this activity handles by default.
        assertTrue(link.get().checkIsDefaultLinkHandler("https://links.ridehail.example/9o8t"))
        // The link's query goes to this app alone.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last { it.action == "OPEN_URL_FROM_DEEPLINK" }.`package`)

        val auth = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.ridehail.example/login?code=7")))
        // A link on the auth host loads the auth bundle with the link's query.
        assertEquals("https://cdn.rider.example/mobile/auth/0.0.86/index.html?code=7&statusBarHeight=${getStatusBarHeight()}",
            shadowOf(auth.webView()).lastLoadedUrl)
    }

    @Test
    fun lifecycleReachesThePage() {
        val controller = launch()
        controller.pause()
        idle()
        // Pausing sends the page one nativeAppBackground.
        assertEquals(1, calls("nativeAppBackground"))
        // Paused by a dialog or prompt only, then back.
        controller.resume()
        idle()
        assertEquals(1, calls("nativeAppForeground"))

        // A result for request code 1002 reaches the page as a nativeAppNotification call.
        shadowOf(controller.get()).callOnActivityResult(1002, 0, null)
        idle()
        assertEquals(1, calls("nativeAppNotification"))
        // A notification tap starts the activity again; the running page hears of it.
        val again = launch(Intent(app, MainActivity::class.java).putExtra("fromNotification", true))
        assertEquals(2, calls("nativeAppNotification"))

        // Closed screens leave no receivers behind.
        listOf(controller, again).forEach { it.pause().stop().destroy() }
        idle()
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("NativeAppForeground") })
    }

    @Test
    fun connectivityReachesThePage() {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Two networks with ids 1 and 2, both added below as connected Wi-Fi with internet
        // capability.
        val (wifi, mobile) = listOf(1, 2).map { ShadowNetwork.newInstance(it) }
        fun connect(network: Network) {
            manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
            manager.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        }
        fun lose(network: Network) {
            manager.removeNetwork(network)
            // onLost is delivered by hand to every callback the app registered, then the looper
            // runs.
            manager.networkCallbacks.forEach { it.onLost(network) }
            idle(100)
        }
        // Removes the shadow's default network, so only the two added here count.
        manager.clearAllNetworks()
        connect(wifi)
        connect(mobile)
        val webView = launch().webView()

        // Mobile data drops while Wi-Fi still reaches the internet: the page stays online.
        lose(mobile)
        assertEquals(0, calls("nativeAppOffline"))
        lose(wifi)
        // The page is told it is offline only when the last network with internet is lost.
        assertEquals(1, calls("nativeAppOffline"))
        // A page that finishes afterwards is told the state of now.
        shadowOf(webView).webViewClient.onPageFinished(webView, appUrl)
        idle(1000)
        assertEquals(2, calls("nativeAppOffline"))

        // Takes a count before reconnecting, since earlier page finishes may already have sent
        // nativeAppOnline.
        val online = calls("nativeAppOnline")
        connect(wifi)
        manager.networkCallbacks.forEach { it.onAvailable(wifi) }
        idle(100)
        // A network coming back sends exactly one nativeAppOnline.
        assertEquals(online + 1, calls("nativeAppOnline"))
    }

    @Test
    fun cookiesOfTheFinishedPageComeBackAfterARestart() {
        val first = launch()
        val webView = first.webView()
        CookieManager.getInstance().setCookie(appUrl, "session=abc")
        // Finishing the page lets the app keep its cookies.
        shadowOf(webView).webViewClient.onPageFinished(webView, appUrl)
        first.pause().stop().destroy()
        // Wiping the cookie store leaves the app's saved copy as the only way the cookie can come
        // back.
        CookieManager.getInstance().removeAllCookies(null)

        launch()
        assertEquals("session=abc", CookieManager.getInstance().getCookie(appUrl))
    }
}
