/*
 * Downloads one offline package into a temp file and reports each outcome to the download manager
 * as a numbered event. start() works on a new thread: it resumes from records saved in DownloadDb
 * when they exist, otherwise it fetches a slice description and sets up a sliced download, or
 * falls back to a single ranged download sized by a probe request. Sliced mode runs up to four
 * DownloadWorker threads that share the slices list under sliceLock; each worker claims an idle
 * slice, downloads and checks it, and removes it once its state is saved, and the worker that
 * finds the list empty verifies and renames the whole file. Single mode runs one worker that
 * resumes at completeSize with an HTTP Range header. stop() sets a volatile flag that the worker
 * loops check and that also mutes sendEvent.
 */
package welderex.hub;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.telleto.android.digitize.downloadnew.OffLineCiku;

import com.welderex.framework.api.WelderexAppRequestApi;
import com.welderex.log.api.WelderexLogApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DownloadTask {

    public static final String TAG = "DownLoadTask";

    /**
     * Event codes passed to sendEvent. EVENT_RENAMED is also sent for failures other than a
     * rename, such as missing resume records, a failed whole-file check or a failed database save.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_PREPARED = 1;
    public static final int EVENT_PROGRESS = 2;
    public static final int EVENT_RENAMED = 3;
    public static final int EVENT_OPEN_FAILED = 4;
    public static final int EVENT_NO_SPACE = 5;
    public static final int EVENT_ERROR = 6;
    public static final int EVENT_STOPPED = 7;
    public static final int EVENT_SLICE_DONE = 8;
    public static final int EVENT_VERIFIED = 9;
    public static final int EVENT_INSTALL_FAILED = 10;
    public static final int EVENT_DSD_ERROR = 11;

    /**
     * Upper bound on workers in sliced mode. startSliceDownload also stops at the smaller of the
     * two slice lists, so fewer threads may start.
     */
    private static final int THREAD_COUNT = 4;

    /**
     * Read buffer size in bytes for both network and file reads. In direct mode it is also the
     * largest step between progress checks.
     */
    private static int BUFFER_SIZE = 10240; //10K

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    public final static int TIMEOUT_MS = 15000;

    private OffLineCiku item = null;

    /**
     * Persisted task record holding the temp path, total size, mode and whole-file crc and md5. It
     * is read from DownloadDb on resume or built in start() for a fresh download.
     */
    private DownloadListener2 downloadInfo = null;
    /**
     * Slices still to fetch, shared by all workers and guarded by sliceLock. A slice leaves the
     * list only after its success is saved, so an empty list means every slice is done. States
     * used here: 0 idle, 2 claimed by a worker, 3 given up; a retry sets a slice back to 0.
     */
    private List<SliceInfo> slices = null;
    /**
     * Server base URLs. Worker i uses entry i and appends each slice key to it.
     */
    private List<ServerSlice> serverSlices = null;

    private ExecutorService threadPool = null;

    /**
     * new String creates a distinct object, so this lock is not the same instance as an interned
     * literal used elsewhere.
     */
    private String sliceLock = new String("sliceList_lock");
    /**
     * In sliced mode it starts from the saved size and grows by each verified slice under
     * sliceLock. In direct mode it is the file offset to resume from and grows with every read.
     */
    private long completeSize = 0;
    /**
     * volatile, so a stop() from another thread is seen by the worker loops without locking.
     */
    private volatile boolean stopped = false;
    private final NetHelper netHelper = NetworkState.getHelper();

    /**
     * Set under sliceLock by the first worker that finds the list empty, so only one worker
     * verifies and renames the file.
     */
    private boolean allSlicesMerged = false;

    public DownloadTask(OffLineCiku item) {
        this.item = item;
    }

    /**
     * Requires downloadInfo, slices and serverSlices to be set. The temp file is first sized to
     * totalSize so each worker can seek to its slice's fileOffset and write in place. Each worker
     * gets its own RandomAccessFile on the same path, so their seeks do not move one another's
     * position. Any exception becomes EVENT_ERROR.
     */
    private void startSliceDownload(final int mode) {
        if (stopped) {
            return;
        }
        try {
            threadPool = Executors.newFixedThreadPool(THREAD_COUNT);
            // Baseline for progress, so percentages on resume count slices finished in earlier
            // runs.
            completeSize = DownloadDb.getSavedSize(downloadInfo.packageName, downloadInfo.packageType);
            RandomAccessFile file = openFile(downloadInfo.tempPath);
            file.setLength(downloadInfo.totalSize);
            file.close();

            int length = serverSlices.size();

            // Worker count is the smaller list size, capped at THREAD_COUNT by the loop. Example:
            // 5 server URLs and 3 pending slices start 3 workers; 6 and 6 start 4.
            length = length > slices.size() ? slices.size() : length;

            for (int i = 0; i < THREAD_COUNT; i++) {
                if (i < length) {
                    String url = serverSlices.get(i).url;
                    RandomAccessFile ra = openFile(downloadInfo.tempPath);
                    // A skipped index just leaves one fewer worker. Slices are claimed from the
                    // shared list rather than tied to an index, so the remaining workers still
                    // cover them.
                    if (StringUtils.isEmpty(url) || ra == null)
                        continue;
                    DownloadWorker work = new DownloadWorker();
                    work.mode = mode;
                    work.file = ra;
                    work.url = url;
                    work.threadId = i;
                    threadPool.execute(work);
                }

            }
            // Lets the submitted workers run to the end while refusing new tasks; stop() uses
            // shutdownNow to interrupt them.
            threadPool.shutdown();
        } catch (Exception e) {
            Logger.error(TAG, e);
            sendEvent(EVENT_ERROR, 0, 0, null);
        }
    }

    /**
     * One thread's work. The creator sets mode, url, file and threadId before running it. Mode 0
     * loops over shared slices and mode 1 performs one direct download. The worker owns its file
     * handle and closes it on every exit path of the loop.
     */
    class DownloadWorker implements Runnable {

        public int mode = -1;

        public String url = null;

        public RandomAccessFile file = null;

        public int threadId = 0;

        @Override
        public void run() {
            if (file == null) {
                return;
            }
            Logger.debug(TAG, "线程" + threadId + "\t开始下载文件：" + item.package_name + ", sURL: " + url);
            if (mode == 0) {// 切片下载
                // Each pass claims a slice under sliceLock. With nothing idle, an empty list means
                // finish, and no slice in state 2 means every remaining slice was given up.
                // Otherwise another worker still holds a slice that may go back to idle, so this
                // one sleeps 200 ms and tries again.
                while (!stopped) {
                    SliceInfo slice = null;
                    synchronized (sliceLock) {
                        slice = pickIdleSlice();
                        if (slice == null) {
                            if (!hasSlices()) {
                                Logger.debug(TAG, "线程" + threadId + "\t检测到队列中没有切片，说明全部下载完成：" + item.package_name);
                                // Only the first worker to get here verifies and renames; later
                                // ones skip to closing their handle and returning.
                                if (!allSlicesMerged) {
                                    allSlicesMerged = true;
                                    // Reads the file through this worker's handle. verifyFile
                                    // seeks to 0 first, because this handle's position is wherever
                                    // its last slice write ended.
                                    if (verifyFile(file, downloadInfo.crc, downloadInfo.md5)) {
                                        Logger.debug(TAG, "线程" + threadId + "\t整体校验文件成功：" + item.package_name);
                                        closeQuietly(file);
                                        String newFilePath = null;
                                        // A final path is built only for package_type 0. For other
                                        // types newFilePath stays null, renameFile returns false
                                        // and EVENT_RENAMED is sent.
                                        if (item.package_type == 0) {
                                            newFilePath = CacheCleaner.buildFilePath(item.package_name, item.extension, false);
                                        }
                                        boolean resu = renameFile(newFilePath, downloadInfo.tempPath);
                                        if (resu) {
                                            Logger.debug(TAG, "线程" + threadId + "\t重命名成功：" + newFilePath);
                                            // For type 4, EVENT_VERIFIED goes out first, then the
                                            // renamed archive is unpacked and checked, and the
                                            // result picks EVENT_PREPARED or EVENT_INSTALL_FAILED.
                                            // The path is stored on item because
                                            // extractAndVerifyDict reads item.packagePath.
                                            if (item.type == 4) {
                                                sendEvent(EVENT_VERIFIED, 0, threadId, null);
                                                item.packagePath = newFilePath;
                                                boolean ok = extractAndVerifyDict(item);
                                                if (ok)
                                                    sendEvent(EVENT_PREPARED, 0, threadId, newFilePath);
                                                else
                                                    sendEvent(EVENT_INSTALL_FAILED, 0, threadId, null);
                                            } else
                                                sendEvent(EVENT_PREPARED, 0, threadId, newFilePath);
                                        } else {
                                            Logger.debug(TAG, "线程" + threadId + "\t重命名失败：" + newFilePath);
                                            sendEvent(EVENT_RENAMED, 0, threadId, null);
                                        }
                                    } else {
                                        Logger.debug(TAG, "线程" + threadId + "\t整体校验文件失败：" + item.package_name);
                                        closeQuietly(file);
                                        sendEvent(EVENT_RENAMED, 0, threadId, null);
                                    }
                                }
                                // Reached by every worker that sees an empty list, including those
                                // that skipped the verify block; closeQuietly tolerates a handle
                                // already closed above.
                                closeQuietly(file);
                                return;
                            } else if (!hasFailedSlice()) {
                                Logger.debug(TAG, "线程" + threadId + "\t检测到队列中切片的状态均为\"下载失败\"，说明下载失败：" + item.package_name);
                                closeQuietly(file);
                                sendEvent(EVENT_ERROR, 0, threadId, null);
                                return;
                            }
                        }
                    }
                    if (slice != null) {
                        downloadSlice(slice);
                    } else {
                        Logger.info(TAG, "线程" + threadId + "\t检测到队列中存在正在下载的切片,sleep 200 ms" + item.package_name);
                        try {
                            // An interrupt from shutdownNow lands here and is swallowed; the loop
                            // then ends through the stopped check.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (mode == 1) { //直接下载，无需切片
                // downloadDirect sends its own failure events, so only a successful download leads
                // to the rename.
                boolean resu = downloadDirect();
                if (resu) {
                    String newFilePath = null;
                    if (item.package_type == 0) {
                        newFilePath = CacheCleaner.buildFilePath(item.package_name, item.extension, false);
                    }
                    resu = renameFile(newFilePath, downloadInfo.tempPath);
                    if (resu) {
                        sendEvent(EVENT_PREPARED, 0, threadId, newFilePath);
                    } else {
                        sendEvent(EVENT_RENAMED, 0, threadId, null);
                    }
                }
            }
        }

        /**
         * Fetches url plus sliceKey, skips streamOffset bytes of the response and writes
         * slice.length bytes at fileOffset, folding each byte into a rolling XOR check and an MD5
         * digest. Success needs every check byte to end at zero and the digest to match slice.md5;
         * the slice is then saved as done, counted into completeSize and removed. A failed check
         * gives the slice up at once, while an exception goes through updateSliceRetry. The
         * labelled block lets the early exits skip the rest while finally still closes the stream.
         */
        private void downloadSlice(SliceInfo slice) {
            Logger.debug(TAG, "线程" + threadId + "\t开始下载切片：" + slice.sliceKey);
            flag:
            {
                InputStream ips = null;
                HttpURLConnection conn = null;
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // The expected check bytes. Data byte k is XORed into position k % clen, so
                    // the slice passes when each position ends at zero. Example with clen 4: bytes
                    // 0 and 4 fold into position 0, so that position passes when byte0 ^ byte4
                    // equals the first expected byte.
                    byte[] crcNumbers = StringUtils.hexDecode(slice.crc);
                    int clen = crcNumbers.length;
                    MessageDigest mdig = MessageDigest.getInstance("MD5");
                    int pos = 0;

                    long started = System.currentTimeMillis();
                    if (!stopped) {
                        conn = openConnection(url + slice.sliceKey, null);
                        ips = conn.getInputStream();
                        // streamOffset is the slice's start within the server response, and
                        // fileOffset is its place in the temp file.
                        ips.skip(slice.streamOffset);
                        file.seek(slice.fileOffset);
                    }
                    Logger.debug(TAG, "线程" + threadId + "\t打开连接耗时: " + (System.currentTimeMillis() - started) + "ms");
                    started = System.currentTimeMillis();
                    // The response code only chooses which log line is written; reading goes ahead
                    // either way.
                    boolean sucDownload = conn.getResponseCode() == 200;
                    if (sucDownload)
                        WelderexLogApi.INSTANCE.uLog("download success=true");
                    else
                        WelderexLogApi.INSTANCE.uLog("download success=false");
                    int len = -1;
                    // pos counts the bytes of this slice read so far
                    while (!stopped && pos < slice.length && (stopped || (len = ips.read(buffer, 0, BUFFER_SIZE)) != -1)) {
                        // Trims the last read to the slice end. Example: with length 25000 and a
                        // 10240-byte buffer, after two full reads pos is 20480, so a third full
                        // read is cut to 4520 bytes and the extra bytes are dropped.
                        len = (int) (len <= (slice.length - pos) ? len : (slice.length - pos));
                        if (!stopped)
                            file.write(buffer, 0, len);
                        if (!stopped) {
                            int p = 0;
                            for (int i = 0; i < len; i++) {
                                p = pos % clen;
                                crcNumbers[p] = (byte) (((crcNumbers[p] & 0xff) ^ (((byte) buffer[i]) & 0xff)) & 0xff);
                                pos += 1;
                            }
                            mdig.update(buffer, 0, len);//切片内
                        }
                    }
                    Logger.debug(TAG, "线程" + threadId + "\t读取数据及校验耗时: " + (System.currentTimeMillis() - started) + "ms");
                    started = System.currentTimeMillis();
                    if (ips != null) {
                        ips.close();
                        ips = null;
                    }
                    netHelper.disconnect(conn);
                    conn = null;
                    // A slice interrupted by a stop is not saved as done and keeps its in-memory
                    // state of 2.
                    if (stopped) {
                        Logger.debug(TAG, "线程" + threadId + "\t被暂停：" + slice.sliceKey);
                        break flag;
                    }
                    boolean validOk = true;
                    // A single non-zero byte is enough to fail the slice.
                    for (int i = 0; i < clen; i++) {//校验
                        if (crcNumbers[i] == 0) {// 正确crc
                            continue;
                        }
                        validOk = false;
                        break;
                    }
                    if (!validOk) {
                        Logger.debug(TAG, "线程" + threadId + "\tcrc校验不通过：" + slice.sliceKey);
                        // State 3 is final for this run, because pickIdleSlice claims only state
                        // 0.
                        if (!stopped)
                            setSliceState(slice, 3);
                        break flag;
                    }
                    // A fixed UTF-8 string is hashed after the slice data, so the expected md5
                    // must cover the data followed by that string.
                    mdig.update("MD5_SALT_PLACEHOLDER".getBytes("utf-8"));//切片内校验
                    String md5s = StringUtils.hexEncode(mdig.digest());
                    // Compared case-insensitively, so hex digits in either case match.
                    boolean mdo = md5s.equalsIgnoreCase(slice.md5);
                    if (mdo) {
                        if (stopped) {
                            Logger.debug(TAG, "线程" + threadId + "\t被暂停：" + slice.sliceKey);
                            break flag;
                        }
                        ContentValues data = new ContentValues();
                        data.put("slice_stat", 1);
                        // Persists the slice as done. The slice is removed from the shared list
                        // only if this save succeeds.
                        boolean updateResu = DownloadDb.updateSlice(slice.sliceKey, slice.packageType, slice.packageId, data);
                        if (updateResu) {
                            //记录下载进度
                            int progress;
                            synchronized (sliceLock) {
                                // Incremented under the lock because several workers add to it at
                                // once. pos equals slice.length after a full read. Example:
                                // 3,000,000 of 12,000,000 bytes gives progress 25.
                                completeSize += pos;
                                Logger.debug(TAG, "线程" + threadId + "\t切片下载完成：" + slice.sliceKey + ", completeSize: " + completeSize);
                                progress = (int) (completeSize * 100 / downloadInfo.totalSize);
                            }
                            sendEvent(EVENT_PROGRESS, progress, threadId, null);

                            // Removal comes after the save, so an empty list implies every slice
                            // was recorded.
                            removeSlice(slice);
                        } else {
                            Logger.debug(TAG, "线程" + threadId + "\t更新数据库中切片的状态失败：" + slice.sliceKey);
                            // The slice stays listed in state 3; once nothing is idle or claimed,
                            // a worker reports EVENT_ERROR.
                            setSliceState(slice, 3);// 更新失败
                        }
                        Logger.debug(TAG, "线程" + threadId + "\t其他耗时: " + (System.currentTimeMillis() - started) + "ms");

                    } else {
                        Logger.debug(TAG, "线程" + threadId + "\tmd5校验不通过：" + slice.sliceKey);
                        if (!stopped)
                            setSliceState(slice, 3);
                        break flag;
                    }

                } catch (Exception ex) {
                    Logger.debug(TAG, "线程" + threadId + "\t切片下载异常：" + slice.sliceKey);
                    Logger.error(TAG, ex);
                    // Exceptions count as retries. The first two put the slice back to idle for
                    // any worker to claim, and the third gives it up.
                    updateSliceRetry(slice, true);
                } finally {
                    if (ips != null) {
                        try {
                            ips.close();
                        } catch (Exception e) {
                        }
                    }
                    if (conn != null) {
                        try {
                            netHelper.disconnect(conn);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        /**
         * Ranged GET from completeSize to the end. It accepts 206, or 200 only when completeSize
         * is 0, because a plain 200 to a resumed request carries the body from byte 0. Bytes are
         * written at completeSize, and the result is true only when the total reaches totalSize
         * exactly. The file handle is closed in finally on every path.
         */
        private boolean downloadDirect() {
            boolean result = false;
            InputStream ips = null;
            HttpURLConnection conn = null;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                // Example: completeSize 4096 gives "bytes=4096-", asking for everything from byte
                // 4096 on.
                String range = "bytes=" + completeSize + "-";
                // For package_type 1 a non-empty sdk_durl replaces the worker URL, matching
                // fetchContentLength, so the probed length and the body come from the same URL.
                if (1 == item.package_type && !StringUtils.isEmpty(item.sdk_durl)) {
                    Logger.info(TAG, "sdk apk download");
                    conn = openConnection(item.sdk_durl, range);
                } else {
                    Logger.info(TAG, url);
                    conn = openConnection(url, range);
                }

                // openConnection returns null on failure, so rspCode stays 0 and the check below
                // reports EVENT_OPEN_FAILED.
                int rspCode = 0;
                if (conn != null) {
                    rspCode = conn.getResponseCode();
                    ips = conn.getInputStream();
                }
                // Examples: 206 at any offset passes; 200 passes at offset 0 but fails at offset
                // 4096.
                boolean sucDownload = rspCode == 206 || (rspCode == 200 && completeSize == 0);
                if (!sucDownload) {
                    Logger.debug(TAG, "打开连接失败: " + item.package_name);
                    sendEvent(EVENT_OPEN_FAILED, 0, threadId, null);
                    WelderexLogApi.INSTANCE.uLog("download success=false");
                    return false;
                }
                file.seek(completeSize);
                int len = 0;

                int progress = 0;

                while (!stopped && !((len = ips.read(buffer, 0, BUFFER_SIZE)) == -1)) {
                    if (!stopped) {
                        file.write(buffer, 0, len);
                        completeSize += len;
                    }
                    int cur = (int) (completeSize * 100 / downloadInfo.totalSize);
                    // Progress events go out only after a rise of more than five points. Starting
                    // at 0, events come at 6 or above, then at 12 or above, and so on.
                    if (cur > progress + 5) {
                        sendEvent(EVENT_PROGRESS, cur, threadId, null);
                        progress = cur;
                    }
                }
                // Returns without an event; sendEvent would drop it anyway once stopped is set.
                if (stopped) {
                    Logger.debug(TAG, "线程" + threadId + "\t被暂停：" + item.package_name + ", totalSize = " + downloadInfo.totalSize);
                    return false;
                }
                // Any total other than totalSize, short or long, is reported as EVENT_ERROR.
                if (completeSize == downloadInfo.totalSize) {
                    Logger.debug(TAG, "下载完成: " + item.package_name + ", totalSize = " + downloadInfo.totalSize);
                    WelderexLogApi.INSTANCE.uLog("download success=true");
                    result = true;
                } else {
                    Logger.debug(TAG, "下载失败: " + item.package_name + ", completeSize = " + completeSize + " , totalSize = " + downloadInfo.totalSize);
                    sendEvent(EVENT_ERROR, 0, threadId, null);
                }
            } catch (Exception ex) {
                Logger.debug(TAG, "下载异常: " + item.package_name);
                Logger.error(TAG, ex);
                // Any exception, including one in the middle of the stream, is reported as
                // EVENT_OPEN_FAILED.
                sendEvent(EVENT_OPEN_FAILED, 0, threadId, null);
            } finally {
                closeQuietly(file);
                if (ips != null) {
                    try {
                        ips.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    try {
                        netHelper.disconnect(conn);
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        }

    }

    /**
     * Logs close errors instead of throwing, so cleanup can continue on the worker paths.
     */
    private void closeQuietly(RandomAccessFile file) {
        if (file == null)
            return;
        try {
            file.close();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Creates the file if it is missing and opens it read-write. Returns null for an empty name or
     * on any error, so callers test for null.
     */
    private RandomAccessFile openFile(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        RandomAccessFile file = null;
        try {
            File f = new File(name);
            if (!f.exists())
                f.createNewFile();
            file = new RandomAccessFile(new File(name), "rw");
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return file;
    }

    /**
     * Probe request that returns the Content-Length header, or -1 for an empty URL or an
     * exception. HttpURLConnection also gives -1 when the header is absent, and start() treats any
     * value of 0 or less as EVENT_OPEN_FAILED.
     */
    private long fetchContentLength(String urlPath) {
        if (StringUtils.isEmpty(urlPath))
            return -1;
        if (1 == item.package_type && !StringUtils.isEmpty(item.sdk_durl)) {
            Logger.info(TAG, "sdk apk download");
            urlPath = item.sdk_durl;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlPath);
            conn = createConnection(url);
            conn.setRequestProperty("User-Agent", "Internet Explorer");
            int contentLength = conn.getContentLength();
            boolean sucDownload = conn.getResponseCode() == 200;
            if (sucDownload)
                WelderexLogApi.INSTANCE.uLog("download success=true");
            else
                WelderexLogApi.INSTANCE.uLog("download success=false");
            return contentLength;
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        } finally {
            if (conn != null) {
                try {
                    netHelper.disconnect(conn);
                } catch (Exception ex) {
                }
            }
        }
        return -1;
    }

    /**
     * size is the URL and rang the Range header value. getResponseCode sends the request, so the
     * connection comes back already answered. Any exception disconnects it and returns null.
     */
    private HttpURLConnection openConnection(String size, String rang) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(size);
            conn = createConnection(url);
            conn.setRequestProperty("User-Agent", "Internet Explorer");
            conn.setConnectTimeout(TIMEOUT_MS);
            if (!StringUtils.isEmpty(rang))
                conn.setRequestProperty("RANGE", rang);
            boolean sucDownload = conn.getResponseCode() == 200;
            if (sucDownload)
                WelderexLogApi.INSTANCE.uLog("download success=true");
            else
                WelderexLogApi.INSTANCE.uLog("download success=false");
        } catch (Exception ex) {
            Logger.error(TAG, ex);
            netHelper.disconnect(conn);
            conn = null;
        }
        return conn;
    }

    /**
     * Caller must hold sliceLock. It claims the first idle slice by setting it to state 2, so two
     * workers never receive the same slice; list order sets the download order.
     */
    public SliceInfo pickIdleSlice() {
        for (int i = 0; i < slices.size(); i++) {
            SliceInfo slice = slices.get(i);
            if (slice.state == 0) {
                slice.state = 2;
                return slice;
            }
        }
        return null;
    }

    /**
     * True while any slice is claimed (state 2). Workers call it under sliceLock.
     */
    public boolean hasFailedSlice() {
        for (int i = 0; i < slices.size(); i++) {
            if (slices.get(i).state == 2)
                return true;
        }
        return false;
    }

    /**
     * Deletes the task's database records and temp file; a null argument is ignored.
     */
    public void cleanup(DownloadListener2 sInfo) { //删除废弃切片
        if (sInfo == null)
            return;
        DownloadDb.clearRecords(sInfo.packageName, sInfo.packageType);
        CacheCleaner.deleteFile(sInfo.tempPath);
    }

    /**
     * Takes sliceLock itself, so callers outside the lock can use it.
     */
    public boolean removeSlice(SliceInfo slice) {
        synchronized (sliceLock) {
            return slices.remove(slice);
        }
    }

    /**
     * Returns at once and does the work on a new thread. With no network it calls stop(true),
     * which sends EVENT_STOPPED. The shown code never clears stopped, so after a stop this object
     * does nothing more.
     */
    public void start() {
        if (!NetworkState.isAvailable()) {
            stop(true);
            return;
        }
        sendEvent(EVENT_START, item.progress, 0, null);
        new Thread() {
            @Override
            public void run() {
                // A saved record decides between resuming sliced or direct mode; with no record
                // the code builds a fresh download below.
                downloadInfo = DownloadDb.getDownloadInfo(item.package_name, item.package_type);
                final String tmpFile;
                if (downloadInfo != null) {
                    if (downloadInfo.mode == 0) {//切片下载--断点持续下载
                        slices = DownloadDb.getSlices(item.package_name, item.package_type, 0);
                        serverSlices = DownloadDb.getServerSlices(item.package_name, item.package_type);
                        // Resuming needs the pending slices, the server list and the temp file;
                        // without all three it sends EVENT_RENAMED.
                        if (!StringUtils.isListEmpty(slices) && !StringUtils.isListEmpty(serverSlices)
                                && CacheCleaner.fileExists(downloadInfo.tempPath)) {
                            startSliceDownload(downloadInfo.mode);
                        } else {
                            Logger.info(TAG, "切片下载: sliceList、serverList以及临时文件不全存在");
                            sendEvent(EVENT_RENAMED, 0, 0, null);
                        }
                        return;
                    } else if (downloadInfo.mode == 1) {// 直接下载
                        if (!CacheCleaner.fileExists(downloadInfo.tempPath)) {
                            Logger.info(TAG, "直接下载: 临时文件不存在");
                            sendEvent(EVENT_RENAMED, 0, 0, null);
                            return;
                        }
                        long freeSpace = CacheCleaner.getAvailableSpace();
                        long fileLength = CacheCleaner.getFileLength(downloadInfo.tempPath);
                        // Only the remaining bytes must fit. Example: a 10 MB total with 4 MB on
                        // disk needs 6 MB free.
                        if (((downloadInfo.totalSize - fileLength) > freeSpace)) {
                            sendEvent(EVENT_NO_SPACE, 0, 0, null);
                            return;
                        }
                        // Resumes at the temp file's length, since direct mode writes contiguously
                        // from byte 0.
                        startSingleDownload(fileLength, 1, downloadInfo.durl);
                        return;
                    }
                }

                // Only package_type 0 gets a temp path; other types end here with EVENT_RENAMED.
                if (item.package_type == 0) {
                    tmpFile = CacheCleaner.buildFilePath(item.package_name, item.extension, true);
                } else {
                    tmpFile = null;
                }
                if (StringUtils.isEmpty(tmpFile)) {
                    Logger.info(TAG, "直接下载："+"临时文件不存在");
                    sendEvent(EVENT_RENAMED, 0, 0, null);
                    return;
                }
                long freeSpace = CacheCleaner.getAvailableSpace();
                // May wait on several network requests, so stopped is checked right after it.
                DsdInfo dinf = fetchDsdInfo(item);
                if (stopped)
                    return;
                //根据dinf来判断
                if (dinf != null) { //切片下载--断点第一次下载
                    // A fresh sliced download needs room for the full size.
                    if (dinf.size > freeSpace) {
                        sendEvent(EVENT_NO_SPACE, 0, 0, null);
                        return;
                    }

                    slices = dinf.slices;
                    serverSlices = dinf.serverSlices;

                    downloadInfo = new DownloadListener2();
                    downloadInfo.packageName = item.package_name;
                    downloadInfo.mode = 0;
                    downloadInfo.extension = item.extension;
                    downloadInfo.totalSize = dinf.size;
                    downloadInfo.tempPath = tmpFile;
                    downloadInfo.durl = item.durl;
                    downloadInfo.dsdUrl = item.dsdUrl;
                    downloadInfo.md5 = dinf.md5;
                    downloadInfo.crc = dinf.crc;
                    downloadInfo.packageType = item.package_type;
                    // Records are saved before any worker starts, so an interrupted run can resume
                    // from them.
                    if (downloadInfo.isValid() && DownloadDb.saveTaskRecords(downloadInfo, slices, serverSlices)) {
                        startSliceDownload(downloadInfo.mode);
                    } else {
                        Logger.info(TAG, "切片下载: 保存数据库失败");
                        sendEvent(EVENT_RENAMED, 0, 0, null);
                    }
                } else {
                    // With no slice description it falls back to one direct download, sized by a
                    // probe of durl.
                    final long fileLength = fetchContentLength(item.durl);
                    if (fileLength <= 0) {
                        sendEvent(EVENT_OPEN_FAILED, 0, 0, null);
                        return;
                    }
                    if (fileLength > freeSpace) {
                        sendEvent(EVENT_NO_SPACE, 0, 0, null);
                        return;
                    }

                    downloadInfo = new DownloadListener2();
                    downloadInfo.packageName = item.package_name;
                    downloadInfo.mode = 1;
                    downloadInfo.extension = item.extension;
                    downloadInfo.totalSize = fileLength;
                    downloadInfo.tempPath = tmpFile;
                    downloadInfo.durl = item.durl;
                    downloadInfo.dsdUrl = item.dsdUrl;
                    downloadInfo.md5 = "";
                    downloadInfo.crc = "";
                    downloadInfo.packageType = item.package_type;
                    if (downloadInfo.isValid() && DownloadDb.saveSingleRecord(downloadInfo)) {
                        // A fresh direct download starts at offset 0.
                        startSingleDownload(0, 1, downloadInfo.durl);
                    } else {
                        Logger.info(TAG, "直接下载："+"保存数据库失败");
                        sendEvent(EVENT_RENAMED, 0, 0, null);
                    }
                }
            }
        }.start();
    }

    /**
     * The completeSize parameter sets the shared field that downloadDirect resumes from. The
     * worker runs on a plain thread with threadId 99 rather than in threadPool, so stop() ends it
     * through the stopped flag and netHelper.cancel, not by an interrupt.
     */
    private void startSingleDownload(long completeSize, final int mode, String durl) {
        if (stopped)
            return;
        this.completeSize = completeSize;
        RandomAccessFile ra = openFile(downloadInfo.tempPath);
        if (ra != null) {
            DownloadWorker work = new DownloadWorker();
            work.mode = mode;
            work.file = ra;
            work.url = durl;
            work.threadId = 99;
            new Thread(work).start();
        } else {
            sendEvent(EVENT_ERROR, 0, 0, null);
        }
    }

    /**
     * Waits one second, prepares a folder named after item.id under the cache root and unzips the
     * package into it. It then checks the file named after package_name without its last extension
     * plus ".dict": "abc.zip" gives "abc.dict", and ".zip" stays ".zip.dict" because separ must be
     * above 0. Only a check result of 1 counts as success.
     */
    private boolean extractAndVerifyDict(OffLineCiku item) {
        File folder = null;
        boolean isOk = false;
        try {
            Thread.sleep(1000);
            String savePath = CacheCleaner.getCacheRoot() + item.id + "/";
            folder = new File(savePath);
            if (!folder.exists()) {
                folder.mkdir();
            } else {
                if (!folder.isDirectory()) {
                    folder.delete();
                    folder.mkdir();
                }
            }
            CacheCleaner.deleteDirectory(folder);
            boolean unResult = ZipUtils.unzip(item.packagePath, savePath);
            if (unResult) {
                String package_name = item.package_name;
                int separ = package_name.lastIndexOf(".");
                package_name = separ > 0 ? item.package_name.substring(0, separ) : package_name;
                package_name = package_name + ".dict";
                savePath += package_name;
                DictFileChecker checker = new DictFileChecker();
                if (1 == checker.check(savePath))
                    isOk = true;
            }
        } catch (Exception ex) {
            Logger.warn(TAG, ex);
        }
        // Runs on both outcomes, so the records, the archive and the temp file are gone
        // afterwards; the unpacked folder survives only on success.
        DownloadDb.clearRecords(item.package_name, item.package_type);
        CacheCleaner.deleteFile(item.packagePath);
        CacheCleaner.deleteFile(item.tempPath);
        if (!isOk) {
            CacheCleaner.deleteDirectory(folder);
        }
        return isOk;
    }

    /**
     * Checks the network and the stop flag before opening. The stop surfaces as an IOException, so
     * callers handle it in their usual catch blocks.
     */
    private HttpURLConnection createConnection(URL url) throws IOException {
        NetworkState.checkNetwork();
        if (stopped)
            throw new InterruptedIOException("Download stopped");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        netHelper.prepare(conn);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    /**
     * When is is false nothing changes. Otherwise exceptions number 1 and 2 set the slice back to
     * idle and number 3 gives it up. Always returns true.
     */
    public boolean updateSliceRetry(SliceInfo slice, boolean is) {
        synchronized (sliceLock) {
            if (is) {
                slice.retryCount += 1;
                if (slice.retryCount >= 3)
                    slice.state = 3;
                else
                    slice.state = 0;
            }
        }
        return true;
    }

    /**
     * Changes state under sliceLock, so the change is ordered with claims made by other workers.
     */
    public boolean setSliceState(SliceInfo slice, int state) {
        synchronized (sliceLock) {
            slice.state = state;
        }
        return true;
    }

    public OffLineCiku getItem() {
        return item;
    }

    /**
     * Dropped once stopped is set, so after a stop the manager receives no further events from
     * this task.
     */
    private void sendEvent(int state, int progress, int threadId, String obj) {
        if (stopped)
            return;
        CikuDownloadManager.getInstance().sendDownloadBroadcast(state, progress, threadId, obj, downloadInfo, item, this);
    }

    /**
     * Applies the slice check scheme to the whole file from offset 0. An empty crc or a null file
     * gives false, the md5 is compared only after the crc passes, and any exception gives false.
     */
    private boolean verifyFile(RandomAccessFile raf, String crc, String md5) {
        if (raf == null) {
            return false;
        }
        boolean result = false;
        if (StringUtils.isEmpty(crc))
            return false;
        else {
            try {
                byte[] crcNumbers = StringUtils.hexDecode(crc);
                int clen = crcNumbers.length;
                byte[] buffer = new byte[BUFFER_SIZE];
                MessageDigest mdig = MessageDigest.getInstance("MD5");
                raf.seek(0);
                int len = 0;
                int nus = 0;
                while ((len = raf.read(buffer)) != -1) {
                    for (int i = 0; i < len; i++) {
                        int pos = nus % clen;
                        crcNumbers[pos] = (byte) (((crcNumbers[pos] & 0xff) ^ (((byte) buffer[i]) & 0xff)) & 0xff);
                        nus += 1;
                    }
                    mdig.update(buffer, 0, len);
                }
                boolean valid = true;
                int t = 0;
                for (int i = 0; i < clen; i++) {
                    if (crcNumbers[i] == 0)//正确crc
                        t += 1;
                }
                if (t == clen) {
                    valid = true;
                } else {
                    valid = false;
                    Logger.debug(TAG, "所下载文件crc校验不通过：" + downloadInfo.packageName);
                }

                boolean isSameMd5 = false;
                if (valid) {
                    mdig.update("MD5_SALT_PLACEHOLDER".getBytes("utf-8"));//校验
                    String md5s = StringUtils.hexEncode(mdig.digest());
                    isSameMd5 = md5s.equalsIgnoreCase(md5);
                    if (isSameMd5) {
                        result = true;
                    } else {
                        Logger.debug(TAG, "所下载文件md5校验不通过：" + downloadInfo.packageName);
                    }
                }
            } catch (Exception ex) {
                Logger.error(TAG, ex);
            }
        }
        return result;
    }

    /**
     * Callers hold sliceLock while they read the list.
     */
    public boolean hasSlices() {
        return slices.size() > 0;
    }

    /**
     * EVENT_STOPPED is sent only for a background stop on the first call, and before the flag is
     * set, because sendEvent drops events afterwards. shutdownNow interrupts the pool workers,
     * while netHelper.cancel is called on every stop.
     */
    public void stop(boolean isBackgroud) {
        if (isBackgroud && !stopped)
            sendEvent(EVENT_STOPPED, 0, 113, null);
        stopped = true;
        netHelper.cancel();
        Logger.info(TAG, "stopDownLoad(): isBackgroud=" + isBackgroud);
        Logger.info(TAG, "下载任务被停止");
        if (threadPool != null)
            threadPool.shutdownNow();
    }

    /**
     * Returns false for empty or identical names. Any existing file at destName is deleted before
     * the rename.
     */
    private boolean renameFile(String destName, String oriName) {
        if (StringUtils.isEmpty(destName) || StringUtils.isEmpty(oriName)) {
            return false;
        }
        if (destName.equals(oriName)) {
            return false;
        }
        CacheCleaner.deleteFile(destName);
        try {
            File oriFile = new File(oriName);
            File destFile = new File(destName);
            return oriFile.renameTo(destFile);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return false;
    }

    /**
     * Requests the JSON at dsdUrl and returns its "dsd" field as the real description URL. A
     * status of "2" sends EVENT_DSD_ERROR, but the field is still returned.
     */
    private String requestDsdUrl(final String dsdUrl) {
        String dsd = null;
        String result = null;
        if (StringUtils.isEmpty(dsdUrl)) return dsd;
        result = WelderexAppRequestApi.Companion.request(dsdUrl, true, false);
        JSONObject json = JsonUtils.INSTANCE.toJsonObject(result);
        String stat = JsonUtils.getString(json, "status");
        boolean sucDownload = !StringUtils.isEmpty(result);
        if (sucDownload) {
            WelderexLogApi.INSTANCE.uLog("download success=true");
        } else {
            WelderexLogApi.INSTANCE.uLog("download success=false");
        }
        if (stat.equals("2"))
            sendEvent(DownloadTask.EVENT_DSD_ERROR, 0, 0, null);
        dsd = JsonUtils.getString(json, "dsd");
        return dsd;
    }

    /**
     * Returns null when there is no description URL or no text, which makes start() fall back to
     * direct mode. Type 4 items first resolve the real URL through requestDsdUrl. Up to three
     * attempts are made: a null response ends them at once, while an empty body tries again.
     */
    private DsdInfo fetchDsdInfo(final OffLineCiku item) {
        if (item == null || StringUtils.isEmpty(item.dsdUrl)) return null;

        String dinfo = null;
        String dsdUrl = item.dsdUrl;
        boolean specUse = item.type == 4;
        if (specUse) {
            dsdUrl = requestDsdUrl(dsdUrl);
        }
        if (TextUtils.isEmpty(dsdUrl)) {
            return null;
        }
        for (int i = 0; i < 3 && !stopped; i++) {
            byte[] buffer = WelderexAppRequestApi.Companion.downloadFileRequest(dsdUrl, null, false);
            if (buffer == null) {
                break;
            }
            // Decoded with the platform default charset before parsing.
            String d = new String(buffer);
            if (!StringUtils.isEmpty(d)) {
                dinfo = d;
                break;
            }
        }
        if (StringUtils.isEmpty(dinfo)) {
            WelderexLogApi.INSTANCE.uLog("download success=false");
            return null;
        }
        WelderexLogApi.INSTANCE.uLog("download success=true");
        DsdInfo dsd = DsdParser.parse(dinfo, item.package_name, item.package_type);
        return dsd;
    }

}
