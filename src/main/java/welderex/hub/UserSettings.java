package welderex.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.welderex.framework.base.AppBaseApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's own user settings, kept in one shared preferences file. Each getter returns its
 * default until a value has been stored.
 */
public class UserSettings {

    private static final String PREFS_NAME = "digitize_user_settings";

    private static final String KEY_ABC_SEARCH_TYPE = "abc_search_type";
    private static final String KEY_SESSION_START_TIME = "session_start_time";
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_REGION_ID = "region_id";
    private static final String KEY_IN_DATE_WORD_COUNT = "in_date_word_count";
    private static final String KEY_OUT_DATE_WORD_COUNT = "out_date_word_count";
    private static final String KEY_DOWNLOADING = "downloading";
    private static final String KEY_FOLLOW_WEIXIN_TEXT = "follow_weixin_text";
    private static final String KEY_PREFIXES = "ciku_prefixes";
    private static final String KEY_LESSON_NOTIFY_ENABLED = "lesson_notify_enabled";
    private static final String KEY_LESSON_NOTIFY_TIME = "lesson_notify_time";
    private static final String KEY_REVIEW_NOTIFY_ENABLED = "review_notify_enabled";
    private static final String KEY_REVIEW_NOTIFY_TIME = "review_notify_time";
    private static final String KEY_LAST_ELAPSED_TIME = "last_elapsed_time";
    private static final String KEY_NEXT_REVIEW_TIME = "next_review_time";

    private static volatile UserSettings instance;

    private final SharedPreferences preferences;

    private UserSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static UserSettings getInstance() {
        if (instance == null) {
            synchronized (UserSettings.class) {
                if (instance == null) {
                    instance = new UserSettings(AppBaseApplication.Companion.getApplication()
                            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
                }
            }
        }
        return instance;
    }

    /**
     * The dictionary used by the alphabetical word index; empty until one is chosen.
     */
    public String getAbcSearchType() {
        return preferences.getString(KEY_ABC_SEARCH_TYPE, "");
    }

    public void setAbcSearchType(String type) {
        preferences.edit().putString(KEY_ABC_SEARCH_TYPE, type).apply();
    }

    /**
     * Start of the current use session in milliseconds; 0 once the app has been exited.
     */
    public void setSessionStartTime(long time) {
        preferences.edit().putLong(KEY_SESSION_START_TIME, time).apply();
    }

    /**
     * An AppCompatDelegate night mode; the system setting is followed by default.
     */
    public int getThemeMode() {
        return preferences.getInt(KEY_THEME_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public String getRegionId() {
        return preferences.getString(KEY_REGION_ID, "");
    }

    /**
     * Lookups made while the licence period is valid.
     */
    public int getInDateWordCount() {
        return preferences.getInt(KEY_IN_DATE_WORD_COUNT, 0);
    }

    /**
     * Lookups made after the licence period ended.
     */
    public int getOutDateWordCount() {
        return preferences.getInt(KEY_OUT_DATE_WORD_COUNT, 0);
    }

    /**
     * Set by the cancel broadcast of the update download; the download service then deletes the
     * partial apk and clears it.
     */
    public boolean isDownloading() {
        return preferences.getBoolean(KEY_DOWNLOADING, false);
    }

    public void setDownloading(boolean downloading) {
        preferences.edit().putBoolean(KEY_DOWNLOADING, downloading).apply();
    }

    /**
     * The configured text of the follow-on-WeChat dialog; empty when none is configured.
     */
    public String getFollowWeixinText() {
        return preferences.getString(KEY_FOLLOW_WEIXIN_TEXT, "");
    }

    /**
     * Records the prefix of an installed dictionary package. Empty prefixes are skipped.
     */
    public void addPrefix(String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            return;
        }
        // The stored set must not be modified in place, so a copy is written back.
        Set<String> prefixes = new HashSet<>(preferences.getStringSet(KEY_PREFIXES, new HashSet<String>()));
        if (prefixes.add(prefix)) {
            preferences.edit().putStringSet(KEY_PREFIXES, prefixes).apply();
        }
    }

    /**
     * The daily lesson reminder; off until turned on. The time is "HH:mm".
     */
    public boolean isLessonNotifyEnabled() {
        return preferences.getBoolean(KEY_LESSON_NOTIFY_ENABLED, false);
    }

    public void setLessonNotifyEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_LESSON_NOTIFY_ENABLED, enabled).apply();
    }

    public String getLessonNotifyTime() {
        return preferences.getString(KEY_LESSON_NOTIFY_TIME, "19:00");
    }

    public void setLessonNotifyTime(String time) {
        preferences.edit().putString(KEY_LESSON_NOTIFY_TIME, time).apply();
    }

    /**
     * The daily review reminder; off until turned on. The time is "HH:mm".
     */
    public boolean isReviewNotifyEnabled() {
        return preferences.getBoolean(KEY_REVIEW_NOTIFY_ENABLED, false);
    }

    public void setReviewNotifyEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_REVIEW_NOTIFY_ENABLED, enabled).apply();
    }

    public String getReviewNotifyTime() {
        return preferences.getString(KEY_REVIEW_NOTIFY_TIME, "20:00");
    }

    public void setReviewNotifyTime(String time) {
        preferences.edit().putString(KEY_REVIEW_NOTIFY_TIME, time).apply();
    }

    /**
     * SystemClock.elapsedRealtime() of the last review reminder run.
     */
    public void setLastElapsedTime(long time) {
        preferences.edit().putLong(KEY_LAST_ELAPSED_TIME, time).apply();
    }

    /**
     * When the review plan is next due, in milliseconds; 0 until set.
     */
    public long getNextReviewTime() {
        return preferences.getLong(KEY_NEXT_REVIEW_TIME, 0L);
    }

    public void setNextReviewTime(long time) {
        preferences.edit().putLong(KEY_NEXT_REVIEW_TIME, time).apply();
    }
}
