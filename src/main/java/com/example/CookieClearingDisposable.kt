/*
 * Compose effect cleanup that, when cookies are not to be kept, removes all WebView cookies and
 * all Web Storage data on dispose.
 */
package com.example

import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.compose.runtime.DisposableEffectResult

class CookieClearingDisposable(private val isCookieSaved: Boolean) : DisposableEffectResult {
    override fun dispose() {
        if (!isCookieSaved) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
        }
    }
}
