/*
 * Drives CloudWebApp under Robolectric against a local HttpServer that answers with whatever
 * status and body the test has set and records the last request's headers. show hosts the
 * composable in a fresh ComponentActivity and waits for a text; openAlpha also taps Alpha and
 * finds the WebView in the view tree. The tests cover the list and its fallback, loading, script
 * injection and progress, back handling, cookies, the overlay permission with the float intents,
 * and fetchConfig's headers and results. Each test first drains Compose's main dispatcher and
 * finally waits for idle and stops the server.
 */
package com.example

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CloudWebAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The handler reads these fields on every request, so a test can change the response between
     * two loads.
     */
    private var status = 200
    private var body = ""
    private var headers = mapOf<String, String>()
    /**
     * Port 0 lets the system pick a free port; base is then built from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            headers = exchange.requestHeaders.mapValues { it.value.first() }
            val bytes = body.toByteArray()
            // A length of -1 sends no body; otherwise a fixed length matching the bytes that
            // follow.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"
    /**
     * Alpha sets every field and a script; Beta gives only name and time, so it gets the default
     * background and url and an empty jsCode.
     */
    private val twoClouds = """[{"name": "Alpha", "time": "10:00", "background": "${base}bg",
        "url": "http://127.0.0.1/alpha", "jsCode": "alert('a')"}, {"name": "Beta", "time": "11:00"}]"""
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The same preference file CloudWebApp uses, so the tests can read what the screen wrote.
     */
    private val prefs = app.getSharedPreferences("lite_cloud_prefs", Context.MODE_PRIVATE)

    @Before
    fun drain() = drainComposeMainDispatcher()

    @After
    fun stop() {
        compose.waitForIdle()
        server.stop(0)
    }

    private fun show(wanted: String): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CloudWebApp(base) }
        // Gives the fetch and the first composition up to 5000 ms to produce the wanted text.
        compose.waitUntil(5000) { compose.onAllNodesWithText(wanted).fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    private fun openAlpha(): Pair<ComponentActivity, WebView> {
        body = twoClouds
        val activity = show("Alpha")
        compose.onNodeWithText("Alpha").performClick()
        compose.waitForIdle()
        // The !! fails the test if tapping Alpha did not switch to CloudScreen.
        return activity to findWebView(activity.window.decorView)!!
    }

    /**
     * A depth-first search that returns the first WebView it reaches.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun listsTheConfigsClouds() {
        body = twoClouds
        show("Alpha")
        compose.onNodeWithText("10:00").assertExists()
        compose.onNodeWithText("Beta").assertExists()
        compose.onNodeWithText("11:00").assertExists()
    }

    @Test
    fun listsTheDefaultCloudWhenTheConfigCannotBeHad() {
        // A 500 and then an unparsable 200 body each end in the fallback cloud; the second show
        // uses a new activity, so the fetch runs again.
        status = 500
        show("Cloud Lite")
        status = 200
        body = "not json"
        show("Cloud Lite")
    }

    @Test
    fun openingACloudLoadsItInjectsItsScriptAndShowsProgressUntilLoaded() {
        val (activity, webView) = openAlpha()
        // Robolectric's WebView loads nothing, so the tests read the loaded url from its shadow
        // and drive the clients by hand.
        assertEquals("http://127.0.0.1/alpha", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)

        webView.webViewClient.onPageStarted(webView, "http://127.0.0.1/alpha", null)
        webView.webChromeClient!!.onProgressChanged(webView, 45)
        // Progress 45 becomes 0.45 on the 0 to 1 range.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.45f, 0f..1f))).assertExists()

        webView.webViewClient.onPageFinished(webView, "http://127.0.0.1/alpha")
        // JSONObject.quote wraps and escapes the code, matching how the client embeds it as a
        // string literal.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(JSONObject.quote("alert('a')")))
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.45f, 0f..1f))).assertDoesNotExist()

        // Beta has no script, so nothing hides its page.
        activity.onBackPressedDispatcher.onBackPressed()
        // The back press above returned to the list, so Beta can be opened next.
        compose.onNodeWithText("Beta").performClick()
        compose.waitForIdle()
        val plain = findWebView(activity.window.decorView)!!
        plain.webViewClient.onPageStarted(plain, "http://127.0.0.1/beta", null)
        plain.webViewClient.onPageFinished(plain, "http://127.0.0.1/beta")
        // Null because no script was evaluated for Beta's empty jsCode.
        assertNull(shadowOf(plain).lastEvaluatedJavascript)
    }

    @Test
    fun backHidesFullscreenThenGoesBackInThePageThenLeaves() {
        val (activity, webView) = openAlpha()
        val video = View(activity)
        var hidden = false
        // The callback passed here sets hidden, which shows that back reaches it.
        webView.webChromeClient!!.onShowCustomView(video) { hidden = true }
        compose.waitForIdle()
        assertTrue(video.isAttachedToWindow)

        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertTrue(hidden)
        assertFalse(video.isAttachedToWindow)
        assertTrue(webView.isAttachedToWindow)

        // Two entries give the WebView a page to go back to.
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/alpha")
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/alpha/next")
        activity.onBackPressedDispatcher.onBackPressed()
        // This press goes back in the page only once and the cloud stays open.
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // This third press closes the cloud: the WebView detaches and the list returns.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertFalse(webView.isAttachedToWindow)
        compose.onNodeWithText("Alpha").assertExists()
    }

    @Test
    fun leavingACloudKeepsCookiesOnlyWhenTheSwitchSaysSo() {
        val cookies = CookieManager.getInstance()
        val (activity, _) = openAlpha()
        // Set after the cloud opened, so only the effect that runs on leaving can remove it.
        cookies.setCookie("http://127.0.0.1/alpha", "session=1")
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals("session=1", cookies.getCookie("http://127.0.0.1/alpha"))

        // The switch is the only toggleable node on the list, and turning it off writes false at
        // once.
        compose.onNode(isToggleable()).performClick()
        assertFalse(prefs.getBoolean("isCookieSaved", true))
        compose.onNodeWithText("Alpha").performClick()
        compose.waitForIdle()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        // Alpha was reopened after the switch changed, so its screen saw false and removed the
        // cookie on leaving.
        assertNull(cookies.getCookie("http://127.0.0.1/alpha"))
    }

    @Test
    fun floatButtonNeedsTheOverlayPermissionThenStartsAndStopsTheService() {
        body = twoClouds
        show("Alpha")
        val shadowApp = shadowOf(app)
        // Index 0 is Alpha's button, because rows follow the config's order.
        compose.onAllNodesWithText("Float")[0].performClick()
        assertNull(shadowApp.nextStartedService)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowApp.nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        compose.onAllNodesWithText("Float")[0].performClick()
        val start = shadowApp.nextStartedService
        assertEquals(FloatingCloudService::class.java.name, start.component!!.className)
        assertEquals("Alpha", start.getStringExtra("cloudName"))
        assertEquals("http://127.0.0.1/alpha", start.getStringExtra("url"))
        assertEquals("alert('a')", start.getStringExtra("jsCode"))
        // True because the switch still has its default value.
        assertTrue(start.getBooleanExtra("isCookieSaved", false))
        assertTrue(prefs.getBoolean("floating_Alpha", false))

        // Alpha's label changed through the preference listener after the flag was written.
        compose.onNodeWithText("Stop float").performClick()
        val stop = shadowApp.nextStartedService
        assertEquals("STOP_CLOUD", stop.action)
        assertEquals("Alpha", stop.getStringExtra("cloudName"))
    }

    @Test
    fun fetchConfigGivesTheBodyWithItsHeadersOn200AndNullOn404() = runBlocking {
        body = "[]"
        assertEquals("[]", fetchConfig(base))
        // Checks the fixed header values the request carries, including the device model and
        // Android release.
        assertEquals("#", headers["X-app-token"])
        assertEquals(Build.MODEL, headers["X-device"])
        assertEquals(Build.VERSION.RELEASE, headers["X-android"])
        status = 404
        // A 404 makes fetchConfig return null instead of a body.
        assertNull(fetchConfig(base))
    }
}
