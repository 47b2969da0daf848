package welderex.hub;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The activities that have resumed and not yet been destroyed, by name. Entries hold weak
 * references, so a registered activity can still be collected.
 */
public class ActivityRegistry {

    private static final ActivityRegistry instance = new ActivityRegistry();

    private final Map<String, WeakReference<Activity>> activities = new LinkedHashMap<>();

    private ActivityRegistry() {
    }

    public static ActivityRegistry getInstance() {
        return instance;
    }

    /**
     * A second activity under the same name replaces the first.
     */
    public synchronized void register(String name, Activity activity) {
        // Taken out first, so the latest resumed activity is always the last entry.
        activities.remove(name);
        activities.put(name, new WeakReference<>(activity));
    }

    public synchronized void unregister(String name) {
        activities.remove(name);
    }

    /**
     * The activity resumed last that is still alive and not finishing; null when there is none.
     */
    public synchronized Activity getTopActivity() {
        Activity top = null;
        for (WeakReference<Activity> ref : activities.values()) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                top = activity;
            }
        }
        return top;
    }

    public synchronized void clear() {
        activities.clear();
    }
}
