package fr.talrinor.android.staging

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.ViewGroup

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun deepLink() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://links.ridehail.example/abc?x=1"))).setup().get()
        shadowOf(activity.mainLooper).idle()
        fun find(v: View): WebView? = if (v is WebView) v else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        val webView = find(activity.window.decorView)!!
        println("URL " + shadowOf(webView).lastLoadedUrl)
        assertEquals("https://cdn.rider.example/mobile/app/1.1.162/index.html?statusBarHeight=${getStatusBarHeight()}&app=marcel", shadowOf(webView).lastLoadedUrl)
    }
}
