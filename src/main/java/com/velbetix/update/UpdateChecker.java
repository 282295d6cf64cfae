/*
 * Checks a server for a newer version of the running app and posts a notification that offers to
 * download it, resume a download, or install a finished one. Static setters store settings that
 * checkForNotification hands to AutoUpdateConfig.checkHost, so they should be called first. A
 * passing check runs on the single instance: TimesSharedPreferences decides whether to check, then
 * a worker thread fetches JSON with sendPost and parseJson compares versions. The instance fields
 * mContext, mHandler, mApkUrl and mApkVersion are shared by one check at a time. An optional
 * Handler is told the outcome through AutoUpdateConfig message codes.
 */
package com.velbetix.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; the public static methods are the entry points, and all per-check state lives on
 * mUpdateChecker.
 */
public class UpdateChecker {
	private static final String TAG = "UpdateChecker";
	
	// message
	protected static final String FIND_NEW_VERSION = "发现新版本,建议您及时更新!";
	protected static final String NO_NEW_VERSION = "没有发现新版本";
	protected static final String NO_APP_NAME = "未知文件";
	protected static final String DOWNLOAD_PROGRESS = "正在下载:%1$d%%";
	protected static final String DOWNLOAD_ERROR = "网络连接失败!";
	protected static final String DOWNLOAD_ERROR_CONTENT = "下载失败，请连接网络后重试!";
	protected static final String DOWNLOAD_SOCKET_TIMEOUT = "网络连接不稳定!";
	protected static final String DOWNLOAD_SOCKET_TIMEOUT_CONTENT = "网络连接超时，请重试!";
	protected static final String DOWNLOAD_SUCCESS = "下载完成，点击安装";
    // message
    protected static final String DOWNLOAD_CONTINUE = "发现未完成下载，是否继续下载!";

    /**
     * Created eagerly, so every static call works on this one object and its fields carry over
     * from one check to the next.
     */
    private static UpdateChecker mUpdateChecker = new UpdateChecker();
    private Context mContext;
    /**
     * Reset to false on each check, which makes parseJson compare against the installed
     * versionCode rather than mMaxVersion.
     */
    private boolean mApkType;
    private int mMaxVersion;
    private Handler mHandler = null;
    /**
     * Activities registered through addActivity; they stay referenced here until removeActivity,
     * and destroyActivity finishes them.
     */
    private static List<Activity> mList = new LinkedList<Activity>();
    /**
     * Worker of the most recent check; addUpdateFragment reads it to refuse overlapping checks.
     */
    private Thread mThread;
    /**
     * Set by parseJson only when the server reports a newer version; showNotification,
     * showNotificationUpdate and the force branch read them.
     */
    private String mApkVersion;
    private String mApkUrl;


    // times check
    private static int mDistance = 0;
    // install check
    private static boolean mPopInstallActivity = false;
    private static boolean mServerParamMode = false;
    /**
     * Given to AutoUpdateConfig.checkHost on each checkForNotification call; null until the
     * setters run.
     */
    private static String mUrlCheck = null;
    private static String mUrlDownload = null;

    private UpdateChecker() {}

    public static void checkForNotification(Activity activity) {
    	checkForNotification(activity, null);
    }

    /**
     * A null handler means no messages are sent, and a forced update then opens DialogActivity
     * directly.
     */
    public static void checkForNotification(Activity activity, Handler handler) {
    	Log.i(TAG, "ver 1.5, 20150602");

    	// A failed host check returns before any instance field is touched, so no thread starts.
    	if (!AutoUpdateConfig.checkHost(activity, mUrlCheck, mUrlDownload)) {
    		Log.w(TAG, "[checkForNotification] mUrlCheck=" + mUrlCheck + ", mUrlDownload=" + mUrlDownload);
			return;
		}

        mUpdateChecker.addUpdateFragment(activity, handler);
    }
    
    public static void setPopInstallActivity(boolean popMode) {
    	mPopInstallActivity = popMode;
    }
    
