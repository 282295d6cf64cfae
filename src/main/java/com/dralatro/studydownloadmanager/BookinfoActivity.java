/*
 * Shows one book resource's details and download status, and turns taps on the status label into
 * download, pause, continue, cancel, delete or open actions. Setup begins in onCreate. It binds to
 * the study service, and a background wait then collects the DbHelper and DownloadPool and sends
 * MSG_GETSERVICEDATA, which rebuilds the views. After that, views reflect real state. A poller
 * queues a UI refresh every 100 ms. That refresh reads unfinished tasks and updates the progress
 * bar and labels for bookId. Status broadcasts and dialog buttons all pass through the handler.
 * Because of this, item_state is both what is shown and what the next tap acts on.
 */
package com.dralatro.studydownloadmanager;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetix.update.UpdateChecker;
import com.dralatro.dialog.DeleteBookDialog;
import com.dralatro.dialog.LLDialog;
import com.dralatro.dialog.SelectDownLoadDialog;
import com.dralatro.service.StudyService;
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

import java.io.File;
import java.util.List;

/**
 * Implements OnClickListener so that one onClick method serves the return icon, the status label
 * and the three buttons of the pause-or-cancel dialog.
 */
public class BookinfoActivity extends BaseActivity implements View.OnClickListener{
    private String TAG = "BookinfoActivity";
    /**
     * These message codes are used by the handler. MSG_UPDATE_RESOURCE_STATUS also arrives as
     * messageId in broadcasts, where it is the only code the receiver acts on. The numbering skips
     * 5.
     */
    public static final int MSG_UPDATE_RESOURCE_STATUS = 1;
    public static final int MSG_DISMISS_DIALOG = 2;
    public static final int MSG_SHOW_TOAST = 3;
    public static final int MSG_SHOW_PROGRESSDLG = 4;
    public static final int MSG_DOWNLOAD_URLCUR = 6;
    public static final int MSG_GETSERVICEDATA = 7;
    public static final int MSG_DELETE_DAILOGSHOW = 8;
    public static final int MSG_COVER_FILE = 9;
    public static final int MSG_BOOKMESSAGE_TOUCH = 10;
    public static final int MSG_MOVETOBACK = 11;
    public static final int MSG_DOWNLOAD_START = 12;
    public static final int MSG_DOWNLOAD_PAUSE_OR_CANCEL = 13;
    public static final int MSG_DOWNLOAD_CONTINUE = 14;
    public static final int MSG_DISMISS_LLDIALOG = 15;
    private LLDialog llDialog;
    private AppCompatActivity activity;
    // View
    private ImageView mImageIcon;
    private TextView tv_bookName;
    private TextView tv_subject;
    private TextView tv_fileSize;
    private TextView tv_pubcom;
    private TextView tv_uptime;
    private TextView tv_status;//下载状态
    private ProgressBar mProgress;
    private LinearLayout linear_info;
    private LinearLayout linear_progress;
    private TextView tv_progress;
    private SelectDownLoadDialog downDialog;
    private DeleteBookDialog deleteBookDialog;
    // BookMessage
    private TextView tv_name;
    private TextView tv_size;
    private TextView tv_company;
    private TextView tv_cominfo;
    private TextView tv_time;
    private TextView tv_path;
    private TextView tv_teacherInfo;
    // 载入动画
    private AnimationDrawable anim;
    private ImageView img_loading;
    // Activity信息
    public final String STUMANACT_ACTION = "com.dralatro.eden.action.SENDMESSAGE";
    private NotificationManager mNotificationManager = null;
    private StuManActivityReceiver activityReceiver = null;
    /**
     * The ServiceConnection callbacks write this on the main thread, and checkBindSuccess reads it
     * on an executor thread, which is why it is volatile.
     */
    private volatile StudyService.StuManBinder binder;
    /**
     * Both service objects are filled once in checkBindSuccess from the binder. While they are
     * null, getIntentMessage skips its view setup and each poller update returns at once.
     */
    private DbHelper acthelper = null;
    private DownloadPool actDownloadPool = null;
    private Resource mResource;
    private bookMessageDialog controlDialog;
    private openDownloadedFile openFileClass;
    /**
     * Its url comes from the "url" extra. Whether that url is set decides which refIds survive the
     * poller's filter.
     */
    private SkipItem skipItem = new SkipItem();
    /**
     * True between onServiceConnected and onServiceDisconnected. The bind wait loops in
     * checkBindSuccess poll it.
     */
    private volatile boolean idBindSuccess = false;
    private int curTab = -1;
    /**
     * Holds the time of the last accepted tap in downloadFile. A tap within 1000 ms of it is
     * dropped.
     */
    private long downButtonTimes = 0;
    // 速度
    private long persize = 0;
    // 更新UI线程
    private Thread updateThread = null;

