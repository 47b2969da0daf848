package cn.telleto.android.digitize.dictionary;

/**
 * An entry of the local dictionary.
 */
public class BaseWord {

    private final String insideJsonData;

    public BaseWord(String insideJsonData) {
        this.insideJsonData = insideJsonData;
    }

    /**
     * The entry's own data as JSON text, which pages render with a template.
     */
    public String getInsideJsonData() {
        return insideJsonData;
    }
}
