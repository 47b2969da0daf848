/*
 * Extracts a zip file entry by entry into a directory, passing the contents of each file through
 * one shared 8 KB buffer. Any exception is logged and turned into false, and the input stream is
 * closed in every case.
 */
package welderex.hub;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压 zip 包。
 */
public class ZipUtils {
    private static final String TAG = "ZipUtils";

    /** 把 zip 解压到目录 dir（不存在时创建）；全部条目解出时返回 true。 */
    public static boolean unzip(String zip, String dir) {
        ZipInputStream in = null;
        try {
            File root = new File(dir);
            root.mkdirs();
            // The trailing separator keeps sibling folders from passing the prefix check. For
            // example, with root /data/out the entry ../out2/a resolves to /data/out2/a, which
            // does not start with /data/out/.
            String rootPath = root.getCanonicalPath() + File.separator;
            in = new ZipInputStream(new FileInputStream(zip));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                // 条目不得解到目标目录之外
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    // Entries already written stay on disk when the method returns early.
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    // A file entry can come before its directory entry, or with none at all, so
                    // the parent is created here.
                    parent.mkdirs();
                }
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    // Each output is closed even when a write throws, before the exception reaches
                    // the outer catch.
                    out.close();
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
