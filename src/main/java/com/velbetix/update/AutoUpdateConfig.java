/*
 * Holds the shared update keys and message codes, and resolves two static URLs. checkHost uses the
 * passed check URL when it is non-empty and otherwise falls back to the value from
 * DralatroUrl.get. It then takes the download base either from downUrl or from the check URL.
 */
package com.velbetix.update;

import android.content.Context;

public class AutoUpdateConfig {

	public static final String APK_VERSION_CODE = "versioncode";
	public static final String APK_DOWNLOAD_URL = "url";
	public static final String APK_UPDATE_CONTENT = "apkname";
	// 版本是否强制更新
	public static final String APK_FORCE_UPDATE = "force_update";
	// 弹出安装界面
	public static final String APK_POP_INSTALLPROPERTY = "popinstall";
	public static final String APK_VERSION = "ver";

	public static final int MSG_APKCHECKFINISH = -203;
	public static final int MSG_AUTOUPDATE = -202;
	public static final int MSG_APKFORCEUPDATE = -200;//apk强制更新消息

	public static String mCheckVerUrl = null;
	public static String mDownloadUrl = null;

	public static boolean checkHost(Context context, String checkUrl, String downUrl) {
		String app_url;
		boolean success = false;
		// URL为空时可能存放在provider中
		do {
			if (checkUrl != null && !checkUrl.equals("")) { // 判断checkVerUrl是否为空
				mCheckVerUrl = checkUrl;
				break;
			}

			// Reached only when checkUrl is null or empty; a null or empty provider value returns
			// false and leaves both static URLs unchanged.
			app_url = DralatroUrl.get(context);
			if (app_url == null || app_url.equals("")) {
				return success;
			}
			mCheckVerUrl = app_url;
		} while (false);

		success = true;

		if (downUrl == null) {
			// 通过mCheckVerUrl来截获downLoadUrl
			int downLoadUrlEndPos = mCheckVerUrl.lastIndexOf("/");
			mDownloadUrl = mCheckVerUrl.substring(0, downLoadUrlEndPos + 1);
		} else {
			mDownloadUrl = downUrl;
		}

		return success;
	}
}
