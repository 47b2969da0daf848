/*
 * Runs the sync for the chosen SyncType on a new thread through UserDataSync or RecordDao, and
 * reports the result to OnSyncListener through a main-looper Handler. syncing is a plain field: it
 * is set on the caller's thread and cleared on the main thread, so startSync belongs on the main
 * thread. setSyncListener and setSyncType can be called at any time, but each start uses the type
 * it saw when it began.
 */
package cn.telleto.android.digitize.memo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.Logger;
import welderex.hub.RecordDao;
import welderex.hub.UserDataSync;

/**
 * Syncs one kind of user data on a worker thread and reports start and result on the main
 * thread. A start while a sync runs is ignored.
 */
public class DigitSync {

    private static final String TAG = "DigitSync";

    public enum SyncType {
        // 生词本、单词本、笔记、学习记录一起同步
        ALL,
        MEMO,
        WORD_BOOK,
        NOTE,
        RECORD
    }

    public interface OnSyncListener {
        /**
         * Called on the main thread with the sync_failed text; onSyncSuccess gets the sync_success
         * text.
         */
        void OnSyncFailed(String outMsg);

        void onSyncSuccess(String outMsg);

        void onSyncStart();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SyncType syncType = SyncType.ALL;
    private OnSyncListener syncListener;
    private boolean syncing = false;

    public DigitSync(Context context) {
        // Only the application context is kept, so a long sync does not hold the caller's
        // activity; it is used only for the result strings.
        this.context = context.getApplicationContext();
    }

    public void setSyncType(SyncType type) {
        this.syncType = type;
    }

    public void setSyncListener(OnSyncListener listener) {
        this.syncListener = listener;
    }

    /**
     * The loading text for the current sync type, as a string resource id.
     */
    public int getLoadingText() {
        // ALL has no case of its own and takes the default.
        switch (syncType) {
            case MEMO:
                return R.string.sync_memo_loading;
            case WORD_BOOK:
                return R.string.sync_word_book_loading;
            case NOTE:
                return R.string.sync_note_loading;
            case RECORD:
                return R.string.sync_record_loading;
            default:
                return R.string.sync_all_loading;
        }
    }

    public void startSync(final String uid, final String auth) {
        if (syncing) {
            return;
        }
        // Set before onSyncStart, so a start made from inside that callback is ignored.
        syncing = true;
        // The type is taken now, so a later setSyncType does not change a running sync.
        final SyncType type = syncType;
        if (syncListener != null) {
            syncListener.onSyncStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    success = runSync(type, uid, auth);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    success = false;
                }
                final boolean result = success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the listener runs, so a listener can start the next sync
                        // from its callback.
                        syncing = false;
                        // The listener is read when the result arrives, so a listener set or
                        // cleared during the sync decides who receives it.
                        if (syncListener == null) {
                            return;
                        }
                        if (result) {
                            syncListener.onSyncSuccess(context.getString(R.string.sync_success));
                        } else {
                            syncListener.OnSyncFailed(context.getString(R.string.sync_failed));
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean runSync(SyncType type, String uid, String auth) {
        switch (type) {
            case MEMO:
                return UserDataSync.sync(uid, auth, true, UserDataSync.MEMO);
            case WORD_BOOK:
                return UserDataSync.sync(uid, auth, true, UserDataSync.WORD_BOOK);
            case NOTE:
                return UserDataSync.sync(uid, auth, true, UserDataSync.NOTE);
            case RECORD:
                return RecordDao.sync(uid);
            default:
                // Both parts run even when the first fails.
                boolean data = UserDataSync.sync(uid, auth, true, UserDataSync.MEMO, UserDataSync.WORD_BOOK, UserDataSync.NOTE);
                boolean records = RecordDao.sync(uid);
                // Example: data true and records false gives false.
                return data && records;
        }
    }
}
