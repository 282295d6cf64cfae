package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the app store app's provider content://com.dralatro.appstore/appstoreurl, which
 * tells the update library where to check: the update check of the stand-in server on this
 * machine. The start and the tests register it under the authority com.dralatro.appstore.
 */
public class AppStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "com.dralatro.appstore";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"app_url"});
        cursor.addRow(new Object[]{"http://127.0.0.1:" + StandInServer.PORT + StandInServer.UPDATE_CHECK});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
