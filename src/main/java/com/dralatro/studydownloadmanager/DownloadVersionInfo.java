/*
 * Checks XML lists on servers for a newer database package, then downloads it into a preallocated
 * file on a background executor and unpacks it. checkVersion must run first, because it sets
 * downloadUrl and version from the first server whose list holds the matching item. startDownload
 * reads the file size and resumes from a position saved in SharedPreferences when the saved
 * version and size match. It then starts a DownloadThread. Threads share progress through
 * downloadInfo, guarded by mTaskLocker, and each finished attempt goes to onTaskItemFinished,
 * which unpacks the file, reports failure or schedules a retry.
 */
package com.dralatro.studydownloadmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.dralatro.studydownloadmanager.controls.Decompression;
import com.dralatro.studydownloadmanager.controls.Storage;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.utils.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DownloadVersionInfo {
	/**
	 * A thread resets the attempt counter to 1 after every chunk it writes, so only 50 failed
	 * attempts in a row without progress end the download.
	 */
	static final int MAX_RETRY_TIMES = 50;
	static final int RETRY_WAIT_TIMES = 3000;
	private int fileSize;// 所下载文件的大小
	private String downloadUrl = "";// 所下载的数据库的路径
	private SharedPreferences sharedPre;
	private String version;// 版本号
	private boolean stop;
	private String TAG = "DownloadVersionInfo";
	private File saveFile;
	private String saveDir = null ;
	private String fileName= null ;
	private String extractFilename = null;
	
	
	/**
	 * Slot 1 holds the byte position reached, slot 2 the total size and slot 3 the attempt
	 * counter. Slot 0 is not read.
	 */
	private int[] downloadInfo ;
	private DownloadThread downloadThread ;
	
	private Object mTaskLocker = new Object();
	
	

	public interface DownloadComplete {
		public void downloadPro(String version, int pro, int size);

		public void downloadSuccess();

		public void onComplete(boolean isSuc, String strPath, String version);
	}

	private DownloadComplete listener;

	private Context mContext;

	/**
	 * A null listener is ignored, so any earlier listener stays in place.
	 */
	public void setOnCompleteListener(DownloadComplete listener) {
		if (listener != null)
			this.listener = listener;
	}

	public DownloadVersionInfo(Context context, String sharePreName,String saveDir, String fileName, String extractFilename) {
		mContext = context;
		sharedPre = mContext.getSharedPreferences(sharePreName, 0);
		this.saveDir = saveDir;
		this.fileName = fileName;
		this.extractFilename = extractFilename;
	}

	/**
	 * 返回 -1 无法连接，0 有新版本，1 为同一版本，2 检查出错
	 */
	public int checkVersion(String version, List<String> url, String urlforfile) 
	{
		if (url == null || url.isEmpty())
			return -1;
		int result = 0;
		// Keeps the larger of the stored and given version strings by string order. The comparison
		// below uses the given version, though.
		if(this.version==null||this.version.compareTo(version)<0)
		{
			this.version = version;
		}
		for (String s : url) 
		{
			LogHelper.i("checkVersion_url", "url="+s);
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				String connectUrl = s + urlforfile;
				LogHelper.i(TAG, "connectUrl="+connectUrl);
				conn = Utils.getNormalCon(connectUrl);
				// A null connection ends the whole check with -1 without trying the remaining
				// servers.
				if(conn==null)
				{
					return -1;
				}
				conn.connect();
				is = conn.getInputStream();

				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				String Dversion = null;
				String Dfilename = null;
				while (eventType != XmlPullParser.END_DOCUMENT) 
				{
					if (eventType == XmlPullParser.START_TAG) 
					{
						if (parser.getName() != null
								&& parser.getName().equals("item")) 
						{
							if (parser.getAttributeValue("", "name").equals("xgj")) 
							{
								Dversion = parser.getAttributeValue("", "ver");
								Dfilename = parser.getAttributeValue("", "dbname");
								// Breaking out leaves the rest of the document unread, so only the
								// first matching item counts.
								break;
							}
						}
					}
					eventType = parser.next();
				}
				if (Dversion != null && Dfilename != null) 
				{
					LogHelper.i("checkVersion_ver","Dversion/Lversion="+Dversion+"/"+this.version);
					boolean sameVersion=false;
					try
					{
					int DversionNum = Integer.parseInt(Dversion);
					int LversionNum = Integer.parseInt(version);
					// Example: server 20170501 against local 20170428 parses to two nonzero
					// numbers and the server's is larger, so it is a new version. An equal or
					// smaller server number counts as the same version.
					if(DversionNum!=0&&LversionNum!=0)
					{
						if(DversionNum>LversionNum)
						{
							sameVersion=false;
						}
						else
						{
							sameVersion=true;
						}
					}
					else
					{
						// When either number is 0, or when parsing fails in the catch below, only
						// a case-insensitive exact match counts as the same version.
						if(Dversion.equalsIgnoreCase(version))
						{
							sameVersion=true;
						}
						else
						{
							sameVersion=false;
						}
					}
					}catch(Exception e)
					{
						LogHelper.e(TAG, "checkVersion Exception="+e.toString());
						if(Dversion.equalsIgnoreCase(version))
						{
							sameVersion=true;
						}
						else
						{
							sameVersion=false;
						}
					}
					
					if (sameVersion) 
					{ // 为同一版本
						result = 1;
					} else
					{//不同版本
						this.downloadUrl = s + Dfilename;
						this.version = Dversion;
						result = 0;
					}
					LogHelper.i("downloadUrl",downloadUrl);
					return result;
				} else 
				{
					// A list without the item moves on to the next server. If every server lacks
					// it, result stays 0, or stays 2 if an earlier server threw, since a failure
					// also continues the loop.
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.e(TAG, "checkVersion Exception="+e.toString());
				result = 2;
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (conn != null)
					conn.disconnect();
			}
		}
		return result;
	}

	public void startDownload() throws MalformedURLException, IOException, RuntimeException {
		// Nothing resets stop to false once stopDownload has set it, so this object then ends
		// every later call as a failure.
		if(stop){
			onComplete(false);
			return;
		}
		if(downloadThread != null){
			downloadThread.stopDownload();
			downloadThread = null;
		}
		LogHelper.i(TAG, "startdownloadDB="+downloadUrl);
		stop = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.connect();
			fileSize = conn.getContentLength();
			if (fileSize <= 0)
				throw new RuntimeException("无法获知文件大小 ");
		}catch (Exception e) {
			LogHelper.e(TAG, "startDownload Exception="+e.toString());
			onComplete(false);
			return;
		}finally {
			if(conn != null){
				conn.disconnect();
			}
		}
		boolean isCreateNewFile = true;
		int curpose = 0;
		saveFile = new File(saveDir, fileName);
		// To resume, the saved version and size must equal the current ones and the file must
		// exist. Otherwise a fresh file is allocated and the progress is reset.
		if (sharedPre.getString("version", "0").equals(version)&& sharedPre.getInt("filesize", 0) == fileSize&& saveFile.exists()) 
		{   //文件已存在
			isCreateNewFile = false;
			// complete defaults to true when absent. A finished download is unpacked again only if
			// the extracted database is missing.
			if(sharedPre.getBoolean("complete", true)){
				File dbfile = new File(AppConfig.DBEXTRACTFILENAME);
				if(dbfile.exists()){
					onComplete(true);
				} else {
					try {
						downloadSuccess();
						onComplete(Decompression.deCompressFirst(saveDir+fileName,AppConfig.DBEXTRACTFILENAME));
					} catch (Exception e) {
						e.printStackTrace();
						onComplete(false);
					}
				}
				return;
			}
			curpose = sharedPre.getInt("curPos", 0);
		} 
		
		if (isCreateNewFile) {
			sharedPre.edit().putInt("filesize", fileSize)
					.putInt("curPos", 0).putString("version", version)
					.putBoolean("complete", false).commit();
			if (fileSize>Storage.getAvailableSpace()) {
				onComplete(false);
				return;
			}
			// The file is allocated at full size up front, so each chunk can be written at its own
			// offset.
			Utils.createNewFile(saveFile, fileSize);
		}

		if(downloadInfo != null){
			downloadInfo = null;
		}
		downloadInfo = new int[4]; //下载长度 ，总长度 ，下载错误次数
	
		LogHelper.i(TAG, "startDownload fileSize="+fileSize);
		if (listener != null)listener.downloadPro(version, curpose, fileSize);
			// The slots are filled under the lock before the thread starts, so the thread reads
			// the resume position.
			synchronized(mTaskLocker){
				downloadInfo[1] = curpose;
				downloadInfo[2] = fileSize;	
				downloadInfo[3] = 1;
				downloadThread = new DownloadThread(saveFile, downloadUrl);
				Utils.getExecutor().execute(downloadThread);
			}
	}

	private void onTaskItemFinished(int finishType) {
		// Type 4 marks a normal end of stream. It unpacks only when the position has reached the
		// total size, so a thread stopped early reports nothing.
		if (finishType == 4) 
		{
			boolean finished = true;
			synchronized (mTaskLocker) 
			{
				finished &= !(downloadInfo[1] < downloadInfo[2]);
			}
			if (finished) 
			{
				try {
					LogHelper.d("downloadUpdateDB","onTaskFinished");
					sharedPre.edit().putBoolean("complete", true).commit();
					downloadSuccess();
					onComplete(Decompression.deCompressFirst(saveDir
					+ fileName,AppConfig.DBEXTRACTFILENAME));
				} catch (Exception e) {
					LogHelper.e("downloadupdateDB",e.toString());
					onComplete(false);
				}
			}
		} else if (finishType == 7) {
			onComplete(false);
		} else {
			// Any other type, such as 6 from a failed or short read, retries until the attempt
			// counter reaches MAX_RETRY_TIMES.
			if (downloadInfo[3] >= MAX_RETRY_TIMES) {
				onComplete(false);
			}
			else{
				this.onRretryDownloadItem();
			}
		}
	}


	private void downloadSuccess() {
		if (listener != null){      
			listener.downloadSuccess();
		}
	}

	private void onComplete(boolean result) {
		LogHelper.d("onComplete", "onComplete flag= " + result);
		if (listener != null) {
			// On success a last progress of size over size is sent first. The listener's
			// onComplete always receives the extraction path and version.
			if (result)
				listener.downloadPro(version, fileSize, fileSize);
			listener.onComplete(result, extractFilename, version);
		}
	}

	private void onRretryDownloadItem() {
		Utils.getExecutor().execute(new Runnable() {
			public void run() {
				try {
					Thread.sleep(RETRY_WAIT_TIMES);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stop) {
					onComplete(false);
					return;
				} else {
					synchronized (mTaskLocker) {
						downloadInfo[3]++;
					}
					final DownloadThread task = new DownloadThread(saveFile,downloadUrl);
					synchronized (mTaskLocker) {
						// A null downloadThread means stopDownload ran during the wait, so the
						// retry ends as a failure instead of starting a new thread.
						if (downloadThread != null) {
							downloadThread.stopDownload();
							downloadThread = task;
							Utils.getExecutor().execute(task);
						} else {
							onComplete(false);
						}
					}
				}
			}
		});
	}

	public void stopDownload() {
		// The check is repeated under the lock because a retry task may replace the thread in the
		// meantime.
		if(downloadThread != null){
			LogHelper.i(TAG, "stopDownload");
			stop = true;
			synchronized(mTaskLocker){
				if(downloadThread != null){
					downloadThread.stopDownload();
					downloadThread = null;
				}
			}
		}
	}

	class DownloadThread extends Thread {
		static final int BUFFERSIZE = 1024 * 64;
		private boolean stopDownload = true;
		private final File saveFile;
		String downPath;

		public DownloadThread(File saveFile, String path) {
			this.saveFile = saveFile;
			this.downPath = path;
			stopDownload = false;
		}

		protected void stopDownload() {
			// The read loop checks this flag before each read, so a stop takes effect after the
			// current chunk.
			stopDownload = true;
			try {
				interrupt();
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			int finishType = 4;
			if (downloadInfo[2] >= 0)finishType = download();
			onTaskItemFinished(finishType);
		}

		private int download() {
			int finishType = 4;
			HttpURLConnection http = null;
			InputStream inStream = null;
			RandomAccessFile rndFile = null;
			int curPos = downloadInfo[1];
			try {
				http = (HttpURLConnection) (new URL(downPath)).openConnection();
				http.setRequestProperty("Connection", "Keep-Alive");
				// The range starts at the saved position, so a resumed or retried attempt fetches
				// only the remaining bytes.
				http.setRequestProperty("Range", "bytes=" + curPos + "-"
						+ downloadInfo[2]);
				http.connect();
				inStream = http.getInputStream();
				byte[] buffer = new byte[BUFFERSIZE];
				int len = 0;
				// Mode rws writes content and metadata to storage on each write. The seek places
				// new bytes right after those already saved.
				rndFile = new RandomAccessFile(saveFile, "rws");
				rndFile.seek(curPos);
				while ((!stopDownload) && (len = inStream.read(buffer, 0, buffer.length)) != -1) 
				{
					rndFile.write(buffer, 0, len);
					curPos += len;
					downloadInfo[1] = curPos;
					// Saving the position after every chunk lets a later startDownload resume from
					// it.
					sharedPre.edit().putInt("curPos", curPos).commit();
					downloadInfo[3] = 1;
					if (listener != null)
						listener.downloadPro(version, curPos, fileSize);
				}
				// A stream that ended before the whole file arrived is retried like a failed one.
				if (!stopDownload && curPos < downloadInfo[2]) finishType = 6;
			} catch (Exception e) {
				LogHelper.e(TAG, "download Exception="+e.toString());
				finishType = 6;
			} finally {
				synchronized (mTaskLocker) {
					// The position is stored under the lock whether the attempt ended normally or
					// by an exception, so the next retry resumes from there.
					downloadInfo[1] = curPos;
				}
				try {
					if (inStream != null)
						inStream.close();
				} catch (Exception e) {
				}
				try {
					if (http != null)
						http.disconnect();
				} catch (Exception e) {
				}
				try {
					if (rndFile != null) {
						rndFile.close();
					}
				} catch (Exception e) {
				}
			}
			return finishType;
		}
	}
}
