/*
 * Static pass-throughs to the WelderexLogApi singleton, with no state and no instances.
 */
package welderex.hub;

import com.welderex.log.api.WelderexLogApi;

/** The Java side's short names for the app's log, {@link WelderexLogApi}. */
public final class Logger {
    private Logger() {
    }

    /**
     * d, debug and log all write at debug level, so callers may use any of them with the same
     * result.
     */
    public static void d(String tag, String msg) {
        WelderexLogApi.INSTANCE.debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        WelderexLogApi.INSTANCE.debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        WelderexLogApi.INSTANCE.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        WelderexLogApi.INSTANCE.info(tag, msg);
    }

    public static void error(String tag, Throwable t) {
        WelderexLogApi.INSTANCE.exception(tag, t);
    }

    /**
     * Makes the same exception call as error, with "warn" as an extra argument.
     */
    public static void warn(String tag, Throwable t) {
        WelderexLogApi.INSTANCE.exception(tag, t, "warn");
    }
}
