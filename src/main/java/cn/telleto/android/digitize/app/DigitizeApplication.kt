package cn.telleto.android.digitize.app

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.appcompat.app.AlertDialog
import cn.telleto.android.digitize.sw_scjscd_10033.R
import cn.telleto.android.webview.DictWebView
import com.welderex.framework.api.WelderexAppLaunchApi
import com.welderex.framework.api.WelderexAppMarketApi
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import org.sqlite.database.sqlite.SQLiteDatabase
import welderex.hub.CikuDownloadManager
import welderex.hub.DatabaseAccessor
import welderex.hub.NetChangeCallback
import welderex.hub.PreferenceDelegate

/**
 * The application. The framework is brought up only after the user has agreed to the policy:
 * StartActivity calls loadInitialData on a worker thread, then initComponents and
 * initDeferredComponents on the main thread.
 */
class DigitizeApplication : AppBaseApplication() {

    /**
     * The word page on screen. It registers itself when built and clears this when released.
     */
    var dictWebView: DictWebView? = null

    /**
     * Set by the word page when a word was added to or removed from the vocabulary book.
     */
    var scbChanged = false

    /**
     * The content the word page showed last.
     */
    var lastContent: String? = null

    /**
     * The app keeps its own data outside the hub database, so it adds no hub tables.
     */
    private val hubTables = object : DatabaseAccessor.Companion.Listener {
        override fun onDatabaseCreate(db: SQLiteDatabase?) {
            WelderexLogApi.nLog("$TAG->onDatabaseCreate()")
        }

        override fun onDatabaseUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            WelderexLogApi.nLog("$TAG->onDatabaseUpgrade() oldVersion=$oldVersion newVersion=$newVersion")
        }
    }

    /**
     * Stops the lexicon downloads when the network goes away.
     */
    private val downloadNetGuard = object : NetChangeCallback {
        override fun onNetworkChanged(available: Boolean) {
            if (!available) {
                CikuDownloadManager.getInstance().stopAll(false)
            }
        }
    }

    companion object {
        private const val TAG = "DigitizeApplication"

        /**
         * The app type id; StartActivity passes the same id to the policy dialog.
         */
        private const val ATYPE_ID = 10033

        /**
         * The app type name, the name part of the application package.
         */
        private const val ATYPE_NAME = "sw_scjscd"

        /**
         * The app's membership grant (2568448): the type id above the low 8 bits, the form of the
         * grants the framework names (5376768 for type 21003) and the one it reads a dtype back
         * from (resolveDtypeByProductId). The launch stores it and maps the type id to it.
         */
        private const val GRANT = ATYPE_ID shl 8

        @JvmStatic
        fun getInstance(): DigitizeApplication = AppBaseApplication.application as DigitizeApplication

        @JvmStatic
        fun appContext(): Context = getInstance().applicationContext
    }

    /**
     * Runs on a worker thread: settings, hub database, request client and network callback. The
     * framework is set up once per process, so a second call does nothing.
     */
    fun loadInitialData() {
        if (AppBaseApplication.appFrameworkInitialized) {
            return
        }
        WelderexAppLaunchApi.initAppFrameworkModule(
            atypeId = ATYPE_ID,
            atypeName = ATYPE_NAME,
            grant = GRANT.toString(),
            isShangdi = false,
            serverTag = null,
            isDebug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            registerNetworkCallback = true,
            dbLoadListener = hubTables
        )
        // The app's icon: the logo of the shares and the account pages.
        PreferenceDelegate.put("0024", R.drawable.app_icon_new)
    }

    /**
     * Runs on the main thread after loadInitialData, once the network callback exists.
     */
    fun initComponents() {
        registerNetChangeReceiver(downloadNetGuard)
    }

    /**
     * Work that can wait until the first screen is on its way; the upload runs on a worker thread.
     */
    fun initDeferredComponents() {
        WelderexAppThreadApi.executeTask {
            try {
                WelderexAppMarketApi.uploadClientAttributionTrackId()
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }
    }

    fun onAuthorized() {
        WelderexLogApi.nLog("$TAG->onAuthorized()")
    }

    fun onMainCreated() {
        WelderexLogApi.nLog("$TAG->onMainCreated()")
    }

    fun startBackgroundServices() {
        WelderexLogApi.nLog("$TAG->startBackgroundServices()")
        startService(android.content.Intent(this, cn.telleto.android.digitize.service.DigitizeSdkService::class.java))
    }

    /**
     * Asks the user to log in; agreeing opens the account module.
     */
    fun showLoginTip(activity: Activity, tip: String) {
        if (activity.isFinishing) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_tip_title)
            .setMessage(tip)
            .setPositiveButton(R.string.login_tip_positive) { _, _ -> openWelderexAccountModule(activity) }
            .setNegativeButton(R.string.login_tip_negative, null)
            .show()
    }

    /**
     * Drops what the word page left behind. Called from a worker thread before the app exits.
     */
    fun release() {
        dictWebView = null
        lastContent = null
    }

    fun exitApp() {
        closeApplication()
    }

    override fun onAppStart() {
        WelderexLogApi.nLog("$TAG->onAppStart()")
    }

    override fun onAppMqttEvent(type: Int, data: String?) {
        WelderexLogApi.nLog("$TAG->onAppMqttEvent() type=$type")
    }

    override fun onParamsUpdated(params: HashMap<String, String>) {
        WelderexLogApi.nLog("$TAG->onParamsUpdated() keys=${params.keys}")
    }
}
