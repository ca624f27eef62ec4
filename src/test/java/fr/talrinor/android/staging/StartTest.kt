package fr.talrinor.android.staging

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork

class StartTest : AppTest() {
    private val appUrl = "https://cdn.rider.example/mobile/app/1.1.162/index.html"

    @Test
    fun startShowsTheWebAppWithItsBridges() {
        val webView = launch().webView()

        assertEquals("$appUrl?statusBarHeight=${getStatusBarHeight()}&app=marcel", shadowOf(webView).lastLoadedUrl)
        listOf("dev", "finishLoading", "log", "refreshToken", "statusBar", "askLocation", "blobAndroid")
            .forEach { assertTrue(it, shadowOf(webView).getJavascriptInterface(it) != null) }
        assertTrue(prefs.getValue("NativeAppStarted", false))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }

    @Test
    fun permissionsAreAskedOneAfterAnother() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val activity = launch().get()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.notification_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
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
        assertEquals("$appUrl?ride=42&statusBarHeight=${getStatusBarHeight()}", shadowOf(link.webView()).lastLoadedUrl)
        assertTrue(link.get().checkIsDefaultLinkHandler("https://links.ridehail.example/9o8t"))

        val auth = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.ridehail.example/login?code=7")))
        assertEquals("https://cdn.rider.example/mobile/auth/0.0.86/index.html?code=7&statusBarHeight=${getStatusBarHeight()}",
            shadowOf(auth.webView()).lastLoadedUrl)
    }

    @Test
    fun lifecycleReachesThePage() {
        val controller = launch()
        controller.pause()
        idle()
        assertEquals(1, calls("nativeAppBackground"))
        controller.stop().restart()
        idle()
        assertEquals(1, calls("nativeAppForeground"))

        shadowOf(controller.get()).callOnActivityResult(1002, 0, null)
        idle()
        assertEquals(1, calls("nativeAppNotification"))
        // A notification tap starts the activity again; the running page hears of it.
        launch(Intent(app, MainActivity::class.java).putExtra("fromNotification", true))
        assertEquals(2, calls("nativeAppNotification"))
    }

    @Test
    fun connectivityReachesThePage() {
        launch()
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val online = calls("nativeAppOnline")
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle(100)
        assertEquals(online + 1, calls("nativeAppOnline"))

        val offline = calls("nativeAppOffline")
        callbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idle(100)
        assertEquals(offline + 1, calls("nativeAppOffline"))
    }

    @Test
    fun cookiesOfTheFinishedPageComeBackAfterARestart() {
        val first = launch()
        val webView = first.webView()
        CookieManager.getInstance().setCookie(appUrl, "session=abc")
        shadowOf(webView).webViewClient.onPageFinished(webView, appUrl)
        first.pause().stop().destroy()
        CookieManager.getInstance().removeAllCookies(null)

        launch()
        assertEquals("session=abc", CookieManager.getInstance().getCookie(appUrl))
    }
}
