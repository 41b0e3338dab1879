/*
 * Acts as the web page by calling the JavaScript interface that MainActivity registers on its
 * WebView, then checks the native side. Notifications must go to the high-importance channel, and
 * biometric results must come back to the page as a dispatched custom event. Sign-in details must
 * be cached encrypted, handed out only while unlocked and only to the app's own page, and cleared
 * on request.
 */
package com.tordavex.finance

import android.Manifest
import android.app.NotificationManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Plays the bank's page: calls the TordavexApp object that MainActivity registers on its WebView. */
class BridgeTest : AppTest() {
    private fun MainActivity.callPage(method: String, vararg args: String): Any? {
        val bridge = shadowOf(webView()).getJavascriptInterface("TordavexApp")
        // Reflection picks the single public method with this name and argument count, so a
        // missing method or an overload of equal arity fails the test; arguments are always
        // Strings, and the looper is idled afterwards.
        return bridge.javaClass.methods.single { it.name == method && it.parameterCount == args.size }
            .invoke(bridge, *args).also { idle() }
    }

    @Test
    fun notifyPostsOnTheBankingChannel() {
        val activity = launch()
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("tordavex_banking_alerts").importance)

        activity.callPage("notify", "Card payment", "USD 20.00 at Cafe Nord")
        // A blank title and empty text are expected to fall back to a default title and text,
        // checked below.
        activity.callPage("notify", " ", "")
        // Keyed by title, so two notifications with the same title would collapse into one entry.
        val posted = shadowOf(notifications).allNotifications.associateBy { it.extras.getString(NotificationCompat.EXTRA_TITLE) }
        val payment = posted.getValue("Card payment")
        assertEquals("tordavex_banking_alerts", payment.channelId)
        assertEquals("USD 20.00 at Cafe Nord", payment.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, payment.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(payment.contentIntent).savedIntent.component!!.className)
        assertEquals("You have a new banking update.", posted.getValue("Tordavex Finance").extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun notifyWithoutPermissionPostsNothing() {
        val activity = launch(grant = emptyList())
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        activity.callPage("notify", "Card payment", "USD 20.00")
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager::class.java)).size())
    }

    /**
     * Strips the dispatchEvent wrapper from the last evaluated script, leaving only the JSON
     * detail; an outcome that evaluates no script leaves the previous one in place.
     */
    private fun MainActivity.pageEvent() =
        shadowOf(webView()).lastEvaluatedJavascript
            .removePrefix("window.dispatchEvent(new CustomEvent('tordavex-biometric-result', { detail: ")
            .removeSuffix(" }));")

    @Test
    fun authenticateReportsEachOutcomeToThePage() {
        val activity = launch()
        unlock()

        // The action is reported trimmed and lower-cased, so " Login " comes back as login.
        activity.callPage("authenticate", " Login ")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals("""{"action":"login","success":true,"message":"Biometric authentication succeeded."}""", activity.pageEvent())

        activity.callPage("authenticate", "transfer")
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        // One failed attempt keeps the session open and sends nothing, so the latest event is
        // still the login one.
        assertFalse("transfer" in activity.pageEvent())
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_TIMEOUT, "Timed out")
        idle()
        assertEquals("""{"action":"transfer","success":false,"message":"Timed out"}""", activity.pageEvent())
    }

    @Test
    fun authenticateOfflineFailsAtOnce() {
        val activity = launch()
        setOnline(false)
        val promptBefore = ShadowBiometricPrompt.getCurrentPrompt()

        activity.callPage("authenticate", "login")
        assertEquals("""{"action":"login","success":false,"message":"No internet connection is available right now."}""", activity.pageEvent())
        // Offline, the failure is reported at once and no new prompt is opened.
        assertEquals(promptBefore, ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun signInIsKeptEncryptedAndGivenOnlyToTheUnlockedAppUntilCleared() {
        // A padded email is cached with remember-me given as "1"; the second activity shares that
        // storage, and its calls with a blank email or blank password must not replace the entry.
        launch().callPage("cacheLoginCredentials", " ada@bank.example ", "s3cret", "1")
        val activity = launch()
        activity.callPage("cacheLoginCredentials", "", "other", "true")
        activity.callPage("cacheLoginCredentials", "eve@bank.example", " ", "true")
        assertEquals("", activity.callPage("getSavedLoginCredentials"))
        unlock()

        val saved = JSONObject(activity.callPage("getSavedLoginCredentials") as String)
        assertEquals("ada@bank.example", saved.getString("email"))
        assertEquals("s3cret", saved.getString("password"))
        assertTrue(saved.getBoolean("rememberMe"))
        assertTrue(saved.has("cachedAt"))
        val stored = app.getSharedPreferences("tordavex_secure_browser_storage", 0).all.values
        // Neither the password nor the start of the email may appear in the raw preference values.
        assertFalse(stored.any { "s3cret" in it.toString() || "ada@" in it.toString() })
        activity.webView().loadUrl("https://other.example/")
        // A page on another host gets an empty string; the app's own page is loaded back before
        // clearing.
        assertEquals("", activity.callPage("getSavedLoginCredentials"))
        activity.webView().loadUrl("https://app.tordavex.example/profile")

        activity.callPage("clearSavedLoginCredentials")
        assertEquals("", activity.callPage("getSavedLoginCredentials"))
    }
}
