package welderex.hub;

/**
 * End of an ApkDownloader download: cancelled or failed, or the whole file written.
 */
public interface DownloadCallback {
    void onCancel();

    void onFinish();
}
