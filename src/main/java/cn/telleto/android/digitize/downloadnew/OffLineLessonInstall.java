package cn.telleto.android.digitize.downloadnew;

import android.content.Context;

import com.welderex.framework.base.AppBaseApplication;

/**
 * The free install packages of the lessons, stored with the package config: the address of each
 * lesson's package, by lesson id. A lesson without one has nothing to install.
 */
public class OffLineLessonInstall {

    private static final String PREFS_NAME = "offline_lesson_install";

    /**
     * The address of the free package of lessonId; "" when it has none.
     */
    public static String getInstallPackage(String lessonId) {
        return AppBaseApplication.Companion.getApplication()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(lessonId, "");
    }
}
