/*
 * Shows a list of download items with per-row status, progress and speed, plus an edit mode in
 * which rows are ticked and deleted in bulk. New data arrives through changeDownloadPro, which
 * stores it in the inner adapter and sends a message through the handler, and updataAdapter posts
 * a redraw on that same handler. From the first resume a background loop wakes every 200 ms and,
 * unless edit mode or pause is set or no handler exists, asks the listener to refresh through
 * flashDownLoadingItems. Tick state lives in the adapter's mlist maps keyed by item ref id, which
 * the row click handler, the select-all buttons and the delete button all read and change.
 */
package com.dralatro.studydownloadmanager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.controls.BaseFragment;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.studydownloadmanager.download.DbHelper;
import com.dralatro.studydownloadmanager.download.DownloadingItemForUI;
import com.dralatro.utils.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lint check on the two-argument constructor is suppressed; when the system recreates the
 * fragment it uses the no-argument constructor, which leaves mHandler and mActivity null.
 */
@SuppressLint("ValidFragment")
public class FragmentSkiping extends BaseFragment{
    private static final String TAG = "FragmentSkiping";
    /**
     * Target for the status messages and the front-of-queue redraws; when it is null,
     * updataAdapter does nothing and the poll loop skips its refresh.
     */
    private Handler mHandler ;
    /**
     * Set on first resume and submitted to the shared executor; its non-null value keeps later
     * resumes from submitting a second loop.
     */
    private Thread updateThread = null;
    /**
     * Read by the poll loop thread and by getView; while true, rows show a tick image instead of
     * the status area and periodic refreshes are skipped.
     */
    private boolean isEditMode = false;
    /**
     * Supplies rows, refresh requests, deletions and current speed; it must be set before the
     * delete button or a non-edit row tap is used, and before changeDownloadPro receives a
     * downloading item.
     */
    private IDownloadingListener  listener;
    private RelativeLayout relative;
    private TextView tv_select_all;
    private TextView tv_unselect_all;
    private TextView tv_delete;
    private TextView tv_edit;
    private TextView tv_cancel;
    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Entering edit mode only shows the control bar; leaving it also resets the bar to select-all,
     * disables delete and clears every tick. The views come from onActivityCreated and leaving
     * needs the adapter from onStart, so both must have run first.
     */
    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        if(isEditMode){
            relative.setVisibility(View.VISIBLE);
        }else{
            tv_select_all.setVisibility(View.VISIBLE);
            tv_unselect_all.setVisibility(View.GONE);
            tv_delete.setTextColor(getResources().getColor(R.color.smallword));
            tv_delete.setClickable(false);
            relative.setVisibility(View.GONE);
            adapter.setAllUnSelected();
            adapter.notifyDataSetChanged();
        }
        // Redraws so each row switches between the tick image and the status area.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    private AppCompatActivity mActivity;
    /**
     * Set by onDestroy; the poll loop checks it after each sleep and returns once it sees it.
     */
    private boolean exit = false;
    /**
     * When true, updataResourcePromptly does nothing and the poll loop skips its refresh.
     */
    private boolean pause = false;
    private DownLoadingListAdapter adapter;
    private ListView listView;
    /**
     * Implemented by the host: getData returns the current items, flashDownLoadingItems is called
     * with an empty filter on each refresh, deleteItem receives a row's ref id and file name, and
     * getCurrentSpeed feeds the adapter's single speed value.
     */
    public interface IDownloadingListener{
         List<DownloadingItemForUI> getData();
         void flashDownLoadingItems(String filter);
         void deleteItem(int id, String name);
         public long getCurrentSpeed();
    }

    public IDownloadingListener getListener() {
        return listener;
    }

    public void setListener(IDownloadingListener listener) {
        this.listener = listener;
    }

