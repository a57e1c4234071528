package com.example

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric clears the main looper between tests. A dispatch that Compose's AndroidUiDispatcher
 * posted just then is lost while the dispatcher still counts it as scheduled, so state written outside
 * composition is never applied and Compose never gets idle. Running its dispatch callback once before
 * each Compose test drains it and clears that mark.
 */
fun drainComposeMainDispatcher() {
    ReflectionHelpers.getField<Runnable>(AndroidUiDispatcher.Main[ContinuationInterceptor]!!, "dispatchCallback").run()
}
