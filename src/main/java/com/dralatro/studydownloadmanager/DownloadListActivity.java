/*
 * Shows two pages, one for downloads still running and one for finished downloads, using a
 * database helper and a download pool that come from a bound background service. onCreate styles
 * the system bars, initView builds the header and dialogs, and init binds to the service. A worker
 * thread then waits for the binder, and on success signals MSG_GETSERVICEDATA so that addTab
 * builds both fragments on the main thread. The fragments fetch and delete data through listener
 * callbacks backed by acthelper and actDownloadPool. The handler drives toasts, dialogs and the
 * edit/cancel header buttons. Deletions are announced by broadcasting STUMANACT_ACTION, which this
 * activity also receives in order to reload the finished list.
 */
package com.dralatro.studydownloadmanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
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
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetix.update.UpdateChecker;
import com.dralatro.dialog.DeleteBookDialog;
import com.dralatro.dialog.LLDialog;
import com.dralatro.dialog.NetWorkDialog;
import com.dralatro.dialog.SelectDownLoadDialog;
import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.controls.BaseFragment;
import com.dralatro.studydownloadmanager.controls.StudyManagerCommon;
import com.dralatro.studydownloadmanager.controls.Utils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Same object as this, kept in a field so the handler, listeners and helper classes can use it
     * as the activity or context.
     */
    private AppCompatActivity activity;

    private NetWorkDialog networkDialog;
    private DeleteBookDialog deleteBookDialog;
    private SelectDownLoadDialog downDialog;
    private LLDialog llDialog;

    /**
     * Both fragments are created in addTab, so they stay null until the service binding has
     * succeeded; code that uses them without a null check relies on that order.
     */
    private FragmentSkiping skipingFragment;
    private FragmentSkiped skipedFragment;

    private ViewPager mViewpager;
    private String TAG = "DownloadListActivity";
    String mSubject = "全部科目";

    /**
     * Page tags: a ViewPager position plus TAG_SKIPING gives the tag, so page 0 maps to 0x101 and
     * page 1 to 0x102. curTab holds one of these once addTab has run.
     */
    private static final int TAG_SKIPING = 0x101;
    private static final int TAG_SKIPED = 0x102;
    /**
     * Handler message codes. MSG_FLASH_SKIPDOWNLOADSTATE and MSG_REFRESH_EDIT are also used as
     * messageId values inside STUMANACT_ACTION broadcasts, where the receiver gives them a
     * different meaning.
     */
    public static final int MSG_SHOW_TOAST = 0x03;
    public static final int MSG_GETSERVICEDATA = 0x24;
    public static final int MSG_FLASH_SKIPDOWNLOADSTATE = 0x4d;
    public static final int MSG_DELETE_DAILOGSHOW = 0X08;
    public static final int MSG_DOWNLOAD_PAUSE_OR_CANCEL = 0X0D;
    public static final int MSG_DOWNLOAD_CONTINUE = 0x0E;
    public static final int MSG_REFRESH_EDIT = 0X0F;

    /**
     * Both are taken from the service binder in checkBindSuccess and assigned once; until then
     * they are null.
     */
    private DbHelper acthelper = null;
    private DownloadPool actDownloadPool = null;
    private SkipItem skipItem = new SkipItem();
    /**
     * Written by the ServiceConnection callbacks on the main thread and polled by the worker in
     * checkBindSuccess, so both fields are volatile to keep the worker's reads current.
     */
    private volatile boolean idBindSuccess = false;
    private volatile StudyService.StuManBinder binder;
    private openDownloadedFile openFileClass;
    private TextView tv_edit, tv_cancel;


    private ListView listView;


    /**
     * Used for the broadcasts sent by sendMessageToActivity and in the filter registered in init,
     * so this activity receives its own messages as well.
     */
    public final String STUMANACT_ACTION = "com.dralatro.eden.action.SENDMESSAGE";
    private StuManActivityReceiver activityReceiver;
    private NotificationManager mNotificationManager;
    /**
     * Stays -1 until addTab selects the first page.
     */
    private int curTab = -1;

    /**
     * Item id and URL of the task picked through MSG_DOWNLOAD_PAUSE_OR_CANCEL. They are read
     * later, when a button of the pause/cancel dialog reaches onClick.
     */
    private int operate_item = 0;
    private String operate_url = null;
    /**
     * Delete request recorded by showDeleteDialog; the state values are listed in that method's
     * parameter comment.
     */
    private int deleteState;
    private String deleteUrl;
    private String deleteLayer;
    private int deleteRefId;
    private Resource downloadResources;
    /**
     * isFirstIn lets the first page selection keep the fragments' edit modes. isFirstEnter lets
     * the receiver ignore the first connectivity event.
     */
    private boolean isFirstIn = true;
    private static final int MY_PERMISSIONS_REQUEST = 101;
    private boolean isFirstEnter = true;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);
        // Example: API 19 and 20 take the translucent-bar branch with tinted backgrounds, and API
        // 22 and later colour the status bar directly. API 21 matches neither test, so its window
        // flags are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            //自定义状态栏和导航栏颜色
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.colorPrimaryDark));
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setNavigationBarTintColor(getResources().getColor(R.color.navigationBarColor));
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set. The
            // translucent flag is cleared so the colour is not drawn over.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            View mChildView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (mChildView != null) {//注意不是setContentView(),而是setChildView，如果是setContentView()又再次出现标题栏空白出来
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        }
        // initView must run before init, because init and its worker use the activity field and
        // the dialogs that initView creates.
        initView();
        init();
        // Registered here and removed again in onDestroy.
        UpdateChecker.addActivity(this);
    }

    private void initView() {
        // Fetched once. It is later used to cancel a task's notification, keyed by the task's
        // refId.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        }
        deleteBookDialog = new DeleteBookDialog(this);
        downDialog = new SelectDownLoadDialog(this);
        deleteBookDialog = new DeleteBookDialog(this);
        activity = this;
        // The title is cleared and the home button disabled; going back is handled by
        // img_list_return in onClick.
        Toolbar toolbar = (Toolbar) findViewById(R.id.downlist_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        findViewById(R.id.img_list_return).setOnClickListener(this);
        findViewById(R.id.status_downloanding).setOnClickListener(this);
        findViewById(R.id.status_downloanded).setOnClickListener(this);
        // The downloading tab starts selected, matching the page the ViewPager shows first.
        findViewById(R.id.status_downloanding).setSelected(true);
        findViewById(R.id.status_downloanded).setSelected(false);
        tv_edit = (TextView) findViewById(R.id.tv_downlist_edit);
        tv_cancel = (TextView) findViewById(R.id.tv_downlist_cancel);

        tv_edit.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);

        networkDialog = new NetWorkDialog(DownloadListActivity.this);
    }

    private void init() {
        // The action is limited to this app's package by setPackage, which makes the intent
        // specific enough for bindService to resolve.
        Intent intent = new Intent();
        intent.setAction("com.dralatro.service.STUDY_SERVICE");
        intent.setPackage(getPackageName());
        // Flag 0 binds without creating the service, so this only connects if the service is
        // already running. The worker below falls back to starting it.
        bindService(intent, conn, 0);
        // checkBindSuccess sleeps while it polls, so it runs on a worker thread instead of the
        // main thread. Its outcome reaches the main thread through the handler.
        Utils.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (!checkBindSuccess()) {
                    LogHelper.i(TAG, "初次绑定失败");
                    // A binding that exists but whose binder never reported its database helper is
                    // dropped before the retry.
                    if (idBindSuccess) {
                        idBindSuccess = false;
                        unbindService(conn);
                    }
                    // startService creates the service, so the second bindService with flag 0 has
                    // something to connect to.
                    startService(intent);
                    bindService(intent, conn, 0);
                    if (!checkBindSuccess()) {
                        LogHelper.i(TAG, "再次绑定失败");
                        // After the second failure a toast reports that initialization failed and
                        // the activity closes.
                        Utils.showToast(handler, activity, R.string.Msg_initializeFailed);
                        finish();
                    } else {
                        LogHelper.i(TAG, "再次绑定成功");
                        // MSG_GETSERVICEDATA makes the handler call addTab on the main thread.
                        Utils.sendMessageWithDetails(handler, MSG_GETSERVICEDATA, null, 0, 0, 0x00);
                    }
                } else Utils.sendMessageWithDetails(handler, MSG_GETSERVICEDATA, null, 0, 0, 0x00);
            }
        });
        activityReceiver = new StuManActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(STUMANACT_ACTION);
        // Connectivity broadcasts drive the no-network dialog in StuManActivityReceiver.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(activityReceiver, filter);
        if (openFileClass == null) {
            openFileClass = new openDownloadedFile(handler, activity);
        }

    }


    /**
     * Handler on the main thread. Worker threads, fragments and the database helper post to it
     * whenever the UI has to change.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        @SuppressLint("ParserError")
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    // An arg1 above zero selects a long toast; zero or below selects a short one.
                    if (msg.arg1 > 0) {
                        Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
                case MSG_DELETE_DAILOGSHOW:
                    // arg1 carries the resource refId, obj its URL and arg2 the delete state
                    // passed to showDeleteDialog.
                    showDeleteDialog(msg.arg1, (String) msg.obj, msg.arg2);
                    break;

                case MSG_DOWNLOAD_PAUSE_OR_CANCEL:
                    // The id and URL are stored in fields because the dialog buttons route through
                    // onClick, which has no access to this message.
                    operate_item = msg.arg2;
                    operate_url = (String) msg.obj;
                    downDialog.show();
                    // The listeners are set each time the dialog is shown, so all three buttons
                    // always end up in this activity's onClick.
                    downDialog.btn_pause.setOnClickListener(DownloadListActivity.this);
                    downDialog.btn_cancel.setOnClickListener(DownloadListActivity.this);
                    downDialog.btn_dismiss.setOnClickListener(DownloadListActivity.this);
                    break;
                case MSG_DOWNLOAD_CONTINUE:
                    operate_item = msg.arg2;
                    // Only network status 1 and 2 are handled. For any other value the request is
                    // dropped, after operate_item has been updated.
                    int netStatus = Utils.getNetStatus(DownloadListActivity.this);
                    if (netStatus == 1) {
                        downloadContinue(msg.arg2);
                    } else if (netStatus == 2) {
                        // The confirmation dialog is built only once. Its confirm listener reads
                        // operate_item at click time, so a reused dialog resumes the most recently
                        // requested item.
                        if (llDialog == null) {
                            llDialog = new LLDialog(DownloadListActivity.this);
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
                                    downloadContinue(operate_item);
                                }
                            });
                        } else {
                            llDialog.show();
                        }
                    }
                    break;
                case MSG_REFRESH_EDIT:
                    // An arg1 of 1 means the current list has entries, so the edit button is
                    // shown; any other value hides it. The cancel button is hidden in both cases.
                    int status = msg.arg1;
                    if (tv_edit == null) {
                        return;
                    }
                    // While the visible tab is in edit mode the buttons are left alone, so a
                    // background refresh cannot end the user's edit. Any curTab other than
                    // TAG_SKIPING is treated as the finished tab.
                    if (curTab == TAG_SKIPING) {
                        if (skipingFragment.isEditMode()) {
                            return;
                        }
                        if (status == 1) {
                            if (tv_edit.getVisibility() == View.GONE) tv_edit.setVisibility(View.VISIBLE);
                            tv_cancel.setVisibility(View.GONE);
                        } else {
                            if (tv_edit.getVisibility() == View.VISIBLE) tv_edit.setVisibility(View.GONE);
                            tv_cancel.setVisibility(View.GONE);
                        }
                    } else {
                        if (skipedFragment.isEditMode()) {
                            return;
                        }
                        if (status == 1) {
                            if (tv_edit.getVisibility() == View.GONE) tv_edit.setVisibility(View.VISIBLE);
                            tv_cancel.setVisibility(View.GONE);
                        } else {
                            if (tv_edit.getVisibility() == View.VISIBLE) tv_edit.setVisibility(View.GONE);
                            tv_cancel.setVisibility(View.GONE);
                        }
                    }
                    break;
                case MSG_GETSERVICEDATA:
                    // Only sent after checkBindSuccess has returned true, so acthelper is set by
                    // the time addTab runs.
                    addTab();
                    break;

                case MSG_FLASH_SKIPDOWNLOADSTATE:
                    // The null check is needed because this message can arrive before addTab has
                    // created the fragment.
                    if (skipingFragment != null) {
                        skipingFragment.updataAdapter();
                    }

                    break;
            }
        }
    };

    private void addTab() {
        // Builds both fragments and wires their data callbacks to acthelper and actDownloadPool.
        // It then attaches the pager and finally sets the edit button for the first page.
        skipingFragment = new FragmentSkiping(handler, activity);
        skipingFragment.setListener(new FragmentSkiping.IDownloadingListener() {
            @Override
            public void flashDownLoadingItems(String string) {
                if (acthelper != null) {
                    List<DownloadingItemForUI> datas = acthelper.findUnFinishedTasksForUI(string);
                    skipingFragment.changeDownloadPro(datas);
                    if (curTab != TAG_SKIPED) {
                        Message msg = new Message();
                        msg.what = MSG_REFRESH_EDIT;
                        if (datas.size() > 0) {
                            msg.arg1 = 1;
                        } else {
                            msg.arg1 = 2;
                        }
                        handler.sendMessage(msg);
                    }
                }
            }

            @Override
            public long getCurrentSpeed() {
                long size = 0;
                if (actDownloadPool != null) {
                    size = actDownloadPool.getCurrentSpeed();
                }
                return size;
            }

            @Override
            public void deleteItem(int id, String oldName) {
                // The broadcast and the notification cancel only happen when the pool reports that
                // the file was removed. The edit button is recomputed either way from the
                // unfinished tasks that remain.
                if (actDownloadPool.deleteDownloadingFile(id)) {
                    sendMessageToActivity(MSG_REFRESH_EDIT, 0, getString(R.string.Resource_flash), id, -1);
                    mNotificationManager.cancel(id);
                }

                List<DownloadingItemForUI> datas = acthelper.findUnFinishedTasksForUI("");//找正在下载通知界面
                Message msg = new Message();
                msg.what = MSG_REFRESH_EDIT;
                if (datas.size() > 0) {
                    msg.arg1 = 1;
                } else {
                    msg.arg1 = 2;
                }
                handler.sendMessage(msg);
            }

            @Override
            public List<DownloadingItemForUI> getData() {
                if (acthelper != null) {
                    return acthelper.findUnFinishedTasksForUI("");
                } else
                    return new ArrayList<DownloadingItemForUI>();
            }

        });
        skipedFragment = new FragmentSkiped(handler);
        skipedFragment.setiDataHandler(new FragmentSkiped.IDownloadedListener() {
            @Override
            public List<DownItem> getDownloadedItems(String subject) {
                List<DownItem> datas;
                if (acthelper != null) {
                    datas = acthelper.findDownloadedTasks(subject);

                    int size = datas.size();
                    File file;
                    List<HashMap<String, Integer>> deletePosition = new ArrayList<HashMap<String, Integer>>();
                    for (int i = 0; i < size; i++) {
                        file = new File(datas.get(i).getFullName());
                        if (!file.exists()) {
                            HashMap<String, Integer> h = new HashMap<String, Integer>();
                            h.put("pos", i);
                            deletePosition.add(h);
                            acthelper.deleteTask(datas.get(i).refId, false);
                            StudyManagerCommon.sendMessageToFlashOthers(activity, datas.get(i).source,
                                    "upDate", datas.get(i).Layer, null, false);
                            sendMessageToActivity(MSG_REFRESH_EDIT, 0, getString(R.string.Resource_flash), datas.get(i).refId, -1);
                            mNotificationManager.cancel(datas.get(i).refId);
                        }
                    }
                    // When no file is missing, the list from the helper is returned as it is.
                    if (deletePosition.size() > 0) {
                        List<DownItem> datass = new ArrayList<DownItem>();
                        for (int i = 0; i < datas.size(); i++) {
                            // 跳过文件已不存在的条目
                            boolean deleted = false;
                            for (int j = 0; j < deletePosition.size(); j++) {
                                if (i == deletePosition.get(j).get("pos")) {
                                    deleted = true;
                                    break;
                                }
                            }
                            if (!deleted) {
                                datass.add(datas.get(i));
                            }
                        }
                        return datass;
                    }
                } else {
                    datas = new ArrayList<DownItem>();
                }

                return datas;
            }

            @Override
            public Resource getDbResource(int refId) {
                return null;
            }

            @Override
            public void deleteItem(int id, String source, String layer) {
                acthelper.deleteTask(id, false);
                StudyManagerCommon.sendMessageToFlashOthers(activity, source,
                        "upDate", layer, null, false);
                sendMessageToActivity(MSG_REFRESH_EDIT, 0, getString(R.string.Resource_flash), id, -1);
                mNotificationManager.cancel(id);
                deleteBookDialog.dismiss();
                if (skipedFragment != null) {
                    skipedFragment.updateDataSource(false);
                }
            }
        });
        FragmentManager mFragmentManager = getSupportFragmentManager();
        MyFragmentPageAdapter mAdapter = new MyFragmentPageAdapter(mFragmentManager);
        mViewpager = (ViewPager) findViewById(R.id.download_viewpager);

        // If attaching the adapter fails, the activity shows an initialization-failed toast and
        // closes instead of staying on an empty screen.
        try {
            mViewpager.setAdapter(mAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(handler, activity, R.string.Msg_initializeFailed);
            finish();
            return;
        }
        mViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Example: page 1 gives 1 + 0x101 = 0x102, which is TAG_SKIPED.
                curTab = position + TAG_SKIPING;
                if (curTab == TAG_SKIPING) {
                    findViewById(R.id.status_downloanding).setSelected(true);
                    findViewById(R.id.status_downloanded).setSelected(false);
                    List<DownloadingItemForUI> datas = acthelper.findUnFinishedTasksForUI("");//找正在下载通知界面
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_EDIT;
                    if (datas.size() > 0) {
                        msg.arg1 = 1;
                    } else {
                        msg.arg1 = 2;
                    }
                    handler.sendMessage(msg);
                } else {
                    findViewById(R.id.status_downloanding).setSelected(false);
                    findViewById(R.id.status_downloanded).setSelected(true);
                    // Unlike getDownloadedItems, this only counts records whose files are missing
                    // and deletes nothing. Example: five records with two missing files leave
                    // three, so arg1 is 1 and the edit button shows.
                    List<DownItem> datas = acthelper.findDownloadedTasks("");

                    int size = datas.size();
                    File file;
                    int missingCount = 0;
                    for (int i = 0; i < size; i++) {
                        file = new File(datas.get(i).getFullName());
                        if (!file.exists()) {
                            missingCount++;
                        }
                    }
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_EDIT;
                    if (size - missingCount > 0) {
                        msg.arg1 = 1;
                    } else {
                        msg.arg1 = 2;
                    }
                    handler.sendMessage(msg);
                }
                // Switching pages ends any edit session: the cancel button hides, and after the
                // first selection both fragments leave edit mode.
                tv_cancel.setVisibility(View.GONE);
                if (skipingFragment != null && skipedFragment != null) {
                    if (isFirstIn) {
                        isFirstIn = false;
                    } else {
                        skipingFragment.setEditMode(false);
                        skipedFragment.setEditMode(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

        });
        // curTab and the edit button are set directly here instead of relying on the page-change
        // listener for the initial page.
        mViewpager.setCurrentItem(0);
        curTab = TAG_SKIPING;
        List<DownloadingItemForUI> datas = acthelper.findUnFinishedTasksForUI("");//找正在下载通知界面
        Message msg = new Message();
        msg.what = MSG_REFRESH_EDIT;
        if (datas.size() > 0) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 2;
        }
        handler.sendMessage(msg);
    }

    /**
     * Serves the two fragments already built in addTab instead of creating new ones; the page
     * count is fixed at two.
     */
    public class MyFragmentPageAdapter extends FragmentPagerAdapter {

        public MyFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragmentByTag(position + TAG_SKIPING);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Returns null for any tag other than the two page tags.
     */
    public Fragment getFragmentByTag(int tag) {
        BaseFragment fragment = null;
        switch (tag) {
            case TAG_SKIPING:
                fragment = skipingFragment;

                break;
            case TAG_SKIPED:
                fragment = skipedFragment;
                break;
            default:
                break;
        }
        return fragment;
    }


    /**
     * Pause and cancel both close the pause/cancel dialog. Cancel passes the task on to the delete
     * confirmation with state 0.
     */
    private void downloadPause(int uid) {
        if (actDownloadPool != null) {
            actDownloadPool.pauseItem(uid);
        }
        downDialog.dismiss();
    }

    private void downloadCancel(int id, String url) {
        showDeleteDialog(id, url, 0);
        downDialog.dismiss();
    }

    /**
     * Does nothing if the pool is not bound yet.
     */
    private void downloadContinue(int uid) {
        if (actDownloadPool != null) {
            LogHelper.i(TAG, "downloadContinue");
            actDownloadPool.resumeItem(uid);
        }
    }

    /**
     * @param refId  资源的refid
     * @param refUrl 资源的URl全路径
     * @param state  0-删除正在下载的文件
     *               2-删除已下载完成的文件
     *               3-直接删除任务,不弹对话框
     */
    private void showDeleteDialog(int refId, String refUrl, int state) {

        // With state 3 the id comes from downloadResources instead of refId, and the task is
        // deleted at once without a dialog.
        deleteState = state;
        if (state == 3) {
            deleteRefId = downloadResources.getID();
        } else {
            deleteRefId = refId;
        }

        // If no task matches the id, nothing happens beyond recording the state and the id.
        final DownItem downItem = acthelper.getDownloadItemById(deleteRefId);
        if (downItem != null) {
            deleteUrl = refUrl;
            deleteLayer = downItem.Layer;
            if (state == 3) {
                // The immediate delete only removes the database record and notifies other
                // components. It cancels no notification and sends no refresh broadcast.
                acthelper.deleteTask(deleteRefId, false);
                Utils.sendMessageToFlashOthers(DownloadListActivity.this, deleteUrl,
                        "upDate", deleteLayer, null, false);
            } else {
                if (state == 2) {//删除已下载完成的文件
                    deleteBookDialog.show();
                    deleteBookDialog.tv_bookname.setText("确定删除“" + downItem.OldFilename + "”课本吗？");
                    // The listeners are replaced on every call and capture this call's downItem,
                    // so the shared dialog always acts on the latest request.
                    deleteBookDialog.tv_boodelete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            acthelper.deleteTask(downItem.refId, false);
                            StudyManagerCommon.sendMessageToFlashOthers(DownloadListActivity.this,
                                    downItem.source, "upDate",
                                    downItem.Layer, null, false);
                            sendMessageToActivity(MSG_REFRESH_EDIT, 0, getString(R.string.Resource_flash),
                                    deleteRefId, -1);
                            mNotificationManager.cancel(deleteRefId);
                            deleteBookDialog.dismiss();
                            if (skipedFragment != null) {
                                skipedFragment.updateDataSource(false);
                            }

                        }
                    });
                    deleteBookDialog.tv_bookcancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            deleteBookDialog.dismiss();
                        }
                    });


                } else if (deleteState == 0) {//删除正在下载的文件
                    deleteBookDialog.show();
                    deleteBookDialog.tv_bookname.setText("确定删除“" + downItem.OldFilename + "”课本下载吗？");
                    deleteBookDialog.tv_boodelete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The task may have finished while the dialog was open. A finished
                            // task is not deleted here, and a toast says why.
                            if (isDownloadSuccess(downItem.refId)) {
                                Utils.showToast(handler, activity, R.string.Msg_DeleteFiled_HaveDownload);
                            } else {
                                // The broadcast and the notification cancel only follow when the
                                // pool confirms the removal; the dialog closes in every case.
                                if (actDownloadPool.deleteDownloadingFile(downItem.refId)) {
                                    sendMessageToActivity(MSG_REFRESH_EDIT, 0, getString(R.string.Resource_flash), deleteRefId, -1);
                                    mNotificationManager.cancel(deleteRefId);
                                }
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


    }

    /**
     * Waits up to five polls of 100 ms, about half a second, for onServiceConnected. Then, while
     * bound, it polls every 100 ms until the binder reports its database helper, giving up after
     * about 100 polls once a binder is present. It returns true only when bound to a binder whose
     * helper is ready.
     */
    private boolean checkBindSuccess() {
        int bindtime = 0;
        while (!idBindSuccess) {
            if (bindtime < 5) {
                bindtime++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        bindtime = 0;
        while (idBindSuccess) {
            if (binder != null) {
                if (binder.isGetDbHelper_binder() || bindtime >= 100)
                    break;
            }
            bindtime++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // On success, the helper and pool are cached the first time and the helper gets this
        // activity's handler. coverOldFile runs on every successful call.
        if (binder == null || !idBindSuccess || !binder.isGetDbHelper_binder()) {
            return false;
        } else {
            if (acthelper == null) {
                acthelper = binder.getDbHelper_binder();
                acthelper.setHandler(handler);
            }
            acthelper.coverOldFile();
            if (actDownloadPool == null) {
                actDownloadPool = binder.getDownloadPool_binder();
            }
        }
        return true;
    }

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            if (idBindSuccess) {
                finish();
            }
            idBindSuccess = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only sets the flag and binder; checkBindSuccess, polling on the worker, picks them
            // up.
            idBindSuccess = true;
            binder = (StudyService.StuManBinder) service;
        }

    };

    /**
     * Returns true only when the task exists and its status equals STATUS_DOWNLOAD_SUCCESS; a
     * missing task counts as not finished.
     */
    private boolean isDownloadSuccess(int uid) {
        DownItem item = acthelper.findTask(uid);
        if (item != null && item.getStatus() == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
            return true;
        }
        return false;
    }

    public void moveListToTop() {
        // Posted to the handler so the scroll runs on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listView.setSelection(0);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage permissions are requested at runtime from API 23. Both are checked on every
        // resume, and only the missing ones are requested, in a single request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestPers = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//未获得SD卡读权限
                requestPers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//未获得SD卡写权限
                requestPers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (requestPers.size() > 0) {
                String[] requestName = new String[requestPers.size()];
                ActivityCompat.requestPermissions(this, requestPers.toArray(requestName), MY_PERMISSIONS_REQUEST);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * init bound conn, so it is unbound even when the service has dropped the binder.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered once and the field cleared, so it is not unregistered a
        // second time.
        if (activityReceiver != null) {
            unregisterReceiver(activityReceiver);
            activityReceiver = null;
        }
        unbindService(conn);
        binder = null;
        if (networkDialog != null) {
            networkDialog.dismiss();
        }
        // Matches the addActivity call in onCreate.
        UpdateChecker.removeActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_list_return:
                onBackPressed();
                break;
            case R.id.tv_downlist_edit:
                // Edit swaps the header to its cancel button and puts only the visible tab's
                // fragment in edit mode; the other fragment is forced out of it.
                tv_edit.setVisibility(View.GONE);
                tv_cancel.setVisibility(View.VISIBLE);
                if (curTab == TAG_SKIPING) {
                    skipingFragment.setEditMode(true);
                    skipedFragment.setEditMode(false);
                } else if (curTab == TAG_SKIPED) {
                    skipingFragment.setEditMode(false);
                    skipedFragment.setEditMode(true);
                }
                break;
            case R.id.tv_downlist_cancel:
                // Cancel restores the edit button and takes both fragments out of edit mode,
                // whichever tab is showing.
                tv_edit.setVisibility(View.VISIBLE);
                tv_cancel.setVisibility(View.GONE);
                skipingFragment.setEditMode(false);
                skipedFragment.setEditMode(false);
                break;
            case R.id.status_downloanding:
                findViewById(R.id.status_downloanding).setSelected(true);
                findViewById(R.id.status_downloanded).setSelected(false);
                // The tab indicators are updated here as well as in onPageSelected, so they change
                // even before the page-change callback fires.
                mViewpager.setCurrentItem(0);
                break;
            case R.id.status_downloanded:
                findViewById(R.id.status_downloanding).setSelected(false);
                findViewById(R.id.status_downloanded).setSelected(true);
                mViewpager.setCurrentItem(1);
                break;
            // These three ids belong to the pause/cancel dialog's buttons, wired in the
            // MSG_DOWNLOAD_PAUSE_OR_CANCEL case, and they act on operate_item.
            case R.id.btn_pause:
                downloadPause(operate_item);
                break;
            case R.id.btn_cancel:
                downloadCancel(operate_item, operate_url);
                break;
            case R.id.btn_dismiss:
                downDialog.dismiss();
                break;

            default:
                break;
        }

    }

    public class StuManActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Connectivity changes are ignored until the download pool is available. A network
            // status of -1 is treated as no network and any other value as connected.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && actDownloadPool != null) {
                if (Utils.getNetStatus(context) != -1) {
                    isFirstEnter = false;
                    networkDialog.dismiss();
                } else if (isFirstEnter) {
                    isFirstEnter = false;
                } else if (networkDialog != null) {//显示没有网络的dialog
                    networkDialog.show();
                    networkDialog.tv_net_set.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            networkDialog.dismiss();
                            // Leads to the system Wi-Fi settings screen after closing the dialog.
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
            } else if (STUMANACT_ACTION.equals(action)) {//表明要更换资源的状态
                // Broadcasts without a messageId read as -1 and are ignored. Ids 1,
                // MSG_FLASH_SKIPDOWNLOADSTATE and MSG_REFRESH_EDIT all reload the finished list
                // without a cleanup pass.
                int messageId = intent.getIntExtra("messageId", -1);
                if (messageId == -1) {
                    return;
                }
                switch (messageId) {
                    case 1:
                    case MSG_FLASH_SKIPDOWNLOADSTATE:
                    case MSG_REFRESH_EDIT:
                        if (skipedFragment != null) {
                            skipedFragment.updateDataSource(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void sendMessageToActivity(int mesId, int delayTime, String mesShow, int msgId1, int msgId2) {
        // Nothing is sent while the service is unbound.
        if (!idBindSuccess) {
            return;
        }
        Intent intent = new Intent(STUMANACT_ACTION);
        intent.putExtra("messageId", mesId);
        // Optional extras are only added when they carry a value. Example: (MSG_REFRESH_EDIT, 0,
        // text, 42, -1) sends messageId, messageShow and msgId1, but no timeDealy and no msgId2.
        if (delayTime > 0)
            intent.putExtra("timeDealy", delayTime);
        if (mesShow != null)
            intent.putExtra("messageShow", mesShow);
        if (msgId1 != -1)
            intent.putExtra("msgId1", msgId1);
        if (msgId2 != -1)
            intent.putExtra("msgId2", msgId2);
        // This activity's own receiver also gets this broadcast, and it reloads the finished list
        // in response.
        sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Only a refused read permission closes the activity; the result for the write
                // permission is not checked.
                for (int i = 0; i < permissions.length; i++) {
                    switch (permissions[i]) {
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {//不同意读外部存储则关闭当前详情界面
                                finish();
                            }
                            break;
                    }
                }
                break;
            }
        }
    }
}
