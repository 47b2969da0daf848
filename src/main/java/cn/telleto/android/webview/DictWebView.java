/*
 * Connects a WebView page with the native activity that hosts it. initWebView turns on JavaScript
 * and registers this object as the page's script interface, so page scripts call the
 * @JavascriptInterface methods, mostly with a JSON string. Native code replies through callJs,
 * which runs "javascript:name(json);" on the UI thread. The page usually names the function it
 * wants called back, and four fields hold those names until an audio event or a search result uses
 * them. Requests go on to the host activity (checked by type), to the WebViewCallback listener, to
 * per-user key-value storage, or to the audio recorder. initWebView must run before any method
 * that touches the view, and destroy tears the view down and keeps the latest recordings.
 */
package cn.telleto.android.webview;

import android.Manifest;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.telleto.android.digitize.activity.LessonActivity;
import cn.telleto.android.digitize.activity.NavbarActivity;
import cn.telleto.android.digitize.activity.QuestionActivity;
import cn.telleto.android.digitize.activity.WordReviewActivity;
import cn.telleto.android.digitize.activity.WrongAnswerListActivity;
import cn.telleto.android.digitize.app.DigitizeApplication;
import cn.telleto.android.digitize.audio.DigitAudio;
import cn.telleto.android.digitize.dictionary.BaseWord;
import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.dictionary.WordStroke;
import cn.telleto.android.digitize.html.HtmlDetailRunnable;
import cn.telleto.android.digitize.lesson.StudySettingDialog;
import cn.telleto.android.digitize.sw_scjscd_10033.R;
import cn.telleto.android.digitize.view.LoadingDialog;

import com.welderex.asr.api.AppMp3Recorder;
import com.welderex.asr.api.WelderexAppSpeechApi;
import com.welderex.framework.api.WelderexAppAccountApi;
import com.welderex.framework.api.WelderexAppEnvApi;
import com.welderex.framework.api.WelderexAppFileApi;
import com.welderex.framework.api.WelderexAppPermissionApi;
import com.welderex.framework.api.WelderexAppRequestApi;
import com.welderex.framework.api.WelderexAppStringApi;
import com.welderex.framework.api.WelderexAppThreadApi;
import com.welderex.log.api.WelderexLogApi;
import com.welderex.request.repo.AppRequestNativeApi;

import welderex.hub.AppEnv;
import welderex.hub.AuthorizationChecker;
import welderex.hub.CacheCleaner;
import welderex.hub.DeviceInfo;
import welderex.hub.DownloadManager2;
import welderex.hub.ImageLoader;
import welderex.hub.JsonUtils;
import welderex.hub.KeyValueStore;
import welderex.hub.LexiconDict;
import welderex.hub.LexiconResourceManager;
import welderex.hub.LoadingHost;
import welderex.hub.Logger;
import welderex.hub.MemoDao;
import welderex.hub.RegionUtils;
import welderex.hub.StringUtils;
import welderex.hub.StudyEntity;
import welderex.hub.StudyRecordUtils;
import welderex.hub.TaskRunner;
import welderex.hub.UserSettings;
import welderex.hub.Encryptor;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * webView类
 */
public class DictWebView implements DigitAudio.WebAudioPlayListener, LoadingHost {


    private static final String TAG = DictWebView.class.getSimpleName();

    /**
     * Native listener set through setListener. searchText, ajaxSearch, addScb, popupPlayStroke,
     * popupDict and requestSoundAuth pass requests to it on the UI thread, and each of them skips
     * the call when no listener is set.
     */
    public interface WebViewCallback{

        void sendSoundAuth(String jsonObject);
        void query(String query);
        void addScb2(String uwid);
        void showStroke(WordStroke word);
        void search(String text, boolean fromInput);
        void onSearchResult(String condition, boolean isJump);
        void onLoadComplete();
        void onReady();
        void onBack();
        void onClose();
    }

    public interface ResultCallback{
        void handleResult(String result);
    }

    /**
     * js 名称
     */
    private static final String JS_INTERFACE_NAME = "telleto";
    /**
     * JSON keys under which the page names its callback functions. playSound and popupPlayStroke
     * read the start and end keys, and ajaxSearch reads the success and failed keys. requestImgUrl
     * and requestKtData read only the success key.
     */
    private static final String START_CALLBACK = "startCallback";
    private static final String END_CALLBACK = "endCallback";
    private static final String SUCCESS_CALLBACK = "successCallback";
    private static final String FAILED_CALLBACK = "failedCallback";
    /**
     * js 函数名（支持以点分隔的成员访问）
     */
    private static final Pattern JS_FUNCTION_NAME =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    /**
     * Created by the first startRecording and reused by later recordings; released in destroy.
     * Until it exists, stopRecord returns without replying.
     */
    private AppMp3Recorder recorder;
    /**
     * Page function names stored by playSound (start and end) and popupPlayStroke (start only).
     * onStartPlay and onStopPlay each call theirs once and then null it, so one request gets at
     * most one start notice and one stop notice.
     */
    private String startCallback = null;
    private String endCallback = null;
    /**
     * Stored by ajaxSearch and used by loadAjaxSuccess and loadAjaxFailed, which fall back to
     * onAjaxSuccess and onAjaxFailed when no name is set. loadWordSuccess, loadWordFailed and
     * loadAjaxSuccess clear both names.
     */
    private String successCallback = null;  // 请求成功的js回调函数
    private String failedCallback = null;   // 请求失败的js回调函数

    /**
     * Stays null until initWebView receives a non-null view. loadUrl, loadHtml,
     * setWebViewVisibility and the refresh methods use it directly, so initWebView must run first.
     * callJs and destroy are the only places that check it for null.
     */
    private WebView webView = null;
    private DigitAudio audio = null;
    /**
     * Host activity. Bridge methods check it with instanceof against the lesson, question and
     * wrong-answer activity types before calling methods of a subtype; they also use it to hop
     * onto the UI thread.
     */
    private NavbarActivity activity;
    /**
     * Set by setUserUid; saveCurrKtIndex, refreshFavorite and refreshStudyStatus store data under
     * it. setItem and getItem ask the account API for the current login uid instead.
     */
    private String userUid = null;
    /**
     * Written by answerCardState when the page reports its state, and read by isCardReady; it
     * starts as false.
     */
    private boolean cardReady = false;
    private WebViewCallback listener = null;
    /**
     * Maps each uwid to the temp file of its latest recording, so a second recording of the same
     * uwid replaces the entry. destroy renames each entry to the final record path of its uwid.
     */
    private HashMap<String, String> recordPaths = null;
    /**
     * Path of the most recent startRecording, whatever its uwid. stopRecord reports this path to
     * the page.
     */
    private String recordFilePath = null;

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    /**
     * Registers this instance with the application singleton as soon as it is built; destroy
     * clears the registration again.
     */
    public DictWebView(NavbarActivity activity) {
        DigitizeApplication.getInstance().setDictWebView(this);
        this.activity = activity;
    }

    /**
     * Makes this object the audio's web play listener, so onStartPlay and onStopPlay fire for its
     * playback. playSound registers it again before each play.
     */
    public void setAudio(DigitAudio audio) {
        this.audio = audio;
        this.audio.setWebAudioPlayListener(this);
    }

