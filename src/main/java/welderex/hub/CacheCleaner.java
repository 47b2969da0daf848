/*
 * Builds the paths of the download, lesson, word-package, update and recording files under one
 * root, and empties the sound, picture, recording and cache stores. The directory getters create
 * their directory and return a path ending in '/', so callers can append file names directly.
 * Clearing removes contents recursively but keeps the directory itself.
 */
package welderex.hub;

import com.welderex.framework.base.AppBaseApplication;

import java.io.File;

/**
 * 应用文件目录下的下载与课程文件。目录路径都以 "/" 结尾。
 */
public class CacheCleaner {

    /** 下载文件的根目录：应用外部文件目录，不可用时为内部文件目录。 */
    public static String getCacheRoot() {
        // getExternalFilesDir returns null when shared storage is unavailable, so the root can
        // move to internal storage between calls.
        File dir = AppBaseApplication.Companion.getApplication().getExternalFilesDir(null);
        if (dir == null) {
            dir = AppBaseApplication.Companion.getApplication().getFilesDir();
        }
        return dir.getAbsolutePath() + "/";
    }

    /** 课程解压目录（不存在时创建）。 */
    public static String getLessonDir() {
        File dir = new File(getCacheRoot(), "lesson");
        // The result of mkdirs is ignored, so the path is returned even if creating the directory
        // failed.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /**
     * 词库包的下载路径：ciku/&lt;name&gt;.&lt;ext&gt;，下载中的临时文件再加 ".tmp"。
     */
    public static String buildFilePath(String name, String ext, boolean temp) {
        File dir = new File(getCacheRoot(), "ciku");
        dir.mkdirs();
        String fileName = name;
        if (!StringUtils.isEmpty(ext)) {
            // Example: buildFilePath("cet4", "zip", true) and buildFilePath("cet4", ".zip", true)
            // both give root/ciku/cet4.zip.tmp. An empty ext leaves the bare name.
            fileName += ext.startsWith(".") ? ext : "." + ext;
        }
        if (temp) {
            fileName += ".tmp";
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /** 更新安装包的下载目录（不存在时创建）。 */
    public static String getApkDir() {
        File dir = new File(getCacheRoot(), "apk");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** 页面录音的目录（不存在时创建）。 */
    public static String getRecordDir() {
        File dir = new File(getCacheRoot(), "record");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** 录音目录下名为 name 的文件路径。 */
    public static String getRecordPath(String name) {
        return getRecordDir() + name;
    }

    public static boolean fileExists(String path) {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }

    public static long getFileLength(String path) {
        // A missing file reports a length of 0.
        return new File(path).length();
    }

    /** 下载根目录所在存储的可用字节数。 */
    public static long getAvailableSpace() {
        return new File(getCacheRoot()).getUsableSpace();
    }

    public static void deleteFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        new File(path).delete();
    }

    /** 删除目录下的全部内容，保留目录本身；dir 为 null 时什么也不做。 */
    public static void clearDirectory(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles gives null for a plain file or an unreadable directory, so deleteDirectory
        // then deletes just the file itself.
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteDirectory(file);
        }
    }

    /** 删除文件或整个目录；dir 为 null 时什么也不做。 */
    public static void deleteDirectory(File dir) {
        if (dir == null) {
            return;
        }
        // Contents go first because File.delete fails on a non-empty directory.
        clearDirectory(dir);
        dir.delete();
    }

    /** 声音缓存：单词发音下载到应用缓存目录的 digit_media 下。 */
    public static void clearSoundCache() {
        clearDirectory(new File(AppBaseApplication.Companion.getApplication().getCacheDir(), "digit_media"));
    }

    /** 图片缓存：词典页面里的图片保存在 WebView 的磁盘缓存中。 */
    public static void clearPictureCache() {
        // The WebView disk cache is per application, so a fresh WebView clears what every page
        // stored.
        new android.webkit.WebView(AppBaseApplication.Companion.getApplication()).clearCache(true);
    }

    /** 历史记录：页面跟读留下的录音。 */
    public static void clearHistoryCache() {
        clearDirectory(new File(getRecordDir()));
    }

    /** 以上全部，再加应用缓存目录中的其余文件。 */
    public static void clearAllCache() {
        clearSoundCache();
        clearPictureCache();
        clearHistoryCache();
        // Runs last over the whole cache directory, including the already emptied digit_media
        // folder, and keeps the directory itself.
        clearDirectory(AppBaseApplication.Companion.getApplication().getCacheDir());
    }
}
