/*
 * Runs integrity checks on the app's own process and decides whether to do nothing, log a report,
 * or close the application. detectRisk is the entry point: it reads the debuggable flag and
 * debugger state, optionally checks for an emulator, picks an action through a priority chain, and
 * on a full check also starts a background scan for root files, hook libraries, suspicious threads
 * and Xposed traces. shouldRunCheck throttles callers through lastCheckTimeMillis, which
 * detectRisk sets. Emulator kills are capped by a counter kept in preferences, and closing always
 * goes through terminateProcess on the UI thread.
 */
package welderex.hub

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.config.AppNativeApi
import com.welderex.log.api.WelderexLogApi
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale
import kotlin.random.Random

object RiskDetector {
    /**
     * Action codes chosen by detectRisk; only REPORT and TERMINATE lead to anything beyond the
     * status log.
     */
    private const val ACTION_NONE = 0
    private const val ACTION_REPORT = 1
    private const val ACTION_TERMINATE = 2
    private const val ACTION_SKIP = 3
    private const val ACTION_UNKNOWN = 4

    /**
     * Minimum gap after the last detectRisk start before shouldRunCheck allows another run.
     */
    private const val CHECK_INTERVAL_MS = 3000L
    /**
     * Number of emulator terminations allowed in a row before handleEmulatorPolicy downgrades to a
     * report.
     */
    private const val MAX_KILL_COUNT = 3
    /**
     * Configured identifiers must be 3 to 32 characters long, and at most 64 of them are kept.
     */
    private const val IDENTIFIER_MAX_LENGTH = 32
    private const val LIST_MAX_SIZE = 64
    /**
     * Identifiers at least this long match as plain substrings; shorter ones must start a token.
     */
    private const val MIN_FULL_MATCH_LENGTH = 5

    /**
     * Marked volatile because detectRisk writes these fields and the background injection task may
     * read or write them from another thread.
     */
    @Volatile
    private var lastCheckTimeMillis = 0L

    /**
     * Set by the background scan on its first hit, so later calls to startInjectionCheck return at
     * once whether or not enforcement was on.
     */
    @Volatile
    private var injectionFlagged = false

    /**
     * Ensures the native anti-debug switch is turned on at most once per process.
     */
    @Volatile
    private var nativeGuardEnabled = false

    private const val XPOSED_BRIDGE_CLASS_NAME = "de.robv.android.xposed.XposedBridge"

    private val tagLazy = lazy { RiskDetector::class.java.simpleName }
    private val logTag: String
        get() = tagLazy.value

    /**
     * Lowercase substrings compared against the lowercased Build fields in detectEmulator.
     */
    private val emulatorNames = listOf(
        "emulator",
        "sdk_gphone",
        "google_sdk",
        "goldfish",
        "ranchu",
        "qemu",
        "vbox",
        "genymotion",
        "ldplayer",
        "lemon",
        "nox",
        "mumu",
        "tencent",
        "bluestacks",
        "youwave",
        "droid4x",
        "memu"
    )

    private val emulatorFilePaths = arrayOf(
        "/dev/socket/qemud",
        "/dev/qemu_pipe",
        "/system/lib/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace",
        "/system/bin/qemu-props",
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd"
    )

