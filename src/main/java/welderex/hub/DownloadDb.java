/*
 * Stores download tasks, their slices and their slice servers in a private SQLite database, keyed
 * by package name and type, so an interrupted download can resume. A single helper is built on
 * first use, and every method reaches the database through db(). saveTaskRecords and clearRecords
 * change all three tables inside one transaction. getDownloadInfo, getSlices and getServerSlices
 * read the rows back, and updateSlice changes one slice, for example marking it done.
 */
package welderex.hub;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welderex.framework.base.AppBaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录（任务、切片、切片服务器），用于断点续传。记录按包名与包类型区分；
 * 切片的 slice_stat 为 0 未完成、1 已完成。
 */
public class DownloadDb {
    private static final String TAG = "DownloadDb";
    private static final String DB_NAME = "ciku_download.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_TASK = "download_task";
    private static final String TABLE_SLICE = "download_slice";
    private static final String TABLE_SERVER = "download_server";

    /**
     * Built on the first db() call and then kept for the whole process.
     */
    private static SQLiteOpenHelper helper;

    /**
     * Synchronized so that concurrent first calls build only one helper. After the first open,
     * getWritableDatabase returns the helper's open connection.
     */
    private static synchronized SQLiteDatabase db() {
        if (helper == null) {
            // Takes the application context, so the long-lived helper holds no activity.
            helper = new SQLiteOpenHelper(AppBaseApplication.Companion.getApplication(), DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // One task row per package name and type. insertTask's REPLACE overwrites this
                    // row instead of adding a second one.
                    db.execSQL("CREATE TABLE " + TABLE_TASK + " (package_name TEXT NOT NULL, package_type INTEGER NOT NULL,"
                            + " mode INTEGER, total_size INTEGER, temp_path TEXT, extension TEXT, durl TEXT, dsd_url TEXT,"
                            + " md5 TEXT, crc TEXT, PRIMARY KEY (package_name, package_type))");
                    // package_id holds the package name; saveTaskRecords writes info.packageName
                    // into it. New slices get slice_stat 0, meaning not done.
                    db.execSQL("CREATE TABLE " + TABLE_SLICE + " (package_id TEXT NOT NULL, package_type INTEGER NOT NULL,"
                            + " slice_key TEXT NOT NULL, crc TEXT, md5 TEXT, stream_offset INTEGER, file_offset INTEGER,"
                            + " length INTEGER, slice_stat INTEGER NOT NULL DEFAULT 0,"
                            + " PRIMARY KEY (package_id, package_type, slice_key))");
                    // seq is the server's position in the saved list, so ordering by seq returns
                    // the servers in their original order.
                    db.execSQL("CREATE TABLE " + TABLE_SERVER + " (package_name TEXT NOT NULL, package_type INTEGER NOT NULL,"
                            + " seq INTEGER NOT NULL, url TEXT, PRIMARY KEY (package_name, package_type, seq))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /**
     * The argument order matches every "name = ? AND type = ?" clause. The type goes in as text,
     * and SQLite converts it to the column's integer affinity for the comparison.
     */
    private static String[] keyArgs(String packageName, int packageType) {
        return new String[]{packageName, String.valueOf(packageType)};
    }

    /** 已完成切片的总字节数。 */
    public static long getSavedSize(String packageName, int packageType) {
        // SUM always returns one row, holding NULL when no slice is done. Only finished slices
        // count: with done slices of 100 and 200 bytes and an unfinished one of 300, the result is
        // 300.
        Cursor c = db().rawQuery("SELECT SUM(length) FROM " + TABLE_SLICE
                + " WHERE package_id = ? AND package_type = ? AND slice_stat = 1", keyArgs(packageName, packageType));
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Returns true only when a row matched all three keys. Errors are logged and reported as false
     * rather than thrown. The keys in values must be slice column names, for example slice_stat.
     */
    public static boolean updateSlice(String sliceKey, int packageType, String packageId, ContentValues values) {
        try {
            return db().update(TABLE_SLICE, values, "slice_key = ? AND package_type = ? AND package_id = ?",
                    new String[]{sliceKey, String.valueOf(packageType), packageId}) > 0;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /**
     * The three deletes share one transaction. If one throws, setTransactionSuccessful is skipped,
     * endTransaction rolls all of them back, and the exception propagates to the caller.
     */
    public static void clearRecords(String packageName, int packageType) {
        SQLiteDatabase db = db();
        String[] args = keyArgs(packageName, packageType);
        db.beginTransaction();
        try {
            db.delete(TABLE_TASK, "package_name = ? AND package_type = ?", args);
            db.delete(TABLE_SLICE, "package_id = ? AND package_type = ?", args);
            db.delete(TABLE_SERVER, "package_name = ? AND package_type = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 没有记录时返回 null。 */
    public static DownloadListener2 getDownloadInfo(String packageName, int packageType) {
        Cursor c = db().query(TABLE_TASK, null, "package_name = ? AND package_type = ?",
                keyArgs(packageName, packageType), null, null, null);
        try {
            // No task row for this package gives null.
            if (!c.moveToFirst()) {
                return null;
            }
            DownloadListener2 info = new DownloadListener2();
            info.packageName = packageName;
            info.packageType = packageType;
            // getColumnIndexOrThrow throws if the column is absent, which the onCreate schema does
            // not allow.
            info.mode = c.getInt(c.getColumnIndexOrThrow("mode"));
            info.totalSize = c.getLong(c.getColumnIndexOrThrow("total_size"));
            info.tempPath = c.getString(c.getColumnIndexOrThrow("temp_path"));
            info.extension = c.getString(c.getColumnIndexOrThrow("extension"));
            info.durl = c.getString(c.getColumnIndexOrThrow("durl"));
            info.dsdUrl = c.getString(c.getColumnIndexOrThrow("dsd_url"));
            info.md5 = c.getString(c.getColumnIndexOrThrow("md5"));
            info.crc = c.getString(c.getColumnIndexOrThrow("crc"));
            return info;
        } finally {
            c.close();
        }
    }

    /** slice_stat 等于 sliceStat 的切片，按文件偏移排序；返回的切片 state 为 0（待下载）。 */
    public static List<SliceInfo> getSlices(String packageName, int packageType, int sliceStat) {
        // Ordering by file_offset returns the slices in their order inside the file.
        Cursor c = db().query(TABLE_SLICE, null, "package_id = ? AND package_type = ? AND slice_stat = ?",
                new String[]{packageName, String.valueOf(packageType), String.valueOf(sliceStat)},
                null, null, "file_offset");
        List<SliceInfo> slices = new ArrayList<SliceInfo>(c.getCount());
        try {
            while (c.moveToNext()) {
                SliceInfo slice = new SliceInfo();
                // packageId comes from the argument rather than the column, which the WHERE clause
                // makes equal.
                slice.packageId = packageName;
                slice.packageType = packageType;
                slice.sliceKey = c.getString(c.getColumnIndexOrThrow("slice_key"));
                slice.crc = c.getString(c.getColumnIndexOrThrow("crc"));
                slice.md5 = c.getString(c.getColumnIndexOrThrow("md5"));
                slice.streamOffset = c.getLong(c.getColumnIndexOrThrow("stream_offset"));
                slice.fileOffset = c.getLong(c.getColumnIndexOrThrow("file_offset"));
                slice.length = c.getLong(c.getColumnIndexOrThrow("length"));
                slices.add(slice);
            }
        } finally {
            c.close();
        }
        return slices;
    }

    public static List<ServerSlice> getServerSlices(String packageName, int packageType) {
        Cursor c = db().query(TABLE_SERVER, new String[]{"url"}, "package_name = ? AND package_type = ?",
                keyArgs(packageName, packageType), null, null, "seq");
        List<ServerSlice> servers = new ArrayList<ServerSlice>(c.getCount());
        try {
            while (c.moveToNext()) {
                ServerSlice server = new ServerSlice();
                // Only the url column was requested, so it sits at index 0.
                server.url = c.getString(0);
                servers.add(server);
            }
        } finally {
            c.close();
        }
        return servers;
    }

    /** 保存切片下载的任务、切片和服务器列表（替换该包的旧记录）。 */
    public static boolean saveTaskRecords(DownloadListener2 info, List<SliceInfo> slices, List<ServerSlice> serverSlices) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String[] args = keyArgs(info.packageName, info.packageType);
            // Old slices and servers are deleted first. The old task row is not deleted here;
            // insertTask's REPLACE takes its place.
            db.delete(TABLE_SLICE, "package_id = ? AND package_type = ?", args);
            db.delete(TABLE_SERVER, "package_name = ? AND package_type = ?", args);
            if (!insertTask(db, info)) {
                // Returning from inside try skips setTransactionSuccessful, so endTransaction
                // rolls back the deletes above.
                return false;
            }
            for (SliceInfo slice : slices) {
                ContentValues values = new ContentValues();
                values.put("package_id", info.packageName);
                values.put("package_type", info.packageType);
                values.put("slice_key", slice.sliceKey);
                values.put("crc", slice.crc);
                values.put("md5", slice.md5);
                values.put("stream_offset", slice.streamOffset);
                values.put("file_offset", slice.fileOffset);
                values.put("length", slice.length);
                // Every saved slice starts as not done, so saving again over an earlier record
                // resets its progress.
                values.put("slice_stat", 0);
                // A repeated slice key breaks the primary key and throws. The catch below then
                // rolls back the whole save.
                db.insertOrThrow(TABLE_SLICE, null, values);
            }
            for (int i = 0; i < serverSlices.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("package_name", info.packageName);
                values.put("package_type", info.packageType);
                // seq is the list index: three servers are stored as 0, 1 and 2.
                values.put("seq", i);
                values.put("url", serverSlices.get(i).url);
                db.insertOrThrow(TABLE_SERVER, null, values);
            }
            // Commits only after the task, every slice and every server have been inserted.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** 保存直接下载的任务记录。 */
    public static boolean saveSingleRecord(DownloadListener2 info) {
        try {
            // Writes only the task row and leaves any slice and server rows of this package
            // untouched.
            return insertTask(db(), info);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    private static boolean insertTask(SQLiteDatabase db, DownloadListener2 info) {
        ContentValues values = new ContentValues();
        values.put("package_name", info.packageName);
        values.put("package_type", info.packageType);
        values.put("mode", info.mode);
        values.put("total_size", info.totalSize);
        values.put("temp_path", info.tempPath);
        values.put("extension", info.extension);
        values.put("durl", info.durl);
        values.put("dsd_url", info.dsdUrl);
        values.put("md5", info.md5);
        values.put("crc", info.crc);
        // REPLACE deletes an existing row with the same name and type before inserting.
        // insertWithOnConflict returns -1 when the insert fails.
        return db.insertWithOnConflict(TABLE_TASK, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
