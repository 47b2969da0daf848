/*
 * Base activity that sets up the window, content and shared UI helpers for its subclasses. The
 * base context is swapped for a default configuration that keeps only the display density. In
 * onCreate, edge-to-edge is decided before super.onCreate, then the layout is set and initView and
 * initData run in that order, with the content view padded by the system insets. One loading
 * dialog is reused across calls and dismissed on pause, and a registered listener is told of login
 * changes seen on resume.
 */
package com.welderex.framework.base

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.ui.dialog.BaseLoadingDialog
import com.welderex.log.api.WelderexLogApi
import welderex.hub.AppResources
import welderex.hub.EdgeToEdgeHelper

abstract class AppBaseActivity : AppDispatcherActivity() {
    /**
     * Read in onCreate and onWindowFocusChanged, so a subclass must set it before calling
     * super.onCreate.
     */
    var edgeToEdgeDisabled: Boolean = false
    var supportViewBinding: Boolean = false
    var themeStyle: ThemeStyle = ThemeStyle.STYLE_LIGHT_THEME
    private var loadingDialog: BaseLoadingDialog? = null
    private var edgeToEdgeEnabled: Boolean = false
    /**
     * Read in attachBaseContext, which runs before onCreate, so only a value set when the activity
     * is constructed takes effect.
     */
    var skipConfigOverride = false

    override fun attachBaseContext(newBase: Context?) {
        if (skipConfigOverride) {
            super.attachBaseContext(newBase)
            return
        }
        try {
            // Use a default configuration that only keeps the display density
            val metrics: DisplayMetrics? = newBase?.resources?.displayMetrics
            // setToDefaults resets values such as font scale, so a user font scale of 1.3 becomes
            // 1.0 here; only densityDpi is copied back.
            val config = Configuration()
            config.setToDefaults()
            metrics?.let {
                config.densityDpi = it.densityDpi
            }
            super.attachBaseContext(
                newBase?.createConfigurationContext(config)
            )
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag(), e)
            super.attachBaseContext(newBase)
        }
    }

    fun showLoadingDialog(message: String, cancelable: Boolean): BaseLoadingDialog? {
        // An empty message returns null and leaves any dialog already showing as it is.
        if (message.isNotEmpty()) {
            // The one dialog instance is dismissed, then gets the new message and is shown again,
            // rather than a second dialog being built.
            hideLoadingDialog()
            if (loadingDialog == null) {
                loadingDialog = BaseLoadingDialog(this@AppBaseActivity, AppResources.Layout.loadingDialog, cancelable, message)
            } else {
                loadingDialog!!.setMessage(message)
            }
            loadingDialog?.show()
            return loadingDialog
        } else {
            return null
        }
    }

    fun showLoadingDialogById(messageId: Int, cancelable: Boolean): BaseLoadingDialog? {
        // Ids of zero or less return null without showing anything.
        if (messageId > 0) {
            return showLoadingDialog(getString(messageId), cancelable)
        } else {
            return null
        }
    }

    fun hideLoadingDialog() {
        try {
            loadingDialog?.dismiss()
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag(), e)
            // The reference is dropped only when dismiss throws, so the next show builds a fresh
            // dialog.
            loadingDialog = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val flagFullscreen = window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN
        // Any nonzero result of the mask means FLAG_FULLSCREEN is set, which turns edge-to-edge
        // off.
        val flagFullscreenSet = flagFullscreen != 0
        // Edge-to-edge only when supported, not disabled, not fullscreen and on/targeting SDK 35+
        edgeToEdgeEnabled = supportsEdgeToEdge() &&
                !edgeToEdgeDisabled &&
                !flagFullscreenSet &&
                Build.VERSION.SDK_INT >= EDGE_TO_EDGE_MIN_SDK &&
                applicationInfo.targetSdkVersion >= EDGE_TO_EDGE_MIN_SDK
        if (edgeToEdgeEnabled) {
            // Done before super.onCreate and setContentView so the content is laid out behind the
            // system bars.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        super.onCreate(savedInstanceState)

        WelderexLogApi.debug(logTag(), "isSupportViewBinding=${supportViewBinding}")
        // With view binding, the subclass sets its own content and calls initView and initData. A
        // layout id of zero or less skips all three.
        if (!supportViewBinding) {
            val layoutId = getLayoutId()
            if (layoutId > 0) {
                setContentView(layoutId)
                applyWindowInsetsListener(findViewById(android.R.id.content))
                initView()
                initData()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropped after destroy so the next show never reuses a dialog tied to this activity.
        loadingDialog = null
    }

    private var stateListener: ((Boolean) -> Unit)? = null
    private var observedLoginState = false

    /**
     * Tells [listener] the new login state when it differs on a later resume, e.g. after the login
     * page the page opened. A later call replaces the listener.
     */
    fun observeStateChange(listener: (Boolean) -> Unit) {
        // The baseline is taken when the listener is registered, so only a change seen on a later
        // resume fires.
        observedLoginState = WelderexAppAccountApi.isLogin()
        stateListener = listener
    }

    override fun onResume() {
        super.onResume()
        val listener = stateListener ?: return
        val loginState = WelderexAppAccountApi.isLogin()
        // Example: false at registration and true on resume calls listener(true) once, and later
        // resumes that stay true do not call it.
        if (loginState != observedLoginState) {
            observedLoginState = loginState
            listener(loginState)
        }
    }

    override fun onPause() {
        super.onPause()
        hideLoadingDialog()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            EdgeToEdgeHelper.instance.applyStyle(this, edgeToEdgeDisabled, themeStyle)
        }
    }

    fun finishWithTransition(withAnimation: Boolean) {
        // Calls the superclass finish directly, so a subclass override of finish does not run.
        super.finish()
        if (withAnimation) {
            overridePendingTransition(AppResources.Anim.enterAnim, AppResources.Anim.exitAnim)
        }
    }

    protected fun applyWindowInsetsListener(rootView: View?) {
        if (!edgeToEdgeEnabled || rootView == null) return
        // Captured once, so each inset pass adds to the original padding instead of stacking. A
        // top padding of 8 with a 24 status bar stays 32.
        val initialPaddingLeft = rootView.paddingLeft
        val initialPaddingTop = rootView.paddingTop
        val initialPaddingRight = rootView.paddingRight
        val initialPaddingBottom = rootView.paddingBottom

        // Pad the view by the system bar and cutout insets, then consume them
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
            )
            view.setPadding(
                initialPaddingLeft + systemBars.left,
                initialPaddingTop + systemBars.top,
                initialPaddingRight + systemBars.right,
                initialPaddingBottom + systemBars.bottom
            )
            // Returns the insets with bars and cutout zeroed, so child views do not pad a second
            // time.
            WindowInsetsCompat.Builder(insets)
                .setInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout(),
                    Insets.NONE
                )
                .build()
        }
        // Asks for an inset pass so the listener runs even if insets were already sent.
        ViewCompat.requestApplyInsets(rootView)
    }

    protected open fun supportsEdgeToEdge(): Boolean = true

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()

    enum class ThemeStyle {
        STYLE_LIGHT_THEME,
        STYLE_DARK_THEME,
        STYLE_COMPOSE
    }

    companion object {
        /**
         * Both the device SDK and the app's target SDK must be at least this value.
         */
        private const val EDGE_TO_EDGE_MIN_SDK = 35
    }


}
