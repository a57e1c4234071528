/*
 * Passes WebView chrome callbacks into Compose state: a fullscreen custom view and its callback
 * are published while shown and cleared on hide, and load progress is exposed as a fraction from 0
 * to 1.
 */
package com.example

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

class CloudWebChromeClient(
    private val customView: MutableState<View?>,
    private val customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val progress: MutableState<Float>,
    private val isLoadingPage: MutableState<Boolean>
) : WebChromeClient() {
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        customView.value = view
        customViewCallback.value = callback
    }

    override fun onHideCustomView() {
        super.onHideCustomView()
        customView.value = null
        // Tells the WebView the custom view was dismissed; nulling the callback afterwards means a
        // repeated hide notifies nothing.
        customViewCallback.value?.onCustomViewHidden()
        customViewCallback.value = null
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Example: newProgress 45 becomes 0.45f.
        progress.value = newProgress / 100f
        // Only reaching 100 ends loading here; CloudWebViewClient.onPageStarted sets the flag back
        // to true.
        if (newProgress == 100) {
            isLoadingPage.value = false
        }
    }
}