    //传过来的bookId
    private int bookId = 0;
    //传过来的iconId
    private int iconId = 0;
    //传过来的书名
    private String bookName = null;
    //传过来的科目
    private String subject = null;
    //传过来的发行人
    private String pubCmp = null;
    //传过来的发行信息
    private String pubInfo = null;
    //传过来的文件大小
    private String fileSize = null;
    //传过来的更新时间
    private String uptime = null;
    //传过来的保存路径
    private String savepath = null;
    //传过来的教师信息
    private String teacher = null;
    /**
     * The download state code of this book. It is set from the Resource, updated by the poller and
     * refreshResState, and rewritten to 100, 101 or 102 by downloadFile before
     * bookMessageButtonTouch reads it. onClick picks its action from this value.
     */
    private int item_state;
    /**
     * The delete fields are set by showDeleteDialog and read later, when its dialog callbacks run.
     */
    private int deleteRefId;
    private int deleteState;
    private String deleteUrl;
    private String deleteLayer;
    private String touchLayer;
    /**
     * Holds the full path of the downloaded file, filled when downloadFile turns state 4 into 100.
     * It starts as an empty string, not null.
     */
    private String openFilename = "";
    // Thread Action
    private boolean exit = false;
    /**
     * onDestroy sets pause and exit. pause makes the polling loop skip its update, and exit ends
     * the loop.
     */
    private boolean pause = false;
    // 第一次进入标志
    private boolean isFirstIn = true;

