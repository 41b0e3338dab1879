/*
 * Checks the offline screen and pull-to-refresh. The overlay follows the network state set through
 * setOnline. The retry button only shows a toast while offline and reloads with a cache-busting
 * URL once online. A refresh reloads only when online.
 */
package com.tordavex.finance

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class NetworkTest : AppTest() {
    @Test
    fun offlineScreenFollowsTheNetworkAndRetryReloads() {
        val activity = launch(online = false)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        assertEquals(View.VISIBLE, activity.visibility(R.id.offlineOverlay))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.webView))
        assertFalse(refresh.isEnabled)

        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals("No internet connection available.", ShadowToast.getTextOfLatestToast())

        // Coming online hides the overlay without pressing retry.
        setOnline(true)
        assertEquals(View.GONE, activity.visibility(R.id.offlineOverlay))
        assertEquals(View.VISIBLE, activity.visibility(R.id.webView))
        assertTrue(refresh.isEnabled)

        activity.findViewById<View>(R.id.retryButton).performClick()
        val url = shadowOf(activity.webView()).lastLoadedUrl
        // The retry URL keeps app_webview=1 first and adds app_cache_bust after it.
        assertTrue(url, url.startsWith("${activity.getString(R.string.app_url)}?app_webview=1&app_cache_bust="))

        setOnline(false)
        assertEquals(View.VISIBLE, activity.visibility(R.id.offlineOverlay))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.webView))
    }

    @Test
    fun pullToRefreshReloadsOnlyWhenOnline() {
        val activity = launch()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The refresh listener has no public getter, so it is read from the private mListener
        // field.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener

        listener.onRefresh()
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)

        setOnline(false)
        // Setting refreshing first shows that an offline refresh stops the spinner, skips the
        // reload and shows the overlay.
        refresh.isRefreshing = true
        listener.onRefresh()
        assertFalse(refresh.isRefreshing)
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
        assertEquals(View.VISIBLE, activity.visibility(R.id.offlineOverlay))
    }
}
