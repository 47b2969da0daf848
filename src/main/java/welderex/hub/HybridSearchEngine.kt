package welderex.hub

import android.content.Context
import android.os.Process
import com.welderex.ciku.search.HybridScope
import com.welderex.ciku.search.LexiconNative
import com.welderex.ciku.search.QueryRoute
import com.welderex.ciku.search.RecallGroupType
import com.welderex.ciku.search.SearchStatus
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Hybrid lexicon search engine backed by the native lexicon library.
 */
class HybridSearchEngine(
    context: Context,
    private val config: EngineConfig,
) {
    /**
     * Suggest mode gets a 2 MiB budget and other modes 1 MiB. Entries are weighed with
     * estimateBytes, and the cancelled lambda supplies a CANCELLED Raw with no groups.
     */
    private val cache = SingleFlightLruCache<Raw>(
        maxBytes = if (config.engineOptions.isSuggestMode) CACHE_BYTES_LARGE else CACHE_BYTES_SMALL,
        sizeOf = { estimateBytes(it) },
        statusOf = { it.status },
        cancelled = { Raw(SearchStatus.CANCELLED, emptyList()) },
    )
    /**
     * 0 means no native engine was created. Each search entry point checks for it and reports
     * INDEX_MISSING instead of calling into native code.
     */
    private val engineHandle: Long
    /**
     * Its native buffer is handed to nativePreload. release() cancels it, so a preload that is
     * still running can see the shutdown.
     */
    private val shutdownToken = CancelToken()
    // Native calls on engineHandle hold the read lock; destroying the handle takes the write lock.
    private val handleLock = ReentrantReadWriteLock()
    // Set once the native engine exists and preloading has been scheduled.
    private var preloadTask: Future<*>? = null

    /**
     * Set only in release() while holding the object monitor. Searches read it once before any
     * native work and again inside the read lock, because release() may run between the two
     * checks.
     */
    @Volatile
    private var closed = false

    /**
     * Updated from meta[1] whenever parseNativeResult succeeds. buildResult reports it for early
     * returns, and parseNativeResult returns it when the output is corrupt.
     */
    @Volatile
    private var lastGeneration = 0L

    /**
     * attach runs before the load check. The engine is created only when the native library
     * reports it is loaded. A null dictionary passes null bytes and start uwid 0.
     */
    init {
        LexiconSearch.attach(context)
        engineHandle = if (LexiconNative.getIsLoaded()) {
            val dictionary = config.dictionary
            LexiconNative.nativeEngineCreate(
                config.language,
                config.hasChinese,
                dictionary?.bytes,
                dictionary?.startUwid ?: 0,
                config.engineOptions.maxThreads,
            )
        } else {
            0L
        }
        // Preloading needs a live handle, so with no engine preloadTask stays null and
        // awaitPreload returns at once.
        if (engineHandle != 0L) {
            schedulePreload()
        }
    }

    /**
     * Two base resource names are always loaded, plus a Chinese word resource when hasChinese is
     * set. Suggest mode then adds four suggest and visibility names, and other modes add two
     * word-dictionary names. For example, a Chinese language outside suggest mode preloads 2 + 1 +
     * 2 = 5 resources.
     */
    private fun schedulePreload() {
        val names = arrayListOf("hd_lemma_base_en", "hd_phrase_${config.language}_en")
        if (config.hasChinese) names.add("hd_word_${config.language}_zh")
        if (config.engineOptions.isSuggestMode) {
            names += listOf(
                "hd_suggest_${config.language}_en",
                "hd_suggest_${config.language}_suffix_en",
                "hd_suggest_${config.language}_bindings_en",
                "hd_visibility_${config.language}",
            )
        } else {
            names += listOf("hd_word_dict_en", "hd_word_suffix_en")
        }
        // The shared executor has one thread, so preloads from all engines run one after another.
        // The task keeps a reference to this engine until it has run.
        preloadTask = PRELOAD_EXECUTOR.submit(Runnable { runPreload(this, names) })
    }

    /**
     * Picks the native route and a direction flag, which is FLAG_TRUE only for a suffix affix. The
     * checks run in order and the first match wins. With chineseNormalize on, "12-" is NORMAL
     * because it has digits and no letters, and the affix check is never reached. "un-" is
     * AFFIX/0, "-ness" is AFFIX/1, and "e-mail-" is INVALID.
     */
    private fun routeQuery(query: String, pattern: String): Pair<QueryRoute, Int> {
        // The wildcard test looks at the raw query, not the normalized pattern.
        if (config.wildcardEnabled && (query.any { it == '?' || it == '*' })) {
            return QueryRoute.WILDCARD to FLAG_FALSE
        }
        if (config.engineOptions.chineseNormalize &&
            pattern.any { it in '0'..'9' } &&
            !pattern.any(Character::isLetter)
        ) {
            // Patterns with digits but no letters use the normal route.
            return QueryRoute.NORMAL to FLAG_FALSE
        }
        // Only a leading or trailing hyphen makes a query an affix candidate. A hyphen in the
        // middle, as in "co-op", stays NORMAL.
        if (config.affixEnabled && (pattern.startsWith('-') || pattern.endsWith('-'))) {
            return when {
                PREFIX_PATTERN.matches(pattern) -> QueryRoute.AFFIX to FLAG_FALSE
                SUFFIX_PATTERN.matches(pattern) -> QueryRoute.AFFIX to FLAG_TRUE
                else -> QueryRoute.INVALID to FLAG_FALSE
            }
        }
        return QueryRoute.NORMAL to FLAG_FALSE
    }

    /**
     * Expected layout: [0] meta (status id, generation), [1] group ids, [2] per-group exclusive
     * end offsets into [3], [3] the uwid array, [4] labels, and optionally [5] plan rows. A
     * missing meta array yields INDEX_CORRUPT with the previous generation.
     */
    private fun parseNativeResult(output: Array<Any?>?): Pair<Raw, Long> {
        val meta = output?.getOrNull(0) as? LongArray
            ?: return Raw(SearchStatus.INDEX_CORRUPT, emptyList()) to lastGeneration
        val idsArr = output[1] as IntArray
        val starts = output[2] as IntArray
        val ends = output[3] as IntArray
        @Suppress("UNCHECKED_CAST") val labels = output[4] as Array<String?>
        val groups = ArrayList<RecallGroup>(idsArr.size)
        var hidden: List<String> = emptyList()
        var from = 0
        // Offsets must be non-decreasing and within [3]. With starts [2, 5] and five uwids, group
        // 0 takes 0..2 and group 1 takes 2..5. With starts [3, 2], the second group fails and the
        // whole result is INDEX_CORRUPT.
        for (i in idsArr.indices) {
            if (starts[i] < from || starts[i] > ends.size) {
                return Raw(SearchStatus.INDEX_CORRUPT, emptyList()) to lastGeneration
            }
            val uwid = UwidSlice(ends, from, starts[i])
            // The cursor advances even when fromId returns null, so the slice of an unknown group
            // id is skipped rather than merged into the next group.
            from = starts[i]
            when {
                // If several slices carry the hidden id, the last one wins.
                idsArr[i] == HIDDEN_GROUP_ID -> hidden = uwid
                else -> RecallGroupType.fromId(idsArr[i])?.let { type ->
                    groups.add(RecallGroup(type, labels[i], uwid))
                }
            }
        }
        // The generation is recorded only after every group has validated.
        lastGeneration = meta[1]
        val plans = if (output.size > 5) SearchResultRow.parseRows(output[5], ends) else emptyList()
        return Raw(SearchStatus.fromId(meta[0].toInt()), groups, hidden, plans) to meta[1]
    }

    /**
     * Counts 64 bytes of overhead, 4 per hidden entry, the plans' own estimates, and per group 64
     * plus 4 per item plus 2 per label char. One group of 10 items with a 5-char label, and
     * nothing else, weighs 64 + 64 + 40 + 10 = 178 bytes.
     */
    private fun estimateBytes(value: Raw): Long = value.hidden.size * 4L + 64 +
        value.plans.sumOf { it.estimatedBytes() } + value.groups.sumOf { group ->
            64 + group.items.size * 4L + (group.label?.length ?: 0) * 2L
        }

    /**
     * Builds the query forms and picks a route. It returns early on cancellation, on wildcard
     * queries or when no engine exists. Otherwise it reads the resource generation, loads the
     * result through the cache or directly, queues index generation, and wraps the result.
     */
    private fun runSearch(
        query: String,
        scope: HybridScope,
        cancel: CancelToken?,
        detailed: Boolean,
    ): SearchDetailed {
        val hasChinese = TextNormalizer.containsChinese(query)
        // Full-width digits become ASCII only when chineseNormalize is on, and the text is then
        // lowercased with the root locale.
        val fullWidthQuery = if (config.engineOptions.chineseNormalize) {
            TextNormalizer.fullWidthDigitsToAscii(query)
        } else {
            query
        }.lowercase(Locale.ROOT)
        val baseKey = TextNormalizer.normalizeForSearch(fullWidthQuery, false)
        // Chinese queries are keyed on their Han characters and digits only. Other queries use the
        // search-normalized form.
        val normalizedKey = if (hasChinese) {
            TextNormalizer.keepHanAndDigits(fullWidthQuery)
        } else {
            baseKey
        }
        val normalizedPatternInput =
            if (config.engineOptions.chineseNormalize) {
                TextNormalizer.fullWidthDigitsToAscii(query)
            } else {
                query
            }
        val pattern = normalizeQuery(normalizedPatternInput)
        // The raw query goes in so that '?' and '*' are detected before normalization.
        val (route, flags) = routeQuery(query, pattern)
        // Checked before any native call, so a query cancelled up front does no native work.
        if (cancel?.isCancelled() == true) {
            return buildResult(scope, route, normalizedKey, hasChinese, query, SearchStatus.CANCELLED)
        }
        // Queries that TextNormalizer.isWildcardQuery accepts return OK with no groups and never
        // reach the engine.
        if (TextNormalizer.isWildcardQuery(query)) {
            return buildResult(scope, route, normalizedKey, hasChinese, query, SearchStatus.OK)
        }
        if (engineHandle == 0L || closed) {
            return buildResult(scope, route, normalizedKey, hasChinese, query, SearchStatus.INDEX_MISSING)
        }
        // keepAlive is called before every native call in this method.
        LexiconSearch.keepAlive()
        // A negative generation turns off caching at the cache decision below.
        val generation =
            LexiconNative.nativeRefreshResourceGeneration(cancel?.nativeBuffer)
        val wordSource = config.sources.word()
        val sentenceSource = config.sources.sentence()
        val phraseSource = config.sources.phrase()
        val sources = arrayOf(wordSource, sentenceSource, phraseSource)
        // Needed only for Chinese NORMAL queries. SENTENCE scope identifies the sentence source
        // and other scopes the word source. The value is folded into the cache key, so changed
        // Chinese resources produce a new key.
        val chineseIdentity =
            if (hasChinese && route == QueryRoute.NORMAL) {
                val chineseSource =
                    if (scope == HybridScope.SENTENCE) sentenceSource else wordSource
                LexiconNative.nativeChineseResourceIdentity(
                    config.language,
                    scope.id,
                    chineseSource?.id,
                    chineseSource?.version ?: 0,
                    chineseSource?.revision ?: 0,
                    cancel?.nativeBuffer,
                )
            } else {
                0L
            }
        // Checked again because the two native lookups above may take time.
        if (cancel?.isCancelled() == true) {
            return buildResult(scope, route, normalizedKey, hasChinese, query, SearchStatus.CANCELLED)
        }
        // The native search receives these eight strings by position, and the same array is folded
        // into the cache key, so reordering changes both. The last slot is empty for non-Chinese
        // queries.
        val params = arrayOf(
            fullWidthQuery,
            normalizedKey,
            baseKey,
            fullWidthQuery.trim().lowercase(Locale.ROOT),
            pattern,
            pattern.trim('-'),
            TextNormalizer.lowercaseAndNormalize(query),
            if (hasChinese) TextNormalizer.normalizeAlnum(query) else "",
        )
        // Cache key covering scope, mode, resource generations, query forms and sources.
        val key = buildString {
            append(scope.id)
            // Detailed and plain searches return different native output, so they must never share
            // a cache entry.
            append(if (detailed) "|detail-v1" else "|legacy")
            append('|').append(generation)
            append('|').append(chineseIdentity)
            params.forEach { append('\u0001').append(it) }
            sources.forEach {
                append('\u0001').append(it?.id)
                    .append('|').append(it?.version).append('|').append(it?.revision)
            }
        }
        // The closed check is repeated under the read lock because release() may have run since
        // the earlier check. Holding the lock keeps the handle from being destroyed during the
        // call. The source arrays are parallel, with "" and 0 for missing sources. The generation
        // read above is returned, not the one in the native meta.
        val loader: (CancelToken) -> Pair<Raw, Long> = { token ->
            val nativeSearch = if (detailed) {
                LexiconNative::nativeEngineSearchDetailed
            } else {
                LexiconNative::nativeEngineSearch
            }
            handleLock.read {
                if (closed) return@read Raw(SearchStatus.INDEX_MISSING, emptyList()) to generation
                val output = nativeSearch(
                    engineHandle,
                    intArrayOf(scope.id, route.id, if (hasChinese) FLAG_TRUE else FLAG_FALSE, flags),
                    params,
                    sources.map { it?.id.orEmpty() }.toTypedArray(),
                    IntArray(sources.size) { sources[it]?.version ?: 0 },
                    IntArray(sources.size) { sources[it]?.revision ?: 0 },
                    token.nativeBuffer,
                )
                parseNativeResult(output).first to generation
            }
        }
        // NORMAL and INVALID routes are cached when the generation is non-negative. AFFIX and
        // WILDCARD always load directly, with a fresh token when the caller gave none.
        val raw = if (generation >= 0 && route != QueryRoute.AFFIX && route != QueryRoute.WILDCARD) {
            cache.getOrLoad(key, generation, cancel, loader)
        } else {
            loader(cancel ?: CancelToken()).first
        }
        // Only the returned status is rewritten. The enqueue calls below still receive the raw
        // status.
        val resultStatus =
            if (raw.status == SearchStatus.INDEX_MISSING && SearchGenerator.isPending(config.language)) {
                // Report that the missing index is still being generated.
                SearchStatus.GENERATING
            } else {
                raw.status
            }
        SearchGenerator.enqueue(
            config,
            raw.status,
            word = scope == HybridScope.WORD,
        )
        // Chinese NORMAL searches in these three scopes also queue the Chinese indexes.
        val needsCascadeIndexes =
            route == QueryRoute.NORMAL && hasChinese && scope in listOf(HybridScope.WORD, HybridScope.PHRASE, HybridScope.SENTENCE)
        if (needsCascadeIndexes) {
            SearchGenerator.enqueue(
                config,
                raw.status,
                chinese = true,
            )
        }
        // Unlike buildResult, this result carries the generation read for this search and the
        // cache key. Plans are dropped when the status is CANCELLED.
        return buildResult(
            scope,
            route,
            normalizedKey,
            hasChinese,
            query,
            resultStatus,
            raw.groups,
            raw.hidden,
        ).let { result ->
            SearchDetailed(
                result.result,
                query,
                generation,
                if (resultStatus == SearchStatus.CANCELLED) emptyList() else raw.plans,
                key,
            )
        }
    }

    /**
     * Used for early returns and as the base of full results. It reports lastGeneration and
     * carries no plans.
     */
    private fun buildResult(
        scope: HybridScope,
        route: QueryRoute,
        normalizedKey: String,
        hasChinese: Boolean,
        query: String,
        status: SearchStatus,
        groups: List<RecallGroup> = emptyList(),
        hidden: List<String> = emptyList(),
    ): SearchDetailed = SearchDetailed(
        SearchResult(status, scope, route, normalizedKey, hasChinese, groups, hidden),
        query,
        lastGeneration,
        emptyList(),
    )

    /**
     * Trims the input and lowercases only ASCII A–Z. Other letters keep their case, so " Über- "
     * becomes "Über-". Full-width digits are converted first when chineseNormalize is on.
     */
    private fun normalizeQuery(query: String): String = buildString(query.length) {
        val source =
            if (config.engineOptions.chineseNormalize) {
                TextNormalizer.fullWidthDigitsToAscii(query)
            } else {
                query
            }.trim()
        source.forEach { append(if (it in 'A'..'Z') it + ('a' - 'A') else it) }
    }

    /**
     * The cached value: status, recall groups, hidden uwids and detailed plan rows.
     */
    private class Raw(
        val status: SearchStatus,
        val groups: List<RecallGroup>,
        val hidden: List<String> = emptyList(),
        val plans: List<SearchResultRow> = emptyList(),
    )

    /**
     * Pages through AFFIX and WILDCARD routes only. NORMAL routes get UNSUPPORTED_TYPE, while
     * INVALID patterns and wildcard queries return an empty page marked as ended. A cursor is
     * valid only for the same handle, pattern and word source that produced it.
     */
    internal fun searchPage(
        query: String,
        cursor: SearchCursor? = null,
        pageSize: Int = 50,
        cancel: CancelToken? = null,
    ): PatternSearchPage {
        /**
         * Sizes such as 0 or 5000 throw IllegalArgumentException before any other work.
         */
        require(pageSize in 1..4096) { "pageSize must be in 1..4096" }
        val pattern = normalizeQuery(query)
        val route = routeQuery(query, pattern)
        val patternFlags = route.second
        if (cancel?.isCancelled() == true) return errorPage(SearchStatus.CANCELLED)
        if (TextNormalizer.isWildcardQuery(query)) {
            return PatternSearchPage(SearchStatus.OK, emptyList(), null, true, false)
        }
        if (engineHandle == 0L || closed) return errorPage(SearchStatus.INDEX_MISSING)
        if (route.first == QueryRoute.INVALID) {
            return PatternSearchPage(SearchStatus.OK, emptyList(), null, true)
        }
        if (route.first != QueryRoute.AFFIX && route.first != QueryRoute.WILDCARD) {
            return errorPage(SearchStatus.UNSUPPORTED_TYPE)
        }
        val wordSource = config.sources.word()
        /**
         * Bound into each cursor. If the word source's id, version or revision changes between
         * pages, the next request is INDEX_STALE.
         */
        val sourceKey = "${wordSource?.id}|${wordSource?.version}|${wordSource?.revision}"
        if (cursor != null &&
            (cursor.handle != engineHandle || cursor.query != pattern || cursor.key != sourceKey)
        ) {
            return errorPage(SearchStatus.INDEX_STALE)
        }
        LexiconSearch.keepAlive()
        /**
         * read is inline, so the return inside exits searchPage while the lock is released
         * normally.
         */
        val output = handleLock.read {
            if (closed) return errorPage(SearchStatus.INDEX_MISSING)
            LexiconNative.nativePatternPage(
                handle = engineHandle,
                patternType = route.first.id,
                direction = patternFlags,
                key = pattern,
                path = wordSource?.id,
                identityKind = wordSource?.version ?: 0,
                identityToken = wordSource?.revision ?: 0,
                cursorPrimary = cursor?.offset ?: 0L,
                cursorSecondary = cursor?.last ?: 0L,
                limit = pageSize,
                cancelBuffer = cancel?.nativeBuffer,
            )
        }
        val meta = output?.getOrNull(0) as? LongArray
            ?: return errorPage(SearchStatus.INDEX_CORRUPT)
        val ids = output.getOrNull(1) as? IntArray
            ?: return errorPage(SearchStatus.INDEX_CORRUPT)
        /**
         * The page meta must have exactly seven entries: [0] status, [1] and [2] the next cursor,
         * [3] the end flag, and [4] the status given to the generator.
         */
        if (meta.size != 7) return errorPage(SearchStatus.INDEX_CORRUPT)
        val status = SearchStatus.fromId(meta[0].toInt())
        if (status != SearchStatus.OK) return errorPage(status)
        SearchGenerator.enqueue(
            config,
            SearchStatus.fromId(meta[4].toInt()),
            pattern = true,
        )
        val ended = meta[3] != 0L
        // A page that does not end must advance the cursor.
        if (ids.size > pageSize || (!ended && !(meta[1] > (cursor?.offset ?: 0L) && meta[2] != 0L))) {
            return errorPage(SearchStatus.INDEX_CORRUPT)
        }
        val next = if (ended) null else SearchCursor(engineHandle, pattern, sourceKey, meta[1], meta[2])
        /**
         * Ids are returned as decimal strings.
         */
        return PatternSearchPage(status, ids.map(Int::toString), next, ended, meta[5] != 0L, meta[6].toInt())
    }

    /**
     * Fetches the whole match set in one native call with limit -1 and zero cursors. The result
     * must come back ended and contain only positive ids.
     */
    internal fun findPatternIds(query: String, cancel: CancelToken? = null): PatternUwidSet {
        val source = config.sources.word()
        if (cancel?.isCancelled() == true) return errorPatternIds(source, SearchStatus.CANCELLED)
        if (closed || engineHandle == 0L || source == null) {
            return errorPatternIds(source, SearchStatus.INDEX_MISSING)
        }
        if (TextNormalizer.isWildcardQuery(query)) {
            return PatternUwidSet(SearchStatus.OK, IntArray(0), source, 0)
        }
        val normalized = normalizeQuery(query)
        val routeFlags = routeQuery(query, normalized)
        if (routeFlags.first != QueryRoute.AFFIX && routeFlags.first != QueryRoute.WILDCARD) {
            return errorPatternIds(source, SearchStatus.UNSUPPORTED_TYPE)
        }
        LexiconSearch.keepAlive()
        // Computed before the page read and compared again afterwards through matchesSource. A
        // source that changes during the read yields INDEX_STALE.
        val identity = LexiconNative.nativePatternSourceIdentity(
            source.id,
            source.version,
            source.revision,
        )
        val output = handleLock.read {
            if (closed) return errorPatternIds(source, SearchStatus.INDEX_MISSING)
            LexiconNative.nativePatternPage(
                handle = engineHandle,
                patternType = routeFlags.first.id,
                direction = routeFlags.second,
                key = normalized,
                path = source.id,
                identityKind = source.version,
                identityToken = source.revision,
                cursorPrimary = 0,
                cursorSecondary = 0,
                limit = -1,
                cancelBuffer = cancel?.nativeBuffer,
            )
        }
        val meta = output?.getOrNull(0) as? LongArray
            ?: return errorPatternIds(source, SearchStatus.INDEX_CORRUPT)
        val ids = output.getOrNull(1) as? IntArray
            ?: return errorPatternIds(source, SearchStatus.INDEX_CORRUPT)
        if (meta.size != 7) return errorPatternIds(source, SearchStatus.INDEX_CORRUPT)
        val status = SearchStatus.fromId(meta[0].toInt())
        if (status != SearchStatus.OK) return errorPatternIds(source, status)
        if (meta[3] == 0L || ids.any { it <= 0 }) {
            return errorPatternIds(source, SearchStatus.INDEX_CORRUPT)
        }
        if (identity == 0L || !matchesSource(source, identity)) {
            return errorPatternIds(source, SearchStatus.INDEX_STALE)
        }
        SearchGenerator.enqueue(
            config,
            SearchStatus.fromId(meta[4].toInt()),
            pattern = true,
        )
        return PatternUwidSet(status, ids, source, identity, meta[5] != 0L, meta[6].toInt())
    }

    /**
     * Waits in 10 ms slices so that closing the engine or cancelling the token ends the wait
     * between slices. runPreload catches its own errors, so get normally returns once preloading
     * finishes.
     */
    fun awaitPreload(cancel: CancelToken? = null) {
        val task = preloadTask ?: return
        while (!closed && cancel?.isCancelled() != true) {
            try {
                task.get(10L, TimeUnit.MILLISECONDS)
                return
            } catch (ignored: TimeoutException) {
                continue
            } catch (ignored: CancellationException) {
                return
            }
        }
    }

    /**
     * The monitor ensures only the first caller proceeds. The write lock waits for native calls
     * holding the read lock to finish before the handle is destroyed. Preloading is cancelled
     * without interrupting its thread, and the shutdown token lets a running preload see the
     * close.
     */
    fun release() {
        synchronized(this) {
            if (closed) {
                return
            }
            closed = true
        }
        cache.close()
        shutdownToken.cancel()
        preloadTask?.cancel(false)
        val handle = engineHandle
        if (handle != 0L) {
            handleLock.write { LexiconNative.nativeEngineDestroy(handle) }
        }
    }

    /**
     * Repeats are harmless because release() returns once closed is set.
     */
    protected fun finalize() {
        release()
    }

    /**
     * Error pages carry no ids, no cursor, and are not marked as ended.
     */
    private fun errorPage(status: SearchStatus) =
        PatternSearchPage(status, emptyList(), null, false)

    private fun errorPatternIds(source: Source?, status: SearchStatus) =
        PatternUwidSet(status, IntArray(0), source, 0)

    private fun errorVisibility(status: SearchStatus) =
        PatternVisibility(status, IntArray(0), "[]")

    /**
     * Returns 0 when there is no source or the engine is closed.
     */
    fun sourceIdentity(source: Source? = config.sources.word()): Long =
        if (source == null || closed) {
            0
        } else {
            LexiconNative.nativePatternSourceIdentity(source.id, source.version, source.revision)
        }

    /**
     * Recomputes the source identity and compares it with the given one. An identity of 0 never
     * matches.
     */
    fun matchesSource(source: Source?, identity: Long): Boolean =
        source != null && !closed && identity != 0L &&
            LexiconNative.nativePatternSourceIdentity(
                source.id,
                source.version,
                source.revision,
            ) == identity

    /**
     * Works from the source alone: it does not use the engine handle or the lock. The meta must
     * have two entries and the values must run parallel to ids. Errors return empty values and the
     * string "[]".
     */
    fun queryVisibility(
        ids: IntArray,
        dtype: String = config.language,
        source: Source? = config.sources.word(),
        cancel: CancelToken? = null,
    ): PatternVisibility {
        if (cancel?.isCancelled() == true) return errorVisibility(SearchStatus.CANCELLED)
        if (closed || source == null) return errorVisibility(SearchStatus.INDEX_MISSING)
        val output = LexiconNative.nativePatternVisibility(
            dtype,
            source.id,
            source.version,
            source.revision,
            ids,
            cancel?.nativeBuffer,
        )
        val meta = output?.getOrNull(0) as? LongArray
            ?: return errorVisibility(SearchStatus.INDEX_CORRUPT)
        if (meta.size != 2) return errorVisibility(SearchStatus.INDEX_CORRUPT)
        val status = SearchStatus.fromId(meta[0].toInt())
        if (status != SearchStatus.OK) return errorVisibility(status)
        val values = output.getOrNull(1) as? IntArray
            ?: return errorVisibility(SearchStatus.INDEX_CORRUPT)
        val encoded = output.getOrNull(2) as? String
            ?: return errorVisibility(SearchStatus.INDEX_CORRUPT)
        if (values.size != ids.size) return errorVisibility(SearchStatus.INDEX_CORRUPT)
        return PatternVisibility(status, values, encoded)
    }

    /**
     * Returns only the result part, without plans, generation or cache key.
     */
    fun search(query: String, scope: HybridScope, cancel: CancelToken? = null): SearchResult =
        runSearch(query, scope, cancel, detailed = false).result

    /** Same as [search], also returning the detailed plans, generation and cache key. */
    fun searchDetailed(query: String, scope: HybridScope, cancel: CancelToken? = null): SearchDetailed =
        runSearch(query, scope, cancel, detailed = true)

    private companion object {
        // 1 MiB; CACHE_BYTES_LARGE is 2 MiB.
        const val CACHE_BYTES_SMALL = 1L shl 20
        const val CACHE_BYTES_LARGE = 2L shl 20

        // Group id whose slice holds the hidden entries instead of a recall group.
        const val HIDDEN_GROUP_ID = 12

        // Passed to native code as ints for the Chinese marker and the affix direction.
        const val FLAG_FALSE = 0
        const val FLAG_TRUE = 1

        // Match whole patterns of letters and combining marks only, so digits or an inner hyphen
        // make an affix INVALID.
        val PREFIX_PATTERN = Regex("""[\p{L}\p{M}]+-""")
        val SUFFIX_PATTERN = Regex("""-[\p{L}\p{M}]+""")

        // Single low-priority daemon thread used to preload index resources.
        val PRELOAD_EXECUTOR = Executors.newSingleThreadExecutor { runnable ->
            Thread(
                {
                    // setThreadPriority applies to the calling thread, so it runs inside the new
                    // thread before the task.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    runnable.run()
                },
                "hdlex-preload",
            ).apply { isDaemon = true }
        }

        // Preloads the named resources for the current word source. The shutdown token's buffer is
        // passed so the native side can see a close.
        private fun runPreload(engine: HybridSearchEngine, names: ArrayList<String>) {
            try {
                val identity = engine.config.sources.word()
                LexiconNative.nativePreload(
                    names.toTypedArray(),
                    identity?.id,
                    identity?.version ?: 0,
                    identity?.revision ?: 0,
                    engine.shutdownToken.nativeBuffer,
                )
            } catch (error: Throwable) {
                // Errors are logged rather than rethrown, so the executor's only thread keeps
                // running later preloads.
                LexiconNative.log(2, "[LexiconSearch] preload failed: $error")
            }
        }
    }
}
