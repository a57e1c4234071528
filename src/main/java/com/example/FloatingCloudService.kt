/*
 * Runs a set of floating overlay windows, one per cloud name, each showing a web page in a
 * WebView. onStartCommand reads the intent extras and does one of three things: it closes a named
 * window, loads a new URL into an existing one, or builds a new FloatingWindowInstance. create()
 * assembles a draggable bubble and a hidden panel, adds them to the WindowManager and then loads
 * the URL. All instances share the service's windowManager and the activeWindows map keyed by
 * name, and close() removes an instance from that map and stops the service once none remain.
 * setupWebViewInstance configures each WebView and hooks page events to inject a hiding stylesheet
 * and the user's script.
 */
package com.example

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class FloatingCloudService : Service() {

    /**
     * Set in onCreate, which runs before onStartCommand, so it is ready before any instance's
     * create() or close() uses it.
     */
    lateinit var windowManager: WindowManager
    /**
     * Keyed by cloud name, so at most one window exists per name. A second start with the same
     * name reuses the existing window rather than opening another.
     */
    private val activeWindows = mutableMapOf<String, FloatingWindowInstance>()

    /**
     * One overlay per cloud: a root FrameLayout holds the expanded panel and the bubble, and the
     * code keeps only one of them visible at a time. create() sets the lateinit fields, and
     * close() checks floatingView and webView before touching them.
     */
    inner class FloatingWindowInstance(
        val cloudName: String,
        val cloudUrl: String,
        val jsCode: String?,
        val isCookieSaved: Boolean,
        val initialOffsetY: Int
    ) {
        lateinit var floatingView: View
        lateinit var windowLayoutParams: WindowManager.LayoutParams
        lateinit var webView: WebView
        // Read by the zoom button, the resize handle and the bubble tap. While it is true,
        // resizing is ignored and reopening places the window at 0,0.
        var isMaximized: Boolean = false
        lateinit var titleView: TextView

        fun create() {
            // Every size below is a dp value multiplied by this factor, so 36 dp at density 3
            // gives 108 px.
            val density = resources.displayMetrics.density

            val rootContainer = FrameLayout(this@FloatingCloudService)
            
            val bubble = ImageView(this@FloatingCloudService)
            bubble.setImageResource(R.mipmap.ic_launcher_round)
            bubble.setLayoutParams(FrameLayout.LayoutParams((36 * density).toInt(), (36 * density).toInt()))
            
            // Panel size in pixels when not maximized, 280x460 dp, or 840x1380 px at density 3.
            // Zoom restores these values, and a bubble tap centres the window using them.
            val defaultWidth = (280 * density).toInt() 
            val defaultHeight = (460 * density).toInt()
            val expandedLayout = LinearLayout(this@FloatingCloudService)
            expandedLayout.setOrientation(LinearLayout.VERTICAL)
            
            val drawable = GradientDrawable()
            drawable.setShape(GradientDrawable.RECTANGLE)
            drawable.setColor(0xFF181818.toInt())
            drawable.setStroke((1 * density).toInt(), 0xFF4CAF50.toInt())
            drawable.setCornerRadius(6f * density)
            expandedLayout.setBackground(drawable)
            // Clipping to the outline makes the children, the WebView included, follow the
            // drawable's rounded corners.
            expandedLayout.setClipToOutline(true)
            
            expandedLayout.setLayoutParams(FrameLayout.LayoutParams(defaultWidth, defaultHeight))

            val toolbar = LinearLayout(this@FloatingCloudService)
            toolbar.setOrientation(LinearLayout.HORIZONTAL)
            toolbar.setGravity(Gravity.CENTER_VERTICAL)
            toolbar.setBackgroundColor(0xFF222222.toInt())
            toolbar.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (22 * density).toInt()))

            // The window wraps its content, so its size follows whichever child is visible, bubble
            // or panel. FLAG_NOT_FOCUSABLE leaves key input with the app underneath. The overlay
            // type is used from Android O and the phone type before that.
            windowLayoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )

            val screenWidth = resources.displayMetrics.widthPixels
            val bubbleSizePx = (36 * density).toInt()

            // With START|TOP gravity, x and y are pixel offsets from the top-left corner. Centring
            // the bubble on a 1080 px wide screen with a 108 px bubble gives x = 486; y is the offset
            // from onStartCommand, so each new bubble opens below the ones already open.
            windowLayoutParams.gravity = Gravity.START or Gravity.TOP
            windowLayoutParams.x = (screenWidth - bubbleSizePx) / 2
            windowLayoutParams.y = initialOffsetY

            titleView = TextView(this@FloatingCloudService)
            titleView.setText(" ☁ " + cloudName)
            titleView.setTextSize(10f)
            titleView.setTextColor(0xFFE0E0E0.toInt())
            titleView.setGravity(Gravity.CENTER_VERTICAL)
            
            // Zero width with weight 1 makes the title take all toolbar space left after the three
            // fixed-width buttons.
            val titleLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            titleLp.setMargins((6 * density).toInt(), 0, 0, 0)
            titleView.setLayoutParams(titleLp)

            val btnSize = (22 * density).toInt()

            val btnMin = TextView(this@FloatingCloudService)
            btnMin.setText("—")
            btnMin.setTextSize(10f)
            btnMin.setTextColor(0xFFCCCCCC.toInt())
            btnMin.setGravity(Gravity.CENTER)
            btnMin.setLayoutParams(LinearLayout.LayoutParams(btnSize, ViewGroup.LayoutParams.MATCH_PARENT))
            // Minimising only swaps visibility. The window keeps its x and y, so the bubble
            // appears where the panel's top-left corner was.
            btnMin.setOnClickListener {
                expandedLayout.setVisibility(View.GONE)
                bubble.setVisibility(View.VISIBLE)
            }

            val btnZoom = TextView(this@FloatingCloudService)
            btnZoom.setText("☐")
            btnZoom.setTextSize(10f)
            btnZoom.setTextColor(0xFFCCCCCC.toInt())
            btnZoom.setGravity(Gravity.CENTER)
            btnZoom.setLayoutParams(LinearLayout.LayoutParams(btnSize, ViewGroup.LayoutParams.MATCH_PARENT))
            // Toggles between the default and full-screen panel size. Restoring leaves x and y
            // where they are. Maximizing moves the window to the top-left corner and re-lays it
            // out so the full-screen panel fits.
            btnZoom.setOnClickListener {
                if (isMaximized) {
                    expandedLayout.setLayoutParams(FrameLayout.LayoutParams(defaultWidth, defaultHeight))
                    isMaximized = false
                } else {
                    // Screen size is read on each tap, so it follows the current orientation.
                    val screenWidth = resources.displayMetrics.widthPixels
                    val screenHeight = resources.displayMetrics.heightPixels
                    expandedLayout.setLayoutParams(FrameLayout.LayoutParams(screenWidth, screenHeight))
                    isMaximized = true
                    windowLayoutParams.x = 0
                    windowLayoutParams.y = 0
                    windowManager.updateViewLayout(floatingView, windowLayoutParams)
                }
            }

            val btnClose = TextView(this@FloatingCloudService)
            btnClose.setText("✕")
            btnClose.setTextSize(10f)
            btnClose.setTextColor(0xFFFF5252.toInt())
            btnClose.setGravity(Gravity.CENTER)
            btnClose.setLayoutParams(LinearLayout.LayoutParams(btnSize, ViewGroup.LayoutParams.MATCH_PARENT))
            btnClose.setOnClickListener {
                close()
            }

            toolbar.addView(titleView)
            toolbar.addView(btnMin)
            toolbar.addView(btnZoom)
            toolbar.addView(btnClose)

            val contentContainer = FrameLayout(this@FloatingCloudService)
            contentContainer.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            webView = WebView(this@FloatingCloudService)
            webView.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            
            // Settings and injection hooks are attached before anything loads; the URL is loaded
            // only at the end of create().
            setupWebViewInstance(webView, jsCode)

            val resizeHandle = TextView(this@FloatingCloudService)
            resizeHandle.setText("◢")
            resizeHandle.setTextSize(12f)
            resizeHandle.setTextColor(0xFF4CAF50.toInt())
            resizeHandle.setPadding((4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt())
            val handleParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Pinned to the content area's bottom-right corner. It draws over the WebView because
            // it is added after it.
            handleParams.gravity = Gravity.END or Gravity.BOTTOM
            resizeHandle.setLayoutParams(handleParams)

            // Drag-to-resize. The new size is the size at ACTION_DOWN plus the total finger travel
            // since then, not a sum of per-event steps.
            resizeHandle.setOnTouchListener(object : View.OnTouchListener {
                private var initialW = 0
                private var initialH = 0
                private var initialX = 0f
                private var initialY = 0f

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            initialW = expandedLayout.getLayoutParams().width
                            initialH = expandedLayout.getLayoutParams().height
                            initialX = event.rawX
                            initialY = event.rawY
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            if (!isMaximized) {
                                // Example: the panel starts 840 px wide and the finger moves 60 px
                                // left, so newW = 780. At density 3, any width at or below 450 px
                                // (150 dp) is clamped to 450, and heights are clamped the same way
                                // at 600 px (200 dp).
                                val newW = initialW + (event.rawX - initialX).toInt()
                                val newH = initialH + (event.rawY - initialY).toInt()
                                val minW = (150 * density).toInt()
                                val minH = (200 * density).toInt()
                                expandedLayout.getLayoutParams().width = if (newW > minW) newW else minW
                                expandedLayout.getLayoutParams().height = if (newH > minH) newH else minH
                                // The panel's params were changed in place. Re-laying out the
                                // window with the same window params lets the wrap-content window
                                // grow or shrink with the panel.
                                windowManager.updateViewLayout(floatingView, windowLayoutParams)
                            }
                            return true
                        }
                    }
                    return false
                }
            })

            contentContainer.addView(webView)
            contentContainer.addView(resizeHandle)

            expandedLayout.addView(toolbar)
            expandedLayout.addView(contentContainer)

            // Starts hidden, so a new window shows only the bubble.
            expandedLayout.setVisibility(View.GONE)

            rootContainer.addView(expandedLayout)
            // Added after the panel, so the bubble would draw on top if both were visible.
            rootContainer.addView(bubble)

            floatingView = rootContainer

            // Bubble gesture: a drag moves the whole window and a tap opens the panel. Any move
            // event more than 10 px from the start on either axis marks the gesture as a drag,
            // even if the finger later returns.
            bubble.setOnTouchListener(object : View.OnTouchListener {
                private var initialX = 0
                private var initialY = 0
                private var initialTouchX = 0f
                private var initialTouchY = 0f
                private var isMoved = false

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            initialX = windowLayoutParams.x
                            initialY = windowLayoutParams.y
                            initialTouchX = event.rawX
                            initialTouchY = event.rawY
                            isMoved = false
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // Position is the start position plus total finger travel. A window at
                            // x=486 with the finger 30 px to the right gives x=516.
                            windowLayoutParams.x = initialX + (event.rawX - initialTouchX).toInt()
                            windowLayoutParams.y = initialY + (event.rawY - initialTouchY).toInt()
                            windowManager.updateViewLayout(floatingView, windowLayoutParams)
                            if (Math.abs(event.rawX - initialTouchX) > 10 || Math.abs(event.rawY - initialTouchY) > 10) {
                                isMoved = true
                            }
                            return true
                        }
                        MotionEvent.ACTION_UP -> {
                            // Tap case: swap to the panel and place it. Centring uses the default
                            // size, so a 1080x2340 screen with an 840x1380 panel gives x=120,
                            // y=480. A maximized panel goes to 0,0 instead.
                            if (!isMoved) {
                                bubble.setVisibility(View.GONE)
                                expandedLayout.setVisibility(View.VISIBLE)
                                if (!isMaximized) {
                                    val sw = resources.displayMetrics.widthPixels
                                    val sh = resources.displayMetrics.heightPixels
                                    windowLayoutParams.x = (sw - defaultWidth) / 2
                                    windowLayoutParams.y = (sh - defaultHeight) / 2
                                    windowManager.updateViewLayout(floatingView, windowLayoutParams)
                                } else {
                                    windowLayoutParams.x = 0
                                    windowLayoutParams.y = 0
                                    windowManager.updateViewLayout(floatingView, windowLayoutParams)
                                }
                            }
                            return true
                        }
                    }
                    return false
                }
            })

            // Toolbar drag moves the window by the same start-plus-travel rule as the bubble but
            // has no tap case. The buttons are clickable children, so touches on them reach their
            // click listeners.
            toolbar.setOnTouchListener(object : View.OnTouchListener {
                private var initialX = 0
                private var initialY = 0
                private var initialTouchX = 0f
                private var initialTouchY = 0f

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            initialX = windowLayoutParams.x
                            initialY = windowLayoutParams.y
                            initialTouchX = event.rawX
                            initialTouchY = event.rawY
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            windowLayoutParams.x = initialX + (event.rawX - initialTouchX).toInt()
                            windowLayoutParams.y = initialY + (event.rawY - initialTouchY).toInt()
                            windowManager.updateViewLayout(floatingView, windowLayoutParams)
                            return true
                        }
                    }
                    return false
                }
            })

            // The window is shown first, then the page starts loading in the already configured
            // WebView.
            windowManager.addView(floatingView, windowLayoutParams)
            webView.loadUrl(cloudUrl)
        }

        // Closes this window and drops it from the service. Cookie clearing goes through the
        // shared CookieManager and WebStorage singletons, so it clears data for every WebView in
        // the process, not only this one.
        fun close() {
            if (!isCookieSaved) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                WebStorage.getInstance().deleteAllData()
            }

            // Each teardown step is guarded and swallows exceptions, so close() still reaches the
            // bookkeeping below if removal or destroy throws.
            try {
                if (this::floatingView.isInitialized) {
                    windowManager.removeView(floatingView)
                }
            } catch (e: Exception) {}

            try {
                if (this::webView.isInitialized) {
                    webView.destroy()
                }
            } catch (e: Exception) {}

            // Marks the window as closed under "floating_" plus the name, for example
            // floating_Notes.
            val prefs = getSharedPreferences("lite_cloud_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("floating_$cloudName", false).apply()
            // The service stops itself with its last window. onDestroy then finds the map already
            // empty.
            activeWindows.remove(cloudName)
            if (activeWindows.isEmpty()) {
                stopSelf()
            }
        }
    }

    /**
     * Used only as a started service, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * cloudName defaults to Cloud Lite and isCookieSaved defaults to true. A null intent, or a
     * start that has neither the stop action nor a url, does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            val action = it.action
            val name = it.getStringExtra("cloudName") ?: "Cloud Lite"
            val url = it.getStringExtra("url")
            val js = it.getStringExtra("jsCode")
            val cookiesSaved = it.getBooleanExtra("isCookieSaved", true)

            if (action == "STOP_CLOUD") {
                // Stopping a name that has no window does nothing.
                activeWindows[name]?.close()
            } else {
                if (url != null) {
                    // An existing window keeps the script and cookie setting it was created with;
                    // only the new URL is loaded.
                    if (activeWindows.containsKey(name)) {
                        activeWindows[name]?.webView?.loadUrl(url)
                    } else {
                        val density = resources.displayMetrics.density
                        // Each new window starts lower: 100 px plus 50 dp per window already open.
                        // With two open at density 3 this is 100 + 2*50*3 = 400 px.
                        val offset = 100 + activeWindows.size * 50 * density
                        val instance = FloatingWindowInstance(name, url, js, cookiesSaved, offset.toInt())
                        // create() runs before the instance is stored, so if it throws, the name
                        // is not recorded.
                        instance.create()
                        activeWindows[name] = instance
                    }
                }
            }
        }
        // The service is not restarted after being killed; windows come back only through a new
        // start.
        return START_NOT_STICKY
    }

    /**
     * Setup shared by every instance's WebView. Whether jsCode is blank decides whether the hiding
     * and the script injection happen at all.
     */
    private fun setupWebViewInstance(wv: WebView, jsCode: String?) {
        wv.getSettings().setJavaScriptEnabled(true)
        wv.getSettings().setDomStorageEnabled(true)
        wv.getSettings().setSupportMultipleWindows(false)
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)
        wv.getSettings().setAllowFileAccess(true)
        wv.getSettings().setAllowContentAccess(true)
        wv.getSettings().setUseWideViewPort(true)
        wv.getSettings().setLoadWithOverviewMode(true)
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false)

        // Cookie acceptance is process-wide, while third-party cookies are allowed per WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)

        // The black background matches the injected page background, so hidden content shows as
        // black rather than white.
        wv.setBackgroundColor(Color.BLACK)

        // The hiding code is injected at page start, on history updates and at page finish. The
        // user script runs at finish, and its own flag limits it to once per page.
        wv.setWebViewClient(object : WebViewClient() {
            // Hides the page's top-level body elements until the custom script has been injected
            val hideCssJs = """
                (function() {
                  if (!document.getElementById('hide-css-injected')) {
                    var style = document.createElement('style');
                    style.id = 'hide-css-injected';
                    style.innerHTML = '.hidden-by-app { display: none !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; } html, body { background: #000 !important; }';
                    if(document.head) document.head.appendChild(style);
                    else if(document.documentElement) document.documentElement.appendChild(style);
                  }
                  function setupObserver() {
                    if (window.__hide_observer) return;
                    if (!document.body) {
                      requestAnimationFrame(setupObserver);
                      return;
                    }
                    window.__hide_observer = new MutationObserver(function(mutations) {
                      if (window.__injected_custom_js) return;
                      mutations.forEach(function(mutation) {
                        mutation.addedNodes.forEach(function(node) {
                          if (node.nodeType === 1 && node.tagName !== 'SCRIPT' && node.tagName !== 'STYLE' && node.id !== 'hide-css-injected') {
                            node.classList.add('hidden-by-app');
                          }
                        });
                      });
                    });
                    window.__hide_observer.observe(document.body, { childList: true, subtree: false });
                    
                    Array.from(document.body.children).forEach(function(child) {
                      if (child.tagName !== 'SCRIPT' && child.tagName !== 'STYLE' && child.id !== 'hide-css-injected') {
                        child.classList.add('hidden-by-app');
                      }
                    });
                  }
                  setupObserver();
                })();
            """.trimIndent()

            // The element id and the window.__hide_observer flag make repeat injections harmless.
            // The observer watches direct body children only, and stops tagging once the custom
            // script flag is set. Elements tagged before that keep the hidden class. Without a
            // script nothing sets that flag, so nothing is hidden.
            private fun injectCss(view: WebView?) {
                if (jsCode != null && !jsCode.isBlank()) view?.evaluateJavascript(hideCssJs, null)
            }

            // Wraps the user script so it runs once per page; the window flag makes later calls
            // return early. GM_addStyle, GM_setValue and GM_getValue are defined first so the
            // script can call them, with values kept as JSON in localStorage. init retries every
            // 50 ms until body and head exist, then appends a script element carrying the code.
            private fun injectJs(view: WebView?) {
                try {
                    if (jsCode != null && !jsCode.isBlank()) {
                        // JSONObject.quote turns the script into a quoted string literal with
                        // quotes, backslashes and newlines escaped, so its text does not break the
                        // surrounding wrapper.
                        val safeJs = """
                    (function() {
                      if (window.__injected_custom_js) return;
                      window.__injected_custom_js = true;
                      
                      // Polyfill GM_ APIs
                      window.GM_addStyle = function(css) {
                        var style = document.createElement('style');
                        style.textContent = css;
                        (document.head || document.documentElement).appendChild(style);
                      };
                      
                      window.GM_setValue = function(key, value) {
                        localStorage.setItem(key, JSON.stringify(value));
                      };
                      
                      window.GM_getValue = function(key, defaultValue) {
                        var val = localStorage.getItem(key);
                        if (val) {
                          try { return JSON.parse(val); } catch(e) { return val; }
                        }
                        return defaultValue;
                      };

                      function init() {
                        if (!document.body || !document.head) {
                          setTimeout(init, 50);
                          return;
                        }
                        
                        try {
                          var script = document.createElement('script');
                          script.type = 'text/javascript';
                          script.text = ${JSONObject.quote(jsCode)};
                          document.body.appendChild(script);
                        } catch(e) {
                          console.error("Error injecting JS: " + e);
                        }
                      }
                      init();
                    })();
                  """.trimIndent()
                        // Runs asynchronously, and the result is ignored.
                        view?.evaluateJavascript(safeJs, null)
                    }
                } catch (e: Exception) {
                    // A failure while building or evaluating the wrapper is only logged, and the
                    // page stays loaded.
                    e.printStackTrace()
                }
            }

            // The body may not exist yet; the injected code waits for it with
            // requestAnimationFrame.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                injectCss(view)
            }

            // Also fires on in-page history changes that do not start a new page load.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                injectCss(view)
            }

            // Order matters here. The hiding code runs before the user script, whose flag then
            // stops the observer from tagging further elements.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectCss(view)
                injectJs(view)
            }
        })
        wv.setWebChromeClient(object : WebChromeClient() {})
    }

    /**
     * Tears down any windows still open when the service is destroyed. Each window's steps run in
     * their own try, so one failure does not stop the rest. Unlike close(), this path does not
     * update the preferences.
     */
    override fun onDestroy() {
        super.onDestroy()
        // toList takes a copy, so the loop does not walk the live map.
        for (instance in activeWindows.values.toList()) {
            try {
                if (!instance.isCookieSaved) {
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    WebStorage.getInstance().deleteAllData()
                }
                if (this::windowManager.isInitialized) windowManager.removeView(instance.floatingView)
                instance.webView.destroy()
            } catch (e: Exception) {}
        }
        activeWindows.clear()
    }
}
