package welderex.hub;

/**
 * 进程内共享的状态标志。
 */
public class AppConstants {
    /** 词库下载开始时置 true，下载结束（成功、失败或暂停）时置 false。 */
    public static volatile boolean configLoaded = false;
}
