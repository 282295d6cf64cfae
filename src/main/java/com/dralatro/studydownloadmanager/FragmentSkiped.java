/*
 * Shows downloaded items in a ListView and adds an edit mode for selecting and deleting several of
 * them at once. Items come from an IDownloadedListener given through setiDataHandler.
 * updateDataSource fetches them, tells the host Handler whether the list is empty, and posts the
 * adapter update onto that Handler's queue. The adapter keeps a list of maps, one per item refId,
 * that records selection; the select-all, unselect-all and delete controls read and write it, and
 * delete passes each selected entry to the listener. The lifecycle order matters: onCreateView
 * inflates, onActivityCreated binds views, onStart builds and attaches the adapter, and onResume
 * loads data while none is held.
 */
package com.dralatro.studydownloadmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.controls.BaseFragment;
import com.dralatro.studydownloadmanager.controls.MyAdapter;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.studydownloadmanager.download.DbHelper;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.dralatro.studydownloadmanager.download.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lint checks that fragments have only a default constructor; this one also takes a Handler, so
 * that check is silenced.
 */
@SuppressLint("ValidFragment")
public class FragmentSkiped extends BaseFragment {

    private static final String TAG = "FragmentSkiped";
    /**
     * Host handler that receives MSG_REFRESH_EDIT and MSG_DELETE_DAILOGSHOW. It stays null when
     * the no-argument constructor is used, and updateDataSource then neither reports nor loads.
     */
    private Handler handler;
    /**
     * Kept across view recreations so onCreateView inflates the layout only once per fragment
     * instance.
     */
    private View parentView;
    /**
     * Bottom bar holding select-all, unselect-all and delete; it is visible only in edit mode.
     */
    private RelativeLayout relative;

    /**
     * tv_cancel and tv_edit come from the activity's window rather than this fragment's layout.
     * The delete action restores them to the non-editing state.
     */
    private TextView tv_cancel;
    private TextView tv_edit;
    private TextView tv_select_all;
    private TextView tv_unselect_all;
    private TextView tv_delete;
    /**
     * Passed to getDownloadedItems as the filter. No method in this class assigns it, so each
     * query passes null.
     */
    private String searchStr = null;
    /**
     * getView reads this to choose between a row's selection icon and its status column.
     */
    private boolean isEditMode = false;

    public boolean isEditMode()
    {
        return isEditMode;
    }

