/*
 * Holds process-wide settings as static fields: fixed sizes, delays, file names and paths, and
 * layout counts that screens read. When the class loads, the static blocks run in order: the first
 * sets isTestMode from whether a marker file exists on external storage, and the second sets
 * machineName. setFragmentHeight reads the content view's height, so it must be called after that
 * view has been laid out. It rewrites the item counts, the bar height and the spinner limit, so
 * any read before that call sees the defaults.
 */
package com.dralatro.studydownloadmanager;

import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Window;

import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.utils.LogHelper;

import java.io.File;

public class AppConfig {
	
	/**
	 * true 为测试状态 ， false 为上线状态
	 */
	public static boolean isTestMode = true; 
	
	static{
		// Static initializers run in textual order, so this result replaces the true set in the
		// field declaration, and a missing marker file leaves isTestMode false.
		File file = new File(Environment.getExternalStorageDirectory() + "/studyManager.test");
		if(file != null && file.exists()){
			isTestMode = true;
		}else{
			isTestMode = false;
		}
		LogHelper.d("isTestMode", "" + isTestMode);
	}
	
	/**
	 *触摸滑动响应的距离
	 */
	public static final int TOUCH_MAX_YPOSE = 8;
	//最大的id值
	public static final int DB_O_MINREFID = 2000000000; 
	public static final int DB_MIN_REFID = 147483640;
	public static String machineName = "G50";
	public static final String dbVersion = "20170428";
	 public static final String VERSION_FILENAME = "DSLUpdate/reaboy_server.xml";
	 public static final int GridEvePut = 20;
	 public static final int EvMoveSize = 2;
	 public static final int itemHeight = 48;
	 public static final int dialogShowDelay = 200;
	 public static final int everySize = 1024*1024;
	 public static final int updateDbTime = 1000;
	 public static final int mouseScrollY = 12;
	 public static final int WAIT_TIME = 600;
	 public static  int SpinnerItemHeight = 27;
	 public static int maxSpinnerItem = 11;
	 public static String savePathData[] = new String[]{"本地磁盘","TF存储卡"};
	 public static int savePathMode = 0; //下载路径的模式的序号,显示时直接取
	 
	 public static final String DB_NAME = ".base.tm";
	 public static final String DBFILENAME = "XiaoGuanJia_Unicode.zip";	
	 public static final String DB_SRC_NAME = "base.db";
	 public static final String DBSAVEDIR = Environment.getExternalStorageDirectory()+"/.kjxz_tmp/";
	 public static final String DBEXTRACTFILENAME = DBSAVEDIR + "XiaoGuanJia.db";
	
	static {
		machineName = Utils.getMachineModule();
		machineName ="G300";
		LogHelper.d("machineName",machineName);
		
	}

	 
	//////////////////////////////////////////////////////
	/**
	 * 在实际的使用中 ，通过重新计算以下值来适应不同尺寸的要求。
	 * 
	 ***********************************************************/  
	public static int systemBarHeight = 27; //底部导航条的高度 
	public static int recommendMaxItem = 10;   //推荐课程界面的最大条目数
	public static int resourceMaxItem = 10;   //各kjw文件夹的最大条目数
	public static int downloadMaxItem = 5;   //下载中界面的最大条目数
	public static int resItemHeight = 97;     //各kjw文件夹的给条目的高度。
	public static int recommendItemHeight = 0;  //推荐课程条目的高度
	public static int recommendMinItem = 0;   //推荐课程界面的的第一屏条目数
	
	/** 跳过资源界面的最大条目数*/
	public static int skipResourcesMaxItem = 6;   //跳过资源界面的最大条目数
	/** 跳过正在下载界面的最大条目数*/
	public static int skipDownloadingMaxItem = 5; //跳过正在下载界面的最大条目数
	
	
	/**
	 * 以上为需要计算的项目
	 ***********************************************************/  
	
	
	/**
	 * 调用此方法时机：已经可以确定 各个界面的尺寸。 
	 * 			调用后可以 动态设置 各个参数的结果。 
	 */
	public static void setFragmentHeight(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int windowHeight = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
		int systembarHeight = screenHeight-windowHeight;
		
		int baseHeight = 483+10+22;
		// Example with a content height of 800: baseHeight is 515, so recommendItemHeight becomes
		// 800 - 515 + 10 = 295, and recommendMinItem becomes (295/96 + 1) * 2 = 8.
		int baseItemHeight = windowHeight - baseHeight+10;
		
		recommendItemHeight = baseItemHeight;
		resourceMaxItem = ((windowHeight - 271)/96 +1) * 2;
		downloadMaxItem = (windowHeight - 251)/100 +1;
		recommendMaxItem = ((recommendItemHeight + 243)/96 +1) * 2;
		recommendMinItem = (recommendItemHeight /96 +1) * 2;
		
		// Integer division rounds down and the + 1 adds a partly visible row. At a height of 800
		// this gives (698/96 + 1) * 2 = 16 resource items and 655/96 + 1 = 7 downloading items.
		skipResourcesMaxItem = ((windowHeight - 102)/96 + 1) * 2;
		skipDownloadingMaxItem = (windowHeight - 145)/96 + 1;
		
		//直接设置固定值，覆盖以上计算结果
		resourceMaxItem = 8;
		downloadMaxItem = 4;
		recommendMaxItem = resourceMaxItem;
		
		// The gap between the screen and content heights is taken as the bar height, less 8 when
		// nonzero, so a gap of 35 stores 27.
		if(systembarHeight == 0){
			systemBarHeight = 0 ;
		}else{
			systemBarHeight = systembarHeight - 8;
		}
		
		//G11、G12 机型限制下拉条目数
		maxSpinnerItem = 10000;
		// Any other model leaves the spinner effectively unlimited at 10000 entries.
		if(machineName.equalsIgnoreCase("G11") || machineName.equalsIgnoreCase("G12")){
			maxSpinnerItem = 7;
		}
	}
	
	
}
