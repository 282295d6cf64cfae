/*
 * A singleton that inspects the external cache directory for an already downloaded APK and reports
 * its versionCode. getMaxApkVersion returns 0 when the directory has no listing or no .apk file,
 * or when the APK cannot be parsed or belongs to another package. It returns -1 while
 * DownLoadSavePrg still holds records for that file name and pmc, and otherwise the archive's
 * versionCode.
 */
package com.velbetix.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Map;

public class UpdateApkCheck {
	private int mMaxVersion = 0;
	private Context mCtx;

	public static UpdateApkCheck mUpdateApkCheck;
	private DownLoadSavePrg mDownLoadSavePrg;

	private UpdateApkCheck() {
	}

	// 获取对象
	public static UpdateApkCheck getInstance() {
		if (mUpdateApkCheck == null) {
			synchronized (UpdateApkCheck.class) {
				if (mUpdateApkCheck == null) {
					mUpdateApkCheck = new UpdateApkCheck();
				}
			}
		}
		return mUpdateApkCheck;
	}

	// 接口调用
	public int getMaxApkVersion(Context context, int pmc) throws Exception {
		mMaxVersion = 0;
		mCtx = context;
		mDownLoadSavePrg = new DownLoadSavePrg(context);
		String path = context.getExternalCacheDir() + "";
		File file = new File(path);
		File[] files = file.listFiles();
		if (files != null) {
			boolean hasApkFile = false;
			String lastApkName = null;
			int i = 0;
			// Only the first .apk in listing order is examined; listFiles gives no guaranteed
			// order, so with several APKs the one chosen can vary.
			for (i = 0; i < files.length; i++) {
				lastApkName = files[i].getName();
				if (lastApkName.endsWith(".apk")) {
					hasApkFile = true;
					break;
				}
			}

			if (!hasApkFile) {
				return mMaxVersion;
			}
			String apkPath = files[i].getAbsolutePath();
			String name = null;
			int versionCode = 0;
			String oldPkgName = mCtx.getPackageName();
			// 仍有下载记录时说明apk未下载完成
			Map<Integer, Integer> dlData = mDownLoadSavePrg.getData(lastApkName, pmc + "");
			// Any remaining record for this name and pmc is read as an unfinished download, so -1
			// is returned before the partial file is parsed.
			if (dlData.size() > 0) {
				return -1;
			}
			PackageManager pm = mCtx.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				versionCode = info.versionCode;
				name = appInfo.packageName;
			}

			// Rejects an APK whose package differs from this app's, with the names compared
			// ignoring case.
			if (name == null || !name.equalsIgnoreCase(oldPkgName)) {
				return mMaxVersion;
			}
			mMaxVersion = versionCode;
		}
		return mMaxVersion;
	}
}
