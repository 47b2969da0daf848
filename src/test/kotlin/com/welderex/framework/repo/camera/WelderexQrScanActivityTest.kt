/*
 * Makes QR codes with zxing and feeds them to the scanner by two routes. On the gallery route,
 * picture renders a matrix into a PNG temp file. pickPicture then opens WelderexQrScanActivity
 * with an accept pattern and the gallery allowed, goes through the confirmation dialog and the
 * content-picker request, and delivers the file URI as the result. It polls until the screen
 * finishes or shows a toast. On the camera route, Frame implements ImageProxy with a single padded
 * luma plane that has the code drawn at an offset, and the analyzer is called directly. The test
 * checks its callbacks and that each frame gets closed.
 */
package com.welderex.framework.repo.camera

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.net.Uri
import android.view.View
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import welderex.hub.FailureResult
import welderex.hub.QrCodeImageAnalyzer
import welderex.hub.R
import welderex.hub.ScanResult
import java.io.File
import java.nio.ByteBuffer

/**
 * The QR screen reads a code from a picture the user picks, and its camera analyzer reads one from
 * a frame; both codes are made by zxing here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WelderexQrScanActivityTest {

    /**
     * MARGIN 4 keeps a blank border four modules wide around the code, and the matrix is size by
     * size pixels, so 300 gives a 300x300 grid.
     */
    private fun qrMatrix(text: String, size: Int): BitMatrix =
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 4))

    /**
     * A null matrix gives an all-white picture, which is the "no code" case. Otherwise each pixel
     * is black where the matrix bit is set.
     */
    private fun picture(matrix: BitMatrix?, size: Int): Uri {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (y in 0 until size) for (x in 0 until size) {
            bitmap.setPixel(x, y, if (matrix != null && matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        // The file is a temp file, and Uri.fromFile gives a file URI that the screen is expected
        // to open itself.
        val file = File.createTempFile("picked", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Opens the screen with the gallery allowed, taps the gallery button, confirms, and returns the picked picture. */
    private fun pickPicture(uri: Uri): Activity {
        val intent = Intent("action.dict.qrcode.scanning")
            .setClass(RuntimeEnvironment.getApplication(), WelderexQrScanActivity::class.java)
            .putExtra("com_welderex_hub_qr_accept_pattern", "^https://")
            .putExtra("com_welderex_hub_qr_allow_gallery", true)
        val activity = Robolectric.buildActivity(WelderexQrScanActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val gallery = activity.findViewById<View>(R.id.iv_gallery)!!
        assertEquals(View.VISIBLE, gallery.visibility)
        gallery.performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The picked picture's URI goes back as the result's data with RESULT_OK, as if the user
        // had chosen it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The picture is decoded on an IO thread; the answer comes back on the main thread.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            // A finishing activity means a code was accepted; a toast means the picture gave no
            // usable code.
            if (activity.isFinishing || ShadowToast.getTextOfLatestToast() != null) return activity
            Thread.sleep(20)
        }
        return activity
    }

    @Test
    fun aPickedPictureWithACodeIsReturnedToTheCaller() {
        val activity = pickPicture(picture(qrMatrix("https://example.org/lesson/7", 300), 300))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://example.org/lesson/7", shadowOf(activity).resultIntent.getStringExtra("extra_qr_code_content"))
    }

    @Test
    fun aPickedPictureWithoutACodeSaysSoAndKeepsScanning() {
        // A blank 300x300 picture must yield the not-found toast while the screen stays open.
        val activity = pickPicture(picture(null, 300))
        assertFalse(activity.isFinishing)
        assertEquals(activity.getString(R.string.qrcode_gallery_not_found), ShadowToast.getTextOfLatestToast())
    }

    /** A camera frame: the Y plane of a 640x480 YUV_420_888 image, with a row padding of 16 bytes. */
    private class Frame(matrix: BitMatrix?, left: Int, top: Int) : ImageProxy {
        private val w = 640
        private val h = 480
        /**
         * Each row has 16 padding bytes after its 640 pixels, so a row is 656 bytes and the buffer
         * is 656 * 480 = 314,880 bytes.
         */
        private val stride = w + 16
        var closed = false
        /**
         * The whole buffer starts at 0xFF (white), padding included, and only set matrix bits are
         * cleared to black.
         */
        private val luma = ByteArray(stride * h) { 0xFF.toByte() }.also { data ->
            if (matrix != null) for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // A pixel's offset is its row times the stride plus its column. For the 200-pixel
                // code at left 300 and top 150, it covers columns 300 to 499 and rows 150 to 349,
                // inside the 640x480 frame.
                if (matrix[x, y]) data[(top + y) * stride + left + x] = 0
            }
        }

        override fun close() { closed = true }
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        /**
         * The frame reports a rotation of 90 degrees, so the analyzer is given a rotated frame
         * even though the code is drawn upright in the buffer.
         */
        override fun getImageInfo() = object : ImageInfo { override fun getRotationDegrees() = 90 }
        /**
         * Only the Y plane is supplied, with a pixel stride of 1, so each byte is one luma sample.
         */
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
        })
    }

    @Test
    fun theCameraAnalyzerReadsACodeInAFrameAndReportsAFrameWithout() {
        val results = mutableListOf<ScanResult>()
        val failures = mutableListOf<FailureResult>()
        val analyzer = QrCodeImageAnalyzer({ results += it }, { failures += it })

        val frame = Frame(qrMatrix("https://example.org/word/apple", 200), 300, 150)
        analyzer.analyze(frame)
        // The analyzer must close every frame it is given, both the one with a code here and the
        // empty one below.
        assertTrue(frame.closed)
        assertEquals(listOf("https://example.org/word/apple"), results.single().candidates.map { it.content })

        val empty = Frame(null, 0, 0)
        analyzer.analyze(empty)
        assertTrue(empty.closed)
        // The empty frame adds no result, and its single failure report carries no module size.
        assertEquals(1, results.size)
        assertNull(failures.single().modulePxDebug)
    }
}
