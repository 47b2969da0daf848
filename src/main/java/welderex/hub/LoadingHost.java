package welderex.hub;

/**
 * What a lesson page asks of the native side that shows it: the page has finished loading, and
 * jumps from the page to words and lessons.
 */
public interface LoadingHost {
    void onLoadFinished();

    void openLessonWordDetail(String uwid);

    void openLessonWordDetailInLesson(String uwid);

    void openLessonWordDetailInLessonByParentKey(String parentKey);

    void openLesson(String lessonKey);
}
