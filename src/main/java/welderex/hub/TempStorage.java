/*
 * Walks the app cache directory depth first and deletes each file whose name ends in ".tmp",
 * leaving directories and all other files in place.
 */
package welderex.hub;

import com.welderex.framework.base.AppBaseApplication;

import java.io.File;

/**
 * 应用缓存目录下的临时文件。下载先写入 "*.tmp"，完成后改名，中断时留下的 "*.tmp" 由 clear 删除。
 */
public final class TempStorage {
    private static final String TEMP_SUFFIX = ".tmp";

    private TempStorage() {}

    public static void clear() {
        deleteTempFiles(AppBaseApplication.Companion.getApplication().getCacheDir());
    }

    private static void deleteTempFiles(File dir) {
        // listFiles gives null for an unreadable directory, so that subtree is skipped.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteTempFiles(file);
            } else if (file.getName().endsWith(TEMP_SUFFIX)) {
                // A failed delete is ignored; the file stays until the next clear.
                file.delete();
            }
        }
    }
}
