package cn.telleto.android.digitize.dictionary;

import android.text.TextUtils;

/**
 * The stroke animation data of one Chinese character, as a page sends it: the character, its
 * readings, the stroke order and the stroke outlines.
 */
public class WordStroke {
    public String word;
    public String pinyins;
    public String sorder;
    public String cvec;
    /**
     * The user's practice state of the character, see TaskRunner.getStrokeStatus.
     */
    public int status;

    /**
     * Whether there is enough to animate: the character, its stroke order and outlines.
     */
    public boolean check() {
        return !TextUtils.isEmpty(word) && !TextUtils.isEmpty(sorder) && !TextUtils.isEmpty(cvec);
    }

    public String getWord() {
        return word;
    }
}
