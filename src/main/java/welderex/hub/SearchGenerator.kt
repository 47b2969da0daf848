/*
 * Queues generation of lexicon search tables for each language and capability, and runs the jobs
 * one at a time on a single background daemon thread. enqueue turns its flags into a capability,
 * drops requests that cannot run, and hands a Work to a keyed queue whose handler is generate.
 * generate compares a source fingerprint and the native resource revision against the last
 * successful check. It then asks native code which tables are ready, and calls nativeGenerate only
 * when a table is missing or a degraded rebuild is requested. The two maps are read and written
 * only inside generate.
 */
package welderex.hub

import android.os.Process
import com.welderex.ciku.search.LexiconNative
import com.welderex.ciku.search.SearchStatus
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Serial background worker that generates lexicon search resources. */
object SearchGenerator {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms. A recorded failure with the same fingerprint, revision and
     * reason suppresses new attempts for this long.
     */
    private const val TTL_MILLIS = 30L * 60L * 1000L

    /**
     * Selects the expected table set and the pattern and Chinese flags passed to nativeGenerate.
     */
    private enum class Capability {
        FULL,
        WORD,
        PATTERN,
        CHINESE,
    }

    private data class Work(
        val config: EngineConfig,
        val status: SearchStatus,
        val capability: Capability,
        val generation: GenerationSpec?,
        val main: Source,
        val example: Source?,
        val outDir: String,
    ) {
        /**
         * For language "fr" with PATTERN this is "fr:PATTERN". It matches the queue key built in
         * enqueue.
         */
        val key: String = "${config.language}:$capability"

        /**
         * Fingerprint of every input that affects the output. Null parts are joined as "null", and
         * any change here makes the cached check and failure records stop matching.
         */
        val sourceKey: String =
            listOf(
                main.id, main.version, main.revision,
                example?.id, example?.version, example?.revision,
                generation?.wordRoots(),
                config.engineOptions.isSuggestMode, config.hasChinese, generation?.rebuildWhenDegraded(),
            ).joinToString("|")

        /**
         * Recomputed on each access. PATTERN always yields three names. The sentence table appears
         * for FULL or CHINESE only when an example source exists, and suggest mode adds four
         * tables.
         */
        val tableNames: Array<String> get() =
            when (capability) {
                Capability.PATTERN -> {
                    val id = config.language
                    arrayOf("hd_pattern_${id}_forward", "hd_pattern_${id}_reverse", "hd_visibility_$id")
                }
                Capability.CHINESE -> buildList {
                    val id = config.language
                    add("hd_phrase_${id}_zh"); add("hd_def_${id}_zh")
                    if (example != null) add("hd_sentence_${id}_zh")
                    if (config.hasChinese && generation?.wordRoots()?.isNotEmpty() == true) add("hd_word_${id}_zh")
                }.toTypedArray()
                Capability.FULL, Capability.WORD -> buildList {
                    val id = config.language
                    add("hd_phrase_${id}_en")
                    if (capability == Capability.FULL && example != null) add("hd_sentence_${id}_en")
                    if (config.engineOptions.isSuggestMode) addAll(listOf("hd_suggest_${id}_en", "hd_suggest_${id}_suffix_en", "hd_suggest_${id}_bindings_en", "hd_visibility_$id"))
                    if (config.hasChinese && generation?.wordRoots()?.isNotEmpty() == true) add("hd_word_${id}_zh")
                }.toTypedArray()
            }

        /**
         * Fixed order: main version, main revision, example version, example revision. Zeros stand
         * in when there is no example.
         */
        val readinessIds: IntArray get() =
            intArrayOf(main.version, main.revision, example?.version ?: 0, example?.revision ?: 0)
    }

    /**
     * Records a successful readiness check for a fingerprint at a native revision.
     */
    private data class Checked(val source: String, val revision: Long)
    private data class Failure(val source: String, val revision: Long, val reason: String, val at: Long)

    /**
     * Its nativeBuffer is passed to every nativeGenerate call.
     */
    private val sharedState = CancelToken()
    private val checkedByDtype = HashMap<String, Checked>()
    private val failuresByDtype = HashMap<String, Failure>()

    fun enqueue(
        config: EngineConfig,
        status: SearchStatus,
        pattern: Boolean = false,
        chinese: Boolean = false,
        word: Boolean = false,
    ) {
        /**
         * Precedence when several flags are set: pattern, then chinese, then word, otherwise FULL.
         */
        val capability = when {
            pattern -> Capability.PATTERN
            chinese -> Capability.CHINESE
            word -> Capability.WORD
            else -> Capability.FULL
        }
        val generation = if (chinese) config.chineseGeneration else config.generation
        /**
         * && binds tighter than ||. This returns for a pattern request the config does not
         * support, or for a non-pattern request with no generation spec.
         */
        if (pattern && !config.supportsPattern || !pattern && generation == null) return
        if (status == SearchStatus.CANCELLED || status == SearchStatus.UNSUPPORTED_TYPE) return
        val main = config.sources.word() ?: return
        val outDir = LexiconSearch.indexPath ?: return
        /**
         * Pattern jobs never carry an example, so their example readiness ids are zero.
         */
        val example = if (pattern) null else config.sources.sentence()
        workQueue.enqueue(
            "${config.language}:$capability",
            Work(config, status, capability, generation, main, example, outDir),
        )
    }

