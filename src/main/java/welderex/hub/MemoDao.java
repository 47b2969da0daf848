package welderex.hub;

import android.database.Cursor;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The memo (生词本) data of a user: its sync with the server.
 */
public class MemoDao {

    /**
     * Runs on a worker thread. Sends the memos changed on this device.
     */
    public static boolean uploadChanges(String uid) {
        return UserDataSync.upload(uid, UserDataSync.MEMO);
    }

    /**
     * Runs on a worker thread. Merges the server's memos into the local ones.
     */
    public static boolean downloadChanges(String uid) {
        return UserDataSync.download(uid, UserDataSync.MEMO);
    }

    /**
     * Whether uwid is in the memo of user uid. The memos are that user's learning records of the
     * memo group, the ones synced above; a record not deleted (state 3) counts. A null uid is the
     * guest, whose records carry an empty uid.
     */
    public static boolean isFavorite(String uwid, String uid) {
        SQLiteDatabase db = DatabaseProvider.INSTANCE.getDb(false);
        if (db == null || uwid == null) {
            return false;
        }
        Cursor cursor = db.rawQuery(
                "select 1 from table_learning_record_info where uid=? and gid=? and uwid=? and state!=? limit 1;",
                new String[]{uid == null ? "" : uid, UserDataSync.MEMO, uwid, "3"});
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
