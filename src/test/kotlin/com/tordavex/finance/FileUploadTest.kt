/*
 * Drives the WebView file chooser end to end. A test calls onShowFileChooser with chosen accept
 * types and capture flag, answers the activity that MainActivity then starts for a result, and
 * checks what reaches the page's callback. Every callback delivery is recorded in order. Before
 * each test a camera app is registered and FileProvider's cache is cleared, so photo capture can
 * build an output URI under the app's provider.
 */
package com.tordavex.finance

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FileUploadTest : AppTest() {
    /**
     * One entry per callback call; a null entry means the page got nothing.
     */
    private val received = mutableListOf<Array<Uri>?>()
    private val callback = ValueCallback<Array<Uri>> { received += it }

    /**
     * Always multiple-file mode with no title or filename hint; only accept types and capture
     * vary.
     */
    private fun params(vararg types: String, capture: Boolean = false) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Before
    fun installCameraApp() {
        // FileProvider keeps each authority's paths in a static cache; each test has a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Registering a resolvable activity for image capture makes the package manager report a
        // camera app.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Capture" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    private fun MainActivity.chooseFiles(params: FileChooserParams) {
        shadowOf(webView()).webChromeClient.onShowFileChooser(webView(), callback, params)
        idle()
    }

    /**
     * Feeds the result back against the same intent Robolectric recorded, so it reaches the
     * matching request, and returns that intent for inspection.
     */
    private fun MainActivity.answer(resultCode: Int, data: Intent?): Intent {
        val started = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(started, resultCode, data)
        idle()
        return started
    }

    private fun Intent.cameraOutput() = getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!

    @Test
    fun chooserHandsThePageTheChosenFilesTheCapturedPhotoOrNothing() {
        val activity = launch(grant = listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA))
        val first = Uri.parse("content://docs/1")
        val second = Uri.parse("content://docs/2")

        activity.chooseFiles(params("image/*", "application/pdf"))
        val chooser = activity.answer(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        })
        // With two accept types the chooser wraps a GET_CONTENT whose type is the first one and
        // whose MIME-type list holds both, and the two clip items reach the page in order.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val documents = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", documents.type)
        assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf("image/*", "application/pdf"), documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertArrayEquals(arrayOf(first, second), received.last())

        activity.chooseFiles(params("image/*"))
        // Image-only with camera granted adds exactly one capture intent; returning no data leaves
        // the page with that capture's output URI.
        val withCamera = activity.answer(Activity.RESULT_OK, null)
        val capture = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // Dropping the last two path segments, the folder and the file name, leaves only the
        // scheme and the provider authority.
        assertEquals("content://com.tordavex.finance.fileprovider", capture.cameraOutput().toString().substringBeforeLast('/').substringBeforeLast('/'))
        assertArrayEquals(arrayOf(capture.cameraOutput()), received.last())

        activity.chooseFiles(params("application/pdf"))
        activity.answer(Activity.RESULT_CANCELED, null)
        assertNull(received.last())
    }

    @Test
    fun captureAttributeOpensTheCameraDirectly() {
        val activity = launch(grant = listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA))

        // With capture set and camera granted, the capture intent is started directly rather than
        // a chooser.
        activity.chooseFiles(params("image/*", capture = true))
        val capture = activity.answer(Activity.RESULT_OK, null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        assertArrayEquals(arrayOf(capture.cameraOutput()), received.last())
    }

    @Test
    fun refusedCameraOffersTheGalleryOrCancels() {
        // The default grant has no camera, so each capture request leads to a permission request.
        val activity = launch()
        fun refuseCamera(): AlertDialog {
            activity.chooseFiles(params("image/*", capture = true))
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
            // The denial carries the recorded request code so the activity can match it to its
            // request.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Camera access needed", dialog.title())
            return dialog
        }

        // Accepting the dialog opens the chooser, and the gallery photo is the only delivery so
        // far.
        refuseCamera().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val photo = Uri.parse("content://gallery/1")
        assertEquals(Intent.ACTION_CHOOSER, activity.answer(Activity.RESULT_OK, Intent().setData(photo)).action)
        assertArrayEquals(arrayOf(photo), received.single())

        // Declining or cancelling the dialog each deliver exactly one null, taking the count to
        // two and then three.
        refuseCamera().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(2, received.size)
        assertNull(received.last())
        refuseCamera().cancel()
        idle()
        assertEquals(3, received.size)
        assertNull(received.last())
    }
}