    /**
     * Expects the same "language:CAPABILITY" key that enqueue builds.
     */
    fun isPending(dtypeId: String): Boolean =
        workQueue.hasTaskOfType(dtypeId)

    /**
     * With one thread, jobs run serially. Background priority is set inside the new thread before
     * the task runs.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(
                { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); runnable.run() },
                "hdlex-generate",
            ).apply { isDaemon = true }
        }

    private val workQueue = KeyedTaskQueue<Work>(
        { executor.execute(it) },
        { delay, action -> executor.schedule(Runnable { action() }, delay, TimeUnit.MILLISECONDS) },
        ::generate,
    )

    private fun generate(work: Work): Long? {
        // Set before any call, so the catch can record a failure even when the first native call
        // throws. In that case the recorded reason stays "probe" and the revision stays -1.
        var reason = "probe"
        var revision = -1L
        try {
            revision = LexiconNative.nativeRefreshResourceGeneration(null)
            val checked = checkedByDtype[work.key]
            // A negative revision never takes this shortcut. Once a fingerprint has been checked
            // at this revision, a degraded rebuild is not requested again.
            if (revision >= 0 &&
                checked == Checked(work.sourceKey, revision)
            ) {
                if (work.status in listOf(SearchStatus.OK, SearchStatus.TRUNCATED, SearchStatus.GENERATING)) return null
                if (work.status == SearchStatus.DEGRADED && work.generation?.rebuildWhenDegraded() == true) return null
            }
            val tables = work.tableNames
            val readiness = LexiconNative.nativeGenerationReadiness(tables, work.main.id, work.example?.id, work.readinessIds)
                ?: error("generation readiness failed")
            // A length mismatch throws, and the catch records it as a failure.
            check(readiness.size == tables.size)
            val missing = tables.indices.filter { readiness[it] != SearchStatus.OK.id }
            // With missing indices 0 and 2 this gives "t0:s0, t2:s2". It is empty when all tables
            // are OK.
            reason = missing.joinToString { "${tables[it]}:${readiness[it]}" }
            // A degraded result that asks for a rebuild goes on to generate even when every table is ready.
            if (missing.isEmpty() && !(work.status == SearchStatus.DEGRADED && work.generation?.rebuildWhenDegraded() == true)) {
                // The revision is read again rather than reusing the value from the probe.
                checkedByDtype[work.key] = Checked(work.sourceKey, LexiconNative.nativeRefreshResourceGeneration(null))
                failuresByDtype.remove(work.key)
                return null
            }
            val previous = failuresByDtype[work.key]
            // Example: a failure recorded at minute 0 skips an identical attempt at minute 10. At
            // minute 31 it retries.
            if (previous != null && previous.source == work.sourceKey && previous.revision == revision && previous.reason == reason && System.currentTimeMillis() - previous.at < TTL_MILLIS) return null
            val result = LexiconNative.nativeGenerate(
                work.config.language,
                work.main.id,
                work.example?.id,
                work.readinessIds,
                work.generation?.wordRoots()?.toTypedArray() ?: emptyArray(),
                work.outDir,
                sharedState.nativeBuffer,
                work.capability == Capability.PATTERN,
                work.capability == Capability.CHINESE,
            )
            // The status is the first value of a LongArray at index 0. Any missing piece gives -1,
            // which throws below.
            return when (val status = (result?.getOrNull(0) as? LongArray)?.firstOrNull()?.toInt() ?: -1) {
                // Native status 1 returns 1000L to the queue instead of marking the job done.
                1 -> 1000L
                0 -> {
                    SingleFlightLruCache.totalBytesAndClear()
                    // Tables are probed again after generation. Any table not OK throws, so the
                    // job is recorded as a failure with the reason from before generation.
                    val generated = LexiconNative.nativeGenerationReadiness(tables, work.main.id, work.example?.id, work.readinessIds)
                    val ready = generated != null && generated.size == tables.size && generated.all { it == SearchStatus.OK.id }
                    if (!ready) error("generated resources are not ready: ${generated?.joinToString()}")
                    checkedByDtype[work.key] = Checked(work.sourceKey, LexiconNative.nativeRefreshResourceGeneration(null))
                    failuresByDtype.remove(work.key)
                    LexiconNative.log(1, "[LexiconSearch] generate ${work.key} ready; ${reason}\n${result?.getOrNull(1)}")
                    null
                }
                else -> error("generate status=$status: ${result?.getOrNull(2)}")
            }
        } catch (t: Throwable) {
            // Returns null after recording, so this job is not rescheduled. The suppression check
            // above governs the next enqueue of the same key.
            failuresByDtype[work.key] = Failure(work.sourceKey, revision, reason, System.currentTimeMillis())
            LexiconNative.log(3, "[LexiconSearch] generate ${work.key} failed: $t")
            return null
        }
    }
}
