/*
 * Drives page script injection for a WebView, and does nothing beyond tracking loading state when
 * the script text is blank. While a page loads, hideCssJs is re-run on page start, on each
 * resource load and on history updates, adding a black background style and hiding body children
 * as they appear. When the page finishes, injectJs defines GM_ helper functions backed by
 * localStorage and appends the supplied script once per page, setting the flag that stops the
 * hiding observer. The loading flag is shared with CloudWebChromeClient through the same
 * MutableState.
 */
package com.example

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class CloudWebViewClient(
    private val jsCode: String,
    private val isLoadingPage: MutableState<Boolean>
) : WebViewClient() {
    /**
     * Hides direct children of body as they are added, until window.__injected_custom_js is set;
     * the style id and window.__hide_observer make repeat runs add nothing. Runs only with a
     * script, as nothing else sets the flag.
     */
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

    private fun injectCss(view: WebView?) {
        // Runs many times per page because it is called from several callbacks; the null callback
        // discards the evaluation result.
        if (jsCode.isNotBlank()) view?.evaluateJavascript(hideCssJs, null)
    }

    /**
     * Any exception while building or evaluating the wrapper is printed and swallowed, so
     * onPageFinished still goes on to clear the loading flag.
     */
    private fun injectJs(view: WebView?) {
        try {
            // The quoted text becomes a JavaScript string literal assigned to script.text.
            // Example: jsCode alert("a") is embedded as "alert(\"a\")", so its own quotes cannot
            // end the literal.
            if (jsCode.isNotBlank()) {
                // Safely encode jsCode as a JSON string literal to prevent breaking out of quotes
                val escapedJsCode = JSONObject.quote(jsCode)

                // The window flag stops a second run within one document when onPageFinished fires
                // again. A new document gets a fresh window, so injection repeats after
                // navigation. init polls every 50 ms until both head and body exist before
                // appending the script.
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
                          script.text = ${escapedJsCode};
                          document.body.appendChild(script);
                        } catch(e) {
                          console.error("Error injecting JS: " + e);
                        }
                      }
                      init();
                    })();
                  """.trimIndent()
                // The result is not needed, so no callback is passed.
                view?.evaluateJavascript(safeJs, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        // Resource loads keep arriving during the page's life, so hiding is re-applied often. If
        // the body does not exist yet, setupObserver keeps retrying through requestAnimationFrame.
        injectCss(view)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Marks loading at the start of the page; both CloudWebChromeClient at 100 percent and
        // onPageFinished clear it again.
        isLoadingPage.value = true
        injectCss(view)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // Re-applies hiding whenever the WebView records a visited URL, reloads included.
        injectCss(view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Hiding is queued before the script, so the flag the script sets is what later stops the
        // observer from hiding new children. Loading is cleared only after both evaluations have
        // been queued.
        injectCss(view)
        injectJs(view)
        isLoadingPage.value = false
    }
}
