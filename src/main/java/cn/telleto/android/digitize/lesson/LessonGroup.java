/*
 * Holds a list of offline packages. The list is kept by reference, not copied, so callers share
 * the same list.
 */
package cn.telleto.android.digitize.lesson;

import cn.telleto.android.digitize.downloadnew.OffLineCiku;

import java.util.List;

/**
 * 一组课程及其离线包。
 */
public class LessonGroup {
    private final List<OffLineCiku> cikuList;

    public LessonGroup(List<OffLineCiku> cikuList) {
        this.cikuList = cikuList;
    }

    public List<OffLineCiku> getCikuList() {
        return cikuList;
    }
}
