/*
 * Queues OffLineCiku downloads and runs them one at a time, and installs a downloaded lesson
 * archive by unzipping it and checking its dict file. The queue is a static map from download key
 * to DownloadTask plus a static list of keys in arrival order; mCurrentTask is the running task
 * and sits in neither. addTask and addTasks enqueue and call startNext, which polls the head and
 * starts it. sendDownloadBroadcast logs each status code, drops the current task on ending codes
 * so the next one starts, and broadcasts an Intent. Instance methods are reached through
 * getInstance, whose first call creates the collections.
 */
package welderex.hub;

import android.content.Intent;
import android.net.Uri;

import cn.telleto.android.digitize.app.DigitizeApplication;
import cn.telleto.android.digitize.downloadnew.OffLineCiku;
import cn.telleto.android.digitize.lesson.LessonGroup;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.framework.api.WelderexAppEnvApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CikuDownloadManager {
    public static final String ACTION_DOWNLOAD_APK = "cn.dict.android.pro.download_apk";
    public static final String ACTION_UPDATE_APK = "cn.dict.android.pro.update_apk";  //更新软件的action
    public static final String ACTION_DELETE_APK = "cn.dict.android.pro.delete_apk"; //删除软件的action
    public static final String ACTION_DOWNLOAD_CIKU = "cn.dict.android.pro.download_ciku";   //下载词库的action
    /**
     * These are the extra keys of the Intent built by sendDownloadBroadcast: package name, stat
     * code, progress, message string resource id (-1 when none) and the message text.
     */
    public static final String EXTRA_STAT = "download_action_stat";
    public static final String EXTRA_PACKAGE = "download_action_package";
    public static final String EXTRA_PROGRESS = "download_action_progress";
    public static final String EXTRA_MSG = "download_action_msg";
    public static final String EXTRA_FILE = "download_action_file";

    private static CikuDownloadManager m_instance;
    /**
     * Pending tasks are keyed by downLoadKey. Every method that adds or removes a key changes this
     * map and m_downLoadKeys together, and the list keeps arrival order so the oldest key is
     * polled first.
     */
    private static HashMap<String, DownloadTask> m_tasks;
    private static List<String> m_downLoadKeys;
    /**
     * The running task has already been removed from both queue structures by pollNextTask, so
     * hasTask returns false for its key.
     */
    private static DownloadTask mCurrentTask;
    private static final String TAG = "k70";

    /**
     * Assigns the static queue collections. getInstance calls this only when m_instance is still
     * null.
     */
    private CikuDownloadManager() {
        m_tasks = new HashMap<String, DownloadTask>();
        m_downLoadKeys = new ArrayList<String>();
    }

    public static CikuDownloadManager getInstance() {
        if (null == m_instance) {
            m_instance = new CikuDownloadManager();
        }
        return m_instance;
    }


    public static boolean installLesson(String pkg, String path) {
        boolean result = false;
        File file = null;
        try {
            // Blocks the calling thread for one second before any file work, so this method does
            // not belong on the main thread.
            Thread.sleep(1000);
            // The target is the lesson directory plus the package name; for example, pkg "abc"
            // gives getLessonDir() + "abc/". A plain file at that place is deleted and replaced by
            // a directory.
            String storePath = CacheCleaner.getLessonDir() + pkg + "/";
            file = new File(storePath);
            if (!file.exists()) {
                file.mkdir();
            } else if (!file.isDirectory()) {
                file.delete();
                file.mkdir();
            }
            //先清空文件夹
            CacheCleaner.clearDirectory(file);

            //检验结果解压后的文件
            if (ZipUtils.unzip(path, storePath)) {
                //检测词库是否有问题
                String name = path.substring(path.lastIndexOf("/"));
                // The dict file is named after the archive. Path "/sd/x/en.zip" gives "/en.zip",
                // then "/en", then "/en.dict", so dictPath is storePath + "/en.dict". A name
                // without a dot keeps its full text. A path with no "/" makes substring throw, and
                // the catch turns that into a failed install.
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    name = name.substring(0, index);
                }
                name += ".dict";
                String dictPath = storePath + name;

                DictFileChecker checker = new DictFileChecker();
                // Only a checker result of 1 counts as a good install; any other value leaves
                // result false.
                if (1 == checker.check(dictPath)) {
                    result = true;
                }
            }

        } catch (Exception e) {
            Logger.error("installLesson",e);
        }
        // The downloaded archive is deleted whether or not the install worked, except when
        // isEducationalDevicesFreeApp is true.
        if (!WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp()) {
            CacheCleaner.deleteFile(path);
        }
        // 安装失败,清空文件夹
        if (!result) {
            // On any failure, including an exception, the target directory is emptied again so no
            // partial install is left.
            CacheCleaner.clearDirectory(file);
        }
        return result;
    }

    /**
     * Sets configLoaded even when nothing is queued. Items with stat 1, 3 or 4 are skipped;
     * getGroupStatus counts 3 and 4 as downloaded and 1 as downloading. A key already pending is
     * ignored. The running key is no longer in m_tasks, so adding it again queues it again.
     */
    public void addTask(OffLineCiku olc) {
        AppConstants.configLoaded = true;
        if (null == olc) {
            return;
        }
        if (olc.stat == 3 || olc.stat == 4 || olc.stat == 1) {
            return;
        }
        if (m_tasks.containsKey(olc.downLoadKey)) {
            return;
        }

        DownloadTask dlTask = new DownloadTask(olc);
        m_tasks.put(olc.downLoadKey, dlTask);
        m_downLoadKeys.add(olc.downLoadKey);
        startNext();
    }

    /**
     * Filters like addTask, but startNext runs once, after the whole list is queued, and runs even
     * if nothing was added. This method leaves configLoaded alone, and a null item in the list
     * throws.
     */
    public void addTasks(List<OffLineCiku> dicList) {
        if (StringUtils.isListEmpty(dicList)) {
            return;
        }
        for (int i = 0; i < dicList.size(); i++) {
            OffLineCiku item = dicList.get(i);
            if (3 == item.stat ||
                    4 == item.stat ||
                    1 == item.stat
            ) {
                continue;
            }
            if (!m_tasks.containsKey(item.downLoadKey)) {
                DownloadTask dlTask = new DownloadTask(item);
                m_tasks.put(item.downLoadKey, dlTask);
                m_downLoadKeys.add(item.downLoadKey);
            }
        }
        startNext();
    }

    /**
     * When nothing runs, returns the queued head without taking it off the queue or starting it.
     */
    public DownloadTask getCurrentTask() {
        if (null == mCurrentTask && !StringUtils.isListEmpty(m_downLoadKeys)) {
            return m_tasks.get(m_downLoadKeys.get(0));
        }
        return mCurrentTask;
    }

    /**
     * Removes and returns the head of the queue, or null when nothing is queued. It does not set
     * mCurrentTask; startNext does that.
     */
    public DownloadTask pollNextTask() {
        DownloadTask next = null;
        if (m_tasks != null && m_tasks.size() > 0) {
            if (StringUtils.isListEmpty(m_downLoadKeys)) {
                return null;
            }
            String id = m_downLoadKeys.get(0);
            next = m_tasks.get(id);
            m_tasks.remove(id);
            m_downLoadKeys.remove(0);
        }
        return next;
    }

    /**
     * 获取任务总数
     */
    public int getTaskCount() {
        // The running task is counted on top of the queued keys; for example, 2 queued plus one
        // running gives 3.
        int result = null != m_downLoadKeys ? m_downLoadKeys.size() : 0;
        if (null != mCurrentTask) {
            result += 1;
        }
        return result;
    }

    /**
     * 查询组下载的整体状态
     *
     * @return 3: 全部已下载, 1: 全部已下载、下载中或排队中, 0: 其他
     */
    public int getGroupStatus(LessonGroup group) {
        if (group == null) {
            return 0;
        }
        List<OffLineCiku> list = group.getCikuList();
        if (StringUtils.isListEmpty(list)) {
            return 0;
        }
        int downloadedCount = 0;
        int waitCount = 0;
        int downloadingCount = 0;
        for (int i = 0; i < list.size(); i++) {
            OffLineCiku ciku = list.get(i);
            switch (ciku.stat) {
                case 0:
                case 2:
                    // Stat 0 or 2 counts as waiting only while its key is still queued in m_tasks;
                    // the running task has been polled out, so it never counts here.
                    if (hasTask(ciku.downLoadKey)) {
                        waitCount += 1;
                    }
                    break;
                case 1:
                    downloadingCount += 1;
                    break;
                case 3:
                case 4:
                    downloadedCount += 1;
                    break;
                default:
                    break;
            }
        }

        // Example with 4 items: stats 3, 4, 1 and 0, with the last key queued, give downloaded 2,
        // downloading 1 and waiting 1, a sum of 4, so the result is 1. If that stat-0 item is not
        // queued, the sum is 3 and the result is 0.
        if (downloadedCount == list.size()) {
            return 3;
        } else if ((waitCount + downloadingCount + downloadedCount) == list.size()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 是否存在下载任务
     */
    public boolean hasTask(String downloadKey) {
        if (m_tasks != null && m_tasks.size() > 0) {
            DownloadTask task = m_tasks.get(downloadKey);
            if (null != task) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是当前下载的任务
     */
    public boolean isCurrentTask(String downloadKey) {
        if (null == mCurrentTask
                || null == mCurrentTask.getItem()) {
            return false;
        }
        if (null == downloadKey) {
            return false;
        }
        if (downloadKey.equals(mCurrentTask.getItem().downLoadKey)) {
            return true;
        }
        return false;
    }

    /**
     * 删除当前下载任务,并开启下一个
     */
    public boolean removeCurrentTask(OffLineCiku task) {
        // Matches by downLoadKey rather than by object and returns false for queued tasks. It only
        // drops the reference and calls startNext; stopping the download is left to the caller.
        if (null == task) {
            return false;
        }
        String key = task.downLoadKey;
        if (null == key) {
            return false;
        }
        if (null != mCurrentTask
                && null != mCurrentTask.getItem()
                && key.equals(mCurrentTask.getItem().downLoadKey)
        ) {
            Logger.info(TAG, "removeDownLoadTask");
            mCurrentTask = null;
            startNext();
            return true;
        }
        return false;
    }

    /**
     * Monitor for sendDownloadBroadcast, so concurrent status reports on this instance are handled
     * one at a time.
     */
    private String lock = "send_broadcast";

    /**
     * Codes 1, 3, 4, 5, 6, 7 and 10 end the current task through removeCurrentTask, which also
     * starts the next one; codes 0, 2, 8, 9 and 11 only report. downloadTask is dereferenced only
     * for codes 1, 3, 4, 5, 6 and 10, so it may be null otherwise, as startNext passes for code 8.
     * olc is read for every code and must not be null.
     */
    public void sendDownloadBroadcast(int stat, int progress, int threadIndex, String message, DownloadListener2 downloadListener, OffLineCiku olc, DownloadTask downloadTask) {
        synchronized (lock) {
            // A value of -1 means no message string. It stays -1 for codes 1, 2, 7, 8, 9, 11 and
            // any unknown code.
            int msg_id = -1;
            switch (stat) {
                case 0:
                    Logger.debug("DownLoadTask", "开始下载...");
                    msg_id = R.string.ciku_down_start;
                    break;
                case 2:
                    Logger.debug("DownLoadTask", "线程" + threadIndex + "\t更新下载进度: " + progress + "%");
                    break;
                case 1:
                    Logger.debug("DownLoadTask", "下载完成");
                    // Removing first means startNext starts the next queued task inside this
                    // synchronized block, before this task is cleaned up and stopped.
                    removeCurrentTask(olc);
                    downloadTask.cleanup(downloadListener);
                    downloadTask.stop(false);
                    AppConstants.configLoaded = false;
                    break;
                case 3: // 信息验证错误
                    Logger.debug("DownLoadTask", "下载失败--信息校验错误");
                    removeCurrentTask(olc);
                    downloadTask.cleanup(downloadListener);
                    downloadTask.stop(false);
                    AppConstants.configLoaded = false;
                    msg_id = R.string.ciku_down_erro;
                    break;
                case 4: // 网络问题
                    Logger.debug("DownLoadTask", "下载失败--网络问题");
                    downloadTask.stop(false);
                    removeCurrentTask(olc);
                    msg_id = R.string.ciku_down_networdk_erro;
                    AppConstants.configLoaded = false;
                    break;
                case 5: // 存储空间不足
                    Logger.debug("DownLoadTask", "下载失败--存储空间不足");
                    downloadTask.stop(false);
                    removeCurrentTask(olc);
                    msg_id = R.string.ciku_sd_full;
                    AppConstants.configLoaded = false;
                    break;
                case 6:
                    Logger.debug("DownLoadTask", "下载失败--非校验信息错误");
                    downloadTask.stop(false);
                    removeCurrentTask(olc);
                    AppConstants.configLoaded = false;
                    msg_id = R.string.ciku_down_erro;
                    break;
                case 7:
                    Logger.debug("DownLoadTask", "下载暂停");
                    removeCurrentTask(olc);
                    AppConstants.configLoaded = false;
                    break;
                case 8:
                    Logger.debug("DownLoadTask", "等待");
                    break;
                case 9:
                    Logger.debug("DownLoadTask", "安装");
                    break;
                case 10:
                    Logger.debug("DownLoadTask", "安装失败");
                    downloadTask.stop(false);
                    downloadTask.cleanup(downloadListener);
                    removeCurrentTask(olc);
                    msg_id = R.string.ciku_install_fail;
                    AppConstants.configLoaded = false;
                    break;
                case 11:
                    Logger.info("DownLoadTask", "用户被踢出，需重新登录");
                    AppConstants.configLoaded = false;
                    break;
                default:
                    break;
            }
            Intent result = new Intent();
            // package_type 0: 词库
            if (olc.package_type == 0) {
                result.setAction(ACTION_DOWNLOAD_CIKU);
                result.setData(Uri.parse("package:///download_ciku_action"));
            }
            result.putExtra(EXTRA_PACKAGE, olc.package_name);
            result.putExtra(EXTRA_STAT, stat);
            result.putExtra(EXTRA_PROGRESS, progress);
            result.putExtra(EXTRA_MSG, msg_id);
            result.putExtra(EXTRA_FILE, message);
            if (olc.package_type == 0) {
                // A finished dictionary download (stat 1) registers its prefix in UserSettings
                // before the broadcast goes out.
                if (stat == 1) {
                    UserSettings.getInstance().addPrefix(olc.prefix);
                }
            }
            DigitizeApplication.getInstance().sendBroadcast(result);
        }
    }

    public void startNext() {
        // Only one task runs at a time. While one runs, startNext only reports wait (code 8) for
        // that task's item, passing a null task and listener, which code 8 never uses.
        if (mCurrentTask != null) {
            // 还有任务再运行, 发送等待(8)广播
            sendDownloadBroadcast(8, 0,
                    12, null, null,
                    mCurrentTask.getItem(), null);
            return;
        }
        mCurrentTask = pollNextTask();
        // When nothing can be polled, both structures are cleared together. This also drops map
        // entries left without a key in the list.
        if (null == mCurrentTask) {
            // 所有任务都结束,清空map和list
            if (m_tasks != null) {
                m_tasks.clear();
            }
            if (m_downLoadKeys != null) {
                m_downLoadKeys.clear();
            }
            return;
        }
        Logger.info(TAG, "startDownLoad");
        mCurrentTask.start();
    }

    /**
     * 停止下载任务
     *
     * @param olc
     * @param isBackgroud ，是否后台停止，后台停止则不改变状态
     * @param needNext    ，是否启动下一个任务
     */
    public void stopTask(OffLineCiku olc, boolean isBackgroud, boolean needNext) {
        // olc must not be null. For the running task, stat 4 skips the stop call. Otherwise the
        // task is stopped and, unless isBackgroud is true, its item's stat becomes 2.
        if (null == olc.downLoadKey) {
            return;
        }
        if (null != mCurrentTask
                && null != mCurrentTask.getItem()
                && olc.downLoadKey.equals(mCurrentTask.getItem().downLoadKey)) {
            // stop current
            int stat = mCurrentTask.getItem().stat;
            if (stat != 4) {
                mCurrentTask.stop(isBackgroud);
                if (!isBackgroud) {
                    mCurrentTask.getItem().stat = 2;
                }
            }
            Logger.info(TAG, "stopDownLoadTask(OffLineCiku olc, boolean isBackgroud, boolean needDownLoadNext)");
            mCurrentTask = null;
            if (needNext) {
                startNext();
            }
            return;
        }

        // stop other downtask
        if (m_tasks != null) {
            // A task that is only queued is dropped from both structures. It was never started
            // here, so it is not stopped, and needNext is ignored.
            m_tasks.remove(olc.downLoadKey);
        }
        if (m_downLoadKeys != null) {
            m_downLoadKeys.remove(olc.downLoadKey);
        }
    }

    /**
     * Passes needNext as false for every item. After the running task is stopped, nothing runs
     * until startNext is called again, for example by addTask.
     */
    public void stopTasks(List<OffLineCiku> olcs) {
        if (StringUtils.isListEmpty(olcs)) {
            return;
        }
        for (OffLineCiku item : olcs) {
            stopTask(item, false, false);
        }
    }

    /**
     * 清除所有下载任务,并停止下载线程
     *
     * @param isBackground，若后台清除，不处理状态
     */
    public void stopAll(boolean isBackground) {
        //清除所有任务队列，停止下载
        if (mCurrentTask != null) {
            // Only the running task gets a stop call; queued tasks are dropped without one.
            mCurrentTask.stop(isBackground);
            Logger.info(TAG, "stopDownLoadTask(boolean isBackgroud)");
            mCurrentTask = null;
        }
        if (m_tasks != null) {
            m_tasks.clear();
        }
        if (m_downLoadKeys != null) {
            m_downLoadKeys.clear();
        }
    }

    public boolean hasPendingTasks() {
        // Counts queued tasks only. A running task with an empty queue gives false here, while
        // getTaskCount gives 1.
        return m_tasks != null && m_tasks.size() > 0;
    }
}
