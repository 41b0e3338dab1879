/*
 * Hosts the app's web front end in a full-screen WebView behind a biometric or device-credential
 * lock, and adds native features the page reaches through a JavaScript bridge: notifications,
 * biometric checks, credential storage, file uploads, camera capture and downloads. Connectivity
 * callbacks, WebView load callbacks and a one-second retry countdown all end in updateUiState.
 * That method derives which overlay is visible from the online check and the shared flags
 * pageLoadFailed, autoRetryScheduled and isUnlocked. Uploads flow from onShowFileChooser through
 * an optional camera-permission request to a chooser or camera intent, and the result returns
 * through the stored filePathCallback. Bridge methods arrive off the UI thread and post their work
 * to it.
 */
package com.tordavex.finance

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import org.json.JSONObject

/**
 * Every flag below is read and written only on the UI thread; callbacks from other threads reach
 * them through runOnUiThread, the main-looper handler or the main executor.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The same id is used to create the channel and to post notifications, so the two must stay
     * equal or notifications on Android O and later have no channel to go to.
     */
    private val bankNotificationChannelId = "tordavex_banking_alerts"
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var offlineOverlay: View
    private lateinit var loadErrorOverlay: View
    private lateinit var loadErrorRetryStatus: View
    private lateinit var loadErrorRetryCountdown: TextView
    private lateinit var secureOverlay: View
    private lateinit var retryButton: MaterialButton
    private lateinit var loadErrorRetryButton: MaterialButton
    private lateinit var unlockButton: MaterialButton
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * The main executor is passed to both BiometricPrompt instances, so their callbacks run on the
     * UI thread and can touch views directly.
     */
    private lateinit var mainExecutor: Executor
    /**
     * Encrypted store that holds a single key, login_credentials, which the bridge writes, reads
     * and removes.
     */
    private lateinit var securePreferences: SharedPreferences

    /**
     * Set only by main-frame load errors. It is cleared by retryWebLoad, by the idle reset and by
     * updateUiState when the device goes offline. While it is true the WebView is hidden and the
     * error overlay is shown instead.
     */
    private var pageLoadFailed = false
    /**
     * Becomes true only in unlockApp and false again only after a 30-minute idle period. It
     * controls the secure overlay, the back behaviour and whether saved credentials are handed to
     * the page.
     */
    private var isUnlocked = false
    /**
     * Set when onResume performs an idle reset and cleared on the next ordinary resume, so the
     * reset branch runs at most once for a given long pause.
     */
    private var idleResetHandled = false
    /**
     * Wall-clock time of the last onPause. A value of 0 means the activity has never been paused,
     * which turns the idle check off on the first resume.
     */
    private var lastBackgroundedAt = 0L
    private var lastBackPressAt = 0L
    private var splashFadeCompleted = false
    /**
     * The WebView waits on this callback until it receives a value. Every upload path answers it,
     * with null on cancel, and then clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content Uri of the temp file the camera is told to write into. It becomes the upload result
     * when the returned intent carries no Uri of its own.
     */
    private var cameraOutputUri: Uri? = null
    /**
     * Holds the chooser request while the runtime camera-permission dialog is open, so the request
     * can be resumed when the result arrives.
     */
    private var pendingFileChooserParams: FileChooserParams? = null
    /**
     * Bound to the main looper, so the countdown runnable updates views on the UI thread.
     */
    private val autoRetryHandler = Handler(Looper.getMainLooper())
    private var autoRetryScheduled = false
    private var autoRetryCountdownSeconds = 0
    private var autoRetryPulseAnimator: ObjectAnimator? = null

    /**
     * Ticks once per second after scheduleAutoRetry sets the counter to 3. The first tick moves it
     * 3→2, the second 2→1, and the third sees 1 and reloads. The page therefore reloads about
     * three seconds after the failure, with the label showing 3, 2, 1 along the way.
     */
    private val autoRetryCountdownRunnable = object : Runnable {
        override fun run() {
            // Stops without reloading if the page has recovered or the device has gone offline. In
            // the offline case the offline overlay takes over instead.
            if (!pageLoadFailed || !isOnline()) {
                autoRetryScheduled = false
                autoRetryCountdownSeconds = 0
                updateUiState()
                return
            }

            if (autoRetryCountdownSeconds <= 1) {
                autoRetryScheduled = false
                autoRetryCountdownSeconds = 0
                updateUiState()
                retryWebLoad(forceRefresh = true)
                return
            }

            // The runnable reposts itself, so only one tick is ever pending. retryWebLoad and
            // onDestroy cancel it by clearing the handler.
            autoRetryCountdownSeconds -= 1
            updateUiState()
            autoRetryHandler.postDelayed(this, 1000)
        }
    }

    /**
     * All three launchers are assigned in onCreate, because activity-result launchers must be
     * registered before the activity reaches STARTED.
     */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>

    /**
     * These callbacks can arrive on a connectivity thread, so each one only posts a UI recompute.
     * isOnline re-reads the current network itself, so the Network argument is not needed.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                updateUiState()
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread {
                updateUiState()
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            runOnUiThread {
                updateUiState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate. The exit listener takes over
        // removal of the splash view.
        installSplashScreen().setOnExitAnimationListener { splashScreenView ->
            animateSplashExit(splashScreenView)
        }
        // Switches from the splash theme to the app theme before the layout is inflated.
        setTheme(R.style.Theme_TordavexFinanceAndroidApp)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )

        mainExecutor = ContextCompat.getMainExecutor(this)
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        // Created before configureWebView adds the bridge, so cacheLoginCredentials can never run
        // against an uninitialised store.
        securePreferences = createSecurePreferences()

        // The result is ignored because showBankNotification checks the permission again each time
        // it posts.
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) {}

        // Resumes an upload that was paused for the camera permission, reusing the same
        // direct-camera-or-chooser decision as onShowFileChooser.
        cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            val pendingParams = pendingFileChooserParams
            // Cleared before branching, so showCameraPermissionFallback gets the params through
            // its argument rather than through this field.
            pendingFileChooserParams = null

            if (granted && pendingParams != null) {
                val acceptTypes = resolveAcceptTypes(pendingParams)
                if (shouldOpenCameraDirectly(pendingParams, acceptTypes)) {
                    launchDirectCameraCapture(pendingParams)
                } else {
                    launchFileChooser(pendingParams)
                }
            } else if (!granted) {
                showCameraPermissionFallback(pendingParams)
            }
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        webView = findViewById(R.id.webView)
        offlineOverlay = findViewById(R.id.offlineOverlay)
        loadErrorOverlay = findViewById(R.id.loadErrorOverlay)
        loadErrorRetryStatus = findViewById(R.id.loadErrorRetryStatus)
        loadErrorRetryCountdown = findViewById(R.id.loadErrorRetryCountdown)
        secureOverlay = findViewById(R.id.secureOverlay)
        retryButton = findViewById(R.id.retryButton)
        loadErrorRetryButton = findViewById(R.id.loadErrorRetryButton)
        unlockButton = findViewById(R.id.unlockButton)

        // Both retry buttons force a reload from the base URL and then offer the unlock prompt,
        // which skips itself if the app is already unlocked.
        retryButton.setOnClickListener {
            if (isOnline()) {
                retryWebLoad(forceRefresh = true)
                maybePromptUnlock()
            } else {
                Toast.makeText(this, "No internet connection available.", Toast.LENGTH_SHORT).show()
            }
        }
        loadErrorRetryButton.setOnClickListener {
            if (isOnline()) {
                retryWebLoad(forceRefresh = true)
                maybePromptUnlock()
            } else {
                Toast.makeText(this, "No internet connection available.", Toast.LENGTH_SHORT).show()
            }
        }

        // force = true shows the prompt even when isUnlocked is already set.
        unlockButton.setOnClickListener {
            maybePromptUnlock(force = true)
        }

        // Handles results for both the chooser and the direct camera intent. Each path hands the
        // pending upload callback its value and clears cameraOutputUri.
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val callback = filePathCallback
            filePathCallback = null

            // With no pending callback the page is no longer waiting, so only the camera Uri is
            // dropped.
            if (callback == null) {
                cameraOutputUri = null
                return@registerForActivityResult
            }

            // A cancel answers null, which lets the page's file input be used again.
            if (result.resultCode != Activity.RESULT_OK) {
                callback.onReceiveValue(null)
                cameraOutputUri = null
                return@registerForActivityResult
            }

            val selectedUris = mutableListOf<Uri>()
            // A multi-select returns its items in clipData, while a single pick returns them in
            // data.
            val clipData = result.data?.clipData
            if (clipData != null) {
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index)?.uri?.let(selectedUris::add)
                }
            } else {
                result.data?.data?.let(selectedUris::add)
            }

            // A camera capture written to EXTRA_OUTPUT usually comes back with no Uri in the
            // intent, so the file created beforehand stands in as the result.
            if (selectedUris.isEmpty() && cameraOutputUri != null) {
                selectedUris += cameraOutputUri!!
            }

            // An empty selection is sent as null, which the WebView treats the same as a cancel.
            callback.onReceiveValue(selectedUris.toTypedArray().takeIf { it.isNotEmpty() })
            cameraOutputUri = null
        }

        // The WebView clients and bridge are installed before the first load. The UI state is
        // computed before loading so the right overlay shows at once, and the unlock prompt comes
        // last.
        configureWebView()
        configureRefresh()
        configureBackNavigation()
        registerNetworkCallback()
        createNotificationChannel()
        requestNotificationPermissionIfNeeded()
        updateUiState()
        loadOrReload()
        maybePromptUnlock()
    }

    override fun onDestroy() {
        // Drops any pending countdown tick so it cannot fire against a destroyed activity.
        autoRetryHandler.removeCallbacksAndMessages(null)
        stopAutoRetryPulse()
        super.onDestroy()
        // Unregistering a callback that never registered throws, and registration failures are
        // swallowed in registerNetworkCallback.
        runCatching {
            // Ignore callback cleanup errors during teardown.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }

    /**
     * May be invoked more than once. Only the first call animates; any later call removes the
     * splash immediately.
     */
    private fun animateSplashExit(splashScreenView: SplashScreenViewProvider) {
        if (splashFadeCompleted) {
            splashScreenView.remove()
            return
        }

        splashFadeCompleted = true
        splashScreenView.view
            .apply {
                // The splash starts at 96% scale and 95% opacity, then grows to 103% while fading
                // to zero over 240 ms.
                scaleX = 0.96f
                scaleY = 0.96f
                alpha = 0.95f
            }
            .animate()
            .alpha(0f)
            .scaleX(1.03f)
            .scaleY(1.03f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(240)
            .withEndAction {
                splashScreenView.remove()
            }
            .start()
    }

    override fun onPause() {
        super.onPause()
        lastBackgroundedAt = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        // Example: paused at time T and resumed at T plus 31 minutes gives 1,860,000 ms, which is
        // at least 30·60·1000 = 1,800,000, so the session locks and reloads.
        val idleForMillis = System.currentTimeMillis() - lastBackgroundedAt
        if (lastBackgroundedAt > 0L && idleForMillis >= 30 * 60 * 1000L && !idleResetHandled) {
            idleResetHandled = true
            isUnlocked = false
            pageLoadFailed = false
            // Discards any in-flight load. A forced load then opens the base URL with a
            // cache-busting parameter instead of resuming the page that was open.
            webView.stopLoading()
            if (isOnline()) {
                retryWebLoad(forceRefresh = true)
            }
            updateUiState()
            maybePromptUnlock(force = true)
            return
        }

        // An ordinary resume re-arms the idle check and refreshes the UI, since connectivity may
        // have changed while the app was paused.
        idleResetHandled = false
        updateUiState()
    }

    private fun configureRefresh() {
        swipeRefreshLayout.setColorSchemeResources(
            R.color.brand_primary,
            R.color.brand_primary_dark,
            R.color.brand_accent,
        )
        // A pull reloads the current page. onPageFinished or an error callback later stops the
        // spinner; when offline, the spinner is stopped here instead.
        swipeRefreshLayout.setOnRefreshListener {
            if (isOnline()) {
                webView.reload()
            } else {
                swipeRefreshLayout.isRefreshing = false
                updateUiState()
            }
        }
    }

    private fun configureWebView() {
        // Cookies, third-party cookies included, are accepted so the web app's session persists
        // inside the WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        val settings = webView.settings
        // JavaScript and DOM storage are required by the web app and by the TordavexApp bridge.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mediaPlaybackRequiresUserGesture = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.allowContentAccess = true
        settings.allowFileAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Appends an app marker to the stock user agent. downloadFile also uses this string when
        // the WebView supplies none.
        settings.userAgentString = "${settings.userAgentString} TordavexFinanceAndroidApp/2.0"

        webView.webViewClient = object : WebViewClient() {
            // The String overload serves older API levels and the request overload serves newer
            // ones. Both route through handleCustomScheme, where false means the WebView loads the
            // URL itself.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?,
            ): Boolean {
                return handleCustomScheme(url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                return handleCustomScheme(request?.url?.toString())
            }

            // Also fires after a failed load, so the retry state is cleared only when no failure
            // has been recorded.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (!pageLoadFailed) {
                    autoRetryScheduled = false
                    autoRetryCountdownSeconds = 0
                    stopAutoRetryPulse()
                }
                swipeRefreshLayout.isRefreshing = false
                updateUiState()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                // An HTTP error status on the main document counts as a page failure, while errors
                // on subresources are ignored.
                if (request?.isForMainFrame == true) {
                    pageLoadFailed = true
                    scheduleAutoRetry()
                    swipeRefreshLayout.isRefreshing = false
                    updateUiState()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Only main-frame network errors mark the page as failed, but the spinner is reset
                // and the UI recomputed for subresource errors as well.
                if (request?.isForMainFrame == true) {
                    pageLoadFailed = true
                    scheduleAutoRetry()
                }
                swipeRefreshLayout.isRefreshing = false
                updateUiState()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Only one upload can be pending, so any earlier callback is answered with null before
            // the new one is stored. Returning true tells the WebView the app now owns the
            // callback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                val acceptTypes = resolveAcceptTypes(fileChooserParams)
                val directCameraFlow = shouldOpenCameraDirectly(fileChooserParams, acceptTypes)

                if (needsCameraPermission(fileChooserParams) &&
                    checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ) {
                    pendingFileChooserParams = fileChooserParams
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                } else if (directCameraFlow) {
                    launchDirectCameraCapture(fileChooserParams)
                } else {
                    launchFileChooser(fileChooserParams)
                }
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Handles page media requests such as getUserMedia. A null resource list is
                    // treated as empty, which ends in deny.
                    val requestedResources = request.resources ?: emptyArray()
                    val wantsCamera = requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    val allowedResources = mutableListOf<String>()

                    if (wantsCamera) {
                        // VIDEO_CAPTURE is the only resource ever granted, only to the app's origin and with camera permission
                        allowedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    }

                    if (allowedResources.isNotEmpty() && isAppOrigin(request.origin?.toString()) &&
                        (wantsCamera &&
                            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        request.grant(allowedResources.toTypedArray())
                        return@runOnUiThread
                    }

                    // Every other resource, and any request from another origin or made without
                    // the runtime permission, is denied.
                    request.deny()
                }
            }
        }

        // Bridge methods are called on a WebView background thread, not the UI thread, which is
        // why each one posts its work with runOnUiThread or a FutureTask.
        webView.addJavascriptInterface(WebAppBridge(), "TordavexApp")

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            downloadFile(url, userAgent, contentDisposition, mimeType)
        }
    }

    /**
     * Channels exist only from Android O. Creating one with an existing id again does not reset
     * the importance the user has set.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(
            bankNotificationChannelId,
            "Tordavex Finance Alerts",
            importance,
        ).apply {
            description = "Banking alerts, transaction updates, and login notifications."
            enableVibration(true)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Listens only to networks with internet capability. If registration fails, the UI refreshes
     * only from lifecycle, load and button events.
     */
    private fun registerNetworkCallback() {
        runCatching {
            // Registration failures are ignored.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    /**
     * The single place that sets overlay and WebView visibility. Offline wins over everything: it
     * clears failure and retry state, shows the offline overlay and disables pull-to-refresh.
     * Online, the error overlay follows pageLoadFailed, the countdown follows autoRetryScheduled,
     * and the secure overlay covers the page while locked.
     */
    private fun updateUiState() {
        val online = isOnline()
        if (!online) {
            pageLoadFailed = false
            autoRetryScheduled = false
            autoRetryCountdownSeconds = 0
            stopAutoRetryPulse()
            offlineOverlay.visibility = View.VISIBLE
            loadErrorOverlay.visibility = View.GONE
            loadErrorRetryStatus.visibility = View.GONE
            secureOverlay.visibility = View.GONE
            // INVISIBLE rather than GONE keeps the WebView laid out with its page intact beneath
            // the overlays.
            webView.visibility = View.INVISIBLE
            swipeRefreshLayout.isRefreshing = false
            swipeRefreshLayout.isEnabled = false
            return
        }

        offlineOverlay.visibility = View.GONE
        swipeRefreshLayout.isEnabled = true

        loadErrorOverlay.visibility = if (pageLoadFailed) View.VISIBLE else View.GONE
        loadErrorRetryStatus.visibility = if (pageLoadFailed && autoRetryScheduled) View.VISIBLE else View.GONE
        if (pageLoadFailed && autoRetryScheduled) {
            // Singular wording for 1, plural for any other count, including 2 and 3.
            val countdownText = if (autoRetryCountdownSeconds == 1) {
                "Retrying in 1 second..."
            } else {
                "Retrying in $autoRetryCountdownSeconds seconds..."
            }
            loadErrorRetryCountdown.text = countdownText
            // updateUiState runs on every tick, and startAutoRetryPulse returns early when the
            // animator is already running, so the pulse never restarts mid-cycle.
            startAutoRetryPulse()
        } else {
            stopAutoRetryPulse()
        }
        webView.visibility = if (pageLoadFailed) View.INVISIBLE else View.VISIBLE
        // The secure overlay steps aside while the error overlay is showing so its retry button
        // stays usable, and it covers the page whenever the app is locked.
        secureOverlay.visibility = if (pageLoadFailed || isUnlocked) View.GONE else View.VISIBLE
        if (pageLoadFailed) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Reloads the current page if one is loaded, and otherwise opens the base URL without a
     * cache-bust parameter.
     */
    private fun loadOrReload() {
        retryWebLoad(forceRefresh = false)
    }

    /**
     * Clears the failure and cancels any countdown before loading, so an error from this new load
     * can schedule a fresh retry.
     */
    private fun retryWebLoad(forceRefresh: Boolean) {
        pageLoadFailed = false
        autoRetryScheduled = false
        autoRetryCountdownSeconds = 0
        autoRetryHandler.removeCallbacksAndMessages(null)
        stopAutoRetryPulse()

        val currentUrl = webView.url
        // Example: for a base URL with no query string, a forced load opens
        // base?app_webview=1&app_cache_bust=<current millis>.
        if (currentUrl.isNullOrBlank() || forceRefresh) {
            val appUrl = getString(R.string.app_url)
            webView.loadUrl(buildAppUrl(appUrl, forceRefresh))
        } else {
            webView.reload()
        }

        updateUiState()
    }

    private fun scheduleAutoRetry() {
        // One load can report several main-frame errors, for example an HTTP error and then a
        // network error. The guard stops each later report from restarting the countdown.
        if (autoRetryScheduled) return
        autoRetryScheduled = true
        autoRetryCountdownSeconds = 3
        updateUiState()
        autoRetryHandler.postDelayed(autoRetryCountdownRunnable, 1000)
    }

    private fun startAutoRetryPulse() {
        // Called on every countdown tick through updateUiState, so it only creates an animator
        // when none is running.
        if (autoRetryPulseAnimator?.isStarted == true) return

        // Fades the countdown text between full and 60% opacity, 850 ms in each direction,
        // repeating until it is cancelled.
        autoRetryPulseAnimator = ObjectAnimator.ofFloat(
            loadErrorRetryCountdown,
            View.ALPHA,
            1f,
            0.6f,
        ).apply {
            duration = 850
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    private fun stopAutoRetryPulse() {
        autoRetryPulseAnimator?.cancel()
        autoRetryPulseAnimator = null
        // The guard covers any call made before the views have been looked up. Resetting alpha
        // means the text is not left half-faded.
        if (::loadErrorRetryCountdown.isInitialized) {
            loadErrorRetryCountdown.alpha = 1f
        }
    }

    private fun maybePromptUnlock(force: Boolean = false) {
        // When offline there is nothing to unlock into, so the method only refreshes the overlays.
        if (!isOnline()) {
            updateUiState()
            return
        }

        if (isUnlocked && !force) {
            updateUiState()
            return
        }

        showBiometricPrompt()
    }

    private fun showBiometricPrompt() {
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Tordavex Finance")
            .setSubtitle("Use fingerprint, face ID, or your device PIN/pattern to continue")

        // From Android R, strong biometrics or the device credential are allowed; earlier versions
        // use the device-credential flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            promptInfoBuilder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
        } else {
            promptInfoBuilder.setDeviceCredentialAllowed(true)
        }

        val promptInfo = promptInfoBuilder.build()

        val biometricPrompt = BiometricPrompt(
            this,
            mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult,
                ) {
                    super.onAuthenticationSucceeded(result)
                    // Success is the only path that unlocks. A failure or cancel leaves the secure
                    // overlay up, and the unlock button can open the prompt again.
                    unlockApp()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        Toast.makeText(
                            this@MainActivity,
                            "Authentication required to access the banking app.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            },
        )

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Same prompt setup as the unlock prompt, but the result goes to the page instead of unlocking
     * the app. An action of "login" gets sign-in wording and any other value gets transfer
     * wording.
     */
    private fun showBiometricPromptForWebAction(action: String) {
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Tordavex Finance Verification")
            .setSubtitle(
                if (action == "login") {
                    "Use fingerprint, face ID, or your device PIN/pattern to sign in"
                } else {
                    "Use fingerprint, face ID, or your device PIN/pattern to confirm the transfer"
                },
            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            promptInfoBuilder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
        } else {
            promptInfoBuilder.setDeviceCredentialAllowed(true)
        }

        val promptInfo = promptInfoBuilder.build()
        val biometricPrompt = BiometricPrompt(
            this,
            mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // The page receives the action it asked about together with the outcome, so it
                    // can tell concurrent requests apart.
                    dispatchWebAuthResult(action, true, "Biometric authentication succeeded.")
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        dispatchWebAuthResult(action, false, "Biometric authentication was cancelled.")
                    } else {
                        // Other errors pass the system's own error text through to the page.
                        dispatchWebAuthResult(action, false, errString.toString())
                    }
                }
            },
        )

        biometricPrompt.authenticate(promptInfo)
    }

    private fun authenticateWebAction(action: String) {
        // When offline, the page gets an immediate failure event and no prompt is shown.
        if (!isOnline()) {
            dispatchWebAuthResult(
                action = action,
                success = false,
                message = "No internet connection is available right now.",
            )
            return
        }

        showBiometricPromptForWebAction(action)
    }

    private fun dispatchWebAuthResult(action: String, success: Boolean, message: String) {
        // Building the payload with JSONObject escapes the strings, so the result can be inserted
        // as an object literal in the script. The page receives detail.action, detail.success and
        // detail.message on a custom window event.
        val payload = JSONObject().apply {
            put("action", action)
            put("success", success)
            put("message", message)
        }.toString()

        // evaluateJavascript has to run on the UI thread. The isInitialized guard covers a call
        // made before onCreate has found the WebView.
        runOnUiThread {
            if (::webView.isInitialized) {
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('tordavex-biometric-result', { detail: $payload }));",
                    null,
                )
            }
        }
    }

    private fun createSecurePreferences(): SharedPreferences {
        // The master key is an AES-256-GCM key held by the Android Keystore. Preference names are
        // encrypted with deterministic AES-256-SIV so lookups still work, and values with
        // AES-256-GCM.
        val masterKey = MasterKey.Builder(this)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            this,
            "tordavex_secure_browser_storage",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun unlockApp() {
        isUnlocked = true
        secureOverlay.visibility = View.GONE
        updateUiState()
        // The update check runs on every successful unlock, including the one after an idle reset.
        checkForAppUpdate()
    }

    private fun showBankNotification(
        title: String,
        message: String,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        // CLEAR_TOP together with SINGLE_TOP brings back the running activity instead of stacking
        // a new one when the notification is tapped.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            title.hashCode(),
            intent,
            PendingIntentFlags.compat(),
        )

        val notification = NotificationCompat.Builder(this, bankNotificationChannelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.tordavex_bank_logo))
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        NotificationManagerCompat.from(this).notify(title.hashCode(), notification)
    }

    private fun checkForAppUpdate() {
        // A blank manifest URL turns the update check off.
        val manifestUrl = getString(R.string.app_update_manifest_url).trim()
        if (manifestUrl.isBlank()) return

        val currentVersion = runCatching {
            // A missing versionName becomes an empty string, which compares as version 0.
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        }.getOrDefault("")

        // The network call runs on a plain background thread. runCatching swallows any connection,
        // HTTP or JSON failure, and nothing is shown in that case.
        Thread {
            runCatching {
                val connection = URL(manifestUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 6000
                connection.readTimeout = 6000
                connection.requestMethod = "GET"
                val response = try {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }

                val json = JSONObject(response)
                val remoteVersion = json.optString("version", "").trim()
                val apkUrl = json.optString("apk_url", "").trim()
                if (remoteVersion.isBlank() || apkUrl.isBlank()) return@runCatching
                // Each dot-separated segment is reduced to its leading digits, so "3-rc" becomes 3
                // and a segment without digits becomes 0.
                val (remoteParts, currentParts) = listOf(remoteVersion, currentVersion).map { version ->
                    version.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
                }
                // Segments are compared left to right, and missing trailing segments count as 0.
                // Example: remote parts [1, 10] against current [1, 9, 4] compare as 0 and then
                // +1, so the first non-zero result is 1 and the remote is newer. Equal lists give
                // no non-zero result, which means not newer.
                val remoteIsNewer = (0 until maxOf(remoteParts.size, currentParts.size))
                    .map { remoteParts.getOrElse(it) { 0 }.compareTo(currentParts.getOrElse(it) { 0 }) }
                    .firstOrNull { it != 0 } == 1
                if (!remoteIsNewer) return@runCatching

                // Dialogs must be built on the UI thread, so the prompt is posted there from the
                // worker.
                runOnUiThread {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Update Available")
                        .setMessage("A newer version of Tordavex Finance is available. Update now for the latest security and banking improvements.")
                        .setPositiveButton("Update Now") { _, _ ->
                            runCatching {
                                // Opens apk_url with whatever app handles ACTION_VIEW for it. If
                                // nothing can handle it, the failure is ignored.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                            }
                        }
                        .setNegativeButton("Later", null)
                        .show()
                }
            }
        }.start()
    }

    private fun launchFileChooser(fileChooserParams: FileChooserParams) {
        val mimeTypes = resolveAcceptTypes(fileChooserParams).ifEmpty { listOf("*/*") }
        val primaryMime = mimeTypes.firstOrNull() ?: "*/*"

        val documentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = primaryMime
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }

        val cameraIntents = mutableListOf<Intent>()
        val prefersImageCapture = mimeTypes.any { it.startsWith("image/") || it == "*/*" }
        if (prefersImageCapture) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (captureIntent.resolveActivity(packageManager) != null) {
                cameraOutputUri = createCameraImageUri()
                if (cameraOutputUri != null) {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri)
                    // The camera app needs both read and write grants on the FileProvider Uri in
                    // order to save the photo into it.
                    captureIntent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                    cameraIntents += captureIntent
                }
            }
        }

        // The document picker is the chooser's main target, and the camera capture appears as an
        // extra initial option.
        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, documentIntent)
            if (cameraIntents.isNotEmpty()) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
            }
        }

        fileChooserLauncher.launch(chooserIntent)
    }

    /**
     * Falls back to the ordinary chooser when no camera app can handle the intent or the temp file
     * cannot be created.
     */
    private fun launchDirectCameraCapture(fileChooserParams: FileChooserParams) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (captureIntent.resolveActivity(packageManager) == null) {
            launchFileChooser(fileChooserParams)
            return
        }

        cameraOutputUri = createCameraImageUri()
        if (cameraOutputUri == null) {
            launchFileChooser(fileChooserParams)
            return
        }

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri)
        captureIntent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        fileChooserLauncher.launch(captureIntent)
    }

    private fun showCameraPermissionFallback(fileChooserParams: FileChooserParams?) {
        // Prefers the params passed in, then any that are still pending, and clears the field in
        // either case.
        val paramsForFallback = fileChooserParams ?: pendingFileChooserParams
        pendingFileChooserParams = null

        MaterialAlertDialogBuilder(this)
            .setTitle("Camera access needed")
            .setMessage("To take a photo for verification, allow camera access. You can still continue with a file from your gallery.")
            .setPositiveButton("Use Gallery") { _, _ ->
                if (paramsForFallback != null) {
                    launchFileChooser(paramsForFallback)
                } else {
                    // Without params nothing can be reopened, so the upload is answered with null.
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                    cameraOutputUri = null
                }
            }
            .setNeutralButton("Open Settings") { _, _ ->
                runCatching {
                    val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(settingsIntent)
                }
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .setOnCancelListener {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
                cameraOutputUri = null
            }
            .show()
    }

    /**
     * Blank entries such as an empty string are dropped, so a missing accept attribute gives an
     * empty list.
     */
    private fun resolveAcceptTypes(fileChooserParams: FileChooserParams): List<String> {
        return fileChooserParams.acceptTypes
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    private fun shouldOpenCameraDirectly(
        fileChooserParams: FileChooserParams,
        acceptTypes: List<String>,
    ): Boolean {
        // Direct camera capture only when the page requests capture
        if (!fileChooserParams.isCaptureEnabled) {
            return false
        }

        // If no accept types specified and capture is enabled, assume image capture
        if (acceptTypes.isEmpty()) {
            return true
        }

        // Matching is case-insensitive. A type such as "IMAGE/JPEG" matches, as does any type
        // containing "camera".
        return acceptTypes.any { type ->
            val normalized = type.lowercase(Locale.ROOT)
            normalized.startsWith("image/") || normalized == "*/*" || normalized.contains("camera")
        }
    }

    /**
     * Uses the same type test as shouldOpenCameraDirectly but ignores the capture flag. An empty
     * accept list gives false here.
     */
    private fun needsCameraPermission(fileChooserParams: FileChooserParams): Boolean {
        return resolveAcceptTypes(fileChooserParams).any { type ->
            val normalized = type.trim().lowercase(Locale.ROOT)
            normalized.startsWith("image/") || normalized == "*/*" || normalized.contains("camera")
        }
    }

    /**
     * Creates a uniquely named .jpg in the app cache and exposes it through the FileProvider
     * registered under "<package>.fileprovider". Any failure returns null, and callers then fall
     * back to the chooser.
     */
    private fun createCameraImageUri(): Uri? {
        return runCatching {
            val cacheImage = File.createTempFile(
                "tordavex_capture_",
                ".jpg",
                cacheDir,
            )
            FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                cacheImage,
            )
        }.getOrNull()
    }

    private fun downloadFile(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // A blank URL is ignored without any feedback.
        if (url.isBlank()) return

        runCatching {
            // guessFileName combines the URL, the Content-Disposition header and the MIME type to
            // choose the saved name.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(fileName)
                setDescription("Downloading from Tordavex Finance")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
                setMimeType(
                    mimeType?.takeIf { it.isNotBlank() }
                        ?: fileName.substringAfterLast('.', "").lowercase(Locale.ROOT).let { extension ->
                            when (extension) {
                                "pdf" -> "application/pdf"
                                "png" -> "image/png"
                                "jpg", "jpeg" -> "image/jpeg"
                                "webp" -> "image/webp"
                                else -> "*/*"
                            }
                        },
                )
                // The file is saved in the shared Downloads folder under the guessed name.
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName,
                )
            }
            val downloadManager = getSystemService(DownloadManager::class.java)
            downloadManager.enqueue(request)
            Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show()
        }.onFailure {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }

    /**
     * Returning true stops the WebView from navigating. Only the listed schemes are passed on to
     * other apps; http, https and everything else load inside the WebView.
     */
    private fun handleCustomScheme(url: String?): Boolean {
        if (url.isNullOrBlank()) return false

        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        val isExternalScheme = scheme in setOf("mailto", "tel", "sms", "whatsapp", "geo")
        if (!isExternalScheme) return false

        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        // Returns true even when no app could handle the link, so the WebView never tries to load
        // these schemes itself.
        return true
    }

    private fun buildAppUrl(baseUrl: String, forceRefresh: Boolean = false): String {
        // Example: a base URL that already contains "?" gets "&app_webview=1" appended; one
        // without gets "?app_webview=1". A forced refresh also adds the current time as
        // app_cache_bust.
        val separator = if (baseUrl.contains("?")) "&" else "?"
        val cacheBustSuffix = if (forceRefresh) {
            "&app_cache_bust=${System.currentTimeMillis()}"
        } else {
            ""
        }
        return "${baseUrl}${separator}app_webview=1$cacheBustSuffix"
    }

    /**
     * Compares scheme, host and port with the configured app URL and ignores the path. A URL with
     * no explicit port reports -1, so an address without a port matches only an app URL without
     * one.
     */
    private fun isAppOrigin(url: String?): Boolean {
        val appUri = Uri.parse(getString(R.string.app_url))
        val uri = Uri.parse(url ?: return false)
        return uri.scheme == appUri.scheme && uri.host == appUri.host && uri.port == appUri.port
    }

    /**
     * Requires both INTERNET and VALIDATED, so a network that has not passed the system
     * connectivity check, such as one behind a captive portal, counts as offline.
     */
    private fun isOnline(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return false

        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleNativeBack()
                }
            },
        )
    }

    /**
     * While locked, back simply closes the activity. When unlocked, it first walks back through
     * the WebView history and then requires a second press within 2 seconds to exit.
     */
    private fun handleNativeBack() {
        if (!isUnlocked) {
            finish()
            return
        }

        if (webView.canGoBack()) {
            webView.goBack()
            return
        }

        val now = System.currentTimeMillis()
        if (now - lastBackPressAt < 2_000L) {
            finish()
        } else {
            lastBackPressAt = now
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The methods of this class are what the page calls through window.TordavexApp.
     */
    private inner class WebAppBridge {
        @JavascriptInterface
        fun notify(title: String, message: String) {
            runOnUiThread {
                showBankNotification(
                    title = title.ifBlank { "Tordavex Finance" },
                    message = message.ifBlank { "You have a new banking update." },
                )
            }
        }

        @JavascriptInterface
        fun authenticate(action: String) {
            runOnUiThread {
                // Trimmed and lowercased, so " LOGIN " arrives as "login" and gets the sign-in
                // prompt wording.
                val normalizedAction = action.trim().lowercase(Locale.ROOT)
                authenticateWebAction(normalizedAction)
            }
        }

        @JavascriptInterface
        fun cacheLoginCredentials(email: String, password: String, rememberMe: String) {
            // Only the email is trimmed; the password is stored exactly as given. rememberMe is
            // true for "1" or "true" in any case. Each call overwrites the previous entry, and
            // apply() writes in the background.
            if (email.isBlank() || password.isBlank()) return

            val payload = JSONObject().apply {
                put("email", email.trim())
                put("password", password)
                put("rememberMe", rememberMe == "1" || rememberMe.equals("true", ignoreCase = true))
                put("cachedAt", System.currentTimeMillis())
            }
            securePreferences.edit()
                .putString("login_credentials", payload.toString())
                .apply()
        }

        @JavascriptInterface
        fun getSavedLoginCredentials(): String {
            // isUnlocked and webView.url have to be read on the UI thread, so the check runs there
            // as a FutureTask while get() blocks the bridge thread until it finishes.
            val forUnlockedApp = FutureTask { isUnlocked && isAppOrigin(webView.url) }.also { runOnUiThread(it) }.get()
            // An empty string means the app is locked, the current page is not on the app's
            // origin, or nothing has been saved.
            if (!forUnlockedApp) return ""
            return securePreferences.getString("login_credentials", "") ?: ""
        }

        @JavascriptInterface
        fun clearSavedLoginCredentials() {
            securePreferences.edit()
                .remove("login_credentials")
                .apply()
        }
    }
}
