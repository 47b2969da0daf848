package cn.telleto.android.digitize.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.telleto.android.digitize.fragment.MainV5Fragment;
import cn.telleto.android.digitize.sw_scjscd_10033.R;
import cn.telleto.android.webview.DictWebView;

import com.welderex.policy.ui.WebImageShowActivity;

import welderex.hub.CacheCleaner;
import welderex.hub.KeyValueStore;
import welderex.hub.Logger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A question paper of a lesson, shown as a page (BaseActivity.openQuestion): the page content comes
 * in EXTRA_TEXT, the lesson name in EXTRA_TITLE and the paper id in EXTRA_ID. The paper's images are
 * files in the installed lesson package of that id.
 */
public class QuestionActivity extends NavbarActivity {

    private static final String TAG = "QuestionActivity";

    private DictWebView dictWebView;
    private String title;
    private String paperId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_question;
    }

    @Override
    public void initView() {
        dictWebView = new DictWebView(this);
        dictWebView.initWebView((WebView) findViewById(R.id.question_web_view));
    }

    @Override
    public void initData() {
        title = getIntent().getStringExtra(MainV5Fragment.EXTRA_TITLE);
        paperId = getIntent().getStringExtra(MainV5Fragment.EXTRA_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The audio player and the uid exist only once BaseActivity.onCreate has run.
        dictWebView.setAudio(audioPlayer);
        dictWebView.setUserUid(uid);
        dictWebView.loadHtml(null, getIntent().getStringExtra(MainV5Fragment.EXTRA_TEXT));
    }

    @Override
    protected void onDestroy() {
        dictWebView.destroy();
        super.onDestroy();
    }

    public void openLessonWordDetail(String uwid) {
        openWordDetailAutoUwid(uwid, title);
    }

    public void openLesson(String lessonKey) {
        openLessonDetail(lessonKey, title);
    }

    /**
     * The word card screen is not part of this build.
     */
    public void jumpCard(String uwid) {
        Logger.info(TAG, "jumpCard uwid=" + uwid);
    }

    /**
     * The training screen is not part of this build.
     */
    public void jumpTrain(String uwid) {
        Logger.info(TAG, "jumpTrain uwid=" + uwid);
    }

    /**
     * The image name of paper paperId as a file URL, or null when the paper's package lacks it.
     */
    public String getImageUrl(String name, String paperId) {
        File image = new File(CacheCleaner.getLessonDir() + paperId, name);
        return image.isFile() ? "file://" + image.getAbsolutePath() : null;
    }

    /**
     * Shows the images full screen, starting with the first; the ones the package lacks are left out.
     */
    public void showBigImages(String[] images, String title, String paperId) {
        ArrayList<String> urls = new ArrayList<>();
        for (String name : images) {
            String url = getImageUrl(name, paperId);
            if (url != null) {
                urls.add(url);
            }
        }
        if (urls.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, WebImageShowActivity.class);
        intent.putStringArrayListExtra("extra_images", urls);
        intent.putExtra("extra_postion", 0);
        startActivity(intent);
    }

    /**
     * The data of question ktId. The installed lesson packages hold no question data apart from
     * the page, so there is none.
     */
    public JSONObject getKtData(String ktId, String json) {
        return null;
    }

    /**
     * Keeps the answers handed in, where the page reads them back with getItem("<paper id>_answer").
     */
    public void receivePaper(String paperAnswer) {
        KeyValueStore.setValue(uid, paperId + "_answer", paperAnswer);
    }

    /**
     * The conversation practice screen is not part of this build.
     */
    public void enterConversation() {
        Logger.info(TAG, "enterConversation paperId=" + paperId);
    }
}
