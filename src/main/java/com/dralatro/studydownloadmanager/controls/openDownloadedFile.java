/*
 * Opens a downloaded file according to its extension. A plain file is handed to a fixed external
 * app through an Intent. A zip or rar archive goes to the layer-specific handling in openFileDir,
 * first extracted on a background executor when its layer requires that, and then its contents are
 * opened. doOpenFile is the entry point: open stores the path in newName and, unless the main
 * activity reports a paused state, openByClassName builds and starts the Intent. Toasts and
 * progress dialogs are sent as handler messages, and the activity passed in must be a MainActivity
 * because open casts it.
 */
package com.dralatro.studydownloadmanager.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.MainActivity;
import com.dralatro.studydownloadmanager.R;
import com.dralatro.utils.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class openDownloadedFile {
	/**
	 * The path last given to open; openByClassName and the rf4 dialog's click listener both read
	 * it, so the cached dialog always launches whichever file was opened most recently.
	 */
	private String newName = null;
	private Handler handler;
	private Activity activity = null;
	/**
	 * Built on the first rf4 open and reused after that; this class never sets it back to null.
	 */
	private AlertDialog openListDlg = null;
	public openDownloadedFile(Handler handler,Activity activity) {
		this.handler = handler;
		this.activity = activity;
	}
	
	/**
	 * Returns true only when a non-archive file was passed to open. Archives return false even
	 * when extraction and opening continue afterwards. A null or empty name returns false with no
	 * toast, and a missing or extensionless file shows a toast and returns false.
	 */
	public boolean doOpenFile(final String Layer,final String fileName) {
		if(fileName == null || fileName.isEmpty())
			return false;
			
		File file = new File(fileName);
		if(!file.exists()) {
			Utils.showToast(handler,activity, R.string.Msg_FileNotExist);
			return false;
		}
		
		String extension = "";
		// The extension is the text after the last dot: "/sdcard/x.zip" gives "zip", but a dot
		// only in a folder, as in "/sdcard/a.b/c", gives "b/c", which then falls through to open.
		int idx = fileName.lastIndexOf(".");
		if( idx > -1){
			extension = fileName.substring(idx + 1);
		}
		if(extension.isEmpty()){
			Utils.showToast(handler,activity, R.string.Msg_FileTypeNotKnowned);
			return false;
		}
		
		if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("rar")) {
			analysisCompressionFile(Layer,fileName);
			return false;
		}else{
			open(fileName);
		}

		return true;
	}

	private void open(final String fileName) {
		newName = fileName;
		// While paused, the path is still stored in newName but no app is launched.
		if(!((MainActivity)activity).getOnPauseState()){
			openByClassName();
		}
	}
	/**
	 * Returns a map with "icon" and "label" keys, the same keys OpenAdapter reads, or null when
	 * the package is not installed.
	 */
	private Map<String, Object> getIconAndLabel(String packageName)
	{
		Map<String, Object> map = null;
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			Drawable icon = info.applicationInfo.loadIcon(pm);
			String label = info.applicationInfo.loadLabel(pm).toString();
			
			map = new HashMap<String, Object> ();
	        map.put("icon", icon);
	        map.put("label", label);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return map;
	}
	/**
	 * Row view for the rf4 chooser, filled from one icon-and-label map per row; a recycled
	 * convertView is reused instead of inflating a new one.
	 */
	class OpenAdapter extends MyAdapter<Map<String, Object>>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(activity.getApplicationContext(), R.layout.openfile_item, null);
			}
			
			ImageView imgAppIcon = (ImageView) convertView.findViewById(R.id.imgAppIcon);
			imgAppIcon.setImageDrawable((Drawable) getItem(position).get("icon"));
			TextView txtAppLabel = (TextView) convertView.findViewById(R.id.txtAppLabel);
			txtAppLabel.setText(getItem(position).get("label").toString());
			
			return convertView;
		}
		
	}
	
	public void dismissOpenListDlg(){
		if(openListDlg != null && openListDlg.isShowing()){
			openListDlg.dismiss();
		}
	}
	/**
	 * Chooses the target by the lowercased suffix of newName, so ".MP4" matches like ".mp4". Every
	 * branch except rf4 only configures the shared Intent, which is then started once at the end.
	 * Any exception while starting becomes a toast naming the file.
	 */
	private void openByClassName() {
		try{
			Intent intent = new Intent();
			String tmp = newName.toLowerCase();
			if(tmp.endsWith(".rf4")){
				// let the user choose which app opens the file
				handler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						// The list is built only once, so apps installed after the first rf4 open
						// do not appear in later dialogs.
						if(openListDlg == null){
							List<Map<String, Object>> listItems = new ArrayList<Map<String,Object>>();
							Map<String, Object> map1 = getIconAndLabel("com.dralatro.wuwei");
							Map<String, Object> map2 = getIconAndLabel("com.dralatro.studyword");
							// With neither app installed, only a toast is shown and openListDlg
							// stays null, so the next rf4 open checks again.
							if(map1 == null && map2 == null){
								showToast(activity.getString(R.string.Msg_CannotOpenFile) + newName);
								return;
							}
							if(map1 != null){
								listItems.add(map1);
							}
							if(map2 != null){
								listItems.add(map2);
							}
							
							OpenAdapter adapter = new OpenAdapter();
							adapter.setDataSource(listItems);
							
							openListDlg = new AlertDialog.Builder(activity)
							.setTitle("选择要使用的应用程序：")
							.setAdapter(adapter, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										Intent intent = new Intent();
										// which is the tapped row index. Row 0 is the wuwei app
										// only when map1 exists; otherwise the single row is the
										// studyword app, so every other case targets it. The two
										// apps receive the path under different extra keys.
										if(which == 0 && map1 != null){
											intent.putExtra("path",newName);
											intent.setClassName("com.dralatro.wuwei","com.dralatro.wuwei.FiveDimesion");
										}else{
											intent.putExtra("fileName",newName);
											intent.setClassName("com.dralatro.studyword","com.dralatro.studyword.MainActivity");
										}
										
										activity.startActivity(intent);
									} catch (Exception e) {
										showToast(activity.getString(R.string.Msg_CannotOpenFile) + newName);

									}
								}
							})
							.create();	
						}

						if(openListDlg != null){
							openListDlg.show();
						}
					}
				});
				return;
				
			}else if(tmp.endsWith(".sty")){
				intent.setClassName("com.dralatro.StoryEden", "com.dralatro.StoryEden.viewpagerwidgt.ViewPagerActivity");
			
				intent.putExtra("file",newName);
				intent.putExtra("isStudyManagerOpen",true);
			}
			else if(tmp.endsWith(".rmvb")||tmp.endsWith(".mp4")){
				intent.setClassName("com.dralatro.mediaplayer","com.dralatro.movie.MovieActivity");
				intent.putExtra("path",newName);
			}
			else if(tmp.endsWith(".ptd")){
				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra("file",newName);
				ComponentName comp = new ComponentName("com.dralatro.tutor", "com.dralatro.tutor.ChapterActivity");
				intent.setComponent(comp);				
			}
			else if(tmp.endsWith(".exa") || tmp.endsWith(".mxd")){
				intent.setAction("android.intent.action.HGDataDisplay");
				intent.putExtra("fileName",newName);
			}
			else if(tmp.endsWith(".pdt") || tmp.endsWith(".rf1")){
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("enterFrom", true);
				intent.putExtra("filename", newName);
				ComponentName comp = new ComponentName("com.dralatro.AnimEduc","com.dralatro.AnimEduc.AnimEducActivity");
				intent.setComponent(comp);
			}
			else if(tmp.endsWith(".prd")){
				//BC
				Intent sdintent = new Intent("android.intent.action.BOOKCASE_RESTART");
				activity.sendBroadcast(sdintent);
				intent.putExtra("path", newName);
				ComponentName comp = new ComponentName("com.dralatro.lus", "com.dralatro.lus.LusActivity");
				intent.setComponent(comp);					
			}
			else if(tmp.endsWith(".ftm")){				
				//BC
				Intent sdintent = new Intent("android.intent.action.BOOKCASE_RESTART");
				activity.sendBroadcast(sdintent);
				intent.putExtra("path", newName);
				ComponentName comp = new ComponentName("com.dralatro.ftmlus", "com.dralatro.ftmlus.LusActivity");
				intent.setComponent(comp);				
			}
			else if(tmp.endsWith(".bin")){				
				//BC
				Intent sdintent = new Intent("android.intent.action.BOOKCASE_RESTART");
				activity.sendBroadcast(sdintent);
				intent.putExtra("path", newName);
				ComponentName comp = new ComponentName("com.dralatro.elabin", "com.dralatro.elabin.activity.MainActivity");
				intent.setComponent(comp);				
			} else if (tmp.endsWith(".dlg")) {
				intent.setClassName("com.dralatro.oraltraining", "com.dralatro.oraltraining.FileListActivity");
				intent.setAction(Intent.ACTION_VIEW);
				// dlg and ort files are passed as a file Uri in the Intent data rather than as an
				// extra.
				File filename = new File(newName);
				intent.setData(Uri.fromFile(filename));
				
			} else if (tmp.endsWith(".ort")) {
				intent.setClassName("com.dralatro.oraltest", "com.dralatro.oraltest.OralTestActivity");
				File filename = new File(newName);
				intent.setData(Uri.fromFile(filename));
				
			} else if (tmp.endsWith(".txt")||tmp.endsWith(".umd")) {
				intent.setClassName("com.dralatro.ebook", "android.app.NativeActivity");
				intent.putExtra("file", newName);
				
			} else if (tmp.endsWith(".fte")) {
				intent.setClassName("com.dralatro.train", "com.dralatro.train.MainActivity");
				intent.putExtra("type", "exercise");
				intent.putExtra("file", newName);
				
			} else if (tmp.endsWith(".fta")) {
				intent.setClassName("com.dralatro.train", "com.dralatro.train.MainActivity");
				intent.putExtra("type", "exam");
				intent.putExtra("file", newName);
				
			} else if (tmp.endsWith(".ftl")) {
				intent.setClassName("com.dralatro.train", "com.dralatro.train.MainActivity");
				intent.putExtra("type", "study");
				intent.putExtra("file", newName);
				
			}else if(tmp.endsWith(".tpt")){			
				intent.setClassName("com.dralatro.Q.interestingblocks","com.dralatro.Q.interestingblocks.GameActivity");
				intent.putExtra("path", newName);
			}else if(tmp.endsWith(".ebs")){
				intent.putExtra("path", newName);
				ComponentName comp = new ComponentName("com.dralatro.entrancetest", "com.dralatro.writtenexamination.WrittenExaminationActivity");
				intent.setComponent(comp);
			}else if(tmp.endsWith(".ems")){
				intent.putExtra("path", newName);
				ComponentName comp = new ComponentName("com.dralatro.entrancetest", "com.dralatro.audition.AuditionActivity");
				intent.setComponent(comp);
			}
			// Shared start for every non-rf4 branch; an extension matching no branch reaches this
			// call with an Intent that carries no target.
			activity.startActivity(intent);			
		}
		catch (Exception e)
		{
			showToast(activity.getString(R.string.Msg_CannotOpenFile) + newName);
		}
		
		
	}
	/*
	 * Hands the extracted files to the application that matches the layer.
	 */
	private void openFileDir(String Layer,String FileName,ArrayList<String> fileLists){
		if(fileLists != null){
			String Folder = "";
			// Folder is the first path level below the archive's directory in the first list
			// entry. With FileName "/a/b.zip", idx1 is 2, and an entry "/a/b/c.mp3" gives idx2 4
			// and Folder "/a/b". It is used only in the log.
			int idx1 = FileName.lastIndexOf("/");
			int idx2 = fileLists.get(0).indexOf("/",idx1 + 1);
			if(idx2 > -1){
				Folder = fileLists.get(0).substring(0, idx2);
			}
			LogHelper.d("openFileDir", "Layer:" + Layer + "  FileName:" + FileName + "  Folder:" + Folder);
			Utils.LogListArray("openFileDir", fileLists);
		}
		
		Intent intent = new Intent();
		// The layer is matched against two fixed names. The first launches its game with the whole
		// file list after sending MSG_MOVETOBACK, the second notifies StudyManagerCommon, and any
		// other layer only gets a toast. fileLists is null when called without extraction.
		if(Layer.equals("拍拍鼓")){
			intent.putStringArrayListExtra("path",fileLists);
			intent.putExtra("filename",FileName);
			intent.setClassName("com.dralatro.Q.patpatdrum","com.dralatro.Q.patpatdrum.GameActivity");
			Utils.sendMessageWithDetails(handler, MainActivity.MSG_MOVETOBACK, null, 0, 0, 0);
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				showToast(activity.getString(R.string.Msg_CannotOpenFile) + FileName);
			}
		}else if(Layer.equals("小歌手")){
			StudyManagerCommon.sendMessageToFlashOthers(activity, null, "upDate", Layer, FileName, true);
			Utils.sendMessageWithDetails(handler, MainActivity.MSG_MOVETOBACK, null, 1, 0, 0);
		}else{
			Utils.showToast(handler,activity, R.string.Msg_OpenFileUnUnion);
		}

	}
	/**
	 * Toasts are sent through the handler as MSG_SHOW_TOAST, so this is safe to call from the worker
	 * thread.
	 */
	private void showToast(final String toastMsg){
		Utils.sendMessageWithDetails(handler, MainActivity.MSG_SHOW_TOAST, toastMsg, 0, 0, 0);
	}
	private void analysisCompressionFile(final String Layer,final String fileName) {
		// Layers that need no extraction go straight to openFileDir with a null list, and no
		// progress dialog is shown.
		if(!MachineLimit.isFileNeedDecompression(Layer)){
			openFileDir(Layer, fileName, null);
			return ;
		}
		// show the decompressing dialog
		Utils.sendMessageWithDetails(handler, MainActivity.MSG_SHOW_PROGRESSDLG, activity.getString(R.string.MSG_Decompression), 0, 0, 0);
		Utils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String tmpFileName = fileName;
				String savePath = null;
				int idx;
				// savePath is either the archive path without its extension ("/a/b.zip" gives
				// "/a/b") or the archive's own directory ("/a"). With no matching character,
				// savePath stays null and only a failure toast is shown.
				if(MachineLimit.isNeedCreatDecFolder(Layer))
					idx = tmpFileName.lastIndexOf(".");
				else
					idx = tmpFileName.lastIndexOf("/");
				if(idx > -1){
					savePath = tmpFileName.substring(0,idx);
				}
				if (savePath != null) {
					int decomState = 0;
					ArrayList<String> fileLists = new ArrayList<String>();
					// When the extracted files are already present, extraction is skipped and
					// decomState stays 0, so the list left in fileLists by the check is used.
					if (!Decompression.checkDecompressionFileExists(savePath,tmpFileName, fileLists)) {
						decomState = Decompression.analysisDecompression(Layer, savePath,tmpFileName,StudyService.devicePath.checkAvailableSpaceBySavePath(savePath));
						if (decomState !=0)
							LogHelper.i("opendFile","getFileListFailed: " + tmpFileName);
						
						// Codes 1 to 4 each map to a message, while other nonzero codes are only
						// logged. Any nonzero code skips the opening step below.
						switch (decomState) {
						case 1:
							Utils.showToast(handler,activity, R.string.Msg_FileNotExist);
							break;
						case 2:
							Utils.showToast(handler,activity, R.string.Msg_FileTypeNotKnowned);
							break;
						case 3:
							Utils.showToast(handler,activity, R.string.Msg_OpenFileFailed_noSpace);
							break;
						case 4:
							Utils.showToast(handler,activity, R.string.Msg_decomFileFailed);
							break;
						default:
							break;
						}
					}
					// A single extracted file is opened directly through open, on this worker
					// thread. Several files go to openFileDir with the original archive name, and
					// an empty list shows a failure toast.
					if (decomState == 0) {
						if (fileLists.size() == 0)
							Utils.showToast(handler,activity, R.string.Msg_OpenFileFailed);
						else if (fileLists.size() == 1){
							open(fileLists.get(0));
						}else {
							openFileDir(Layer,fileName, fileLists);
						}
					}
				} else {
					Utils.showToast(handler,activity, R.string.Msg_OpenFileFailed);
				}
				// Dismissal is requested after every outcome, including failures.
				if (handler != null) {
					// Sent on every outcome, including failures, to close what MSG_SHOW_PROGRESSDLG opened.
					Utils.sendMessageWithDetails(handler, MainActivity.MSG_DISMISS_DIALOG, null, 1, 0, 0);
				}

			}
		});
	}
}
