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

    /**
     * The memo words of user uid in dictionary dictCode that are due for review. A memo word is a
     * learning record of the memo group with the dictionary as its type, the day it was last
     * learned as zero_time (seconds) and the days until its next review as status (the "space");
     * only the latest day of each word counts, and deleted words (state 3) do not.
     */
    public static int countDueReviews(String uid, String dictCode) {
        SQLiteDatabase db = DatabaseProvider.INSTANCE.getDb(false);
        if (db == null) {
            return 0;
        }
        long now = System.currentTimeMillis() / 1000L;
        Cursor cursor = db.rawQuery(
                "select count(*) from (select max(zero_time) as day, status from table_learning_record_info"
                        + " where uid=? and gid=? and type=? and state!=? group by uwid)"
                        + " where day + cast(status as integer) * 86400 <= cast(? as integer);",
                new String[]{uid == null ? "" : uid, UserDataSync.MEMO, dictCode, "3", String.valueOf(now)});
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
