/*
 * Checks the biometric lock. Launch opens a prompt at once, and cancelling it keeps the overlay
 * and shows a toast. The unlock button then starts a new prompt. Returning after thirty minutes in
 * the background locks the app again, reloads the page and prompts.
 */
package com.tordavex.finance

import android.view.View
import androidx.biometric.BiometricPrompt
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

class LockTest : AppTest() {
    @Test
    fun cancelKeepsTheLockAndTheUnlockButtonPromptsAgain() {
        val activity = launch()
        val firstPrompt = ShadowBiometricPrompt.getCurrentPrompt()
        assertNotNull(firstPrompt)

        // The negative button counts as a refusal: a toast appears and the overlay stays.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel")
        idle()
        assertEquals("Authentication required to access the banking app.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.visibility(R.id.secureOverlay))

        // The button must open a prompt distinct from the cancelled one.
        activity.findViewById<View>(R.id.unlockButton).performClick()
        idle()
        assertNotSame(firstPrompt, ShadowBiometricPrompt.getCurrentPrompt())
        unlock()
        assertEquals(View.GONE, activity.visibility(R.id.secureOverlay))
        assertEquals(View.VISIBLE, activity.visibility(R.id.webView))
    }

    @Test
    fun thirtyMinutesInTheBackgroundLocksAgain() {
        val controller = launchController()
        val activity = controller.get()
        unlock()

        controller.pause()
        // Twenty-nine minutes paused stays unlocked while thirty minutes locks, so the limit falls
        // between the two.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMinutes(29))
        controller.resume()
        assertEquals(View.GONE, activity.visibility(R.id.secureOverlay))

        controller.pause()
        shadowOf(activity.mainLooper).idleFor(Duration.ofMinutes(30))
        // Taken before resume so assertNotSame proves that resuming opened a fresh prompt.
        val promptBefore = ShadowBiometricPrompt.getCurrentPrompt()
        controller.resume()
        idle()
        assertEquals(View.VISIBLE, activity.visibility(R.id.secureOverlay))
        assertTrue(shadowOf(activity.webView()).lastLoadedUrl.contains("&app_cache_bust="))
        assertNotSame(promptBefore, ShadowBiometricPrompt.getCurrentPrompt())
    }
}