    /**
     * Order matters in this method. The loading message is queued before img_loading and anim are
     * found, but the handler only runs it after onCreate returns, so both are set by then. Next,
     * init starts the bind, initView caches views, and getIntentMessage reads the extras, usually
     * before acthelper exists.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_info);
        // On API 19 and 20 the bars are made translucent and tinted through SystemBarTintManager.
        // Above API 21 the status bar is colored directly. API 21 itself matches neither branch.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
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

            // Fitting the first content child to system windows keeps the layout from drawing
            // under the colored status bar.
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        }
        //获取通知管理器
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.bookInfo_toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        // The up arrow is turned off. Going back is handled by the img_info_return view through
        // onClick.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        findViewById(R.id.img_info_return).setOnClickListener(this);

	    downDialog = new SelectDownLoadDialog(this);
        deleteBookDialog = new DeleteBookDialog(this);
	    Utils.sendMessageWithDetails(handler, MSG_SHOW_PROGRESSDLG, "正在获取数据...", 0, 0, 0);
        img_loading = (ImageView)findViewById(R.id.img_loading);
        anim = (AnimationDrawable)img_loading.getDrawable();

        init();

        initView();

        getIntentMessage();

        activity = this;

        UpdateChecker.addActivity(this);
    }

    // 初始化
    private void init() {
        // 获得服务，重现开启
        final Intent intent = new Intent();
        intent.setAction("com.dralatro.service.STUDY_SERVICE");
        intent.setPackage(getPackageName());
        // Binding with flags 0 does not create the service, so this bind only connects if the
        // service is already running.
        bindService(intent, conn, 0);
        // The wait runs on the executor because checkBindSuccess sleeps. onServiceConnected is
        // delivered on the main thread, so blocking the main thread would mean the bind could
        // never be seen.
        Utils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // 判断 Service 是否绑定成功
                if (!checkBindSuccess()) {
                    if (idBindSuccess) {
                        idBindSuccess = false;
                        unbindService(conn);
                    }
                    startService(intent);
                    bindService(intent, conn, 0);
                    if (!checkBindSuccess()) {
                        Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 0);
                        Utils.showToast(handler, BookinfoActivity.this, R.string.Msg_initializeFailed);
                        finish();
                    }
                }
            }
        });
        // The receiver passes status broadcasts on to the handler. onDestroy unregisters it.
        activityReceiver = new StuManActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(STUMANACT_ACTION);
        registerReceiver(activityReceiver, filter);

        // Created only once. bookMessageButtonTouch uses it to open a finished file.
        if (openFileClass == null) {
            openFileClass = new openDownloadedFile(handler, this);
        }
    }

    // 其他控件初始化
    private void initView() {
        // Toolbar
        mImageIcon = (ImageView)findViewById(R.id.bookinfo_Icon);
        tv_bookName = (TextView)findViewById(R.id.bookinfo_BookName);
        tv_subject = (TextView)findViewById(R.id.bookinfo_Subject);
        tv_pubcom = (TextView)findViewById(R.id.bookinfo_pubcom);
        tv_fileSize = (TextView)findViewById(R.id.bookinfo_downloadedSize);
        tv_uptime = (TextView)findViewById(R.id.bookinfo_UpTime);
        tv_status = (TextView)findViewById(R.id.bookinfo_down_status);
        tv_progress = (TextView)findViewById(R.id.bookinfo_downloadedProgress);
        mProgress = (ProgressBar)findViewById(R.id.bookinfo_down_progress);
        linear_info = (LinearLayout)findViewById(R.id.bookinfo_linear_bookinfo);
        linear_progress = (LinearLayout)findViewById(R.id.bookinfo_linear_downpro);
        // BookMessage
        tv_name = (TextView)findViewById(R.id.txtFileName);
        tv_size = (TextView)findViewById(R.id.txtFileSize);
	    tv_path = (TextView)findViewById(R.id.txtDownloadSaveUrl);
        tv_time = (TextView)findViewById(R.id.txtDownloadTime);
        tv_company = (TextView)findViewById(R.id.txtPubCompany);
        tv_cominfo = (TextView)findViewById(R.id.txtPubInfo);
        tv_teacherInfo = (TextView)findViewById(R.id.txtTeacher);
        // Only the status label gets a listener here, and it is the single entry point for every
        // download action. initView runs again on MSG_GETSERVICEDATA, which finds the same views
        // again and sets the same listener.
        tv_status.setOnClickListener(this);
    }

    // 获取Intent Message
    private void getIntentMessage() {
        // With no extras, nothing is read and the views keep their layout defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Precondition: any extras bundle carries a Resource under "res", because its getters
            // are called below with no null check.
            mResource = (Resource) bundle.getSerializable("res");
            bookId = mResource.getID();
            iconId = Utils.getBookIcon(mResource.getSubject());
            bookName = mResource.getFileName();
            subject = mResource.getSubject();
            pubCmp = mResource.getPubCompany();
            pubInfo = mResource.getPubInfo();
            item_state = mResource.getDownloadState();
            teacher = mResource.getTeacher();
            // 设置速度
            if (actDownloadPool != null) {
                persize = actDownloadPool.getCurrentSpeed();
            }

            // The views are filled only once the DbHelper is in hand. For this reason the handler
            // calls this method again after MSG_GETSERVICEDATA.
            if (acthelper != null) {
                // 判断状态
                if (item_state == -1 || item_state == 10 || item_state == 4
                        || item_state == 11 || item_state == 0 || item_state == 2
                        || item_state == 14 || item_state == 15) {
                    linear_info.setVisibility(View.VISIBLE);
                    linear_progress.setVisibility(View.GONE);
                    // 此文件不存在
                    if (item_state == -1 || item_state == 10) {
                        tv_status.setText("下载");
                    } else if (item_state == 4) {
                        tv_status.setText("删除");
                    } else if (item_state == 11) {
                        tv_status.setText("有更新");
                    } else if (item_state == 0 || item_state == 2) {
                        tv_status.setText("等待");
                        linear_info.setVisibility(View.GONE);
                        linear_progress.setVisibility(View.VISIBLE);
                        mProgress.setProgress(0);
                        tv_progress.setText("等待中");
                    } else if((item_state == 14 || item_state == 15)) {
                        tv_status.setText("暂停中");
                        tv_progress.setText("等待网络");
                        linear_info.setVisibility(View.GONE);
                        linear_progress.setVisibility(View.VISIBLE);
                        // Multiplying by 100L makes the product a long, and a true size of 0 gives
                        // 0 rather than a division by zero. For example, 3500000 downloaded of
                        // 7000000 gives 50.
                        int progress = (int) (mResource.getTrueFileSize() == 0 ? 0 : mResource.getDownloadSize() * 100L
                                / mResource.getTrueFileSize());
                        mProgress.setProgress(progress);
                        tv_status.setVisibility(View.VISIBLE);
                    }
                    // Every state in the set leaves the label visible and hides the loading
                    // animation.
                    tv_status.setVisibility(View.VISIBLE);
                    Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 0);
                }else if (item_state == 1 || item_state == 3) {
                    if (item_state == 1) {
                        tv_status.setText("下载中");
                        tv_progress.setText(persize + "kb/s");
                    } else {
                        tv_status.setText("继续");
                        tv_progress.setText("已暂停");
                    }
                    linear_info.setVisibility(View.GONE);
                    linear_progress.setVisibility(View.VISIBLE);
                    int progress = (int) (mResource.getTrueFileSize() == 0 ? 0 : mResource.getDownloadSize() * 100L
                            / mResource.getTrueFileSize());
                    mProgress.setProgress(progress);
                    tv_status.setVisibility(View.VISIBLE);
                }
                // fileSize, uptime and savepath are set only near the end of this method, so the
                // text shown here comes from an earlier call. The call made from onCreate fills
                // them, and the MSG_GETSERVICEDATA call then displays them.
                mImageIcon.setBackgroundResource(Utils.getBookIcon(subject));
                // toolbar
                tv_bookName.setText(bookName);
                tv_subject.setText(subject);
                tv_uptime.setText(uptime);
                tv_pubcom.setText(pubCmp);
                tv_fileSize.setText(fileSize);

                // bookMessage
                tv_name.setText(bookName);
                tv_size.setText(fileSize);
                tv_path.setText(savepath);
                tv_company.setText(pubCmp);
                tv_cominfo.setText(pubInfo);
                tv_time.setText(uptime);
                tv_teacherInfo.setText(teacher);
            } else {
                LogHelper.i(TAG, "acthelper not init");
                Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 0);
            }
		    // skipItem is filled on every call, whether or not acthelper is ready, so the poller's
		    // filter has its url once polling starts.
		    skipItem.setLayer(bundle.getString("layer"));
            skipItem.setSubject(bundle.getString("subject"));
            skipItem.setBookName(bookName);
            skipItem.setUrl(bundle.getString("url"));
            skipItem.setSaveDir(bundle.getString("saveDir"));
            // Before sending any action, onClick checks that this tag is present and sends the
            // Resource ID it holds.
            tv_status.setTag(R.id.tag_third,mResource.getID());
            //文件大小
            if (mResource.getTrueFileSize() == 0) {
                fileSize = Utils.getSizeText(Long.valueOf(mResource.getFileSize()));
            } else {
                fileSize = Utils.getSizeText(mResource.getTrueFileSize());
            }
            //更新时间
            uptime = mResource.getUpTime();
            //保存路径
            savepath=mResource.getLocalSaveUrl()+"/"+mResource.getFileName();

        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The null check makes the poller start only once per activity, even though onResume runs
        // on every return to the foreground. The Thread object is run as a Runnable on the
        // executor and is never started itself.
        if (updateThread == null) {
            initUpdateThread();
            Utils.getExecutor().execute(updateThread);
        }
    }

    // 初始化更新线程
    void initUpdateThread() {
        if (updateThread == null) {
            updateThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Each pass sleeps 100 ms and then posts one UI update. When pause is set, the
                    // pass skips its update, and when exit is set, the loop ends.
                    while (!exit) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (pause || handler == null) {
                            continue;
                        } else {
                            updataResourcePromptly();
                        }
                    }
                }
            });
        }
    }

    // 更新即时数据
    private void updataResourcePromptly() {
        // The poller thread only schedules work here. The database read and all view changes run
        // on the main thread through handler.post.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Until checkBindSuccess has filled both service objects, each posted update
                    // returns without doing anything.
                    if (acthelper == null || actDownloadPool == null) {
                        return;
                    }
                    List<DownloadingItemForUI> datas = acthelper
                            .findUnFinishedTasksForUI(null);
                    if (datas != null) {
                        // 过滤
                        for (int i = 0; i < datas.size(); i++) {
                            if (skipItem.getUrl() != null) {
                                if (datas.get(i).getRefId() >= 2000000000) {
                                    continue;
                                } else {
                                    datas.remove(i);
                                    i--;
                                }
                            } else {
                                if (datas.get(i).getRefId() >= 2000000000) {
                                    datas.remove(i);
                                    i--;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                    // The pool orders the list. The loop then acts only on entries whose refResId
                    // equals bookId.
                    datas = actDownloadPool.orderDatas(datas);
                    for (int i = 0; i < datas.size(); i++) {
                        if (datas.get(i).refResId == bookId) {
                            long downsize = datas.get(i).downloaded;
                            long allsize = datas.get(i).total;
                            item_state = datas.get(i).status;
                            // Any matching entry hides the info panel, whatever its state.
                            linear_info.setVisibility(View.GONE);
                            persize = actDownloadPool
                                    .getCurrentSpeed();
                            if (item_state == 3) {
                                tv_status.setText("继续");
                                tv_progress.setText("已暂停");
                            } else if(item_state == 14 || item_state ==15) {
                                tv_status.setText("暂停中");
                                tv_progress.setText("等待网络");
                            }else {
                                if (item_state == 1){
                                    tv_status.setText("下载中");
                                    tv_progress.setText(persize
                                            + "kb/s");
                                } else if (item_state == 0 || item_state == 2) {
                                    tv_status.setText("等待");
                                    tv_status.setVisibility(View.VISIBLE);
                                    linear_progress.setVisibility(View.VISIBLE);
                                    mProgress.setProgress(0);
                                    tv_progress.setText("等待中");
                                }
                            }
                            // If the downloaded or total size is zero, the bar is left as it is.
                            // Otherwise the integer percent is set; for example, 250 of 1000 gives
                            // 25. The loading animation is also hidden.
                            if (downsize == 0 || allsize == 0) {
                                continue;
                            } else {
                                int progress = (int) (100 * downsize / allsize);
                                linear_progress.setVisibility(View.VISIBLE);
                                mProgress.setProgress(progress);
                                Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 0);
                                continue;
                            }
                        }
                    }
                }
            });
        }
    }

    // 判断Service是否绑定成功
    private boolean checkBindSuccess() {
        // Blocks the calling thread. It first waits up to about 500 ms, in five passes, for
        // onServiceConnected, then waits for the service's DbHelper to be ready.
        boolean bindSuccess = false;
        int tempCount = 0;
        while (!idBindSuccess) {
            if (tempCount++ >= 5) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        tempCount = 0;
        // binder 为空时一直等待，否则最多等待100次
        while (idBindSuccess && (binder == null || !binder.isGetDbHelper_binder() && tempCount < 100)) {
            tempCount++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The service objects are taken only once, and coverOldFile runs on every successful
        // check. MSG_GETSERVICEDATA then makes the main thread rebuild the views now that
        // acthelper is set.
        if (binder != null && idBindSuccess && binder.isGetDbHelper_binder()) {
            if (handler != null) {
                if (acthelper == null) {
                    acthelper = binder.getDbHelper_binder();
                    if (acthelper != null) {
                        acthelper.setHandler(handler);
                    }
                }
                acthelper.coverOldFile();
                if (actDownloadPool == null) {
                    actDownloadPool = binder.getDownloadPool_binder();
                }
                Utils.sendMessageWithDetails(handler, MSG_GETSERVICEDATA, null, 0, 0, 0);
                bindSuccess = true;
            }
        }
        return bindSuccess;
    }

    //处理获取到的服务信息
    Handler handler = new Handler(){
        @SuppressLint("ParserError")
		public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SHOW_TOAST:
                    // An arg1 above 0 picks the long toast duration.
                    if (msg.arg1 > 0) {
                        Toast.makeText(BookinfoActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(BookinfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_UPDATE_RESOURCE_STATUS:
                    //刷新状态
                    refreshResState(msg.arg2);
                    break;
                case MSG_DISMISS_DIALOG:
                    img_loading.setVisibility(View.GONE);
                    anim.stop();
                    break;
                case MSG_SHOW_PROGRESSDLG:
                    // The message text is passed on, but only the loading animation is shown.
                    String message = msg.obj.toString();
                    showProgressDialog(message);
                    break;
                case MSG_GETSERVICEDATA:
                    // This arrives once the bind is complete. It reruns the view lookup and the
                    // intent read so that the DbHelper-dependent display is filled.
                    LogHelper.i(TAG, "MSG_GETSERVICEDATA.");
                    initView();
                    getIntentMessage();
                    break;
                case MSG_DOWNLOAD_START:
                    downloadFile();
	                break;
                case MSG_MOVETOBACK:
                    setActivityBack();
	                break;
                case MSG_DOWNLOAD_PAUSE_OR_CANCEL:
			        // The listeners are set again each time the dialog opens. They route its three
			        // buttons to this activity's onClick.
			        downDialog.show();
		            downDialog.btn_pause.setOnClickListener(BookinfoActivity.this);
					downDialog.btn_cancel.setOnClickListener(BookinfoActivity.this);
					downDialog.btn_dismiss.setOnClickListener(BookinfoActivity.this);
                    break;
                case MSG_DOWNLOAD_CONTINUE:
			        Utils.getNetStatus(BookinfoActivity.this);
                        downloadContinue();
                    break;
                case MSG_DELETE_DAILOGSHOW:
                    // arg1 is the refId, obj is the URL and arg2 is the delete state.
                    showDeleteDialog(msg.arg1, (String) msg.obj, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Both callbacks arrive on the main thread. A disconnect after a successful bind finishes the
     * activity, because it can no longer reach the download pool.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogHelper.i("StudyManager", "ServiceConnection success!!!" + name.getClassName());
            idBindSuccess = true;
            binder = (StudyService.StuManBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            if (idBindSuccess) {
                finish();
            }
            idBindSuccess = false;
        }
    };

    // 判断当前资源状态
    private void refreshResState(int state) {
        // Every state outside the listed set shows the progress panel at 0 with "下载中".
        item_state = state;
        // Unlike getIntentMessage, this method keeps states 0 and 2 on the info panel. Because
        // item_state is overwritten, the next tap on the status label acts on the new state.
        if (item_state == -1 || item_state == 10 || item_state == 4 ||
                item_state == 11 || item_state == 0 || item_state == 2) {
            linear_info.setVisibility(View.VISIBLE);
            linear_progress.setVisibility(View.GONE);
            if (item_state == -1 || item_state == 10) {
                tv_status.setText("下载");
            } else if (item_state == 4) {
                tv_status.setText("删除");
            } else if (item_state == 11) {
                tv_status.setText("有更新");
            } else if (item_state == 0 || item_state == 2) {
                tv_status.setText("等待");
            }
        } else {
            linear_info.setVisibility(View.GONE);
            linear_progress.setVisibility(View.VISIBLE);
            mProgress.setProgress(0);
            tv_status.setText("下载中");
        }
    }

    // 显示加载Dialog
    private void showProgressDialog(String message) {
        // Shows the loading image and runs its frame animation. MSG_DISMISS_DIALOG hides the image
        // and stops the animation.
        img_loading.setVisibility(View.VISIBLE);
        anim.start();
    }

    //继续下载
    private void downloadContinue(){
        // Without a Resource nothing happens. The resume runs on the executor through waitHandling
        // while the loading animation is shown.
        if (mResource != null) {
            waitHandling(new Runnable() {
                @Override
                public void run() {
                    if (actDownloadPool != null) {
                        LogHelper.i(TAG,"resumeItem");
                        actDownloadPool.resumeItem(mResource.getID());
                    }
                }
            });
        }
    }

    //下载文件
    private void downloadFile(){
        //判断是否绑定服务
        //如果没有绑定，先绑定
        if (!Utils.isServiceWork(this, "com.dralatro.service.STUDY_SERVICE")) {
            final Intent intent = new Intent();
            intent.setAction("com.dralatro.service.STUDY_SERVICE");
            intent.setPackage(getPackageName());
            bindService(intent, conn, 0);
            Utils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (!checkBindSuccess()) {
                        LogHelper.i(TAG, "Bind fail!");
                        if (idBindSuccess) {
                            idBindSuccess = false;
                            unbindService(conn);
                        }
                        startService(intent);
                        bindService(intent, conn, 0);
                        if (!checkBindSuccess()) {
                            LogHelper.i(TAG, "Bind fail again!");
                            Utils.showToast(handler, BookinfoActivity.this, R.string.Msg_initializeFailed);
                            finish();
                        } else {
                            LogHelper.i(TAG, "Bind Success");
                        }
                    } else {
                        LogHelper.i(TAG, "Bind Success");
                    }

                }
            });
        }
        //OpenFile?Pause?Finished?UnKnown?Cancel?
        if (isRefIdInAnalysisList(bookId)) {
            item_state = 101; //分析中
        } else if (item_state == 4) {
            //OpenFile
            item_state = 100;
            openFilename = acthelper.getDownloadItemById(bookId).getFullName();
        } else if (item_state != 11 && item_state != -1 && item_state != 10) {
            //未知?
            item_state = 102;
        }
        // Math.abs keeps the check working if the clock moves back. For example, a tap 400 ms
        // after the last accepted one is ignored, while one after 1200 ms goes through. The state
        // rewrite above happens even for an ignored tap.
        if (Math.abs(System.currentTimeMillis() - downButtonTimes) < 1000) {
            return;
        }

        downButtonTimes = System.currentTimeMillis();
        // Only the codes 1 and 2 lead anywhere. Any other network code ends the method with no
        // action.
        int netStatus = Utils.getNetStatus(this);
        if (netStatus == 1) {
            //wifi or net
            bookMessageButtonTouch();
        } else if (netStatus == 2) {
            //move
            if (llDialog == null) {
                llDialog = new LLDialog(this);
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
                        bookMessageButtonTouch();
                    }
                });
            } else {
                llDialog.show();
            }
        }

    }

    /**
     * download
     */
    private void bookMessageButtonTouch() {
        // State 100 opens the saved file. States 11, -1 and 10 ask the service to download bookId.
        // All other states do nothing.
        if (item_state == 100) {
            // open this file
            if (openFilename == null && bookId >= 0) {
                openFilename = acthelper.getDownloadItemById(bookId).getFullName();
            }
            if (openFilename != null) {
                File file = new File(openFilename);
                // A missing file triggers coverOldFile, but the open attempt still goes ahead with
                // the same path.
                if (!file.exists()) {
                    if (acthelper != null) {
                        acthelper.coverOldFile();
                    }
                }
                openFileClass.doOpenFile(touchLayer, openFilename);
            } else {
                Utils.showToast(handler, activity, R.string.Msg_OpenFileFailed);
            }
        } else if (item_state == 11|| item_state == -1 || item_state == 10) {
            // update or download
            //initial task
            if (mResource == null) {
                Utils.showToast(handler, activity, R.string.Resource_InitializeTaskFailed);
            } else {
                // The download request goes straight to the service by bookId. The poller and
                // broadcasts then report the new state back.
                binder.downloadFileById_binder(bookId);
            }
        }
    }

