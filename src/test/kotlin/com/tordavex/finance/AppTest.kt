/*
 * Shared base for the Robolectric tests. Each test gets the key-store provider added before it and
 * removed after it. It then calls launch or launchController, which set the network state, grant
 * permissions and start MainActivity from the package's launcher intent. Helpers drive the main
 * looper, complete biometric prompts, wait for dialogs and build page requests. Each helper idles
 * the looper, so work posted there has run before a test asserts.
 */
package com.tordavex.finance

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.security.Security
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStub

/** Starts MainActivity as Android does (launcher intent) with the key-store stand-in installed. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    private val connectivityManager get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * By default only notifications are granted; tests that need the camera pass their own list.
     */
    private val notificationsOnly = listOf(Manifest.permission.POST_NOTIFICATIONS)

    @Before
    fun installKeyStore() {
        Security.addProvider(AndroidKeyStoreStub())
    }

    @After
    fun removeKeyStore() {
        // Security's provider list is process-wide and addProvider ignores a name already present,
        // so removing it after every test lets the next test add a fresh one.
        Security.removeProvider("AndroidKeyStore")
    }

    protected fun launch(online: Boolean = true, grant: List<String> = notificationsOnly) = launchController(online, grant).get()

    protected fun launchController(online: Boolean = true, grant: List<String> = notificationsOnly): ActivityController<MainActivity> {
        setOnline(online)
        // Permissions are granted before setup so the activity holds them from its first lifecycle
        // call.
        shadowOf(app).grantPermissions(*grant.toTypedArray())
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup drives the activity through create, start and resume and makes it visible before
        // returning.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    protected fun setOnline(online: Boolean) {
        shadowOf(connectivityManager).setDefaultNetworkActive(online)
        // Online gives the active network Wi-Fi transport with internet, validated and
        // not-VCN-managed capabilities; offline only clears the default-network flag and leaves
        // earlier capabilities in place.
        if (online) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach(shadowOf(caps)::addCapability)
            shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, caps)
        }
        // Idling runs whatever the network change queued on the main looper before the caller
        // asserts.
        idle()
    }

    protected fun unlock() {
        // Completes whichever prompt session is current, so the prompt must already have been
        // opened.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until a dialog shows, for up to two seconds (the update check runs on a thread). */
    protected fun awaitDialog(): Dialog? {
        // Forty rounds of 50 ms make up the two seconds.
        repeat(40) {
            idle()
            ShadowDialog.getLatestDialog()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /**
     * !! fails the test at once if the dialog has no AppCompat title view.
     */
    protected fun Dialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text

    protected fun MainActivity.webView(): WebView = findViewById(R.id.webView)

    protected fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /** A page request as the WebView hands it to its WebViewClient. */
    protected fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
