/*
 * Checks how the page's navigation, permission and download requests are handled. Non-web schemes
 * leave the app as ACTION_VIEW, and web links stay in the WebView. Only the app's own origin gets
 * the camera, and only while the app holds camera permission. Downloads are handed to
 * DownloadManager.
 */
package com.tordavex.finance

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.PermissionRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PageTest : AppTest() {
    @Test
    fun outsideSchemesOpenOutsideAndWebLinksStay() {
        val activity = launch()
        val client = shadowOf(activity.webView()).webViewClient

        // Each scheme must be overridden and started as ACTION_VIEW with the same URI;
        // nextStartedActivity takes each intent off the queue, so the null check below sees only
        // new ones.
        for (url in listOf("mailto:help@tordavex.example", "tel:+15550100", "sms:+15550100", "whatsapp://send?text=hi", "geo:0,0?q=bank")) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView(), request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("https://app.tordavex.example/cards")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Records whether the chrome client called grant or deny; origin defaults to the app's page.
     */
    private class PageRequest(private val wanted: Array<String>, private val origin: String = "https://app.tordavex.example/") : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun appPageGetsTheCameraOnlyWithCameraPermission() {
        val activity = launch()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val video = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

        val withoutPermission = PageRequest(video).also(chrome::onPermissionRequest)
        assertTrue(withoutPermission.denied)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val withPermission = PageRequest(video).also(chrome::onPermissionRequest)
        assertArrayEquals(video, withPermission.granted)
        // Another origin is denied even with the permission held, and audio is denied for the
        // app's own origin too.
        assertTrue(PageRequest(video, "https://other.example/").also(chrome::onPermissionRequest).denied)
        val microphone = PageRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)).also(chrome::onPermissionRequest)
        assertTrue(microphone.denied)
    }

    @Test
    fun downloadsGoToDownloadManager() {
        val activity = launch()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(activity.webView()).downloadListener

        // With a null content disposition and an empty MIME type, the type is expected from the
        // .pdf name, the title from the last path segment, and the page's user agent is sent as a
        // header.
        listener.onDownloadStart("https://app.tordavex.example/statements/march.pdf", "PageAgent/1", null, "", 2048)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("march.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "PageAgent/1" })
        // The file goes under the public Downloads directory with the same name.
        assertTrue(request.destination.path!!.endsWith("${Environment.DIRECTORY_DOWNLOADS}/march.pdf"))
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())

        // An empty URL is dropped, so the request count stays at one.
        listener.onDownloadStart("", "PageAgent/1", null, "application/pdf", 0)
        assertEquals(1, downloads.requestCount)
    }
}
