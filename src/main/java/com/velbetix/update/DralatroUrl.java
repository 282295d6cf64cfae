/*
 * Reads app_url from the first row of the store's content provider. Returns null when the query
 * yields no cursor or the cursor has no rows.
 */
package com.velbetix.update;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DralatroUrl {
	// 从provider中获取URL
	public static String get(Context context) {
		String appurl = null;
		Uri myUri = Uri.parse("content://com.dralatro.appstore/appstoreurl");
		Cursor cur = context.getContentResolver().query(myUri, null, null, null, null);
		if (null != cur) {
			if (cur.moveToFirst()) {
				// Throws IllegalArgumentException if the provider's result has no app_url column.
				int urlIndex = cur.getColumnIndexOrThrow("app_url");
				appurl = cur.getString(urlIndex);
				Log.i("DralatroUrl","[get] appurl="+appurl);
			} else {
				Log.i("DralatroUrl","[get] 111 query failure!");
			}
			cur.close();
		}
		return appurl;
	}
}