    /**
     * Read only when a check begins, so a new distance applies from the next checkForNotification
     * call.
     */
    public static void setCheckTimeDistance(int distance) {
    	mDistance = distance;
    }
    
    public static void setCheckUrl(String url) {
    	mUrlCheck = url;
    	Log.i("setCheckUrl", "mUrlCheck=" + mUrlCheck);
    }
    
    public static void setDownloadUrl(String url) {
    	mUrlDownload = url;
    	Log.i("setDownloadUrl", "mUrlDownload=" + mUrlDownload);
    }

    private void addUpdateFragment(Context context, Handler handler) {
        // A check still running keeps the shared fields; no second one starts beside it.
        if (mUpdateChecker.mThread != null && mUpdateChecker.mThread.isAlive()) {
            return;
        }
        mUpdateChecker.mContext = context;
        // needCheck returns 0 to skip the check, 1 to open the forced-update dialog first and
        // still check, and any other value to simply check.
        TimesSharedPreferences mTsp = TimesSharedPreferences.getInstance(context, mDistance);
        int flag = mTsp.needCheck();
        if (flag == 0) {
        	Log.w(TAG, "[addUpdateFragment] needCheck is false");
        	return;
        }else if (flag == 1) {
        	startForceUpdate();
		}

        // These overwrite the values from the previous call, so only the latest handler receives
        // messages.
        mUpdateChecker.mHandler = handler;
        mUpdateChecker.mApkType = false;
        mUpdateChecker.mMaxVersion = 0;
        mUpdateChecker.checkForUpdates();
    }

	private void checkForUpdates() {
		mThread = new Thread() {
			@Override
			public void run() {
				// When the network is down or no body comes back, the handler still gets
				// MSG_APKCHECKFINISH.
				if (isNetworkAvailable(mContext)) {
					String json = sendPost();
		            
					if (json != null) {
						try {
							parseJson(json);
						} catch (Exception e1) {
							Log.e(TAG, "parseJson fail");
							// ignore
						}
					} else {
						if (mHandler != null) {
                			Message msg;
                			msg = mHandler.obtainMessage();
                			msg.what = AutoUpdateConfig.MSG_APKCHECKFINISH;
                			mHandler.sendMessage(msg);
                		}
						Log.e(TAG, "can't get app update json");
					}
				} else {
					
        			if (mHandler != null) {
            			Message msg;
            			msg = mHandler.obtainMessage();
            			msg.what = AutoUpdateConfig.MSG_APKCHECKFINISH;
            			mHandler.sendMessage(msg);
            		}

					// may be no network, ignore
				}
			}
		};
		mThread.start();
	}

    /**
     * Picks the separator from whether the URL already has a PHP query string: ".../check.php?x=1"
     * gets "&mode=AutoUpdateAPK&package=" plus the package name, while ".../check" gets
     * "?mode=..." instead.
     */
    private String getUrlParam(String urlCheck) {
    	return (urlCheck.indexOf(".php?") == -1) ? "?mode=AutoUpdateAPK&package=" + mContext.getPackageName() :
    		"&mode=AutoUpdateAPK&package=" + mContext.getPackageName();
    }
    
