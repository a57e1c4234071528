/*
 * Runs FloatingCloudService through Robolectric's service controller and reads its windows from
 * the shadowed WindowManager. Window maps a root view to its parts by child index, so these tests
 * fix the layout the service builds. drag sends down, move and up from 50,50, and a zero-distance
 * drag counts as a tap. The tests cover one window per cloud and how windows stack, tap versus
 * drag, the toolbar buttons and the resize minimum, and closing with cookie and preference
 * cleanup.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingCloudServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val density = app.resources.displayMetrics.density

    private fun intent(name: String, url: String? = "http://127.0.0.1/$name", keepCookies: Boolean = true) =
        Intent(app, FloatingCloudService::class.java).putExtra("cloudName", name).putExtra("url", url)
            .putExtra("isCookieSaved", keepCookies)

    private fun start(name: String, keepCookies: Boolean = true): FloatingCloudService =
        Robolectric.buildService(FloatingCloudService::class.java, intent(name, keepCookies = keepCookies))
            .create().startCommand(0, 1).get()

    /**
     * The views currently added to the service's WindowManager, in the order they were added.
     */
    private fun windows(service: FloatingCloudService) = Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views

    // A window's root holds the panel (toolbar, then the WebView with the resize handle) and the bubble.
    private class Window(val root: View) {
        val panel = (root as ViewGroup).getChildAt(0) as ViewGroup
        val bubble = (root as ViewGroup).getChildAt(1)
        val toolbar = panel.getChildAt(0) as ViewGroup
        val webView = (panel.getChildAt(1) as ViewGroup).getChildAt(0) as WebView
        val handle = (panel.getChildAt(1) as ViewGroup).getChildAt(1)
        /**
         * Read again on each access, so it reflects moves and maximizing.
         */
        val params get() = root.layoutParams as WindowManager.LayoutParams
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun drag(view: View, dx: Float, dy: Float) {
        touch(view, MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(view, MotionEvent.ACTION_MOVE, 50f + dx, 50f + dy)
        touch(view, MotionEvent.ACTION_UP, 50f + dx, 50f + dy)
    }

    @Test
    fun eachCloudGetsOneWindowBelowTheOthersAndARestartReloadsIt() {
        val service = start("Alpha")
        val first = Window(windows(service).single())
        assertEquals(View.VISIBLE, first.bubble.visibility)
        assertEquals(View.GONE, first.panel.visibility)

        service.onStartCommand(intent("Beta"), 0, 2)
        val second = Window(windows(service)[1])
        // Each new window starts 50 dp below the one before; at density 1 that is y + 50.
        assertEquals(first.params.y + (50 * density).toInt(), second.params.y)

        // A start with a name that already has a window reloads that window with the new url and
        // adds none.
        service.onStartCommand(intent("Alpha", "http://127.0.0.1/again"), 0, 3)
        assertEquals(2, windows(service).size)
        assertEquals("http://127.0.0.1/again", shadowOf(first.webView).lastLoadedUrl)
    }

    @Test
    fun aTapOnTheBubbleShowsThePanelAndADragMovesTheWindow() {
        val window = Window(windows(start("Alpha")).single())
        val x = window.params.x
        // A 40 px move shifts the window by 40 and is not taken as a tap, so the panel stays
        // hidden.
        drag(window.bubble, 40f, 0f)
        assertEquals(x + 40, window.params.x)
        assertEquals(View.GONE, window.panel.visibility)

        // A drag with no movement is a tap: it shows the panel and hides the bubble.
        drag(window.bubble, 0f, 0f)
        assertEquals(View.VISIBLE, window.panel.visibility)
        assertEquals(View.GONE, window.bubble.visibility)
        assertEquals("http://127.0.0.1/Alpha", shadowOf(window.webView).lastLoadedUrl)
        // Without a script, nothing hides the page.
        window.webView.webViewClient.onPageFinished(window.webView, "http://127.0.0.1/Alpha")
        assertNull(shadowOf(window.webView).lastEvaluatedJavascript)
    }

    @Test
    fun toolbarMinimizesMaximizesRestoresAndResizesNoSmallerThanTheMinimum() {
        val window = Window(windows(start("Alpha")).single())
        drag(window.bubble, 0f, 0f)
        // Toolbar child 1 minimizes back to the bubble.
        window.toolbar.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, window.bubble.visibility)
        assertEquals(View.GONE, window.panel.visibility)

        // Child 2 toggles maximize, filling the screen at 0,0; a second click restores the default
        // width.
        val zoom = window.toolbar.getChildAt(2)
        val defaultWidth = window.panel.layoutParams.width
        zoom.performClick()
        assertEquals(app.resources.displayMetrics.widthPixels, window.panel.layoutParams.width)
        assertEquals(app.resources.displayMetrics.heightPixels, window.panel.layoutParams.height)
        assertEquals(0, window.params.x)
        assertEquals(0, window.params.y)
        zoom.performClick()
        assertEquals(defaultWidth, window.panel.layoutParams.width)

        // Dragging the handle far up and left stops at 150 dp by 200 dp.
        drag(window.handle, -10000f, -10000f)
        assertEquals((150 * density).toInt(), window.panel.layoutParams.width)
        assertEquals((200 * density).toInt(), window.panel.layoutParams.height)
    }

    @Test
    fun closingRemovesTheWindowRecordsItClearsCookiesAndStopsAfterTheLast() {
        val service = start("Alpha", keepCookies = false)
        service.onStartCommand(intent("Beta"), 0, 2)
        val prefs = app.getSharedPreferences("lite_cloud_prefs", Context.MODE_PRIVATE)
        // commit writes at once, so both flags are set before any window closes.
        prefs.edit().putBoolean("floating_Alpha", true).putBoolean("floating_Beta", true).commit()
        CookieManager.getInstance().setCookie("http://127.0.0.1/Alpha", "session=1")

        // Gamma has no window, so stopping it changes nothing.
        service.onStartCommand(intent("Gamma").setAction("STOP_CLOUD"), 0, 3)
        assertEquals(2, windows(service).size)

        // Child 3 closes Alpha, which was started without keeping cookies. Its cookie and flag are
        // cleared, and the service keeps running because Beta remains.
        Window(windows(service)[0]).toolbar.getChildAt(3).performClick()
        assertEquals(1, windows(service).size)
        assertFalse(prefs.getBoolean("floating_Alpha", true))
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/Alpha"))
        assertFalse(shadowOf(service).isStoppedBySelf)

        CookieManager.getInstance().setCookie("http://127.0.0.1/Beta", "session=2")
        // Beta was started with keepCookies true, so its cookie survives; closing the last window
        // stops the service.
        service.onStartCommand(intent("Beta").setAction("STOP_CLOUD"), 0, 4)
        assertTrue(windows(service).isEmpty())
        assertEquals("session=2", CookieManager.getInstance().getCookie("http://127.0.0.1/Beta"))
        assertFalse(prefs.getBoolean("floating_Beta", true))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
