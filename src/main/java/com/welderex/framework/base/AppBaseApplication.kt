/*
 * Base Application that sets up process-wide logging, activity and process lifecycle tracking,
 * network-change observers, two lazily opened SQLite databases and the shutdown path. onCreate
 * sets the static application reference, starts logging and registers a process-lifecycle
 * observer. That observer turns ON_STOP and ON_RESUME into single onAppBackground and
 * onAppForeground calls, which pause or resume logging and statistics and schedule or cancel a
 * delayed close worker. The hub database opens on first use through getDatabase, after files
 * marked by onCorruption in an earlier run are purged, and onDatabaseCreate builds the framework
 * tables before handing off to an optional listener. Most work is gated on the static
 * appFrameworkInitialized flag, which this class reads but never sets, and closeApplication tears
 * everything down before killing the process.
 */
package com.welderex.framework.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Configuration
import com.welderex.account.ui.WelderexSignOnActivity
import com.welderex.account.ui.WelderexUserCenterActivity
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppSocketApi
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.repo.receiver.AppNetworkChangeReceiver
import com.welderex.framework.repo.worker.AppCloseWorker
import com.welderex.framework.repo.worker.AppLimitedTimePurchaseWorker
import com.welderex.log.api.WelderexLogApi
import welderex.hub.AppDataManager
import welderex.hub.AppNetworkCallback
import welderex.hub.AppStatisticsManager
import welderex.hub.DatabaseAccessor
import welderex.hub.DbFileSuffixes
import welderex.hub.ExemptActivity
import welderex.hub.HubDbHelper
import welderex.hub.HubOpenHelper
import welderex.hub.NetChangeCallback
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.sqlite.database.sqlite.SQLiteDatabase

/**
 * Subclasses supply the app-specific hooks: start, MQTT events, parameter updates, and the lesson
 * and account pages. This class is also the hub database's create, upgrade and corruption listener
 * and the WorkManager configuration provider.
 */
abstract class AppBaseApplication : Application(), DatabaseAccessor.Companion.Listener, Configuration.Provider {
    /**
     * Names this base class, not the runtime class, so every subclass logs under the same tag.
     */
    private val logTag by lazy {
        AppBaseApplication::class.java.simpleName
    }

    var onResumedCallback: (() -> Unit)? = null

