/*
 * An SQLite helper that creates the downloadlog table the first time the database opens. The table
 * has columns for app name, version, thread id and downloaded size. onUpgrade only prints the old
 * and new versions and keeps the schema as is.
 */
package com.velbetix.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadOpenHelper extends SQLiteOpenHelper {
	/**
	 * Only id has a declared type; the other columns take whatever type each stored value has.
	 */
	final String CREATE_TABLE_SQL = "create table downloadlog(id integer primary key autoincrement , appname, version, threadid, downloadsize)";

	public DownloadOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("------onUpdate called-------" + oldVersion + "------" + newVersion);
	}

}
