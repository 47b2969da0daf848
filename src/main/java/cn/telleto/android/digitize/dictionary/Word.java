package cn.telleto.android.digitize.dictionary;

/**
 * A dictionary word, as held by a word item.
 */
public class Word {
}
