/*
 * Checks back-button handling. While the app is locked, one press finishes the activity. Once it
 * is unlocked, a press steps back through WebView history. With no history left, the first press
 * only shows a warning and a second press within a short window exits.
 */
package com.tordavex.finance

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BackTest : AppTest() {
    @Test
    fun backWhileLockedFinishes() {
        val activity = launch()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackInTheWebThenNeedsTwoPressesToExit() {
        val activity = launch()
        unlock()
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(10))
        shadowOf(activity.webView()).pushEntryToHistory("https://app.tordavex.example/")
        shadowOf(activity.webView()).pushEntryToHistory("https://app.tordavex.example/accounts")

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The press 3 s after the warning does not exit but re-arms it, and the press 1 s later
        // exits, so the window lies between one and three seconds.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(3))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