	/**
	 * Returns the whole response body, or null on any exception, including a timeout after 10
	 * seconds to connect or 10 seconds between reads, or an error status that makes getInputStream
	 * throw.
	 */
	protected String sendPost() {
		HttpURLConnection connection = null;
		InputStream is = null;
		BufferedReader br = null;
		String result = null;
		try {
			String urlName = null;
			if (!mServerParamMode) {
				urlName = AutoUpdateConfig.mCheckVerUrl + getUrlParam(AutoUpdateConfig.mCheckVerUrl);
			}else {
				urlName = AutoUpdateConfig.mCheckVerUrl + getUrlParam(AutoUpdateConfig.mCheckVerUrl);
			}
			
			Log.i(TAG, "[sendPost] " + urlName);
			URL url = new URL(urlName);
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.connect();

			is = connection.getInputStream();
			// The bytes are decoded with the platform default charset; the Charset request header
			// has no effect on that.
			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line terminators, so a multi-line body is joined into a single
			// string, which JSON parsing accepts.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			result = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "http post error", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	/**
	 * Reads the keys apkname, url, versioncode and force_update. An empty apkname returns at once,
	 * so no handler message or force handling follows.
	 */
	private void parseJson(String result) throws Exception {
		mThread.interrupt();
		Looper.prepare();
		boolean isForce = false;
		try {
			JSONObject json = new JSONObject(result);

			try {
				String updateMessage = "";
				String apkUrl = "";
				String versionCode = "";
				String forceflag = "";

				updateMessage = json.optString("apkname");
				if (updateMessage.isEmpty()) {
					Log.w(TAG, "[parseJson] get updateMessage fail");
					return;
				}
				
				apkUrl = json.optString("url");
				versionCode = json.optString("versioncode");
				forceflag = json.optString("force_update");
				
				try {
					if (!mServerParamMode) {
						// The server's url value is URL-decoded and appended to the download base;
						// for example "app%20v2.apk" becomes the base followed by "app v2.apk".
						apkUrl = AutoUpdateConfig.mDownloadUrl + URLDecoder.decode(apkUrl.toString(), "UTF-8");
					}else {
						apkUrl = AutoUpdateConfig.mDownloadUrl + URLDecoder.decode(apkUrl.toString(), "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// A missing or non-numeric versioncode throws NumberFormatException, which is
				// caught below, so the check ends as not forced and the handler gets
				// MSG_APKCHECKFINISH.
				int appVersionCode = Integer.parseInt(versionCode);
				int currentVersionCode = 0;
				if (mApkType) {
					currentVersionCode = mMaxVersion;
				} else {
					currentVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				}
				
				if (appVersionCode > currentVersionCode) {
					Resources mResources = mContext.getResources();
					int appName_id = mResources.getIdentifier("app_name", "string", mContext.getPackageName());
					CharSequence appName = mResources.getText(appName_id);
					String name = ((appName == null) ? NO_APP_NAME : appName.toString());
					
					mApkUrl = apkUrl;
					mApkVersion = versionCode;
					
					// update or continue
					int lastVersion = UpdateApkCheck.getInstance().getMaxApkVersion(mContext, appVersionCode);
		        	if (lastVersion == -1) {
		        		// continue download
						showNotification(DOWNLOAD_CONTINUE, name, apkUrl);
		        	}else if (appVersionCode > lastVersion) {
		        		// update download
						showNotification(FIND_NEW_VERSION, name, apkUrl);
		        	}else if (appVersionCode == lastVersion){
		        		// download is complete
		        		showNotificationUpdate();
		        	}

					// Only the literal "1", in any case, forces an update, and only once a newer
					// version has been found.
					isForce = forceflag.equalsIgnoreCase("1") ? true : false;
				} else {
					Log.w(TAG, "UpdateChecker:没有发现新版本");
				}
			} catch (PackageManager.NameNotFoundException e) {
				// ignore
			}
		} catch (JSONException | NumberFormatException e) {
			Log.w(TAG, "parse json error", e);
		}

		// 更新的标志在这里 ====================================
		if (isForce) {
			if (mHandler != null) {
    			Message msg;
    			msg = mHandler.obtainMessage();
    			msg.what = AutoUpdateConfig.MSG_APKFORCEUPDATE;
    			mHandler.sendMessage(msg);
    		}else {
    			startForceUpdate();
			}
			TimesSharedPreferences.getInstance(mContext).addForceUpdateInfo(Integer.parseInt(mApkVersion));
		}else {
			if (mHandler != null) {
    			Message msg;
    			msg = mHandler.obtainMessage();
    			msg.what = AutoUpdateConfig.MSG_APKCHECKFINISH;
    			mHandler.sendMessage(msg);
    		}
		}
	}

	/**
	 * Tapping the notification starts DownloadService with the url, versioncode and popinstall
	 * extras. FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent, and
	 * notification id 0 is shared with showNotificationUpdate, so either one replaces the other.
	 */
	public void showNotification(String tickerText, String appName, String apkUrl) {
		Intent myIntent = new Intent(mContext, DownloadService.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra("url", apkUrl);
		if (mApkVersion != null) {
			myIntent.putExtra("versioncode", mApkVersion);
		}
		// install check
		myIntent.putExtra("popinstall", mPopInstallActivity);

		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int icon = mContext.getApplicationInfo().icon;
		
		String contentText = appName;
		Notification noti = new Notification.Builder(mContext).setTicker(tickerText).setContentTitle(tickerText).
				setContentText(contentText).setSmallIcon(icon).setContentIntent(pendingIntent).getNotification();

		// Plain assignment replaces any flags the builder set; the notification disappears when
		// tapped.
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, noti);
	}

	/**
	 * Points the install notification at the cached APK named by the last path segment of mApkUrl;
	 * for example ".../files/app-12.apk" becomes "app-12.apk" in the StorageUtils cache directory.
	 */
	public void showNotificationUpdate() {
		NotificationManager notifyManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(mContext);

		int appName_id = mContext.getApplicationInfo().labelRes;
		String appName = mContext.getString(appName_id);
		int icon = mContext.getApplicationInfo().icon;
		
		builder.setContentTitle(appName).setSmallIcon(icon);
		
		String contentText = DOWNLOAD_SUCCESS;
		builder.setContentText(contentText);
		// A maximum of 0 with determinate mode shows no progress bar.
		builder.setProgress(0, 0, false);
		
		Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);
		String fileName = mApkUrl.substring(mApkUrl.lastIndexOf("/") + 1, mApkUrl.length());
		File tempFile = new File(StorageUtils.getCacheDirectory(mContext), fileName);
		// make the downloaded apk readable for the package installer
		String[] commend =  new String[]{"chmod", "644", tempFile.toString()};
		ProcessBuilder builde = new ProcessBuilder(commend);  
		try{  
			// The process ends by itself; its pipes are closed here.
			Process chmod = builde.start();
			chmod.getOutputStream().close();
			chmod.getInputStream().close();
			chmod.getErrorStream().close();
		}catch(IOException e){  
			e.printStackTrace();  
		}
		
		// Opens the file as an APK through an activity pending intent with request code 0.
		installAPKIntent.setDataAndType(Uri.fromFile(tempFile), "application/vnd.android.package-archive");
		PendingIntent pendingIntent1 = PendingIntent.getActivity(mContext, 0, installAPKIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent1);
		
		Notification noti = builder.getNotification();
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		notifyManager.notify(0, noti);
	}

    /**
     * Returns false when there is no ConnectivityManager, no active network, or the active network
     * is not connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        }
        return false;
    }
    
    protected void startForceUpdate() {
    	Intent intent = new Intent();
		// The activity is named by its class string, and a new task is requested for the launch.
		intent.setComponent(new ComponentName(mContext, "com.velbetix.update.DialogActivity"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
    }

    /**
     * 添加Activity到容器中 Adds the activity
     * 
     * @param activity
     *            the activity
     */
    public static void addActivity(Activity activity) {
        // Duplicates are allowed; removeActivity takes out only the first matching entry.
        mList.add(activity);
        Log.d(TAG, "UpdateChecker add:" + activity);
    }

    /**
     * remove the activity
     * 
     * @param activity
     */
    public static void removeActivity(Activity activity) {
        mList.remove(activity);
        Log.d(TAG, "UpdateChecker remove:" + activity);
    }

    /**
     * destory all the activity finish all the activity
     */
    protected static void destroyActivity() {
        // The list is not cleared after finishing, and an exception stops the loop, leaving later
        // activities open; the exception is only printed.
        try {
            for (Activity act : mList) {
                if (act != null) {
                    act.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
