/*
 * Mutable holder pairing a label, query, url and enabled flag with a dictionary Word and a
 * JSONObject payload; fields start null or false and change only through plain setters, with no
 * checks.
 */
package welderex.hub;

import cn.telleto.android.digitize.dictionary.Word;

import org.json.JSONObject;

public class WordItem {
    private String label;
    private String query;
    private String url;
    private boolean enabled;
    private Word word;
    /**
     * Held by reference: getPayload returns the very JSONObject that was set, so changes made
     * through either side show up in both.
     */
    private JSONObject payload;

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public String getUrl() {
        return url;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Word getWord() {
        return word;
    }

    public void setWord(Word word) {
        this.word = word;
    }
}
