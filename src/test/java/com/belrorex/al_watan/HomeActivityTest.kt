/*
 * Robolectric tests for HomeActivity that cover its web view setup, link routing, back navigation,
 * device naming and device registration. Before each test, a loopback server is started and the
 * static HomeActivity.GetPostJSONApi is pointed at it. ANDROID_ID is also fixed, so the
 * registration request the activity sends on launch lands in posts where it can be checked. Each
 * test builds a fresh activity through setup(), and the server is stopped afterwards.
 */
package com.belrorex.al_watan

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * Each entry is the request path, then '?', then the raw form body. launchRegistersTheDevice
     * splits on that '?' to get both parts back.
     */
    private val posts = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun pointBackendHere() {
        server.createContext("/") { exchange ->
            posts.add(exchange.requestURI.path + "?" + exchange.requestBody.readBytes().decodeToString())
            // A length of -1 tells HttpServer to send no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        // This must be set before launch(), because the activity reads this static to know where
        // to post its registration.
        HomeActivity.GetPostJSONApi = "http://127.0.0.1:${server.address.port}/add-update-device"
        // This known ID is the value expected later as device_imei.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    }

    @After
    fun stopBackend() = server.stop(0)

    /**
     * setup() drives the activity through create, start and resume, so the web view is configured
     * and the launch-time work has run.
     */
    private fun launch() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun showsTheSiteWithoutActionBar() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://m.gazette.example?utm_redirect=pwa_app", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun finishedPageShowsWebViewAndCollapsesImage() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // Calling onPageFinished directly stands in for a completed page load.
        webView.webViewClient.onPageFinished(webView, "https://m.gazette.example/")
        val image = activity.findViewById<ImageView>(R.id.imageView)
        assertEquals(View.VISIBLE, webView.visibility)
        // The image is collapsed to 0 by 0 as well as hidden, so it no longer takes up layout
        // space.
        assertEquals(listOf(0, 0, View.INVISIBLE), listOf(image.layoutParams.width, image.layoutParams.height, image.visibility))
    }

    @Test
    fun siteLinksStayInsideAndOthersGoOut() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // A link on the site's own host returns false, so it loads in the web view and no intent
        // is started.
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, "https://m.gazette.example/news/1"))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("https://other.example/page", "mailto:desk@gazette.example")) {
            // External hosts and mailto links are handed off as ACTION_VIEW intents that carry the
            // URL as data.
            assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(started.action, started.dataString))
        }
        // With checkActivities(true), starting an intent that no activity resolves throws. The
        // tel: link must still be reported as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, "tel:123"))
    }

    @Test
    fun backGoesThroughHistoryThenLeaves() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // Two history entries make canGoBack true, so the first back press steps back instead of
        // finishing.
        shadowOf(webView).pushEntryToHistory("https://m.gazette.example?utm_redirect=pwa_app")
        shadowOf(webView).pushEntryToHistory("https://m.gazette.example/news/1")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // With the history cleared there is nothing to go back to, so back finishes the activity.
        webView.clearHistory()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceNameDropsAManufacturerThatTheModelRepeats() {
        val activity = launch()
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("Acme 10")
        // A model that already starts with the manufacturer is returned unchanged. Otherwise the
        // manufacturer is prefixed with a space, so "Acme" and "Q 10" give "Acme Q 10".
        assertEquals("Acme 10", activity.getDeviceName())
        ShadowBuild.setModel("Q 10")
        assertEquals("Acme Q 10", activity.getDeviceName())
    }

    @Test
    fun launchRegistersTheDevice() {
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("Phone 7")
        launch()
        // The request arrives on the server's handler thread, so the test waits up to ten seconds
        // for it.
        val (path, body) = posts.poll(10, TimeUnit.SECONDS)!!.split("?")
        // Each pair is split on '=' and its value URL-decoded, so "Acme+Phone+7" compares as "Acme
        // Phone 7".
        val fields = body.split("&").associate { pair -> pair.split("=").let { it[0] to URLDecoder.decode(it[1], "UTF-8") } }
        assertEquals("/add-update-device", path)
        assertEquals(
            mapOf("device_model" to "Acme Phone 7", "device_osversion" to "Android:35 (15)", "device_token" to "3",
                "device_type_id" to "2", "device_imei" to "a1b2c3", "app_version" to "6"),
            fields
        )
    }

    @Test
    fun noNetworkShowsToastAndSendsNothing() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // A null active network info makes the device look offline.
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        launch()
        assertEquals("No Internet Connection Yet!", ShadowToast.getTextOfLatestToast())
        // A one-second poll that comes back empty shows that no registration request reached the
        // server.
        assertNull(posts.poll(1, TimeUnit.SECONDS))
    }
}
