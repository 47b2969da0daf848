package cn.telleto.android.digitize.activity;

import welderex.hub.Logger;

/**
 * Word review with cards, shown as a page.
 */
public class WordReviewActivity extends NavbarActivity {

    private static final String TAG = "WordReviewActivity";

    /**
     * The page turns its card itself; the native card screen is not part of this build.
     */
    public void flipCard() {
        Logger.info(TAG, "flipCard");
    }
}
