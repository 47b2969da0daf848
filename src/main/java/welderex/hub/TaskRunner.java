package welderex.hub;

import cn.telleto.android.digitize.dictionary.WordStroke;

/**
 * Work done for the pages and tasks of the app. Stroke data of Chinese characters: the pages bring
 * their own, and this build has no local stroke table to complete it from.
 */
public class TaskRunner {

    /**
     * The stroke data of word from the local stroke table; null when there is none.
     */
    public static WordStroke findStroke(String word) {
        return null;
    }

    /**
     * How far the user uid has practised writing word: 0 = not yet. Nothing in this build records
     * stroke practice, so it stays 0.
     */
    public static int getStrokeStatus(String word, String uid) {
        return 0;
    }
}
