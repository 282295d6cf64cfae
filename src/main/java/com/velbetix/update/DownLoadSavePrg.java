/*
 * Stores one progress row per thread id for each app name and version pair, in the downloadlog
 * table of a local SQLite database. Readers get a map from thread to bytes, and each save replaces
 * that thread's row. When a download is done, delete clears the whole pair.
 */
package com.velbetix.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps how far an APK download has come, per thread, in DownloadOpenHelper's downloadlog table.
 * Rows exist only while the download is unfinished.
 */
public class DownLoadSavePrg {
    private final DownloadOpenHelper helper;

    public DownLoadSavePrg(Context context) {
        // Opens the database file "download.db" at schema version 1 through the helper.
        helper = new DownloadOpenHelper(context, "download.db", null, 1);
    }

    /**
     * Thread id to bytes done; empty, never null, when nothing is recorded.
     */
    public Map<Integer, Integer> getData(String apkName, String version) {
        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Parameters are bound, so names containing quotes need no escaping.
        Cursor cursor = db.rawQuery("select threadid, downloadsize from downloadlog where appname=? and version=?",
                new String[]{apkName, version});
        try {
            while (cursor.moveToNext()) {
                data.put(cursor.getInt(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        return data;
    }

    public void save(String apkName, String version, int threadId, int size) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting before inserting keeps at most one row per app, version and thread, so the
        // latest size wins.
        db.execSQL("delete from downloadlog where appname=? and version=? and threadid=?",
                new Object[]{apkName, version, threadId});
        db.execSQL("insert into downloadlog(appname, version, threadid, downloadsize) values(?,?,?,?)",
                new Object[]{apkName, version, threadId, size});
    }

    public void delete(String apkName, String version) {
        helper.getWritableDatabase().execSQL("delete from downloadlog where appname=? and version=?",
                new Object[]{apkName, version});
    }
}