    private val rootFilePaths = arrayOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/app/Superuser.apk",
        "/data/adb/magisk",
        "/sbin/.magisk"
    )

    private val hookFrameworkNames = listOf(
        "frida",
        "gum-js",
        "gadget",
        "substrate",
        "xposed",
        "sandhook"
    )

    /**
     * Prefixes for .so mappings that count as loaded from a writable location; any match flags the
     * path, so overlapping entries are harmless.
     */
    private val suspiciousPaths = listOf(
        "/data/local/tmp",
        "/data/local/",
        "/sdcard",
        "/storage/emulated",
        "/storage/",
        "/mnt/sdcard",
        "/mnt/",
        "/tmp/",
        "/data/data/com.termux"
    )

    /**
     * Compared by substring against thread names that have already been lowercased.
     */
    private val injectionThreadNames = listOf(
        "gum-js-loop",
        "pool-frida",
        "frida"
    )

    private val xposedFilePaths = arrayOf(
        "/system/framework/XposedBridge.jar",
        "/system/lib/libxposed_art.so"
    )

    // Built-in identifiers plus the configured extra ones
    private fun loadEmulatorNames(): List<String> {
        // The configured value is a JSON string list; when it is empty only the built-in names are
        // used.
        val emulatorIdentifier by StringPreferenceKey(0, "1107", "")
        if (emulatorIdentifier.isEmpty()) {
            return emulatorNames
        }
        // For example, [" NOX ","ab","MyEmu"] yields "nox" and "myemu", drops "ab" for length, and
        // the final distinct removes the duplicate "nox". A parse failure is logged and adds
        // nothing.
        val parsedIdentifiers = try {
            JsonUtils.parseStringList(emulatorIdentifier)
                .map { identifier ->
                    identifier.trim().lowercase(Locale.ROOT)
                }
                .filter { identifier ->
                    identifier.length in 3..IDENTIFIER_MAX_LENGTH
                }
                .distinct()
                .take(LIST_MAX_SIZE)
        } catch (throwable: Throwable) {
            WelderexLogApi.exception(logTag, throwable)
            emptyList()
        }
        return (emulatorNames + parsedIdentifiers).distinct()
    }

    private fun detectEmulator(): Boolean {
        val ts = System.currentTimeMillis()
        // Null Build fields become empty strings, which matchesIdentifier never matches.
        val buildSignals = listOf(
            Build.FINGERPRINT,
            Build.MODEL,
            Build.MANUFACTURER,
            Build.BRAND,
            Build.DEVICE,
            Build.PRODUCT,
            Build.HARDWARE,
            Build.BOARD,
            Build.BOOTLOADER,
            Build.HOST
        ).map { it?.lowercase(Locale.ROOT).orEmpty() }
        // Only the first matching identifier, in list order, is reported, even when several match.
        val hitIdentifier = loadEmulatorNames().firstOrNull { name ->
            buildSignals.any { signal ->
                matchesIdentifier(signal, name)
            }
        }
        // The file probe runs even after an identifier hit, so the log shows both results.
        val hitFile = findEmulatorFile()
        val isEmulator = hitIdentifier != null || hitFile != null
        WelderexLogApi.iLog("[PD] detectEmulator() isEmulator=$isEmulator hitIdentifier=$hitIdentifier hitFile=$hitFile build=${buildSignals.joinToString(" ")} ts=${System.currentTimeMillis() - ts}")
        return isEmulator
    }

    private fun findEmulatorFile(): String? {
        // A SecurityException from exists() is caught and treated as no file found.
        try {
            for (path in emulatorFilePaths) {
                val file = File(path)
                if (file.exists()) {
                    WelderexLogApi.wLog("[PD] detectEmulatorFiles() filePath=$path")
                    return path
                }
            }
        } catch (throwable: Throwable) {
            WelderexLogApi.exception(logTag, throwable)
        }
        return null
    }

    /**
     * Runs on a worker thread so detectRisk does not wait on /proc reads.
     */
    private fun startInjectionCheck() {
        if (injectionFlagged) {
            return
        }
        WelderexAppThreadApi.executeTask {
            try {
                val ts = System.currentTimeMillis()
                val risks = ArrayList<String>()
                // All four probes always run, and each adds at most one entry, so the list shows
                // every category that was hit.
                findRootFile()?.let { path ->
                    risks.add("root:$path")
                }
                scanProcMaps()?.let { entry ->
                    risks.add("maps:$entry")
                }
                findInjectionThread()?.let { thread ->
                    risks.add("thread:$thread")
                }
                findXposedFile()?.let { risk ->
                    risks.add("xposed:$risk")
                }
                WelderexLogApi.iLog("[PD] detectInjectionEnvironment() risks=$risks ts=${System.currentTimeMillis() - ts}")
                if (risks.isNotEmpty()) {
                    injectionFlagged = true
                    // Enforcement is read only after a hit, and it defaults to false, which means
                    // log only.
                    val injectionEnforced by StringPreferenceKey(0, "1108", false)
                    WelderexLogApi.fLog("[PD] Injection environment detected risks=$risks enforced=$injectionEnforced")
                    if (injectionEnforced) {
                        terminateProcess()
                    }
                }
            } catch (throwable: Throwable) {
                WelderexLogApi.exception(logTag, throwable)
            }
        }
    }

    /**
     * Lines are read lazily and reading stops at the first flagged one; exceptions propagate to
     * the catch in startInjectionCheck.
     */
    private fun scanProcMaps(): String? {
        val mapsFile = File("/proc/self/maps")
        if (!mapsFile.exists()) {
            return null
        }
        return BufferedReader(InputStreamReader(FileInputStream(mapsFile), Charsets.UTF_8), 8192).use { reader ->
            reader.lineSequence().mapNotNull(::findHookFramework).firstOrNull()
        }
    }

    private fun findInjectionThread(): String? {
        val taskDir = File("/proc/self/task")
        // If the task directory cannot be listed, no thread risk is reported.
        val taskFiles = taskDir.listFiles() ?: return null
        for (taskFile in taskFiles) {
            // A thread can exit between listing and reading its comm file; that failure skips the
            // thread rather than aborting the scan.
            val threadName = runCatching {
                File(taskFile, "comm").readText().trim().lowercase(Locale.ROOT)
            }.getOrNull() ?: continue
            injectionThreadNames.firstOrNull { name ->
                threadName.contains(name)
            }?.let {
                return it
            }
        }
        return null
    }

    private fun findRootFile(): String? {
        for (path in rootFilePaths) {
            if (File(path).exists()) {
                return path
            }
        }
        return null
    }

    private fun findXposedFile(): String? {
        for (path in xposedFilePaths) {
            if (File(path).exists()) {
                return path
            }
        }
        // Succeeds only if the class can be loaded from this class's loader, and it returns the
        // class name as the marker.
        return runCatching {
            Class.forName(XPOSED_BRIDGE_CLASS_NAME)
            XPOSED_BRIDGE_CLASS_NAME
        }.getOrNull()
    }

    // Long identifiers match anywhere; short ones only at the start of a token
    private fun matchesIdentifier(signal: String, identifier: String): Boolean {
        // For example, "nox" is shorter than 5, so the signal "innoxious" does not match, but
        // "nox_x86" splits into "nox" and "x86" and does. "goldfish" is long enough to match
        // anywhere.
        if (signal.isEmpty() || identifier.isEmpty()) {
            return false
        }
        if (identifier.length >= MIN_FULL_MATCH_LENGTH) {
            return signal.contains(identifier)
        }
        return signal
            .split(Regex("[^a-z0-9]+"))
            .any { token ->
                token.startsWith(identifier)
            }
    }

    // Returns a hook framework name or a native library loaded from a writable location
    private fun findHookFramework(line: String): String? {
        // Framework names are matched on the lowercased line, but the path check below uses the
        // original casing.
        val lowerLine = line.lowercase(Locale.ROOT)
        hookFrameworkNames.firstOrNull { name ->
            lowerLine.contains(name)
        }?.let { hookName ->
            return hookName
        }
        // The path is taken from the first slash on the line, e.g. "... 123
        // /data/local/tmp/libx.so" gives "/data/local/tmp/libx.so", which starts with a listed
        // prefix and is returned.
        val pathStart = line.indexOf('/')
        if (pathStart < 0) {
            return null
        }
        val path = line.substring(pathStart).trim()
        // Only shared-library mappings are considered, and the suffix check is case-sensitive.
        if (!path.endsWith(".so")) {
            return null
        }
        if (suspiciousPaths.any { prefix ->
                path.startsWith(prefix)
            }
        ) {
            return path
        }
        return null
    }

    /**
     * Shares the counter key with handleEmulatorPolicy and skips the write when the counter is
     * already zero.
     */
    private fun resetKillCounter() {
        try {
            val sp = PreferenceDelegate.getPreferences()
            if (sp.getInt("00701", 0) != 0) {
                sp.edit().putInt("00701", 0).apply()
            }
        } catch (throwable: Throwable) {
            WelderexLogApi.exception(logTag, throwable)
        }
    }

    // Kills on an unsupported emulator, but falls back to reporting after repeated kills
    private fun handleEmulatorPolicy(isEmulator: Boolean): Int {
        var killCount: Int
        val emulatorSupported by StringPreferenceKey(0, "1106", true)
        // A non-emulator or a supported emulator clears the counter, so the cap counts only
        // consecutive blocked runs.
        if (!isEmulator || emulatorSupported) {
            resetKillCounter()
            return ACTION_NONE
        }

        val emulatorIdentifier by StringPreferenceKey(0, "1107", "")
        val sp = PreferenceDelegate.getPreferences()
        // The count is tied to a hash of the configured identifier list, so changing the list
        // restarts it at 0. For example, with a matching hash and a stored 2, the method writes 3
        // and terminates, and the next run sees 3 and only reports.
        val identifierHash = emulatorIdentifier.hashCode().toString()
        killCount = if (sp.getString("00702", "") == identifierHash) {
            sp.getInt("00701", 0)
        } else {
            0
        }

        if (killCount >= MAX_KILL_COUNT) {
            WelderexLogApi.fLog("[PD] Emulator policy failsafe triggered killCount=$killCount, downgrade to report!")
            return ACTION_REPORT
        }

        // commit is synchronous, so the new count is stored before the process is closed.
        try {
            sp
                .edit()
                .putString("00702", identifierHash)
                .putInt("00701", killCount + 1)
                .commit()
        } catch (throwable: Throwable) {
            WelderexLogApi.exception(logTag, throwable)
        }
        return ACTION_TERMINATE
    }

    /**
     * Returns false within 3 s of the last start; otherwise it is true on about one call in four.
     */
    fun shouldRunCheck(): Boolean {
        if (System.currentTimeMillis() - lastCheckTimeMillis < CHECK_INTERVAL_MS) {
            return false
        }
        return Random.nextInt(4) == 0
    }

    /**
     * isDiotsDetect turns on the emulator check, the injection scan and the native guard.
     */
    fun detectRisk(isDiotsDetect: Boolean = false) {
        var action = ACTION_NONE
        var reason = ""
        var isEmulator = false
        var isDebuggable = false
        var isDebuggerAttached = false
        var isDebuggerConnected = false
        var waitingForDebugger = false
        var isDevBuild = false
        var isHostDebugBuild = false
        val startTs = System.currentTimeMillis()
        try {
            // Set before anything can throw, so a failed run still counts for throttling.
            lastCheckTimeMillis = startTs
            isDebuggable =
                (AppBaseApplication.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val hostDebugBuild by PreferenceDelegate("0050", false)
            isHostDebugBuild = hostDebugBuild
            isDebuggerConnected = Debug.isDebuggerConnected()
            waitingForDebugger = Debug.waitingForDebugger()
            // A dev build needs both the manifest flag and the stored host flag, and it skips
            // every enforcement step below.
            isDevBuild = isDebuggable && isHostDebugBuild
            if (isDiotsDetect) {
                isEmulator = detectEmulator()
            }
            if (!isDevBuild) {
                isDebuggerAttached = AppNativeApi.isDebuggerAttached()
                // Priority order: native debugger, then Java debugger, then emulator policy, which
                // is reached only when no debugger is found.
                when {
                    isDebuggerAttached -> {
                        action = ACTION_TERMINATE
                        reason = "debugger attached"
                    }
                    isDebuggerConnected -> {
                        action = ACTION_TERMINATE
                        reason = "debugger connected"
                    }
                    isDiotsDetect -> {
                        action = handleEmulatorPolicy(isEmulator)
                        if (action != ACTION_NONE) {
                            reason = "emulator"
                        }
                    }
                }
                // Applies only when nothing was chosen above, including a supported emulator, and
                // is enforced only when configured.
                if (action == ACTION_NONE && isDebuggable && !isHostDebugBuild) {
                    val debuggableEnforced by StringPreferenceKey(0, "1109", false)
                    action = if (debuggableEnforced) ACTION_TERMINATE else ACTION_REPORT
                    reason = "debuggable flag on non-debug build"
                }
                // Started even when the action is already TERMINATE, and only on full checks.
                if (isDiotsDetect) {
                    startInjectionCheck()
                    if (!nativeGuardEnabled) {
                        nativeGuardEnabled = true
                        AppNativeApi.setAntiDebugEnabled(true)
                    }
                }
            }
        } catch (throwable: Throwable) {
            WelderexLogApi.exception(logTag, throwable)
        }

        WelderexLogApi.iLog("[PD] isEmulator=$isEmulator isDevBuild=$isDevBuild isDebuggable=$isDebuggable isHostDebugBuild=$isHostDebugBuild isDebuggerConnected=$isDebuggerConnected waitingForDebugger=$waitingForDebugger isDebuggerAttached=$isDebuggerAttached action=$action ts=${System.currentTimeMillis() - startTs}")

        // Toasts appear only on debuggable builds, dev builds included; isEmulator can be true
        // only on full checks.
        if (isDebuggable) {
            when {
                isDebuggerAttached || isDebuggerConnected -> {
                    WelderexAppUiApi.showToast(AppResources.StringResIds.debuggerDetectedTip)
                }
                isEmulator -> {
                    WelderexAppUiApi.showToast(AppResources.StringResIds.emulatorDetectedTip)
                }
                else -> {
                    WelderexAppUiApi.showToast(AppResources.StringResIds.debuggableBuildTip)
                }
            }
        }

        if (action == ACTION_REPORT) {
            WelderexLogApi.fLog("[PD] Risk detected($reason), report only!")
        } else if (action == ACTION_TERMINATE) {
            WelderexLogApi.fLog("[PD] Risk detected($reason), terminating the process!!!")
            terminateProcess()
        }
    }

    private fun terminateProcess() {
        // Closing is posted to the UI thread, so callers on worker threads return before the app
        // closes.
        WelderexAppThreadApi.executeUiTask {
            AppBaseApplication.application.closeApplication()
        }
    }
}
