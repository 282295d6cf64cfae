/*
 * Shows a paged grid of downloadable books, filtered by four drop-down menus for layer, subject,
 * grade and publisher, and updates each row's download state. All data comes from the host through
 * ICoachListener, so setiDataHandler and the two-argument constructor's handler must be in place
 * before onStart. changeSpinner fills the menus through setLayerSelectOptionG, and setLinkHistoryG
 * turns the menu choices into a filter list, loads pages of 20 rows and posts the adapter changes
 * to handler. Scrolling to the last row loads the next page on Utils.getExecutor(). A polling loop
 * started in onResume calls drawGridView every 200 ms so the host can push progress back through
 * changeDownloadPro. recycle stops that loop and drops the adapter, and the next onStart builds it
 * again.
 */
package com.dralatro.studydownloadmanager;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dream.readdata.UserInfo;
import com.dream.readdata.UserInfoDb;
import com.dralatro.studydownloadmanager.controls.AnimatorUtil;
import com.dralatro.studydownloadmanager.controls.BaseFragment;
import com.dralatro.studydownloadmanager.controls.StudyManagerCommon;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.studydownloadmanager.download.DownloadingItemForUI;
import com.dralatro.studydownloadmanager.download.Resource;
import com.dralatro.studydownloadmanager.download.SkipItem;
import com.dralatro.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences the lint check on fragments with a non-default constructor; if the framework recreates
 * this fragment through the empty constructor, handler and mActivity stay null.
 */
@SuppressLint("ValidFragment")
public class FragmentSkip extends BaseFragment {

    private static final String TAG = "FragmentSkip";

    /**
     * Set by changeSpinner and cleared by changePosition once the sought book's row has been found
     * and marked.
     */
    private boolean isSeekBook = false;//点读单独跳转课本的标识符
    private View parentView;
    private GridView gridView;
    private ImageView mAnimation;
    private AnimationDrawable mAnimDrawable;
    private Handler handler;
    private AppCompatActivity mActivity;
    private ResourceAdapter resourceAdapter;
    /**
     * Total rows that getResCount reports for the current filters, summed over both sources in the
     * 课本点读 layer; onScroll stops loading pages once gridSize reaches it.
     */
    private int countMax = 0;
    /** Rows of the 课本点读 layer's page that came from 英语全解; the rest came from 课本点读. */
    private int countSecond = 0;
    /**
     * Row count after the latest load: the adapter count before the load plus the trimmed page. It
     * stays -1 until the first load, and it bounds the searches in setDataResourcesState and
     * getDownPosition.
     */
    private int gridSize = -1;
    /**
     * Set by changeGetState and reset to false after each load that reaches the grid.
     */
    private boolean haveGetRes = false;
    /**
     * Index of the row currently marked with setSelect(true), or -1 when no row is marked.
     */
    private int downPosition = -1;
    /**
     * Last selected row seen by onScroll; MSG_DOWNLOAD_URLCUR goes out only when the selection
     * moves away from it.
     */
    private int selectedPosition = -1;

    /**
     * Polling loop built by initUpdateThread; it stays non-null across pauses and is cleared only
     * by recycle.
     */
    private Thread updateThread = null;
    /**
     * Ends the polling loop; pause only makes drawGridView return early while the loop keeps
     * running.
     */
    private boolean exit = false;
    private boolean pause = false;

    /**
     * The four arrays below share one index: 0 kind, 1 subject, 2 grade, 3 publisher, linking each
     * header text to its drop-down grid.
     */
    private TextView[] spinnerItems = new TextView[4];
    private int[] spinnerItemIds = {R.id.tv_kind, R.id.tv_subject, R.id.tv_grade, R.id.tv_pubCompany};
    private GridView[] mGridItems = new GridView[4];
    private int[] mGridItemID = {R.id.grid_kind, R.id.grid_sub, R.id.grid_grad, R.id.grid_pub};
    private GridKindAdapter mKindAdapter;
    private GridSubjectAdapter mSubjectAdapter;
    private GridGradeAdapter mGradeAdapter;
    private GridPubComAdapter mPubAdapter;
    /**
     * Menu contents rebuilt by setLayerSelectOptionG; when a list has other than exactly one
     * value, index 0 holds the matching "全部..." entry.
     */
    private List<String> mList_kind = new ArrayList<>();
    private List<String> mList_subject = new ArrayList<>();
    private List<String> mList_grade = new ArrayList<>();
    private List<String> mList_compub = new ArrayList<>();
    /**
     * Indexes of the chosen entries in the grade, subject and publisher menus, read by
     * setLinkHistoryG to build the filter.
     */
    private int select_grade = 0;
    private int select_subject = 0;
    private int select_pubcom = 0;
    /**
     * Backdrop shown while a drop-down menu is open and hidden when it closes.
     */
    private View mView;
    /**
     * True when setAdapterSelect found the user's grade in the grade menu; if not,
     * setLayerSelectOptionG falls back to entry 0.
     */
    private boolean isMatch = false;
    private UserInfo mUserInfo;
    /**
     * Set by changeSpinner when the skip item has changed, so that setLayerSelectOptionG resets
     * the menus and loads a fresh first page; cleared at the end of that call.
     */
    private boolean isFirstIn = false;
    /**
     * User's grade name and stage from UserInfoDb, read in onStart.
     */
    private String gradeStr = null;
    private int gradeState = -1;
    private String intentSubject = null;
    private SkipItem skipItem;
    private int downPostY;


    /**
     * Needed for framework recreation; handler stays null on this path, and most methods post to
     * it.
     */
    public FragmentSkip() {
    }

    /**
     * handler is used both to run grid updates from worker threads and to send messages to
     * MainActivity.
     */
    public FragmentSkip(Handler handler, AppCompatActivity activity) {
        this.handler = handler;
        this.mActivity = activity;
    }
    private ICoachListener iDataHandler;

