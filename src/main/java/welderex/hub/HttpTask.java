/*
 * AsyncTask that runs one networked operation selected by taskType and reports the outcome to a
 * listener on the main thread. startTask allows a single start, then runs doInBackground on a
 * shared pool of 10 threads. doInBackground checks cancellation, network and client ids, then
 * dispatches to TaskRunner or a raw request, and applyResponse parses raw responses for some
 * types. Every step works on the HttpResponse created in the constructor, which TaskRunner calls
 * may replace, and onPostExecute picks OnHttpResponse or OnHttpError from its success flag.
 */
package welderex.hub;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.welderex.framework.api.WelderexAppEnvApi;
import com.welderex.framework.api.WelderexAppRequestApi;
import com.welderex.log.api.WelderexLogApi;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpTask extends AsyncTask<String, Integer, HttpResponse> {

    public static final String TAG = HttpTask.class.getSimpleName();

    public static final int TASK_PRO_SYNC = 38;
    public static final int TASK_PRO_CHECK = 39;
    public static final int TASK_EXPORT = 40;
    public static final int TASK_IMPORT = 41;
    public static final int TASK_CLEAR_CACHE = 43;

    public static final int TASK_PAGE_CLIP = 34;
    public static final int TASK_PAGE_SYNC = 35;
    /**
     * The values from 32769 to 32773 have bit 15 set, which lets doInBackground pass them without
     * a client id check.
     */
    public static final int TASK_PAGE_FLIP = 32769;
    public static final int TASK_PAGE_ZOOM = 32770;
    public static final int TASK_PAGE_ROTATE = 32771;
    public static final int TASK_PAGE_CROP = 32772;
    public static final int TASK_PAGE_FILTER = 32773;

    public static final int TASK_LOOKUP = 1;

    public static final int TASK_SUMMARY = 2;

    public static final int TASK_SAVE_LOCAL = 9;

    public static final int TASK_HISTORY = 10;

    public static final int TASK_FAVORITE = 11;

    public static final int TASK_REFRESH = 17;

    public static final int TASK_PARSE = 19;

    public static final int TASK_REMOTE_SAVE = 20;

    public static final int TASK_TRANSLATE = 21;

    public static final int TASK_PATH_SET = 22;

    public static final int TASK_STAT = 23;

    public static final int TASK_ENCODE = 24;

    public static final int TASK_DECODE = 25;

    public static final int TASK_HASH = 26;

    public static final int TASK_REQUEST_LOG = 27;

    public static final int TASK_COMPRESS = 28;

    public static final int TASK_OCR = 31;

    public static final int TASK_NONE = 32;

    public static final int TASK_SPEAK = 33;

    /**
     * Static, so every HttpTask in the process shares these 10 threads; further concurrent tasks
     * wait in the pool's queue.
     */
    private static final Executor THREAD_POOL =
            Executors.newFixedThreadPool(10);
    public int taskType;

    /**
     * Volatile because cancelTask may set it on one thread while doInBackground reads it on a pool
     * thread.
     */
    private volatile boolean cancelled;
    private HttpResponseListener2 listener;
    private final AtomicBoolean started = new AtomicBoolean();
    private HttpResponse result = null;
    private boolean forceRefresh;

    public HttpTask(int taskType, HttpResponseListener2 listener) {
        this(taskType, null, listener);
    }

    public HttpTask(int taskType, Object[] args, HttpResponseListener2 listener) {
        this(taskType, args, listener, false);
    }

    public HttpTask(int taskType, Object[] args, HttpResponseListener2
            listener, boolean forceRefresh) {
        this.taskType = taskType;
        this.listener = listener;
        this.forceRefresh = forceRefresh;
        // Created up front so args are carried into every path, including the ones that return
        // early without doing any work.
        result = new HttpResponse();
        result.args = args;
    }

    /**
     * Used only for types that reach the raw-request branch of doInBackground. An empty response
     * marks failure, and types with no case here keep only success = true. The return value of
     * saveLocal is not kept, so only changes it makes to result itself count.
     */
    private void applyResponse(String response) throws Exception {
        if (StringUtils.isEmpty(response)) {
            result.success = false;
            return;
        }

        result.success = true;
        switch (taskType) {
            case TASK_SAVE_LOCAL:
                TaskRunner.saveLocal(response, result);
                break;
            case TASK_HISTORY:
                result = TaskRunner.history(response, result);
                break;
            case TASK_FAVORITE:
                result = TaskRunner.favorite(response, result);
                break;
            case TASK_REFRESH:
                result.text = response;
                break;
            case TASK_REMOTE_SAVE:
                result = TaskRunner.remoteSave(response, result, true);
                break;
            case TASK_PATH_SET:
                result.text = response;
                break;
            case TASK_EXPORT:
                result = TaskRunner.export(response, result);
                break;
            case TASK_IMPORT:
                result = TaskRunner.importData(response, result);
            default:

                break;
        }
    }

    /**
     * cancel the task
     */
    public void cancelTask() {
        // The flag is set before super.cancel(true) so that startTask and onPostExecute see the
        // cancellation, including on the path posted outside AsyncTask.
        cancelled = true;
        super.cancel(true);
    }

    @Override
    protected HttpResponse doInBackground(String... arg0) {
        try {
            if (cancelled || isCancelled() || !NetworkState.isAvailable()) {
                return result;
            }

            boolean lookup_done = false;

            // For example, 32769 >> 15 is 1, so the page types pass, while 38 >> 15 is 0 and goes
            // on to the id checks.
            if ((taskType >> 15 & 0xFFFF) != 0) {
                lookup_done = true;
            } else if (!StringUtils.isEmpty(WelderexAppEnvApi.Companion.getClientIdFn())
                    || DownloadManager2.isEnabled() && taskType == 2) {
                // Reached when a client id is set, or when DownloadManager2 is enabled and the
                // type is 2 (TASK_SUMMARY), since && binds tighter than ||.
                lookup_done = true;
            } else {
                lookup_done = !StringUtils.isEmpty(WelderexAppRequestApi.Companion.getCid());
            }

            // Cancellation and network are checked again after the id lookups, and without an id
            // only the educational free app may go on. Any early return leaves result untouched
            // for onPostExecute.
            if (cancelled || isCancelled() || !NetworkState.isAvailable() ||
                    (!lookup_done && !WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp())) {
                return result;
            }

            switch (taskType) {
                case TASK_LOOKUP:
                    result = TaskRunner.lookup(arg0[0], result);
                    break;
                case TASK_SUMMARY:
                    result = TaskRunner.summary(result);
                    break;
                case TASK_PARSE:
                    result = TaskRunner.parse(result);
                    break;
                case TASK_TRANSLATE:
                    result = TaskRunner.translate(result);
                    break;
                case TASK_COMPRESS:
                    result = TaskRunner.compress(result);
                    break;
                case TASK_PAGE_FLIP:
                    result = TaskRunner.pageFlip(result);
                    break;
                case TASK_PAGE_ZOOM:
                    result = TaskRunner.pageZoom(result);
                    break;
                case TASK_PAGE_ROTATE:
                    result = TaskRunner.pageRotate(result);
                    break;
                case TASK_PAGE_CROP:
                    result = TaskRunner.pageCrop(result);
                    break;
                case TASK_PAGE_CLIP:
                    result = TaskRunner.pageClip(result);
                    break;
                case TASK_PAGE_FILTER:
                    result = TaskRunner.pageFilter(result);
                    break;
                case TASK_PAGE_SYNC:
                // TASK_PAGE_SYNC falls through and is handled exactly like TASK_SPEAK.
                case TASK_SPEAK:
                    result = TaskRunner.speak(result);
                    break;
                case TASK_OCR:
                    result = TaskRunner.ocr(result);
                    break;
                case TASK_NONE:
                    break;
                case TASK_ENCODE:
                    result = TaskRunner.encode(result);
                    break;
                case TASK_DECODE:
                    result = TaskRunner.decode(result);
                    break;
                case TASK_HASH:
                    result = TaskRunner.hash(result);
                    break;
                case TASK_REQUEST_LOG:
                    // arg0[0] must hold the request argument; calling startTask with no values
                    // throws here, and the catch below turns that into a failure.
                    String response = WelderexAppRequestApi.Companion.request(arg0[0],
                            false, forceRefresh);
                    if (!StringUtils.isEmpty(response)) {
                        WelderexLogApi.INSTANCE.uLog("http_task=" + taskType + " success=true");
                    } else {
                        WelderexLogApi.INSTANCE.uLog("http_task=" + taskType + " success=false");
                    }
                    // Success is set whatever the response, so unless the request throws, the
                    // listener gets OnHttpResponse for this type; only the log line differs.
                    result.success = true;
                    break;
                case TASK_CLEAR_CACHE:
                    result = TaskRunner.clearCache(result);
                    break;
                case TASK_PRO_SYNC:
                    if (WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp()) {
                        result = TaskRunner.proSyncFree(result);
                    } else {
                        result = TaskRunner.proSync(result);
                    }
                    break;
                case TASK_PRO_CHECK:
                    if (WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp()) {
                        result = TaskRunner.proCheckFree(result);
                    } else {
                        result = TaskRunner.proCheck(result);
                    }
                    break;
                case TASK_EXPORT:
                case TASK_IMPORT:
                // Types with no case above, such as TASK_SAVE_LOCAL or TASK_STAT, also take this
                // raw-request path.
                default:
                    String response2 = WelderexAppRequestApi.Companion.request(arg0[0],
                            false, forceRefresh);
                    if (!StringUtils.isEmpty(response2)) {
                        WelderexLogApi.INSTANCE.uLog("http_task=" + taskType + " success=true");
                    } else {
                        WelderexLogApi.INSTANCE.uLog("http_task=" + taskType + " success=false");
                    }
                    applyResponse(response2);
                    break;
            }
        } catch (Exception e) {
            // Only the exception's class name is logged, and result may still be the object from
            // before a TaskRunner call that threw.
            WelderexLogApi.INSTANCE.eLog("http_task=" + taskType + " error=" + e.getClass().getSimpleName());
            result.success = false;
        }
        return result;
    }

    /**
     * start the task
     */
    public void startTask(String... values) {
        // compareAndSet lets only the first call proceed, so a second call is ignored instead of
        // asking AsyncTask to execute twice, which it rejects.
        if (!started.compareAndSet(false, true) || cancelled || isCancelled()) {
            return;
        }

        if (!NetworkState.isAvailable()) {
            // Without network no background work runs. Posting to the main looper delivers the
            // untouched result asynchronously, as a normal completion would.
            new Handler(Looper.getMainLooper())
                    .post(HttpTask.this::deliverResult);
            return;
        }

        executeOnExecutor(THREAD_POOL, values);
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        // AsyncTask skips onPostExecute after cancel, but deliverResult calls it directly, so this
        // check covers that path.
        if (cancelled || isCancelled()) {
            return;
        }
        if (listener != null) {
            if (result.success) {
                listener.OnHttpResponse(taskType, result);
            } else {
                listener.OnHttpError(taskType);
            }
        }
    }

    private void deliverResult() {
        onPostExecute(result);
    }

    /**
     * Returns the object currently held, which doInBackground may have replaced.
     */
    public HttpResponse getResult() {
        return result;
    }
}
