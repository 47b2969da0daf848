/*
 * Wraps the native lexicon library for search and for Chinese and English tokenizing, and does no
 * native work until attach has run and the library reports itself loaded. Each entry point marks
 * activity, which restarts an idle timer only if one is already pending. search builds a cache key
 * from the type, dtypeId, the generation fetched from native and the query forms, then loads
 * through a single-flight LRU. IndexReleaser turns system memory callbacks and the main-thread
 * idle timer into requests to a scheduler on one background thread, which calls releaseIndexes to
 * clear the Java caches and, when allowed, ask native to release.
 */
package welderex.hub

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.welderex.ciku.search.LexiconNative
import com.welderex.ciku.search.SearchStatus
import com.welderex.ciku.search.SearchType
import java.util.concurrent.Executors

/**
 * 词库检索入口：封装原生 hdlex 库的检索与分词。
 *
 * 检索结果按资源版本号缓存在 Java 端 LRU 中；索引释放由 [IndexReleaser] 在系统内存回调
 * 或静默 [idleReleaseDelayMs] 后交给后台线程执行。
 */
object LexiconSearch {

    private const val TAG = "LexiconSearch"

    @Volatile var indexPath: String? = null
        private set

    /** 原生回复中携带的资源版本号。 */
    @Volatile private var resourceGeneration: Long = 0L

    /** 最后一次活动后多久触发静默释放（毫秒）。 */
    @Volatile var idleReleaseDelayMs: Long = 60_000L

    /**
     * A 2 MiB budget measured by estimateBytes, so it bounds estimated result size, not real heap
     * use.
     */
    private const val CACHE_BYTES_LIMIT = 2L * 1024 * 1024

    /**
     * Matches runs of '?' and '*'; the analyzers delete them, so "a?*b" becomes "ab".
     */
    private val WILDCARD_PATTERN = Regex("[?*]+")

    private val searchCache = SingleFlightLruCache<SearchResult>(
        maxBytes = CACHE_BYTES_LIMIT,
        sizeOf = ::estimateBytes,
        statusOf = { it.status },
        cancelled = { SearchResult(SearchStatus.CANCELLED, emptyList()) },
    )

    /** 解析 nativeSearch 的 `arr` 回复，提取 status + items + generation。
     *  首段缺失时返回 INDEX_CORRUPT。 */
    private fun parseResponse(arr: Array<Any?>?): Pair<SearchResult, Long> {
        // A null reply, or a first slot that is not a LongArray, is reported as INDEX_CORRUPT and
        // paired with the last stored generation, which is left unchanged.
        val la = arr?.getOrNull(0) as? LongArray ?: return SearchResult(SearchStatus.INDEX_CORRUPT, emptyList()) to resourceGeneration
        val status = SearchStatus.fromId(la[0].toInt())
        val count  = la[1].toInt()
        val texts   = arr[1] as? Array<String>
        val entries = arr[2] as? IntArray
        val scores  = arr[3] as? FloatArray
        // The header count drives the loop; any of the three arrays may be absent, giving items
        // with null text, null entry or score 0.
        val items = ArrayList<SearchItem>(count)
        for (i in 0 until count) {
            items += SearchItem(texts?.get(i), entries?.get(i), scores?.get(i) ?: 0f)
        }
        // The reply's generation is stored, but search discards this pair's second value and keys
        // by the generation it fetched before the call.
        val gen = la[2] // resourceGeneration
        resourceGeneration = gen
        return SearchResult(status, items) to gen
    }

    private fun estimateBytes(result: SearchResult): Long {
        // Two items with texts "ab" and null cost 64 + (48 + 4) + 48 = 164 bytes.
        var bytes = 64L
        for (item in result.items) bytes += 48L + (item.text?.length ?: 0) * 2L
        return bytes
    }

    private fun isAvailable(): Boolean {
        // Only the not-attached case is logged; a missing native library fails silently here.
        if (attached && LexiconNative.getIsLoaded()) return true
        if (!attached) LexiconNative.log(2, "[$TAG] not attached, call LexiconSearch.attach(context) first")
        return false
    }

    /**
     * 释放 Java 端缓存；原生库可用且允许时再交由 [LexiconNative.nativeReleaseIfIdle] 判断是否释放原生索引。
     */
    private fun releaseIndexes(
        force: Boolean, reason: String, useStamp: Long, nativeEnabled: Boolean,
    ) {
        try {
            // Called on the class rather than on searchCache; the returned byte count is what the
            // log reports before clearing.
            val cacheBytes = SingleFlightLruCache.totalBytesAndClear()
            // Native release needs both the caller's permission and a loaded library; otherwise nb
            // is empty and the log line ends blank.
            val nb = if (nativeEnabled && LexiconNative.getIsLoaded()) LexiconNative.nativeReleaseIfIdle(force, reason, useStamp) else ""
            LexiconNative.log(1, "[$TAG] release reason=$reason cache=${cacheBytes}B\u21920B $nb")
        } catch (t: Throwable) {
            LexiconNative.log(2, "[$TAG] background release failed: $t")
        }
    }

