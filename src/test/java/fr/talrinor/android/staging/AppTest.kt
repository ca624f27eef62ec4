/*
 * Gives every test a fresh app. PageShadow records each script the app evaluates in its WebView.
 * AppTest clears saved preferences and recorded scripts and starts Backend before each test. Tests
 * then launch MainActivity, find its WebView, drive the main looper with idle or waitUntil, and
 * read back started activities and page calls.
 */
package fr.talrinor.android.staging

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import backend.Backend
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The page's side of the WebView: every script the app evaluates in it, in order, with its callback.
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Scripts are kept in call order with their callbacks, so a test can answer as the page
        // would.
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * The list lives in the companion, so it is shared by every WebView and outlives a test;
         * resetApp clears it for that reason.
         */
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
    }
}

/**
 * The app as the host runs it: MainActivity started through the manifest, the backend stand-in
 * listening, and the app's preferences cleared of what an earlier test left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = SharedPreferencesManager.getInstance(app)
    val riderToken = "rider-demo-token"

    @Before
    fun resetApp() {
        listOf("token", "fcmToken", "oldFcmToken", "fcmTokenTtl", "cookies", "cookieExpiresDate")
            .forEach { prefs.clearValue(it) }
        PageShadow.scripts.clear()
        Backend.start(System.getProperty("backend.keystore"), "stubs/backend")
        // 8.3.0 is a minimum that shouldUpdateRule shows needs no update. Tests therefore see no
        // forced-update dialog unless they raise the value.
        Backend.settings.setProperty("com.example.rider.android.min_version", "8.3.0")
        Backend.deviceTokens.clear()
        // FileProvider keeps the cache folder in a static map, while each test has its own folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * idle() runs what the start posted to the main looper before the test looks at the screen.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    fun ActivityController<MainActivity>.webView(): WebView = findWebView(get().window.decorView)!!

    /**
     * Searches the view tree depth-first and returns the first WebView in child order, or null
     * when there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    fun WebView.bridge(name: String): Any = shadowOf(this).getJavascriptInterface(name)

    /** The last activity the app started, as the system saw it; the ones before are dropped. */
    fun lastStarted(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.toList().firstOrNull()

    /** How many times the app called the page's window.[function]. */
    fun calls(function: String) = PageShadow.scripts.count { it.first.contains("window.$function(") }

    /**
     * Robolectric's paused main looper runs tasks only when told. idleFor advances its clock by
     * millis and runs what falls due, so idle(0) runs only what is due now.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds: the backend answers on other threads. */
    fun waitUntil(condition: () -> Boolean) {
        // Allows ten seconds of wall time; after that, check throws IllegalStateException with
        // "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep lets backend threads reply, and idle(20) then runs the callbacks they
            // posted.
            Thread.sleep(20)
            idle(20)
        }
    }
}
