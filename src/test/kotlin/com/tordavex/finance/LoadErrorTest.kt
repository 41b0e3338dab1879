/*
 * Checks the load-error screen. A main-frame failure hides the WebView behind an overlay with a
 * countdown, then reloads with a cache-busting parameter after three seconds. Sub-resource errors
 * are ignored, and a main-frame HTTP error shows the overlay once the page finishes. The retry
 * button reloads at once.
 */
package com.tordavex.finance

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoadErrorTest : AppTest() {
    @Test
    fun mainFrameErrorCountsDownAndRetries() {
        val activity = launch()
        val webView = activity.webView()
        // Only changes are recorded, so repeated writes of the same countdown text count once.
        val shown = mutableListOf<String>()
        activity.findViewById<TextView>(R.id.loadErrorRetryCountdown).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (shown.lastOrNull() != s.toString()) shown += s.toString()
            }
        })

        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://app.tordavex.example/"), null)
        assertEquals(View.VISIBLE, activity.visibility(R.id.loadErrorOverlay))
        assertEquals(View.VISIBLE, activity.visibility(R.id.loadErrorRetryStatus))
        // INVISIBLE rather than GONE, so the WebView keeps its layout space.
        assertEquals(View.INVISIBLE, activity.visibility(R.id.webView))

        // Four seconds covers the countdown 3, 2, 1 plus the retry; the parameter is joined with &
        // because the URL already has a query.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(4))
        assertEquals(listOf("Retrying in 3 seconds...", "Retrying in 2 seconds...", "Retrying in 1 second..."), shown)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("&app_cache_bust="))
        assertEquals(View.GONE, activity.visibility(R.id.loadErrorOverlay))
    }

    @Test
    fun onlyMainFrameErrorsShowTheScreenUntilTheRetryButton() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        client.onReceivedError(webView, request("https://app.tordavex.example/logo.png", mainFrame = false), null)
        assertEquals(View.GONE, activity.visibility(R.id.loadErrorOverlay))

        // A main-frame HTTP error followed by onPageFinished must show the overlay.
        client.onReceivedHttpError(webView, request("https://app.tordavex.example/"), null)
        client.onPageFinished(webView, "https://app.tordavex.example/")
        assertEquals(View.VISIBLE, activity.visibility(R.id.loadErrorOverlay))
        assertEquals(View.VISIBLE, activity.visibility(R.id.loadErrorRetryStatus))
        val urlBefore = shadowOf(webView).lastLoadedUrl
        activity.findViewById<View>(R.id.loadErrorRetryButton).performClick()
        // The button reloads at once with a fresh cache-bust value, so the URL differs from the
        // one before.
        assertTrue(shadowOf(webView).lastLoadedUrl != urlBefore && shadowOf(webView).lastLoadedUrl.contains("&app_cache_bust="))
        assertEquals(View.GONE, activity.visibility(R.id.loadErrorOverlay))
        assertEquals(View.VISIBLE, activity.visibility(R.id.webView))
    }
}