    /**
     * Entering edit mode only shows the bar. Leaving it resets the buttons, greys out and disables
     * delete, and clears every selection so the next edit session starts empty. It needs
     * onActivityCreated to have bound the views and onStart to have built the adapter.
     */
    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        if (isEditMode){
            relative.setVisibility(View.VISIBLE);
        }else {
            tv_select_all.setVisibility(View.VISIBLE);
            tv_unselect_all.setVisibility(View.GONE);
            tv_delete.setTextColor(getResources().getColor(R.color.smallword));
            tv_delete.setClickable(false);

            relative.setVisibility(View.GONE);
            adapter.setAllUnSelected();
            adapter.notifyDataSetChanged();
        }
        // Redraws the rows so getView swaps the selection icons and status columns for the new
        // mode.
        adapter.notifyDataSetChanged();
    }

    private ListView listView;
    /**
     * Item count from the last updateDataSource call. onResume reloads only while it is 0, and
     * recycle resets it to 0.
     */
    private int dataSize = 0;
    public FragmentSkiped() {
    }
    public FragmentSkiped(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuses the cached view, so a fragment that is detached and reattached keeps its list and
        // bar.
        if (parentView == null)
            parentView = inflater.inflate(R.layout.downloaded_ui, container,
                    false);
        return parentView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        relative = (RelativeLayout) parentView.findViewById(R.id.relative_skiping_control);

        // The cast requires the host to be DownloadListActivity; the edit and cancel buttons live
        // in that activity's window.
        tv_edit = (TextView) ((DownloadListActivity) getActivity()).getWindow().findViewById(R.id.tv_downlist_edit);
        tv_cancel = (TextView) ((DownloadListActivity) getActivity()).getWindow().findViewById(R.id.tv_downlist_cancel);

        tv_select_all = (TextView) parentView.findViewById(R.id.tv_select_all);
        tv_unselect_all = (TextView) parentView.findViewById(R.id.tv_unselect_all);
        tv_delete = (TextView) parentView.findViewById(R.id.tv_delete_control);
        // Selects every entry, swaps this button for unselect-all and enables delete, since at
        // least one item may now be chosen.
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

        // Mirror of select-all. It clears all flags, shows select-all again and disables delete.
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

        // Sends every entry whose Status is true to deleteItem with its ID, Source and Layer. It
        // then leaves edit mode and shows the edit button again in place of cancel.
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Map<String, Object>> lists = adapter.getListData();
                int size = lists.size();

                for (int i = 0; i < size;i++){
                    if ((boolean) lists.get(i).get("Status")){
                        // ID is stored boxed in the map and unboxed here.
                        iDataHandler.deleteItem((Integer) lists.get(i).get("ID"),lists.get(i).get("Source").toString(),lists.get(i).get("Layer").toString());
                    }
                }
                // Must come after the loop, because setEditMode(false) clears every Status flag.
                setEditMode(false);
                tv_edit.setVisibility(View.VISIBLE);
                tv_cancel.setVisibility(View.GONE);
            }
        });

        listView = (ListView) parentView.findViewById(R.id.listItems);
        // Long clicks are turned off; only the plain item click below toggles selection.
        listView.setLongClickable(false);
    }

    private MyArrayAdapter adapter;

    @Override
    public void onStart() {

        // The adapter lives until recycle sets it to null, so onStart after a recycle builds a
        // fresh one.
        if (adapter == null)
            adapter = new MyArrayAdapter(getActivity());
        // The adapter and click listener are attached only when none is attached, so repeated
        // starts do not register them again.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Taps do nothing outside edit mode.
                    if (isEditMode) {
                        // Flips the tapped item's flag; for example, refId 7 with Status false
                        // becomes true, and a second tap sets it back to false.
                        if (adapter.getIsSelected(adapter.getItem(position).getRefId())){
                            adapter.setSelected(adapter.getItem(position).getRefId(), false);
                        }else if (!adapter.getIsSelected(adapter.getItem(position).getRefId())){
                            adapter.setSelected(adapter.getItem(position).getRefId(), true);
                        }
                        // Scans for any selected entry so delete is enabled only while there is
                        // something to delete.
                        if (adapter.getListSize() > 0) {
                            ArrayList<Map<String, Object>> mlist = adapter.getListData();
                            boolean hasSelect = false;
                            int size = mlist.size();

                            for (int i = 0; i < size;i++){
                                if ((boolean) mlist.get(i).get("Status"))
                                {
                                    hasSelect = true;
                                    break;
                                }
                            }

                            if (hasSelect) {
                                tv_delete.setTextColor(getResources().getColor(R.color.colorPrimary));
                                tv_delete.setClickable(true);
                            } else {
                                tv_delete.setTextColor(getResources().getColor(R.color.smallword));
                                tv_delete.setClickable(false);
                            }
                        }
                        // Keeps the select-all and unselect-all toggle consistent with taps;
                        // selecting the last unselected row by hand switches it to unselect-all.
                        if (adapter.isAllSelected()) {
                            tv_select_all.setVisibility(View.GONE);
                            tv_unselect_all.setVisibility(View.VISIBLE);
                        } else {
                            tv_select_all.setVisibility(View.VISIBLE);
                            tv_unselect_all.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        super.onStart();
    }

    /**
     * Does nothing until both the listener and the adapter exist. The fetch runs on the calling
     * thread, and the adapter update is posted to the handler's thread.
     */
    public void updateDataSource(boolean isSearch) {

        if (iDataHandler != null && adapter != null) {
            // Final so the posted Runnable can hand this same list to the adapter.
            final List<DownItem> items = iDataHandler.getDownloadedItems(searchStr);
            dataSize = items.size();
            Message msg = new Message();
            // MSG_REFRESH_EDIT tells the host whether the list has content. arg1 is 1 when there
            // are items and 2 when there are none.
            msg.what = DownloadListActivity.MSG_REFRESH_EDIT;
            if (dataSize > 0) {
                msg.arg1 = 1;
            } else {
                msg.arg1 = 2;
            }
            if (handler != null)
                handler.sendMessage(msg);

            // postAtFrontOfQueue runs the update ahead of messages already waiting, including the
            // MSG_REFRESH_EDIT just sent if that message has not been handled yet. Without a
            // handler the adapter never receives the items.
            if (handler != null)
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {

                        // Any exception from setDataSource is printed and swallowed, so it does
                        // not escape into the handler's looper.
                        try {
                            adapter.setDataSource(items);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void recycle() {
        if (listView != null)
            listView.setAdapter(null);
        if (adapter != null)
            adapter.clear();

        adapter = null;
        dataSize = 0;
    }

    @Override
    public void onResume() {
        // onResume follows onStart, so the adapter exists by the time this load runs.
        if (dataSize <= 0)
            updateDataSource(false);
        super.onResume();
    }

    /**
     * The item list is held by MyAdapter; mlist alongside it keeps selection state per refId, so a
     * flag follows its item however the rows are ordered.
     */
    public class MyArrayAdapter extends MyAdapter<DownItem> {

        private LayoutInflater mLayoutInflater;
        // Per-item selection state, keyed by "ID", "Status", "Source" and "Layer"
        private ArrayList<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();

        public MyArrayAdapter(Context mContext) {
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        public int getListSize()
        {
            return mlist.size();
        }

        public ArrayList<Map<String, Object>> getListData()
        {
            return mlist;
        }

        /**
         * Linear scan that returns the Status of the last entry matching id. An id with no entry
         * reads as unselected (false).
         */
        public boolean getIsSelected(int id) {
            boolean stu = false;
            for (int i = 0; i<mlist.size();i++){
                if ((Integer) mlist.get(i).get("ID") == id)
                {
                    stu = (boolean) mlist.get(i).get("Status");
                }
            }

            return  stu;
        }

        /**
         * Returns true for an empty list, because no entry can clear the flag.
         */
        public boolean isAllSelected()
        {
            boolean isAll = true;
            for (int i = 0; i<mlist.size();i++){
                if (!(boolean) mlist.get(i).get("Status"))
                {
                    isAll = false;
                }
            }
            return isAll;
        }

        /**
         * Updates every entry whose ID matches; an unknown id changes nothing.
         */
        public void setSelected(int id, boolean status) {
            for (int i = 0; i<mlist.size();i++){
                if ((Integer) mlist.get(i).get("ID") == id)
                {
                    mlist.get(i).put("Status",status);
                }
            }
        }

        public void setAllSelected()
        {
            for (int i = 0; i<mlist.size();i++){
                mlist.get(i).put("Status",true);
            }
        }

        public void setAllUnSelected()
        {
            for (int i = 0; i<mlist.size();i++){
                mlist.get(i).put("Status",false);
            }
        }

        /**
         * mlist follows the items. On the first load it gets one unselected entry per item. Later
         * entries of ids that left the list are dropped and ids it lacks get an unselected entry;
         * ids already present keep their Status.
         */
        @Override
        public void setDataSource(List<DownItem> items) {
            // Runs first so getItem reflects the new items before the selection maps are
            // reconciled.
            super.setDataSource(items);

            // Walks backwards so removing index j does not skip the entry after it. For example,
            // entries [3,5,8] with items [5] remove 8, keep 5, then remove 3, leaving [5].
            for (int j = mlist.size() - 1; j >= 0; j--) {
                boolean isListed = false;
                for (int i = 0; i < items.size(); i++) {
                    if ((Integer) mlist.get(j).get("ID") == items.get(i).getRefId())
                        isListed = true;
                }
                if (!isListed)
                    mlist.remove(j);
            }
            // This branch also runs when every old entry was pruned in the loop above.
            if (mlist.size() == 0) {
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ID", items.get(i).getRefId());
                    map.put("Status", false);
                    map.put("Source", items.get(i).source);
                    map.put("Layer",items.get(i).Layer);
                    mlist.add(map);
                }
            } else {
                // Adds an unselected entry for each item that has no entry yet; existing entries
                // keep their flags.
                for (int i = 0; i < items.size(); i++) {
                    boolean isUnfinish = false;
                    for (int j = 0; j < mlist.size(); j++) {
                        if ((Integer) mlist.get(j).get("ID") == items.get(i).getRefId())
                            isUnfinish = true;
                    }

                        if (!isUnfinish) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("ID", items.get(i).getRefId());
                            map.put("Source", items.get(i).source);
                            map.put("Layer",items.get(i).Layer);
                            map.put("Status", false);
                            mlist.add(map);
                        }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        private class Holder {

            private ImageView bookIcon;
            private ImageView select;
            private TextView bookName;
            private TextView subject;
            private TextView upTime;
            private TextView size;
            private LinearLayout linear_info;
            private LinearLayout linear_progress;
            private RelativeLayout rt_status;
            private TextView status;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                // Inflated with no parent; the ListView attaches the row itself.
                convertView = mLayoutInflater.inflate(R.layout.download_list_item, null);

                holder.bookIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.select = (ImageView) convertView.findViewById(R.id.imgSelect);
                holder.bookName = (TextView) convertView.findViewById(R.id.list_bookName);
                holder.subject = (TextView) convertView.findViewById(R.id.list_subject);
                holder.upTime = (TextView) convertView.findViewById(R.id.list_upTime);
                holder.size = (TextView) convertView.findViewById(R.id.list_downloadedSize);
                holder.status = (TextView) convertView.findViewById(R.id.tv_down_item_status);
                holder.linear_info = (LinearLayout) convertView.findViewById(R.id.list_linear_info);
                holder.linear_progress = (LinearLayout) convertView.findViewById(R.id.list_linear_progress);
                holder.rt_status = (RelativeLayout) convertView.findViewById(R.id.relative_status);

                convertView.setTag(holder);

            } else {

                holder = (Holder) convertView.getTag();
            }

            final DownItem resource = getItem(position);
            // Tags the row and its parts with the item's refId; the status click handler below
            // checks this tag before sending.
            convertView.setTag(R.id.tag_third, resource.getRefId());
            holder.status.setTag(R.id.tag_third, resource.getRefId());
            holder.linear_info.setTag(R.id.tag_third, resource.getRefId());
            holder.linear_progress.setTag(R.id.tag_third, resource.getRefId());

            // Rows with refId -1 come back with only their tags updated, and no text or images are
            // bound.
            if (resource == null || resource.getRefId() == -1) {
                return convertView;
            }

            // Colors and pressed state are reset on every bind because the view may be recycled
            // from another row.
            holder.bookName.setTextColor(getResources().getColor(R.color.bigword));
            holder.subject.setTextColor(getResources().getColor(R.color.bigword));
            holder.upTime.setTextColor(getResources().getColor(R.color.bigword));
            holder.size.setTextColor(getResources().getColor(R.color.bigword));
            holder.status.setPressed(false);

            // In edit mode the status column gives way to a selection icon that reflects the
            // item's flag.
            if (isEditMode()){
                holder.select.setVisibility(View.VISIBLE);
                holder.rt_status.setVisibility(View.GONE);
                if (getIsSelected(resource.getRefId())) {
                    holder.select.setImageDrawable(getResources().getDrawable(R.drawable.select_yes));
                }else {
                    holder.select.setImageDrawable(getResources().getDrawable(R.drawable.select_no));
                }
            }else {
                holder.select.setVisibility(View.GONE);
                holder.rt_status.setVisibility(View.VISIBLE);
            }

            // Only successful downloads get the info section shown, the progress section hidden
            // and the "删除" label. Rows with other statuses leave these views as the layout or an
            // earlier bind left them.
            if (resource.status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                holder.linear_info.setVisibility(View.VISIBLE);
                holder.linear_progress.setVisibility(View.GONE);
                holder.status.setText("删除");
            }

            holder.bookIcon.setImageResource(Utils.getBookIcon(resource.Subject));

            holder.bookName.setText(resource.OldFilename);

            holder.subject.setText(resource.Subject + " "
                    + resource.PubCompany);
            holder.upTime.setText(resource.UpTime);
            holder.size.setText(Utils.getSizeText(resource.fileSize));
            // A new listener is attached on every bind, so a recycled view's click acts on the
            // item it currently shows.
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete requests go through the host handler as MSG_DELETE_DAILOGSHOW,
                    // carrying the source and refId of successful downloads only.
                    if (resource.status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                        // MSG_DELETE_DAILOGSHOW carries the item's source and refId. It is sent only when the
                        // clicked view carries a ref id tag.
                        if (v.getTag(R.id.tag_third)!=null)
                            Utils.sendMessageWithDetails(handler, DownloadListActivity.MSG_DELETE_DAILOGSHOW,
                                    resource.source, resource.refId,
                                    2, 0);
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Must be called before updateDataSource can load anything; the delete button also calls
     * through this listener.
     */
    public void setiDataHandler(IDownloadedListener iDataHandler) {
        this.iDataHandler = iDataHandler;
    }

    private IDownloadedListener iDataHandler;

    /**
     * Contract the host implements: list downloaded items for a search string, look up a stored
     * resource by refId, and delete an item by refId, source and layer.
     */
    interface IDownloadedListener {
        List<DownItem> getDownloadedItems(String searchStr);
        Resource getDbResource(int refId);
        void deleteItem(int refId,String source,String layer);
    }
}
