/*
 * Checks the update prompt. A manifest naming a different version with an APK URL shows an Update
 * Available dialog whose positive button opens that URL. The same version, or an empty APK URL,
 * shows nothing.
 */
package com.tordavex.finance

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import stubs.UpdateManifestServer

class UpdateTest : AppTest() {
    /**
     * get: puts the annotation on the getter, where JUnit looks for public rules.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * A getter, because the folder's root exists only once the rule has run, which is after
     * construction.
     */
    private val manifest get() = File(folder.root, "app-update.json")

    @Test
    fun anotherVersionOffersUpdateNow() = UpdateManifestServer(manifest).use {
        manifest.writeText("""{"version": "2.1", "apk_url": "https://app.tordavex.example/tordavex-2.1.apk"}""")
        val activity = launch()
        unlock()

        val dialog = awaitDialog() as AlertDialog
        assertEquals("Update Available", dialog.title())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://app.tordavex.example/tordavex-2.1.apk"), started.data)
    }

    @Test
    fun sameVersionOrMissingApkUrlOffersNothing() = UpdateManifestServer(manifest).use {
        // 2.0 is the version that the user agent suffix reports.
        manifest.writeText("""{"version": "2.0", "apk_url": "https://app.tordavex.example/tordavex-2.0.apk"}""")
        launch()
        unlock()
        assertNull(awaitDialog())

        manifest.writeText("""{"version": "2.1", "apk_url": ""}""")
        launch()
        unlock()
        assertNull(awaitDialog())
    }
}
