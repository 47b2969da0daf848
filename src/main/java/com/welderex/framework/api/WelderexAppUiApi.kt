package com.welderex.framework.api

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppDeviceType
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PreferenceDelegate
import java.net.URL
import java.util.Locale

/**
 * Device form factor, toasts and the app's confirmation dialogs.
 */
class WelderexAppUiApi {
    companion object {
        private const val TAG = "WelderexAppUiApi"

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        /** Makers whose Android devices all have e-ink screens. */
        private val inkScreenMakers = listOf("onyx", "boox", "hanvon", "dasung", "bigme", "likebook", "meebook", "ireader")

        /** The AppDeviceType value stored at start-up ("0065"); phone when none is stored. */
        val deviceType: Int
            get() {
                val value by PreferenceDelegate("0065", AppDeviceType.DEVICE_TYPE_PHONE.value)
                return value
            }

        val isWearDevice: Boolean
            get() = deviceType == AppDeviceType.DEVICE_TYPE_WEAR.value

        /** Large screens (smallest width of 600dp or more) count as tablets. */
        fun isTabletDevice(): Boolean {
            val configuration = AppBaseApplication.application.resources.configuration
            return configuration.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED &&
                    configuration.smallestScreenWidthDp >= 600
        }

        fun isInkScreenDevice(): Boolean {
            val maker = Build.MANUFACTURER.lowercase(Locale.ROOT)
            val brand = Build.BRAND.lowercase(Locale.ROOT)
            return inkScreenMakers.any { maker.contains(it) || brand.contains(it) }
        }

        fun getCompatColor(resId: Int): Int = ContextCompat.getColor(AppBaseApplication.application, resId)

        fun showToast(resId: Int) {
            showToast(AppBaseApplication.application.getString(resId))
        }

        /** Shown on the main thread from any thread; null or empty text shows nothing. */
        fun showToast(text: String?) {
            if (text.isNullOrEmpty()) return
            mainHandler.post {
                Toast.makeText(AppBaseApplication.application, text, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Shows a two-button dialog and returns it; null when context is not a running activity.
         * The callbacks get the dialog, which the buttons also dismiss.
         */
        fun showWelderexCommonDialog(
            context: Context,
            title: String?,
            message: String?,
            positiveButtonText: String,
            onPositiveClick: (Dialog?) -> Unit,
            negativeButtonText: String,
            onNegativeClick: (Dialog?) -> Unit
        ): Dialog? {
            if (context !is Activity || context.isFinishing || context.isDestroyed) {
                WelderexLogApi.wLog("$TAG->showWelderexCommonDialog() no running activity context=$context")
                return null
            }
            val builder = AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveButtonText) { dialog, _ -> onPositiveClick(dialog as? Dialog) }
                .setNegativeButton(negativeButtonText) { dialog, _ -> onNegativeClick(dialog as? Dialog) }
            if (title != null) builder.setTitle(title)
            return builder.show()
        }

        /** A platform dialog whose negative button only closes it. */
        fun showNativeCommonDialog(
            context: Context,
            title: String?,
            content: String,
            positiveButtonText: String,
            onPositiveClick: (DialogInterface, Int) -> Unit,
            negativeButtonText: String
        ): Dialog? {
            if (context !is Activity || context.isFinishing || context.isDestroyed) {
                WelderexLogApi.wLog("$TAG->showNativeCommonDialog() no running activity context=$context")
                return null
            }
            val builder = AlertDialog.Builder(context)
                .setMessage(content)
                .setPositiveButton(positiveButtonText, onPositiveClick)
                .setNegativeButton(negativeButtonText, null)
            if (title != null) builder.setTitle(title)
            return builder.show()
        }

        /**
         * The account screens' short notices. The app has no snackbar widget, so [window]'s
         * message is shown as a toast; null or empty text shows nothing.
         */
        fun showSnackbar(window: Window?, text: String?) {
            showToast(text)
        }

        fun showSnackbar(window: Window?, resId: Int) {
            showSnackbar(window, AppBaseApplication.application.getString(resId))
        }

        /** In pixels; with [includeDecor], the whole display rather than the activity's window. */
        fun getScreenWidth(activity: Activity, includeDecor: Boolean): Int {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            if (includeDecor) activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            else activity.windowManager.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels
        }

        fun dip2px(dp: Float): Int =
            (dp * AppBaseApplication.application.resources.displayMetrics.density + 0.5f).toInt()

        /**
         * Shows [placeholder] in [view], then the picture at [url] once it has been read off the
         * calling thread; the placeholder stays when it cannot be read.
         */
        fun loadNetImage(view: ImageView, url: String?, placeholder: Int) {
            view.setImageResource(placeholder)
            // Set first, so a download still running for an earlier url no longer lands here.
            view.tag = url
            if (url.isNullOrEmpty()) return
            WelderexAppThreadApi.executeTask {
                val bitmap = try {
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e, "loadNetImage() url=$url")
                    null
                }
                if (bitmap != null) {
                    mainHandler.post { if (view.tag == url) view.setImageBitmap(bitmap) }
                }
            }
        }
    }
}
