/*
 * Supplies timestamps from one clock and checks timestamp-based version strings. Every "now"
 * method reads WelderexAppEnvApi's server time in milliseconds through nowMillis, and the seconds
 * variants divide it by 1000, dropping the remainder. learningDaySeconds reads the zero time
 * instead. normalizeSecondsOrNull and validVersion both test values against the same [MIN_SECONDS,
 * MAX_SECONDS] range. safetyEnabled is a volatile flag that this class only stores and returns.
 */
package com.welderex.framework.api;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 时间统一入口，提供毫秒/微秒时间戳到秒的兼容转换。
 */
public final class WelderexAppSyncTimeApi {
    /**
     * Volatile, so a value written through configureSafety on one thread is seen by readers on
     * other threads.
     */
    public static volatile boolean safetyEnabled;

    /**
     * Inclusive upper bound of the seconds range. The millisecond and microsecond ranges below are
     * this bound scaled by 1000 and 1,000,000.
     */
    public static final long MAX_SECONDS = 4102444800L;
    public static final long MIN_SECONDS = 946684800L; // 2000-01-01
    @NotNull
    public static final WelderexAppSyncTimeApi INSTANCE = new WelderexAppSyncTimeApi();

    private WelderexAppSyncTimeApi() {
    }

    /**
     * Every current-time method below goes through this one call, so they all agree on the clock.
     */
    private static long nowMillis() {
        return WelderexAppEnvApi.Companion.getServertime();
    }

    public static long learningDaySeconds() {
        return WelderexAppEnvApi.Companion.getZeroTime() / 1000L;
    }

    public static long validationNowMillis() {
        return nowMillis();
    }

    public static long learningRecordModifiedSeconds() {
        return nowMillis() / 1000L;
    }

    public static long subscriptionModifiedSeconds() {
        return nowMillis() / 1000L;
    }

    public static long courseModifiedMillis() {
        return nowMillis();
    }

    public static long planModifiedMillis() {
        return nowMillis();
    }

    public static long collectionModifiedMillis() {
        return nowMillis();
    }

    public static long familiarityModifiedMillis() {
        return nowMillis();
    }

    public static void configureSafety(boolean enabled) {
        safetyEnabled = enabled;
    }

    public static boolean getSafetyEnabled() {
        return safetyEnabled;
    }

    /**
     * Tests seconds, then milliseconds, then microseconds, and divides by the matching factor. For
     * example, 1700000000000 is outside the seconds range but inside the millisecond range, so it
     * returns 1700000000. The ranges cannot overlap, because each lower bound (946684800000, then
     * 946684800000000) is above the previous upper bound. Zero, negatives and out-of-range values
     * give null.
     */
    @Nullable
    public static Long normalizeSecondsOrNull(long rawTimestamp) {
        if (rawTimestamp >= MIN_SECONDS && rawTimestamp <= MAX_SECONDS) {
            return rawTimestamp;
        }
        if (rawTimestamp >= MIN_SECONDS * 1000L && rawTimestamp <= MAX_SECONDS * 1000L) {
            return rawTimestamp / 1000L;
        }
        if (rawTimestamp >= MIN_SECONDS * 1_000_000L && rawTimestamp <= MAX_SECONDS * 1_000_000L) {
            return rawTimestamp / 1_000_000L;
        }
        return null;
    }

    public static long protocolNowSeconds() {
        return nowMillis() / 1000L;
    }

    /**
     * Needs exactly one '|' that is not the first character, a long on each side, and a
     * non-negative right side. "1700000000|5" passes; "|5", "5|" and "1|2|3" fail. "0|0" is
     * accepted as a special case even though 0 is below MIN_SECONDS. Any other left side must lie
     * in the seconds range.
     */
    public static boolean validVersion(@NotNull String raw) {
        int idx = StringsKt.indexOf(raw, '|', 0, false);
        if (idx < 1) {
            return false;
        }
        if (StringsKt.indexOf(raw, '|', idx + 1, false) >= 0) {
            return false;
        }
        String left = raw.substring(0, idx);
        String right = raw.substring(idx + 1);
        Long leftSeconds = StringsKt.toLongOrNull(left);
        if (leftSeconds == null) {
            return false;
        }
        Long rightEpoch = StringsKt.toLongOrNull(right);
        if (rightEpoch == null) {
            return false;
        }
        if (rightEpoch < 0) {
            return false;
        }
        if (leftSeconds == 0L && rightEpoch == 0L) {
            return true;
        }
        return leftSeconds >= MIN_SECONDS && leftSeconds <= MAX_SECONDS;
    }

    /**
     * received must pass validVersion. Only the seconds before '|' are compared, and equal seconds
     * count as an advance. An empty current counts as 0, so any valid received advances from it.
     * current itself is not validated: "123" with no '|' is read whole, and a current that doesn't
     * parse gives false.
     */
    public static boolean validVersionAdvance(@NotNull String current, @NotNull String received) {
        if (!validVersion(received)) {
            return false;
        }
        Long currentSeconds = current.length() == 0
                ? Long.valueOf(0L)
                : StringsKt.toLongOrNull(StringsKt.substringBefore(current, '|', current));
        if (currentSeconds == null) {
            return false;
        }
        Long receivedSeconds = StringsKt.toLongOrNull(StringsKt.substringBefore(received, '|', received));
        if (receivedSeconds == null) {
            return false;
        }
        return currentSeconds >= 0 && receivedSeconds >= currentSeconds;
    }
}
