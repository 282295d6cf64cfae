/*
 * Runs as a background Android service that keeps a local resource catalogue database open, feeds
 * single resource downloads into a download pool, and answers other apps' start commands and
 * broadcasts about books and download states. onCreate copies the bundled database on an executor
 * thread, then helperReInit builds the DbHelper and DownloadPool, attaches DownloadListener and
 * replays any request that onStart stored while the catalogue was still closed. Catalogue updates
 * are checked by a loop thread that checkDbUpdate starts; their progress is persisted in
 * SharedPreferences and pushed to a DataUpdateListener. Bound clients reach the helper, pool and
 * update state through StuManBinder, while StuSerReceiver turns screen, connectivity and request
 * broadcasts into wake-lock, wifi/mobile and download actions.
 */
package com.dralatro.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dralatro.encrypt.Encrypt;
import com.dralatro.encrypt.Encryption;
import com.dralatro.studydownloadmanager.AppConfig;
import com.dralatro.studydownloadmanager.DownloadListActivity;
import com.dralatro.studydownloadmanager.DownloadVersionInfo;
import com.dralatro.studydownloadmanager.MainActivity;
import com.dralatro.studydownloadmanager.R;
import com.dralatro.studydownloadmanager.controls.ChangeIdToString;
import com.dralatro.studydownloadmanager.controls.DevicePath;
import com.dralatro.studydownloadmanager.controls.StudyManagerCommon;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.studydownloadmanager.download.DbHelper;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.dralatro.studydownloadmanager.download.DownloadPool;
import com.dralatro.studydownloadmanager.download.DownloadingItemForUI;
import com.dralatro.studydownloadmanager.download.Resource;
import com.dralatro.utils.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyService extends Service{
	/**
	 * Set in onCreate and used by downLoadUrlFile to test whether the chosen storage is mounted
	 * and how much space is free; it is static, so it keeps the path helper of the latest created
	 * service.
	 */
	public static DevicePath devicePath;
	private static final String TAG = "StudyService";
	/**
	 * Action of the broadcasts sent by sendMessageToActivity, which are only sent while a client
	 * is bound.
	 */
	public static final String STUMANACT_ACTION = "com.dralatro.eden.action.SENDMESSAGE";
	/**
	 * Registered in onCreate, so broadcasts with this action reach StuSerReceiver's request
	 * branch.
	 */
	public static final String STUSER_ACTION = "com.dralatro.eden.action.STUSERVICE";
	/**
	 * Update state codes: the high digit groups the phase (0x1_ checking, 0x2_ fetching the new
	 * catalogue, 0x30 processing it, 0x40 ready, 0x50 updating, 0x60 done) and the low digit the
	 * outcome. This class persists only NONE, CHECKSUCCESS, DOWNLOADDB and NEEDUPDATE; the rest
	 * are only passed to the DataUpdateListener, and UPDATEING can only reach the preferences
	 * through writeUpdateState_binder.
	 */
	public static final int UPDATE_STATE_NONE = 0x00;
	public static final int UPDATE_STATE_CHECKING = 0x10;
	public static final int UPDATE_STATE_CKINFO_CKFAIL = 0x11;
	public static final int UPDATE_STATE_CKINFO_NOUPDATE = 0x12;
	public static final int UPDATE_STATE_CKINFO_NONET = 0x13;
	public static final int UPDATE_STATE_CHECKSUCCESS = 0x14;
	public static final int UPDATE_STATE_GETINFO = 0x20;
	public static final int UPDATE_STATE_DOWNLOADDB = 0x21;
	public static final int UPDATE_STATE_DOWNLOADDBINS = 0x22;
	public static final int UPDATE_STATE_CKINFO_DOWNLOADFAIL = 0x23;
	public static final int UPDATE_STATE_DEALWITHDB = 0x30;
	public static final int UPDATE_STATE_NEEDUPDATE = 0x40;
	public static final int UPDATE_STATE_UPDATEING = 0x50;
	public static final int UPDATE_STATE_UPDATED = 0x60;
	/**
	 * Keys in the preference file named after this class, shared by the read and write helpers
	 * further down.
	 */
	private static final String SHARED_UPDATESTATE = "updateState";
	private static final String SHARED_OLDVERSION = "oldVersion";
	private static final String SHARED_VERSION = "version";
	private static final String SHARED_UPDATETIME = "lastUpdateTime";
	private static final String SHARED_ECMDATEUSAGEMODE = "dateUsageMode";
	/**
	 * Capacity of downloadFileList; with 1, only one resource is analysed at a time and any other
	 * add is answered with result type 4.
	 */
	private static int maxDownloadList = 1;
	/**
	 * Message codes handled by handler, which is passed to DownloadPool.
	 */
	public static final int MSG_RESUME_TASK = 101;
	public static final int MSG_SHOW_MOBILE = 102;
	public static final int MSG_SHOW_TOAST = 103;
	/**
	 * Gate for sendMessageToActivity; set by onBind and onRebind, cleared by onUnbind.
	 */
	private boolean isBinder=false;
	/**
	 * Becomes true only after the executor thread in onCreate has opened the catalogue
	 * successfully; onStart answers requests at once only when it is true, and checkUpDate waits
	 * on it.
	 */
	private boolean isGetDbHelper =false;
	/**
	 * Parameters of a pending getbookname or getresources request; a non-null getReFlag marks the
	 * request as pending, and initGetReData clears all of them once sendResource has replied.
	 */
	private String getReFlag = null;
	private String getReLayer = null;
	private String getReSubject = null;
	private String getReGrade = null;
	private String getRePubCompany = null;
	private String getReBookName = null;
	private int getReCount = -1;
	/**
	 * Book id of a pending state query, answered and cleared by getDownloadStateByBookId.
	 */
	private String getStateBookId = null;
	/**
	 * Resource id of a download request stored before the catalogue opened; -1 means none.
	 */
	private int downloadResId = -1;
	/**
	 * Book id of the download request being handled; getDownloadStateByBookId reports state 1 for
	 * it, and sendDownloadFileStateToOthers clears it after its one report.
	 */
	private String downloadBookId = null;
	/**
	 * Queue of resource ids awaiting analysis; the head is the one being analysed, and all changes
	 * go through the synchronized addDownloadFileId and getDownloadFileList.
	 */
	private List<Integer> downloadFileList = new ArrayList<Integer>(20);
	/**
	 * True while downThread holds the pool paused and adds the url; bound clients read it through
	 * isCreatFile_binder.
	 */
	private boolean isCreatFile = false;
	private Thread downThread = null;
	/**
	 * Keeps startDawnloadDb from running a second version check and download job while one is in
	 * progress.
	 */
	private boolean isStartDownload = false;
	private Context context;
	private Toast toast;
	private NotificationManager mNotificationManager;
 	/**
 	 * Resource found for the queue head; downThread reads it after downLoadUrlFile has returned.
 	 */
 	private Resource downloadResources;
	private String newFilename = null;
	/**
	 * Receiver of update state codes and progress, set by the binder methods; null means updates
	 * are only persisted.
	 */
	DataUpdateListener dataUpdateListener;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Last state code passed to updateCheckInfoBack, -1 until the first; startDawnloadDb compares
	 * it with UPDATE_STATE_DEALWITHDB.
	 */
	private int updateState=-1;
	private StuSerReceiver receiver;
	private String intentName;
	private String receiveFilename;
	private StuManBinder binder = new StuManBinder();
	private static final int NOTIFICATION_ID = 4626;
	private DownloadPool downloadPool;
	private DbHelper helper;
	private String dbPath;
	private DownloadListener listener;
	/**
	 * Copied from the start intent; when it is true as the update loop starts, the first check
	 * waits 180000 ms, which is three minutes.
	 */
	private boolean isFirstOpen = false;
	private DownloadVersionInfo serviceVersionHelp;

	@Override
	public void onCreate() {
		Encrypt.macCheck();
		if (handler == null) {
			handler = new Handler();
		}
		// Pending-request markers start empty, so runStoredRequest replays only what onStart
		// stores from now on.
		downloadResId = -1;
		downloadBookId = null;
		getStateBookId = null;
		context = this;
		devicePath = new DevicePath(StudyService.this);
	 	// The working database lives in the app's private files directory; helperReInit also
	 	// deletes it there when it is unusable.
	 	dbPath = getFilesDir().getAbsolutePath() + "/" + AppConfig.DB_NAME;
		// The copy and open run off the main thread, so start commands can arrive first; they are
		// stored in fields and replayed by runStoredRequest.
		Utils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The result of the asset copy is handed to DbHelper as its init flag.
				boolean isCopy = Utils.CopyAssets(context, AppConfig.DB_SRC_NAME, dbPath);
				// The listener must exist before helperReInit registers it with the pool.
				listener = new DownloadListener();
				boolean initOk = helperReInit(isCopy);
				// checkDbUpdate only starts the loop thread and returns, so isGetDbHelper is set
				// right after; it stays false when helperReInit failed.
				checkDbUpdate();
				isGetDbHelper = initOk;
			}
		});
		if (mNotificationManager == null)
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Registered here and unregistered in onDestroy; the filter also brings screen on and off,
		// connectivity and shutdown broadcasts.
		receiver = new StuSerReceiver();
		// 创建广播接收器接收的信息
		IntentFilter filter = new IntentFilter();
		filter.addAction(STUSER_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(receiver, filter);
		super.onCreate();
	}

	/**
	 * Maps the active network to the pool's two switches: mobile sets LL on, wifi off and stops
	 * every running download thread; any other network type sets wifi on and LL off; no network,
	 * or no ConnectivityManager, turns both off. For example, moving from wifi to cellular stops
	 * the running downloads at once.
	 */
	private void checkWifiState() {
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connectManager != null) {
			NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					if (downloadPool != null) {
						downloadPool.setLLEnable(true);
						downloadPool.setWifiEnable(false);
						// 关闭正在下载线程
						downloadPool.stopAllThread();
					}
				} else {
					if (downloadPool != null) {
						downloadPool.setLLEnable(false);
						downloadPool.setWifiEnable(true);
					}
				}
			} else {
				if (downloadPool != null) {
					downloadPool.setLLEnable(false);
					downloadPool.setWifiEnable(false);
				}
			}
	    } else {
			if (downloadPool != null) {
				downloadPool.setLLEnable(false);
				downloadPool.setWifiEnable(false);
			}
	    }
	}

	/**
	 * Opens the catalogue once and prepares the pool, returning false when the database is
	 * unusable. getDbCount returning false is turned into an exception so both failure kinds share
	 * the catch, which resets the stored update state, deletes the file and stops the service.
	 * When a helper already exists, the open step is skipped and it returns true.
	 */
	private boolean helperReInit(boolean isDbInit) {
		boolean initOk = false;
		if (helper == null) {
			try {
				helper = new DbHelper(dbPath, isDbInit);
				if (!helper.getDbCount()) {
					writeUpdateState(UPDATE_STATE_NONE);
					// Time 0 makes the stored update time older than any one-hour window, so the
					// update loop of a later start checks at once, and versions go back to the
					// bundled dbVersion.
					writeNewVal(AppConfig.dbVersion, 0L);
					writeOldVal(AppConfig.dbVersion);
					throw new  Exception();
				}
			} catch (Exception e) {
				showToast("数据库文件已损坏，请尝试重新启动课件下载，或去设置中清除课件下载的数据!!!");
				File dbFile = new File(dbPath);
				// Removes the unusable file and ends the service; a later onCreate rebuilds dbPath
				// through Utils.CopyAssets.
				if (dbFile.exists()) dbFile.delete();
				stopSelf();
				return initOk;
			}
		}
		// The pool is built once per helper; helperRecycle_binder nulls both so
		// helperReInit_binder builds them again. checkWifiState runs right away because a
		// connectivity broadcast may never come.
		if (downloadPool == null) {
			downloadPool = new DownloadPool(handler, helper, context);
			checkWifiState();
		}
		// These helper passes run on every re-init, before any stored request is answered.
		helper.coverOldFile();
		helper.matchingRefId();
		helper.findUpdata();
		// Stored requests are answered before the listener is attached and unfinished downloads
		// resume.
		runStoredRequest();
		if (downloadPool != null) {
			downloadPool.addDownloadListener(listener);
			downloadPool.resumeUnFinishedDownload();
		}
		return true;
	}

	/**
	 * Answers the request that a start of the service stored, once the catalogue is open.
	 */
	private void runStoredRequest() {
		// A stored resource query is answered first, then at most one download or state request,
		// in the order resource id, book id, state query.
		if (getReFlag != null) sendResource();
		if (downloadResId != -1) {
			addDownloadFileId(downloadResId);
			downloadResId = -1;
		}else if (downloadBookId != null) {
			downloadFileByBookId();
		}else if (getStateBookId != null) {
			getDownloadStateByBookId();
		}
	}

	/**
	 * Repeats helperReInit's emptiness test on the helper already open; on failure it deletes the
	 * file and stops the service, and with no helper it returns false without a toast.
	 */
	private boolean dbHelperUnerrorTest() {
		boolean isHelperUnerror = false;
		if (helper != null) {
			try {
				if (!helper.getDbCount()) {
					throw new  Exception();
				}
				isHelperUnerror = true;
			} catch (Exception e) {
				showToast("数据库文件已损坏，请尝试重新启动课件下载，或去设置中清除课件下载的数据!!!");
				File dbFile = new File(dbPath);
				if (dbFile.exists()) dbFile.delete();
				stopSelf();
			}
		}
		return isHelperUnerror;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// onUnbind returns true below, so the next bind goes through onRebind, which sets isBinder
		// again.
		isBinder = true;
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		isBinder = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		isBinder = false;
		return true;
	}


	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			isFirstOpen = intent.getBooleanExtra("isFirstOpen", false);
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String flag = bundle.getString("flag");
				if (flag != null) {
					if (flag.equals("getdownloadstatus")) {
						getStateBookId = intent.getStringExtra("bookId");
					}else if (flag.equals("downloadnativeFile")) {
						// A resId extra takes precedence; the bookId extra is read only when resId
						// is absent or -1.
						if (intent.getIntExtra("resId", -1) != -1) {
							downloadResId = intent.getIntExtra("resId", -1);
						} else if (intent.getStringExtra("bookId") != null) {
							downloadBookId = intent.getStringExtra("bookId");
						}
					}else if (flag.equals("getbookname") || flag.equals("getresources")) {
						// Clears the previous parameters so any extra missing from this request
						// stays null.
						initGetReData();
						getReFlag = bundle.getString("flag");
						getReLayer = bundle.getString("layer");
						getReSubject = bundle.getString("subject");
						getReGrade = bundle.getString("grade");
						getRePubCompany = bundle.getString("pubCompany");
						getReBookName = bundle.getString("bookName");
						// Bundle.getInt gives 0 when count is absent; sendResource then applies no
						// cap in its own loop.
						getReCount = bundle.getInt("count");
					}
					// A start after the catalogue opened is answered at once; while it is closed
					// the request waits for helperReInit.
					if (isGetDbHelper && helper != null) runStoredRequest();
				}
			}
		}
	}
	@Override
	public void onDestroy() {
		// Forcing isScreenOn makes setWakeLockState release any held wake lock before teardown.
		isScreenOn = true;
		setWakeLockState();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		if (serviceVersionHelp != null) {
			serviceVersionHelp.stopDownload();
			// Nulling the version helper also ends the update loop thread after its current sleep,
			// since the loop tests this field.
			serviceVersionHelp = null;
		}
		if (downloadPool != null) {
			downloadPool.removeDownloadListener(listener);
			downloadPool = null;
		}
		if (helper != null) {
			helper.recycle();
			helper = null;
		}
		// Removes every progress and finish notification this service has posted.
		mNotificationManager.cancelAll();
		super.onDestroy();
	}

	/**
	 * Toggled by screen broadcasts; decides in setWakeLockState whether a wake lock may be held.
	 */
	private boolean isScreenOn = true;

	/**
	 * With the screen on no lock is held; with it off a partial wake lock is held only while the
	 * pool reports an active task. It runs on screen changes and when the pool calls
	 * DownloadListener.setWakeLock.
	 */
	private void setWakeLockState() {
		if (isScreenOn) {
			releaseWakeLock();
 		}else {
			boolean isLock = false;
			if (downloadPool != null) isLock = downloadPool.getTaskState();
			try {
				if (isLock)	acquireWakeLock();
				else releaseWakeLock();
			} catch (Exception e) {
				e.printStackTrace();
			}
 		}
	}

	/**
	 * Acquires only when no lock is held, so repeated calls never stack acquisitions;
	 * releaseWakeLock nulls the field so the next screen-off can acquire again.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName()); 
			if (wakeLock != null) {
				wakeLock.acquire();
 			}
		}
	}
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Optional extras are left out by sentinel: delay not above 0, null text, or a message id of
	 * -1. For example (MSG_UPDATE_RESOURCE_LIST, 0, null, 7, -1) carries only messageId and msgId1
	 * = 7. Nothing is sent while no client is bound.
	 */
	private void sendMessageToActivity(int mesId, int delayTime, String mesShow,
									   int msgId1, int msgId2) {
		if (isBinder) {
			Intent intent = new Intent(STUMANACT_ACTION);
			intent.putExtra("messageId", mesId);
			if (delayTime > 0) intent.putExtra("timeDealy", delayTime);
			if (mesShow != null) intent.putExtra("messageShow", mesShow);
			if (msgId1 != -1) intent.putExtra("msgId1", msgId1);
			if (msgId2 != -1) intent.putExtra("msgId2", msgId2);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * One Toast is reused so messages replace each other; the fallback broadcast is sent only when
	 * the toast could not be created and is still null.
	 */
	private void showToast(String toastMsg){
		try {
			if (toast == null) {
				// The placeholder text is replaced by setText on the next line.
				toast = Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT);
			}
			toast.setText(toastMsg);
			toast.show();
		} catch (Exception e) {}
		if (toast == null) sendMessageToActivity(MainActivity.MSG_SHOW_TOAST, 0, toastMsg, -1, -1);
	}

	/**
	 * Replies to the action named by the intentname extra of the last generic request; the name is
	 * cleared after sending, so each request gets at most one reply.
	 */
	private void sendMessageToOther(int mesId, String mesShow) {
		if (intentName != null) {
			Intent intent = new Intent(intentName);
			intent.putExtra("messageId", mesId);
			if (mesShow != null) intent.putExtra("messageShow", mesShow);
			sendBroadcast(intent);
			intentName = null;
		}
	}

	/**
	 * Reports an add result with the current downloadBookId and then clears it, so a book id goes
	 * with one report only. Result types used in this class: 0 no filename, 1 catalogue not open,
	 * 2 not found, 3 no card, 4 queue full, 5 no space, 6 no server, 7 add failed.
	 */
	private void sendDownloadFileStateToOthers(Context context, String flag, int resId,
											   int resultType, String toastText) {
			StudyManagerCommon
					.sendMessageToFlashOthers(context, flag, downloadBookId, resId, resultType);
			downloadBookId = null;
			if (toastText != null) showToast(toastText);
	}

	/**
	 * Looks up the resource id for the book and queues it; a negative id is reported as result 2
	 * and a missing helper as result 1.
	 */
	private void downloadFileByBookId() {
		if (helper != null) {
			int resId = helper.getResIdByBookId(downloadBookId);
			if (resId >= 0) {
				addDownloadFileId(resId);
			}else {
				sendDownloadFileStateToOthers(context,
						"addfail", -1, 2, getString(R.string.noSearchItem));
				downloadBookId = null;
			}
		} else {
			sendDownloadFileStateToOthers(context,
					"addfail", -1, 1, "数据库初始化失败，请重启课件下载");
			downloadBookId = null;
		}
	}

	/**
	 * When the queue is full, the toast says whether refId is the one being analysed, already
	 * exists as a task, or the queue is simply full, and result 4 is reported in each case. An
	 * accepted id starts analysis only when it became the sole entry, which with a capacity of 1
	 * is every accepted add.
	 */
	private synchronized void addDownloadFileId(int refId) {
		if (downloadFileList.size() >= maxDownloadList) {
			if (downloadFileList.get(0).intValue() != refId) {
				if (!isTaskExist(refId)) {
					showToast(getString(R.string.Resource_Analysis_Max));
				}else {
					showToast(getString(R.string.Resource_alreadyExist));
				}
			} else {
				showToast(getString(R.string.Resource_Analysising));
			}
			// 传回页面显示，分析列表已满
			sendDownloadFileStateToOthers(context, "addfail", refId, 4, null);
		} else {
			downloadFileList.add(refId);
			if (downloadFileList.size() == 1)
				downLoadUrlFile(refId, null);
		}
	}

	/**
	 * Pops the finished head and starts analysing the next id, if any; downloadBookId is cleared
	 * because its request is done.
	 */
	private synchronized void getDownloadFileList() {
		downloadBookId = null;
		if (downloadFileList.size() > 0) {
			downloadFileList.remove(0);
			if (downloadFileList.size() > 0)
				downLoadUrlFile(downloadFileList.get(0).intValue(), null);
		} else {
			downloadFileList.clear();
		}
	}

	/**
	 * Checks storage, finds the resource by id (or by BookName when refId is -1), checks free
	 * space and duplicates, then starts downThread to pick a server and add the url to the pool.
	 * Each failure path calls getDownloadFileList, so the queue head is released and later adds
	 * are not refused for good.
	 */
	private void downLoadUrlFile(int refId, String filename) {
		downloadResources = null;
		// savePathMode 0 reports the SD card message and 1 the TF card message; any other mode
		// reports nothing but still releases the queue head.
		if (!devicePath.isCardMounted(AppConfig.savePathMode)) {
			// 未插卡
			if (AppConfig.savePathMode == 0) {
				sendDownloadFileStateToOthers(context,
						"addfail", refId, 3, getString(R.string.NoSDcard));
			}else if (AppConfig.savePathMode == 1) {
				sendDownloadFileStateToOthers(context,
						"addfail", refId, 3, getString(R.string.NoTFcard));
			}
			getDownloadFileList();
		} else {
			List<Resource> idResources;
			if (refId != -1) {
				idResources = helper.findResources("id = ?",
						new String[] { "" + refId }, 0, -1);
			} else {
				if (filename == null) {
					getDownloadFileList();
					sendDownloadFileStateToOthers(context, "addfail", refId, 0, null);
					return;
				}
				idResources = helper.findResources("BookName = ?",
						new String[] { filename }, 0, -1);

			}
			if (idResources.size() == 0) {
				sendMessageToOther(6, getString(R.string.Resource_NoBook));
				sendDownloadFileStateToOthers(context, "addfail", refId, 2, getString(R.string.Resource_NoBook));
				getDownloadFileList();
			} else {
				downloadResources = idResources.get(0);
				long freeSpace = devicePath.checkAvailableSpace(devicePath
						.getPathByMode(AppConfig.savePathMode));
				// The stored size is parsed as an int and compared with the free space; for
				// example 50000000 bytes free against a size of "80000000" gives result 5.
				if (freeSpace < Integer.parseInt(downloadResources.getFileSize())) {
					getDownloadFileList();
					// 传回页面显示，存储空间已满！
					sendDownloadFileStateToOthers(context, "addfail", refId, 5,
							getString(R.string.Resource_StroageNoSpace));
				} else {
					newFilename = StudyManagerCommon.getFilename(
							downloadResources.getLayer1(),
							downloadResources.getBookName(),
							downloadResources.getFileName(),
							downloadResources.getPubCompany(),
							downloadResources.getPubInfo());
					// A resource that already has a download task is refused with a toast and
					// reply code 2.
					if (isTaskExist(downloadResources.getID())) {
						showToast(newFilename + ":" + getString(R.string.Resource_alreadyExist));
						sendMessageToOther(2, getString(R.string.Resource_alreadyExist));
						getDownloadFileList();
					} else {
						// The network part runs on its own thread; bound clients can lower its
						// priority through isThreadAlive_binder.
						downThread = new Thread(new Runnable() {
							@Override
							public void run() {
								String downServer = "";
								// The first non-empty server in the helper's list is used; an
								// empty or absent list leaves downServer empty.
								List<String> items = findDownloadServer();
								for (int i = 0; i < items.size(); i++) {
									if (!TextUtils.isEmpty(items.get(i))) {
										downServer = items.get(i);
										break;
									}
								}
								// Without a server the list entry is refreshed and result 6 is
								// reported.
								if (downServer.isEmpty()) {
									sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0, null,
											downloadResources.getID(), -1); // 更新下载标志
									sendMessageToOther(3, getString(R.string.Resource_NoUrl));
									sendDownloadFileStateToOthers(context, "addfail", downloadResources
											.getID(), 6, newFilename + ":"
											+ getString(R.string.Resource_NoUrl));
								} else {
									// 下载文件删除
									helper.deleteTaskById(downloadResources.getID());
									// 创建临时文件
									isCreatFile = true;
									// The pool stays paused while the url is added, and
									// isCreatFile reports this to bound clients until the pause
									// ends.
									downloadPool.setPause(true);
									// A false result from the wrapper takes the first branch,
									// which refreshes the list entry twice with msgId2 0 and 1;
									// true, which the wrapper also returns when there is no pool,
									// takes the add-failed branch with result 7.
									if (!addDownloadUrl(downloadResources.getDownloadUrl(),
											downloadResources.getLocalSaveUrl(),
											downloadResources.getID(),downServer)) {
										sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 100, null,
												downloadResources.getID(),
												0);
										sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 100, null,
												downloadResources.getID(),
												1);
									} else {
										sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0, "文件："+newFilename +
												getString(R.string.Resource_AddFiled), -1, -1);
										showToast(newFilename + ":" + getString(R.string.Msg_AddDownloadUrlFailed));
										sendMessageToOther(4, getString(R.string.Msg_AddDownloadUrlFailed));
										sendDownloadFileStateToOthers(context, "addfail", downloadResources
												.getID(), 7, newFilename + ":"
												+ getString(R.string.Msg_AddDownloadUrlFailed));	
									}
									downloadPool.setPause(false);
									isCreatFile = false;
									sendMessageToActivity(MainActivity.MSG_DISMISS_DIALOG, 1000, null, -1, -1);// 通知下载任务启动
								}
								// The head leaves the queue only after this thread ends, on every
								// path, so the next queued id waits for it.
								getDownloadFileList(); 
							}
						});
						downThread.setPriority(Thread.NORM_PRIORITY);
						downThread.start();
					}
				}
			}
		}
	}
	
	/**
	 * Without a helper every resource counts as having no task.
	 */
	private boolean isTaskExist(int refId) {
		return helper != null ? helper.isTaskExist(refId) : false;				
	}
	

	private List<String> findDownloadServer() {
		return helper == null ? new ArrayList<String>() : helper.findDownloadServer();				
	}

	private boolean addDownloadUrl(String downloadUrl, String saveDir, int refId ,String serverId){
		// Returns true when no pool exists, which downThread handles as a failed add.
		return downloadPool != null ? downloadPool.addDownloadUrl(downloadUrl, saveDir, refId,serverId) : true;				
	}

	/**
	 * True only when there is an active network and it reports itself available.
	 */
	private boolean getNetWorkStatus() {
		boolean newStatus = false;
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connectManager != null) {
			NetworkInfo netInfo = connectManager.getActiveNetworkInfo();
			if (netInfo != null) {
				newStatus = netInfo.isAvailable();
			}
		}
		return newStatus;
	}

	/**
	 * Records the code for later comparisons and forwards it when a listener is set.
	 */
	private void updateCheckInfoBack(int state) {
		updateState = state;
		if (dataUpdateListener != null) {
			dataUpdateListener.updateCheckInfo(state);
		} 
	}

	/**
	 * While a downloaded catalogue is being processed, the state is only announced again.
	 * Otherwise GETINFO is announced and at most one job checks the version: code 0 starts the
	 * download and persists DOWNLOADDB, code 1 persists NONE and announces UPDATED, and any other
	 * code or exception announces DOWNLOADFAIL. The download's end is handled by the listener set
	 * in setVersionComplate.
	 */
	public void startDawnloadDb() {
		if (updateState == UPDATE_STATE_DEALWITHDB) {
			updateCheckInfoBack(UPDATE_STATE_DEALWITHDB);
		}else {
			updateCheckInfoBack(UPDATE_STATE_GETINFO);
			if (!isStartDownload) {
				isStartDownload = true;
				Utils.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {
							int code = serviceVersionHelp.checkVersion(getCurVersion(), getVerCheckAddress(), AppConfig.VERSION_FILENAME);
							if (code == 0) { //需要更新
								serviceVersionHelp.startDownload();
								writeUpdateState(UPDATE_STATE_DOWNLOADDB);
							} else if (code == 1) {
								writeUpdateState(UPDATE_STATE_NONE);
								updateCheckInfoBack(UPDATE_STATE_UPDATED);
							} else {
								updateCheckInfoBack(UPDATE_STATE_CKINFO_DOWNLOADFAIL);
							}
						} catch (Exception e) {
							e.printStackTrace();
							updateCheckInfoBack(UPDATE_STATE_CKINFO_DOWNLOADFAIL);
						}
						isStartDownload = false;
					}
				});
			}
		}
	}

	/**
	 * Runs on the calling thread. A persisted DOWNLOADDB resumes the download; NONE first polls
	 * every 500 ms, up to 200 times (100 seconds), until the catalogue is open and a network is
	 * up, then checks the version. Code 0 persists CHECKSUCCESS; any other code persists NONE and
	 * announces NOUPDATE for 1 or CKFAIL otherwise. Other persisted states do nothing here.
	 */
	private void checkUpDate() {
		if (getUpdateState() == UPDATE_STATE_DOWNLOADDB) {
			startDawnloadDb(); 
		} else if (getUpdateState() == UPDATE_STATE_NONE) {
			updateCheckInfoBack(UPDATE_STATE_CHECKING);
			int testTimes = 0;
			// 等待数据库初始化完成且网络可用
			while (testTimes < 200 && !(isGetDbHelper && getNetWorkStatus())) {
				testTimes++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (getNetWorkStatus()) {
				int code = serviceVersionHelp.checkVersion(getCurVersion(), getVerCheckAddress(), AppConfig.VERSION_FILENAME);
				if (code  == 0) {
					writeUpdateState(UPDATE_STATE_CHECKSUCCESS);
					updateCheckInfoBack(UPDATE_STATE_CHECKSUCCESS);
				}else {
					writeUpdateState(UPDATE_STATE_NONE);
					if (code  == 1) {
						updateCheckInfoBack(UPDATE_STATE_CKINFO_NOUPDATE);
					}else {
						updateCheckInfoBack(UPDATE_STATE_CKINFO_CKFAIL);
					}
				}
			} else {
				writeUpdateState(UPDATE_STATE_NONE);
				updateCheckInfoBack(UPDATE_STATE_CKINFO_NONET);
			}
		}
	}

	private class ShutdownReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
				LogHelper.i(TAG,"关机广播");
			}
		}
		
	}
		
	/**
	 * Builds the version helper once, attaches its completion listener and starts the loop thread.
	 * After an optional three-minute first-open delay, the loop checks every 7200000 ms (two
	 * hours) but runs checkUpDate only when the last update is more than 3600000 ms (one hour)
	 * old; for example an update stored 30 minutes ago skips this round.
	 */
	private void checkDbUpdate(){
		
		if (serviceVersionHelp == null) {
	 		serviceVersionHelp = new DownloadVersionInfo(this, "dlVerInfo",
					AppConfig.DBSAVEDIR, AppConfig.DBFILENAME, AppConfig.DBEXTRACTFILENAME);
	 		setVersionComplate();
		 	Utils.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						if (isFirstOpen) {
							isFirstOpen = false;
							try {
								Thread.sleep(180000L);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
					 	}
						// 定时检查数据库更新
						while (serviceVersionHelp != null) {
							try {
								if(getLastUpdateTime()+3600000L <
										System.currentTimeMillis()){
									checkUpDate();
								}
								Thread.sleep(7200000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
		}
	}
	/**
	 * commit writes synchronously, so a read right after a write sees the new state.
	 */
	private void writeUpdateState(int state) {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		shared.edit().putInt(SHARED_UPDATESTATE, state).commit();
	}

	private int getUpdateState() {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		return shared.getInt(SHARED_UPDATESTATE, UPDATE_STATE_NONE);
	}

	private void writeDateUsageMode(boolean isOpen) {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		shared.edit().putBoolean(SHARED_ECMDATEUSAGEMODE, isOpen).commit();
	}

	private boolean getDateUsageMode() {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		// Defaults to true when the mode was never written.
		return shared.getBoolean(SHARED_ECMDATEUSAGEMODE, true);
	}

	/**
	 * The version and its time are written together; the time drives the one-hour test in the
	 * update loop.
	 */
	private void writeNewVal(String newVersion, long time) {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		shared.edit().putLong(SHARED_UPDATETIME, time).putString(SHARED_VERSION, newVersion).commit();
	}
	
	private void writeOldVal(String oldVersion) {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		shared.edit().putString(SHARED_OLDVERSION, oldVersion).commit();
	}
	
	private String getOldVal() {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		// Falls back to the bundled dbVersion when no old version was stored.
		return shared.getString(SHARED_OLDVERSION, AppConfig.dbVersion);
	}
	
	private long getLastUpdateTime() {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		return shared.getLong(SHARED_UPDATETIME, 0);
	}

	private String getCurVersion() {
		SharedPreferences shared = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		return shared.getString(SHARED_VERSION, AppConfig.dbVersion);
	}
	
	/**
	 * NEEDUPDATE counts only while the extracted catalogue file exists; if it is gone, the state
	 * returns to NONE and the old version is restored with the stored time kept. The result is
	 * always broadcast through sendMessToMainUi.
	 */
	private boolean getIsNeedUpDate() {
		boolean isNeedUpData = false;
		if (getUpdateState() == UPDATE_STATE_NEEDUPDATE){
			String dbTmpPath = AppConfig.DBEXTRACTFILENAME;
			File file = new File(dbTmpPath);
			if (!file.exists()) {
				isNeedUpData = false;
				writeUpdateState(UPDATE_STATE_NONE);
				writeNewVal(getOldVal(), getLastUpdateTime());
			} else {
				isNeedUpData = true;
			}
		}
		sendMessToMainUi(isNeedUpData);
		return isNeedUpData;
	}
	
 
	/**
	 * Without a helper the version check gets an empty server list.
	 */
	private List<String> getVerCheckAddress() {
		return helper != null ? helper.findUpdateServer() : new ArrayList<String>();				
	}

	/**
	 * Type 0 announces an available update, 1 a finished download and 2 a finished update; any
	 * other type posts nothing. The tap target is chosen by the lower-case suffix of fullname, a
	 * name matching no suffix gets an intent with no target, and id is both the PendingIntent
	 * request code and the notification id, so each id replaces only its own notification. Errors
	 * are logged and no notification is posted.
	 */
	public void addNotification(String fileName, int type, String layer, 
			int id, String fullname) {
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			String tickerText ;
			String titleText;
			String contentText ;
			if (type == 0) {
				tickerText = getString(R.string.haveUpdataItem);
				titleText = getString(R.string.app_name)+getString(R.string.haveUpdataItem);
				contentText = getString(R.string.UpdataItemTell);
			}else if (type == 1) {
				contentText = Utils.getStrShowSize(fileName);
				tickerText = getString(R.string.notificationTitle)+"---"+contentText;
				titleText = getString(R.string.app_name)+"---"+getString(R.string.notificationTitle);
			}else if (type == 2) {
				tickerText = getString(R.string.UpdataItemFinish);
				titleText = getString(R.string.app_name)+getString(R.string.UpdataItemFinish);
				contentText = getString(R.string.UpdataFinishTell);
			}else {
				return;
			}
			mBuilder.setOnlyAlertOnce(false).setTicker(tickerText)
		    .setSmallIcon(R.drawable.icon) .setWhen(System.currentTimeMillis())
		    .setContentTitle(titleText)
		    .setContentText(contentText)
		    .setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true);
			// 根据下载的文件名来跳转到相应的地方
			String tmp = fullname == null ? "" : fullname.toLowerCase();
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (tmp.endsWith(".rf4")) {	
				intent.putExtra("filePath", fullname);
				intent.putExtra("type", "file");
				intent.setClassName("com.dralatro.wuwerilitiphone",
						"com.dralatro.wuwerilitiphone.activity.FiveDimesion");
			} else if (tmp.endsWith(".sty")) {
				intent.setClassName("com.dralatro.Q.StoryEden", "com.dralatro.Q.StoryEden.viewpagerwidgt.ViewPagerActivity");
				intent.putExtra("file", fullname);
				intent.putExtra("isStudyManagerOpen", true);
			} else if (tmp.endsWith(".rmvb")
					|| tmp.endsWith(".mp4")) {
				intent.setClassName("com.dralatro.movie", "com.dralatro.movie.MovieActivity");
				intent.putExtra("path", "medialist://" + fullname);
			} else if (tmp.endsWith(".ptd")) {
				// number is 0 or 1 for the two known layer names and -1 otherwise; the target is
				// whichever of two packages is installed, checked in order. Calls from
				// onTaskFinish always pass a non-null layer.
				int number = -1;
				if (layer.equals("语文全解")) {
					number = 0;
				} else if (layer.equals("数学全解")) {
					number = 1;
				}
				if (checkPackage("com.dralatro.tutor")) {
					intent.setClassName("com.dralatro.tutor","com.dralatro.tutor.activity.MainActivity");
				} else if (checkPackage("com.dralatro.tutor.phone")) {
					intent.setClassName("com.dralatro.tutor.phone",
							"com.dralatro.tutor.phone.activity.MainActivity");
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("number", number);
			} else if (tmp.endsWith(".exa")
					|| tmp.endsWith(".mxd")) {
				intent.setAction("android.intent.action.HGDataDisplay");
				intent.putExtra("fileName", "/" + fullname);
			} 
			else if(tmp.endsWith(".dlg")){
				intent.setClassName("com.dralatro.oraltraining",
						"com.dralatro.oraltraining.FileListActivity");
				intent.setAction(Intent.ACTION_VIEW);
				File filename = new File(fullname);
				intent.setData(Uri.fromFile(filename));
			}
			else if(tmp.endsWith(".pdt") || tmp.endsWith(".rf1"))
			{
				intent.setAction("android.intent.action.VIEW");            			
    			intent.putExtra("enterFrom", true);
    			intent.putExtra("filename", fullname);	
    			ComponentName comp = new ComponentName("com.dralatro.AnimEduc", "com.dralatro.AnimEduc.AnimEducActivity");
	            intent.setComponent(comp);
			}
			else if(tmp.endsWith(".prd") || tmp.endsWith(".ftm"))
			{
				// In landscape no notification is posted for these files.
				if (Utils.getOrientionIsLandscape(context)) return;
				intent.putExtra("path", fullname);
				ComponentName comp = null;
				if (checkPackage("com.dralatro.ftmlus")) {
					comp = new ComponentName("com.dralatro.ftmlus",
							"com.dralatro.ftmlus.LusActivity");
				} else if (checkPackage("com.dralatro.ftmlus.phone")) {
					comp = new ComponentName("com.dralatro.ftmlus.phone",
							"com.dralatro.ftmlus.LusActivity");
				}
				intent.setComponent(comp);
			}
			else if (tmp.endsWith(".bin")) {
				// This broadcast is sent before the orientation check, so it goes out even when
				// landscape ends the method.
				Intent sdintent = new Intent("android.intent.action.BOOKCASE_RESTART");
				context.sendBroadcast(sdintent);
				if (Utils.getOrientionIsLandscape(context)) return;
				intent.putExtra("path", fullname);
				ComponentName comp = new ComponentName("com.dralatro.elabin", "com.dralatro.elabin.activity.MainActivity");
				intent.setComponent(comp);
			}
			else if(tmp.endsWith(".dlg")){
				intent.setClassName("com.dralatro.oralexc",
						"android.app.NativeActivity");
				intent.putExtra("file", fullname);
			} 
			else if(tmp.endsWith(".txt") || tmp.endsWith(".umd")){
				intent.setClassName("com.dralatro.ebook" ,
						"android.app.NativeActivity");
				intent.putExtra("file", fullname);
			} 

			else if (tmp.endsWith(".fte")) {
				intent.setClassName("com.dralatro.train",
						"com.dralatro.train.Hooker");
				intent.putExtra("type", "exercise");
				intent.putExtra("file", fullname);
			} else if (tmp.endsWith(".fta")) {
				intent.setClassName("com.dralatro.train",
						"com.dralatro.train.Hooker");
				intent.putExtra("type", "exam");
				intent.putExtra("file", fullname);
			} else if (tmp.endsWith(".ftl")) {
				intent.setClassName("com.dralatro.train",
						"com.dralatro.train.Hooker");
				intent.putExtra("type", "study");
				intent.putExtra("file", fullname);
			}else if(tmp.endsWith(".bjxs")){
				intent.setClassName("com.dralatro.F.bjlearnpoems", 
						"com.dralatro.F.bjlearnpoems.BJLearnPoemsActivity");
				intent.putExtra("filePath", fullname);
				intent.putExtra("fromFile", "fromFile");
			}
			// FLAG_UPDATE_CURRENT lets a later notification for the same id replace the extras of
			// the earlier PendingIntent.
			final PendingIntent pIntent = PendingIntent.getActivity(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pIntent);
		    mBuilder.setAutoCancel(true);
		    mNotificationManager.notify(id , mBuilder.build());
		} catch (Exception e) {
			LogHelper.e("addNotifi", ""+e.toString());
		}
	}

	/**
	 * On a finished catalogue download with an update, DEALWITHDB is announced and the file is
	 * transferred on an executor thread: success persists NEEDUPDATE, stores the new version with
	 * the current time, broadcasts the update notice and announces NEEDUPDATE; failure deletes the
	 * file and announces DOWNLOADFAIL. Without an update, CHECKSUCCESS is persisted, DOWNLOADFAIL
	 * is announced, and the update time is refreshed only when the reported version equals the
	 * stored one.
	 */
	private void setVersionComplate() {

		serviceVersionHelp.setOnCompleteListener(new DownloadVersionInfo.DownloadComplete() {

			@Override
			public void onComplete(boolean needUpdate,final String path,final String newVersion) {
				if (needUpdate) {
					updateCheckInfoBack(UPDATE_STATE_DEALWITHDB);
					Utils.getExecutor().execute(new Runnable() {

						@Override
						public void run() {
							if (helper != null && helper.downLoadDatTrans(path)) {
								writeUpdateState(UPDATE_STATE_NEEDUPDATE);
								writeNewVal(newVersion, System.currentTimeMillis());
								sendMessToMainUi(true);
								updateCheckInfoBack(UPDATE_STATE_NEEDUPDATE);
							}
							else {
								File dbFile = new File(path);
								if (dbFile != null && dbFile.exists())
									dbFile.delete();
								updateCheckInfoBack(UPDATE_STATE_CKINFO_DOWNLOADFAIL);
							}
						}
					});
				} else {
					writeUpdateState(UPDATE_STATE_CHECKSUCCESS);
					updateCheckInfoBack(UPDATE_STATE_CKINFO_DOWNLOADFAIL);
					if (newVersion.equalsIgnoreCase((getCurVersion()))) {
						writeNewVal(newVersion, System.currentTimeMillis());
					}
				}
			}

			@Override
			public void downloadPro(String newVersion,int curPro,int maxPro) {
				if (dataUpdateListener != null) {
					dataUpdateListener.updateDownloadProgress(newVersion,curPro,maxPro);
				}
			}

			@Override
			public void downloadSuccess() {
				updateCheckInfoBack(UPDATE_STATE_DEALWITHDB);
			}
		});
		
	}
	
	/**
	 * Broadcasts a JSON notice with the type and package; when isShow is true it adds the class to
	 * open, the title, the text and the fixed user data string, plus the icon bitmap as an extra.
	 * false sends only the two base fields, which dbUpDataFinish_binder and getIsNeedUpDate use.
	 */
	private void sendMessToMainUi(boolean isShow) {
	   String mydata = "My data String";
	   Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_icon); 
	   JSONObject json = new JSONObject();
	   try {
		   json.put("type", isShow); 
		   json.put("package", getPackageName());
		   if (isShow) {
			   String titleText = getString(R.string.app_name)+getString(R.string.haveUpdataItem);
			   String contentText = getString(R.string.UpdataItemTell);
			   json.put("class", MainActivity.class.getName());
			   json.put("title", titleText);
			   json.put("content", contentText);
			   json.put("tutoruserdata", mydata);
		   }
	   } catch (Exception e) {		   
		   e.printStackTrace();
	   }
	   Intent intent = new Intent("com.dralatro.tutor.action.TUTOR_UPDATA");
	   intent.putExtra("tutor", json.toString());
	   if (isShow) {
		   intent.putExtra("bitmap", bmp);
	   }
	   sendBroadcast(intent);
	}

	
	/**
	 * Created with the service itself, so it is bound to the main thread's looper and the pool's
	 * messages are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESUME_TASK:
				if (downloadPool != null)
				downloadPool.resumeItem(msg.arg1);
				break;
			case MSG_SHOW_MOBILE:
				Toast.makeText(context,
						"WIFI网络已断开，暂停全部下载",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_SHOW_TOAST:
				// obj must hold the text to show.
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	/**
	 * Turns pool callbacks into notifications, broadcasts to bound clients and catalogue clean-up.
	 */
	class DownloadListener implements DownloadPool.IDownloadListener {
		/**
		 * Time at which the latest task started.
		 */
		long taskTime = 0;
		@Override
		public void onTaskFinish(final String url, final String saveDir,
								 final String fileName, final int refId, String layer) {
			mNotificationManager.cancel(refId);
			if ((url == null && saveDir == null && fileName == null))// 通知更新UI
				sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 400, null, refId, -1);
			else {
				if (layer == null) layer = "其他";
				String fullName = saveDir + "/" + fileName;
				sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0, null, refId,
						4);
				StudyManagerCommon.sendMessageToFlashOthers(context, url,
						"upDate", layer, fullName, false);
				addNotification(fileName, 1, layer, refId, fullName);
				if (refId >= 2000000000 && refId < 2147483640) {
					helper.deleteTaskDownloaded(refId);
				}
			}
		}

		@Override
		public void showMessage(String msg) {
			showToast(msg);
		}

		@Override
		public void onStateChanged(int uid, int status) {
			// Paused, waiting, pending and write-error states remove the progress notification. On
			// a write error, the partial file is deleted through the pool; if that fails, the task
			// itself is deleted and clients are told the download was cancelled.
			if (status == STATUS_TASK_START){
				taskTime = System.currentTimeMillis();
			}else if (status == DbHelper.STATUS_DOWNLOAD_PAUSED ||
					status == DbHelper.STATUS_WAITNETWORK || 
					status == DbHelper.STATUS_DOWNLOAD_PENDING || status == DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE) {
				mNotificationManager.cancel(uid);
				if (status == DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE){
					if (downloadPool.deleteDownloadingFile(uid)) {
						sendMessageToActivity(MainActivity.MSG_DOWNLOAD_REFRESH, 0, getString(R.string.Resource_flash),
								uid, -1);
						mNotificationManager.cancel(uid);
					}else {
						helper.deleteTask(uid, true);
						sendMessageToActivity(MainActivity.MSG_DOWNLOAD_REFRESH, 0, "取消下载",
								uid, -1);
						sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0 , "取消下载",
								uid, -1);
					}
				}
			}
		}

		/**
		 * Passes the skip state to bound clients as msgId2, with the item id as msgId1.
		 */
		public void stateChangedForSkip(int uid, int status) {
			sendMessageToActivity(MainActivity.MSG_FLASH_SKIPDOWNLOADSTATE, 0, null, uid,
					status);
		}

		@Override
		public void setWakeLock() {
			setWakeLockState();
		}

		@Override
		public void updatePro() {
			// Both ids are 0 rather than -1, so both are sent as extras.
			sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0, null, 0, 0);
		}

		@Override
		public void onTaskContinue(int id, String filename, int progress, String subject) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					StudyService.this);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				mBuilder.setOnlyAlertOnce(false).setTicker("课件下载")
				.setContentTitle(filename).setShowWhen(false)
				.setContentText("已下载" + progress + "%")
				.setProgress(100, progress, false);
				if(subject.equals("语文"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon01);
				}
				else if (subject.equals("数学"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon02);
				}
				else if (subject.equals("英语"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon03);
				}
				else if (subject.equals("政治"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon04);
				}
				else if (subject.equals("物理"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon05);
				}
				else if (subject.equals("化学"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon06);
				}
				else if (subject.equals("历史"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon07);
				}
				else if (subject.equals("地理"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon08);
				}
				else if (subject.equals("生物"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon09);
				}
				else if (subject.equals("科学"))
				{
					mBuilder.setSmallIcon(R.drawable.bookicon10);
				}
				else
				{
					mBuilder.setSmallIcon(R.drawable.bookicon11);
				}

				final Intent intent = new Intent(context, DownloadListActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pIntent);
				mBuilder.setOngoing(true);
				mBuilder.setAutoCancel(false);
				if (progress >0 && progress <100){
					mNotificationManager.notify(id, mBuilder.build());
				}
			}
				else {
				mBuilder.setOnlyAlertOnce(false).setTicker("课件下载")
						.setShowWhen(false);
				mBuilder.setSmallIcon(R.drawable.bookicon01);
				RemoteViews mviews = new RemoteViews(getPackageName(), R.layout.notification_view);
				mviews.setTextViewText(R.id.notificationTitle, filename);
				mviews.setProgressBar(R.id.notificationProgress, 100, progress, false);
				mviews.setTextViewText(R.id.notificationPercent, "已下载" + progress + "%");
				if (subject.equals("语文")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon01);
				} else if (subject.equals("数学")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon02);
				} else if (subject.equals("英语")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon03);
				} else if (subject.equals("政治")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon04);
				} else if (subject.equals("物理")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon05);
				} else if (subject.equals("化学")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon06);
				} else if (subject.equals("历史")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon07);
				} else if (subject.equals("地理")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon08);
				} else if (subject.equals("生物")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon09);
				} else if (subject.equals("科学")) {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon10);
				} else {
					mviews.setImageViewResource(R.id.notificationIcon, R.drawable.bookicon11);
				}

				mBuilder.setContent(mviews);

				final Intent intent = new Intent(context, DownloadListActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pIntent);
				mBuilder.setOngoing(true);
				mBuilder.setAutoCancel(false);
				if (progress >0 && progress <100){
					mNotificationManager.notify(id, mBuilder.build());
				}
			}
		}

		@Override
		public void deleteNotify(int id) {
			mNotificationManager.cancel(id);
		}

	}

	
	/**
	 * Screen and connectivity broadcasts drive the wake lock and pool switches; any other action
	 * is a request, told apart by its flag extra, then the dialogClose extra, then handled as a
	 * generic request.
	 */
	public class StuSerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				isScreenOn = true;
				setWakeLockState();
			}else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				isScreenOn = false;
				setWakeLockState();
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) { 
				checkWifiState();
			} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
			} else {
				String flag = intent.getStringExtra("flag");
				if (flag != null) {
					if (flag.equals("colseactivity")) {
						sendMessageToActivity(MainActivity.MSG_FINISH, 0, null, -1, -1);
					}else if (flag.equals("getdownloadstatus")) {
						// Answered at once when the catalogue is open; otherwise runStoredRequest
						// answers it later.
						getStateBookId = intent.getStringExtra("bookId");
						if (helper != null) getDownloadStateByBookId();
					}else if (flag.equals("downloadnativeFile")) {
						if (intent.getIntExtra("resId", -1) != -1) {
							// Queued directly when the helper exists, otherwise stored for
							// runStoredRequest.
							if (helper != null) addDownloadFileId(intent.getIntExtra("resId", -1));
							else downloadResId = intent.getIntExtra("resId", -1);
						} else if (intent.getStringExtra("bookId") != null) {
							downloadBookId = intent.getStringExtra("bookId");
							// The book id path runs at once; without a helper it reports result 1.
							downloadFileByBookId();
						}
					}else if (flag.equals("getbookname") || flag.equals("getresources")) {
						// Takes the same parameters as onStart and replies immediately.
						initGetReData();
						//取出数据
						Bundle bundle = intent.getExtras();
						getReFlag =bundle.getString("flag");
						getReLayer =bundle.getString("layer");
						getReSubject =bundle.getString("subject");
						getReGrade =bundle.getString("grade");
						getRePubCompany =bundle.getString("pubCompany");
						getReBookName =bundle.getString("bookName");
						getReCount = bundle.getInt("count");
						sendResource();
					}
				} else if (intent.getBooleanExtra("dialogClose", false)) {
					sendMessageToActivity(MainActivity.MSG_DISMISS_BOOKMESSAGEDIALOG, 0, null, -1, -1);
					sendMessageToActivity(MainActivity.MSG_DISMISSOPENDIALOG, 0, null, -1, -1);
				}else {
					// Remembers where to reply, then checks in order: a catalogue update in
					// progress (reply 8 plus a toast), catalogue not open (reply 9), then the
					// filename. One fixed filename dismisses the book dialog and refreshes the
					// navigation list; any other filename gets reply 9 only when there is no
					// network.
					intentName = intent.getStringExtra("intentname");
					receiveFilename = intent.getStringExtra("filename");
					if (getUpdateState()==UPDATE_STATE_UPDATEING){
						sendMessageToOther(8, getString(R.string.DbUpdatingDownloadlater));
						showToast(getString(R.string.DbUpdatingDownloadlater));
					}else if (!isGetDbHelper ) {
						sendMessageToOther(9, getString(R.string.Resource_serviceGetDataError));
					} else if (receiveFilename != null) {
						if (receiveFilename.equals("个人中心")) {
							sendMessageToActivity(MainActivity.MSG_DISMISS_BOOKMESSAGEDIALOG, 200, null, 1, -1);
							sendMessageToActivity(MainActivity.MSG_UPDATE_RECOMMEND_NAVIGATION_LIST, 400, null, -1, -1);
						} else if (!getNetWorkStatus()) {
							sendMessageToOther(9, getString(R.string.netFailNoDownload));
						}
					}
				}
			}
		}
	}
												 

	/**
	 * Replies on a fixed action with Base64 JSON: getbookname sends the layer and recommended book
	 * names; getresources sends matching resources with their save path and state. Base64.DEFAULT
	 * inserts line breaks, so receivers must decode with Base64. The parameters are cleared at the
	 * end whichever flag was set.
	 */
	private void sendResource() {
		if (helper == null) stopSelf();
		if (getReFlag.equals("getbookname")) {
			Intent intent =new Intent("com.rb.studymanager.action.SENDMESSAGE");
			intent.putExtra("flag", "getbookname");
			JSONObject js = new JSONObject();
			List<String> datas = getRecommendItem(getReLayer, getReCount);
			try {
				js.put("layer", getReLayer);
				JSONArray array = new JSONArray();
				for (int i = 0; i < datas.size(); i++) {
					JSONObject jsTmp = new JSONObject();
					jsTmp.put("name", datas.get(i));
					array.put(jsTmp);
				}
				js.put("bookNames", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String encoded = js.toString();
			encoded = Base64.encodeToString(encoded.getBytes(), Base64.DEFAULT);
			intent.putExtra("bookNames", encoded);
			sendBroadcast(intent);
		} else if (getReFlag.equals("getresources")) {
			Intent intent = new Intent("com.rb.studymanager.action.SENDMESSAGE");
			intent.putExtra("flag", "getresources");
			JSONObject js = new JSONObject();
			List<String> effMes = new ArrayList<String>();
			StringBuffer buffer = new StringBuffer(200);
			// Each non-null parameter adds one clause and one argument in the same order; for
			// example a layer and a subject give "layer1 = ? and Subject = ? and " with arguments
			// [layer, subject].
			if (getReLayer != null) {
				buffer.append("layer1 = ? and ");
				effMes.add(getReLayer);
			}
			if (getReSubject != null) {
				buffer.append("Subject = ? and ");
				effMes.add(getReSubject);
			}
			if (getReGrade != null) {
				buffer.append("ClassId = ? and ");
				effMes.add(getReGrade);
			}
			if (getRePubCompany != null) {
				buffer.append("PubCompany = ? and ");
				effMes.add(getRePubCompany);
			}
			if (getReBookName != null) {
				buffer.append("BookName = ? and ");
				effMes.add(getReBookName);
			}
			// Drops the trailing "and "; with no parameters the clause stays empty.
			if (buffer.lastIndexOf("and") > 0) {
				buffer.delete(buffer.lastIndexOf("and"), buffer.length());
			}
			if (helper == null) return;
			List<Resource> idResources = helper.findResources(buffer.toString(),
					effMes.toArray(new String[effMes.size()]), 0, getReCount);
			// All unfinished and finished tasks are loaded once and matched to each resource by id
			// below.
			List<DownloadingItemForUI> unFinishItem = helper.findUnFinishedTasksForUI(null);
			List<DownItem> finishItem = helper.findDownloadedTasks(null);
			try {
				js.put("layer", getReLayer);
				JSONArray array = new JSONArray();
				for (int i = 0; i < idResources.size(); i++) {
					// A positive count caps the entries; 0 or -1 leaves the list as returned by
					// the helper.
					if (getReCount > 0) {
						if (i >= getReCount) break;
					}
					JSONObject jsTmp =new JSONObject();
					jsTmp.put("bookName", idResources.get(i).getBookName());
					jsTmp.put("ClassId", idResources.get(i).getClassId());
					jsTmp.put("teacher", idResources.get(i).getTeacher());
					jsTmp.put("resId", idResources.get(i).getID());
					jsTmp.put("fileName", idResources.get(i).getLocalSaveUrl()+"/"
					+idResources.get(i).getFileName());
					jsTmp.put("pubInfo", idResources.get(i).getPubInfo());
					// -1 means no task; a finished task overrides an unfinished one because it is
					// checked second.
					int status = -1;
					String savePath = idResources.get(i).getLocalSaveUrl() + "/" +
							StudyManagerCommon.getFilename(idResources.get(i).getLayer1(),
									idResources.get(i).getBookName(),idResources.get(i).getFileName(),
									idResources.get(i).getPubCompany(),idResources.get(i).getPubInfo());
					for (int j = 0; j < unFinishItem.size(); j++) {
						if (unFinishItem.get(j).refResId == idResources.get(i).getID()) {
							status = unFinishItem.get(j).status;
							savePath = unFinishItem.get(j).getFullName();
							Log.e("unFinishItem","savePath:"+savePath+"---status:"+status);
							break;
						}
					}
					for (int j = 0; j < finishItem.size(); j++) {
						if (finishItem.get(j).refId == idResources.get(i).getID()) {
							status = finishItem.get(j).status;
							savePath = finishItem.get(j).getFullName();
							Log.e("finishItem","savePath:"+savePath+"---status:"+status);
							break;
						}
					}
					jsTmp.put("savePath", savePath);
					jsTmp.put("status", status);
					array.put(jsTmp);
				}
				js.put("resources", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}   
			String encoded = js.toString();
			encoded = Base64.encodeToString(encoded.getBytes(), Base64.DEFAULT);
			intent.putExtra("resources", encoded);
			sendBroadcast(intent);
		}
		// Clears the request so runStoredRequest will not answer it again.
		initGetReData();
	}
	
	private void initGetReData() {
		getReFlag = null;
		getReLayer = null;
		getReSubject = null;
		getReGrade = null;
		getRePubCompany = null;
		getReCount = -1;
		getReBookName = null;
	}

	/**
	 * Result codes: 1 when the book is the one being queued by book id; -1 when it is not in the
	 * catalogue; 0 when it is but has no task. With a task, the first row by id gives 2 for status
	 * 3 or 9, 3 for 4, 11 or 12, and 1 for any other status.
	 */
	private void getDownloadStateByBookId() {
		int result = -100, resId;
		if (downloadBookId != null && getStateBookId != null
				&& getStateBookId.equalsIgnoreCase(downloadBookId)) {
			result = 1;
		} else {
			resId = helper.getResIdByBookId(getStateBookId);
			Log.e("", "getStateBookId:" + getStateBookId+"--------resId:"+resId);
			if (resId == -1) {
				result = -1;
			} else {
				result = 0;
				List<DownItem> items = helper.queryDownload(
						"refId=?", "id asc ",
						new String[] { String.valueOf(resId) });
				if (items.size() > 0) {
					switch (items.get(0).status) {
					case 3:
					case 9:
						result = 2;
						break;
					case 4:
					case 11:
					case 12:
						result = 3;
						break;
					default:
						result = 1;
						break;
					}
				}
			}
		}
		StudyManagerCommon.sendMessageToFlashOthers(context,
				"getstatebybookid", getStateBookId, -1, result);
		getStateBookId = null;
	}

	/**
	 * Gives bound clients direct calls into the service; each method runs on the caller's thread.
	 */
	public class StuManBinder extends Binder {

		public boolean isGetDbHelper_binder() {
			return isGetDbHelper;
		}

		public DbHelper getDbHelper_binder() {
			return helper;
		}
		
		public void downloadFileById_binder(int refId) {
			addDownloadFileId(refId); 
		}
		public DownloadPool getDownloadPool_binder() {
			return downloadPool;
		}

		public void writeNewVal_binder(String newVersion, long time) {
			writeNewVal(newVersion, time);
		}

		public String getCurVersion_binder() {
			return getCurVersion();
		}

		public void writeOldVal_binder(String oldVersion) {
			writeOldVal(oldVersion);
		}
		
		public String getOldVal_binder() {
			return getOldVal();
		}
		
		public void dbUpDataFinish_binder() {
			sendMessToMainUi(false);
			addNotification(null, 2, null, -1, null);
		} 
		
		public List<Integer> getDownloadAnalysisList_binder() {
			// Returns the queue itself, not a copy.
			return downloadFileList;
		}

		public boolean isCreatFile_binder() { 
			return isCreatFile;
		}

		/**
		 * Reports whether downThread is running and sets its priority: normal when highPrioty is
		 * true, lowest otherwise.
		 */
		public boolean isThreadAlive_binder(boolean highPrioty) {
			if (downThread != null && downThread.isAlive()) {
				if (highPrioty) downThread.setPriority(Thread.NORM_PRIORITY);
				else downThread.setPriority(Thread.MIN_PRIORITY);
				return true;
			}
			return false;
		}

		/**
		 * Releases the pool and helper without touching isGetDbHelper; helperReInit_binder then
		 * builds both again.
		 */
		public void helperRecycle_binder() {
			if (downloadPool != null) {
				downloadPool.removeDownloadListener(listener);
				downloadPool = null;
			}
			if (helper != null) {
				helper.recycle();
				helper = null;
			}
		}

		public boolean helperReInit_binder() {
			return helperReInit(false);
		}

		/**
		 * True, with a toast, when the analysis queue is full.
		 */
		public boolean isDownloadFile_binder() {
			if (downloadFileList.size() >= maxDownloadList) {
				showToast(getString(R.string.Resource_Analysis_Max));
				return true;
			}
			return false;
		}
		
		public boolean dbHelperUnerrorTest_binder() {
			return dbHelperUnerrorTest();
		}
		
		/**
		 * With a listener, the persisted state is announced on an executor thread: a ready update
		 * as NEEDUPDATE, CHECKSUCCESS as is, DOWNLOADDB as DOWNLOADDBINS when the version helper
		 * exists (or a restarted download when not), and NONE runs a full check. A null listener
		 * only clears the current one.
		 */
		public void checkUpDateBySelf_binder(DataUpdateListener listener) {
			dataUpdateListener = listener;
			if (listener != null) {
			 	Utils.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						if (getIsNeedUpDate()) {
						 	updateCheckInfoBack(UPDATE_STATE_NEEDUPDATE);
						}else if (getUpdateState() == UPDATE_STATE_CHECKSUCCESS) {
							updateCheckInfoBack(UPDATE_STATE_CHECKSUCCESS);
						}else if (getUpdateState() == UPDATE_STATE_DOWNLOADDB) {
							if (serviceVersionHelp != null) {
								updateCheckInfoBack(UPDATE_STATE_DOWNLOADDBINS);
							} else {
								startDawnloadDb();
							}
						} else if (getUpdateState() == UPDATE_STATE_NONE) {
							checkUpDate();
						}
					}
				});
			} 
		}
		
		public void startDawnloadDb_binder(DataUpdateListener listener) {
			dataUpdateListener = listener;
			startDawnloadDb();
		}
		
		public void writeDateUsageMode_binder(boolean isOpen) {
			writeDateUsageMode(isOpen);
			checkWifiState();
		}
		
		public boolean getDateUsageMode_binder() {
			return getDateUsageMode();
		} 
		
		public void writeUpdateState_binder(int state) {
			writeUpdateState(state);
		}
		
		public int getUpdateState_binder() {
			return getUpdateState();
		}

	}

	/**
	 * Receives update state codes and catalogue download progress.
	 */
	public interface DataUpdateListener {
		void updateCheckInfo(int msgId);
		void updateDownloadProgress(String newVersion,int curPro,int maxPro);
	}

	/**
	 * @param layer
	 *            库标志
	 * @param count
	 *            最多返回的数量
	 * @return 推荐的书名列表
	 */
	private List<String> getRecommendItem(String layer, int count) {
		if (helper != null) {
			List<Resource> dataRecommend = new ArrayList<Resource>();
			String user = Encryption.jiemiTest(); // key=value 形式的用户信息
			List<String> userMessage = new ArrayList<String>(40);// 用户信息
			userMessage.add(layer);
			List<String> datas = new ArrayList<String>();
			String grade = "000";
			if (user != null) {
				int layerSize = userMessage.size();
				int gradeSize = 0;
				String[] newstr = user.replace("=\n", "=0\n").replace("\n", "=").split("=");
				for (int nstr = 0; nstr < newstr.length / 2; nstr++) {
					if (newstr[nstr * 2].equals("grade")) {
						grade = newstr[nstr * 2 + 1];
						userMessage.add(ChangeIdToString
								.switchGradeSearch(grade));
						gradeSize = userMessage.size() - layerSize;
					} else if (ChangeIdToString
							.isSubject(newstr[nstr * 2])) {
						if (!newstr[nstr * 2 + 1].equals("0")) {
							userMessage.add(ChangeIdToString
									.subjectSwitch(newstr[nstr * 2]));
							userMessage.add("%"
									+ ChangeIdToString
									.getPubCompanyById(newstr[nstr * 2 + 1]) + "%");
						}
					}
				}
				if (userMessage.size() != layerSize + gradeSize) {
					String[] userData = new String[userMessage.size()];
					userData = userMessage.toArray(userData);
					String userLayer = helper.RecomGetLayer(layerSize,
							gradeSize,
							(userMessage.size() - (layerSize + gradeSize)) / 2);
					dataRecommend = helper.findResources(userLayer, userData, 0, count);
				}
			}
			if (grade.equals("000"))
				grade = null;
			else
				grade = ChangeIdToString
						.switchGradeSearch(grade);
			List<String> linkHistory = new ArrayList<String>();
			if (dataRecommend == null || dataRecommend.size() <= 0) {
				linkHistory.add(layer);
				linkHistory.add("*");
				if (grade != null)
					linkHistory.add(grade);
				else
					linkHistory.add("*");
				linkHistory.add("*");
				dataRecommend = helper.getResourceByLinks(linkHistory, 0, count);
			}
			if (dataRecommend == null || dataRecommend.size() <= 0) {
				linkHistory.remove(grade);
				linkHistory.add(2, "*");
				dataRecommend = helper.getResourceByLinks(linkHistory, 0, count);
			}
			for (int i = 0; i < dataRecommend.size(); i++) {
				datas.add(dataRecommend.get(i).getBookName());
				if (datas.size() >= count)
					break;
			}
			return datas;
		}
		return new ArrayList<String>();
	}

	/**
	 * A null or empty name counts as not installed; GET_UNINSTALLED_PACKAGES lets packages
	 * uninstalled with their data kept still count as present.
	 */
	public boolean checkPackage(String packageName) {
		if (packageName == null || "".equals(packageName)) return false;
		try {
			getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
