package welderex.hub;

import cn.telleto.android.digitize.dictionary.WordStroke;
import cn.telleto.android.digitize.downloadnew.OffLineLessonInstall;

import com.welderex.framework.api.WelderexAppRequestApi;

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

    /**
     * Installs the free package of lesson args[0] (HttpTask.TASK_PAGE_FILTER): downloads it from
     * the lesson's package address into the download dir, then unpacks it into the lesson's folder.
     * Success only when both worked.
     */
    public static HttpResponse pageFilter(HttpResponse result) {
        String lessonId = (String) result.args[0];
        String url = OffLineLessonInstall.getInstallPackage(lessonId);
        String zipPath = CacheCleaner.buildFilePath(JsonUtils.INSTANCE.fileNameFromUrl(url), null, false);
        String saved = WelderexAppRequestApi.Companion.downloadFileRequest(url, zipPath, null, false);
        result.success = saved != null && CikuDownloadManager.installLesson(lessonId, zipPath);
        return result;
    }

    // No caller of the app runs the task types below, and no file shows their work: each ends
    // as failed.

    private static HttpResponse failed(HttpResponse result) {
        result.success = false;
        return result;
    }

    public static HttpResponse saveLocal(String response, HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse history(String response, HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse favorite(String response, HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse export(String response, HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse importData(String response, HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse remoteSave(String response, HttpResponse result, boolean flag) {
        return failed(result);
    }

    public static HttpResponse lookup(String url, HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse summary(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse parse(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse translate(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse compress(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse pageFlip(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse pageZoom(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse pageRotate(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse pageCrop(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse pageClip(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse speak(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse ocr(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse encode(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse decode(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse hash(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse proSyncFree(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse proSync(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse proCheckFree(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse proCheck(HttpResponse result) {
        return failed(result);
    }

    public static HttpResponse clearCache(HttpResponse result) {
        return failed(result);
    }
}
