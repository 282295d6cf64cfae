/*
 * Queues file downloads, runs at most MAX_TASK of them at a time, and splits each one into
 * byte-range blocks that DownloadThread runnables fetch on the shared executor. A polling loop
 * started by the constructor wakes every 100 ms. About once a second it reads unfinished rows from
 * DbHelper to compute speed and percent progress for listeners. On each wake it moves the head of
 * taskQueue into tasks when no pause is running, the network is up and external storage is
 * mounted. DownloadTask writes the row and creates the file, checks the server size, stores block
 * positions in the database, and on completion verifies length, renames and may decompress the
 * file. State changes go to the database first and then to IDownloadListener callbacks; taskQueue
 * and tasks are guarded by locker, and the shared isPause flag halts both scheduling and block
 * reading while a pause, delete or retry runs.
 */
package com.dralatro.studydownloadmanager.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.MainActivity;
import com.dralatro.studydownloadmanager.controls.Decompression;
import com.dralatro.studydownloadmanager.controls.MachineLimit;
import com.dralatro.studydownloadmanager.controls.StudyManagerCommon;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.utils.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DownloadPool {
	public boolean isLLEnable() {
		return isLLEnable;
	}

	public void setLLEnable(boolean isLLEnable) {
		this.isLLEnable = isLLEnable;
	}

	public boolean isWifiEnable() {
		return isWifiEnable;
	}

	public void setWifiEnable(boolean isWifiEnable) {
		this.isWifiEnable = isWifiEnable;
	}

	/**
	 * Intent action of every broadcast sent by sendMessageToActivity.
	 */
	public final String STUMANACT_ACTION = "com.dralatro.eden.action.SENDMESSAGE";
	/**
	 * Makes the polling loop skip task scheduling on its first pass, so at least one 100 ms sleep
	 * passes before any task starts.
	 */
	private boolean isFirstIn = true;
	/**
	 * Shared pause flag: while true the scheduler starts no task and every DownloadThread sleeps
	 * in 10 ms steps instead of reading. Pause, delete and retry methods set it for their duration
	 * and clear it at the end.
	 */
	private boolean isPause = false;

	private static final String TAG = "DownloadPool";
	/**
	 * 最大同时下载任务数
	 */
	static final int MAX_TASK = 1;

	/**
	 * 任务队列，外部调用者增加一个新任务就是将任务添加到队列的尾部
	 */
	LinkedList<DownloadTask> taskQueue = new LinkedList<DownloadTask>();

	/**
	 * 任务运行列表，大小不能超过MAX_TASK
	 */
	private List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	/**
	 * Added to and removed from under listenerLock; most notifications also iterate it under that
	 * lock.
	 */
	private List<IDownloadListener> listeners = new ArrayList<IDownloadListener>();
	Object listenerLock = new Object();
	/**
	 * Guards taskQueue and tasks, and also the threads array of a task when one of its blocks is
	 * retried.
	 */
	Object locker = new Object();
	private final Handler mHandler;
	private final DbHelper dbHelper;
	private Context mContext;
	/**
	 * Set only by removeDownloadListener; it ends the polling loop and turns stopDownload into a
	 * no-op.
	 */
	private boolean stoped = false;

	/**
	 * Time of the last progress poll; the loop reads the database again only when more than 1000
	 * ms have passed.
	 */
	long tmpLastUpdateTime;

	/**
	 * The fields are assigned before the null check, which then throws IllegalArgumentException
	 * for a null DbHelper; otherwise the polling loop starts on the shared executor at minimum
	 * priority and runs until stoped is set.
	 */
	public DownloadPool(final Handler handler, DbHelper resourceHelper,
			Context context) {
		mHandler = handler;
		dbHelper = resourceHelper;
		mContext = context;
		if (resourceHelper == null) {
			throw new IllegalArgumentException("DbHelper can't be null.");
		}
		tmpLastUpdateTime = System.currentTimeMillis();
		Utils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				while (!stoped) {
					try {
						Thread.sleep(100);
					} catch (Exception e1) {

					}

					if (System.currentTimeMillis() - tmpLastUpdateTime > 1000) {
						tmpLastUpdateTime = System.currentTimeMillis();
						List<DownloadingItemForUI> list = DownloadPool.this.dbHelper
								.findUnFinishedTasksForUI("");
						if (list.size() > 0) {
							for (DownloadingItemForUI item : list) {
								if (item.status == DbHelper.STATUS_DOWNLOADING) {
									final File file = new File(item.savePath
											+ File.separator + item.getFileName()
											+ ".tmp");
									if (file.exists()) {

										// A different refResId resets the baseline to its current
										// downloaded count, so the first speed reported for it is
										// 0.
										if (currentId != item.refResId) {
											currentId = item.refResId;
											perSecSize = item.downloaded;
											currentSpeed = 0;
										}
										if (perSecSize <= 0) {
											perSecSize = item.downloaded;
										}
										// Bytes added since the previous poll, in KiB and clamped
										// at 0: perSecSize 1048576 and downloaded 1572864 give
										// 512.
										currentSpeed = (item.downloaded - perSecSize) / 1024;
										if (currentSpeed<0)
											currentSpeed = 0;
										perSecSize = item.downloaded;
										long len = item.downloaded;
										long all = item.total;

										// Percent done by integer division: 1572864 of 3145728
										// gives 50. lastProgress drops to a lower percent, as when
										// another task begins, and onTaskContinue fires only when
										// the percent rises above it, so an unchanged percent
										// sends nothing.
										int number = (int) ((100 * len) / all);
										if (lastProgress > number) {
											lastProgress = number;
										}
										if (number - lastProgress > 0) {
											lastProgress = number;
											if (listeners != null) {
												synchronized (listenerLock) {
													for (IDownloadListener tmp : listeners) {
														if (tmp != null) {
															tmp.onTaskContinue(
																	item.refResId,
																	item.oldFilename,
																	number,
																	item.Subject);

														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					if (isFirstIn) {
						isFirstIn = false;
						continue;
					}
					// Scheduling happens only while no pause is in progress, the active network is
					// available and fewer than MAX_TASK tasks run; checkthesdcard returning true
					// also holds the queue back.
					if (!isPause) {
						boolean isNetworkOk = checkNetworkState();
						if (!isNetworkOk) {
							continue;
						}
						if (tasks.size() < MAX_TASK && taskQueue.size() > 0) {
							boolean isCardMissing = checkthesdcard();
							if (!isCardMissing) {
								DownloadTask task;
								synchronized (locker) {
									// The head is taken under locker because the public methods
									// change the queue too; a null means the queue was emptied
									// after the size check.
									task = taskQueue.poll();
								}
								if (task == null) {
									isPause = false;
									continue;
								}
								synchronized (locker) {
									// The task joins tasks before startDownload, so isExist and
									// removeTaskFromQueueAndList already find it while it starts.
									tasks.add(task);
									isPause = false;
								}
								// On a failed start the task is paused and its notification
								// removed. When isLLEnable is false and isWifiEnable is true,
								// MSG_RESUME_TASK with the task id follows after one second.
								boolean isStart = task.startDownload();
								if (isStart) {
									onTaskStart(task);
								} else {
									pauseItem(task.refResId);
									for (IDownloadListener tmp : listeners) {
										if (tmp != null) {
											tmp.deleteNotify(task.refResId);
										}
									}
									if (!isLLEnable() && isWifiEnable()) {
										Message msg = new Message();
										msg.what = StudyService.MSG_RESUME_TASK;
										msg.arg1 = task.refResId;
										mHandler.sendMessageDelayed(msg, 1000);

									}
								}
							}
						}
					}

				}
			}
		});
	}

	/**
	 * KiB gained during the last polling interval of roughly one second, as computed by the
	 * polling loop.
	 */
	public long getCurrentSpeed() {
		return currentSpeed;
	}

	public void setCurrentSpeed(int currentSpeed) {
		this.currentSpeed = currentSpeed;
	}

	/**
	 * Downloaded byte count of currentId at the previous poll; the baseline for the speed figure
	 * and the value getPersSize returns.
	 */
	long perSecSize = 0;
	/**
	 * Last percent sent through onTaskContinue.
	 */
	int lastProgress = 0;
	/**
	 * refResId whose speed is currently tracked.
	 */
	int currentId = 0;
	long currentSpeed = 0;
	/**
	 * Read through isLLEnable() and isWifiEnable(): when the first is false and the second true, a
	 * task whose start fails or whose block exhausts its retries gets MSG_RESUME_TASK sent to the
	 * handler one second later.
	 */
	public boolean isLLEnable = false;
	public boolean isWifiEnable = false;

	/**
	 * Length of the file in bytes, or 0 when it does not exist; the size and path are also printed
	 * to standard output.
	 */
	private static long getFileSize(File file) throws Exception {
		long size = 0;
		if (file.exists()) {
			size = file.length();
			System.out.println("filesize = " + size + "_path = "
					+ file.getAbsolutePath());
		}
		return size;
	}

	/**
	 * true while any task is running or queued; checkTask returns the opposite.
	 */
	public boolean getTaskState() {
		int downloadsize = tasks.size();
		int queuesize = taskQueue.size();
		if (downloadsize > 0 || queuesize > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calls setWakeLock on every listener; invoked after the queue or running list changes.
	 */
	private void changeWakeLockState() {
		if (listeners != null) {
			synchronized (listenerLock) {
				for (IDownloadListener tmp : listeners) {
					tmp.setWakeLock();
				}
			}
		}
	}

	public boolean isPause() {
		return isPause;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	/**
	 * Returns true when the external storage state is anything other than mounted, so true means
	 * the download target is unavailable.
	 */
	public static boolean checkthesdcard() {
		boolean isSdcardExit = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		return (!isSdcardExit);
	}

	/**
	 * 网络是否可用
	 */
	public boolean checkNetworkState() {
		// 得到网络连接信息
		ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
		// 去进行判断网络是否连接
		if (netInfo != null && netInfo.isAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the task from the queue, or stops it if running, then marks its row paused when it
	 * was not started, pending, downloading or waiting for network; a row in
	 * STATUS_WAITNETWORKING, a finished row or an error row keeps its state.
	 */
	public synchronized void pauseItem(int uid) {
		isPause = true;

		removeTaskFromQueueAndList(uid);

		int fileState = dbHelper.getTaskState(uid);
		if (fileState == DbHelper.STATUS_NOTSTART || fileState == DbHelper.STATUS_DOWNLOAD_PENDING || fileState == DbHelper.STATUS_DOWNLOADING
				|| fileState == DbHelper.STATUS_WAITNETWORK) {
			onTaskStateChanged(uid, DbHelper.STATUS_DOWNLOAD_PAUSED);
		}
		isPause = false;
	}

	/**
	 * Same removal as pauseItem but records the reason: a row not started or pending becomes
	 * STATUS_WAITNETWORK and a downloading one STATUS_WAITNETWORKING, the two states
	 * resumeWaitItem accepts.
	 */
	public synchronized void pauseDownLoadingItem(int uid) {
		isPause = true;
		removeTaskFromQueueAndList(uid);
		int fileState = dbHelper.getTaskState(uid);
		if (fileState == DbHelper.STATUS_NOTSTART || fileState == DbHelper.STATUS_DOWNLOAD_PENDING) {
			onTaskStateChanged(uid, DbHelper.STATUS_WAITNETWORK);
		} else if (fileState == DbHelper.STATUS_DOWNLOADING) {
			onTaskStateChanged(uid, DbHelper.STATUS_WAITNETWORKING);
		}
		isPause = false;
	}

	/**
	 * Puts a task back at the front of the queue so it is the next to start; rows pending,
	 * downloading or finished are left alone. The row is set to pending before the duplicate
	 * check, so a task already queued or running still has its row rewritten to pending.
	 */
	public synchronized void resumeItem(int uid) {
		if (dbHelper == null) {
			return;
		}

		int fileState = dbHelper.getTaskState(uid);

		if (fileState == DbHelper.STATUS_DOWNLOAD_PENDING || fileState == DbHelper.STATUS_DOWNLOAD_SUCCESS || fileState == DbHelper.STATUS_DOWNLOADING) {
			return;
		}

		DownItem item = dbHelper.findTask(uid);
		if (item != null) {
			onTaskStateChanged(uid, DbHelper.STATUS_DOWNLOAD_PENDING);

			synchronized (locker) {
				if (isExist(uid)) {
					item = null;
					return;
				}

				DownloadTask task = new DownloadTask(item);

				taskQueue.add(0, task);
				
				changeWakeLockState();
			}
		}
	}

	/**
	 * Resumes only rows parked by pauseDownLoadingItem, placing them at the queue front in the
	 * same way as resumeItem.
	 */
	public synchronized void resumeWaitItem(int uid) {
		if (dbHelper == null) {
			return;
		}

		int fileState = dbHelper.getTaskState(uid);

		if (fileState != DbHelper.STATUS_WAITNETWORK && fileState != DbHelper.STATUS_WAITNETWORKING) {
			return;
		}

		DownItem item = dbHelper.findTask(uid);
		if (item != null) {
			onTaskStateChanged(uid, DbHelper.STATUS_DOWNLOAD_PENDING);

			synchronized (locker) {
				if (isExist(uid)) {
					item = null;
					return;
				}

				DownloadTask task = new DownloadTask(item);
				taskQueue.add(0, task);
				changeWakeLockState();
			}
		}
	}

	/**
	 * With isLast true the task is appended and marked pending; with false it goes to the front
	 * and its row is marked downloading before it starts. Nothing happens when it is already
	 * queued or running; the check is repeated under locker because the first one runs outside
	 * that lock.
	 */
	public synchronized void moveItemToLast(int uid, boolean isLast) {

		if (isExist(uid)) {
			return;
		}

		DownItem item = dbHelper.findTask(uid);
		if (item != null) {
			if (isLast) {
				onTaskStateChanged(uid, DbHelper.STATUS_DOWNLOAD_PENDING);
			} else {
				onTaskStateChanged(uid, DbHelper.STATUS_DOWNLOADING);
			}

			synchronized (locker) {
				if (isExist(uid)) {
					item = null;
					return;
				}

				DownloadTask task = new DownloadTask(item);
				if (isLast) {
					taskQueue.add(task);
				} else {
					taskQueue.add(0, task);
				}
				changeWakeLockState();
			}
		}
	}

	/**
	 * Restarts a download from scratch. Path, preferred server and size come from the queued task,
	 * else the running one, else the database row; when found in none of them only the pause is
	 * cleared. If the recorded size exceeds the free space under saveDir a message is shown and
	 * nothing is queued; otherwise the task is fully deleted, re-added through addDownloadUrl,
	 * which reads the resource row again, and listeners get the new row state.
	 */
	public void retryDownload(int uid, String url) {
		isPause = true;
		String saveDir = "";
		String prefer = "";
		int refResid = 0;
		int fileSize = 0;
		boolean find = false;
		synchronized (locker) {
			for (int j = 0; j < taskQueue.size(); j++) {
				if (taskQueue.get(j).refResId == uid) {
					saveDir = taskQueue.get(j).saveDir;
					prefer = taskQueue.get(j).preferServer;
					refResid = taskQueue.get(j).refResId;
					fileSize = taskQueue.get(j).fileSize;
					find = true;
					break;
				}
			}
			if (!find) {
				for (DownloadTask tmpTask : tasks) {
					if (tmpTask.refResId == uid) {
						saveDir = tmpTask.saveDir;
						prefer = tmpTask.preferServer;
						refResid = tmpTask.refResId;
						fileSize = tmpTask.fileSize;
						find = true;
						break;
					}
				}
			}
		}
		if (!find) {
			DownItem item = dbHelper.findTask(uid);
			if (item == null) {
				isPause = false;
				return;
			}
			saveDir = item.savePath;
			prefer = item.preferSite;
			refResid = item.refId;
			fileSize = item.fileSize;
		}

		deleteFile(uid);
		long ll = StudyService.devicePath.checkAvailableSpaceBySavePath(saveDir);
		if (fileSize > ll) {
			showMessage("课件下载:空间不足，请检查剩余磁盘空间!!!");
			isPause = false;
		} else {
			deleteDownTask(uid);
			addDownloadUrl(url, saveDir, refResid, prefer);
			int fileState = dbHelper.getTaskState(uid);
			onTaskStateChanged(uid, fileState);
			isPause = false;
		}
	}

	/**
	 * Deletes only the file on disk; the database row and any queue entry stay.
	 */
	private void deleteFile(int downloadUid) {
		String localPath = null;
		DownItem deleteItem = dbHelper.findTask(downloadUid);
		if (deleteItem != null) {
			String tmp = Utils.formatFileName(deleteItem.getFileName());
			File fi = new File(deleteItem.savePath, tmp);
			localPath = fi.getAbsolutePath();
		}
		if (localPath != null) {

			File fi = new File(localPath);
			if (fi.exists()) {
				fi.delete();
				System.gc();
			}
		}
	}

	/**
	 * Matches refResId in both lists without taking locker itself; resumeItem, resumeWaitItem and
	 * moveItemToLast call it inside locker.
	 */
	private boolean isExist(int uid) {
		boolean isExist = false;
		for (int j = 0; j < taskQueue.size(); j++) {
			if (taskQueue.get(j).refResId == uid) {
				isExist = true;
				break;
			}
		}
		for (DownloadTask tmpTask : tasks) {
			if (tmpTask.refResId == uid) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	public void addDownloadListener(IDownloadListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<IDownloadListener>();
		}
		synchronized (listenerLock) {
			listeners.add(listener);
		}
	}

	/**
	 * Besides removing the listener, sets stoped, which ends the polling loop; nothing in this
	 * class sets it back.
	 */
	public void removeDownloadListener(IDownloadListener listener) {
		if (listeners != null) {
			synchronized (listenerLock) {
				listeners.remove(listener);
			}
		}
		stoped = true;
	}

	/**
	 * Requeues unfinished rows, skipping any whose URL, ignoring case, is already queued or
	 * running. The first row still marked downloading is queued first and taken out of the list;
	 * every remaining row is then appended in database order.
	 */
	public void resumeUnFinishedDownload() {
		List<DownItem> items = dbHelper.findUnFinishedTasks();
		if (!items.isEmpty()) {
			for (int i = 0; i < items.size(); i++) {
				boolean isInQueue = false;
				if (items.get(i).status == DbHelper.STATUS_DOWNLOADING) {
					for (int j = 0; j < taskQueue.size(); j++) {
						if (taskQueue.get(j).url.equalsIgnoreCase(items.get(i).source)) {
							isInQueue = true;
							break;
						}
					}
					for (DownloadTask tmpTask : tasks) {
						if (tmpTask.url.equalsIgnoreCase(items.get(i).source)) {
							isInQueue = true;
							break;
						}
					}
					if (!isInQueue) {
						DownloadTask task = new DownloadTask(items.get(i));
						synchronized (locker) {
							taskQueue.add(task);
						}
					}

					// Removing the row and breaking at once keeps the index loop valid and stops
					// after the first downloading row.
					items.remove(i);
					break;
				}
			}

			for (int i = 0; i < items.size(); i++) {
				boolean isInQueue = false;
				for (int j = 0; j < taskQueue.size(); j++) {
					if (taskQueue.get(j).url.equalsIgnoreCase(items.get(i).source)) {
						isInQueue = true;
						break;
					}
				}
				for (DownloadTask tmpTask : tasks) {
					if (tmpTask.url.equalsIgnoreCase(items.get(i).source)) {
						isInQueue = true;
						break;
					}
				}
				if (!isInQueue) {
					DownloadTask task = new DownloadTask(items.get(i));

					synchronized (locker) {
						taskQueue.add(task);
					}
				}
			}
		}
		changeWakeLockState();
	}

	/**
	 * Returns the inverse of success: false means the row was written, the file created and the
	 * task appended; true means nothing was queued, as when the size is 0, the insert fails or the
	 * file is not created.
	 */
	public boolean addDownloadUrl(String downloadUrl, String saveDir,
			int refId, String preferUrl) {

		DownloadTask task = new DownloadTask(downloadUrl, saveDir, refId,
				preferUrl);
		boolean ret = task.firstWriteToDb();
		if (!ret) {
			synchronized (locker) {
				taskQueue.add(task);
				changeWakeLockState();
			}
		}

		return ret;
	}

	/**
	 * Removes any queued or running task, deletes row and file, then broadcasts a refresh and a
	 * resource list update whether or not the row existed. Returns true only when the row was
	 * found; a missing file still counts as success.
	 */
	public boolean deleteDownloadingFile(int downloadUid) {
		boolean isSuccess = false;
		isPause = true;
		String localPath = null;
		DownItem deleteItem = dbHelper.findTask(downloadUid);

		if (deleteItem != null) {
			String tmp = Utils.formatFileName(deleteItem.getFileName());
			File fi = new File(deleteItem.savePath, tmp);
			localPath = fi.getAbsolutePath();
		}
		if (localPath != null) {

			File fi = new File(localPath);
			if (fi.exists()) {
				removeTaskFromQueueAndList(downloadUid);
				dbHelper.deleteTask(downloadUid, true);
				fi.delete();
				isSuccess = true;
			} else {
				removeTaskFromQueueAndList(downloadUid);
				dbHelper.deleteTask(downloadUid, true);
				isSuccess = true;
			}
		}
		sendMessageToActivity(MainActivity.MSG_DOWNLOAD_REFRESH, 0, "取消下载",
				downloadUid, -1);
		sendMessageToActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0,
				"取消下载", downloadUid, -1);
		isPause = false;
		return isSuccess;
	}

	/**
	 * Task removal comes before the row deletion, so a running task is stopped before its row and
	 * file go away.
	 */
	public void deleteDownTask(int downloadUid) {
		isPause = true;
		removeTaskFromQueueAndList(downloadUid);
		String localPath = null;
		DownItem deleteItem = dbHelper.findTask(downloadUid);

		if (deleteItem != null) {
			String tmp = Utils.formatFileName(deleteItem.getFileName());
			File fi = new File(deleteItem.savePath, tmp);
			localPath = fi.getAbsolutePath();
		}
		dbHelper.deleteTask(downloadUid, true);
		if (localPath != null) {
			File fi = new File(localPath);
			if (fi.exists()) {
				fi.delete();
			}
		}
		isPause = false;
	}

	/**
	 * Searches the queue first; only when the task is not queued is the running one stopped and
	 * dropped, which waits on each of its block threads. Returns its absolute save path, or null
	 * when found in neither list.
	 */
	private String removeTaskFromQueueAndList(int downloadUid) {
		String savePath = null;
		synchronized (locker) {
			boolean deleted = false;
			for (int i = 0; i < taskQueue.size(); i++) {
				DownloadTask tmp = taskQueue.get(i);
				if (tmp.refResId == downloadUid) {
					savePath = tmp.getSaveFileName();
					taskQueue.remove(i);
					deleted = true;
					break;
				}
			}

			if (!deleted) {
				for (int j = 0; j < tasks.size(); j++) {
					DownloadTask tmp = tasks.get(j);
					if (tmp.refResId == downloadUid) {
						savePath = tmp.getSaveFileName();
						tmp.stopDownload();
						tasks.remove(j);
						break;
					}
				}
			}
		}
		changeWakeLockState();
		return savePath;
	}

	/**
	 * Clears the queue and stops every running task, marking each row pending. deleteNotify is
	 * called on the first listener, so at least one must be registered. Does nothing once stoped
	 * is set.
	 */
	public void stopDownload() {
		if (!stoped) {
			synchronized (locker) {
				taskQueue.clear();
				for (DownloadTask task : tasks) {
					task.stopDownload();
					onTaskStateChanged(task.refResId, DbHelper.STATUS_DOWNLOAD_PENDING);
					listeners.get(0).deleteNotify(task.refResId);
				}
				tasks.clear();
				changeWakeLockState();
			}
		}
	}

	/**
	 * Matches the running task by URL ignoring case, not by refResId, then stops and removes the
	 * first match.
	 */
	private void removeTask(DownloadTask task) {
		if (tasks != null) {
			synchronized (locker) {
				int i = -1;
				for (int j = 0; j < tasks.size(); j++) {
					if (tasks.get(j).url.equalsIgnoreCase(task.url)) {
						i = j;
						break;
					}
				}
				if (i != -1) {
					tasks.get(i).stopDownload();
					tasks.remove(i);
					changeWakeLockState();
				}
			}
		}
	}

	private void onTaskStart(DownloadTask task) {
		if (listeners != null) {
			synchronized (listenerLock) {
				for (IDownloadListener tmp : listeners) {
					if (tmp != null) {
						tmp.onStateChanged(task.refResId, IDownloadListener.STATUS_TASK_START);
					}
				}
			}
		}
	}

	private void onTaskFinished(String url, String saveDir, String fileName,
			int refId, String layer) {
		if (listeners != null) {
			synchronized (listenerLock) {
				for (IDownloadListener tmp : listeners) {
					if (tmp != null) {
						tmp.onTaskFinish(url, saveDir, fileName, refId, layer);
					}
				}
			}
		}
	}

	/**
	 * The database is written before listeners are told, so a listener reading the row sees the
	 * new state.
	 */
	private void onTaskStateChanged(int id, int status) {
		if (dbHelper != null) {
			dbHelper.updateTaskState(id, status);

			if (listeners != null) {
				synchronized (listenerLock) {
					for (IDownloadListener tmp : listeners) {
						if (tmp != null) {
							tmp.onStateChanged(id, status);
						}
					}
				}
			}
		}
	}

	private void showMessage(String msg) {
		if (listeners != null) {
			synchronized (listenerLock) {
				for (IDownloadListener tmp : listeners) {
					if (tmp != null) {
						tmp.showMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * STATUS_TASK_START reaches listeners through onStateChanged when a task starts; startDownload
	 * also writes that value as the row state.
	 */
	public interface IDownloadListener {
		public static final int STATUS_TASK_START = 2;

		public void onTaskFinish(String url, String saveDir, String fileName,
				int refId, String layer);

		public void onTaskContinue(int refId, String oldFilename, int progress,
				String subject);

		public void onStateChanged(int refId, int status);

		public void showMessage(String msg);

		public void updatePro();

		public void setWakeLock();

		public void deleteNotify(int refId);

	}

	/**
	 * One file download: the row fields, the block list items, one DownloadThread per block and
	 * the stop flag that every block thread and retry checks. mTaskLocker guards stop requests and
	 * the block positions shared with those threads.
	 */
	private class DownloadTask {
		/**
		 * Used for content-length probes, for waits on the save file and as the retry limit per
		 * block.
		 */
		static final int MAX_RETRY_TIMES = 5;
		/**
		 * Milliseconds a failed block waits before its retry thread is started.
		 */
		static final int RETRY_WAIT_TIMES = 20;
		DownloadThread[] threads;
		private String preferServer = "";
		/**
		 * Block count for a new download; downloadUnstartFile lowers it to 1 for files under 1
		 * MiB, and DownloadThread uses it to spread its progress writes.
		 */
		public int MAX_THREADS = 8;
		public String downloadUrl;
		Object mTaskLocker = new Object();
		String url;
		String saveDir;
		int refResId;
		int refId;
		String Subject, Pubcompany, BookName, UpTime, ClassId, Layer;
		String oldFileName;
		String fileName;
		List<DownloadingItem> items;
		private int fileSize = 0;
		volatile boolean stop = false;

		public int getFileSize() {
			return fileSize;
		}

		boolean isStopped() {
			return stop;
		}

		public void stopDownload() {
			synchronized (mTaskLocker) {
				stop = true;
				if (threads != null) {
					for (int i = 0; i < threads.length; i++) {
						if (threads[i] != null) {
							threads[i].stopDownload();
						}
					}
				}
			}
		}

		/**
		 * Rebuilds a task from a stored row, as resume does; no server lookup or file creation
		 * happens here.
		 */
		DownloadTask(DownItem item) {
			this.url = item.source;
			this.saveDir = item.savePath;
			this.refResId = item.refId;
			this.refId = item.id;
			this.Pubcompany = item.PubCompany;
			this.fileName = item.getFileName();
			this.preferServer = item.preferSite;
			this.fileSize = item.fileSize;
			this.Layer = item.Layer;
			this.Subject = item.Subject;
		}

		/**
		 * Builds a new task and fills name, size and metadata from the resource row with id
		 * resRefId; with no such row fileSize stays 0 and firstWriteToDb writes nothing.
		 */
		DownloadTask(String url, String saveDir, int resRefId, String preferUrl) {
			this.url = url;
			this.saveDir = saveDir;
			this.refResId = resRefId;
			this.preferServer = preferUrl;
			findFileInfo();
		}

		/**
		 * Returns false on success and true on failure; a size of 0 or less writes nothing.
		 * refResId in [2000000000, 2147483640) takes its name from the URL: .../x/notes.pdf gives
		 * fileName notes.pdf and BookName notes. After the row is added the target file is deleted
		 * and recreated with fileSize through Utils.createNewFile; if it then does not exist, or
		 * an exception occurs, the row is deleted again.
		 */
		boolean firstWriteToDb() {
			boolean ret = true;
			if (fileSize > 0) {
				if (refResId >= 2000000000 && refResId < 2147483640) {
					fileName = url.substring(url.lastIndexOf("/") + 1);
					BookName = fileName.substring(0, fileName.lastIndexOf("."));
				}
				DownItem item = new DownItem();
				item.fileSize = fileSize;
				item.refId = refResId;
				item.setFileName(fileName);
				item.preferSite = preferServer;
				item.savePath = saveDir;
				item.source = url;
				item.startTime = System.currentTimeMillis();
				item.endTime = 0;
				item.BookName = BookName;
				item.UpTime = UpTime;
				item.ClassId = ClassId;
				item.Subject = Subject;
				item.PubCompany = Pubcompany;
				item.Layer = Layer;
				item.OldFilename = oldFileName;
				refId = dbHelper.addTask(item);
				if (refId != -1) {
					ret = false;
				}

				if (!ret) {
					try {
						String tmp = Utils.formatFileName(fileName);
						File fi = new File(saveDir, tmp);
						if (fi.exists()) {
							fi.delete();
						}
						Utils.createNewFile(fi, fileSize);
						if (!fi.exists()) {
							dbHelper.deleteTask(refResId, false);
							ret = true;
						}
					} catch (Exception e) {
						dbHelper.deleteTask(refResId, false);
						ret = true;
					}
				}
			}
			return ret;
		}

		/**
		 * Reads Content-Length, retrying up to MAX_RETRY_TIMES with 10 ms pauses while it is 0 or
		 * less. Returns -1 on a malformed URL, an I/O error or an interruption, 0 when no
		 * connection object is made, and disconnects in every case.
		 */
		private int getConnFileSize(String fileUrl) {
			int connFileSize = 0;
			HttpURLConnection conn = null;
			try {
				String formatUrl = Utils.formatUrl(fileUrl);
				conn = Utils.getNormalCon(formatUrl);
				if (conn != null) {
					conn.connect();
					int testTime = 0;
					while (connFileSize <= 0 && testTime < MAX_RETRY_TIMES) {
						testTime++;
						try {

							connFileSize = conn.getContentLength();
							Thread.sleep(10);
						} catch (InterruptedException e) {

							e.printStackTrace();
							connFileSize = -1;
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				connFileSize = -1;
			} catch (IOException e) {
				e.printStackTrace();
				connFileSize = -1;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return connFileSize;
		}

		/**
		 * Runs on the polling thread and returns false whenever the task did not start. The file
		 * must exist, polled up to five times 10 ms apart, before stored blocks are loaded; a
		 * server is chosen before sizes are compared; and blocks are created only when none are
		 * stored, so a resumed task continues from its saved positions.
		 */
		public boolean startDownload() {
			if (stop) {
				return false;
			}

			fileName = Utils.formatFileName(fileName);

			// A name that formatFileName turns into null removes the task completely.
			if (fileName == null) {
				deleteDownTask(refResId);
				return false;
			}
			File saveFile = new File(saveDir, fileName);

			int fileTestTimes = 0;
			while (fileTestTimes < MAX_RETRY_TIMES && !saveFile.exists()) {
				fileTestTimes++;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
			if (!saveFile.exists()) {
				showMessage("课件下载:文件不存在或文件大小错误，请尝试重新下载!!!");
				onTaskFailed(refResId, DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE);
				return false;
			} else {
				onTaskStateChanged(refResId, IDownloadListener.STATUS_TASK_START);
			}
			threads = new DownloadThread[MAX_THREADS];
			items = dbHelper.findItems(refResId);

			if (stop) {
				return false;
			}

			boolean isUrlGet = false;
			// A preferred server is used without probing; otherwise each known server is probed in
			// turn.
			if (preferServer == null || preferServer.isEmpty()) {
				isUrlGet = analysisDownloadable();
			} else {

				isUrlGet = true;
				downloadUrl = preferServer + this.url;
			}
			boolean isNetworkOk = checkNetworkState();
			if (!isNetworkOk) {
				return false;
			}

			getConnFileSize(downloadUrl);

			// The size check runs only while no bytes of this task are recorded as downloaded, so
			// a resumed partial file keeps its stored size, and only when a server was found.
			if (isUrlGet && !isTaskStart(refResId)) {
				int conFileSize = getConnFileSize(downloadUrl);
				if (fileSize != conFileSize) {
					// Reached only when the server size differs from the stored one. The task is
					// dropped, file and row deleted, when the server reports -1, 0 or a positive
					// size under 1024. Any other size replaces fileSize in the last block and the
					// database; stored 2048000 and server 2050000 continues with 2050000.
					if (conFileSize == -1 || conFileSize == 0|| (conFileSize<1024?(conFileSize!=fileSize&&conFileSize>0):false)) {

						Message msg = new Message();
						msg.what = StudyService.MSG_SHOW_TOAST;
						msg.obj = oldFileName + "下载资源异常,服务器处理中，请稍候";
						mHandler.sendMessage(msg);

						deleteDownloadingFile(refResId);

						return false;
					} else {

						// Only the block that ended at the old file end moves to the new end.
						int oldEnd = fileSize - 1;
						fileSize = conFileSize;
						for (DownloadingItem item : items) {
							if (item.refResId == refResId && item.endPos >= oldEnd) {
								item.endPos = fileSize - 1;
							}
						}
						dbHelper.updateAllSize(refResId, fileSize);
					}
				}
			}
			if (items.isEmpty()) {
				downloadUnstartFile(saveFile, fileSize);
			}
			if (!isUrlGet) {
				onTaskFailed(refResId, DbHelper.STATUS_DOWNLOAD_ERROR_HTTP);

				return false;
			}

			downloadUrl = Utils.formatUrl(downloadUrl);
			if (stop) {
				return false;
			}

			// Each stored block gets its own thread on the executor. A block reaching fileSize - 1
			// is flagged as the last one, which lets it finish once curPos equals endPos; any
			// other block must pass endPos.
			synchronized (mTaskLocker) {
				for (int i = 0; i < items.size(); i++) {

					if (items.get(i).endPos < fileSize - 1) {
						items.get(i).isLastTaskItem = false;
					} else {
						items.get(i).isLastTaskItem = true;
					}
					threads[i] = new DownloadThread(saveFile, items.get(i),
							downloadUrl);
					Utils.getExecutor().execute(threads[i]);
				}
			}

			return true;
		}

		/**
		 * Splits the file into threads.length blocks of ceil(size / MAX_THREADS) bytes and stores
		 * them. For 10,000,000 bytes and 8 threads blockSize is 1,250,000, block 3 covers
		 * 3,750,000 to 4,999,999 and the last ends at 9,999,999. Under 1 MiB MAX_THREADS becomes 1
		 * while the array keeps its length, so for 500,000 bytes block 0 spans the whole file and
		 * later blocks start at or past 500,000 with endPos clamped to 499,999.
		 */
		private void downloadUnstartFile(File saveFile, int fileSize) {
			if (!stop) {
				if (getFileSize() < 1024 * 1024) {
					MAX_THREADS = 1;
				}

				int blockSize = (int) Math.ceil(getFileSize() / (MAX_THREADS * 1.0f));
				for (int i = 0; i < threads.length; i++) {
					DownloadingItem item = new DownloadingItem();
					item.refResId = refResId;
					item.refId = refId;
					item.startPos = i * blockSize;
					item.curPos = i * blockSize;
					if (i == threads.length - 1) {
						item.endPos = fileSize - 1;
					} else {
						item.endPos = (i + 1) * blockSize - 1;
					}
					if (item.endPos >= fileSize) {
						item.endPos = fileSize - 1;
					}
					items.add(item);
				}
				dbHelper.addTaskItems(items);
			}
		}

		/**
		 * Marks the row as an unknown error, then restarts the download from scratch through
		 * retryDownload.
		 */
		private void onFileDeleted(File saveFile) {
			onTaskStateChanged(refResId, DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW);
			retryDownload(refResId, url);
		}

		/**
		 * Records the failure state first, then drops the task from the queue or stops it.
		 */
		private void onTaskFailed(int uid, int reason) {
			onTaskStateChanged(uid, reason);
			removeTaskFromQueueAndList(uid);
		}

		/**
		 * Runs on a block thread when that block ends, synchronized on the task so block reports
		 * are handled one at a time. A success on an incomplete block becomes an unknown error.
		 * Storage-full errors retry without counting; other errors retry up to MAX_RETRY_TIMES per
		 * block, after which the whole task is paused.
		 */
		private synchronized void onTaskItemFinished(int id, int status) {
			DownloadingItem item = getItemById(id);
			boolean isFinish = true;
			if (item.isLastTaskItem) {
				isFinish &= item.curPos >= item.endPos;
			} else {
				isFinish &= item.curPos > item.endPos;
			}

			if (!isFinish && status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
				status = DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW;
			}
			if (status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {

				boolean allFinished = isAllItemFinished();
				// Blocks that report after the last one (already complete ones, or two finishing
				// together) find the task stopped, so it finishes once.
				if (allFinished && !stop) {
					stop = true;
					taskFinished();
				}
			} else if (status == DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE) {
				// 文件不存在或不可写
				onTaskFailed(refResId, status);
			} else if (status == DbHelper.STATUS_DOWNLOAD_PAUSED) {

			} else if (status == DbHelper.STATUS_DOWNLOAD_ERROR_NOSTORAGE) {
				// Storage-full retries never raise retryCounter, so they repeat every
				// RETRY_WAIT_TIMES ms until the task stops or the error changes; nospacePro limits
				// the message to once until a progress write clears it.
				if (!stop) {
					if (!item.nospacePro) {
						item.nospacePro = true;
						showMessage("磁盘没有剩余空间，无法继续下载!!!");
					}
					onRretryDownloadItem(id);
				}
			} else {
				if (stop) {
					return;
				}
				if (item != null && item.retryCounter < MAX_RETRY_TIMES) {
					synchronized (mTaskLocker) {
						item.retryCounter++;
					}

					onRretryDownloadItem(id);
				} else {
					pauseItem(refResId);
					for (IDownloadListener tmp : listeners) {
						if (tmp != null) {
							tmp.deleteNotify(refResId);
						}
					}
					if (!isLLEnable() && isWifiEnable()) {
						Message msg = new Message();
						msg.what = StudyService.MSG_RESUME_TASK;
						msg.arg1 = refResId;
						mHandler.sendMessageDelayed(msg, 1000);

					}
				}
			}
		}

		/**
		 * Finalises a completed download. The name loses a leading dot and a trailing .tmp, so
		 * .notes.pdf.tmp becomes notes.pdf, while fi still points at the downloaded file. A
		 * missing file, or a length differing from a positive server Content-Length, deletes the
		 * row, reports onTaskFinished with nulls and drops the task; otherwise the file is renamed
		 * over any existing target, decompressed when applicable and the row ended.
		 */
		private void taskFinished() {
			File fi = new File(saveDir, fileName);
			if (fileName.startsWith(".")) {
				fileName = fileName.substring(1);
			}
			if (fileName.endsWith(".tmp")) {
				int tmp = fileName.lastIndexOf(".tmp");
				fileName = fileName.substring(0, tmp);
			}
			if (!fi.exists()) {
				showMessage("文件：" + fileName + "下载失败！！！");

				if (dbHelper != null) {
					dbHelper.deleteTask(refResId, false);
				}
				onTaskFinished(null, null, null, refResId, null);
				removeTask(DownloadTask.this);
			} else {

				// A server size of 0 or less, as from a failed request, skips the length check.
				int connFileSize = getConnFileSize(downloadUrl);

				if (connFileSize > 0) {
					if (fi.length() != connFileSize) {
						showMessage("文件：" + fileName + "校验失败，请重新下载此文件！！！");

						fi.delete();
						if (dbHelper != null) {
							dbHelper.deleteTask(refResId, false);
						}
						onTaskFinished(null, null, null, refResId, null);
						removeTask(DownloadTask.this);
						return;
					}
				}

				String localPath = saveDir + "/" + fileName;
				// Set when the old target cannot be deleted or the rename fails; such a file is
				// not decompressed and its row gets STATUS_WAITCOVER.
				boolean isWaitCover = false;
				if (localPath != null) {
					File fi1 = new File(localPath);
					if (fi1.exists()) {
						if (fi1.delete()) {
							boolean success = fi.renameTo(new File(saveDir, fileName));
							if (!success) {
								isWaitCover = true;
							}
						} else {
							isWaitCover = true;
						}
					} else {
						boolean success = fi.renameTo(new File(saveDir, fileName));
						if (!success) {
							isWaitCover = true;
						}
					}
				}
				if (!isWaitCover) {
					if (saveDir != null && fileName != null
							&& Decompression.isDecFile(fileName)) {
						boolean isNeedDec = MachineLimit.isFileNeedDecompression(Layer);
						if (isNeedDec) {
							String savePath = null;
							String fullName = saveDir + "/" + fileName;
							int idx = -1;
							// With a separate folder the archive dir/a.zip unpacks into dir/a,
							// otherwise into dir itself; the free space under that path is passed
							// along.
							if (MachineLimit.isNeedCreatDecFolder(Layer)) {
								idx = fullName.lastIndexOf(".");
							} else {
								idx = fullName.lastIndexOf("/");
							}
							if (idx > -1) {
								savePath = fullName.substring(0, idx);
							}
							Decompression.analysisDecompression(Layer, savePath,
									fullName, StudyService.devicePath
											.checkAvailableSpaceBySavePath(savePath));
						}
					}
				}

				if (dbHelper != null) {
					dbHelper.taskEnd(refResId);
				}
				if (isWaitCover) {
					onTaskStateChanged(refResId, DbHelper.STATUS_WAITCOVER);
				}
				dbHelper.checkSameId(refResId);
				// Task removal and the finish callback run later on the executor, and the callback
				// fires only if the row still exists after taskEnd and checkSameId.
				Utils.getExecutor().execute(new Runnable() {
					@Override
					public void run() {

						removeTask(DownloadTask.this);
						if (dbHelper.findTask(refResId) != null) {
							onTaskFinished(url, saveDir, fileName, refResId,
									Layer);
						}
					}
				});
			}
		}

		/**
		 * Applies the completion rule of onTaskItemFinished to every block under mTaskLocker,
		 * where block threads write their positions, and stops at the first incomplete block.
		 */
		private boolean isAllItemFinished() {
			boolean allFinished = true;
			synchronized (mTaskLocker) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).isLastTaskItem) {
						allFinished &= items.get(i).curPos >= items.get(i).endPos;
					} else {
						allFinished &= items.get(i).curPos > items.get(i).endPos;
					}
					if (!allFinished) {
						break;
					}
				}
				return allFinished;
			}

		}

		/**
		 * Persists the byte position of a block; this is what lets a paused or restarted task
		 * resume mid-block.
		 */
		private void onTaskItemProgress(int id, int curPos) {
			if (dbHelper != null) {
				dbHelper.updateDb(id, curPos);
			}
		}

		String getSaveFileName() {
			File fi = new File(saveDir, fileName);
			return fi.getAbsolutePath();
		}

		/**
		 * Sets downloadUrl to the first reachable server plus the relative url; on false
		 * downloadUrl is left unchanged.
		 */
		private boolean analysisDownloadable() {
			String tmp = getDownloadableServer(url);
			if (tmp == null) {
				return false;
			}
			downloadUrl = tmp + url;
			return true;
		}

		/**
		 * Tries servers in database order and returns the first for which Utils.analysisUrl
		 * succeeds. Returns null at once when a task with the same URL, ignoring case, is waiting
		 * in the queue, and null when the list is empty or no server answers.
		 */
		private String getDownloadableServer(String baseUrl) {
			if (dbHelper != null) {
				List<String> items = dbHelper.findDownloadServer();
				boolean deleted = false;
				for (int i = 0; i < items.size(); i++) {
					for (int j = 0; j < taskQueue.size(); j++) {
						DownloadTask tmptask = taskQueue.get(j);
						if (tmptask.url.equalsIgnoreCase(baseUrl)) {
							deleted = true;
							break;
						}
					}
					if (deleted) {
						return null;
					}

					boolean isConnect = Utils.analysisUrl(items.get(i) + baseUrl);
					if (isConnect) {
						return items.get(i);
					}
				}
			}
			return null;
		}

		/**
		 * Downloads one block with an HTTP Range request and writes it in place into the shared
		 * file; it runs through the executor and reports its result to onTaskItemFinished.
		 */
		private class DownloadThread extends Thread {
			static final int BUFFERSIZE = 1024 * 64;
			private final File saveFile;
			private DownloadingItem item;
			private String downPath;
			private volatile boolean stopDownload = false;
			private Object mlocker = new Object();
			private List<DownloadingItemForUI> listUI;

			public DownloadThread(File saveFile, DownloadingItem item,
					String downloadUrl) {
				this.saveFile = saveFile;
				this.item = item;
				this.downPath = downloadUrl;
				stopDownload = false;
				listUI = dbHelper.findUnFinishedTasksForUI(null);
				listUI = orderDatas(listUI);
			}

			/**
			 * Sets the flag the read loop checks, waits up to 30 ms for run to signal mlocker as
			 * it ends, then joins.
			 */
			protected void stopDownload() {
				stopDownload = true;
				try {
					synchronized (mlocker) {
						mlocker.wait(30);
					}
					this.join();
				} catch (Exception e) {

				}
			}

			@Override
			public void run() {
				// A stopped task ends the thread without reporting, so neither a retry nor a
				// completion follows.
				if (stop) {
					return;
				}
				int code = DbHelper.STATUS_DOWNLOAD_SUCCESS;
				// An already complete block skips the network and reports success at once, which
				// still triggers the all-blocks check.
				if ((item.isLastTaskItem && item.curPos < item.endPos)
						|| (!item.isLastTaskItem && item.curPos <= item.endPos)) {
					onTaskStateChanged(refResId, DbHelper.STATUS_DOWNLOADING);
					code = download();
				}
				onTaskItemFinished(item.id, code);
				synchronized (mlocker) {
					mlocker.notifyAll();
				}
			}

			private int download() {
				int code = DbHelper.STATUS_DOWNLOAD_SUCCESS;
				HttpURLConnection http = null;
				InputStream inStream = null;
				int curPos = item.curPos;
				RandomAccessFile rndFile = null;
				try {
					URL url = new URL(downPath);
					http = (HttpURLConnection) url.openConnection();
					http.setRequestProperty("Connection", "Keep-Alive");
					// Only the remaining bytes are requested: curPos 1,250,000 and endPos
					// 2,499,999 send bytes=1250000-2499999.
					http.setRequestProperty("Range", "bytes=" + item.curPos + "-"
							+ item.endPos);
					http.connect();
					inStream = http.getInputStream();
					byte[] buffer = new byte[BUFFERSIZE];
					int readLen;
					// Mode rws writes content and metadata to storage on every write; seeking to
					// curPos puts the bytes at their place in the file.
					rndFile = new RandomAccessFile(saveFile, "rws");
					rndFile.seek(curPos);
					long tmpLastUpdateTime = System.currentTimeMillis();
					// Moves the first progress write earlier by 250 ms per block index so blocks
					// do not all write the database together: item.id 10 with MAX_THREADS 8 starts
					// 500 ms early and first writes after about 500 ms.
					tmpLastUpdateTime -= (item.id % MAX_THREADS) * 250;
					while (!stopDownload && code != DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE && code != DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW && code != DbHelper.STATUS_DOWNLOAD_ERROR_NOSTORAGE) {
						// While the pool is paused nothing is read, but the connection stays open.
						if (isPause) {
							Thread.sleep(10);
							continue;
						}
						readLen = inStream.read(buffer, 0, buffer.length);
						if (readLen == -1) {
							break;
						} else {
							if (saveFile.exists() && saveFile.canWrite()) {
								try {
									if (!stopDownload) {
										rndFile.write(buffer, 0, readLen);
										curPos += readLen;
										// Progress is stored at most about once a second; a store
										// also clears nospacePro so a later storage-full error
										// shows its message again.
										if (System.currentTimeMillis()
												- tmpLastUpdateTime > 1000) {
											if (item.nospacePro) {
												item.nospacePro = false;
											}
											onTaskItemProgress(item.id, curPos);
											tmpLastUpdateTime = System.currentTimeMillis();
										}
									}
								} catch (Exception e) {
									// A failed write with the file still writable counts as
									// storage-full when free space is 0 or less and as an unknown
									// error otherwise; a missing or unwritable file gives the
									// write-file error, which fails the task.
									LogHelper.e(TAG, "download download=" + e.toString());
									if (saveFile.exists() && saveFile.canWrite()) {
										long ll = StudyService.devicePath
												.checkAvailableSpaceBySavePath(saveDir);
										if (ll <= 0) {
											code = DbHelper.STATUS_DOWNLOAD_ERROR_NOSTORAGE;
										} else {
											code = DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW;
										}
									} else {
										code = DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE;
									}
								}
							} else {
								code = DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE;
							}
						}
					}
					// Without an error the final position is stored, and a stop request turns the
					// result into paused, for which onTaskItemFinished starts no retry.
					if (code != DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW && code != DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE && code != DbHelper.STATUS_DOWNLOAD_ERROR_NOSTORAGE) {
						onTaskItemProgress(item.id, curPos);
						if (stopDownload) {
							code = DbHelper.STATUS_DOWNLOAD_PAUSED;
						}
					}
				} catch (Exception e) {
					LogHelper.e(TAG, "download download=" + e.toString());
					// Connection, read or sleep failures become an unknown error, which
					// onTaskItemFinished retries.
					code = DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW;
				} finally {
					synchronized (mTaskLocker) {
						// Copying curPos back under the task lock lets a retry thread, which
						// reuses this item, continue from the last byte written.
						item.curPos = curPos;
					}

					if (inStream != null) {
						try {
							inStream.close();
						} catch (Exception e) {
						}
					}
					if (http != null) {
						http.disconnect();
					}
					if (rndFile != null) {
						try {
							rndFile.close();
						} catch (Exception e) {
						}
					}
				}
				return code;
			}
		}

		/**
		 * Linear search by block id; null when no block has that id.
		 */
		private DownloadingItem getItemById(int curId) {
			DownloadingItem item = null;
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).id == curId) {
					item = items.get(i);
					break;
				}
			}
			return item;
		}

		/**
		 * After RETRY_WAIT_TIMES ms on the executor, a new thread for the same block starts from
		 * its saved curPos. It replaces the old entry in threads under locker, stopping the old
		 * thread, so a later stopDownload reaches it. Nothing happens if the task stopped
		 * meanwhile.
		 */
		private void onRretryDownloadItem(final int curId) {
			Utils.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(RETRY_WAIT_TIMES);
					} catch (InterruptedException e) {
					}
					if (stop) {
						return;
					}
					DownloadingItem item = getItemById(curId);
					DownloadThread retryThread = new DownloadThread(new File(
							saveDir, fileName), item, downloadUrl);
					synchronized (locker) {
						for (int i = 0; i < threads.length; i++) {
							if (threads[i].item.id == curId) {
								threads[i].stopDownload();
								threads[i] = retryThread;
								break;
							}
						}
					}
					Utils.getExecutor().execute(retryThread);
				}
			});
		}

		/**
		 * Copies name, size and metadata from the resource row matching refResId, building
		 * fileName through StudyManagerCommon.getFilename. A size string that is not an integer
		 * throws NumberFormatException out of the constructor.
		 */
		private void findFileInfo() {
			List<Resource> resources = dbHelper.findResources(" 1=1 and id=?",
					new String[]{String.valueOf(refResId)}, 0, -1);
			if (!resources.isEmpty()) {
				Pubcompany = resources.get(0).getPubCompany();
				oldFileName = resources.get(0).getFileName();
				fileName = StudyManagerCommon.getFilename(
						resources.get(0).getLayer1(),
						resources.get(0).getBookName(),
						resources.get(0).getFileName(),
						resources.get(0).getPubCompany(),
						resources.get(0).getPubInfo());
				refResId = resources.get(0).getID();
				fileSize = Integer.parseInt(resources.get(0).getFileSize());
				BookName = resources.get(0).getBookName();
				UpTime = resources.get(0).getUpTime();
				ClassId = resources.get(0).getClassId();
				Subject = resources.get(0).getSubject();
				Layer = resources.get(0).getLayer1();
			}
		}
	}

	/**
	 * Orders rows for display: downloading rows first, then rows whose task is queued, in queue
	 * order, then the rest in their original order; nulls are dropped. Matched rows are removed
	 * from datas, so the caller's list is changed. Rows A downloading, B and C with C queued give
	 * A, C, B.
	 */
	public List<DownloadingItemForUI> orderDatas(
			List<DownloadingItemForUI> datas) {
		List<DownloadingItemForUI> orderDatas = new ArrayList<DownloadingItemForUI>();
		synchronized (locker) {
			if (datas != null) {
				for (int i = 0; i < datas.size(); i++) {
					if (datas.get(i) != null
							&& datas.get(i).status == DbHelper.STATUS_DOWNLOADING) {
						orderDatas.add(datas.get(i));
						datas.remove(i);
						i--;
					}
				}
				for (int i = 0; i < taskQueue.size(); i++) {
					if (taskQueue.get(i) != null) {
						DownloadTask task = taskQueue.get(i);
						if (task != null) {
							for (int j = 0; j < datas.size(); j++) {
								if (datas.get(j) != null
										&& task.refResId == datas.get(j).refResId) {
									orderDatas.add(datas.get(j));
									datas.remove(j);
									j--;
								}

							}
						}
					}
				}
				for (int i = 0; i < datas.size(); i++) {
					if (datas.get(i) != null) {
						orderDatas.add(datas.get(i));
					}
				}
			}
		}
		return orderDatas;
	}

	/**
	 * Returns the downloaded byte count seen at the last poll for the tracked task, or 0 for any
	 * other id.
	 */
	public int getPersSize(int refResId) {
		if (currentId == refResId) {
			return (int) perSecSize;
		} else {

			return 0;
		}
	}

	/**
	 * Broadcasts STUMANACT_ACTION with messageId always set; a delay of 0 or less, a null text or
	 * an id of -1 leaves the matching extra out.
	 */
	private void sendMessageToActivity(int mesId, int delayTime,
			String mesShow, int msgId1, int msgId2) {
		Intent intent = new Intent(STUMANACT_ACTION);
		intent.putExtra("messageId", mesId);
		if (delayTime > 0) {
			intent.putExtra("timeDealy", delayTime);
		}
		if (mesShow != null) {
			intent.putExtra("messageShow", mesShow);
		}
		if (msgId1 != -1) {
			intent.putExtra("msgId1", msgId1);
		}
		if (msgId2 != -1) {
			intent.putExtra("msgId2", msgId2);
		}
		mContext.sendBroadcast(intent);
	}

	/**
	 * true when any unfinished row for uid records more than 0 downloaded bytes; an empty list
	 * gives false.
	 */
	private boolean isTaskStart(int uid) {
		boolean result = false;
		List<DownloadingItemForUI> lists = dbHelper.findUnFinishedTasksForUI("");
		int size = lists.size();
		if (size == 0) {
			result = false;
		} else {
			for (int i = 0; i < size; i++) {
				if (lists.get(i).refResId == uid && lists.get(i).downloaded > 0) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * true only when nothing is queued or running.
	 */
	public boolean checkTask() {
		boolean ret = false;
		if (tasks.size() == 0 && taskQueue.size() == 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * MSG_SHOW_MOBILE is sent once per downloading row, and every unfinished row is then paused.
	 */
	public void stopAllThread() {
		List<DownloadingItemForUI> items = dbHelper
				.findUnFinishedTasksForUI("");
		for (DownloadingItemForUI item : items) {
			if (item.status == DbHelper.STATUS_DOWNLOADING) {

				mHandler.obtainMessage(StudyService.MSG_SHOW_MOBILE)
						.sendToTarget();
			}
			pauseItem(item.refResId);
		}
	}
}
