/*
 * A process-wide singleton that decides whether an update check should run, backed by the private
 * preferences file dltimes. needCheck returns 1 when a stored forced version is higher than the
 * installed versionCode. It returns 2, and records the current time, when the interval has
 * elapsed, and 0 otherwise. addForceUpdateInfo stores the forced version that needCheck compares
 * against. Whichever of the two runs first opens the preferences.
 */
package com.velbetix.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class TimesSharedPreferences {

	private static TimesSharedPreferences mTsp;
	private Context mContext = null;

	// 检查间隔（秒），由传入的小时数换算
	private int mDistance;

	// 以sharedpreferces存储上一次查询的时间
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;

	private TimesSharedPreferences(Context context, int distance) {
		mContext = context;
		// Converts hours to seconds, so 24 becomes 86400. A value of 0 turns off the interval, so
		// needCheck then returns 1 or 2 on every call.
		mDistance = distance * 3600;
	}

	// 获取对象
	protected static TimesSharedPreferences getInstance(Context context, int distance) {

		if (mTsp == null) {
			synchronized (TimesSharedPreferences.class) {
				if (mTsp == null) {
					mTsp = new TimesSharedPreferences(context,distance);
				}
			}
		}
		return mTsp;
	}

	/**
	 * Only the first getInstance call sets the context and interval. Later calls, including this
	 * one-argument form that would pass 0, get the existing instance with its original interval.
	 */
	protected static TimesSharedPreferences getInstance(Context context) {

		if (mTsp == null) {
			synchronized (TimesSharedPreferences.class) {
				if (mTsp == null) {
					mTsp = new TimesSharedPreferences(context, 0);
				}
			}
		}
		return mTsp;
	}

	protected int needCheck() {

		int ret = 0;

		do {
			// 获取mPreferences和mEditor
			if (mPreferences == null) {
				mPreferences = mContext.getSharedPreferences("dltimes", Context.MODE_PRIVATE);
				mEditor = mPreferences.edit();
			}

			int localCode = 0;
			try {
				localCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			int forceCode = mPreferences.getInt("force_version", 0);
			Log.i("needCheck","localCode="+localCode+", forceCode="+forceCode);
			// A zero on either side means the version is unknown or no force was stored, so
			// forcing is skipped. For example, installed 5 against stored 7 gives 1.
			if (localCode != 0 && forceCode != 0 && localCode < forceCode) {
				ret = 1;
				break;
			}
			// 获取上次查询时间
			long lastTimes = mPreferences.getLong("time", 0);
			long currentTimes = System.currentTimeMillis() / 1000;
			// With 24 hours (86400 s), a last check 80000 s ago returns 0, while 90000 s ago
			// returns 2 and stores the current time. The first call reads a time of 0, so the
			// difference is large and a check is due.
			if (mDistance != 0 && (currentTimes - lastTimes <= mDistance)) {
				break;
			}

			ret = 2;
			mEditor.putLong("time", currentTimes);
			mEditor.commit();
		} while (false);

		return ret;
	}

	// 添加强制更新的版本号
	protected boolean addForceUpdateInfo(int version) {
		if (mPreferences == null) {
			mPreferences = mContext.getSharedPreferences("dltimes", Context.MODE_PRIVATE);
			mEditor = mPreferences.edit();
		}
		mEditor.putInt("force_version", version);
		mEditor.commit();

		return true;
	}

}
