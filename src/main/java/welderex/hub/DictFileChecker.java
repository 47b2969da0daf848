/*
 * Sorts an extracted dictionary file into usable, missing or unusable.
 */
package welderex.hub;

import java.io.File;

/**
 * 检查解压出的词库文件。
 */
public class DictFileChecker {

    /** 1：文件存在、可读且非空；0：文件不存在；-1：不可读或为空。 */
    public int check(String path) {
        File file = new File(path);
        // A directory at the path also returns 0.
        if (!file.isFile()) {
            return 0;
        }
        if (!file.canRead() || file.length() == 0) {
            return -1;
        }
        return 1;
    }
}
