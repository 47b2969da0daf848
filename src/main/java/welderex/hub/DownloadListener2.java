/*
 * Holds one download task's fields, which DownloadDb writes to and reads from its task table.
 */
package welderex.hub;

/**
 * 一个下载任务的记录（保存在 {@link DownloadDb}，用于断点续传）。
 * mode：0 切片下载，1 直接下载。
 */
public class DownloadListener2 {
    public String packageName;
    public int packageType;
    public String tempPath;
    public long totalSize;
    public String crc;
    public String md5;
    public int mode;
    public String extension;
    public String durl;
    public String dsdUrl;

    /** 有包名、临时文件路径和正的总大小时才可保存和下载。 */
    public boolean isValid() {
        // A totalSize of 0 or a null tempPath makes the record invalid.
        return !StringUtils.isEmpty(packageName) && !StringUtils.isEmpty(tempPath) && totalSize > 0;
    }
}
