/*
 * Shows a list of clouds read from a JSON config fetched from baseUrl, opens one full screen in a
 * WebView, or floats it in FloatingCloudService's overlay. CloudWebApp fetches the config once per
 * baseUrl; on any failure it shows a single default cloud instead. Depending on openCloud, it
 * renders either the list or CloudScreen. The list, toggleFloating and FloatingCloudService all
 * use the preference file "lite_cloud_prefs", which holds isCookieSaved and floating_<name>. A
 * change listener bumps a counter so the rows re-read their floating state.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The main screen: the clouds of the config at baseUrl, a switch that keeps cookies, and a cloud
 * opened full screen in a WebView. Each cloud can also float in FloatingCloudService's overlay.
 */
@Composable
fun CloudWebApp(baseUrl: String = AppSecurity.BASE_URL) {
    val context = LocalContext.current
    // The file name has to match the one FloatingCloudService and the tests read; remember keeps
    // one instance across recompositions.
    val prefs = remember { context.getSharedPreferences("lite_cloud_prefs", Context.MODE_PRIVATE) }
    // Null means the fetch has not finished, and the list shows "Loading…" until it does.
    var clouds by remember { mutableStateOf<List<CloudItem>?>(null) }
    var openCloud by remember { mutableStateOf<CloudItem?>(null) }
    // Defaults to true when the key was never written, so cookies are kept on a first run.
    var isCookieSaved by remember { mutableStateOf(prefs.getBoolean("isCookieSaved", true)) }
    // FloatingCloudService writes floating_<name> = false when a window closes; this redraws the list.
    var prefsVersion by remember { mutableIntStateOf(0) }
    // Keyed on prefs, so the listener is registered once and removed when this leaves composition;
    // onDispose captures the same listener object it must unregister.
    DisposableEffect(prefs) {
        // Any key change bumps the counter, including isCookieSaved and any floating_<name>, since
        // the listener ignores which key changed.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> prefsVersion++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Runs once per baseUrl; a different baseUrl cancels and restarts the fetch.
    LaunchedEffect(baseUrl) {
        clouds = try {
            // The !! turns a null result, such as a 404, into an exception so it reaches the
            // fallback; a non-array body or an entry without "name" also ends there. For example,
            // both a 500 and a body of "not json" show "Cloud Lite".
            parseClouds(fetchConfig(baseUrl)!!)
        } catch (e: Exception) {
            // The fallback has an empty time, so its second text line is blank.
            listOf(CloudItem("Cloud Lite", "", AppSecurity.DEFAULT_BG, AppSecurity.DEFAULT_CLOUD_URL))
        }
    }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Copied to a local so the null check smart-casts; the delegated state cannot be
            // smart-cast directly.
            val cloud = openCloud
            if (cloud != null) {
                // Closing only clears openCloud; clouds stays remembered above, so the list
                // reappears without a new fetch.
                CloudScreen(cloud, isCookieSaved) { openCloud = null }
            } else Column(Modifier.safeDrawingPadding().padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Keep cookies", Modifier.weight(1f))
                    // The state change redraws the switch at once, and the stored value only
                    // affects clouds opened or floated later.
                    Switch(isCookieSaved, onCheckedChange = {
                        isCookieSaved = it
                        prefs.edit().putBoolean("isCookieSaved", it).apply()
                    })
                }
                val list = clouds
                if (list == null) {
                    Text("Loading…")
                } else {
                    LazyColumn {
                        items(list) { item ->
                            prefsVersion
                            // Keyed by name, so two clouds with the same name share one floating
                            // flag.
                            val floating = prefs.getBoolean("floating_${item.name}", false)
                            Box(Modifier.fillMaxWidth().height(120.dp).padding(vertical = 4.dp)
                                .background(Color.DarkGray).clickable { openCloud = item }) {
                                UrlImage(item.background, Modifier.fillMaxSize())
                                Column(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
                                    Text(item.name, color = Color.White)
                                    Text(item.time, color = Color.White)
                                }
                                // Passes the flag read in this composition; toggleFloating inverts
                                // it.
                                Button(onClick = { toggleFloating(context, prefs, item, floating, isCookieSaved) },
                                    Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                                    Text(if (floating) "Stop float" else "Float")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A JSON array of CloudItem objects; background, url and jsCode may be left out. */
private fun parseClouds(body: String): List<CloudItem> {
    // Throws on a body that is not a JSON array; CloudWebApp catches that and uses the fallback.
    val array = JSONArray(body)
    return (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        // Only name is required, because getString throws if it is missing. optString gives "" for
        // a missing time or jsCode and the defaults for background and url. For example,
        // {"name":"Beta","time":"11:00"} gets DEFAULT_CLOUD_URL and an empty jsCode.
        CloudItem(
            o.getString("name"),
            o.optString("time"),
            o.optString("background", AppSecurity.DEFAULT_BG),
            o.optString("url", AppSecurity.DEFAULT_CLOUD_URL),
            o.optString("jsCode")
        )
    }
}

/** Starts the cloud's floating window, or stops it when one is recorded as open. */
private fun toggleFloating(context: Context, prefs: SharedPreferences, item: CloudItem, floating: Boolean, isCookieSaved: Boolean) {
    // Without overlay permission this opens the system settings page for this package and returns;
    // no flag is written and no service starts.
    if (!Settings.canDrawOverlays(context)) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)))
        return
    }
    // cloudName identifies the window for both the start and the stop intent.
    val intent = Intent(context, FloatingCloudService::class.java).putExtra("cloudName", item.name)
    if (floating) {
        // The stop intent carries only the name and this action.
        intent.action = "STOP_CLOUD"
    } else {
        // The start intent has no action. Starting a name that already has a window reloads that
        // window with the new url rather than adding another.
        intent.putExtra("url", item.url).putExtra("jsCode", item.jsCode).putExtra("isCookieSaved", isCookieSaved)
    }
    // Written before the service starts, so the listener flips the button label right away; the
    // service sets it back to false when the window closes.
    prefs.edit().putBoolean("floating_${item.name}", !floating).apply()
    context.startService(intent)
}

@Composable
private fun UrlImage(url: String, modifier: Modifier) {
    // Restarts whenever url changes; the value begins as null, so nothing is drawn until a decode
    // succeeds.
    val bitmap by produceState<Bitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // A bad URL or network error becomes null through runCatching, and decodeStream also
            // returns null for undecodable data; in both cases the card stays plain dark gray.
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
    }
    bitmap?.let { Image(it.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop) }
}

/** One cloud full screen. Back leaves fullscreen video, then the page's history, then the cloud. */
@Composable
private fun CloudScreen(item: CloudItem, isCookieSaved: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val isLoadingPage = remember { mutableStateOf(true) }
    val progress = remember { mutableFloatStateOf(0f) }
    val customView = remember { mutableStateOf<View?>(null) }
    val customViewCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    // Remembered so BackHandler calls onHideCustomView on the same client that holds the view and
    // its callback.
    val chromeClient = remember { CloudWebChromeClient(customView, customViewCallback, progress, isLoadingPage) }
    // Created and loaded once for each time CloudScreen enters composition; closing and reopening
    // a cloud builds a fresh WebView.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // After a page finishes, this client evaluates a script that embeds jsCode as a
            // JSON-quoted string literal; when jsCode is empty it evaluates nothing.
            webViewClient = CloudWebViewClient(item.jsCode, isLoadingPage)
            webChromeClient = chromeClient
            loadUrl(item.url)
        }
    }
    // On leaving the screen, cookies are removed when isCookieSaved is false and kept when it is
    // true.
    DisposableEffect(item) { CookieClearingDisposable(isCookieSaved) }
    // The order matters: fullscreen video is left first, then page history, and only then is the
    // cloud closed.
    BackHandler {
        when {
            customView.value != null -> chromeClient.onHideCustomView()
            webView.canGoBack() -> webView.goBack()
            else -> onClose()
        }
    }
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
        AndroidView({ webView }, Modifier.fillMaxSize())
        if (isLoadingPage.value) {
            // The lambda form reads progress at draw time; for example, progress 45 shows as 0.45
            // until the page finishes.
            LinearProgressIndicator({ progress.floatValue }, Modifier.fillMaxWidth())
        }
        // key(view) makes a new AndroidView for each distinct fullscreen view, because an
        // AndroidView factory runs only once per node. It is drawn last so it covers the WebView.
        customView.value?.let { view -> key(view) { AndroidView({ view }, Modifier.fillMaxSize()) } }
    }
}