    /**
     * 中文分词：返回原生层切好的词。
     *
     * 未初始化时返回原文且不切词。
     */
    fun analyzeChinese(text: String, dtypeId: String): ChineseAnalysis {
        // When unavailable, no activity is marked and the text comes back without tokens.
        if (!isAvailable()) return ChineseAnalysis(text, emptyList())
        IndexReleaser.markActive()
        // Wildcards are stripped only from what native sees; the result still carries the caller's
        // original text.
        val arr = LexiconNative.nativeAnalyzeChinese(text.replace(WILDCARD_PATTERN, ""), dtypeId)
        updateGeneration(arr)
        val tokens = (arr?.getOrNull(1) as? Array<String>)?.toList() ?: emptyList()
        return ChineseAnalysis(text, tokens)
    }

    /**
     * 英文分词：去掉撇号与通配符并转小写后交给原生层，返回两组 token。
     *
     * 未初始化时返回原文与空结果。
     */
    fun analyzeEnglish(text: String, dtypeId: String, cancel: CancelToken? = null): EnglishAnalysis {
        if (!isAvailable()) return EnglishAnalysis(text, emptyList(), emptyList())
        IndexReleaser.markActive()
        // "Don't*" becomes "dont": both apostrophe forms and wildcards go before lowercasing.
        val lower = text
            .replace("'", "")
            .replace("\u2019", "")
            .replace(WILDCARD_PATTERN, "")
            .lowercase()
        val arr = LexiconNative.nativeAnalyzeEnglish(lower, dtypeId, cancel?.nativeBuffer)
        updateGeneration(arr)
        val enSplit = (arr?.getOrNull(1) as? Array<String>)?.toList() ?: emptyList()
        val enJoin = (arr?.getOrNull(2) as? Array<String>)?.toList() ?: emptyList()
        return EnglishAnalysis(text, enSplit, enJoin)
    }

    /** 使用前调用一次，完成原生层初始化并注册内存回调。 */
    fun attach(context: Context) {
        // Double-checked: the volatile fast path skips the lock, and the recheck inside stops two
        // threads initializing twice.
        if (attached) return
        synchronized(this) {
            if (attached) return
            val app = context.applicationContext ?: context
            if (LexiconNative.getIsLoaded()) {
                val debuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                LexiconNative.nativeInit(app.assets, app.filesDir.absolutePath, debuggable)
                // 把本 APK 基础包与 split 包都注册成 assets 来源。
                val sources = mutableListOf<String>()
                sources += app.applicationInfo.sourceDir
                app.applicationInfo.splitSourceDirs?.let { sources += it }
                LexiconNative.nativeConfigureAssetSources(sources.toTypedArray())
            }
            // 无论原生库是否可用都注册内存回调。
            app.registerComponentCallbacks(IndexReleaser)
            // Set even when the native library is not loaded.
            indexPath = "${app.filesDir.absolutePath}/hdlex"
            // Set last, so isAvailable passes only after init and callback registration have
            // finished.
            attached = true
        }
    }

    @Volatile private var attached = false

    /**
     * 原生内存分布快照，附加 Java 端缓存视图。
     */
    fun dumpMemory(): String {
        // Does not require attach; it only checks whether the library is loaded.
        val native = if (LexiconNative.getIsLoaded()) LexiconNative.nativeDumpMemory() else "libhdlex.so unavailable\n"
        return native + SingleFlightLruCache.describeAll()
    }

    /** [cancel] 已取消时直接返回 CANCELLED。 */
    fun search(type: SearchType, query: String, dtypeId: String? = null, cancel: CancelToken? = null): SearchResult {
        // Cancellation and wildcard checks come before availability, so a wildcard query returns
        // OK with no items even before attach.
        if (cancel?.isCancelled() == true) return SearchResult(SearchStatus.CANCELLED, emptyList())
        // 通配查询直接返回空结果，不走 native。
        if (TextNormalizer.isWildcardQuery(query)) return SearchResult(SearchStatus.OK, emptyList())
        if (!isAvailable()) return SearchResult(SearchStatus.INDEX_MISSING, emptyList())
        IndexReleaser.markActive()
        val forms = type.forms(query)
        // Fetched on every call; because it is part of the key, a new generation misses every
        // entry cached under an older one.
        val gen = LexiconNative.nativeRefreshResourceGeneration(cancel?.nativeBuffer)
        // Fields are joined by U+0001; with dtypeId null, gen 3 and forms [a, b], the key is
        // type.id, then "", 3, a, b, each preceded by U+0001.
        val key = buildString {
            append(type.id)
            append('\u0001'); append(dtypeId ?: "")   // 0x01 分隔
            append('\u0001'); append(gen)
            for (f in forms) { append('\u0001'); append(f) }
        }
        // Pairs the parsed result with the pre-call gen. For a negative gen the cache is bypassed
        // and, if the caller gave no token, a fresh CancelToken supplies the native buffer.
        val compute: (CancelToken) -> Pair<SearchResult, Long> = { ct ->
            val arr = LexiconNative.nativeSearch(type.id, forms, dtypeId, ct.nativeBuffer)
            val res = parseResponse(arr).first
            res to gen
        }
        // 版本号为负时不走缓存
        return if (gen < 0) compute(cancel ?: CancelToken()).first
               else searchCache.getOrLoad(key, gen, cancel, compute)
    }

