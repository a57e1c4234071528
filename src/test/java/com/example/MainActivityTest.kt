/*
 * Starts MainActivity under Robolectric, where the integrity check fails. Launching shows a toast,
 * finishes the activity and schedules a task 1500 ms ahead, yet CloudWebApp's screen is still set.
 */
package com.example

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The looper's clock must never reach the integrity check's delayed System.exit(0) (1500 ms).
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun drain() = drainComposeMainDispatcher()

    @After
    fun idle() = compose.waitForIdle()

    @Test
    fun startFailsTheIntegrityCheckButSetsTheScreen() {
        val start = SystemClock.uptimeMillis()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(ShadowToast.showedToast("Detect Virus Malware !!!"))
        assertTrue(activity.isFinishing)
        // The main looper's last scheduled task is due exactly 1500 ms after launch.
        assertEquals(start + 1500, shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis())
        compose.onNodeWithText("Keep cookies").assertExists()
    }

    @Test
    fun integrityIsInvalidHere() {
        // The test application context fails this check, which is why a launch here takes the
        // failure path.
        assertFalse(AppSecurity.isIntegrityValid(ApplicationProvider.getApplicationContext()))
    }
}
