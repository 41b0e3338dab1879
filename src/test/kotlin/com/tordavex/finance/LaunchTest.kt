/*
 * Checks what a normal launch sets up. Screenshots are blocked through FLAG_SECURE, and JavaScript
 * and DOM storage are on. The user agent carries the app's suffix, the configured URL is loaded
 * with app_webview=1, and the lock overlay shows.
 */
package com.tordavex.finance

import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun launchLoadsAppUrlSecurelyBehindTheLock() {
        val activity = launch()
        val webView = activity.webView()

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" TordavexFinanceAndroidApp/2.0"))
        assertEquals("${activity.getString(R.string.app_url)}?app_webview=1", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.visibility(R.id.secureOverlay))
    }
}