    // Set by the feedback page; called after new feedback messages were stored.
    var invalidateAppFeedbackMessageCallback: (() -> Unit)? = null
    /**
     * Read by the background and foreground handlers and the process observer to skip work for an
     * ExemptActivity. Nothing in this class assigns it, and a null value never counts as exempt.
     */
    var currentActivity: Activity? = null
    /**
     * True from a process ON_STOP until the next ON_RESUME. The observer flips it so each
     * transition fires its handler once, and setBackgroundSurvivalTime uses it to decide whether
     * to restart the close timer now.
     */
    private var appUiHidden = false
    /**
     * Seconds the app may stay in the background before AppCloseWorker runs. The default -1, like
     * any value of zero or less, schedules no close.
     */
    private var backgroundSurvivalTime = -1L
    /**
     * Separate database read through the platform SQLite classes (see getOpenDatabase). It is
     * fixed at version 1, and no corruption purge runs before it opens.
     */
    private val openHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val dbName = "${WelderexAppFileApi.getFileStoragePath("database/")}welderex_hub_open.db"
        HubOpenHelper(this, dbName, 1)
    }
    /**
     * Built once per process, on first access. The purge runs before the helper is created, so a
     * marker left by onCorruption only takes effect on the next process start, because this block
     * never runs twice. The schema version comes from the stored preference under key "0041",
     * defaulting to 1.
     */
    private val hubHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val dbName = "${WelderexAppFileApi.getFileStoragePath("database/")}welderex_hub.db"
        deleteCorruptDatabase(dbName)
        val dbVersion by PreferenceDelegate("0041", 1)
        HubDbHelper(this, dbName, dbVersion)
    }

    /**
     * Open activities keyed by a string. Entries are added outside this class; here they are only
     * read, finished and cleared. As a HashMap it has no defined iteration order, so which match
     * closeActivity finishes is not defined either.
     */
    val activityStack by lazy {
        HashMap<String, Activity>()
    }
    /**
     * The same instance is registered in onCreate and unregistered in closeApplication, so the
     * unregister matches.
     */
    private val activityLifecycleCallbacks by lazy {
        AppLifecycleCallbacks()
    }
    /**
     * Actions queued by addPendingCallback and run once, in insertion order, during
     * closeApplication.
     */
    private val pendingCallbacks by lazy { ArrayList<() -> Unit>() }

    companion object {
        /**
         * Volatile because it is also read from worker threads, for example inside getDatabase
         * during the background sync. Until it is true, pausing logs, the close timer and socket
         * reconnects are all skipped.
         */
        @Volatile
        var appFrameworkInitialized = false

        /**
         * Assigned as the first step of onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var application: AppBaseApplication
    }

    abstract fun onAppStart()

    /**
     * Called at the end of onCreate, after logging and the lifecycle observers are registered; the
     * default does nothing.
     */
    open fun onAppInit() {}

    // Leaves a marker file so the damaged database is purged on its next open.
    private fun markCorruptDatabase(path: String?) {
        // A null path comes from onCorruption when no database object was passed, and then nothing
        // can be marked.
        if (path.isNullOrEmpty()) {
            WelderexLogApi.eLog("[database][onCorruption][MARK SKIPPED][path is null or empty]")
            return
        }
        try {
            // The marker sits beside the database, so welderex_hub.db gets
            // welderex_hub.db.corrupt. An existing marker is left as it is, so repeated reports
            // still leave one marker.
            val markerFile = File("$path.corrupt")
            if (!markerFile.exists()) {
                markerFile.createNewFile()
            }
            WelderexLogApi.eLog("[database][onCorruption][MARKED][marker=${markerFile.absolutePath}]")
        } catch (e: Throwable) {
            WelderexLogApi.eLog("[database][onCorruption][MARK FAILED][path=$path][err=${e.message}]")
        }
    }

    /**
     * Returns at once unless a marker from markCorruptDatabase exists. Otherwise it deletes every
     * file named by appending a suffix from DbFileSuffixes.list() to the database path.
     */
    private fun deleteCorruptDatabase(path: String) {
        val markerFile = File("$path.corrupt")
        if (!markerFile.exists()) {
            return
        }
        WelderexLogApi.eLog("[database][purgeCorrupt][BEGIN][path=$path]")
        try {
            DbFileSuffixes.list().forEach { suffix ->
                val candidate = File(path + suffix)
                // A file that cannot be deleted is logged, and the loop continues with the next
                // suffix.
                if (candidate.exists() && !candidate.delete()) {
                    WelderexLogApi.eLog("[database][purgeCorrupt][DELETE FAILED][file=${candidate.name}]")
                }
            }
            // The marker is removed even if some deletions failed, so each marker leads to one
            // purge attempt.
            markerFile.delete()
            WelderexLogApi.eLog("[database][purgeCorrupt][DONE][path=$path]")
        } catch (e: Throwable) {
            WelderexLogApi.eLog("[database][purgeCorrupt][FAILED][path=$path][err=${e.message}]")
        }
    }

    /**
     * Opens the account module over [activity]: the user center for a logged-in user, else the
     * login page.
     */
    open fun openWelderexAccountModule(activity: Activity?) {
        WelderexLogApi.nLog("openWelderexAccountModule() activity=${activity?.javaClass?.simpleName}")
        activity ?: return
        val page = if (WelderexAppAccountApi.isLogin) WelderexUserCenterActivity::class.java else WelderexSignOnActivity::class.java
        activity.startActivity(Intent(activity, page))
    }

    /**
     * The base version only logs; an override supplies the navigation for the given dtype.
     */
    open fun openAppLessonModule(activity: AppDispatcherActivity, dtype: String?) {
        WelderexLogApi.nLog("$logTag->openAppLessonModule() dtype=$dtype")
    }

    private fun clearActivities() {
        WelderexLogApi.nLog("clearActivity()")
        for (activity in activityStack.values) {
            activity?.finish()
        }
    }

    /**
     * Adds any of four framework tables that an existing hub database lacks; a null db does
     * nothing. Each statement repeats the matching one in onDatabaseCreate, so an upgraded
     * database ends with the same schema as a new one, and the two must change together. The
     * tableExists checks limit the log lines to real creations, since the statements already say
     * IF NOT EXISTS.
     */
    fun handleHubDbUpgrade(db: SQLiteDatabase?) {
        db?.let {
            if (DatabaseAccessor.tableExists(it, "table_operation_ad_info").not()) {
                WelderexLogApi.nLog("[database][handleHubDbUpgrade][path=${it.path}] create table table_operation_ad_info")
                val sql = "CREATE TABLE IF NOT EXISTS table_operation_ad_info(nid long PRIMARY KEY NOT NULL,type integer,weight integer,show_count integer DEFAULT 0,click_count integer DEFAULT 0,last_time long DEFAULT 0,data TEXT NOT NULL);"
                DatabaseAccessor.execSql(it, sql)
            }
            if (DatabaseAccessor.tableExists(it, "table_app_resource_info").not()) {
                WelderexLogApi.nLog("[database][handleHubDbUpgrade][path=${it.path}] create table table_app_resource_info")
                val sql = "CREATE TABLE IF NOT EXISTS table_app_resource_info(res_group TEXT NOT NULL,res_key_md5 TEXT NOT NULL,res_key TEXT,res_value_md5 TEXT,res_value BLOB,PRIMARY KEY (res_group,res_key_md5) );"
                DatabaseAccessor.execSql(it, sql)
            }
            if (DatabaseAccessor.tableExists(it, "table_home_module_info").not()) {
                val sql = "CREATE TABLE IF NOT EXISTS table_home_module_info(uid TEXT,dtype INTEGER,state INTEGER,modify_time long,PRIMARY KEY (uid,dtype) );"
                WelderexLogApi.nLog("[database][handleHubDbUpgrade][path=${it.path}] create table table_home_module_info")
                DatabaseAccessor.execSql(it, sql)
            }
            if (DatabaseAccessor.tableExists(it, "table_learning_record_info").not()) {
                val sql = "CREATE TABLE IF NOT EXISTS table_learning_record_info(uid TEXT,gid TEXT,type INT,zero_time LONG,uwid TEXT DEFAULT 0,status TEXT DEFAULT 0,content TEXT DEFAULT 0,state INT,modify_time LONG,PRIMARY KEY (uid,gid,type,zero_time,uwid,status));"
                WelderexLogApi.nLog("[database][handleHubDbUpgrade][path=${it.path}] create table table_learning_record_info")
                DatabaseAccessor.execSql(it, sql)
            }
        }
    }

    abstract fun onAppMqttEvent(type: Int, data: String? = null)

    abstract fun onParamsUpdated(params: HashMap<String, String>)

    /**
     * The process observer in onCreate calls this once per ON_STOP. It returns early for an
     * ExemptActivity even when called directly.
     */
    open fun onAppBackground() {
        if (currentActivity is ExemptActivity) {
            return
        }
        WelderexLogApi.error(
            logTag,
            "[LIFECYCLE]->onAppBackground() isAppFrameworkInitialized=$appFrameworkInitialized"
        )
        if (appFrameworkInitialized) {
            WelderexLogApi.nLog("[LIFECYCLE]=onAppBackground() currentActivity=${currentActivity?.javaClass?.simpleName} backgroundSurvivalTime=$backgroundSurvivalTime")
            // Statistics are flushed and the log is uploaded before both are paused.
            AppStatisticsManager.getInstance().flush()
            WelderexLogApi.uploadAppLog()
            AppStatisticsManager.getInstance().pause()
            WelderexLogApi.pauseAppLog()
            // The data sync runs on a worker thread and only if the hub database opens;
            // getDatabase returns null before that database exists.
            WelderexAppThreadApi.executeTask {
                if (getDatabase() != null) {
                    WelderexAppRequestApi.appDataSync()
                }
            }
            // Every background transition cancels the limited-time purchase worker, and
            // onAppForeground does not reschedule it.
            WelderexAppThreadApi.cancelDelayUniqueTask(AppLimitedTimePurchaseWorker::class.java)
            // With the default -1 no close is scheduled. A stored 300 schedules AppCloseWorker 300
            // seconds after the app leaves the foreground, unless onAppForeground cancels it
            // first.
            if (backgroundSurvivalTime > 0L) {
                WelderexAppThreadApi.executeDelayUniqueTask(
                    AppCloseWorker::class.java,
                    backgroundSurvivalTime,
                    TimeUnit.SECONDS
                )
            }
        }
    }

    /**
     * Counterpart of onAppBackground for ON_RESUME, with the same exemption and initialization
     * checks: it cancels the pending close and resumes logging and statistics.
     */
    open fun onAppForeground() {
        if (currentActivity is ExemptActivity) {
            return
        }
        WelderexLogApi.error(
            logTag, "[LIFECYCLE]->onAppForeground() isAppFrameworkInitialized=$appFrameworkInitialized"
        )
        if (appFrameworkInitialized) {
            WelderexLogApi.nLog("[LIFECYCLE]=onAppForeground()")
            WelderexLogApi.error(logTag,"[LIFECYCLE]=${getString(R.string.lifecycle_app_foreground)}" )
            WelderexAppThreadApi.cancelDelayUniqueTask(AppCloseWorker::class.java)
            WelderexLogApi.resumeAppLog()
            AppStatisticsManager.getInstance().resume()
        }
    }

    /**
     * Does nothing before the framework is initialized, or when isAutoConnectingWebSocket returns
     * false.
     */
    fun onNetworkResume() {
        if (appFrameworkInitialized) {
            WelderexLogApi.nLog("$logTag->onNetworkResumeEvent()->startConnecting() autoConnectingWebSocket=${isAutoConnectingWebSocket()}")
            if (isAutoConnectingWebSocket()) {
                WelderexAppSocketApi.startConnecting(true)
            }
        }
    }

    /**
     * Overridable switch read by onNetworkResume; it is true by default.
     */
    open fun isAutoConnectingWebSocket(): Boolean {
        return true
    }

    /**
     * registerNetworkCallback must run first, or the observer field for this SDK level is null and
     * the callback is dropped without a log. While the preference under key "0066" is false, which
     * is its default, the callback is dropped with a warning.
     */
    fun registerNetChangeReceiver(callback: NetChangeCallback) {
        try {
            val enableObserveNetworkChanged by PreferenceDelegate("0066", false)
            if (enableObserveNetworkChanged.not()) {
                WelderexLogApi.wLog("$logTag->registerNetChangeReceiver() failed enableObserveNetworkChanged=false!")
                return
            }
            // Uses the same observer that registerNetworkCallback creates on this SDK level, so on
            // one device only one of the two fields is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallback?.addCallback(callback)
            } else {
                networkChangeReceiver?.addCallback(callback)
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag, e)
        }
    }

    /**
     * The value is in seconds and is ignored until the framework is initialized. A value of zero or
     * less cancels any pending close. While the UI is hidden, or when immediately is set, the timer
     * restarts from this call; for example, 30 schedules the close 30 s from now. Otherwise the
     * value is only stored and takes effect on the next onAppBackground.
     */
    fun setBackgroundSurvivalTime(aliveTime: Long, immediately: Boolean = false) {
        if (appFrameworkInitialized) {
            WelderexLogApi.nLog("$logTag->setBackgroundSurvivalTime() aliveTime=$aliveTime immediately=$immediately")
            // The value is stored before the branches below, so the next onAppBackground also uses
            // it.
            backgroundSurvivalTime = aliveTime
            if (backgroundSurvivalTime <= 0) {
                WelderexAppThreadApi.cancelDelayUniqueTask(AppCloseWorker::class.java)
            } else if (appUiHidden || immediately) {
                WelderexAppThreadApi.cancelDelayUniqueTask(AppCloseWorker::class.java)
                WelderexAppThreadApi.executeDelayUniqueTask(
                    AppCloseWorker::class.java,
                    backgroundSurvivalTime,
                    TimeUnit.SECONDS
                )
            }
        }
    }

    /**
     * The parameters shadow the currentActivity and onResumedCallback properties, and this method
     * leaves those properties unchanged. Both values go only to the registered lifecycle callbacks
     * object, reached through the static application reference, which is this instance after
     * onCreate.
     */
    fun setOnResumedCallbackListener(
        currentActivity: Activity?,
        onResumedCallback: (() -> Unit)? = null
    ) {
        WelderexLogApi.nLog("$logTag->setOnResumedCallbackListener() activity=$currentActivity")
        application.activityLifecycleCallbacks.setCurrentActivity(currentActivity)
        application.activityLifecycleCallbacks.setResumeCallback(onResumedCallback)
    }

    /**
     * Optional extra listener for the hub database. It gets create and upgrade events after this
     * class has done its own handling.
     */
    var listener: DatabaseAccessor.Companion.Listener? = null
    /**
     * Creates every framework table on a new hub database and only then calls listener, so
     * listener code can rely on these tables. The last four statements must stay in step with
     * handleHubDbUpgrade.
     */
    override fun onDatabaseCreate(db: SQLiteDatabase?) {
        db.let {
            DatabaseAccessor.execSql(it, "CREATE TABLE IF NOT EXISTS table_framework_kv_0000(key TEXT,value TEXT,type TEXT,PRIMARY KEY (type,key) );")
            DatabaseAccessor.createTableWithIndex(
                it,
                "CREATE TABLE IF NOT EXISTS table_order_info(grant TEXT,card TEXT,mob TEXT,uid TEXT,order_id TEXT,cert TEXT,expire LONG,modify_time TEXT,create_time TEXT,dest TEXT,ettl LONG,eperiod BOOLEAN,status integer,PRIMARY KEY (uid,grant) )",
                "CREATE INDEX IF NOT EXISTS table_order_info_index on table_order_info(grant);"
            )
            DatabaseAccessor.execSql(it, "CREATE TABLE IF NOT EXISTS table_framework_user_0000(uid TEXT,openid TEXT,username TEXT,name TEXT,password TEXT,nickname TEXT,accountType integer,auth TEXT,mobile TEXT,email TEXT,mobile_binding TEXT,refresh TEXT,type integer,loginTime TEXT,iconUrl TEXT,thirdpart TEXT,haspwd TEXT,gender TEXT,birth TEXT,grade TEXT,province TEXT,city TEXT,district TEXT,school TEXT,education TEXT,extra TEXT,PRIMARY KEY (uid) )")
            DatabaseAccessor.createTableWithIndex(
                it,
                "CREATE TABLE IF NOT EXISTS table_feedback_message(message_id integer PRIMARY KEY AUTOINCREMENT,message_time TEXT,message_type TEXT,message_content TEXT,message_flag TEXT,resv1  TEXT,resv2  TEXT,resv3  TEXT)", "CREATE INDEX IF NOT EXISTS table_feedback_message_index on table_feedback_message(message_time);"
            )
            DatabaseAccessor.createTableWithIndex(
                it,
                "CREATE TABLE IF NOT EXISTS table_page_during_info(uid TEXT,duration long,zero_time long,type INTEGER,state INTEGER,modify_time long);", "CREATE INDEX IF NOT EXISTS table_page_during_info_index on table_page_during_info(uid,type,state);"
            )
            DatabaseAccessor.execSql(it, "CREATE TABLE IF NOT EXISTS table_sync_data_version_info(uid TEXT,serverTag TEXT,version TEXT,modify_time TEXT,PRIMARY KEY (uid,serverTag) );")
            DatabaseAccessor.execSql(it, "CREATE TABLE IF NOT EXISTS table_operation_ad_info(nid long PRIMARY KEY NOT NULL,type integer,weight integer,show_count integer DEFAULT 0,click_count integer DEFAULT 0,last_time long DEFAULT 0,data TEXT NOT NULL);")
            DatabaseAccessor.execSql(it, "CREATE TABLE IF NOT EXISTS table_app_resource_info(res_group TEXT NOT NULL,res_key_md5 TEXT NOT NULL,res_key TEXT,res_value_md5 TEXT,res_value BLOB,PRIMARY KEY (res_group,res_key_md5) );")
            DatabaseAccessor.execSql(it, "CREATE TABLE IF NOT EXISTS table_home_module_info(uid TEXT,dtype INTEGER,state INTEGER,modify_time long,PRIMARY KEY (uid,dtype) );")
            DatabaseAccessor.execSql(it, "CREATE TABLE IF NOT EXISTS table_learning_record_info(uid TEXT,gid TEXT,type INT,zero_time LONG,uwid TEXT DEFAULT 0,status TEXT DEFAULT 0,content TEXT DEFAULT 0,state INT,modify_time LONG,PRIMARY KEY (uid,gid,type,zero_time,uwid,status));")
            listener?.onDatabaseCreate(it)
        }
    }

    /**
     * Only forwards to listener; missing framework tables are added by handleHubDbUpgrade, not
     * here.
     */
    override fun onDatabaseUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        listener?.onDatabaseUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Repairs and closes nothing. It logs the path, the reporting thread and a stack trace taken
     * here to show the call path, then leaves a marker. deleteCorruptDatabase acts on that marker
     * the next time the hub helper is built, which is once per process.
     */
    override fun onCorruption(db: SQLiteDatabase?) {
        val dbPath = db?.path
        WelderexLogApi.eLog(
            "[database][onCorruption][MARK][path=$dbPath][thread=${Thread.currentThread().name}]"
        )
        WelderexLogApi.eLog(
            "[database][onCorruption][STACK]" + Log.getStackTraceString(
                Throwable("db corruption trace")
            )
        )
        markCorruptDatabase(dbPath)
    }

    /**
     * Used below Android N. registerNetworkCallback registers it, and closeApplication unregisters
     * and clears it.
     */
    private var networkChangeReceiver: AppNetworkChangeReceiver? = null
    /**
     * Used from Android N up in place of the receiver above, with the same lifecycle.
     */
    private var networkCallback: AppNetworkCallback? = null

    /**
     * Order matters: the static reference is set first, then logging, then the lifecycle
     * observers, and onAppInit runs last so all of them are already in place.
     */
    override fun onCreate() {
        super.onCreate()
        application = this
        val start = System.currentTimeMillis()
        // The three lambdas give the log module an uploader, the client id and the channel. The
        // client id is asked for only once the hub database file exists; before that the lambda
        // returns null.
        WelderexLogApi.initAppLog(this,{logData ->
            WelderexAppRequestApi.uploadLogData(logData)
        },{
            if (DatabaseAccessor.hubDatabaseExists()){
            WelderexAppEnvApi.getClientId()
        } else null},{
            WelderexAppEnvApi.getChannel()
        })
        registerActivityLifecycleCallbacks(application.activityLifecycleCallbacks)
        // ProcessLifecycleOwner reports the whole app, not one activity: ON_STOP comes after the
        // last activity stops, and ON_RESUME when one resumes again.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            val isAppExempt = currentActivity is ExemptActivity
            if(isAppExempt.not()) {
                WelderexLogApi.dLog("[LIFECYCLE]=onStateChanged() event=$event")
            }
            // appUiHidden starts false, so the first ON_RESUME after launch does not call
            // onAppForeground. The flag flips even for an exempt activity; only the handler call
            // is skipped.
            if (event == Lifecycle.Event.ON_RESUME) {
                if (appUiHidden) {
                    appUiHidden = false
                    if(isAppExempt.not()) {
                        onAppForeground()
                    }
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                if (appUiHidden.not()) {
                    appUiHidden = true
                    if(isAppExempt.not()) {
                        onAppBackground()
                    }
                }
            }
        })
        onAppInit()
        WelderexLogApi.nLog("[statistics][app][onCreate()][${System.currentTimeMillis() - start}]")
    }

    /**
     * Only logs the level with a readable text; unlisted levels map to an empty string, and no
     * memory is released here.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        val report = when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> getString(R.string.trim_memory_running_moderate)
            TRIM_MEMORY_RUNNING_LOW -> getString(R.string.trim_memory_running_low)
            TRIM_MEMORY_RUNNING_CRITICAL -> getString(R.string.trim_memory_running_critical)
            TRIM_MEMORY_UI_HIDDEN -> getString(R.string.trim_memory_ui_hidden)
            TRIM_MEMORY_BACKGROUND -> getString(R.string.trim_memory_background)
            TRIM_MEMORY_MODERATE -> getString(R.string.trim_memory_moderate)
            TRIM_MEMORY_COMPLETE -> getString(R.string.trim_memory_complete)
            else -> ""
        }
        WelderexLogApi.nLog("[LIFECYCLE]=onTrimMemory level=$level isAppUiHidden=$appUiHidden msg=$report")
    }

    /**
     * Every broadcast sent through the application object goes to LocalBroadcastManager. It
     * reaches only receivers registered there, inside this process, and not receivers registered
     * with the system. A null intent is only logged.
     */
    override fun sendBroadcast(intent: Intent?) {
        if (intent != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        WelderexLogApi.nLog("[app framework broadcast][action]=${intent?.action}")
    }

    /**
     * Returns the hub database, writable by default. Before initialization it opens only if the
     * hub file already exists and returns null otherwise. Any exception while opening is logged
     * and also gives null, so callers must handle null. The first successful call builds
     * hubHelper, including the corrupt-file purge.
     */
    fun getDatabase(writable: Boolean = true): SQLiteDatabase? {
        return try {
            if (appFrameworkInitialized) {
                if (writable) {
                    hubHelper.writableDatabase
                } else {
                    hubHelper.readableDatabase
                }
            } else {
                val isHubDatabaseExisted = DatabaseAccessor.hubDatabaseExists()
                if (isHubDatabaseExisted) {
                    if (writable) {
                        hubHelper.writableDatabase
                    } else {
                        hubHelper.readableDatabase
                    }
                } else {
                    WelderexLogApi.wLog("$logTag->getDatabase() isAppFrameworkInitialized=$appFrameworkInitialized isHubDatabaseExisted=$isHubDatabaseExisted")
                    null
                }
            }
        } catch (e: Exception) {
            WelderexLogApi.eLog("$logTag->getDatabase() isAppFrameworkInitialized=$appFrameworkInitialized writable=$writable ")
            null
        }
    }

    /**
     * Unlike getDatabase, this skips the initialization and existence checks and catches nothing,
     * so opening errors reach the caller.
     */
    fun getDatabaseForInit(): SQLiteDatabase? {
        WelderexLogApi.dLog("$logTag->getDatabaseForInit() isAppFrameworkInitialized=$appFrameworkInitialized")
        return hubHelper.readableDatabase
    }

    /**
     * Returns the separate open database as the platform SQLiteDatabase type, not the org.sqlite
     * type of the hub database. There is no initialization check and no exception handling.
     */
    fun getOpenDatabase(writable: Boolean = true): android.database.sqlite.SQLiteDatabase? {
        return if (writable) {
            openHelper.writableDatabase
        } else {
            openHelper.readableDatabase
        }
    }

    /**
     * This is idempotent. N and above use the default-network callback, and older versions use a
     * CONNECTIVITY_ACTION receiver.
     */
    fun registerNetworkCallback() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (networkCallback == null) {
                    networkCallback = AppNetworkCallback()
                    // The field is set before this call, so if getSystemService returns null,
                    // later calls see a non-null field and do not retry registration.
                    getSystemService(
                        ConnectivityManager::class.java
                    )?.registerDefaultNetworkCallback(networkCallback!!)
                }
            } else {
                if (networkChangeReceiver == null) {
                    val intentFilter = IntentFilter()
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    networkChangeReceiver = AppNetworkChangeReceiver()
                    registerReceiver(networkChangeReceiver, intentFilter)
                }
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag, e)
        }
    }

    /**
     * Finishes the first activity in activityStack whose localClassName matches, then stops, so
     * other instances with that name stay open. A null name does nothing, and no entry is removed
     * from the map.
     */
    fun closeActivity(localClassName: String?) {
        WelderexLogApi.nLog("closeActivity() localClassName=$localClassName")
        if (localClassName == null) {
            return
        }
        for (activity in activityStack.values) {
            if (localClassName == activity?.localClassName) {
                activity.finish()
                break
            }
        }
    }

    /**
     * Finishes every activity in activityStack except those whose localClassName equals the
     * argument; a null argument finishes none. No entry is removed from the map.
     */
    fun closeActivityExcept(localClassName: String?) {
        WelderexLogApi.nLog("closeActivityExcept()")
        if (localClassName == null) {
            return
        }
        for (activity in activityStack.values) {
            if (activity == null || localClassName == activity.localClassName) {
                continue
            }
            activity.finish()
        }
    }

    /**
     * Synchronized, so concurrent calls run the teardown one at a time. The process is killed at
     * the end even when the framework was never initialized or a cleanup step threw.
     */
    @Synchronized
    fun closeApplication() {
        val start = System.currentTimeMillis()
        if (appFrameworkInitialized) {
            WelderexLogApi.nLog("[LIFECYCLE]=${getString(R.string.lifecycle_close_application)}")
            try {
                // An exception from here on skips the remaining steps but not the kill below.
                WelderexAppThreadApi.cancelDelayUniqueTask(AppCloseWorker::class.java)
                unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
                for (activity in activityStack.values) {
                    activity?.finish()
                }
                activityStack.clear()
                hubHelper.close()
                openHelper.close()
                networkChangeReceiver?.let {
                    unregisterReceiver(it)
                    networkChangeReceiver = null
                }
                networkCallback?.let {
                    // Registration happens only from N up, so whenever this field is set the SDK
                    // is also at least M and the unregister runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getSystemService(ConnectivityManager::class.java)
                            ?.unregisterNetworkCallback(it)
                    }
                    networkCallback = null
                }
                // Pending callbacks run after both database helpers are closed and the network
                // observers are removed.
                for (callback in pendingCallbacks)
                    callback.invoke()
                WelderexAppSocketApi.disconnect(1000, "closeApplication()")
                AppDataManager.getInstance().release()
                WelderexLogApi.nLog("[LIFECYCLE]=closeApplication() time=${System.currentTimeMillis() - start}")
            } catch (e: Exception) {
                WelderexLogApi.exception(logTag, e)
            }
        }
        // killProcess normally ends the process at once; exitProcess(0) follows in case it
        // returns.
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * WorkManager reads this configuration when it initializes on demand; only INFO and higher
     * WorkManager logs are kept.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()
    }

    /**
     * Callbacks are kept for the life of the process, and closeApplication runs them once, in
     * order; nothing removes them.
     */
    fun addPendingCallback(callback: () -> Unit) {
        pendingCallbacks.add(callback)
    }
}