    private View parentView;
    public FragmentSkiping(){
    }
    /**
     * Stores the handler and host activity; the no-argument constructor leaves both null.
     */
    public FragmentSkiping(Handler handler, AppCompatActivity activity){
        mHandler = handler;
        mActivity = activity;
    }
    /**
     * Inflates the layout only once and returns the same view on later calls, so the widgets found
     * in onActivityCreated and the list's adapter stay attached to it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        if(parentView==null){
            parentView =  inflater.inflate(R.layout.fragment_skiping,parent,false);
        }
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DownloadListActivity; the edit and cancel buttons live in its window
        // rather than in this fragment's layout, and are toggled after a delete.
        tv_edit = (TextView) ((DownloadListActivity)(getActivity())).getWindow().findViewById(R.id.tv_downlist_edit);
        tv_cancel = (TextView) ((DownloadListActivity)(getActivity())).getWindow().findViewById(R.id.tv_downlist_cancel);
        relative = (RelativeLayout) parentView.findViewById(R.id.relative_skiping_control);
        tv_select_all = (TextView) parentView.findViewById(R.id.tv_select_all);
        tv_unselect_all = (TextView) parentView.findViewById(R.id.tv_unselect_all);
        tv_delete = (TextView) parentView.findViewById(R.id.tv_delete_control);
        // Select-all ticks every entry in mlist, enables delete and swaps in the unselect-all
        // button; the unselect-all handler below undoes each of these steps.
        tv_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_select_all.setVisibility(View.GONE);
                tv_unselect_all.setVisibility(View.VISIBLE);
                tv_delete.setTextColor(getResources().getColor(R.color.colorPrimary));
                tv_delete.setClickable(true);
                adapter.setAllSelected();
                adapter.notifyDataSetChanged();
            }
        });
        tv_unselect_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_select_all.setVisibility(View.VISIBLE);
                tv_unselect_all.setVisibility(View.GONE);
                tv_delete.setTextColor(getResources().getColor(R.color.smallword));
                tv_delete.setClickable(false);
                adapter.setAllUnSelected();
                adapter.notifyDataSetChanged();

            }
        });
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every entry whose Status is true. Afterwards it leaves edit mode and
                // restores the activity's edit button.
                ArrayList<Map<String, Object>> lists = adapter.getListData();
                for (int i = 0; i < lists.size(); i++) {
                    if((Boolean) lists.get(i).get("Status")){
                        listener.deleteItem(
                                (Integer) lists.get(i).get("ID"),
                                lists.get(i).get("BookName").toString());
                    }
                }
                // Leaving edit mode clears every tick and disables delete, so a second press
                // cannot resend the same items.
                setEditMode(false);
                tv_edit.setVisibility(View.VISIBLE);
                tv_cancel.setVisibility(View.GONE);
            }
        });
        listView = (ListView)parentView.findViewById(R.id.skipingListItems);
    }
    /**
     * Builds the adapter once and attaches it and the row click handler only if the list has none
     * yet, so repeated starts reuse both. It ends by asking the listener for an immediate refresh,
     * before onResume starts the poll loop.
     */
    public void onStart(){
        if(adapter  == null){
            adapter = new DownLoadingListAdapter();
        }
        if(listView.getAdapter() == null){
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                    if(isEditMode){
                        boolean hasSelect = false;
                        // Toggles the row's tick by ref id. For an id absent from mlist,
                        // getIsSelected returns false and setSelected then changes nothing, so
                        // such a row stays unticked.
                        if(adapter.getIsSelected(adapter.getItem(position).getRefId())){
                            adapter.setSelected(adapter.getItem(position).getRefId(), false);
                        }else if(!adapter.getIsSelected(adapter.getItem(position).getRefId())){
                            adapter.setSelected(adapter.getItem(position).getRefId(),true);
                        }
                        // Delete stays enabled while at least one Status is true. Example: three
                        // rows with one ticked; unticking it leaves none, so delete turns grey and
                        // unclickable.
                        if(adapter.getListSize() >0){
                            ArrayList<Map<String, Object>> mlist  = adapter.getListData();
                            int size = mlist.size();
                            for(int i = 0; i< size; i++){
                                if((Boolean) mlist.get(i).get("Status")) {
                                    hasSelect = true;
                                    break;
                                }
                            }
                            if(hasSelect){
                                tv_delete.setTextColor(getResources().getColor(R.color.colorPrimary));
                                tv_delete.setClickable(true);
                            }else{
                                tv_delete.setTextColor(getResources().getColor(R.color.smallword));
                                tv_delete.setClickable(false);
                            }
                        }
                        // Example: rows A and B with A ticked; ticking B makes every Status true,
                        // so the bar swaps select-all for unselect-all.
                        if(adapter.isAllSelected()){
                            tv_select_all.setVisibility(View.GONE);
                            tv_unselect_all.setVisibility(View.VISIBLE);
                        }else{
                            tv_select_all.setVisibility(View.VISIBLE);
                            tv_unselect_all.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }else{
                        // Outside edit mode a tap only logs each item's name and total size.
                        List<DownloadingItemForUI> datas =  listener.getData();
                        for(DownloadingItemForUI data:datas){
                            LogHelper.i(TAG,data.BookName+"Size="+data.total);
                        }
                    }
                }
            });
        }
        updataResourcePromptly();
        super.onStart();
    }
    public void onResume(){
        // The Thread object is only ever handed to the executor as a Runnable and is never started
        // itself. The first resume submits it; it runs until onDestroy sets exit.
        if(updateThread == null){
            initUpdateThread();
            Utils.getExecutor().execute(updateThread);
        }
        super.onResume();
    }
    public void onDestroy(){
        exit = true;
        super.onDestroy();
    }
    /**
     * Builds the poll body: sleep 200 ms, skip the cycle in edit mode, otherwise refresh through
     * the listener when a handler exists. An interrupt only cuts a sleep short, and the loop
     * carries on until exit is set.
     */
    void initUpdateThread(){
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!exit){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(isEditMode){
                        continue;
                    }
                    if(pause){
                        continue;
                    }
                    if(mHandler != null) {
                        FragmentSkiping.this.updataResourcePromptly();
                    }
                }
            }
        });
    }
    /**
     * Runs on the poll thread as well as from onStart, so the listener's flashDownLoadingItems is
     * called from both; an empty filter is always passed.
     */
    private void updataResourcePromptly(){
        if(!pause)  {
            if(listener != null){
                listener.flashDownLoadingItems("");
            }
        }
    }
    /**
     * Posts the redraw at the front of the handler's queue so it runs before messages already
     * waiting; an exception from the redraw is printed and dropped. Does nothing before onStart
     * creates the adapter or without a handler.
     */
    public void updataAdapter(){
        if(adapter != null && mHandler != null){
            mHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    try{
                        adapter.notifyDataSetChanged();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * If any item has status 1, the listener's current speed is stored once for the whole adapter,
     * so listener must be set in that case. The rows are then replaced and
     * MSG_FLASH_SKIPDOWNLOADSTATE is sent through mHandler.
     */
    public void changeDownloadPro(List<DownloadingItemForUI> datas) {
        // Before onStart creates the adapter, the data is dropped and no message is sent.
        if(adapter != null){
            int size = datas.size();
            for(int i = 0; i< size; i++){
                if(datas.get(i).status == DbHelper.STATUS_DOWNLOADING){
                    adapter.setPerSize(listener.getCurrentSpeed());
                }
            }
            adapter.setDataSource(datas);
            Utils.sendMessageWithDetails(mHandler, DownloadListActivity.MSG_FLASH_SKIPDOWNLOADSTATE,null,0,0,0);
        }
    }
    /**
     * Keeps two views of the rows: dataItems for display by position, and mlist for tick state
     * looked up by ref id.
     */
    private class DownLoadingListAdapter extends BaseAdapter{
        protected List<DownloadingItemForUI> dataItems = new ArrayList<DownloadingItemForUI>();
        private Object locker = new Object();
        /**
         * One speed value shared by all downloading rows and shown with a kb/s suffix; replaced
         * whenever changeDownloadPro sees a downloading item.
         */
        private long perSize = 0;    //平均每秒内的速度

        public long getPerSize() {
            return perSize;
        }
        public void setPerSize(long perSize) {
            this.perSize = perSize;
        }

        private ArrayList<Map<String, Object> > mlist = new ArrayList<Map<String, Object> >();

        public int getListSize(){
            return mlist.size();
        }

        public ArrayList<Map<String, Object> > getListData(){
            return mlist;
        }

        /**
         * Scans every entry and returns the Status of the last one with this id, or false if none
         * matches.
         */
        public boolean getIsSelected(int id){
            boolean stu = false;
            for(int i=0;i<mlist.size();i++){
                if((Integer) mlist.get(i).get("ID") == id){
                    stu = (Boolean) mlist.get(i).get("Status");
                }
            }
            return stu;
        }
        /**
         * Checks every entry without stopping early, and returns true for an empty list.
         */
        public boolean isAllSelected(){
            boolean isAll = true;
            for(int i=0;i<mlist.size();i++){
                if(!(Boolean) mlist.get(i).get("Status")){
                    isAll = false;
                }
            }
            return isAll;
        }
        /**
         * Updates every entry with this id; an id that is not present is ignored.
         */
        public void setSelected(int id, boolean status){
            for(int i=0;i<mlist.size();i++){
                if((Integer) mlist.get(i).get("ID") == id){
                    mlist.get(i).put("Status", status);
                }
            }
        }
        public void setAllSelected(){
            for(int i=0;i<mlist.size();i++){
                mlist.get(i).put("Status", true);
            }
        }

        public void setAllUnSelected(){
            for(int i=0;i<mlist.size();i++){
                mlist.get(i).put("Status", false);
            }
        }
        /**
         * Empties the display rows but leaves mlist, so ticks remain for ids that come back.
         */
        public void clear(){
            synchronized(locker){
                dataItems.clear();
                notifyDataSetChanged();
            }
        }
        public void setDataSource(List<DownloadingItemForUI> items){
            synchronized(locker){
                // Keeps the caller's list by reference. mlist is built only when it is empty and
                // items is not, with each Status false; later calls leave it untouched, so ticks
                // survive refreshes. Example: a first call with 3 items adds 3 unticked maps, and
                // a later call with 4 items adds none.
                dataItems = items;
                if(items.size() != 0  && mlist.size() == 0){
                    for(int i=0;i<items.size();i++){//初始化
                        Map<String,Object> map= new HashMap<String,Object>();
                        map.put("ID",items.get(i).getRefId());
                        map.put("Status",false);
                        map.put("BookName",items.get(i).getFileName());
                        mlist.add(map);
                    }
                }

            }
        }
        /**
         * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
         */
        private class Holder{
            private ImageView bookIcon;
            private ImageView select;
            private TextView bookName;
            private TextView subject;
            private TextView upTime;
            private TextView size;
            private TextView status;
            private TextView mProgress;
            private ProgressBar progressBar;
            private LinearLayout linear_info;
            private LinearLayout linear_progress;
            private RelativeLayout rt_status;
        }
        @Override
        public int getCount() {
            return dataItems.size();
        }

        @Override
        public DownloadingItemForUI getItem(int position) {
            DownloadingItemForUI item = null;
            try{
                item = dataItems.get(position);
            }catch (Exception e){
                e.printStackTrace();
            }
            return item;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if(convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_list_item,null);
                holder.bookIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.select = (ImageView) convertView.findViewById(R.id.imgSelect);
                holder.bookName = (TextView) convertView.findViewById(R.id.list_bookName);
                holder.subject = (TextView) convertView.findViewById(R.id.list_subject);
                holder.upTime = (TextView) convertView.findViewById(R.id.list_upTime);
                holder.size = (TextView) convertView.findViewById(R.id.list_downloadedSize);
                holder.status = (TextView) convertView.findViewById(R.id.tv_down_item_status);
                holder.mProgress = (TextView) convertView.findViewById(R.id.list_downloadedProgress);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.list_progressBar);
                holder.linear_info = (LinearLayout) convertView.findViewById(R.id.list_linear_info);
                holder.linear_progress = (LinearLayout) convertView.findViewById(R.id.list_linear_progress);
                holder.rt_status = (RelativeLayout) convertView.findViewById(R.id.relative_status);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            final DownloadingItemForUI resource = this.getItem(position);
            // A row with no item or a ref id of -1 is returned without binding.
            if(resource != null&&resource.getRefId() != -1){
                // The ref id is stored under tag_third on the row and its child views; the status
                // click handler reads it back from the clicked view.
                convertView.setTag(R.id.tag_third,resource.getRefId());
                holder.mProgress.setTag(R.id.tag_third,resource.getRefId());
                holder.progressBar.setTag(R.id.tag_third,resource.getRefId());
                holder.status.setTag(R.id.tag_third,resource.getRefId());
                holder.linear_info.setTag(R.id.tag_third,resource.getRefId());
                holder.linear_progress.setTag(R.id.tag_third,resource.getRefId());

                // Max and progress go through the same conversion with total as the scale, so the
                // bar's filled share follows downloaded over total.
                holder.progressBar.setMax(Utils.getSizeInProgress(resource.total, resource.total));
                holder.progressBar.setProgress(Utils.getSizeInProgress(resource.downloaded, resource.total));
                holder.bookName.setTextColor(getResources().getColor(R.color.bigword));
                holder.subject.setTextColor(getResources().getColor(R.color.bigword));
                holder.upTime.setTextColor(getResources().getColor(R.color.bigword));
                holder.size.setTextColor(getResources().getColor(R.color.bigword));
                holder.status.setPressed(false);
                // In edit mode the tick image replaces the status area and shows getIsSelected for
                // this id.
                if(isEditMode()){
                    holder.select.setVisibility(View.VISIBLE);
                    holder.rt_status.setVisibility(View.GONE);
                    if(getIsSelected(resource.getRefId())){
                        holder.select.setImageDrawable(getResources().getDrawable(R.drawable.select_yes));
                    }else {
                        holder.select.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
                    }
                }else{
                    holder.select.setVisibility(View.GONE);
                    holder.rt_status.setVisibility(View.VISIBLE);
                }
                // Each branch picks whether the info line or the progress line is visible and sets
                // the texts for that status. Any status not matched here, the downloading one
                // included, falls to the last branch, which shows the shared speed.
                if(resource.status == DbHelper.STATUS_HAVE_UPDATA){
                    holder.linear_info.setVisibility(View.VISIBLE);
                    holder.linear_progress.setVisibility(View.GONE);
                    holder.status.setText("有更新");
                }else if (resource.status == DbHelper.STATUS_WAITNETWORK || resource.status == DbHelper.STATUS_WAITNETWORKING){
                        holder.linear_info.setVisibility(View.GONE);
                        holder.linear_progress.setVisibility(View.VISIBLE);
                        holder.mProgress.setText("等待网络");
                        holder.status.setText("暂停中");
                } else if(resource.status == DbHelper.STATUS_NOTSTART || resource.status == DbHelper.STATUS_DOWNLOAD_PENDING){
                    holder.linear_info.setVisibility(View.GONE);
                    holder.linear_progress.setVisibility(View.VISIBLE);
                    holder.mProgress.setText("等待中");
                    holder.status.setText("等待");
                }else if (resource.status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                    holder.linear_info.setVisibility(View.VISIBLE);
                    holder.linear_progress.setVisibility(View.GONE);
                    holder.status.setText("删除");
                }else if(resource.status == DbHelper.STATUS_DOWNLOAD_PAUSED){
                    holder.linear_info.setVisibility(View.GONE);
                    holder.linear_progress.setVisibility(View.VISIBLE);
                    holder.status.setText("继续");
                    holder.mProgress.setText("已暂停");
                }else {
                    holder.linear_info.setVisibility(View.GONE);
                    holder.linear_progress.setVisibility(View.VISIBLE);
                    holder.status.setText("下载中");
                    holder.mProgress.setText(getPerSize()+"kb/s");
                }
                holder.bookIcon.setImageResource(Utils.getBookIcon(resource.Subject));
                holder.bookName.setText(resource.oldFilename);
                holder.subject.setText(resource.Subject+" "+resource.PubCompany);
                holder.upTime.setText(resource.UpTime);
                holder.size.setText(Utils.getSizeText(resource.total));

                // A new listener is attached on every bind so that it captures this row's current
                // item. Statuses 1, 14, 15, 0 and 2 send MSG_DOWNLOAD_PAUSE_OR_CANCEL, status 3
                // sends MSG_DOWNLOAD_CONTINUE, and every other status sends nothing.
                holder.status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(resource.status == DbHelper.STATUS_DOWNLOADING
                                || resource.status == DbHelper.STATUS_WAITNETWORK
                                || resource.status == DbHelper.STATUS_WAITNETWORKING){
                            if(v.getTag(R.id.tag_third )!= null){
                                // Each message carries the item's source, the ref id taken from
                                // the clicked view's tag, and refResId.
                                Utils.sendMessageWithDetails(mHandler,DownloadListActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL,
                                        resource.source,(Integer)v.getTag(R.id.tag_third ),resource.refResId,0);
                            }

                        }else if(resource.status == DbHelper.STATUS_DOWNLOAD_PAUSED ) {
                            if(v.getTag(R.id.tag_third )!= null){
                                Utils.sendMessageWithDetails(mHandler, DownloadListActivity.MSG_DOWNLOAD_CONTINUE,
                                        resource.source, (Integer)v.getTag(R.id.tag_third ), resource.refResId, 0);
                            }
                        }else if(resource.status == DbHelper.STATUS_NOTSTART ||
                                resource.status == DbHelper.STATUS_DOWNLOAD_PENDING){
                            if(v.getTag(R.id.tag_third )!= null){
                                Utils.sendMessageWithDetails(mHandler,DownloadListActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL,
                                        resource.source, (Integer)v.getTag(R.id.tag_third ), resource.refResId, 0);
                            }
                        }
                    }
                });
            }
            return convertView;
        }
    }
}
