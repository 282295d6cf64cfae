/*
 * Hosts one ViewPager page (the FragmentSkip list) and connects it to StudyService, which provides
 * the DbHelper and DownloadPool. At startup, onCreate reads the intent extras into skipItem and
 * binds the service. A background thread then polls until the binder exposes a ready helper and
 * posts MSG_GETSERVICEDATA, which fetches the helper and pool and posts MSG_SETVERHELP to build
 * the page. Executor threads, the StuManActivityReceiver broadcast receiver and the fragment send
 * their work to the main-thread handler as message codes. The dialog methods share fields such as
 * shownRefId, dlstatus and the skipAction values, and listeners read these only when clicked.
 */
package com.dralatro.studydownloadmanager;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.velbetix.update.UpdateChecker;
import com.dralatro.dialog.CheckDbUpBookDialog;
import com.dralatro.dialog.DbUpdateDialog;
import com.dralatro.dialog.DbUpgradeDialog;
import com.dralatro.dialog.DeleteBookDialog;
import com.dralatro.dialog.LLDialog;
import com.dralatro.dialog.NetWorkDialog;
import com.dralatro.dialog.SelectDownLoadDialog;
import com.dralatro.encrypt.Encryption;
import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.controls.BaseFragment;
import com.dralatro.studydownloadmanager.controls.ChangeIdToString;
import com.dralatro.studydownloadmanager.controls.MachineLimit;
import com.dralatro.studydownloadmanager.controls.MyAlertDialog;
import com.dralatro.studydownloadmanager.controls.StudyManagerCommon;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.studydownloadmanager.controls.bookMessageDialog;
import com.dralatro.studydownloadmanager.controls.openDownloadedFile;
import com.dralatro.studydownloadmanager.download.DbHelper;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.dralatro.studydownloadmanager.download.DownloadPool;
import com.dralatro.studydownloadmanager.download.DownloadingItemForUI;
import com.dralatro.studydownloadmanager.download.Resource;
import com.dralatro.studydownloadmanager.download.SkipItem;
import com.dralatro.utils.LogHelper;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "MainActivity";

    // Message
    public static final int MSG_UPDATE_RECOMMEND_NAVIGATION_LIST = 0;
    /**
     * Besides being handler codes, the public ids also arrive as the messageId extra of
     * STUMANACT_ACTION broadcasts, and any id not singled out there is forwarded to the handler
     * unchanged. Each value must therefore stay distinct; the numbers are not contiguous.
     */
    public static final int MSG_UPDATE_RESOURCE_LIST = 1;
    public static final int MSG_UPDATE_DOWNLOADED = 2;
    public static final int MSG_RESUME_DOWNLOAD = 5;
    public static final int MSG_NETWORK_CHECK = 6;
    public static final int MSG_RESOURCE_LOAD_COMPLETED = 7;
    public static final int MSG_DISMISS_DIALOG = 8;
    public static final int MSG_CHECKUPDATE = 9;
    public static final int MSG_SHOW_TOAST = 17;
    public static final int MSG_SHOW_PROGRESSDLG = 18; // 显示进度对话框
    public static final int MSG_DISMISS_PROGRESSDLG = 20;

    /**
     * Marks the point in startup where the service binder has a ready database helper; its handler
     * case fetches helper and pool and continues to MSG_SETVERHELP.
     */
    public static final int MSG_GETSERVICEDATA = 36;
    public static final int MSG_FLASH_RECOMESBAR = 48;
    public static final int MSG_SHOW_RESDIALOG = 56;
    public static final int MSG_BOOKMESSAGE_TOUCH = 57;
    public static final int MSG_DISMISS_BOOKMESSAGEDIALOG = 71;
    public static final int MSG_FLASH_DOWNLOADING = 67;
    public static final int MSG_SEARCH_CURPOS = 68;
    public static final int MSG_DELETE_DAILOGSHOW = 39;
    public static final int MSG_COVER_FILE = 40;
    /**
     * MSG_DOWNLOAD_REFRESH carries a resource id in arg1 and a new state in arg2; the broadcast
     * path treats it like the other state-carrying ids.
     */
    public static final int MSG_DOWNLOAD_REFRESH = 15;
    public static final int MSG_DOWNLOAD_CONTINUE = 14;
    /**
     * For this code, obj is the download URL and arg1 the resource id; both are stored before the
     * pause/cancel dialog is shown.
     */
    public static final int MSG_DOWNLOAD_PAUSE_OR_CANCEL = 13;

    /**
     * For MSG_DOWNLOAD_URL, obj is the downloaded file path and arg2 the resource id.
     * MSG_DOWNLOAD_URLCUR reads only arg2.
     */
    public static final int MSG_DOWNLOAD_URL = 21;
    public static final int MSG_DOWNLOAD_URLCUR = 22;

    /**
     * MSG_MOVETOBACK starts setActivityBack. That method posts MSG_TOBACKERROR_FINISH 300 ms later
     * as a check that the task really went to the background.
     */
    public static final int MSG_MOVETOBACK = 74;
    public static final int MSG_FINISH = 75;
    public static final int MSG_TOBACKERROR_FINISH = 76;
    public static final int MSG_SETVERHELP = 64;
    public static final int MSG_FLASH_SKIPDOWNLOADSTATE = 77;
    public static final int MSG_SKIPBUTTONACTION = 78;

    public static final int MSG_DISMISSOPENDIALOG = 79;
    public static final int MSG_SHOWSETTING_POPUP = 80;

    private static final int MSG_DOWNLOAD_OBSERVER = 31; //监听下载状态
    private static final int MSG_SETRESOURCE_STATE = 32; //接受广播，改变资源状态

    // tab
    public static final int TAG_RECOMMEND = 0 + 256;
    /**
     * Tab tags are page indexes offset by 256. TabClickListener subtracts TAG_RECOMMEND to get the
     * index, so TAG_SKIP (261) maps to index 5. getFragmentByTag resolves only TAG_SKIP.
     */
    public static final int TAG_RESOURCE = 1 + 256;
    public static final int TAG_COACH = 2 + 256;
    public static final int TAG_DOWNLOADING = 3 + 256;
    public static final int TAG_DOWNLOADED = 4 + 256;
    public static final int TAG_SKIP = 5 + 256;

    /**
     * getNetWorkStatus returns these values. Any connection type other than Wi-Fi or mobile counts
     * as NETWORKSTATUS_NOTCONNECT.
     */
    public static final int NETWORKSTATUS_MOBILE = 1;
    public static final int NETWORKSTATUS_WIFI = 2;
    public static final int NETWORKSTATUS_NOTCONNECT = -1;

    /**
     * StuManActivityReceiver listens for this action. The sender puts the message id and its
     * arguments in the extras messageId, timeDealy, messageShow, msgId1 and msgId2.
     */
    public static final String STUMANACT_ACTION = "com.dralatro.eden.action.SENDMESSAGE";
    /**
     * This is the only page. skipInit creates it lazily from addTab, so it is null until the
     * service data has arrived, and every handler case checks it first.
     */
    private FragmentSkip skipFragment;

    /**
     * Taken from the binder in MSG_GETSERVICEDATA and replaced after a database copy in
     * copyUpDateDb. The listener methods in skipInit treat a null value as "no data yet".
     */
    private DbHelper acthelper = null;
    private DownloadPool actDownloadPool = null;

    /**
     * Set by showDeleteDialog and chooses which branch (0 to 3) runs there.
     */
    private int deleteState;

    private NotificationManager mNotificationManager;

    /**
     * Resource id most recently reported by MSG_DOWNLOAD_URL or MSG_DOWNLOAD_URLCUR. The fragment
     * reads it back through getDownRefId, and MSG_SHOW_RESDIALOG opens it.
     */
    private int touchRefId;
    /**
     * Status of shownRefId as normalised by showBookMessage(int) and read by
     * bookMessageButtonTouch. 100 opens the file; 11, -1 and 10 start a download. It keeps its old
     * value when the id has no resource row.
     */
    private int dlstatus;
    /**
     * Lets the receiver skip a "no network" result only for the first connectivity broadcast; any
     * later broadcast clears it as well.
     */
    private boolean isFirstIn = true;
    private CheckDbUpBookDialog checkSucDialog;

    /**
     * skipButtonAction, skipActionId and skipActionUrl are filled by MSG_SKIPBUTTONACTION and
     * MSG_DOWNLOAD_PAUSE_OR_CANCEL. onClick reads them later for btn_pause and btn_cancel. A value
     * of -1 or null means no action is pending.
     */
    private int skipButtonAction = -1;
    private int skipActionId = -1;
    private String skipActionUrl = null;
    /**
     * When true, the next MSG_DISMISS_DIALOG that hides the loading image also runs
     * newIntentChange, and then the flag is reset.
     */
    private boolean isNewIntentChange = false;

    /**
     * Holds the current filter: layer, subject, book name, grade and publisher, plus a change flag
     * the fragment reacts to. The fragment gets this same object through getSkipItem, so changes
     * on either side are shared. Only layer and subject survive instance-state saving.
     */
    private SkipItem skipItem = new SkipItem();
    /**
     * True only when the intent's flag extra equals "seekbook". In that mode, getIntentMessage
     * copies layer, subject and book name as given, without defaults or union links.
     */
    private boolean isSeekBook = false;
    /**
     * Set in onPause and cleared in onResume. MSG_TOBACKERROR_FINISH finishes the activity only
     * while this is false.
     */
    private boolean isOnPause = false;

    private DeleteBookDialog deleteBookDialog;
    private NetWorkDialog networkDialog;
    private StuManActivityReceiver activityReceiver;
    private openDownloadedFile openFileClass;
    /**
     * Becomes true once, on the first MSG_RESOURCE_LOAD_COMPLETED. onResume checks the network
     * only after that, so the first check is left to the load chain.
     */
    private boolean firstEnterFinished;
    private AnimationDrawable anim;
    private bookMessageDialog controlDialog;
    /**
     * The download record and id that the delete dialog acts on. Click listeners read these fields
     * when clicked, so a newer showDeleteDialog call before the click changes which item is
     * deleted.
     */
    private DownItem downItem_delete;
    private int deleteRefId;
    /**
     * Resource id behind the last book message. The cover dialog's download button and delete
     * state 3 use it.
     */
    private int shownRefId;
    private String touchLayer;
    private SelectDownLoadDialog downDialog;
    private ImageView img_loading;
    /**
     * Resource row for shownRefId. It is null when no row matched. showCoverDialog and
     * isFileHaveDownload dereference it directly.
     */
    private Resource downloadResources;

    private String subject = null; //科目
    private String skipGrade;
    private String skipPubCompany;
    private ProgressDialog uiProgressDlg;
    /**
     * Time of the last accepted tap in showBookMessage(int), used to drop taps within 1000 ms of
     * it.
     */
    private long downButtonTimes = 0;

    /**
     * userData and userLayer are filled by getUserInfo only when the user string contains subject
     * entries beyond the grade.
     */
    private String[] userData;
    private String userLayer;
    private AppCompatActivity activity;
    private LLDialog llDialog;

    private MyApplication app;
    /**
     * Written by the ServiceConnection callbacks on the main thread and polled from executor
     * threads in checkBindSuccess. volatile makes each write visible to the polling loops.
     */
    private volatile StudyService.StuManBinder binder;
    private volatile boolean idBindSuccess = false;
    /**
     * Full path of the downloaded file that bookMessageButtonTouch opens. It starts as an empty
     * string, not null.
     */
    private String openFilename = "";

    private MyAlertDialog coverDialog;

    private ViewPagerFixed mViewPager;

    private PopupWindow mPopup;
    private DbUpdateDialog mUpdateDialog;
    /**
     * Read from the isCheckUpdate intent extra. MSG_CHECKUPDATE asks the service for a self-check
     * only when this is set and no update state is already pending.
     */
    private boolean isCheckUpdate = false;
    private boolean isUpgradeBack = false;
    private DbUpgradeDialog upgradeDialog;

    private FragmentManager mFragmentManager;

    private Menu mMenu;
    /**
     * curpos advances toward movesize in listViewMoveThread, and isMoving drops to false when it
     * gets there. stopMessageMove jumps curpos to movesize to end the loop early.
     */
    private boolean isMoving = false;
    private int firstPos = 0;
    private int curpos = 0;
    private int movesize = 0;

    /**
     * Bundle keys for the layer and subject kept across instance-state saving.
     */
    public static final String SHARED_SUBJECT = "shared_subject";
    public static final String SHARED_LAYER = "shared_layer";
    /**
     * Request code sent with every permission request and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 101;

    /**
     * onServiceConnected sets idBindSuccess before it assigns binder. checkBindSuccess's second
     * loop waits while the flag is set but binder is still null, so it copes with either order.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogHelper.d("StudyManager", "ServiceConnection success!!!");
            idBindSuccess = true;
            binder = (StudyService.StuManBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing binder first makes the null checks elsewhere skip service calls. The
            // activity finishes only if a connection had been established before it was lost.
            binder = null;
            if (idBindSuccess) {
                finish();
            }
            idBindSuccess = false;
        }
    };

    /**
     * Always exactly one page, and that page is skipFragment. skipInit must therefore run before
     * the adapter is attached, otherwise getItem returns null.
     */
    public class MyFragmentPageAdapter extends FragmentPagerAdapter {
        public MyFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragmentByTag(TAG_SKIP);
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(SHARED_LAYER, skipItem.getLayer());
        outState.putString(SHARED_SUBJECT, skipItem.getSubject());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing subject comes back as null through the explicit default; a missing layer is
        // also null.
        skipItem.setLayer(savedInstanceState.getString(SHARED_LAYER));
        skipItem.setSubject(savedInstanceState.getString(SHARED_SUBJECT, null));
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // On API 23 and above, only permissions not yet granted are requested. The request is
        // asynchronous and onCreate continues; the answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> requestPers = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
                requestPers.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
            }
            if (requestPers.size() > 0) {
                ActivityCompat.requestPermissions(this, requestPers.toArray(new String[requestPers.size()]), MY_PERMISSIONS_REQUEST);
            }
        }

        // API 19 and 20 get translucent bars tinted by SystemBarTintManager; above 21 the status
        // bar is coloured directly. API 21 itself takes neither branch.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.colorPrimaryDark));
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setNavigationBarTintColor(getResources().getColor(R.color.navigationBarColor));
        } else if (Build.VERSION.SDK_INT > 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));

            // Marks the first child of the content frame to fit system windows, so the layout is
            // not drawn under the coloured status bar.
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        }

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The toolbar's home button stays off. Back navigation goes through img_main_return, which
        // onClick routes to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        findViewById(R.id.img_main_return).setOnClickListener(this);
        findViewById(R.id.tv_downlist).setOnClickListener(this);
        // The download-list button stays hidden until addTab has set up the fragment and makes it
        // visible.
        findViewById(R.id.tv_downlist).setVisibility(View.GONE);

        mFragmentManager = getSupportFragmentManager();
        // The back stack count is only logged.
        int stackCount = mFragmentManager.getBackStackEntryCount();
        if (stackCount > 0) {
            LogHelper.d(TAG, "stackCount:" + stackCount);
        }
        img_loading = (ImageView) findViewById(R.id.img_loading);
        anim = (AnimationDrawable) img_loading.getDrawable();

        downDialog = new SelectDownLoadDialog(this);
        deleteBookDialog = new DeleteBookDialog(this);
        networkDialog = new NetWorkDialog(this);
        checkSucDialog = new CheckDbUpBookDialog(this);
        mUpdateDialog = new DbUpdateDialog(this);
        upgradeDialog = new DbUpgradeDialog(this);

        // Save path mode comes from private preferences and defaults to 0 when never written.
        AppConfig.savePathMode = getSaveMode();
        activity = this;

        // The loading image spins until MSG_DISMISS_DIALOG hides it. checkNetwork and
        // showCheckSucDialog also hide it before showing their dialogs.
        img_loading.setVisibility(View.VISIBLE);
        anim.start();

        getIntentMessage();
        bindDownloadService();

        // The receiver handles the app's own action, screen off, system dialog closing and
        // connectivity changes. recycle unregisters it.
        activityReceiver = new StuManActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(STUMANACT_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(activityReceiver, filter);
        UpdateChecker.addActivity(this);
        UpdateChecker.checkForNotification(this);
    }

    /**
     * Returns false for null or empty names without asking the system. Otherwise a
     * NameNotFoundException means the package is absent. GET_UNINSTALLED_PACKAGES also matches
     * packages removed with their data kept.
     */
    public boolean checkPackage(String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The preferences file is named after the class. clear() runs first, so saveMode is the only
     * key left after a write.
     */
    private void writeSaveMode(int saveMode) {
        SharedPreferences shared = getSharedPreferences(this.getClass().getName(), MODE_PRIVATE);
        shared.edit().clear().putInt("saveMode", saveMode).commit();
    }

    private int getSaveMode() {
        SharedPreferences shared = getSharedPreferences(this.getClass().getName(), MODE_PRIVATE);
        return shared.getInt("saveMode", 0);
    }


    /**
     * showType 0 shows a status text and opens the dialog if it is hidden. Type 1 fills the
     * version text and progress bar but does not open the dialog. Type -1 closes it. Bytes become
     * megabytes by dividing by 1048576, so curPro 5242880 and maxPro 10485760 read
     * "5.00MB/10.00MB".
     */
    private void showUpdateDialog(int showType, String title, String message, int curPro, int maxPro) {
        // Skips all work once the activity is finishing, so late service callbacks do not touch
        // its dialogs.
        if (!isFinishing()) {
            switch (showType) {
                case 0:
                    mUpdateDialog.mText_check.setVisibility(View.VISIBLE);
                    mUpdateDialog.mLinear_info.setVisibility(View.GONE);
                    mUpdateDialog.mText_check.setText(message);
                    break;
                case 1:
                    mUpdateDialog.mText_check.setVisibility(View.GONE);
                    mUpdateDialog.mLinear_info.setVisibility(View.VISIBLE);
                    mUpdateDialog.mText_version.setText(message);
                    mUpdateDialog.mProgress.setMax(maxPro);
                    mUpdateDialog.mProgress.setProgress(curPro);
                    float curProf = curPro / 1048576f;
                    float maxProf = maxPro / 1048576f;
                    mUpdateDialog.mText_progress.setText(fnum.format(curProf) + "/" + fnum.format(maxProf));
                    break;
                default:
                    break;
            }
            if (showType == 0 && !mUpdateDialog.isShowing()) {
                mUpdateDialog.show();
            } else if (showType == -1 && mUpdateDialog.isShowing()) {
                mUpdateDialog.dismiss();
            }
        }
    }


    /**
     * Flags 0 means no BIND_AUTO_CREATE, so the first bind connects only to a service already
     * running. The executor then waits about 1 s; if that fails it starts the service and binds
     * again, waiting about 2 s more. Failure ends with a toast and finish; success posts
     * MSG_GETSERVICEDATA. The polling stays off the main thread because the connection callbacks
     * arrive there.
     */
    private void bindDownloadService() {
        final Intent intent = new Intent();
        intent.setAction("com.dralatro.service.STUDY_SERVICE");
        intent.setPackage(getPackageName());
        bindService(intent, conn, 0);
        Utils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!checkBindSuccess("BinderFirst", 10)) {
                    // A connection that came up without producing a ready database helper is
                    // dropped before the second attempt, so the retry starts from an unbound
                    // state.
                    if (idBindSuccess) {
                        idBindSuccess = false;
                        unbindService(conn);
                    }
                    startService(intent);
                    bindService(intent, conn, 0);
                    if (!checkBindSuccess("BinderAgain", 20)) {
                        Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 0);
                        Utils.showToast(handler, activity, R.string.Msg_initializeFailed);
                        MainActivity.this.finish();
                    } else {
                        Utils.sendMessageWithDetails(handler, MSG_GETSERVICEDATA, null, 0, 0, 0);
                    }
                } else {
                    Utils.sendMessageWithDetails(handler, MSG_GETSERVICEDATA, null, 0, 0, 0);
                }
            }
        });
    }


    /**
     * 等待服务绑定成功并取得数据库
     *
     * @param tag
     */
    private boolean checkBindSuccess(String tag, int testTimes) {
        // Phase one polls every 100 ms for the connection, up to testTimes polls (10 means about 1
        // s). Phase two polls while connected until binder is set and its database helper is
        // ready. The 300-poll limit (about 30 s) applies only once binder is non-null.
        int bindtime = 0;
        while (!idBindSuccess && bindtime < testTimes) {
            bindtime++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The counter is reset so phase two gets its own 300-poll budget.
        bindtime = 0;
        while (idBindSuccess && (binder == null || (!binder.isGetDbHelper_binder() && bindtime < 300))) {
            bindtime++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // True only when all three hold at the end: connected, binder present and helper ready.
        if (binder == null || !idBindSuccess || !binder.isGetDbHelper_binder())
            return false;
        else
            return true;
    }

    /**
     * Shows the spinning loading image; MSG_DISMISS_DIALOG hides it again.
     */
    private void showProgressDialog(String message) {
        img_loading.setVisibility(View.VISIBLE);
        anim.start();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> requestPers = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
                requestPers.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
            }
            if (requestPers.size() > 0) {
                ActivityCompat.requestPermissions(this, requestPers.toArray(new String[requestPers.size()]), MY_PERMISSIONS_REQUEST);
            }
        }
        // Must come before getIntentMessage, which reads getIntent(). showBookMessage(Resource)
        // also reads the extras later.
        setIntent(intent);
        getIntentMessage();
        newIntentChange();
    }

    private void newIntentChange() {
        // Runs only when the layer differs from the default that getIntentMessage assigns. It
        // closes the book dialog, lets the helper run coverOldFile and asks the fragment to
        // rebuild its spinners for the current mode.
        if (!skipItem.getLayer().equals("全部类别")) {
            dismissBookMessageDialog();
            if (acthelper != null)
                acthelper.coverOldFile();
            if (skipFragment != null)
                skipFragment.changeSpinner(isSeekBook);
        }
        // Whatever the layer, every open dialog and the popup are closed so nothing from the
        // previous filter stays on screen.
        if (openFileClass != null)
            openFileClass.dismissOpenListDlg();
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }

        if (checkSucDialog != null && checkSucDialog.isShowing())
            checkSucDialog.dismiss();
        if (llDialog != null && llDialog.isShowing())
            llDialog.dismiss();
        if (deleteBookDialog != null && deleteBookDialog.isShowing())
            deleteBookDialog.dismiss();
        if (mUpdateDialog != null && mUpdateDialog.isShowing())
            mUpdateDialog.dismiss();
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    /**
     * Fills skipItem from the current intent. A layers array is joined with dashes, so
     * {"A","B","C"} becomes "A-B-C". Outside seek-book mode, defaults and
     * MachineLimit.getUnionLink are applied, and the change flag is raised when any filter value
     * differs from skipItem. This method only ever sets the flag, never clears it.
     */
    private void getIntentMessage() {
        String layer = null;
        String bookName = null;
        String grade = null;
        String pubCompany = null;
        boolean isPubCompanySet = false;
        boolean isGradeSet = false;
        // Reset on every call so an intent without these extras does not inherit the previous
        // intent's modes.
        isSeekBook = false;
        isCheckUpdate = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            layer = bundle.getString("layer");
            // A non-empty layer extra takes precedence; the layers array is used only when layer
            // is missing or empty.
            if (layer == null || layer.isEmpty()) {
                String[] layers = bundle.getStringArray("layers");
                if (layers != null) {
                    StringBuffer str = new StringBuffer();
                    for (int i = 0; i < layers.length; i++) {
                        if (i != 0)
                            str.append("-");
                        str.append(layers[i]);
                    }
                    layer = str.toString();
                }
            }

            // Assigns the subject field, not a local. showBookMessage(Resource) later overwrites
            // the same field.
            subject = bundle.getString("subject");
            bookName = bundle.getString("bookName");
            grade = bundle.getString("grade");
            pubCompany = bundle.getString("pubCompany");
            if (bundle.getString("flag") != null && bundle.getString("flag").equals("seekbook")) {
                isSeekBook = true;
            }
            isCheckUpdate = bundle.getBoolean("isCheckUpdate", false);
        }
        if (isSeekBook) {
            skipItem.setChangeState(true);
            skipItem.setLayer(layer);
            skipItem.setSubject(subject);
            skipItem.setBookName(bookName);
        } else {
            if (subject == null) {
                subject = "全部科目";
            }
            subject = MachineLimit.getUnionLink(subject);
            if (layer == null) {
                layer = "全部类别";
            }
            layer = MachineLimit.getUnionLink(layer);
            // The comparison uses the union-linked values, so an unchanged filter in either form
            // leaves the flag as it was.
            if (!layer.equals(skipItem.getLayer()) || !subject.equals(skipItem.getSubject())) {
                skipItem.setChangeState(true);
            }
            skipItem.setLayer(layer);
            skipItem.setSubject(subject);
            skipItem.setBookName(bookName);
            // With neither grade nor publisher in the intent, both come from the user string. With
            // only one given, the other takes its default, and only the given one is marked as
            // set.
            if (grade == null && pubCompany == null) {
                getGradeAndPubCompany();
            } else {
                if (grade == null)
                    grade = "全部年级";
                else
                    isGradeSet = true;
                skipGrade = grade;
                if (pubCompany == null)
                    pubCompany = "全部出版社";
                else
                    isPubCompanySet = true;
                skipPubCompany = pubCompany;
            }
            // skipGrade and skipPubCompany are non-null here because every branch above assigns
            // them.
            if (!skipGrade.equals(skipItem.getGrade()) || !skipPubCompany.equals(skipItem.getPubCompany())) {
                skipItem.setChangeState(true);
            }
            skipItem.setGradeState(isGradeSet);
            skipItem.setPubCompanyState(isPubCompanySet);
            skipItem.setGrade(skipGrade);
            skipItem.setPubCompany(skipPubCompany);
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    public boolean getOnPauseState() {
        return isOnPause;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
        if (binder != null) {
            binder.isThreadAlive_binder(false);
        }
        stopMessageMove();
        if (uiProgressDlg != null) {
            uiProgressDlg.dismiss();

        }
        if (downDialog != null)
            downDialog.dismiss();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> requestPers = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (requestPers.size() > 0) {
                ActivityCompat.requestPermissions(this, requestPers.toArray(new String[requestPers.size()]), MY_PERMISSIONS_REQUEST);
            }
        }

        // Cancels a pending back-move check, so an activity that returns within 300 ms of
        // setActivityBack is not finished by it.
        handler.removeMessages(MSG_TOBACKERROR_FINISH);
        isOnPause = false;
        if (binder != null) {
            binder.isThreadAlive_binder(true);
        }
        // After the first load, each resume rechecks connectivity, which can show the network
        // dialog.
        if (firstEnterFinished) {
            checkNetwork();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recycle();
    }

    /**
     * Releases what onCreate and startup acquired: the receiver (nulled so a second call skips
     * it), the fragment's resources, the service binding, the loading animation, dialogs and the
     * UpdateChecker registration.
     */
    private void recycle() {
        stopMessageMove();
        if (activityReceiver != null) {
            unregisterReceiver(activityReceiver);
            activityReceiver = null;
        }
        if (skipFragment != null)
            skipFragment.recycle();

        if (conn != null) {
            unbindService(conn);
            binder = null;
        }
        if (img_loading.getVisibility() == View.VISIBLE) {
            img_loading.setVisibility(View.GONE);
            anim.stop();
        }

        if (uiProgressDlg != null)
            uiProgressDlg.dismiss();
        if (downDialog != null)
            downDialog.dismiss();
        // Pairs with UpdateChecker.addActivity in onCreate.
        UpdateChecker.removeActivity(this);
    }

    /**
     * Loads the resource row for refId with count -1 (no limit) and fills downloadResources,
     * touchLayer and dlstatus. The file name comes from the download record when one exists;
     * otherwise it is built from the save directory and StudyManagerCommon.getFilename. The method
     * then normalises dlstatus, drops rapid repeat taps and decides by network type whether to act
     * at once or ask first.
     */
    private void showBookMessage(int refId) {
        // Reset first so a refId with no matching row leaves downloadResources and touchLayer null
        // instead of showing a previous book.
        downloadResources = null;
        shownRefId = refId;
        String filename = null;
        touchLayer = null;
        List<Resource> idResources = this.acthelper.findResources("id = ?",
                new String[]{"" + shownRefId}, 0, -1);
        if (idResources.size() != 0 && idResources.get(0) != null) {
            downloadResources = idResources.get(0);
            touchLayer = idResources.get(0).getLayer1();

            String fileSizeString = idResources.get(0).getFileSize();
            String sizeText = "";
            if (fileSizeString != null && !fileSizeString.equals("0")) {
                sizeText = Utils.getSizeText(Long.valueOf(fileSizeString));
            }

            DownItem downItem = this.acthelper.getDownloadItemById(shownRefId);
            if (downItem != null) {
                filename = downItem.getFullName();
            } else {
                filename = idResources.get(0).getLocalSaveUrl() + "/" + StudyManagerCommon.getFilename(idResources.get(0).getLayer1(),
                        idResources.get(0).getBookName(), idResources.get(0).getFileName(),
                        idResources.get(0).getPubCompany(), idResources.get(0).getPubInfo());
            }
            dlstatus = idResources.get(0).getDownloadState();
        }


        // Display states are normalised here. A resource in the service's analysis list becomes
        // 101, a finished download (4) becomes 100 and its file name is taken from the download
        // record, and every state other than 11, -1 and 10 becomes 102. If no resource matched,
        // dlstatus keeps its previous value.
        if (isRefIdInAnalysisList(refId)) {
            dlstatus = 101;
        } else if (dlstatus == 4) {
            dlstatus = 100;
            openFilename = acthelper.getDownloadItemById(shownRefId).getFullName();
        } else if (dlstatus != 11 && dlstatus != -1 && dlstatus != 10) {
            dlstatus = 102;
        }
        dismissBookMessageDialog();
        // A second tap 400 ms after an accepted one returns here, after the book dialog was closed
        // but before any action. downButtonTimes is updated only for accepted taps. Math.abs also
        // rejects taps when the clock has moved backwards by less than a second.
        if (Math.abs(System.currentTimeMillis() - downButtonTimes) < 1000)
            return;
        downButtonTimes = System.currentTimeMillis();
        int netStatus = Utils.getNetStatus(this);
        // Utils.getNetStatus answers 1 (the value of NETWORKSTATUS_MOBILE) on Wi-Fi, which
        // proceeds at once, and 2 (NETWORKSTATUS_WIFI) on mobile data, which asks through llDialog
        // first. With no connection nothing happens.
        if (netStatus == NETWORKSTATUS_MOBILE) {
            bookMessageButtonTouch();
        } else if (netStatus == NETWORKSTATUS_WIFI) {
            if (llDialog == null) {
                llDialog = new LLDialog(this);
            }
            llDialog.show();
            // Listeners are set again on every show so they act on the current shownRefId and
            // dlstatus.
            llDialog.mText_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llDialog.dismiss();
                }
            });
            llDialog.mText_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llDialog.dismiss();
                    bookMessageButtonTouch();
                }
            });
        }
    }

    /**
     * Closes the book message dialog only when it exists and is showing, so callers need no checks
     * of their own.
     */
    private void dismissBookMessageDialog() {
        if (controlDialog != null && controlDialog.isDialogShow())
            controlDialog.dismissDialog();
    }


    /**
     * Linear scan of the service's analysis list; a null list counts as "not present". binder is
     * used without a check, so it may only be called while bound.
     */
    private boolean isRefIdInAnalysisList(int refId) {
        List<Integer> analysisList = binder.getDownloadAnalysisList_binder();
        if (analysisList != null) {
            for (int analysisRefId : analysisList) {
                if (analysisRefId == refId)
                    return true;
            }
        }
        return false;
    }

    /**
     * If the service is not running, a background rebind is started as in bindDownloadService,
     * without the MSG_GETSERVICEDATA step. The decision below then runs at once on the current
     * dlstatus without waiting for that bind. dlstatus 4 is reached only when this runs without
     * showBookMessage having normalised it, for example through MSG_BOOKMESSAGE_TOUCH.
     */
    private void bookMessageButtonTouch() {
        //启动服务绑定
        if (!Utils.isServiceWork(this, "com.dralatro.service.STUDY_SERVICE")) {
            final Intent intent = new Intent();
            intent.setAction("com.dralatro.service.STUDY_SERVICE");
            intent.setPackage(getPackageName());
            bindService(intent, conn, 0);
            Utils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (!checkBindSuccess("BinderFirst", 10)) {
                        if (idBindSuccess) {
                            idBindSuccess = false;
                            unbindService(conn);
                        }
                        startService(intent);
                        bindService(intent, conn, 0);
                        if (!checkBindSuccess("BinderAgain", 20)) {
                            Utils.showToast(handler, activity, R.string.Msg_initializeFailed);
                            MainActivity.this.finish();
                        }
                    }
                }
            });
        }

        if (dlstatus == 100) {
            // Falls back to the download record's path when no file name is known yet.
            if (openFilename == null && shownRefId >= 0) {
                openFilename = acthelper.getDownloadItemById(shownRefId).getFullName();
            }
            if (openFilename != null) {
                File file = new File(openFilename);
                // A recorded file that no longer exists triggers the helper's coverOldFile before
                // the open is attempted through openFileClass.
                if (!file.exists() && acthelper != null)
                    acthelper.coverOldFile();
                openFileClass.doOpenFile(touchLayer, openFilename);
            } else {
                Utils.showToast(handler, activity, R.string.Msg_OpenFileFailed);
            }
        } else if (dlstatus == 11
                || dlstatus == -1
                || dlstatus == 10) {
            if (downloadResources == null) {
                Utils.showToast(handler, activity, R.string.Resource_InitializeTaskFailed);
            } else {
                binder.downloadFileById_binder(shownRefId);
            }
        } else if (dlstatus == 4) {
            Utils.sendMessageWithDetails(handler, MSG_SEARCH_CURPOS, null, 0, 0, 0);
        } else {
            Utils.sendMessageWithDetails(handler, MSG_SEARCH_CURPOS, null, 1, 0, 0);
        }
    }


    /**
     * True when a file with the name built from the resource's fields exists in its save
     * directory. downloadResources must be non-null.
     */
    private boolean isFileHaveDownload() {
        String fileName = StudyManagerCommon.getFilename(downloadResources.getLayer1(),
                downloadResources.getBookName(), downloadResources.getFileName(),
                downloadResources.getPubCompany(), downloadResources.getPubInfo());
        File file = new File(downloadResources.getLocalSaveUrl(), fileName);
        return file.exists();
    }



    /**
     * moveTaskToBack(true) returning false finishes the activity at once. Otherwise
     * MSG_TOBACKERROR_FINISH fires after 300 ms and finishes unless onPause has run by then;
     * onResume removes it if the user comes back first. overridePendingTransition(0, 0) turns off
     * the transition animation.
     */
    private void setActivityBack() {
        if (!moveTaskToBack(true)) {
            LogHelper.e("moveTaskToBack", "error!!!");
            finish();
        }
        Utils.sendMessageWithDetails(handler, MSG_TOBACKERROR_FINISH, null, 0, 0, 300);
        overridePendingTransition(0, 0);
    }



    private void showCoverDialog() {
        String fileName = StudyManagerCommon.getFilename(downloadResources.getLayer1(),
                downloadResources.getBookName(), downloadResources.getFileName(),
                downloadResources.getPubCompany(), downloadResources.getPubInfo());
        // The button drawn with dialog_btn_download starts the download again by shownRefId. The
        // other button only closes the dialog.
        if (coverDialog == null) {
            // Built once with title and both buttons. The download button reads shownRefId when
            // clicked, so the reused dialog always acts on the current book.
            coverDialog = new MyAlertDialog(this);
            coverDialog.setTitle("温馨提示", getResources().getColor(R.color.dialog_prompt));
            coverDialog.setMessage("文件: " + fileName + "\n" + "\n" + getString(R.string.Msg_CoverFile));
            coverDialog.setNegativeButton("", R.drawable.dialog_btn_download, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binder.downloadFileById_binder(shownRefId);
                    coverDialog.dismiss();
                }
            });
            coverDialog.setPositiveButton("", R.drawable.dialog_btn_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coverDialog.dismiss();
                }
            });
            coverDialog.show();
        } else {
            // On later calls only the file name in the message is refreshed before showing.
            coverDialog.setMessage("文件: " + fileName + "\n" + "\n" + getString(R.string.Msg_CoverFile));
            coverDialog.show();
        }
    }

    /**
     * Final startup step, run from MSG_SETVERHELP. skipInit creates the fragment before the
     * adapter is attached because getItem returns skipFragment. If attaching fails, the activity
     * shows a toast and finishes. The fragment then loads its spinners; without a fragment or a
     * layer the activity finishes. Finally the download-list button is revealed.
     */
    private void addTab() {

        skipInit();
        AppConfig.setFragmentHeight(this);

        mFragmentManager = getSupportFragmentManager();
        MyFragmentPageAdapter mAdapter = new MyFragmentPageAdapter(mFragmentManager);
        mViewPager = (ViewPagerFixed) findViewById(R.id.pagerView);
        try {
            mViewPager.setAdapter(mAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(handler, activity, R.string.Msg_initializeFailed);
            finish();
            return;
        }
        mViewPager.setCurrentItem(0);

        // 刷新初始化
        if (skipFragment != null && skipItem.getLayer() != null) {
            skipFragment.changeSpinner(isSeekBook);
        } else {
            finish();
        }
        findViewById(R.id.tv_downlist).setVisibility(View.VISIBLE);
    }



    /**
     * Does nothing while the progress dialog is showing, so tasks do not overlap. Otherwise it
     * shows the loading image and runs the task on the executor. It pads the total to at least 600
     * ms so the indicator does not flicker: a 250 ms task sleeps 350 ms more, and an 800 ms task
     * does not sleep. MSG_DISMISS_DIALOG follows after 100 ms.
     */
    private void waitHandling(final Runnable runnable) {
        if (uiProgressDlg == null || !uiProgressDlg.isShowing()) {
            showHandingDlg();
            Utils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    long tmp = System.currentTimeMillis();
                    runnable.run();
                    tmp = 600 - (System.currentTimeMillis() - tmp);
                    if (tmp > 0) {
                        try {
                            Thread.sleep(tmp);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (handler != null) {
                        Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 100);
                    }
                }
            });
        }
    }

    /**
     * runOnUiThread runs at once when already on the main thread and posts otherwise, so callers
     * on any thread can use it.
     */
    private void showHandingDlg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getString(R.string.Msg_working));
            }
        });
    }

    /**
     * 修改资源状态
     *
     * @param refId
     * @param state
     */
    private void setResourcesState(String url, int refId, int state) {
        Message msg = new Message();
        msg.what = MSG_SETRESOURCE_STATE;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("refId", refId);
        bundle.putInt("state", state);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void showDeleteDialog(int refId, String refUrl, int state) {
        deleteState = state;
        // State 3 deletes at once with no confirmation and uses shownRefId rather than the passed
        // refId. States 2 and 1 delete a finished book after confirmation. State 0 cancels an
        // unfinished download after confirmation.
        if (deleteState == 3) {
            deleteRefId = shownRefId;
        } else {
            deleteRefId = refId;
        }
        // Without a download record for the chosen id nothing happens: no dialog and no deletion.
        downItem_delete = acthelper.getDownloadItemById(deleteRefId);
        if (downItem_delete != null) {
            String s = "文件名: " + downItem_delete.getFileName() + getString(R.string.Msg_isDeleteFile);
            if (deleteState == 3) {
                acthelper.deleteTask(downItem_delete.refId, false);
                // Refresh order after a delete: the state change is posted at once, the downloaded
                // list after 100 ms and the resource list after 200 ms.
                // StudyManagerCommon.sendMessageToFlashOthers notifies other components of the
                // book's source and layer.
                Utils.sendMessageWithDetails(handler, MSG_UPDATE_DOWNLOADED, null, 0, 0, 100);
                setResourcesState(null, deleteRefId, -1);
                Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_LIST, null, 0, 0, 200);
                StudyManagerCommon.sendMessageToFlashOthers(activity, downItem_delete.source, "upDate", downItem_delete.Layer, null, false);
            } else if (deleteState == 2) {
                deleteBookDialog.show();
                deleteBookDialog.tv_bookname.setText("确定删除“" + downItem_delete.OldFilename + "”课本吗？");
                // Click listeners are set again on every show, replacing the previous ones, so
                // each click acts on the item from the latest call.
                deleteBookDialog.tv_boodelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acthelper.deleteTask(downItem_delete.refId, false);
                        Utils.sendMessageWithDetails(handler, MSG_UPDATE_DOWNLOADED, null, 0, 0, 100);
                        setResourcesState(null, deleteRefId, -1);
                        Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_LIST, null, 0, 0, 200);
                        StudyManagerCommon.sendMessageToFlashOthers(activity, downItem_delete.source, "upDate", downItem_delete.Layer, null, false);
                        // The notification id equals the resource id, so this cancels only that
                        // book's notification.
                        mNotificationManager.cancel(deleteRefId);
                        deleteBookDialog.dismiss();

                    }
                });
                deleteBookDialog.tv_bookcancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteBookDialog.dismiss();
                    }
                });
            } else if (deleteState == 1) {
                deleteBookDialog.show();
                deleteBookDialog.tv_bookname.setText("确定删除“" + downItem_delete.OldFilename + "”课本吗？");
                deleteBookDialog.tv_boodelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acthelper.deleteTask(downItem_delete.refId, false);
                        Utils.sendMessageWithDetails(handler, MSG_UPDATE_DOWNLOADED, null, 0, 0, 100);
                        setResourcesState(null, deleteRefId, -1);
                        Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_LIST, null, 0, 0, 200);
                        StudyManagerCommon.sendMessageToFlashOthers(activity, downItem_delete.source, "upDate", downItem_delete.Layer, null, false);
                        mNotificationManager.cancel(deleteRefId);
                        deleteBookDialog.dismiss();
                    }
                });
                deleteBookDialog.tv_bookcancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteBookDialog.dismiss();
                    }
                });

            } else if (deleteState == 0) {
                deleteBookDialog.show();
                deleteBookDialog.tv_bookname.setText("确定删除“" + downItem_delete.OldFilename + "”课本下载吗？");
                deleteBookDialog.tv_boodelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked again at click time: a download that finished while the dialog
                        // was open is not cancelled and only shows a toast. The UI is refreshed
                        // only when the pool reports the partial file deleted; the dialog closes
                        // either way.
                        if (isDownloadSuccess(downItem_delete.refId)) {
                            Utils.showToast(handler, activity, R.string.Msg_DeleteFiled_HaveDownload);
                        } else if (actDownloadPool.deleteDownloadingFile(downItem_delete.refId)) {
                            setResourcesState(null, deleteRefId, -1);
                            mNotificationManager.cancel(deleteRefId);
                            Utils.sendMessageWithDetails(handler, MSG_FLASH_DOWNLOADING, null, 0, 0, 200);
                            Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_LIST, null, 0, 0, 200);
                        }
                        deleteBookDialog.dismiss();
                    }
                });
                deleteBookDialog.tv_bookcancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteBookDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * A missing task counts as not finished.
     */
    private boolean isDownloadSuccess(int uid) {
        DownItem items = acthelper.findTask(uid);
        return items != null && items.getStatus() == DbHelper.STATUS_DOWNLOAD_SUCCESS;
    }


    /**
     * 检查网络状态
     *
     * @return false 网络未连接
     */
    private boolean checkNetwork() {
        // Hides the loading image so the network dialog is visible, wires its settings and return
        // buttons, and returns false. When online it closes any open network dialog and returns
        // true. onResume, MSG_NETWORK_CHECK, the fragment's getNetState and the no-network update
        // state call it.
        if (getNetWorkStatus() == NETWORKSTATUS_NOTCONNECT) {
            if (img_loading.getVisibility() == View.VISIBLE) {
                img_loading.setVisibility(View.GONE);
                anim.stop();
            }
            networkDialog.show();
            networkDialog.tv_net_set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    networkDialog.dismiss();
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            });
            networkDialog.tv_net_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    networkDialog.dismiss();
                }
            });
            return false;
        } else {
            if (networkDialog != null) {
                if (networkDialog.isShowing())
                    networkDialog.dismiss();
            }
            return true;
        }

    }

    /**
     * Only the active network counts. Wi-Fi and mobile map to their constants; no manager, no
     * active network or any other type gives NETWORKSTATUS_NOTCONNECT.
     */
    private int getNetWorkStatus() {
        ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectManager != null) {
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NETWORKSTATUS_WIFI;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NETWORKSTATUS_MOBILE;
                } else {
                    return NETWORKSTATUS_NOTCONNECT;
                }
            }
        }
        return NETWORKSTATUS_NOTCONNECT;
    }

    /**
     * A true result from Utils.checkthesdcard shows the unmounted-card toast and stops. Otherwise,
     * on the executor: downloads stop, the extracted database is updated and the helper recycled,
     * the file is copied over the live database, versions are recorded, and helper and pool are
     * fetched again. Both outcomes reset the update state and post MSG_DISMISS_DIALOG.
     */
    private void copyUpDateDb() {
        if (Utils.checkthesdcard()) {
            Utils.showToast(handler, activity, R.string.Msg_downloadFail_sdcardunmounted);
        } else {
            showProgressDialog(getString(R.string.Msg_downloadingDB));

            Utils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // UPDATE_STATE_UPDATEING marks a database update in progress;
                        // showUpgradeDialog refuses to start another one while it is set. The
                        // state is written back to UPDATE_STATE_NONE after either outcome.
                        binder.writeUpdateState_binder(StudyService.UPDATE_STATE_UPDATEING);
                        // Downloads are stopped before the database file is replaced, since they
                        // write through the same helper.
                        actDownloadPool.stopDownload();
                        String dbTmpPath = AppConfig.DBEXTRACTFILENAME;
                        String dbPath = getFilesDir().getAbsolutePath() + "/" + AppConfig.DB_NAME;
                        // Throwing here sends a missing helper to the same failure path as a
                        // failed copy.
                        if (acthelper == null)
                            throw new Exception();

                        acthelper.updateDatabase(dbTmpPath);
                        // The helper is recycled before the copy, so the live database file is not
                        // open while it is overwritten.
                        binder.helperRecycle_binder();

                        if (!Utils.copyFile(dbTmpPath, dbPath))
                            throw new Exception();

                        // Both version values are set to the service's current version;
                        // updateDownloadProgress shows getOldVal_binder as the current version.
                        binder.writeNewVal_binder(binder.getCurVersion_binder(), System.currentTimeMillis());
                        binder.writeOldVal_binder(binder.getCurVersion_binder());

                        binder.helperReInit_binder();
                        // The old helper and pool belong to the recycled database, so both
                        // references are replaced after helperReInit_binder.
                        acthelper = binder.getDbHelper_binder();
                        actDownloadPool = binder.getDownloadPool_binder();

                        Utils.showToast(handler, activity, R.string.UpdataFinishTell);
                        binder.dbUpDataFinish_binder();
                        // arg1 1 makes the handler call setLinkHistoryG(true) on the fragment. The
                        // extracted files are deleted last, only on success.
                        Utils.sendMessageWithDetails(handler, MSG_UPDATE_RECOMMEND_NAVIGATION_LIST, null, 1, 0, 0);
                        Utils.delAllFile(AppConfig.DBSAVEDIR);
                    } catch (Exception e) {
                        // A failed copy leaves the old file: a recycled helper is opened on it again.
                        if (binder != null && binder.getDbHelper_binder() == null && binder.helperReInit_binder()) {
                            acthelper = binder.getDbHelper_binder();
                            actDownloadPool = binder.getDownloadPool_binder();
                        }
                        Utils.showToast(handler, activity, R.string.Msg_downloadFail);
                        // Downloads stopped above resume 1 s later through MSG_RESUME_DOWNLOAD.
                        Utils.sendMessageWithDetails(handler, MSG_RESUME_DOWNLOAD, null, 0, 0, 1000);
                    }
                    if (binder != null)
                        binder.writeUpdateState_binder(StudyService.UPDATE_STATE_NONE);
                    Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 0);
                }
            });
        }
    }

    /**
     * Returns early when the dialog is already up, there is no network, or the activity is
     * finishing. Confirming closes the popup and starts the database download with
     * dataUpdateListener, whose callbacks then drive showUpdateDialog. Type 0 picks the mobile or
     * Wi-Fi wording; type 1 uses the downloaded-database warning.
     */
    private void showCheckSucDialog(int netState, int type) {
        if ((checkSucDialog != null && checkSucDialog.isShowing())|| netState == NETWORKSTATUS_NOTCONNECT || isFinishing()) {
            return;
        }
        if (img_loading.getVisibility() == View.VISIBLE) {
            img_loading.setVisibility(View.GONE);
        }
        checkSucDialog.tv_update_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopup != null) {
                    mPopup.dismiss();
                }
                if (binder != null) {
                    binder.startDawnloadDb_binder(dataUpdateListener);
                }
                checkSucDialog.dismiss();
            }
        });
        checkSucDialog.tv_update_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSucDialog.dismiss();
            }
        });
        if (type == 0) {
            if (netState == NETWORKSTATUS_MOBILE) {
                checkSucDialog.setMessage(getString(R.string.Msg_UpdateDb_ll));
            } else if (netState == NETWORKSTATUS_WIFI) {
                checkSucDialog.setMessage(getString(R.string.Msg_UpdateDb_wifi));
            }
        } else if (type == 1) {
            checkSucDialog.setMessage(getString(R.string.Msg_UpdateDBWaring_Dn));
        }
        checkSucDialog.show();
    }

    /**
     * Two decimals with a literal "MB" suffix: 1.5 formats as "1.50MB" and 0.25 as "0.25MB".
     */
    DecimalFormat fnum = new DecimalFormat("##0.00MB");

    /**
     * Receives progress and state callbacks from the service. Each callback posts its dialog work
     * to handler, which was created on the main thread, so the dialogs are always touched there.
     */
    StudyService.DataUpdateListener dataUpdateListener = new StudyService.DataUpdateListener() {

        @Override
        public void updateDownloadProgress(final String version, int curPro, int maxPro) {
            // The message is built on the calling thread, including the binder call for the
            // current version; only the dialog update is posted.
            String mes = "正在下载数据库\n\n当前数据版本:" + binder.getOldVal_binder() + "\n最新数据版本:" + version;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog(1, null, mes, curPro, maxPro);
                }
            });

        }

        @Override
        public void updateCheckInfo(final int info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // These are the service's UPDATE_STATE_ codes. Checking, getting the info and
                    // dealing with the database show a status text; a successful check and a
                    // downloaded database prompt for an update; a failed check, no update and a
                    // failed download close the dialog with a toast; no network rechecks the
                    // network; NEEDUPDATE starts the upgrade; UPDATED reports completion.
                    switch (info) {
                        case StudyService.UPDATE_STATE_CHECKING: {
                            showUpdateDialog(0, null, getResources().getString(R.string.checkingUpdate), 0, 0);
                            break;
                        }
                        case StudyService.UPDATE_STATE_CKINFO_NONET: {
                            checkNetwork();
                            Utils.showToast(handler, activity, R.string.net_state_fail);
                            break;
                        }
                        case StudyService.UPDATE_STATE_CHECKSUCCESS: {
                            showCheckSucDialog(getNetWorkStatus(), 0);
                            showUpdateDialog(-1, null, "", 0, 0);
                            break;
                        }
                        case StudyService.UPDATE_STATE_CKINFO_CKFAIL: {
                            showUpdateDialog(-1, null, "", 0, 0);
                            Utils.showToast(handler, activity, R.string.checkFail);
                            break;
                        }
                        case StudyService.UPDATE_STATE_CKINFO_NOUPDATE: {
                            showUpdateDialog(-1, null, "", 0, 0);
                            Utils.showToast(handler, activity, R.string.noDataUpdate);
                            break;
                        }
                        case StudyService.UPDATE_STATE_UPDATED: {
                            Utils.showToast(handler, activity, R.string.updatefinish);
                            mUpdateDialog.dismiss();
                            break;
                        }
                        case StudyService.UPDATE_STATE_CKINFO_DOWNLOADFAIL: {
                            Utils.showToast(handler, activity, R.string.updateDownloadFail);
                            showUpdateDialog(-1, null, "", 0, 0);
                            break;
                        }
                        case StudyService.UPDATE_STATE_GETINFO: {
                            showUpdateDialog(0, null, getResources().getString(R.string.getUpdateInfo), 0, 0);
                            break;
                        }
                        case StudyService.UPDATE_STATE_DOWNLOADDBINS: {
                            showCheckSucDialog(getNetWorkStatus(), 1);
                            showUpdateDialog(-1, null, "", 0, 0);
                            break;
                        }
                        case StudyService.UPDATE_STATE_DEALWITHDB: {
                            showUpdateDialog(0, null, getResources().getString(R.string.manageUpdateData), 0, 0);
                            break;
                        }
                        case StudyService.UPDATE_STATE_NEEDUPDATE:
                            showUpgradeDialog();
                            showUpdateDialog(-1, null, "", 0, 0);
                            break;
                    }
                }
            });
        }
    };

    /**
     * Shows no dialog of its own: it closes the popup and, when the conditions below hold,
     * replaces the database through copyUpDateDb.
     */
    private void showUpgradeDialog() {
        if (mPopup != null) {
            mPopup.dismiss();
        }

        // The upgrade is deferred while a file download is running or an update is already
        // under way. Otherwise the database is copied in at once.
        if (binder != null && !binder.isDownloadFile_binder()
                && binder.getUpdateState_binder() != StudyService.UPDATE_STATE_UPDATEING) {
            copyUpDateDb();
        }
    }

    /**
     * Setting curpos to movesize makes listViewMoveThread's loop exit at its next check.
     */
    private void stopMessageMove() {
        curpos = movesize;
        isMoving = false;
    }


    /**
     * Advances curpos by 2 every 100 ms and posts MSG_FLASH_RECOMESBAR each step. From curpos 0
     * with movesize 5, the loop runs at 2, 4 and 6, posting three messages, and isMoving drops on
     * the third.
     */
    public void listViewMoveThread() {
        Utils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                while (curpos < movesize) {
                    try {
                        curpos = curpos + 2;
                        if (curpos >= movesize) {
                            isMoving = false;
                        }
                        handler.sendEmptyMessage(MSG_FLASH_RECOMESBAR);
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Creates the fragment once and gives it the ICoachListener through which it reaches the
     * database, pool and dialogs. Each query checks acthelper and returns an empty list, 0 or null
     * when it is missing, since the fragment can ask before MSG_GETSERVICEDATA has set it.
     */
    private void skipInit() {
        if (skipFragment == null) {
            skipFragment = new FragmentSkip(handler, this);
            skipFragment.setiDataHandler(new FragmentSkip.ICoachListener() {
                @Override
                public List<Resource> coachGetBooks(List<String> links, int offset, int count) {
                    List<Resource> list;
                    if (acthelper != null && links != null) {
                        List<Resource> nlist = acthelper.getResourceByLinks(links, offset, count);
                        // For this one layer, a page keeps only files whose names contain "prd" or
                        // "ftm". A page of count 20 with 8 matches returns 8. Other layers issue
                        // their own query with the same arguments.
                        if (skipItem.getLayer().equals("课本点读")) {
                            list = new ArrayList<>();
                            for (Resource resource : nlist) {
                                if (resource.getFileName().contains("prd") || resource.getFileName().contains("ftm"))
                                    list.add(resource);
                            }
                        } else {
                            list = acthelper.getResourceByLinks(links, offset, count);
                        }
                    } else {
                        list = new ArrayList<>();
                    }
                    return list;
                }

                @Override
                public int getDownRefId() {
                    return touchRefId;
                }

                @Override
                public SkipItem getSkipItem() {
                    // Returns the activity's own object, not a copy, so filter changes made by the
                    // fragment are what the activity later reads and saves.
                    return skipItem;
                }

                @Override
                public void flashDownloadingItems(String string) {
                    if (acthelper != null) {
                        // Reloads the unfinished tasks matching the string and hands them to the
                        // fragment to redraw download progress.
                        List<DownloadingItemForUI> datas = acthelper.findUnFinishedTasksForUI(string);
                        skipFragment.changeDownloadPro(datas);
                    }
                }

                @Override
                public List<String> getSpinnerInfo(List<String> links, String spData, String asc) {
                    return acthelper != null ? acthelper.getSpinnerInfoByLinks(links, spData, asc) : new ArrayList<String>();
                }

                @Override
                public int getResCount(List<String> linksIn) {
                    return acthelper != null && linksIn != null ? acthelper.getCountForResource(linksIn) : 0;
                }

                @Override
                public Resource getBookMessage(String condition, String[] args) {
                    Resource resource = null;
                    if (acthelper != null && condition != null && args != null) {
                        // Only the first matching row is fetched (offset 0, count 1).
                        List<Resource> resources = acthelper.findResources(condition, args, 0, 1);
                        if (resources.size() > 0)
                            resource = resources.get(0);
                    }
                    return resource;
                }

                @Override
                public boolean getNetState() {
                    return checkNetwork();
                }

                @Override
                public void showBookMessageDialog(Resource resource) {
                    // Goes to the overload that opens BookinfoActivity, not the refId version that
                    // acts on downloads.
                    showBookMessage(resource);
                }

                @Override
                public long getPersize() {
                    long size = 0;
                    if (actDownloadPool != null) {
                        // Current download speed from the pool, or 0 before the pool is available.
                        size = actDownloadPool.getCurrentSpeed();
                    }
                    return size;
                }

                @Override
                public List<Resource> trimDeleteItem(List<Resource> list) {
                    // For each resource marked as downloaded, the file is looked for in its save
                    // directory and on the card path from isExternalSDcardExits. If neither
                    // exists, the resource is reset to -1 in the list, its task is deleted,
                    // refresh messages are posted and its notification cancelled. The list is
                    // changed in place and returned.
                    if (acthelper != null) {
                        int size = list.size();
                        for (int i = 0; i < size; i++) {
                            if (list.get(i).getDownloadState() == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                                String fileName = StudyManagerCommon.getFilename(list.get(i).getLayer1(), list.get(i).getBookName(), list.get(i).getFileName(), list.get(i).getPubCompany(), list.get(i).getPubInfo());
                                String savePath = list.get(i).getLocalSaveUrl();
                                File file1 = null;
                                File file2 = null;
                                String tfPath = isExternalSDcardExits();
                                // Keeps the part of the path from the "/0/" segment on:
                                // "/storage/emulated/0/Books" gives "/Books". A path without "/0/"
                                // gives indexOf -1 plus 2 = 1, so only the leading character is
                                // dropped.
                                String sdpath = savePath.substring(savePath.indexOf("/0/") + 2);
                                file1 = new File(list.get(i).getLocalSaveUrl() + "/" + fileName);
                                if (tfPath != null) {
                                    file2 = new File(tfPath + sdpath + File.separator + fileName);
                                }
                                if ((file1 == null || !file1.exists()) && (file2 == null || !file2.exists())) {
                                    list.get(i).setDownloadState(-1);
                                    acthelper.deleteTask(list.get(i).getID(), false);
                                    Utils.sendMessageWithDetails(handler, MSG_UPDATE_DOWNLOADED, null, 0, 0, 100);
                                    setResourcesState(null, list.get(i).getID(), -1);
                                    Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_LIST, null, 0, 0, 200);
                                    mNotificationManager.cancel(list.get(i).getID());
                                }

                            }
                        }
                    } else {
                        list = new ArrayList<>();
                    }
                    return list;
                }
            });
        }
    }

    /**
     * Opens BookinfoActivity for the resource, forwarding url, saveDir, subject and only the first
     * layer from the current intent's extras. The subject field is overwritten with the intent's
     * value or its default. When that differs from skipItem, the change flag is raised.
     */
    private void showBookMessage(Resource resource) {
        if (resource != null) {
            Intent intent = new Intent(this, BookinfoActivity.class);
            Bundle bundle = new Bundle();
            String[] layers = null;
            subject = "全部科目";
            String name = null;
            String url = null;
            String saveDir = null;
            Bundle mbundle = getIntent().getExtras();
            if (mbundle != null) {
                String layer;
                layer = mbundle.getString("layer");
                if (layer == null || layer.isEmpty()) {
                    layers = mbundle.getStringArray("layers");
                } else {
                    layers = new String[]{layer};
                }

                subject = mbundle.getString("subject", "全部科目");
                name = mbundle.getString("bookName");
                url = mbundle.getString("url");
                saveDir = mbundle.getString("saveDir");
            }
            if (!subject.equals(skipItem.getSubject())) {
                skipItem.setChangeState(true);
            }
            // An intent with several layers forwards only the first, and none at all forwards
            // null.
            bundle.putString("layer", layers == null ? null : layers[0]);
            bundle.putString("url", url);
            bundle.putString("saveDir", saveDir);
            bundle.putString("subject", subject);
            bundle.putSerializable("res", resource);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }


    /**
     * Only TAG_SKIP maps to a fragment; every other tag returns null.
     */
    public Fragment getFragmentByTag(int tag) {
        BaseFragment resultFragment = null;
        switch (tag) {
            case TAG_SKIP:
                resultFragment = skipFragment;
                break;
            default:
                break;
        }
        return resultFragment;
    }



    /**
     * Reads "key=value" lines from Encryption.jiemiTest into alternating tokens. "grade=3\nx=\n"
     * becomes "grade=3=x=0=" and splits to [grade, 3, x, 0]; empty values become "0" and the
     * trailing empty token is dropped. Keys that subjectSwitch recognises are replaced by its
     * result. The grade token sets skipGrade, and the first key equal to the current subject sets
     * skipPubCompany and ends the scan. Missing entries keep the defaults.
     */
    private void getGradeAndPubCompany() {
        String user = Encryption.jiemiTest();
        skipGrade = "全部年级";
        skipPubCompany = "全部出版社";
        if (user != null) {
            user = user.replace("=\n", "=0\n");
            user = user.replace("\n", "=");
            String[] tokens = user.split("=");
            // An odd token count, as when the last line has no value or no trailing newline,
            // leaves the final key unpaired and unread.
            for (int i = 0; i < tokens.length / 2; i++) {
                String subject = ChangeIdToString.subjectSwitch(tokens[i * 2]);
                if (subject != null)
                    tokens[i * 2] = subject;
            }
            for (int pair = 0; pair < tokens.length / 2; pair++) {
                if (tokens[pair * 2].equals("grade")) {
                    skipGrade = ChangeIdToString.switchGradeSearch(tokens[pair * 2 + 1]);
                } else if (tokens[pair * 2].equals(skipItem.getSubject())) {
                    skipPubCompany = ChangeIdToString.getPubCompanyById(tokens[pair * 2 + 1]);
                    // The scan stops at the subject match, so a grade line after it is not read.
                    break;
                }
            }
        }
    }

    /**
     * Builds a list from the same token format: grade values first, then a subject and its
     * publisher wrapped in % signs for each subject with a non-zero value. layerSize is always 0
     * because the list starts empty. With one grade and two subjects the list has 5 entries,
     * gradeSize 1, and RecomGetLayer gets (5 - 1) / 2 = 2 pairs.
     */
    private void getUserInfo() {
        String user = Encryption.jiemiTest();
        LogHelper.d("user", user);
        List<String> userMessage = new ArrayList<String>(40);
        if (user != null) {
            int layerSize = userMessage.size();
            int gradeSize = 0;
            user = user.replace("=\n", "=0\n");
            user = user.replace("\n", "=");
            String[] tokens = user.split("=");
            for (int pair = 0; pair < tokens.length / 2; pair++) {
                if (tokens[pair * 2].equals("grade")) {
                    userMessage.add(ChangeIdToString.switchGradeSearch(tokens[pair * 2 + 1]));
                    gradeSize = userMessage.size() - layerSize;
                } else {
                    if (ChangeIdToString.isSubject(tokens[pair * 2])) {
                        if (!tokens[pair * 2 + 1].equals("0")) {
                            userMessage.add(ChangeIdToString.subjectSwitch(tokens[pair * 2]));
                            userMessage.add("%" + ChangeIdToString.getPubCompanyById(tokens[pair * 2 + 1]) + "%");
                        }
                    }
                }
            }
            LogHelper.i("userMessage", "" + userMessage.toString());
            // userData and userLayer are set only when at least one subject pair was added beyond
            // the grade entries.
            if (userMessage.size() != layerSize + gradeSize) {
                userData = new String[userMessage.size()];
                userData = userMessage.toArray(userData);
                userLayer = acthelper.RecomGetLayer(layerSize, gradeSize, (userMessage.size() - (layerSize + gradeSize)) / 2);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is routed through onBackPressed, so an open fragment menu closes
            // before the activity does.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.img_main_return:
                onDestroy();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pause:
                if (actDownloadPool != null && skipActionUrl != null) {
                    waitHandling(new Runnable() {
                        @Override
                        public void run() {
                            actDownloadPool.pauseItem(skipActionId);
                        }
                    });
                }
                if (downDialog.isShowing()) {
                    downDialog.dismiss();
                }
                break;
            case R.id.btn_cancel:
                showDeleteDialog(skipActionId, skipActionUrl, 0);
                if (downDialog.isShowing()) {
                    downDialog.dismiss();
                }
                break;
            case R.id.btn_dismiss:
                if (downDialog.isShowing()) {
                    downDialog.dismiss();
                }
                break;
            case R.id.img_main_return:
                onBackPressed();
                break;
            case R.id.tv_downlist:
                Intent intent = new Intent(this, DownloadListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // isShowingMenu returns -1 when no fragment menu is open. Otherwise back only closes that
        // menu.
        if (skipFragment != null && skipFragment.isShowingMenu() != -1) {
            skipFragment.closeView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (skipFragment != null && skipFragment.isShowingMenu() != -1) {
            int pos = skipFragment.isShowingMenu();
            // With a menu open, a touch-down below 327 plus that menu's height closes it and
            // consumes the event. For a menu 400 high, any y above 727 closes it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > 327 + skipFragment.getMenuHeight(pos)) {
                skipFragment.closeView();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    class TabClickListener implements View.OnClickListener {

        private final int mTag;

        public TabClickListener(int tag) {
            mTag = tag;
        }

        @Override
        public void onClick(View v) {
            // Page index is the tag minus 256, matching the offsets of the TAG_ constants.
            mViewPager.setCurrentItem(mTag - TAG_RECOMMEND);
        }
    }


    /**
     * Created on the main thread, so every case runs there. Executor threads, the receiver and the
     * fragment all send their work through this handler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_RECOMMEND_NAVIGATION_LIST:
                    if (skipFragment != null) {
                        skipFragment.setLinkHistoryG(true);
                    }
                    break;
                case MSG_UPDATE_RESOURCE_LIST:
                    if (skipFragment != null) {
                        skipFragment.updataAdapter();
                    }
                    break;
                case MSG_UPDATE_DOWNLOADED:
                    if (skipFragment != null) {
                        skipFragment.updataAdapter();
                    }
                    break;
                case MSG_RESUME_DOWNLOAD: {
                    // Resuming unfinished downloads is moved to the executor, off the main thread.
                    Utils.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (actDownloadPool != null) {
                                actDownloadPool.resumeUnFinishedDownload();
                            }
                        }
                    });
                }
                break;
                case MSG_RESOURCE_LOAD_COMPLETED: {
                    // Only the first load completion starts the network check. That check posts
                    // MSG_CHECKUPDATE when online, so the update check runs once per activity
                    // start.
                    if (!firstEnterFinished) {
                        firstEnterFinished = true;
                        sendEmptyMessage(MSG_NETWORK_CHECK);
                    }
                }
                break;
                case MSG_DISMISS_DIALOG: {
                    if (img_loading.getVisibility() == View.VISIBLE) {
                        img_loading.setVisibility(View.GONE);
                        anim.stop();
                        // A deferred newIntentChange runs only when the loading image was still
                        // visible, so dialogs close after loading ends.
                        if (isNewIntentChange) {
                            isNewIntentChange = false;
                            newIntentChange();
                        }
                    }
                    if (uiProgressDlg != null) {
                        uiProgressDlg.dismiss();
                    }
                }
                break;
                case MSG_DISMISS_PROGRESSDLG: {
                    if (img_loading.getVisibility() == View.VISIBLE) {
                        img_loading.setVisibility(View.GONE);
                    }
                }
                break;
                case MSG_NETWORK_CHECK: {
                    LogHelper.d(">>>>", "MSG_NETWORK_CHECK.");
                    if (checkNetwork()) {
                        sendEmptyMessage(MSG_CHECKUPDATE);
                    }
                }
                break;

                case MSG_DELETE_DAILOGSHOW: {
                    // arg1 is the resource id, obj the URL and arg2 the delete state, passed
                    // straight to showDeleteDialog.
                    showDeleteDialog(msg.arg1, (String) msg.obj, msg.arg2);
                }
                break;

                case MSG_COVER_FILE: {
                    showCoverDialog();
                }
                break;
                case MSG_CHECKUPDATE: {
                    LogHelper.d(">>>>", "MSG_CHECKUPDATE.");
                    // With no binder there is no way to check for updates, so the activity
                    // finishes.
                    if (binder == null) {
                        finish();
                        break;
                    }

                    int netState = getNetWorkStatus();
                    // UPDATE_STATE_NEEDUPDATE starts the upgrade at once, and
                    // UPDATE_STATE_CHECKSUCCESS asks the user first. Otherwise a self-check runs only when the intent requested it
                    // (isCheckUpdate). Every other case just dismisses the loading indicator.
                    if (binder != null && binder.getUpdateState_binder() == StudyService.UPDATE_STATE_NEEDUPDATE) {
                        showUpgradeDialog();
                    } else if (binder != null && binder.getUpdateState_binder() == StudyService.UPDATE_STATE_CHECKSUCCESS) {
                        showCheckSucDialog(netState, 0);
                    } else if (isCheckUpdate && binder != null) {
                        binder.checkUpDateBySelf_binder(dataUpdateListener);
                    } else {
                        sendEmptyMessage(MSG_DISMISS_DIALOG);
                    }
                }
                break;

                case MSG_SHOW_PROGRESSDLG: {
                    showProgressDialog(msg.obj.toString());
                }
                break;
                case MSG_SHOW_TOAST: {
                    Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;

                case MSG_DOWNLOAD_URL: {
                    openFilename = (String) msg.obj;
                    touchRefId = msg.arg2;

                    // While the service is creating a file, only a toast is shown; otherwise the
                    // book message opens for the reported id.
                    if (binder.isCreatFile_binder()) {
                        Utils.sendMessageWithDetails(handler, MSG_SHOW_TOAST, getString(R.string.CreatingFile), 0, 0, 0);
                    } else {
                        showBookMessage(touchRefId);
                    }
                }
                break;

                case MSG_DOWNLOAD_URLCUR: {
                    touchRefId = msg.arg2;
                    // The fragment is told to refresh its state only when the service is not
                    // creating a file and the helper's lock is not set.
                    if (binder != null && !binder.isCreatFile_binder()
                            && acthelper != null && !acthelper.getMlocker()) {
                        skipFragment.changeGetState(true);
                    }
                }
                break;

                case MSG_FINISH: {
                    finish();
                }
                break;
                case MSG_TOBACKERROR_FINISH: {
                    // Reaching here unpaused 300 ms after setActivityBack means the task did not
                    // leave the screen, so the activity finishes.
                    if (!isOnPause) {
                        LogHelper.e("moveTaskToBack", "error!!!");
                        finish();
                    }
                }
                break;
                case MSG_SHOW_RESDIALOG: {
                    // Opens the book message only while the loading image is still up.
                    if (img_loading.getVisibility() == View.VISIBLE) {
                        showBookMessage(touchRefId);
                    }
                }
                break;
                case MSG_FLASH_SKIPDOWNLOADSTATE: {
                    if (skipFragment != null) {
                        skipFragment.updataAdapter();
                    }
                }
                break;
                case MSG_SKIPBUTTONACTION: {
                    // These values are stored in fields before any branching so later dialog
                    // clicks can use them.
                    skipActionUrl = (String) msg.obj;
                    skipButtonAction = msg.arg1;
                    skipActionId = msg.arg2;
                    if (actDownloadPool != null) {
                        // This needs a URL and an action other than -1. Action 2 retries, 0
                        // pauses, and 1 resumes, asking through llDialog first on mobile data
                        // (Utils.getNetStatus gives 2 there).
                        if (skipButtonAction != -1 && skipActionUrl != null) {
                            switch (skipButtonAction) {
                                case 2://重新下载
                                    actDownloadPool.retryDownload(skipActionId, skipActionUrl);
                                    break;
                                case 0:
                                    actDownloadPool.pauseItem(skipActionId);
                                    break;
                                case 1: {
                                    int netStatus = Utils.getNetStatus(MainActivity.this);
                                    if (netStatus == MainActivity.NETWORKSTATUS_MOBILE) {
                                        actDownloadPool.resumeItem(skipActionId);
                                    } else if (netStatus == MainActivity.NETWORKSTATUS_WIFI) {
                                        if (llDialog == null) {
                                            llDialog = new LLDialog(MainActivity.this);
                                        }
                                        llDialog.show();
                                        llDialog.mText_cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                llDialog.dismiss();
                                            }
                                        });
                                        llDialog.mText_sure.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                llDialog.dismiss();
                                                actDownloadPool.resumeItem(skipActionId);
                                            }
                                        });
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                break;
                case MSG_DOWNLOAD_PAUSE_OR_CANCEL: {
                    // Stores the URL and id for onClick, then shows the dialog. Its three buttons
                    // are pointed at the activity after each show.
                    skipActionUrl = (String) msg.obj;
                    skipActionId = msg.arg1;
                    if (downDialog == null)
                        downDialog = new SelectDownLoadDialog(MainActivity.this);
                    downDialog.show();

                    downDialog.btn_pause.setOnClickListener(MainActivity.this);
                    downDialog.btn_cancel.setOnClickListener(MainActivity.this);
                    downDialog.btn_dismiss.setOnClickListener(MainActivity.this);
                }
                break;
                case MSG_DISMISSOPENDIALOG: {
                    if (openFileClass != null)
                        openFileClass.dismissOpenListDlg();
                }
                break;
                case MSG_DOWNLOAD_REFRESH:
                    setResourcesState(null, msg.arg1, msg.arg2);
                    break;
                case MSG_MOVETOBACK:
                    LogHelper.i(">>>>", "MSG_MOVETOBACK.");
                    setActivityBack();
                    break;

                case MSG_GETSERVICEDATA: {
                    // Startup continues only with a binder whose database passes
                    // dbHelperUnerrorTest_binder; otherwise the activity finishes. Helper and pool
                    // are fetched only if not already held, and openFileClass is created once.
                    // coverOldFile runs before MSG_SETVERHELP builds the page.
                    if (binder == null) {
                        Utils.showToast(handler, activity, R.string.Msg_initializeFailed);
                        MainActivity.this.finish();
                        break;
                    }
                    if (acthelper == null)
                        acthelper = binder.getDbHelper_binder();

                    if (!binder.dbHelperUnerrorTest_binder()) {
                        MainActivity.this.finish();
                        break;
                    }
                    if (actDownloadPool == null)
                        actDownloadPool = binder.getDownloadPool_binder();

                    if (openFileClass == null) {
                        openFileClass = new openDownloadedFile(handler, activity);
                    }
                    acthelper.coverOldFile();
                    Utils.sendMessageWithDetails(handler, MSG_SETVERHELP, null, 0, 0, 0);
                }
                break;
                case MSG_SETVERHELP: //显示fragment
                    addTab();
                    break;

                case MSG_DISMISS_BOOKMESSAGEDIALOG:
                    dismissBookMessageDialog();
                    break;

                case MSG_BOOKMESSAGE_TOUCH:
                    bookMessageButtonTouch();
                    break;

                case MSG_DOWNLOAD_OBSERVER:
                    LogHelper.i(TAG, "database change!!!");
                    break;

                case MSG_SETRESOURCE_STATE:
                    // The bundle comes from setResourcesState; url defaults to null when absent.
                    Bundle bundle = msg.getData();
                    String url = bundle.getString("url", null);
                    int refId = bundle.getInt("refId");
                    int state = bundle.getInt("state");
                    if (skipFragment != null) {
                        skipFragment.setDataResourcesState(url, refId, state);
                    }
                    break;
                case MSG_SHOWSETTING_POPUP:
                    break;
                case MSG_SEARCH_CURPOS:
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Runs "mount" and skips lines mentioning "secure" or "asec". For lines mentioning "fat" or
     * "fuse", the second space-separated column (the mount point) is collected. The first
     * collected path containing "/storage/sdcard" is returned, so "/dev/block/vold/179:65
     * /storage/sdcard1 vfat rw" gives "/storage/sdcard1". Returns null when nothing matches or
     * reading fails.
     */
    private String isExternalSDcardExits() {
        String path = null;
        try {
            Process proc = Runtime.getRuntime().exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String mount = "";
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("secure"))
                    continue;
                if (line.contains("asec"))
                    continue;
                if (line.contains("fat")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        mount = mount.concat(columns[1] + "\n");
                    }
                } else if (line.contains("fuse")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        mount = mount.concat(columns[1] + "\n");
                    }
                }
            }
            br.close();
            proc.destroy();
            String[] strs = mount.split("\n");
            if (strs.length > 0) {
                for (String str : strs) {
                    if (str.contains("/storage/sdcard")) {
                        path = str;
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            path = null;
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the read-storage entry is acted on; when it is present, anything but granted at
        // grantResults[0] finishes the activity.
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            for (int i = 0; i < permissions.length; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            finish();
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }




    /**
     * Registered in onCreate with a null scheduler handler, so onReceive runs on the main thread.
     * It reacts to connectivity changes and to this app's STUMANACT_ACTION messages.
     */
    public class StuManActivityReceiver extends BroadcastReceiver {

        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                // Any available network clears isFirstIn and closes the network dialog.
                if (netInfo != null && netInfo.isAvailable()) {
                    isFirstIn = false;
                    if (networkDialog != null)
                        networkDialog.dismiss();
                } else {
                    // CONNECTIVITY_ACTION is sticky, so one is delivered as soon as the receiver
                    // is registered; when that first one says "no network" it is ignored (the
                    // load's own check shows the dialog). Later losses show the network dialog.
                    if (isFirstIn) {
                        isFirstIn = false;
                    } else {
                        if (networkDialog != null) {
                            networkDialog.show();
                            networkDialog.tv_net_set.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    networkDialog.dismiss();
                                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                }
                            });
                            networkDialog.tv_net_return.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    networkDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            } else if (action.equals(STUMANACT_ACTION)) {

                // Extra names must match the sender exactly, including the spelling of
                // "timeDealy". A messageId of -1, also the default, means nothing to do.
                int messageId = intent.getIntExtra("messageId", -1);
                int delay = intent.getIntExtra("timeDealy", 0);
                String messageShow = intent.getStringExtra("messageShow");
                int msgId1 = intent.getIntExtra("msgId1", -1);
                int msgId2 = intent.getIntExtra("msgId2", -1);
                if (messageId != -1) {
                    // These three message ids carry a resource state: msgId1 is the resource id
                    // and msgId2 the state. A state of -1 also cancels that resource's
                    // notification. The others go to the handler's case of the same id.
                    switch (messageId) {
                        case MSG_UPDATE_RESOURCE_LIST:
                        case MSG_FLASH_SKIPDOWNLOADSTATE:
                        case MSG_DOWNLOAD_REFRESH:
                            MainActivity.this.setResourcesState(messageShow, msgId1, msgId2);
                            if (msgId2 == -1) {
                                mNotificationManager.cancel(msgId1);
                            }
                            break;
                        default:
                            // Forwarded with messageShow as obj, msgId1 and msgId2 as the two args
                            // and the given delay. For example, messageId 39 with msgId1 12 and
                            // msgId2 2 opens showDeleteDialog(12, messageShow, 2).
                            Utils.sendMessageWithDetails(handler, messageId, messageShow, msgId1, msgId2, delay);
                            break;
                    }
                }
            }
        }
    }
}