    /**
     * Must be called before onStart, since onStart and changeSpinner call the listener without a
     * null check.
     */
    public void setiDataHandler(ICoachListener iDataHandler) {
        this.iDataHandler = iDataHandler;
    }

    public ICoachListener getiListenerHandler() {
        return iDataHandler;
    }



    /**
     * Host callbacks that supply books, menu values and download state. Each link_history passed
     * here holds layer, subject, grade and publisher in that order, with "*" meaning any value.
     */
    interface ICoachListener {
        /**
         * cursor is the number of rows already taken from the source that link_history names; this
         * class always asks for 20.
         */
        List<Resource> coachGetBooks(List<String> link_history, int cursor, int length);

        boolean getNetState();

        long getPersize();

        SkipItem getSkipItem();

        List<String> getSpinnerInfo(List<String> link_history, String field, String
                orderField);

        void flashDownloadingItems(String refIds);

        List<Resource> trimDeleteItem(List<Resource> sets);

        int getResCount(List<String> linkHistory);

        Resource getBookMessage(String where, String[] selectArgs);

        void showBookMessageDialog(Resource resource);

        int getDownRefId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated view hierarchy reuses it; it is detached
        // from its old parent first because a View may have only one parent.
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.fragment_skip, container, false);
            gridView = ((GridView) parentView.findViewById(R.id.skip_gridItems));
            mAnimation = (ImageView) parentView.findViewById(R.id.img_animation);
            // The ImageView in the layout must hold an AnimationDrawable, or this cast throws.
            mAnimDrawable = (AnimationDrawable) mAnimation.getDrawable();
            for (int i = 0; i < spinnerItems.length; i++) {
                spinnerItems[i] = (TextView) parentView.findViewById(spinnerItemIds[i]);
                // All headers start unselected, which setTextListener reads as every menu being
                // closed.
                spinnerItems[i].setSelected(false);
            }
            for (int i = 0; i < mGridItems.length; i++) {
                mGridItems[i] = (GridView) parentView.findViewById(mGridItemID[i]);
            }