    /** 从回复首段更新 resourceGeneration。 */
    private fun updateGeneration(arr: Array<Any?>?) {
        (arr?.getOrNull(0) as? LongArray)?.let { resourceGeneration = it[1] }
    }

    /** 业务层任何活动点调用：标记活动并重新倒计时。 */
    fun keepAlive() = IndexReleaser.markActive()

    /**
     * 转发系统内存回调，并在静默 [idleReleaseDelayMs] 后提交一次释放。
     */
    private object IndexReleaser : ComponentCallbacks2 {

        // Read and written only under lock: both callers of scheduleRelease hold it, and the task
        // clears it inside it.
        private var pendingRequest: Runnable? = null
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        // One daemon thread at background priority runs releases in order; markUse yields 0 when
        // the library is not loaded.
        private val releaser: ReleaseScheduler = ReleaseScheduler(
            // 单线程、低优先级的后台释放线程
            executor = Executors.newSingleThreadExecutor { task ->
                Thread(
                    { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); task.run() },
                    "hdlex-release",
                ).apply { isDaemon = true }
            },
            markUse = {
                if (LexiconNative.getIsLoaded()) LexiconNative.nativeMarkUse()
                else 0L
            },
            release = LexiconSearch::releaseIndexes,
        )

        private val lock = Any()

        private fun scheduleRelease() {
            // Drops the previous timer so at most one idle release stays queued on the main
            // looper.
            pendingRequest?.let { mainHandler.removeCallbacks(it) }
            // Captured when scheduled and handed to the scheduler when the timer fires; markActive
            // invalidates the scheduler before rescheduling, so the new timer takes a fresh
            // ticket.
            val ticket = releaser.currentTicket()
            lateinit var task: Runnable
            task = Runnable {
                // 仅当仍是最新安排的定时任务时才释放
                synchronized(lock) {
                    // Identity check skips a task that removeCallbacks could not stop because it
                    // was already running.
                    if (pendingRequest !== task) return@Runnable
                    pendingRequest = null
                }
                releaser.request(onlyUnused = false, reason = "idle", ticket = ticket)
            }
            pendingRequest = task
            mainHandler.postDelayed(task, LexiconSearch.idleReleaseDelayMs)
        }

        /** 业务活动时调用：通知释放调度器，已挂定时器时重新倒计时。 */
        fun markActive() {
            releaser.invalidate()
            synchronized(lock) {
                // Only the UI_HIDDEN branch starts a timer, so activity while the UI is visible
                // never starts one; it only restarts a pending one.
                if (pendingRequest != null) {
                    scheduleRelease()
                }
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        // ---- 系统 trim 信号转发 ----
        override fun onTrimMemory(level: Int) {
            LexiconNative.log(1, "[$TAG] onTrimMemory level=$level")
            // COMPLETE(80) 及以上 / RUNNING_CRITICAL(15)：onlyUnused=false；
            // BACKGROUND(40) 及以上 / RUNNING_LOW(10) / RUNNING_MODERATE(5)：onlyUnused=true；
            // UI_HIDDEN(20)：onlyUnused=true 并挂静默定时器；其余不处理。
            when {
                // Branch order matters: level 80 takes the full release before the ">= 40" test,
                // while level 60 falls to onlyUnused = true.
                level >= 80 || level == 15 -> releaser.request(onlyUnused = false, reason = "trim_$level")
                level >= 40 || level == 10 || level == 5 -> releaser.request(onlyUnused = true, reason = "trim_$level")
                level == 20 -> {
                    // The native index is kept on hide; the idle timer later issues a full request
                    // unless activity keeps pushing it back.
                    releaser.request(onlyUnused = true, reason = "ui_hidden", nativeRequest = false)
                    synchronized(lock) { scheduleRelease() }
                }
            }
        }

        override fun onLowMemory() {
            // Treated like the most severe trim levels: a full release including native.
            releaser.request(onlyUnused = false, reason = "low_memory")
        }
    }
}
