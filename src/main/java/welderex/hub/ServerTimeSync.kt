/*
 * Keeps an estimate of server time that survives changes to the device clock. calibrate normalizes
 * a server timestamp and pairs it with the monotonic elapsedRealtime, the boot count and the
 * device clock in an Anchor. It stores that Anchor in preferences as a pipe-joined string.
 * currentServerTime reads it back, and adjustTime advances the server time by the realtime elapsed
 * since the anchor. A missing, stale or out-of-range anchor makes the result fall back to device
 * time.
 */
package welderex.hub

import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import kotlin.math.abs
import org.json.JSONObject

class ServerTimeSync {

    companion object {
        private const val MAX_BODY_LENGTH = 8 * 1024
        const val MIN_VALID_MILLIS = 1_700_000_000_000L
        const val TOLERANCE_MILLIS = 10_000L
        private val tagLazy: Lazy<String> = lazy {
            ServerTimeSync::class.java.simpleName
        }
        private val tsRegex = Regex("(?<=[?&]ts=)\\d+")
        /**
         * Read once per process. The value -1 stands for unknown, either below API 24 or when the
         * read throws, and it switches isAnchorValid to its clock-drift check.
         */
        private val bootCountLazy: Lazy<Int> = lazy {
            try {
                if (Build.VERSION.SDK_INT >= 24) Settings.Global.getInt(
                    AppBaseApplication.application.contentResolver,
                    "boot_count",
                    -1
                ) else -1
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
                -1
            }
        }

        private val tag: String get() = tagLazy.value

        private val bootCount: Int get() = bootCountLazy.value

        fun calibrate(serverTime: Long) {
            val millis = serverTime.normalizeMillis()
            if (millis != null) {
                val systemMillis = System.currentTimeMillis()
                val anchor = Anchor(
                    serverTime = millis,
                    elapsedRealtime = SystemClock.elapsedRealtime(),
                    bootCount = bootCount,
                    systemTime = systemMillis
                )
                PreferenceDelegate.put(
                    "00703",
                    anchor.toKeyString()
                )
                // Gives the logger the server-minus-device offset. For example, 1_700_000_005_000
                // - 1_700_000_000_000 = 5_000.
                WelderexLogApi.setDelta(millis - systemMillis)
                WelderexLogApi.nLog("$tag->calibrate() servertime=$millis delta=${millis - systemMillis} bootCount=$bootCount")
            } else {
                WelderexLogApi.wLog("$tag->calibrate() ignore invalid servertime=$serverTime")
            }

        }

        fun adjustTime(
            anchor: Anchor?, elapsedRealtimeMillis: Long,
            systemTimeMillis: Long,
            currentBootCount: Int
        ): Long {
            if (anchor == null || !isAnchorValid(
                    anchor = anchor,
                    elapsedRealtimeMillis,
                    systemTimeMillis,
                    currentBootCount
                ) || anchor.serverTime !in MIN_VALID_MILLIS..<4_102_444_800_001L
            ) {
                return systemTimeMillis
            }
            val elapsedDeltaMillis = elapsedRealtimeMillis - anchor.elapsedRealtime
            // Example: an anchor with serverTime 1_700_000_000_000 taken at elapsedRealtime 5_000,
            // read now at 65_000, gives 1_700_000_060_000. The upper bound keeps the sum below the
            // same ceiling that limits serverTime.
            return if (elapsedDeltaMillis >= 0L && elapsedDeltaMillis <= 4_102_444_800_000L - anchor.serverTime) {
                anchor.serverTime + elapsedDeltaMillis
            } else {
                systemTimeMillis
            }
        }

        fun currentServerTime(): Long {
            // The empty default parses to null, so device time is used until calibrate has run.
            val anchorValue: String by PreferenceDelegate("00703", "")
            return adjustTime(
                anchor = anchorValue.parseAnchor(),
                elapsedRealtimeMillis = SystemClock.elapsedRealtime(),
                systemTimeMillis = System.currentTimeMillis(),
                currentBootCount = bootCount
            )
        }

        fun isAnchorValid(
            anchor: Anchor, elapsedRealtimeMillis: Long, systemTimeMillis: Long,
            currentBootCount: Int
        ): Boolean {
            // elapsedRealtime going back means the device has rebooted since the anchor was taken.
            if (elapsedRealtimeMillis < anchor.elapsedRealtime) {
                return false
            }

            if (currentBootCount < 0 || anchor.bootCount < 0) {
                // Without boot counts, the anchor holds only if the device clock moved in step
                // with elapsed time. Anchor systemTime 1_000_000 plus 60_000 elapsed expects
                // 1_060_000, and a device time more than 10_000 away from that rejects the anchor.
                val jumpThresholdMillis = 10_000L
                val elapsedSinceAnchorMillis = elapsedRealtimeMillis - anchor.elapsedRealtime
                val systemNowAccordingToAnchor =
                    anchor.systemTime + elapsedSinceAnchorMillis

                return abs(systemTimeMillis - systemNowAccordingToAnchor) <= jumpThresholdMillis
            }

            return currentBootCount == anchor.bootCount
        }

        fun parseServerTime(body: String?): Long? {
            if (body.isNullOrEmpty() ||
                body.length > MAX_BODY_LENGTH ||
                !body.contains("servertime")
            ) {
                return null
            }
            return try {
                val json = JSONObject(body)
                // Only bodies whose state is -1 carry a usable time. A missing state reads as 0
                // and is rejected.
                if (json.optInt("state", 0) != -1) {
                    null
                } else {
                    json.optString("servertime").toLongOrNull()
                        ?.takeIf { it.normalizeMillis() != null }
                }
            } catch (_: Exception) {
                // 解析失败，忽略
                null
            }
        }

        fun String?.parseAnchor(): Anchor? {
            if (isNullOrEmpty()) return null
            val parts = split("|")
            if (parts.size != 4) return null
            // Each elvis return aborts the whole parse, so one non-numeric field yields null
            // instead of a partial Anchor.
            return Anchor(
                serverTime = parts[0].toLongOrNull() ?: return null,
                elapsedRealtime = parts[1].toLongOrNull() ?: return null,
                bootCount = parts[2].toIntOrNull() ?: return null,
                systemTime = parts[3].toLongOrNull() ?: return null,
            )
        }

        fun Long.normalizeMillis(): Long? {
            if (this <= 0L) return null
            // Values below 20_000_000_000 are taken as seconds. For example, 1_700_000_000 becomes
            // 1_700_000_000_000, which passes MIN_VALID_MILLIS.
            val millis = if (this < 20_000_000_000L) this * 1000L else this
            return millis.takeIf { it in MIN_VALID_MILLIS..<4_102_444_800_001L }
        }

        fun String.replaceTimestamp(ts: String): String? {
            // The lookbehind matches only the digits after ?ts= or &ts=, so the key stays in place
            // and only the first occurrence is replaced. A null result means no ts parameter was
            // found.
            if (this.contains(tsRegex)) {
                return tsRegex.replaceFirst(this, ts)
            }
            return null
        }
    }

    data class Anchor(
        val serverTime: Long,
        val elapsedRealtime: Long,
        val bootCount: Int,
        val systemTime: Long,
    ) {
        fun toKeyString(): String {
            // The field order here must match the index order that parseAnchor reads.
            return "$serverTime|$elapsedRealtime|$bootCount|$systemTime"
        }
    }
}
