/*
 * Drives one full start of the app and prints, rather than asserts, what it sees. It reports the
 * loaded URL, the WebView user agent, whether the lock overlay shows before and after a biometric
 * unlock, and whether the update check raised a dialog.
 */
package com.tordavex.finance

import android.view.View
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import stubs.UpdateManifestServer

/**
 * The app's start in its host here (README): MainActivity from its launcher intent under
 * Robolectric, online, with the key-store stand-in, and stubs/app-update.json served by the
 * update-manifest stand-in. It prints what the screen holds, unlocks through the biometric
 * stand-in and prints the update check's answer.
 */
class AppStart : AppTest() {
    @Test
    fun start() = UpdateManifestServer(File("stubs/app-update.json")).use {
        val activity = launch()
        println("Loaded: ${shadowOf(activity.webView()).lastLoadedUrl}")
        println("User agent: ${activity.webView().settings.userAgentString}")
        println("Lock screen shown: ${activity.visibility(R.id.secureOverlay) == View.VISIBLE}")
        unlock()
        println("Lock screen shown after unlock: ${activity.visibility(R.id.secureOverlay) == View.VISIBLE}")
        println("Update dialog shown: ${awaitDialog() != null}")
    }
}
