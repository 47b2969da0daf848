package cn.telleto.android.digitize.lesson;

import java.io.File;

import welderex.hub.CacheCleaner;

/**
 * The installed lesson packages, each unpacked into its own folder of the lesson dir.
 */
public class QuestionTool {

    /**
     * A failed install leaves the lesson's folder empty, so only a folder holding files counts.
     */
    public static boolean hasInstall(String lessonId) {
        String[] files = new File(CacheCleaner.getLessonDir() + lessonId).list();
        return files != null && files.length > 0;
    }
}