    /**
     * judgment whether the refId is in AnalysisList
     *
     * @param refId
     */
    private boolean isRefIdInAnalysisList(int refId) {
        // Scans the service's list one element at a time. A null list counts as the ID not being
        // found.
        boolean isFlag = false;
        List<Integer> analysisList = binder.getDownloadAnalysisList_binder();
        if (analysisList != null) {
            for (int id : analysisList) {
                if (id == refId) {
                    isFlag = true;
                    break;
                }
            }
        }
        return isFlag;
    }

    /**
     * @param runnable
     */
    private void waitHandling(final Runnable runnable) {
        // Runs the task on the executor and keeps the loading animation up for at least 600 ms in
        // total. For example, a 150 ms task is followed by a 450 ms sleep, and a 700 ms task by no
        // sleep.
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

    /**
     * show handing dlg
     * handing something
     */
    private void showHandingDlg() {
        // runOnUiThread lets this be called from any thread. On the main thread it runs at once;
        // otherwise it is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getString(R.string.Msg_working));

            }
        });
    }

    /**
     * judge the file has downloaded
     *
     * @param resource
     */
    private boolean isFiledDownLoaded(Resource resource) {
        // The saved name is derived with Utils.getFilename from the layer, book name, file name
        // and publisher. The result is whether that file exists under the local save URL.
        String layer = resource.getLayer1();
        String bookName = resource.getBookName();
        String fileName = resource.getFileName();
        String pubCompany = resource.getPubCompany();
        String savedName = Utils.getFilename(layer, bookName, fileName, pubCompany);
        File file = new File(resource.getLocalSaveUrl(), savedName);
        return file.exists();
    }

    /**
     * send to activity
     */
    private void sendMessageToActivity(int mesId, int delayTime,
                                       String mesShow, int msgId1, int msgId2) {
        // Nothing is sent while unbound. Optional extras are left out when delayTime is not
        // positive, mesShow is null or an id is -1, which matches the defaults the receiver reads.
        if (idBindSuccess) {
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
            sendBroadcast(intent);
        }
    }

    /**
     * @param uid
     */
    private boolean isDownloadSuccess(int uid) {
        // Compares the DbHelper task status with STATUS_DOWNLOAD_SUCCESS. A uid with no task gives
        // false.
        DownItem items = acthelper.findTask(uid);
        if (items != null && items.getStatus() == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * a discriminating index move back activity
     */
    private void setActivityBack() {
        // moveTaskToBack(false) moves the task only when this activity is its root. Otherwise it
        // returns false, and the activity finishes instead. overridePendingTransition(0, 0) turns
        // off the transition animation.
        Utils.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (!moveTaskToBack(false)) {
                    finish();
                }
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * stop download task
     *
     * @param uid
     */
    private void downloadPause(final int uid) {
        // The pause runs in the background behind the loading animation. The dialog closes at once
        // without waiting for it.
        waitHandling(new Runnable() {
            @Override
            public void run() {
                if (actDownloadPool != null) {
                    actDownloadPool.pauseItem(uid);
                }
            }
        });
        downDialog.dismiss();
    }

    /**
     * cancel the download task
     */
    private void downloadCancel() {
        // Leads to the delete flow with state 0, the branch that removes an unfinished download.
        if (mResource != null) {
            showDeleteDialog(mResource.getID(),mResource.getDownloadUrl(),0);
            downDialog.dismiss();
        }
    }

    /**
     * show the DeleteFlagDialog
     * show the dialog before delete task
     */
    private void showDeleteDialog(int refId, String refUrl ,int state) {
        // state picks the path. State 3 deletes at once without asking, states 2 and 1 ask before
        // deleting the task, and state 0 asks before removing an unfinished download. With state 3
        // the current Resource's ID replaces refId.
        deleteState = state;
		if(state == 3){
			deleteRefId = mResource.getID();
		}else {
			deleteRefId = refId;
		}
        final DownItem downItem = acthelper.getDownloadItemById(deleteRefId);
        // An ID unknown to the DbHelper stops here, and no dialog is shown.
        if (downItem == null) {
            return;
        }
        // deleteUrl and deleteLayer are stored in fields so that the click callbacks, which run
        // later, can still read them.
        deleteUrl = refUrl;
        deleteLayer = downItem.Layer;
        if (state == 3) {
            // 删除
            acthelper.deleteTask(deleteRefId, false);
            refreshResState(-1);
            // The handler later calls refreshResState(200). Since 200 is outside its listed set,
            // the view ends on the progress panel at 0 after the -1 refresh just above.
            Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_STATUS, null,
                    0, 0, 200);
            Utils.sendMessageToFlashOthers(this, deleteUrl, "upDate", deleteLayer, null, false);
        } else if (state == 2) {
            // 删除
            deleteBookDialog.show();
            deleteBookDialog.tv_bookname.setText("确定删除“" + downItem.OldFilename + "”课本吗？");
            deleteBookDialog.tv_boodelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This branch tells other screens through StudyManagerCommon, using the item's
                    // own source and layer. Branch 1 instead uses the saved deleteUrl and
                    // deleteLayer through Utils.
                    acthelper.deleteTask(downItem.refId, false);
                    refreshResState(-1);
                    StudyManagerCommon.sendMessageToFlashOthers(activity, downItem.source, "upDate", downItem.Layer, null, false);
                    sendMessageToActivity(MainActivity.MSG_DOWNLOAD_REFRESH, 0,
                            getString(R.string.Resource_flash), deleteRefId, -1);
                    // The refId is used as the notification id when cancelling.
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
        } else if(deleteState == 1){
            deleteBookDialog.show();
            deleteBookDialog.tv_bookname.setText("确定删除“" + downItem.OldFilename +"”课本吗？");
            deleteBookDialog.tv_boodelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acthelper.deleteTask(deleteRefId, false);
                    refreshResState(-1);
                    sendMessageToActivity(MainActivity.MSG_DOWNLOAD_REFRESH, 0,
                            getString(R.string.Resource_flash), deleteRefId, -1);
                    Utils.sendMessageToFlashOthers(activity, deleteUrl, "upDate", deleteLayer, null, false);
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
        }else if (deleteState == 0) {
            // 正在下载 取消
            deleteBookDialog.show();
            deleteBookDialog.tv_bookname.setText("确定删除“" + downItem.OldFilename + "”课本下载吗？");
            deleteBookDialog.tv_boodelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A task whose record already shows success is not deleted here. A toast
                    // explains this, and the view stays as it is.
                    boolean isSuccess = true;
                    if (isDownloadSuccess(downItem.refId)) {
                        //下载完成
                        isSuccess = false;
                        Utils.showToast(handler, activity, R.string.Msg_DeleteFiled_HaveDownload);
                    } else {
                        // The pool's boolean result decides whether the view, other screens and
                        // the notification are updated.
                        isSuccess = actDownloadPool
                                .deleteDownloadingFile(downItem.refId);
                    }
                    if (isSuccess) {
                        refreshResState(-1);
                        sendMessageToActivity(MainActivity.MSG_DOWNLOAD_REFRESH, 0,
                                getString(R.string.Resource_flash), deleteRefId, -1);
                        mNotificationManager.cancel(deleteRefId);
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




    @Override
    public void onClick(View v) {
        // The button ids from the pause-or-cancel dialog arrive here because the handler set this
        // activity as their listener.
        switch (v.getId()){
            case R.id.img_info_return:
                onBackPressed();
                break;
            case R.id.bookinfo_down_status:
                // Each state maps to one action: -1, 10 and 11 start a download, 1/14/15 and 0/2
                // open the pause-or-cancel dialog, 3 resumes, and 4 asks to delete with arg2 2 as
                // the delete state.
                if (item_state == -1 || item_state == 10) {
                    LogHelper.i(TAG, "Action->download");
                    // No message is sent if the label has no ID tag; getIntentMessage sets that
                    // tag.
                    if (v.getTag(R.id.tag_third) != null) {
                        //download该项
                        Utils.sendMessageWithDetails(handler, MSG_DOWNLOAD_START,
                                null, (Integer) v.getTag(R.id.tag_third),0,0);
                    }

                } else if (item_state == 11) {
                    if (v.getTag(R.id.tag_third) != null) {
                        //download该项
                        Utils.sendMessageWithDetails(handler, MSG_DOWNLOAD_START,
                                null, (Integer) v.getTag(R.id.tag_third),0,0);
                    }
                } else if(item_state == 1 || item_state == 14 || item_state == 15) {
                    if (v.getTag(R.id.tag_third) != null) {
                        //下载中
                        Utils.sendMessageWithDetails(handler, MSG_DOWNLOAD_PAUSE_OR_CANCEL,
                                null, (Integer) v.getTag(R.id.tag_third),0,0);
                    }
                } else if (item_state == 3) {
                    //暂停下载
                    if (v.getTag(R.id.tag_third) != null) {
                        Utils.sendMessageWithDetails(handler, MSG_DOWNLOAD_CONTINUE,
                                null, (Integer) v.getTag(R.id.tag_third),0,0);
                    }
                } else if (item_state == 0 || item_state == 2) {
                    if (v.getTag(R.id.tag_third) != null) {
                        // 等待中
                        Utils.sendMessageWithDetails(handler, MSG_DOWNLOAD_PAUSE_OR_CANCEL,
                                null, (Integer) v.getTag(R.id.tag_third),0,0);
                    }
                } else if (item_state == 4) {
                    LogHelper.i(TAG, "Action->delete");
                    if (v.getTag(R.id.tag_third) != null) {
                        //获取的id
                        Utils.sendMessageWithDetails(handler, MSG_DELETE_DAILOGSHOW,
                                null, (Integer) v.getTag(R.id.tag_third),2,0);
                    }
                }
                break;
            case R.id.btn_pause:
                // Pauses by the Resource's ID rather than by the label tag.
                downloadPause(mResource.getID());
                break;
            case R.id.btn_cancel:
                downloadCancel();
                break;
            case R.id.btn_dismiss:
                downDialog.dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Setting pause and exit stops the poller loop. The executor thread running it is not
        // interrupted, so it may finish one more 100 ms sleep first.
        super.onDestroy();
        pause = true;
        exit = true;
        if (activityReceiver != null) {
            unregisterReceiver(activityReceiver);
            activityReceiver = null;
        }
        // init bound conn, so it is unbound even when the service has dropped the binder.
        unbindService(conn);
        binder = null;
        UpdateChecker.removeActivity(this);
    }


    /**
     * Registered in init for STUMANACT_ACTION, so it also receives the broadcasts this activity
     * sends itself. All handling is passed to the handler.
     */
    public class StuManActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context,
                              android.content.Intent intent) {
            String action = intent.getAction();
            // These defaults match the extras that sendMessageToActivity leaves out.
            int messageId = intent.getIntExtra("messageId", -1);
            int delay = intent.getIntExtra("timeDealy", 0);
            String messageShow = intent.getStringExtra("messageShow");
            int msgId1 = intent.getIntExtra("msgId1", -1);
            int msgId2 = intent.getIntExtra("msgId2", -1);

            // Only MSG_UPDATE_RESOURCE_STATUS for this bookId is acted on. msgId2 carries the new
            // download state into refreshResState.
            if (messageId != -1) {
                switch (messageId) {
                    case MSG_UPDATE_RESOURCE_STATUS:
                        if (msgId1 == bookId) {
                            Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_STATUS,
                                    null, 0, msgId2, 100);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
