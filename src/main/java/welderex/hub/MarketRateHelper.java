package welderex.hub;

import android.content.Context;
import android.content.SharedPreferences;

import com.welderex.framework.base.AppBaseApplication;

/**
 * When to ask for a market rating on leaving the home screen. Every exit counts one finished
 * session; after SESSIONS_BEFORE_PROMPT sessions the prompt is due, at most MAX_PROMPTS times.
 * MainActivity calls saveLaunchState right after showing the prompt and on each confirmed exit.
 */
public class MarketRateHelper {

    private static final String PREFS_NAME = "digitize_market_rate";
    private static final String KEY_SESSIONS = "sessions_since_prompt";
    private static final String KEY_PROMPTS = "prompt_count";

    static final int SESSIONS_BEFORE_PROMPT = 5;
    static final int MAX_PROMPTS = 3;

    private static SharedPreferences preferences() {
        return AppBaseApplication.Companion.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean shouldShowDialog() {
        SharedPreferences preferences = preferences();
        return preferences.getInt(KEY_PROMPTS, 0) < MAX_PROMPTS
                && preferences.getInt(KEY_SESSIONS, 0) >= SESSIONS_BEFORE_PROMPT;
    }

    /**
     * While the prompt is due, the call stands for the prompt just shown: the prompt is counted
     * and the sessions start over. Otherwise one more finished session is counted.
     */
    public static void saveLaunchState() {
        SharedPreferences preferences = preferences();
        if (shouldShowDialog()) {
            preferences.edit()
                    .putInt(KEY_PROMPTS, preferences.getInt(KEY_PROMPTS, 0) + 1)
                    .putInt(KEY_SESSIONS, 0)
                    .apply();
        } else {
            preferences.edit().putInt(KEY_SESSIONS, preferences.getInt(KEY_SESSIONS, 0) + 1).apply();
        }
    }
}
