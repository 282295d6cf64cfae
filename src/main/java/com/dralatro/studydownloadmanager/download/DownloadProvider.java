/*
 * Exposes the EdenDownload table of the SQLite file named by AppConfig.DB_NAME in the app's files
 * directory through the content-resolver API. Every call opens its own connection. Insert, delete
 * and update close it before returning, while query hands it to the returned cursor. The matcher
 * tells the whole table apart from one row chosen by its id column. Query, getType, delete and
 * update reject other URIs, but insert never consults the matcher. Insert, delete and update
 * notify observers of the given URI once the database call returns.
 */
package com.dralatro.studydownloadmanager.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dralatro.studydownloadmanager.AppConfig;
import com.dralatro.utils.LogHelper;

public class DownloadProvider extends ContentProvider {

    private static final String AUTHORITY = "com.dralatro.download.resource";
    private static final String RESOURCES_PATH = "resource";
    private static final String RESOURCE_PATH = "resource/#";
    private static final int RESOURCES = 0x01;
    private static final int RESOURCE = 0x02;
    private static final String TABLE_NAME = "EdenDownload";
    private static final String TABLE_COLUMN_ID = "id";
    /**
     * "resource" maps to RESOURCES and "resource/" followed by digits maps to RESOURCE under this
     * authority; anything else yields NO_MATCH, which reaches the default branches below.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        mUriMatcher.addURI(AUTHORITY, RESOURCE_PATH, RESOURCE);
        mUriMatcher.addURI(AUTHORITY, RESOURCES_PATH, RESOURCES);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The database stays open while the returned cursor is; closing the cursor closes it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Opened read-write without CREATE_IF_NECESSARY, so the database file must already exist
        // in the files directory.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(getContext().getFilesDir().getAbsolutePath() + "/" + AppConfig.DB_NAME, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        Cursor cursor;
        long id;
        String where;

        switch (mUriMatcher.match(uri)) {
            case RESOURCES:
                cursor = db.query(TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);

                break;
            case RESOURCE:
                // parseId reads the last path segment: "resource/42" with selection "status=1"
                // gives "id=42 and (status=1)". The parentheses keep an OR inside the caller's
                // selection within the id restriction.
                id = ContentUris.parseId(uri);
                where = TABLE_COLUMN_ID + "=" + id;
                if (selection != null && !"".equals(selection)) {
                    where = where + " and (" + selection + ")";
                }

                cursor = db.query(TABLE_NAME, projection, where,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                // No cursor will own the connection on this path, so it is closed here before the
                // exception leaves.
                db.close();
                throw new IllegalArgumentException("UnKnown uri: " + uri);
        }
        // super.close runs first so the cursor is released before the database under it is closed.
        return new CursorWrapper(cursor) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    @Override
    public String getType(Uri uri) {
        String retStr;
        switch (mUriMatcher.match(uri)) {
            case RESOURCES:
                // The bare dir/item type strings carry no subtype after a slash.
                retStr = "vnd.android.cursor.dir";
                break;
            case RESOURCE:
                retStr = "vnd.android.cursor.item";
                break;
            default:
                throw new IllegalArgumentException("UnKnown uri: " + uri);
        }
        return retStr;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getContext().getFilesDir().getAbsolutePath() + "/" + AppConfig.DB_NAME, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Inserts into the table whatever the URI is; SQLiteDatabase.insert returns -1 on failure,
        // and the returned URI then ends in -1.
        long id = db.insert(TABLE_NAME, null, values);
        db.close();

        LogHelper.e("DownloadProvider", "id:" + id);

        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getContext().getFilesDir().getAbsolutePath() + "/" + AppConfig.DB_NAME, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        long id;

        int deletedNum;
        String where;

        // The finally block closes the connection even when an unknown URI throws, and in that
        // case the notification below is skipped.
        try {
            switch (mUriMatcher.match(uri)) {
                case RESOURCES:
                    deletedNum = db.delete(TABLE_NAME, selection, selectionArgs);
                    break;
                case RESOURCE:
                    id = ContentUris.parseId(uri);
                    where = TABLE_COLUMN_ID + "=" + id;
                    if (selection != null && !"".equals(selection)) {
                        where = where + " and (" + selection + ")";
                    }

                    deletedNum = db.delete(TABLE_NAME, where, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("UnKnown uri: " + uri);
            }
        } finally {
            db.close();
        }
        getContext().getContentResolver().notifyChange(uri, null);

        return deletedNum;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getContext().getFilesDir().getAbsolutePath() + "/" + AppConfig.DB_NAME, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        long id;

        int updateNum;
        String where;

        try {
            switch (mUriMatcher.match(uri)) {
                case RESOURCES:
                    updateNum = db.update(TABLE_NAME, values, selection, selectionArgs);
                    break;
                case RESOURCE:
                    id = ContentUris.parseId(uri);
                    where = TABLE_COLUMN_ID + " = " + id;
                    if (selection != null && !"".equals(selection.trim())) {
                        where = "(" + selection + ") and " + where;
                    }
                    updateNum = db.update(TABLE_NAME, values, where,
                            selectionArgs);

                    break;
                default:
                    throw new IllegalArgumentException("unknown uri" + uri.toString());
            }
        } finally {
            db.close();
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return updateNum;
    }
}
