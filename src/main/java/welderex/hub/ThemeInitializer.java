package welderex.hub;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Applies the stored day/night setting to the whole app at start.
 */
public class ThemeInitializer {

    /**
     * @param themeMode one of the AppCompatDelegate MODE_NIGHT_* values; any other value follows
     *                  the system
     */
    public static void apply(Context context, int themeMode) {
        switch (themeMode) {
            case AppCompatDelegate.MODE_NIGHT_NO:
            case AppCompatDelegate.MODE_NIGHT_YES:
            case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
                AppCompatDelegate.setDefaultNightMode(themeMode);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