    /**
     * Takes View constants such as VISIBLE or GONE, and needs initWebView to have run first.
     */
    public void setWebViewVisibility(int visibility) {
        webView.setVisibility(visibility);
    }

    /**
     * Turns on JavaScript, DOM storage, file access and databases, and exposes this object to page
     * scripts under the interface name. Long clicks return true, so the WebView's default
     * long-press handling never runs. A null view leaves every setting untouched and leaves
     * webView null.
     */
    public void initWebView(WebView webView) {
        synchronized (this) {
            if (webView != null) {
                this.webView = webView;
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setDatabaseEnabled(true);
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });

            }
        }

    }

    public void setListener(WebViewCallback callback) {
        this.listener = callback;
    }

    /**
     * Empty urls are ignored. webJump calls this on the UI thread, which the WebView requires.
     */
    public void loadUrl(final String url) {
        if (!StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Makes the view visible, then posts the load to the view's own queue, so it runs on the UI
     * thread even when the caller is the script bridge thread.
     */
    public void loadHtml(final String baseUrl, final String html) {
        setWebViewVisibility(View.VISIBLE);
        try {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Sends an object with level and lesson_key to the page's updateLessonStatus; a JSON error is
     * only logged.
     */
    public void updateLessonStatus(String lessonKey, int level) {

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("level", level);
            jsonObj.put("lesson_key", lessonKey);
            callJs("updateLessonStatus", jsonObj);

        } catch (Exception e) {
            Logger.warn(TAG, e);
        }
    }

    /**
     * Gives each uwid its own numbered key, so ["a","b"] becomes {"uwid0":"a","uwid1":"b"} before
     * it is sent to updateLessonWordsStatus. An empty list sends nothing.
     */
    public void updateLessonWordsStatus(List<String> uwids) {

        if (StringUtils.isListEmpty(uwids)) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            int i = 0;
            for (String uwid : uwids) {
                jsonObj.put("uwid" + i++, uwid);
            }

            callJs("updateLessonWordsStatus", jsonObj);

        } catch (Exception e) {
            Logger.warn(TAG, e);
        }
    }

    /**
     * Tells the page's popupDictCallback to start capture by sending an action of startCapture.
     */
    public void openLongPressMode() {
        Logger.debug(TAG, "jsOpenLongPressMode");
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "startCapture");
            callJs("popupDictCallback", jsonObj);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * jsonData must not be null, because toString is called on it for the log after callJs.
     */
    public void replySoundAuth(JSONObject jsonData) {
        callJs("replySoundAuth", jsonData);
        Logger.debug("replySoundAuth", jsonData.toString());

    }

    /**
     * [查词及生词本]加/删生词 接口
     */
    public void addScbResult(final String uwid, final boolean inScb) {
        // Runs on the UI thread. Sends the uwid and in_scb as "1" or "0" to the page's
        // onScbSuccess, then sets the application's scb-changed flag.
        Logger.debug(TAG, "jsAddScb");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uwid", uwid);
                    params.put("in_scb", inScb ? "1" : "0");
                    sendCallback("onScbSuccess", params);
                    DigitizeApplication.getInstance().setScbChanged(true);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

            }
        });
    }

    public void closeLongPressMode() {
        Logger.debug(TAG, "jsCloseLongPressMode");
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "stopCapture");
            // The page receives an action of closeDict with empty prevText and nextText through
            // popupDictCallback.
            String result = "{\"action\":\"closeDict\",\"prevText\":\"\",\"nextText\":\"\"}";
            callJs("popupDictCallback", JsonUtils.INSTANCE.toJsonObject(result));

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Decrypts the html when Encryptor is on, shows it through loadHtml, and keeps the shown html
     * as the application's last content.
     */
    public void showWordHtml(String html) {
        if (Encryptor.isEnabled()) {
            html = Encryptor.decrypt(html);
        }
        loadHtml(null, html);
        DigitizeApplication.getInstance().setLastContent(html);
    }

    /**
     * Shows the argument as page html through showWordHtml, then clears both ajax callback names.
     */
    public void loadWordSuccess(String uwid) {
        Logger.debug(TAG, "jsLoadWordSuccess");
        showWordHtml(uwid);

        // 清空js回调函数
        successCallback = null;
        failedCallback = null;
    }

    /**
     * Behaves the same as loadWordSuccess; only the log text differs.
     */
    public void loadWordFailed(String uwid) {
        Logger.debug(TAG, "jsLoadWordFailed");
        showWordHtml(uwid);

        // 清空js回调函数
        successCallback = null;
        failedCallback = null;
    }

    /**
     * Uses onAjaxSuccess when ajaxSearch stored no success name. Sends the uwid and the html
     * (decrypted when Encryptor is on), then clears both names, so a later result with no new
     * ajaxSearch goes back to the defaults.
     */
    public void loadAjaxSuccess(String uwid, String html) {
        Logger.debug(TAG, "jsLoadAjaxSuccess successCallback=" + successCallback);
        if (StringUtils.isEmpty(successCallback)) {
            successCallback = "onAjaxSuccess";
        }
        try {

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uwid", uwid);
            jsonObj.put("html", Encryptor.isEnabled() ? Encryptor.decrypt(html) : html);
            callJs(successCallback, jsonObj);

        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        // 清空js回调函数
        successCallback = null;
        failedCallback = null;
    }

    /**
     * Uses onAjaxFailed when no failed name is stored, and sends only the uwid to the page.
     */
    public void loadAjaxFailed(String uwid) {
        Logger.debug(TAG, "jsLoadAjaxFailed");
        if (StringUtils.isEmpty(failedCallback)) {
            failedCallback = "onAjaxFailed";
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uwid", uwid);
            if(!StringUtils.isEmpty(null)){
                jsonObj.put("tip", null);
            }
            callJs(failedCallback, jsonObj);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 开始播放时执行
     */
    @Override
    public void onStartPlay(String key) {
        // Sends the played key to the start callback named by playSound or popupPlayStroke, then
        // clears that name. When no name is set, nothing reaches the page.
        Logger.debug(TAG, "开始播放声音" + key);
        if (!StringUtils.isEmpty(startCallback)) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("key", key);
                callJs(startCallback, jsonObj);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            startCallback = null;
        }
    }

    /**
     * 停止播放时执行
     */
    @Override
    public void onStopPlay(String key) {
        // Same pattern as onStartPlay, but for the end callback, which only playSound sets.
        Logger.debug(TAG, "停止播放声音" + key);
        if (!StringUtils.isEmpty(endCallback)) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("key", key);
                callJs(endCallback, jsonObj);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            endCallback = null;
        }

    }

    /**
     * Unlike loadHtml, this loads at once without posting and without changing visibility, so the
     * caller must already be on the UI thread. It decrypts first when Encryptor is on.
     */
    public void loadDataWithBaseUrl(String baseUrl, String html) {

        try {
            if (Encryptor.isEnabled()) {
                html = Encryptor.decrypt(html);
            }
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Posts listener.search(text, true) to the UI thread; setListener must have been called first.
     */
    public void searchServerText(final String text) {
        Logger.info(TAG, "searchServerText = " + text);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.search(text, true);
            }
        });
    }

    /**
     * Every reply from native code to the page goes through here. An empty or rejected name stops
     * at once; otherwise the script URL is built and loaded on the UI thread.
     */
    private void callJs(final String name, final JSONObject params) {
        if (StringUtils.isEmpty(name)) {
            return;
        }
        // The pattern accepts a plain or dotted identifier such as app.onResult or $cb_1, and
        // rejects spaces, brackets or a trailing dot. Only such a name is ever placed before the
        // parentheses.
        if (!JS_FUNCTION_NAME.matcher(name).matches()) {
            Logger.debug(TAG, "invalid js function name: " + name);
            return;
        }

        // Logs the outgoing call and its params through the log API; a call with null params is
        // not logged here.
        if (params != null) {
            WelderexLogApi.INSTANCE.uLog("rsp method=" + name + "() params: " + params.toString());
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder buffer = new StringBuilder();
                buffer.append("javascript:");
                buffer.append(name);
                buffer.append("(");
                // With null or empty params the call becomes name(). Otherwise the object's JSON
                // text is the only argument: name onX with {"uwid":"w1"} gives
                // javascript:onX({"uwid":"w1"});.
                if (params != null && params.length() != 0) {
                    buffer.append(params.toString());
                }
                buffer.append(");");
                String url = buffer.toString();
                Logger.debug(TAG, url);

                // The null check runs inside the runnable, so a call made before initWebView is
                // dropped when it runs, not when it is queued.
                if (webView == null) {
                    return;
                }
                webView.loadUrl(buffer.toString());
                // The full script URL also becomes the application's last content, replacing any
                // html that showWordHtml stored.
                DigitizeApplication.getInstance().setLastContent(buffer.toString());
            }
        });
    }

    private void callJsNoParams(String name) {
        callJs(name, null);
    }

    /**
     * Copies each map entry into a JSONObject as a string value, then calls methodName. An empty
     * method name sends nothing, and params must not be null.
     */
    private void sendCallback(String methodName, Map<String, String> params) {
        if (StringUtils.isEmpty(methodName)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            for (String key : params.keySet()) {
                jsonObject.put(key, params.get(key));
            }

            callJs(methodName, jsonObject);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Passes straight to callJs, so a null result calls callbackName() with no argument.
     */
    private void sendJsResponse(String callbackName, JSONObject result, boolean isSuccess) {
        callJs(callbackName, result);
    }

    /**
     * Only writes the request to the log; this method opens no loading UI.
     */
    @JavascriptInterface
    public void openLoading() {
        WelderexLogApi.INSTANCE.uLog("req method=openLoading() params: ");
    }

    /**
     * 移除加载提示
     */
    @Override
    public void onLoadFinished() {
        // Runs as the LoadingHost hook when loading finishes, and asks the page to run
        // removeLoading() with no argument.
        callJsNoParams("removeLoading");
    }

    /**
     * 开始播放的回调
     */
    @JavascriptInterface
    public void onStartPlaySound(String key) {
        // Only logs that the page reported it; no native state changes.
        Logger.info(TAG, "onStartPlaySound");
    }

    /**
     * 结束播放的回调
     */
    @JavascriptInterface
    public void onEndPlaySound(String key) {
        Logger.info(TAG, "onEndPlaySound");
    }

    /********************************* js调用java ***********************************/

    /**
     * 获得js端传来的方法
     */
    @JavascriptInterface
    public void detailJump(String json) {
        // Parses on the UI thread and opens the word detail only for a non-empty uwid. Bad JSON is
        // logged along with the raw string.
        WelderexLogApi.INSTANCE.uLog("req method=detailJump()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "detailJump");
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String uwid = JsonUtils.getString(jsonData, "uwid"); // 词条UWID
                    if (!StringUtils.isEmpty(uwid)) {
                        activity.openWordDetailDefault(uwid, false, false);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }

            }
        });
    }

    /**
     * 课程-跳转详情页
     */
    @Override
    @JavascriptInterface
    public void openLessonWordDetail(String uwid) {
        // Runs on the script bridge thread with no hop to the UI thread. It is passed on only when
        // the host is a LessonActivity or a QuestionActivity; any other host ignores it.
        WelderexLogApi.INSTANCE.uLog("req method=openLessonWordDetail()");
        if (activity instanceof LessonActivity) {
            ((LessonActivity)activity).openLessonWordDetail(uwid);
        }else if(activity instanceof QuestionActivity){
            ((QuestionActivity)activity).openLessonWordDetail(uwid);
        }
    }

    /**
     * 课程-课内跳转详情页
     */
    @Override
    @JavascriptInterface
    public void openLessonWordDetailInLesson(String uwid) {
        // Only a LessonActivity host handles this; any other host ignores it.
        WelderexLogApi.INSTANCE.uLog("req method=openLessonWordDetailInLesson()");
        if (activity instanceof LessonActivity) {
            ((LessonActivity)activity).openLessonWordDetailInLesson(uwid);
        }
    }

    /**
     * 课程-课内跳转详情页-根据parentKey
     */
    @Override
    @JavascriptInterface
    public void openLessonWordDetailInLessonByParentKey(String parentKey) {
        // Only a LessonActivity host handles this parent-key form; any other host ignores it.
        WelderexLogApi.INSTANCE.uLog("req method=openLessonWordDetailInLessonByParentKey()");
        if (activity instanceof LessonActivity) {
            ((LessonActivity)activity).openLessonWordDetailInLessonByParentKey(parentKey);
        }
    }

    /**
     * 课程-打开课程
     */
    @Override
    @JavascriptInterface
    public void openLesson(String lessonKey) {
        // Passed on for a LessonActivity or a QuestionActivity host; any other host ignores it.
        WelderexLogApi.INSTANCE.uLog("req method=openLesson()");
        if (activity instanceof LessonActivity) {
            ((LessonActivity)activity).openLesson(lessonKey);
        } else if(activity instanceof QuestionActivity){
            ((QuestionActivity)activity).openLesson(lessonKey);
        }
    }

    @JavascriptInterface
    public void openLessonWithProgress(String json) {
        WelderexLogApi.INSTANCE.uLog("req method=openLessonWithProgress()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the word detail along with the lesson_key on the UI thread. Only the uwid
                // must be non-empty; lesson_key is passed on as it was read.
                Logger.info(TAG, "openLessonWithProgress");
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String uwid = JsonUtils.getString(jsonData, "uwid"); // 词条UWID
                    String lesson_key = JsonUtils.getString(jsonData, "lesson_key"); // lesson_key
                    if (!StringUtils.isEmpty(uwid)) {
                        activity.openWordDetailWithLesson(uwid, lesson_key);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }

            }
        });
    }

    @JavascriptInterface
    public void answerCardState(String json) {
        // A missing or empty state, or "0", marks the card ready; {"state":"1"} or any other value
        // marks it not ready. Bad JSON leaves the earlier value.
        WelderexLogApi.INSTANCE.uLog("req method=answerCardState()");
        Logger.debug(TAG, "answerCardState： " + json);
        try {
            JSONObject jsonData = new JSONObject(json);
            String state = JsonUtils.getString(jsonData, "state");
            if (StringUtils.isEmpty(state) || state.equals("0")) {
                cardReady = true;
            } else {
                cardReady = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void checkAnswerCard() {
        // Sends the request straight back to the page as checkAnswerCard() with no argument.
        WelderexLogApi.INSTANCE.uLog("req method=checkAnswerCard() params: ");
        Logger.debug(TAG, "checkAnswerCard");
        callJsNoParams("checkAnswerCard");
    }

    /**
     * The outer catch covers only posting the runnable; parse errors and load errors are caught
     * inside it on the UI thread.
     */
    @JavascriptInterface
    public void webJump(String json) {
        Logger.info(TAG, "webJump");
        WelderexLogApi.INSTANCE.uLog("req method=webJump()");
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonData = new JSONObject(json);
                        String url = JsonUtils.getString(jsonData, "url");
                        if (!StringUtils.isEmpty(url)) {
                            loadUrl(url);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                        Logger.debug(TAG, json + "is not an json object");
                    }

                }
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @JavascriptInterface
    public void nativeJump(final String json) {
        WelderexLogApi.INSTANCE.uLog("req method=nativeJump()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "nativeJump");
                try {
                    new JSONObject(json);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }

            }
        });
    }

    /**
     * A missing or empty jump calls search(text, true). Any non-empty jump, even "0", calls
     * search(text, false).
     */
    @JavascriptInterface
    public void searchText(String json) {
        Logger.info(TAG, "searchText = " + json);
        WelderexLogApi.INSTANCE.uLog("req method=searchText()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String text = JsonUtils.getString(jsonData, "text"); // 查询关键字
                    String jump = JsonUtils.getString(jsonData, "jump");
                    if (listener != null) {
                        if (StringUtils.isEmpty(jump)) {
                            listener.search(text, true);
                        } else {
                            listener.search(text, false);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }

            }
        });
    }

    /**
     * Stores tplName in HtmlDetailRunnable and stores the success and failed names before
     * searching. When loadAjaxSuccess or loadAjaxFailed is later called, it uses these names.
     */
    @JavascriptInterface
    public void ajaxSearch(final String json) {
        Logger.info(TAG, "ajaxSearch");
        WelderexLogApi.INSTANCE.uLog("req method=ajaxSearch()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String text = JsonUtils.getString(jsonData, "text"); // 查询关键字
                    HtmlDetailRunnable.setAjaxTplName(JsonUtils.getString(jsonData, "tplName"));
                    successCallback = JsonUtils.getString(jsonData, SUCCESS_CALLBACK);
                    failedCallback = JsonUtils.getString(jsonData, FAILED_CALLBACK);
                    if (listener != null) {
                        listener.search(text, false);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

            }
        });
    }

    /**
     * Runs on the script bridge thread. The start and end names are stored first, even when no
     * audio is set and nothing plays.
     */
    @JavascriptInterface
    public void playSound(String json) {
        Logger.info(TAG, "playSound");
        WelderexLogApi.INSTANCE.uLog("req method=playSound()");
        try {
            JSONObject jsonData = new JSONObject(json);
            String url = JsonUtils.getString(jsonData, "url");// 播放音视频
            String scode = JsonUtils.getString(jsonData, "scode");// 播放音视频
            String key = null;
            String lang = null;
            String symbol = null;
            startCallback = JsonUtils.getString(jsonData, START_CALLBACK);
            endCallback = JsonUtils.getString(jsonData, END_CALLBACK);
            if (audio != null) {
                audio.setWebAudioPlayListener(this);
                if (StringUtils.isEmpty(url) && !StringUtils.isEmpty(scode) && (scode.startsWith("https://") || scode.startsWith("http://"))) {
                    url = scode;
                }

                if (!StringUtils.isEmpty(url)) {
                    audio.playSound(null, url);
                } else {
                    String encode = JsonUtils.getString(jsonData, "encode");
                    key = JsonUtils.getString(jsonData, "key");
                    lang = JsonUtils.getString(jsonData, "lang");
                    final String v = JsonUtils.getString(jsonData, "v");
                    // The symbol comes from pinyin and falls back to the symbol field when pinyin
                    // is empty.
                    symbol = JsonUtils.getString(jsonData, "pinyin");
                    final String AW = JsonUtils.getString(jsonData, "aw");
                    if (StringUtils.isEmpty(symbol)) {
                        symbol = JsonUtils.getString(jsonData, "symbol");
                    }
                    // When encode is "1", the key is URL-decoded as UTF-8 before loading, so
                    // "a%20b" becomes "a b".
                    if ("1".equals(encode)) {
                        key = URLDecoder.decode(key, "UTF-8");
                    }
                    audio.load(key, scode, symbol, lang, v, AW).into();
                }

            }

        } catch (Exception e) {
            Logger.error(TAG, e);
            Logger.debug(TAG, json + "is not an json object");
        }
    }

    @JavascriptInterface
    public void popupPlayStroke(String json) {
        Logger.info(TAG, "popupPlayStroke");
        WelderexLogApi.INSTANCE.uLog("req method=popupPlayStroke()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds a stroke from the page fields. The stroke status comes from TaskRunner
                // for the activity's uid, and the start callback name is stored before the
                // listener shows the stroke.
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String tplName = JsonUtils.getString(jsonData, "tplName");
                    WordStroke strokeWord = new WordStroke();
                    strokeWord.word = JsonUtils.getString(jsonData, "word");
                    strokeWord.pinyins = JsonUtils.getString(jsonData, "pinyins");
                    strokeWord.sorder = JsonUtils.getString(jsonData, "sorder");
                    strokeWord.cvec = JsonUtils.getString(jsonData, "cvec");
                    // When check() rejects the page's stroke, a stored stroke for the same word is
                    // looked up. If none is found, the page's data is kept.
                    if (!strokeWord.check()) {
                        final WordStroke stroke = TaskRunner.findStroke(strokeWord.word);
                        if (stroke != null) {
                            strokeWord = stroke;
                        }
                    }
                    String uid = activity.getUid();
                    strokeWord.status = TaskRunner.getStrokeStatus(strokeWord.getWord(), uid);
                    HtmlDetailRunnable.setStrokeTplName(tplName);
                    startCallback = JsonUtils.getString(jsonData, START_CALLBACK);
                    if (listener != null) {
                        listener.showStroke(strokeWord);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }

            }
        });
    }

    @JavascriptInterface
    public void noticeToActivate(String json) {
        // Reads type on the bridge thread; the UI thread then opens upgrade page 2 for "sound" and
        // page 10 for any other type.
        Logger.info(TAG, "用户鉴权");
        WelderexLogApi.INSTANCE.uLog("req method=noticeToActivate()");
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(json);
            final String type = JsonUtils.getString(jsonData, "type");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (type.equals("sound")) {
                            activity.openUpgradePage(2);
                        } else {
                            activity.openUpgradePage(10);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the uwid to listener.addScb2 on the UI thread. The page is answered separately
     * through addScbResult.
     */
    @JavascriptInterface
    public void addScb(String json) {
        Logger.info(TAG, "addScb");
        WelderexLogApi.INSTANCE.uLog("req method=addScb()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String uwid = JsonUtils.getString(jsonData, "uwid");
                    if (listener != null) {
                        listener.addScb2(uwid);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }
            }
        });
    }

    /**
     * Runs on the script bridge thread. highLight splits text locally and answers
     * popupDictCallback; query passes the query to the listener on the UI thread. Any other action
     * is ignored.
     */
    @JavascriptInterface
    public void popupDict(String jsonData) {
        WelderexLogApi.INSTANCE.uLog("req method=popupDict()");
        Logger.debug(TAG, "popupDict: " + jsonData);
        JSONObject jsonObject = JsonUtils.INSTANCE.toJsonObject(jsonData);
        String action = JsonUtils.getString(jsonObject, "action");
        if ("highLight".equals(action)) {
            // 校验不过时直接返回空的数据
            if (!AuthorizationChecker.isAuthorized()) {
                String result = "{\"action\":\"highLight\",\"prevText\":\"\",\"nextText\":\"\"}";
                callJs("popupDictCallback", JsonUtils.INSTANCE.toJsonObject(result));
                return;
            }
            String prevText = JsonUtils.getString(jsonObject, "prevText");
            String nextText = JsonUtils.getString(jsonObject, "nextText");
            if (prevText == null) {
                prevText = "";
            }
            // The offset given to splitWord is the length of prevText before joining, minus one
            // when nextText is empty. So "ab" plus "cd" gives "abcd" at offset 2, "ab" alone gives
            // "ab" at offset 1, and both empty gives offset -1.
            int textOriginLength = prevText.length();
            if (TextUtils.isEmpty(nextText)) {
                textOriginLength--;
                nextText = "";
            }
            prevText = prevText + nextText;
            JSONObject resultObj = LocalDictSearch.getInstance().splitWord(prevText, textOriginLength);
            // A null split result gets the same empty highLight reply that a failed authorization
            // gets.
            if (resultObj == null) {
                String result = "{\"action\":\"highLight\",\"prevText\":\"\",\"nextText\":\"\"}";
                callJs("popupDictCallback", JsonUtils.INSTANCE.toJsonObject(result));
            } else {
                callJs("popupDictCallback", resultObj);
            }
        } else if ("query".equals(action)) {
            // An unauthorized query gets no reply at all, while highLight still answers with empty
            // text.
            if (!AuthorizationChecker.isAuthorized()) {
                return;
            }
            final String query = JsonUtils.getString(jsonObject, "query");
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.query(query);
                    }
                });
            }
        }
    }

    /**
     * Passes the uwid to QuestionActivity.jumpCard on the UI thread; a host of another type fails
     * the cast, which the catch logs.
     */
    @JavascriptInterface
    public void jumpCard(final String json) {
        WelderexLogApi.INSTANCE.uLog("req method=jumpCard()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "detailJump");
                try {
                    JSONObject jsonData = new JSONObject(json);
                    final String uwid = JsonUtils.getString(jsonData, "uwid");
                    ((QuestionActivity) activity).jumpCard(uwid);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }

            }
        });
    }

    /**
     * Same as jumpCard, but calls jumpTrain on the QuestionActivity host.
     */
    @JavascriptInterface
    public void jumpTrain(final String json) {
        WelderexLogApi.INSTANCE.uLog("req method=jumpTrain()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "detailJump");
                try {
                    JSONObject jsonData = new JSONObject(json);
                    final String uwid = JsonUtils.getString(jsonData, "uwid");
                    ((QuestionActivity) activity).jumpTrain(uwid);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }

            }
        });
    }

    /**
     * The local successCallback hides the field, so this reply leaves the ajax callback state
     * alone. Only non-empty name, url and ktID go into the reply, and a missing callback name
     * sends nothing.
     */
    @JavascriptInterface
    public void requestImgUrl(String json) {
        WelderexLogApi.INSTANCE.uLog("req method=requestImgUrl()");
        Logger.debug(TAG, "requestImgUrl jsonData: " + json);

        try {
            JSONObject jsonObj = new JSONObject(json);
            String name = JsonUtils.getString(jsonObj, "name");
            String paperId = JsonUtils.getString(jsonObj, "paperID");
            String ktId = JsonUtils.getString(jsonObj, "ktID");
            String successCallback = JsonUtils.getString(jsonObj, SUCCESS_CALLBACK);
            Map<String, String> params = new HashMap<>();
            String url = null;
            if (activity instanceof QuestionActivity) {
                url = ((QuestionActivity) activity).getImageUrl(name, paperId);
            } else if (activity instanceof WrongAnswerListActivity) {
                url = ((WrongAnswerListActivity) activity).getImageUrl(name, paperId);
            }
            if (!StringUtils.isEmpty(name)) {
                params.put("name", name);
            }
            if (!StringUtils.isEmpty(url)) {
                params.put("url", url);
            }
            if (!StringUtils.isEmpty(ktId)) {
                params.put("ktID", ktId);
            }
            sendCallback(successCallback, params);

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }


    /**
     * Copies the "name" array into a String array for a QuestionActivity or
     * WrongAnswerListActivity host. A missing or empty array returns early, and any other host
     * ignores the request.
     */
    @JavascriptInterface
    public void viewBigImg(String json) {
        WelderexLogApi.INSTANCE.uLog("req method=viewBigImg()");
        Logger.debug(TAG, "viewBigImg jsonData: " + json);
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONArray imgList = JsonUtils.getArray(jsonObj, "name");
            String imgAlerTitle = JsonUtils.getString(jsonObj, "showName");
            String paperId = JsonUtils.getString(jsonObj, "paperID");
            if (imgList == null || imgList.length() == 0) {
                return;
            }
            String[] imgArray = new String[imgList.length()];
            for (int i = 0; i < imgList.length(); i++) {
                imgArray[i] = JsonUtils.getStringAt(imgList, i);
            }
            if (activity instanceof QuestionActivity) {
                ((QuestionActivity) activity).showBigImages(imgArray, imgAlerTitle, paperId);
            } else if (activity instanceof WrongAnswerListActivity) {
                ((WrongAnswerListActivity) activity).showBigImages(imgArray, imgAlerTitle, paperId);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Runs on a new thread; getKtData gets both the ktID and the raw JSON. For any other host the
     * result stays null, and the page callback is called with no argument.
     */
    @JavascriptInterface
    public void requestKtData(final String json) {
        WelderexLogApi.INSTANCE.uLog("req method=requestKtData()");
        Logger.debug(TAG, "requestKtData data:" + json);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String ktId = JsonUtils.getString(jsonObj, "ktID");
                    String callback = JsonUtils.getString(jsonObj, SUCCESS_CALLBACK);
                    JSONObject result = null;

                    // 根据KTID获取题目信息
                    if (activity instanceof QuestionActivity) {
                        result = ((QuestionActivity) activity).getKtData(ktId, json);
                    } else if (activity instanceof WrongAnswerListActivity) {
                        result = ((WrongAnswerListActivity) activity).getKtData(ktId, json);
                    }

                    sendJsResponse(callback, result, true);

                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }).start();
    }

    /**
     * Flips the card of the host, cast to WordReviewActivity, on the UI thread.
     */
    @JavascriptInterface
    public void reviewFlip() {
        WelderexLogApi.INSTANCE.uLog("req method=reviewFlip() params: ");
        Logger.debug(TAG, "reviewFlip");
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WordReviewActivity) activity).flipCard();
                }
            });

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Opens a cancelable StudySettingDialog on the UI thread and hands it the raw JSON and this
     * instance.
     */
    @JavascriptInterface
    public void openPrmSettingPanel(final String json) {
        WelderexLogApi.INSTANCE.uLog("req method=openPrmSettingPanel()");
        Logger.debug(TAG, "openPrmSettingPanel");
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StudySettingDialog dialog = new StudySettingDialog(activity, json, DictWebView.this);
                    dialog.setCancelable(true);
                    dialog.showDialog();
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
            Logger.debug(TAG, json + "is not an json object");
        }
    }

    /**
     * Shows a cancelable LoadingDialog with the MyDialog style on the UI thread, and passes
     * message straight to it.
     */
    @JavascriptInterface
    public void nativeDialog(final String message) {
        WelderexLogApi.INSTANCE.uLog("req method=nativeDialog()");
        Logger.debug(TAG, "nativeDialog");
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog dialog = new LoadingDialog(activity, R.style.MyDialog, message);
                    dialog.setCancelable(true);
                    dialog.showDialog();
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
            Logger.debug(TAG, message + "is not an json object");
        }
    }

    /**
     * Passes on only paperAnswer, and only for a QuestionActivity host; the call runs on the
     * bridge thread.
     */
    @JavascriptInterface
    public void receivePaper(String json) {
        WelderexLogApi.INSTANCE.uLog("req method=receivePaper()");
        Logger.debug(TAG, "receivePaper: " + json);
        try {
            JSONObject jsonObj = new JSONObject(json);
            String paperId = JsonUtils.getString(jsonObj, "paperID");
            String paperAnswer = JsonUtils.getString(jsonObj, "paperAnswer");
            if (activity instanceof QuestionActivity) {
                ((QuestionActivity) activity).receivePaper(paperAnswer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls enterConversation on the host, cast to QuestionActivity, on the bridge thread; the
     * JSON argument is not read, and a failure is logged as a warning.
     */
    @JavascriptInterface
    public void enterConversation(String json) {
        WelderexLogApi.INSTANCE.uLog("req method=enterConversation()");
        try {
            ((QuestionActivity) activity).enterConversation();
        } catch (Exception e) {
            Logger.warn("enter", e);
        }
    }

    /**
     * Sends the request straight back to the page as handInPaper() with no argument.
     */
    @JavascriptInterface
    public void handInPaper() {
        WelderexLogApi.INSTANCE.uLog("req method=handInPaper() params: ");
        Logger.debug(TAG, "handInPaper");
        callJsNoParams("handInPaper");
    }

    @JavascriptInterface
    public void checkRole(String json) {
        WelderexLogApi.INSTANCE.uLog("req method=checkRole()");
        try {
            JSONObject jsonData = new JSONObject(json);
            String status = JsonUtils.getString(jsonData, "status");
            Integer.valueOf(status);

        } catch (JSONException e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Stores the index under "<paperID>_index" for userUid, with "0" as the default:
     * {"paperID":"p1"} stores "0" under "p1_index".
     */
    @JavascriptInterface
    public void saveCurrKtIndex(String jsonData) {
        WelderexLogApi.INSTANCE.uLog("req method=saveCurrKtIndex()");
        Logger.debug(TAG, "saveCurrKtIndex data:" + jsonData);
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            String paperId = JsonUtils.getString(jsonObj, "paperID");
            String currKtIndex = JsonUtils.getString(jsonObj, "currKtIndex");
            if (StringUtils.isEmpty(currKtIndex)) {
                currKtIndex = "0";
            }
            KeyValueStore.setValue(userUid, paperId + "_index", currKtIndex);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @JavascriptInterface
    public void nativeLog(String message) {
        WelderexLogApi.INSTANCE.uLog("req method=nativeLog()");
        try {
            Logger.debug(TAG, message);
        } catch (Exception e) {
            Logger.error(TAG, e);
            Logger.debug(TAG, message + "is not an json object");
        }
    }

    /**
     * 获取token
     */
    @JavascriptInterface
    public void getToken(String json) {
        // Without a network it returns before even logging, and the page gets no reply. The token
        // is the MD5 of the soft id followed by the page's value.
        if (!WelderexAppRequestApi.Companion.isNetworkAvailable(activity)) {
            return;
        }
        WelderexLogApi.INSTANCE.uLog("req method=getToken()");
        try {
            JSONObject jsonData = new JSONObject(json);
            String value = JsonUtils.getString(jsonData, "value");
            Logger.debug("json", jsonData.toString());
            String successCallback = JsonUtils.getString(jsonData, "successCallback");
            String id = AppRequestNativeApi.getSoftId();
            StringBuffer buffer = new StringBuffer();
            buffer.append(id);
            buffer.append(value);
            String token = WelderexAppStringApi.Companion.getMD5String(buffer.toString());
            JSONObject result = new JSONObject();
            if (!StringUtils.isEmpty(token)) {
                result.put("token", token);
            }
            // 城市ID
            String region = RegionUtils.getRegionCode(UserSettings.getInstance().getRegionId());
            if (!StringUtils.isEmpty(region)) {
                // Splits the region code after its sixth character, so "ABCDEFGH" gives city
                // "ABCDEF" and county "GH". A code shorter than six characters throws, and the
                // catch drops the reply.
                String cityId = region.substring(0, 6);
                String countyId = region.substring(6);
                result.put("city_id", cityId);
                result.put("county_id", countyId);
            } else {
                result.put("city_id", "");
                result.put("county_id", "");
            }
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            // 获取设备信息
            result.put("PMOD", StringUtils.nullToEmpty(deviceInfo.getModel()));
            result.put("MID", StringUtils.nullToEmpty(deviceInfo.getMachineId()));
            result.put("ADID", StringUtils.nullToEmpty(deviceInfo.getAdId()));
            result.put("OSV", StringUtils.nullToEmpty(deviceInfo.getOsVersion()));
            // 返回TOKEN
            callJs(successCallback, result);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Two-argument form. An empty key writes nothing, and the value is stored under the current
     * login uid, not userUid.
     */
    @JavascriptInterface
    public void setItem(final String key, final String value) {
        WelderexLogApi.INSTANCE.uLog("req method=setItem() params: " + key + "-" + value);
        Logger.debug(TAG, "setItem : key-value " + key + "-" + value);
        try {
            if (!StringUtils.isEmpty(key)) {
                KeyValueStore.setValue(WelderexAppAccountApi.Companion.getCurrentLoginUserUid(), key, value);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * JSON form. optString returns "" for a missing field, so a missing key writes nothing and a
     * missing value stores "".
     */
    @JavascriptInterface
    public void setItem(String jsonData) {
        WelderexLogApi.INSTANCE.uLog("req method=setItem() params: " + jsonData);
        Logger.debug(TAG, "setItem jsonData: " + jsonData);
        JSONObject jsonObject = JsonUtils.INSTANCE.toJsonObject(jsonData);
        setItem(jsonObject.optString("key"), jsonObject.optString("value"));
    }

    /**
     * Runs on a new thread. A key containing "_*" reads every value by prefix and replies through
     * callJs; any other key reads one value through sendCallback. Both replies carry value and
     * key, and an empty key gets no reply.
     */
    @JavascriptInterface
    public void getItem(final String json) {
        WelderexLogApi.INSTANCE.uLog("req method=getItem()");
        Logger.debug(TAG, "getItem data = " + json);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String key = JsonUtils.getString(jsonData, "key");
                    String successCallback = JsonUtils.getString(jsonData, "successCallback");
                    if (!StringUtils.isEmpty(key)) {
                        String userUid = WelderexAppAccountApi.Companion.getCurrentLoginUserUid();
                        if (key.contains("_*")) {
                            JSONObject jsonObj = new JSONObject();
                            String value = KeyValueStore.getValuesByPrefix(userUid, key);
                            jsonObj.put("value", value);
                            jsonObj.put("key", key);
                            callJs(successCallback, jsonObj);
                        } else {
                            String value = KeyValueStore.getValue(userUid, key);
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("value", value);
                            params.put("key", key);
                            sendCallback(successCallback, params);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }).start();
    }

    /**
     * Posts to the view's queue, and callJs then posts again to the UI thread. Sends status "1" or
     * "0" to the page's refreshActivate.
     */
    @JavascriptInterface
    public void refreshActivate(final boolean activated) {
        Logger.debug(TAG, "refreshActivate ");
        WelderexLogApi.INSTANCE.uLog("req method=refreshActivate() params: " + activated);
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("status", activated ? "1" : "0");
                    callJs("refreshActivate", jsonObj);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * Checks the favorite flag for userUid and sends the uwid with isFavorite as "1" or "0" to
     * onRefreshFavorite.
     */
    @JavascriptInterface
    public void refreshFavorite(final String json) {
        Logger.debug(TAG, "refreshFavorite");
        WelderexLogApi.INSTANCE.uLog("req method=refreshFavorite()");
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String uwid = JsonUtils.getString(jsonData, "uwid");
                    boolean isFavorite = MemoDao.isFavorite(uwid, userUid);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uwid", uwid);
                    params.put("isFavorite", isFavorite ? "1" : "0");
                    sendCallback("onRefreshFavorite", params);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    @JavascriptInterface
    public void refreshRecordPath(final String json) {
        Logger.debug(TAG, "refreshRecordPath");
        WelderexLogApi.INSTANCE.uLog("req method=refreshRecordPath()");
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String uwid = JsonUtils.getString(jsonData, "uwid");
                    String recordPath = CacheCleaner.getRecordPath(WelderexAppStringApi.Companion.getMD5String(uwid));
                    if (CacheCleaner.fileExists(recordPath)) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("uwid", uwid);
                        jsonObj.put("filePath", "file://" + recordPath);
                        callJs("onRefreshRecordPath", jsonObj);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * Runs on a new thread. A QuestionActivity host while DownloadManager2 is active makes one
     * saveStudyState call. Otherwise a non-empty uwid is needed, and the state is written from id
     * upward.
     */
    @JavascriptInterface
    public void refreshStudyStatus(final String json) {
        WelderexLogApi.INSTANCE.uLog("req method=refreshStudyStatus()");
        Logger.debug(TAG, "updateStudyStatus data = " + json);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String id = JsonUtils.getString(jsonData, "id");
                    String uwid = JsonUtils.getString(jsonData, "uwid");
                    String state = JsonUtils.getString(jsonData, "state");
                    StudyEntity entity = null;
                    if (activity instanceof QuestionActivity && DownloadManager2.isActive()) {
                        StudyRecordUtils.saveStudyState(userUid, id, uwid, state);
                    } else {
                        if (StringUtils.isEmpty(uwid)) {
                            return;
                        } else {
                            // 沿父级逐层更新学习状态
                            while (!StringUtils.isEmpty(id)) {
                                // Each pass writes the state for the current id, then moves to its
                                // parent. For ids c, then b, then a with an empty parent, three
                                // entries are written; an id with no entity stops the walk early.
                                KeyValueStore.setStudyState(userUid, id, uwid);
                                entity = LocalDictSearch.getInstance().searchStudyEntityById(id);
                                if (entity == null) {
                                    return;
                                }
                                id = entity.getParentId();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }
            }
        }).start();
    }

    /**
     * Runs the permission check for RECORD_AUDIO. When granted it calls startRecording; otherwise
     * stopRecording, which tells the page onStopRecord with no file path.
     */
    @JavascriptInterface
    public void startRecord(final String json) {
        Logger.debug(TAG, "startRecorder");
        WelderexLogApi.INSTANCE.uLog("req method=startRecord()");
        try {
            JSONObject jsonData = new JSONObject(json);
            final String uwid = JsonUtils.getString(jsonData, "uwid");
            WelderexAppPermissionApi.Companion.doSomethingWithCheckPermissionInActivity(
                activity,
                Manifest.permission.RECORD_AUDIO,
                1002,
                () -> startRecording(uwid),
                () -> stopRecording(uwid)
            );
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Returns Unit as null for the Kotlin lambda. Each start writes to "temp_" plus the current
     * millis plus "_" plus the uwid's MD5, so no two starts share a file. The path is stored in
     * both fields before recording, and the page then gets onStartRecord.
     */
    private Unit startRecording(String uwid) {
        if (recorder == null) {
            recorder = WelderexAppSpeechApi.INSTANCE.getAppMp3Recorder(new RecorderListener(this));
        }
        recordFilePath = CacheCleaner.getRecordPath("temp_" + System.currentTimeMillis() + "_" + WelderexAppStringApi.Companion.getMD5String(uwid));
        if (recordPaths == null) {
            recordPaths = new HashMap<String, String>();
        }
        recordPaths.put(uwid, recordFilePath);
        recorder.start(recordFilePath);
        Map<String, String> params = new HashMap<>();
        params.put("uwid", uwid);
        sendCallback("onStartRecord", params);
        return null;
    }

    /**
     * Passes the raw JSON to listener.sendSoundAuth on the UI thread; the page is answered through
     * replySoundAuth.
     */
    @JavascriptInterface
    public void requestSoundAuth(final String json) {
        Logger.info(TAG, "requestSoundAuth" + json.toString());
        WelderexLogApi.INSTANCE.uLog("req method=requestSoundAuth()");
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.sendSoundAuth(json);
                }
            });
        }
    }

    /**
     * getString throws on a missing key. If showWay is missing, uwid and templateName stay null
     * even when they are present, and a null templateName makes callJs send nothing.
     */
    @JavascriptInterface
    public void viewAddsInstruction(String json) {
        WelderexLogApi.INSTANCE.uLog("req method=viewAddsInstruction()");
        String templateName = null;
        String uwid = null;
        try {
            JSONObject jsonData = new JSONObject(json);
            jsonData.getString("showWay");
            uwid = jsonData.getString("uwid");
            templateName = jsonData.getString("templateName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LocalDictSearch localDictSearch = LocalDictSearch.getInstance();
        BaseWord baseWord = localDictSearch.searchSuolueyuByUwid(uwid);
        if (baseWord != null) {
            String insideJsonData = baseWord.getInsideJsonData();
            try {
                JSONObject jsonObject = new JSONObject(insideJsonData);
                callJs(templateName, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On the UI thread, calls the function named successCallback with the parameterSetting object.
     * getString throws when successCallback is missing, and that case is only printed.
     */
    @JavascriptInterface
    public void commitStudySettings(String json) {
        WelderexLogApi.INSTANCE.uLog("req method=commitStudySettings()");
        Logger.debug(TAG, "commitStudySettings");
        final JSONObject data = JsonUtils.INSTANCE.toJsonObject(json);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callJs(data.getString("successCallback"), JsonUtils.getObject(data, "parameterSetting"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            Logger.error(TAG, e);
            Logger.debug(TAG, json + "is not an json object");
        }
    }

    /**
     * Queues six redraws at 1, 2, 4, 6, 8 and 10 times the interval: 100 gives 100, 200, 400, 600,
     * 800 and 1000 ms.
     */
    @JavascriptInterface
    public void trigger(long triggerMills) {
        WelderexLogApi.INSTANCE.uLog("req method=trigger() params: " + triggerMills);
        Logger.debug(TAG, "trigger");
        postInvalidateDelayed(triggerMills);
        postInvalidateDelayed(2 * triggerMills);
        postInvalidateDelayed(4 * triggerMills);
        postInvalidateDelayed(6 * triggerMills);
        postInvalidateDelayed(8 * triggerMills);
        postInvalidateDelayed(10 * triggerMills);
    }


    /**
     * Moves to the UI thread first, then has the WebView invalidate itself after the delay.
     */
    private void postInvalidateDelayed(final long delay) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.postInvalidateDelayed(delay);
            }
        });
    }

    public boolean isCardReady() {
        return cardReady;
    }

    /**
     * With no recorder yet, it returns without a reply. The file path sent is recordFilePath from
     * the latest start, whatever the uwid. The recorder is stopped before the page gets
     * onStopRecord.
     */
    @JavascriptInterface
    public void stopRecord(String json) {
        Logger.debug(TAG, "stopRecord");
        WelderexLogApi.INSTANCE.uLog("req method=stopRecord()");
        try {
            JSONObject jsonData = new JSONObject(json);
            String uwid = JsonUtils.getString(jsonData, "uwid");
            String invaild = JsonUtils.getString(jsonData, "invaild");
            if (recorder == null) {
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("uwid", uwid);
            if (!StringUtils.isEmpty(recordFilePath)) {
                params.put("filePath", "file://" + recordFilePath);
            }
            recorder.stop();
            sendCallback("onStopRecord", params);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Path taken when permission is denied: the page gets onStopRecord with only the uwid.
     */
    private Unit stopRecording(String uwid) {
        Map<String, String> params = new HashMap<>();
        params.put("uwid", uwid);
        sendCallback("onStopRecord", params);
        return null;
    }

    /**
     * Deletes every file in the record directory whose name starts with temp_. It runs after
     * destroy's renames, so only recordings that were not kept remain to be deleted, such as older
     * takes of the same uwid.
     */
    private static Unit deleteTempFiles() {
        try {
            File file = new File(CacheCleaner.getRecordDir());
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith("temp_")) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            WelderexLogApi.INSTANCE.exception(TAG, e);
        }
        return null;
    }

    /**
     * Order: blank the load, detach the view from its parent, destroy it, release the recorder,
     * clear the application's registration, keep the recordings, then delete leftover temp files
     * on a background task. None of this runs if webView was never set.
     */
    public void destroy() {
        try {
            if (webView != null) {
                webView.loadUrl(null);
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                if (recorder != null) {
                    recorder.release();
                }
                DigitizeApplication.getInstance().setDictWebView(null);
                if (recordPaths != null) {
                    for (String uwid : recordPaths.keySet()) {
                        String tempPath = recordPaths.get(uwid);
                        if (!TextUtils.isEmpty(tempPath)) {
                            File tempFile = new File(tempPath);
                            File recordFile = new File(CacheCleaner.getRecordPath(WelderexAppStringApi.Companion.getMD5String(uwid)));
                            try {
                                // Moves the latest temp recording of this uwid to its final name,
                                // the same name that refreshRecordPath looks for.
                                tempFile.renameTo(recordFile);
                            } catch (Exception e) {
                                WelderexLogApi.INSTANCE.exception(TAG, e);
                            }
                        }
                    }
                    WelderexAppThreadApi.Companion.executeTask(() -> deleteTempFiles());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    @JavascriptInterface
    public void nativeLoadImage(final String json) {
        Logger.info(TAG, "nativeLoadImage");
        WelderexLogApi.INSTANCE.uLog("req method=nativeLoadImage()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = new JSONObject(json);
                    final String url = JsonUtils.getString(jsonData, "url");
                    final String key = JsonUtils.getString(jsonData, "key");
                    final String image_id = JsonUtils.getString(jsonData, "image_id");

                    // 教育设备版优先读取预置数据
                    if (WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp()) {

                        // The package id is the fixed prefix joined to the data suffix from
                        // AppEnv; the same id opens the package below.
                        String dataPackageId = "sw_scjscd" + AppEnv.getDataSuffix();
                        final String dataPackagePath = WelderexAppFileApi.Companion.getEducationalDevicesPreBuildInDataPath(dataPackageId);
                        if (!TextUtils.isEmpty(dataPackagePath)) {
                            // The file name is the text after the url's last slash, so a url
                            // ending in /img/b.png gives b.png; a url with no slash is used whole.
                            String fileName = url.substring(url.lastIndexOf("/") + 1);
                            LexiconDict dataPackage = LexiconResourceManager.getInstance().openPackage(dataPackageId, dataPackagePath);
                            if (dataPackage != null) {
                                byte[] bytes = dataPackage.getBytes(fileName);
                                if (bytes != null) {
                                    String filePath = WelderexAppFileApi.Companion.saveFile(AppEnv.getDataDir() + fileName, bytes);
                                    if (!filePath.startsWith("file://")) {
                                        filePath = "file://" + filePath;
                                    }
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("image_id", image_id);
                                    jsonObject.put("url", url);
                                    jsonObject.put("path", filePath);
                                    callJs("onImageLoadSuccess", jsonObject);

                                    // Returning here skips ImageLoader once the prebuilt bytes are
                                    // saved; missing bytes or a missing package fall through to
                                    // it.
                                    return;
                                }
                            }
                        }
                    }

                    ImageLoader.getInstance().loadImage(image_id, url, key, new ImageLoader.Callback() {
                        @Override
                        public void onFailed(final String image_id, final String url) {
                            // Each loader reply is posted to the UI thread before its JSON is
                            // built and sent.
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("image_id", image_id);
                                            jsonObject.put("url", url);
                                            callJs("onImageLoadFailed", jsonObject);
                                        } catch (Exception e) {
                                            Logger.warn(TAG, e);
                                        }

                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess(final String image_id, final String url, final String path) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String filePath = path;
                                            if (!filePath.startsWith("file://")) {
                                                filePath = "file://" + filePath;
                                            }
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("image_id", image_id);
                                            jsonObject.put("url", url);
                                            jsonObject.put("path", filePath);
                                            callJs("onImageLoadSuccess", jsonObject);
                                        } catch (Exception e) {
                                            Logger.warn(TAG, e);
                                        }

                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Logger.debug(TAG, json + "is not an json object");
                }

            }
        });
    }

}