            mView = parentView.findViewById(R.id.frame_back);
        } else {
            ViewGroup p = (ViewGroup) parentView.getParent();
            if (p != null) {
                p.removeAllViewsInLayout();
            }
        }
        return parentView;
    }

    @Override
    public void onStart() {
        // If reading the profile throws, gradeStr and gradeState keep their earlier values, which
        // are null and -1 on the first start.
        try {
            UserInfoDb db = UserInfoDb.getInstance(getActivity());
            mUserInfo = db.getUserInfo();
            gradeStr = mUserInfo.gradeStr;
            gradeState = mUserInfo.stage;
        } catch (Exception e) {
            e.printStackTrace();
        }

        intentSubject = getActivity().getIntent().getStringExtra("subject");
        // resourceAdapter is null on the first start and after recycle, so the skip item, the
        // header and menu listeners and the adapter are rebuilt only then.
        if (resourceAdapter == null) {
            skipItem = iDataHandler.getSkipItem();
            // Seeds the skip item with the user's grade; the filter uses it whenever the grade
            // menu sits on "全部年级" and the skip item's grade state is on.
            skipItem.setGrade(gradeStr);
            for (int i = 0; i < spinnerItems.length; i++) {
                setTextListener(spinnerItems[i], i);
            }
            for (int i = 0; i < mGridItems.length; i++) {
                setGridListener(mGridItems[i], i);
            }
            resourceAdapter = new ResourceAdapter(getActivity(), handler, true);
        }
        // The adapter is attached once. recycle detaches it, so a later start reattaches it and
        // sends MSG_RESOURCE_LOAD_COMPLETED again.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(resourceAdapter);
            gridView.setOnScrollListener(scrollListener);
            if (handler != null) {
                handler.sendEmptyMessage(MainActivity.MSG_RESOURCE_LOAD_COMPLETED);
            }
        }

        // Clicks past the loaded rows or on rows with a negative ID do nothing; otherwise the
        // download mark is refreshed before the host shows the book's details.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (position < resourceAdapter.getCount() && resourceAdapter.getItem
                        (position).getID() >= 0) {
                    flashDown();
                    if (iDataHandler != null) {
                        iDataHandler.showBookMessageDialog(resourceAdapter.getItem
                                (position));
                    }
                }
            }
        });
        // Restarts the one-second window that changeDownloadPro uses before asking the host for a
        // new per-second size.
        currentTime = System.currentTimeMillis();
        super.onStart();
    }

    /**
     * Runs on handler's thread, because it changes views. The menus are rebuilt only when the skip
     * item reports a changed state, and isFirstIn makes that rebuild also reset the selections and
     * load the first page.
     */
    public void changeSpinner(final boolean isSeekBook) {
        this.isSeekBook = isSeekBook;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (skipItem == null) {
                    skipItem = iDataHandler.getSkipItem();
                }
                if (skipItem == null || skipItem.getChangeState()) {
                    isFirstIn = true;
                    // The kind header is shown only when the skip item has more than one layer to
                    // choose from.
                    if (iDataHandler.getSkipItem().getLayers().length > 1) {
                        parentView.findViewById(R.id.tv_kind).setVisibility(View
                                .VISIBLE);
                    } else {
                        parentView.findViewById(R.id.tv_kind).setVisibility(View.GONE);
                    }
                    // "全部类别" empties the grid and the other three menus; any other layer fills the
                    // kind menu with the layer names and rebuilds the rest.
                    if (skipItem.getLayer().equals("全部类别")) {
                        clearListAndSpinner();
                    } else {
                        String[] stLayer = iDataHandler.getSkipItem().getLayers();
                        setGridAdapter(0, mGridItems[0], stLayer);
                        //直接跳转课本
                        if (FragmentSkip.this.isSeekBook) {
                            // Looks up the sought book so that its grade and publisher can
                            // preselect the filters before the first page loads.
                            String[] selectArgs = null;
                            String where = null;
                            selectArgs = new String[stLayer.length + 1];
                            for (int i = 0; i < stLayer.length; i++) {
                                selectArgs[i] = stLayer[i];
                            }
                            selectArgs[stLayer.length] = iDataHandler.getSkipItem()
                                    .getBookName();
                            if (selectArgs != null) {
                                // Builds one placeholder per layer plus one for the book name. For
                                // layers {A, B} the arguments are {A, B, bookName}, the loop runs
                                // 3 - 2 = 1 time, and the clause is "(layer1 = ? or layer1 = ?)
                                // and bookName = ? ", which has three placeholders for three
                                // arguments.
                                StringBuffer whereBuffer = new StringBuffer(100);
                                whereBuffer.append("(layer1 = ?");
                                for (int i = 0; i < selectArgs.length - 2; i++) {
                                    whereBuffer.append(" or " + "layer1" + " = ?");
                                }
                                whereBuffer.append(")");
                                whereBuffer.append(" and " + "bookName" + " = ? ");
                                where = whereBuffer.toString();
                            }

                            Resource resource = iDataHandler.getBookMessage(where, selectArgs);
                            // If no book matches, the grade and publisher stay as they were and
                            // the first page loads with those filters.
                            if (resource != null) {
                                skipItem.setGrade(resource.getClassId());
                                skipItem.setPubCompany(resource.getPubCompany());
                            }
                        }
                        setLayerSelectOptionG();
                    }
                }
            }
        });
    }

    /**
     * Empties the grid and gives null items to the subject, grade and publisher menus; the kind
     * menu is left as it is.
     */
    private void clearListAndSpinner() {
        if (resourceAdapter != null) {
            resourceAdapter.clear();
        }
        setGridAdapter(1, mGridItems[1], null);
        setGridAdapter(2, mGridItems[2], null);
        setGridAdapter(3, mGridItems[3], null);
    }

    /**
     * Only while jumping to a book: moves the mark to the first loaded row whose bookName matches,
     * scrolls to it only when gridSize has reached AppConfig.skipResourcesMaxItem, and clears
     * isSeekBook. If the book is not among the loaded rows, isSeekBook stays true and the next
     * load tries again.
     */
    private void changePosition() {
        if (isSeekBook && skipItem.getBookName() != null) {
            for (int i = 0; i < resourceAdapter.getCount(); i++) {
                if (resourceAdapter.getItem(i).getBookName() != null && resourceAdapter
                        .getItem(i).getBookName().equals(skipItem.getBookName())) {
                    if (downPosition != -1 && downPosition < resourceAdapter.getCount()) {
                        resourceAdapter.getItem(downPosition).setSelect(false);
                    }
                    downPosition = i;
                    if (gridSize >= AppConfig.skipResourcesMaxItem) {
                        gridView.setSelection(i);
                    }
                    resourceAdapter.getItem(downPosition).setSelect(true);
                    resourceAdapter.notifyDataSetChanged();
                    isSeekBook = false;
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The loop is created only when none exists, so resuming after a pause only clears the
        // pause flag; after recycle a new loop is built and submitted.
        pause = false;
        if (updateThread == null) {
            exit = false;
            initUpdateThread();
            Utils.getExecutor().execute(updateThread);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The loop keeps waking every 200 ms, but drawGridView returns at once while this flag is
        // set.
        pause = true;
        super.onPause();
    }

    /**
     * Reports selection changes to MainActivity and loads the next page when the last row comes
     * into view.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView
            .OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            int curPosition = view.getSelectedItemPosition();
            // A selection at or past the loaded row count is moved back to row 0.
            if (gridSize >= 0) {
                if (curPosition >= gridSize) {
                    gridView.setSelection(0);
                }
            }
            String lay1 = null;
            int lay2 = -1;
            int lay3 = -1;
            // MSG_DOWNLOAD_URLCUR is sent only when the selected row changed and carries a tag_third value.
            // A missing tag_first or tag_second is passed as null or -1.
            if (view.getSelectedView() != null && view.getSelectedView().getTag(R.id
                    .tag_third) != null) {
                if (curPosition >= 0 && curPosition != selectedPosition) {
                    if (view.getSelectedView().getTag(R.id.tag_first) != null) {
                        lay1 = view.getSelectedView().getTag(R.id.tag_first).toString();
                    }
                    if (view.getSelectedView().getTag(R.id.tag_second) != null) {
                        lay2 = Integer.parseInt(view.getSelectedView().getTag(R.id
                                .tag_second).toString());
                    }
                    lay3 = Integer.parseInt(view.getSelectedView().getTag(R.id.tag_third)
                            .toString());
                    Utils.sendMessageWithDetails(handler, MainActivity.MSG_DOWNLOAD_URLCUR,
                            lay1, lay2, lay3, 0);
                }
            }
            // Updated even when no message was sent, so each change of selection is reported once.
            selectedPosition = curPosition;
            // The visible progress animation also works as the busy flag, so a second page load
            // cannot start while one runs. Example: with countMax 45, a load at gridSize 20 brings
            // 40 rows and another brings 45, after which gridSize < countMax fails and loading
            // stops.
            if (mAnimation.getVisibility() != View.VISIBLE && gridSize > 0 &&
                    gridSize < countMax && view.getCount() > 0
                    && (view.getLastVisiblePosition() == view.getCount() - 1)) {
                mAnimation.setVisibility(View.VISIBLE);
                mAnimDrawable.start();
                // The page query runs off the UI thread; setLinkHistoryG posts the adapter change
                // back to handler, and invisibleProgress hides the animation 200 ms after posting.
                Utils.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        setLinkHistoryG(false);
                        invisibleProgress();
                    }
                });
            }
        }
    };

    /**
     * If any header is open, a click on any header only closes that one and returns. Otherwise the
     * clicked header opens with an up arrow, its menu slides in and the backdrop shows, while
     * every other header gets a down arrow.
     */
    private void setTextListener(final TextView mText, final int id) {
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < spinnerItems.length; i++) {
                    if (spinnerItems[i].isSelected()) {
                        spinnerItems[i].setSelected(false);
                        // The bounds must be set by hand because setCompoundDrawables draws with
                        // the drawable's current bounds, unlike
                        // setCompoundDrawablesWithIntrinsicBounds.
                        Drawable mDrawable = getResources().getDrawable(R.drawable.arrow_down);
                        mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable
                                .getMinimumHeight());
                        spinnerItems[i].setCompoundDrawables(null, null, mDrawable, null);
                        mGridItems[i].setVisibility(View.GONE);
                        showMenuView(i, false, true);
                        mView.setVisibility(View.GONE);
                        return;
                    }
                }
                for (int i = 0; i < spinnerItems.length; i++) {
                    if (i == id) {
                        if (spinnerItems[i].isSelected()) {
                            spinnerItems[i].setSelected(false);
                            Drawable mDrawable = getResources().getDrawable(R.drawable.arrow_down);
                            mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable
                                    .getMinimumHeight());
                            spinnerItems[i].setCompoundDrawables(null, null, mDrawable, null);
                            showMenuView(i, false, true);
                            mView.setVisibility(View.GONE);
                        } else {
                            spinnerItems[i].setSelected(true);
                            Drawable mDrawable = getResources().getDrawable(R.drawable.arrow_up);
                            mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable
                                    .getMinimumHeight());
                            spinnerItems[i].setCompoundDrawables(null, null, mDrawable, null);
                            showMenuView(i, true, true);
                            mView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        spinnerItems[i].setSelected(false);
                        Drawable mDrawable = getResources().getDrawable(R.drawable.arrow_down);
                        mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable
                                .getMinimumHeight());
                        spinnerItems[i].setCompoundDrawables(null, null, mDrawable, null);
                    }
                }
            }
        });
    }

    /**
     * A menu choice closes the open menu, stores the chosen index, updates the header text and
     * reloads from the first page. The kind menu (index 0) stores nothing, but it still triggers
     * the reload.
     */
    private void setGridListener(final GridView gridView, final int i) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long l) {
                closeView();
                gridView.setSelection(position);
                if (i == 1) {
                    select_subject = position;
                    mSubjectAdapter.setSelect(position);
                    spinnerItems[1].setText(mList_subject.get(position));
                } else if (i == 2) {
                    select_grade = position;
                    mGradeAdapter.setSelect(position);
                    // The header shows the short grade name, so a choice of "小学三年级" reads "三年级".
                    spinnerItems[2].setText(strTransform(mList_grade.get(position)));
                } else if (i == 3) {
                    select_pubcom = position;
                    mPubAdapter.setSelect(position);
                    spinnerItems[3].setText(mList_compub.get(position));
                }

                setLinkHistoryG(true);

            }
        });
    }


    /**
     * Rebuilds the subject, grade and publisher menus for the current layer or layers.
     */
    private void setLayerSelectOptionG() {
        // Leaves the skip item's change state set to true; changeSpinner checks that state before
        // rebuilding the menus.
        skipItem.setChangeState(true);
        // Filter order is layer, subject, grade, publisher. "*" stands for any value, and the
        // grade and publisher also become "*" when their state flag on the skip item is off.
        List<String> link_history = new ArrayList<String>();
        link_history.add(skipItem.getLayer());
        if (skipItem.getSubject().equals("全部科目")) {
            link_history.add("*");
        } else {
            link_history.add(skipItem.getSubject());
        }
        if (skipItem.getGrade().equals("全部年级") || !skipItem.getGradeState()) {
            link_history.add("*");
        } else {
            link_history.add(skipItem.getGrade());
        }
        if (skipItem.getPubCompany().equals("全部出版社") || !skipItem
                .getPubCompanyState()) {
            link_history.add("*");
        } else {
            link_history.add(skipItem.getPubCompany());
        }
        // Each menu is queried with the same filter for one field, with null entries removed;
        // publisher values also pass through Utils.changeMulStringToMore, and grades are put in
        // order by Utils.orderClassId.
        mList_subject = Utils.removeNullItem(iDataHandler.getSpinnerInfo(link_history,
                "Subject", null));
        mList_grade = Utils.removeNullItem(iDataHandler.getSpinnerInfo(link_history,
                "ClassId", null));
        mList_compub = Utils.removeNullItem(iDataHandler.getSpinnerInfo(link_history,
                "PubCompany", null));
        mList_compub = Utils.changeMulStringToMore(mList_compub);
        Utils.orderClassId(mList_grade);
        // A "全部..." entry is added unless the list has exactly one value; an empty list gets it
        // too, so each menu ends with at least one entry and the get(0) calls below cannot go out
        // of range.
        if (mList_subject.size() != 1) {
            mList_subject.add(0, "全部科目");
        }
        if (mList_grade.size() != 1) {
            mList_grade.add(0, "全部年级");
        }
        if (mList_compub.size() != 1) {
            mList_compub.add(0, "全部出版社");
        }
        String[] subjectSt;
        // A menu with more than AppConfig.maxSpinnerItem entries gets one extra trailing cell
        // holding "": seven entries over a limit of six give an array of eight.
        if (mList_subject.size() > AppConfig.maxSpinnerItem) {
            subjectSt = new String[mList_subject.size() + 1];
            subjectSt[mList_subject.size()] = "";
        } else {
            subjectSt = new String[mList_subject.size()];
        }
        for (int i = 0; i < mList_subject.size(); i++) {
            subjectSt[i] = mList_subject.get(i);
        }
        String[] classSt;
        if (mList_grade.size() > AppConfig.maxSpinnerItem) {
            classSt = new String[mList_grade.size() + 1];
            classSt[mList_grade.size()] = "";
        } else {
            classSt = new String[mList_grade.size()];
        }
        for (int i = 0; i < mList_grade.size(); i++) {
            classSt[i] = mList_grade.get(i);
        }
        String[] pubCompanySt;
        if (mList_compub.size() > AppConfig.maxSpinnerItem) {
            pubCompanySt = new String[mList_compub.size() + 1];
            pubCompanySt[mList_compub.size()] = "";
        } else {
            pubCompanySt = new String[mList_compub.size()];
        }
        for (int i = 0; i < mList_compub.size(); i++) {
            pubCompanySt[i] = mList_compub.get(i);
        }
        setGridAdapter(1, mGridItems[1], subjectSt);
        setGridAdapter(2, mGridItems[2], classSt);
        setGridAdapter(3, mGridItems[3], pubCompanySt);
        // On the first entry after a change, the grade moves to the user's grade if it is found,
        // else to entry 0; subject and publisher go to entry 0 and a fresh first page loads. On
        // later calls the menus are refilled but the selections and the grid stay as they were.
        if (isFirstIn) {
            setInitGrade();
            if (!isMatch) {
                spinnerItems[2].setText(mList_grade.get(0));
                mGradeAdapter.setSelect(0);
                select_grade = 0;
            }
            spinnerItems[1].setText(mList_subject.get(0));
            spinnerItems[3].setText(mList_compub.get(0));
            select_subject = 0;
            select_pubcom = 0;
            mSubjectAdapter.setSelect(0);
            mPubAdapter.setSelect(0);
            setLinkHistoryG(true);
        }
        isFirstIn = false;
    }

    /**
     * Only the listed grade names try to preselect; for any other name, or before the grade menu
     * exists, isMatch keeps whatever value it had.
     */
    private void setInitGrade() {
        if (gradeStr != null && mList_grade.size() != 0 && mGradeAdapter != null &&
                (gradeStr.equals("一年级") || gradeStr.equals("二年级") || gradeStr
                        .equals("三年级") || gradeStr.equals("四年级") || gradeStr.equals("五年级")
                        || gradeStr.equals("六年级") || gradeStr.equals("七年级") || gradeStr
                        .equals("八年级") || gradeStr.equals("九年级") || gradeStr.equals("高一") ||
                        gradeStr.equals("高二") || gradeStr.equals("高三") || gradeStr
                        .equals("高中全年级"))) {
            setAdapterSelect();
        }
    }

    /**
     * Maps the profile's grade onto the longer names used in the grade menu, so "七年级" looks for
     * "初中一年级" and "高二" for "高中全年级".
     */
    private void setAdapterSelect() {
        isMatch = false;
        String gradeString = gradeStr;
        if (gradeStr.equals("一年级")) {
            gradeString = "小学一年级";
        } else if (gradeStr.equals("二年级")) {
            gradeString = "小学二年级";
        } else if (gradeStr.equals("三年级")) {
            gradeString = "小学三年级";
        } else if (gradeStr.equals("四年级")) {
            gradeString = "小学四年级";
        } else if (gradeStr.equals("五年级")) {
            gradeString = "小学五年级";
        } else if (gradeStr.equals("六年级")) {
            // With a stage other than 1 or 2, "六年级" is kept unchanged and still matches any entry
            // containing it, such as "小学六年级".
            if (mUserInfo.stage == 1) {
                gradeString = "小学六年级";
            } else if (mUserInfo.stage == 2) {
                gradeString = "小学六年级";
            }
        } else if (gradeStr.equals("七年级")) {
            gradeString = "初中一年级";
        } else if (gradeStr.equals("八年级")) {
            gradeString = "初中二年级";
        } else if (gradeStr.equals("九年级")) {
            gradeString = "初中三年级";
        } else if (gradeStr.equals("高一")) {
            gradeString = "高中全年级";
        } else if (gradeStr.equals("高二")) {
            gradeString = "高中全年级";
        } else if (gradeStr.equals("高三")) {
            gradeString = "高中全年级";
        }

        // Matching uses contains and does not stop at the first hit, so the last matching entry
        // wins. When nothing matches, select_grade is 0 while the adapter selection and header are
        // left for the caller to set.
        int size = mList_grade.size();
        select_grade = 0;
        for (int i = 0; i < size; i++) {
            if (mList_grade.get(i).contains(gradeString)) {
                isMatch = true;
                select_grade = i;
                mGradeAdapter.setSelect(i);
                spinnerItems[2].setText(strTransform(mList_grade.get(i)));
            }
        }
    }

    /**
     * Turns long grade names into the short header labels; any other string comes back unchanged,
     * so "高中全年级" stays as it is.
     */
    private String strTransform(String str) {
        if (str.equals("小学一年级")) {
            str = "一年级";
        } else if (str.equals("小学二年级")) {
            str = "二年级";
        } else if (str.equals("小学三年级")) {
            str = "三年级";
        } else if (str.equals("小学四年级")) {
            str = "四年级";
        } else if (str.equals("小学五年级")) {
            str = "五年级";
        } else if (str.equals("小学六年级")) {
            str = "六年级";
        } else if (str.equals("初中一年级")) {
            str = "七年级";
        } else if (str.equals("初中二年级")) {
            str = "八年级";
        } else if (str.equals("初中三年级")) {
            str = "九年级";
        } else if (str.equals("高中一年级")) {
            str = "高一";
        } else if (str.equals("高中二年级")) {
            str = "高二";
        } else if (str.equals("高中三年级")) {
            str = "高三";
        }
        return str;
    }

    /**
     * Each menu's adapter is created and attached to mGridItems[i] on the first call and refilled
     * with setResource on every call; an index outside 0 to 3 does nothing.
     */
    private void setGridAdapter(int i, GridView gridView, String[] items) {
        if (i == 0) {
            if (mKindAdapter == null) {
                mKindAdapter = new GridKindAdapter(getContext(), items);
                mGridItems[0].setAdapter(mKindAdapter);
            }
            mKindAdapter.setResource(items);
        } else if (i == 1) {
            if (mSubjectAdapter == null) {
                mSubjectAdapter = new GridSubjectAdapter(getContext(), items);
                mGridItems[1].setAdapter(mSubjectAdapter);
            }
            mSubjectAdapter.setResource(items);
        } else if (i == 2) {
            if (mGradeAdapter == null) {
                mGradeAdapter = new GridGradeAdapter(getContext(), items);
                mGridItems[2].setAdapter(mGradeAdapter);
            }
            mGradeAdapter.setResource(items);
        } else if (i == 3) {
            if (mPubAdapter == null) {
                mPubAdapter = new GridPubComAdapter(getContext(), items);
                mGridItems[3].setAdapter(mPubAdapter);
            }
            mPubAdapter.setResource(items);
        }
    }

    /**
     * Stops the polling loop and detaches and empties the grid. Setting resourceAdapter to null
     * makes the next onStart rebuild the adapter and the listeners.
     */
    @Override
    public void recycle() {
        pause = true;
        exit = true;
        if (updateThread != null) {
            try {
                if (updateThread.isAlive()) {
                    // The interrupt cuts the 200 ms sleep short; the loop then sees exit and ends.
                    updateThread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                updateThread = null;
            }
        }

        if (gridView != null) {
            gridView.setAdapter(null);
        }

        if (resourceAdapter != null) {
            resourceAdapter.clear();
            resourceAdapter = null;
        }
    }

    /**
     * A refResId of -1 updates no row but still refreshes the grid. Only the first gridSize rows
     * are searched, and only the first row with that ID changes.
     */
    public void setDataResourcesState(String msg, int refResId, int state) {
        if (refResId != -1) {
            if (resourceAdapter != null) {
                for (int i = 0; i < gridSize; i++) {
                    if (resourceAdapter.getCount() > i) {
                        if (refResId == resourceAdapter.getItem(i).getID()) {
                            resourceAdapter.getItem(i).setDownloadState(state);
                            break;
                        }
                    }
                }
            }
        }
        if (resourceAdapter != null) {
            resourceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * postAtFrontOfQueue runs the refresh ahead of other queued work on handler; nothing is posted
     * when handler or the adapter is null, and an exception in the refresh is only logged.
     */
    public void updataAdapter() {
        if (resourceAdapter != null) {
            if (handler != null) {
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            resourceAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the filter from the menu choices and loads one page. A "全部..." choice falls back to
     * the skip item's value, and for grade and publisher only if their state flag is on; otherwise
     * it becomes "*". With isTouchFlush the rows are cleared, countMax is recomputed and loading
     * starts from offset 0; without it the page is appended. The three menu adapters must already
     * exist.
     */
    public void setLinkHistoryG(final boolean isTouchFlush) {
        if (skipItem != null) {
            // In the 课本点读 layer each page merges two sources with the same filters: 课本点读 first,
            // then 英语全解.
            if (skipItem.getLayer().equals("课本点读")) {
                List<String> link_history = new ArrayList<String>();

                link_history.add(skipItem.getLayer());

                String selectSub = mSubjectAdapter.getItem(select_subject).toString();
                if (selectSub.equals("全部科目")) {
                    if (!skipItem.getSubject().equals("全部科目")) {
                        selectSub = skipItem.getSubject();
                    } else {
                        selectSub = "*";
                    }
                }
                link_history.add(selectSub);
                String selectGra = mGradeAdapter.getItem(select_grade).toString();
                if (selectGra.equals("全部年级")) {
                    if (!skipItem.getGrade().equals("全部年级") && skipItem
                            .getGradeState()) {
                        selectGra = skipItem.getGrade();
                    } else {
                        selectGra = "*";
                    }
                }
                link_history.add(selectGra);
                String selectPub = mPubAdapter.getItem(select_pubcom).toString();
                if (selectPub.equals("全部出版社")) {
                    if (!skipItem.getPubCompany().equals("全部出版社") && skipItem
                            .getPubCompanyState()) {
                        selectPub = skipItem.getPubCompany();
                    } else {
                        selectPub = "*";
                    }
                }
                link_history.add(selectPub);

                if (isTouchFlush) {
                    resourceAdapter.clearWithoutNotify();
                    countMax = iDataHandler.getResCount(link_history);
                    countSecond = 0;
                }
                // Pages hold 20 rows of each source and start at the number of rows already loaded
                // from it.
                final List<Resource> productSet1 = iDataHandler.coachGetBooks(link_history,
                        resourceAdapter.getCount() - countSecond, 20);

                // If trimDeleteItem drops nothing: the first load reads 20 rows of 课本点读 from 0 and
                // 20 of 英语全解 from 0. If the second source gives 5, countSecond becomes 5 and the
                // grid 25, so the next page reads 课本点读 from 25 - 5 = 20 and 英语全解 from 5.
                List<String> link_history2 = new ArrayList<String>();
                link_history2.add("英语全解");
                String selectSub2 = mSubjectAdapter.getItem(select_subject).toString();
                if (selectSub2.equals("全部科目")) {
                    if (!skipItem.getSubject().equals("全部科目")) {
                        selectSub2 = skipItem.getSubject();
                    } else {
                        selectSub2 = "*";
                    }
                }
                link_history2.add(selectSub2);
                String selectGra2 = mGradeAdapter.getItem(select_grade).toString();
                if (selectGra2.equals("全部年级")) {
                    if (!skipItem.getGrade().equals("全部年级") && skipItem
                            .getGradeState()) {
                        selectGra2 = skipItem.getGrade();
                    } else {
                        selectGra2 = "*";
                    }
                }
                link_history2.add(selectGra2);
                String selectPub2 = mPubAdapter.getItem(select_pubcom).toString();
                if (selectPub2.equals("全部出版社")) {
                    if (!skipItem.getPubCompany().equals("全部出版社") && skipItem
                            .getPubCompanyState()) {
                        selectPub2 = skipItem.getPubCompany();
                    } else {
                        selectPub2 = "*";
                    }
                }
                link_history2.add(selectPub2);
                if (isTouchFlush) {
                    resourceAdapter.clearWithoutNotify();
                    // countMax becomes the sum of the row counts of both sources.
                    countMax += iDataHandler.getResCount(link_history2);
                }
                final List<Resource> productSet2 = iDataHandler.coachGetBooks(link_history2,
                        countSecond, 20);
                // Rows from the second source come after the first source's rows in the page.
                countSecond += productSet2.size();
                if (productSet2.size() != 0) {
                    // If addAll reports no change, the load stops here and the grid is not
                    // updated.
                    if (!productSet1.addAll(productSet2)) {
                        LogHelper.i(TAG, "add fail");
                        return;
                    }
                } else {
                    LogHelper.i(TAG, "size zero");
                }
                // A fresh query updates the grid even when empty, so old rows do not stay after a
                // filter change.
                if (productSet1.size() > 0 || isTouchFlush) {
                    final List<Resource> sets = iDataHandler.trimDeleteItem(productSet1);
                    // Computed on the calling thread before the posted update runs: a fresh query
                    // returning 12 rows gives 0 + 12 = 12, while appending 20 rows to 40 gives 60.
                    gridSize = resourceAdapter.getCount() + StudyManagerCommon
                            .getSize(sets);
                    if (gridSize == 0) {
                        Utils.showToast(handler, getActivity(), R.string.Resource_NoBook);
                    }
                    // Grid changes run on handler's thread. A fresh query reattaches the adapter
                    // so the grid redraws from the top, and asks the host for the download states.
                    // changePosition then marks the sought book if one is pending.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isTouchFlush) {
                                resourceAdapter.setDataSourceWithoutNotify(sets);
                                if (gridView != null) {
                                    gridView.setAdapter(null);
                                    gridView.setAdapter(resourceAdapter);
                                }
                                drawGridView();
                            } else {
                                resourceAdapter.addDataSource(sets);
                            }
                            changePosition();
                        }
                    });
                    haveGetRes = false;
                }
            } else {
                // Every other layer reads a single source, with the current adapter count as its
                // offset.
                List<String> link_history = new ArrayList<String>();
                link_history.add(skipItem.getLayer());

                String selectSub = mSubjectAdapter.getItem(select_subject).toString();
                if (selectSub.equals("全部科目")) {
                    if (!skipItem.getSubject().equals("全部科目")) {
                        selectSub = skipItem.getSubject();
                    } else {
                        selectSub = "*";
                    }
                }
                link_history.add(selectSub);
                String selectGra = mGradeAdapter.getItem(select_grade).toString();
                if (selectGra.equals("全部年级")) {
                    if (!skipItem.getGrade().equals("全部年级") && skipItem
                            .getGradeState()) {
                        selectGra = skipItem.getGrade();
                    } else {
                        selectGra = "*";
                    }
                }
                link_history.add(selectGra);
                String selectPub = mPubAdapter.getItem(select_pubcom).toString();
                if (selectPub.equals("全部出版社")) {
                    if (!skipItem.getPubCompany().equals("全部出版社") && skipItem
                            .getPubCompanyState()) {
                        selectPub = skipItem.getPubCompany();
                    } else {
                        selectPub = "*";
                    }
                }
                link_history.add(selectPub);
                if (isTouchFlush) {
                    if (resourceAdapter == null) {
                        return;
                    }
                    resourceAdapter.clearWithoutNotify();
                    countMax = iDataHandler.getResCount(link_history);
                }
                final List<Resource> productSet = iDataHandler.coachGetBooks(link_history,
                        resourceAdapter.getCount(), 20);
                final List<Resource> sets = iDataHandler.trimDeleteItem(productSet);

                if (sets.size() > 0 || isTouchFlush) {
                    gridSize = resourceAdapter.getCount() + StudyManagerCommon
                            .getSize(sets);
                    if (gridSize == 0) {
                        Utils.showToast(handler, getActivity(), R.string.Resource_NoBook);
                        // Only this path also tells MainActivity to check for updates when no
                        // books are found.
                        handler.sendEmptyMessage(MainActivity.MSG_CHECKUPDATE);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isTouchFlush) {
                                if (resourceAdapter != null) {
                                    if (sets != null) {
                                        resourceAdapter.setDataSourceWithoutNotify(sets);
                                    }
                                }
                                if (gridView != null) {
                                    gridView.setAdapter(null);
                                    gridView.setAdapter(resourceAdapter);
                                }
                                drawGridView();
                            } else {
                                resourceAdapter.addDataSource(sets);
                            }
                            changePosition();
                        }
                    });
                    haveGetRes = false;
                }
            }
        }
    }

    /**
     * Hides the loading animation 200 ms later on handler's thread; only then can onScroll start
     * another page.
     */
    public void invisibleProgress() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAnimation.getVisibility() == View.VISIBLE) {
                    mAnimation.setVisibility(View.INVISIBLE);
                    mAnimDrawable.stop();
                }
            }
        }, 200);
    }

    /**
     * isFlash also moves the download mark to the row the host reports.
     */
    public void changeGetState(boolean isFlash) {
        haveGetRes = true;
        if (isFlash) {
            flashDown();
        }
    }

    /**
     * Clears the mark on the old row, finds the row with the ID from getDownRefId and marks it. An
     * exception is logged and leaves the marks as they were.
     */
    private void flashDown() {
        if (resourceAdapter != null) {
            try {
                // The old mark is cleared only while its index is still inside the loaded rows.
                if (downPosition != -1 && downPosition < resourceAdapter.getCount()) {
                    if (resourceAdapter.getItem(downPosition).getSelect()) {
                        resourceAdapter.getItem(downPosition).setSelect(false);
                    }
                }
                getDownPosition();
                if (downPosition != -1 && resourceAdapter.getCount() > downPosition) {
                    resourceAdapter.getItem(downPosition).setSelect(true);
                }
                resourceAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks among the first gridSize rows for the first one whose ID equals getDownRefId; the
     * result is -1 when none matches, when there is no host, or when any call throws.
     */
    private void getDownPosition() {
        if (iDataHandler == null) {
            downPosition = -1;
            return;
        }
        try {
            int refId = iDataHandler.getDownRefId();
            if (resourceAdapter != null) {
                for (int i = 0; i < resourceAdapter.getCount(); i++) {
                    if (i < gridSize && resourceAdapter.getItem(i).getID() == refId) {
                        downPosition = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
        downPosition = -1;
    }

    /**
     * Sleeps 200 ms, then calls drawGridView, until exit is set; an interrupt during the sleep is
     * logged and the loop checks exit again.
     */
    private void initUpdateThread() {
        updateThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!exit) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    drawGridView();
                }

            }
        });
    }

    /**
     * Asks the host with an empty refIds string to refresh the downloading items; nothing happens
     * while paused.
     */
    public void drawGridView() {
        if (pause) {
            return;
        }

        if (iDataHandler != null) {
            iDataHandler.flashDownloadingItems("");
        }

    }

    /**
     * Time of the last per-second size update; onStart resets it and changeDownloadPro moves it
     * forward.
     */
    long currentTime = 0L;

    /**
     * Each loaded row takes status, downloaded and total from the first entry with the same
     * refResId, so the cost is rows times entries. MSG_FLASH_SKIPDOWNLOADSTATE is sent after every
     * pass, whether or not anything matched.
     */
    public void changeDownloadPro(List<DownloadingItemForUI> datas) {
        try {
            if (datas != null && resourceAdapter != null) {
                int resDataSize = resourceAdapter.getCount();
                int datasSize = datas.size();
                for (int j = 0; j < resDataSize; j++) {
                    for (int i = 0; i < datasSize; i++) {
                        if (resourceAdapter.getItem(j).getID() == datas.get(i).refResId) {
                            resourceAdapter.getItem(j).setDownloadState(datas.get(i).status);
                            resourceAdapter.getItem(j).setDownloadSize(datas.get(i)
                                    .downloaded);
                            resourceAdapter.getItem(j).setTrueFileSize(datas.get(i).total);
                            // Across calls the host's per-second size is asked for at most once a
                            // second, on the first matching row after that second has passed.
                            if (System.currentTimeMillis() - currentTime > 1000) {
                                currentTime = System.currentTimeMillis();
                                resourceAdapter.setPerSize(iDataHandler.getPersize());
                            }
                            break;
                        }
                    }
                }
                // If any step above throws, the exception is logged and this message is not sent.
                Utils.sendMessageWithDetails(handler, MainActivity.MSG_FLASH_SKIPDOWNLOADSTATE,
                        null, 0, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Slides a menu by its own height: opening moves it from -height to 0, and closing from 0 to
     * -height through AnimatorUtil.translateYToGone; useAnim picks 400 or 0 as the last argument.
     */
    public void showMenuView(int pos, boolean isShow, boolean useAnim) {
        if (isShow) {

            if (useAnim) {
                AnimatorUtil.translateY(mGridItems[pos], -mGridItems[pos].getHeight(), 0,
                        400);
            } else {
                AnimatorUtil.translateY(mGridItems[pos], -mGridItems[pos].getHeight(), 0, 0);
            }
        } else {
            if (useAnim) {
                AnimatorUtil.translateYToGone(mGridItems[pos], 0, -mGridItems[pos].getHeight()
                        , 400);
            } else {
                AnimatorUtil.translateYToGone(mGridItems[pos], 0, -mGridItems[pos].getHeight
                        (), 0);
            }

        }

    }

    /**
     * Returns the index of the first menu grid that is visible, or -1 when all are hidden.
     */
    public int isShowingMenu() {
        int ret = -1;
        for (int i = 0; i < mGridItems.length; i++) {
            if (mGridItems[i].getVisibility() == View.VISIBLE) {
                ret = i;
                break;
            }
        }
        return ret;
    }


    /**
     * Closes the open header and its menu and hides the backdrop; setTextListener never leaves
     * more than one header selected, so stopping at the first is enough.
     */
    public void closeView() {
        for (int i = 0; i < spinnerItems.length; i++) {
            if (spinnerItems[i].isSelected()) {
                spinnerItems[i].setSelected(false);
                Drawable mDrawable = getResources().getDrawable(R.drawable.arrow_down);
                mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable
                        .getMinimumHeight());
                spinnerItems[i].setCompoundDrawables(null, null, mDrawable, null);
                mGridItems[i].setVisibility(View.GONE);
                showMenuView(i, false, true);
                mView.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * pos is a menu index from 0 to 3.
     */
    public int getMenuHeight(int pos) {
        // Reports the measured height; a menu that has never been laid out gives 0.
        return mGridItems[pos].getHeight();
    }
}
