package cn.telleto.android.digitize.activity;

import cn.telleto.android.digitize.fragment.MainV5Fragment;

/**
 * A lesson page: EXTRA_LESSON_NAME names the lesson and EXTRA_LESSON_ID is its key. Words and
 * lessons the page points to open in the word detail screen.
 */
public class LessonActivity extends NavbarActivity {

    private String lessonName() {
        return getIntent().getStringExtra(MainV5Fragment.EXTRA_LESSON_NAME);
    }

    public void openLessonWordDetail(String uwid) {
        openWordDetailAutoUwid(uwid, lessonName());
    }

    /**
     * The word opens within this lesson.
     */
    public void openLessonWordDetailInLesson(String uwid) {
        openWordDetailWithLesson(uwid, getIntent().getStringExtra(MainV5Fragment.EXTRA_LESSON_ID));
    }

    public void openLessonWordDetailInLessonByParentKey(String parentKey) {
        openLessonDetail(parentKey, lessonName());
    }

    public void openLesson(String lessonKey) {
        openLessonDetail(lessonKey, lessonName());
    }
}
