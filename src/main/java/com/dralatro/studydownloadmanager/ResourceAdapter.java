/*
 * Binds download Resource items into grid rows and turns taps on each row's status area into
 * messages posted to the Handler passed in. getView reuses a Holder of child views for each row
 * and tags those views with the resource id. It then chooses, from the resource's download state
 * code, whether the book-info panel or the progress panel shows and which status label is set. The
 * click listener reads the state again at tap time and posts a MainActivity message code through
 * Utils.sendMessageWithDetails. Active downloads show the perSize value, which the caller sets
 * through setPerSize.
 */
package com.dralatro.studydownloadmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.controls.MyAdapter;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.studydownloadmanager.download.DbHelper;
import com.dralatro.studydownloadmanager.download.Resource;
import com.dralatro.utils.LogHelper;

@SuppressLint("ValidFragment")
public class ResourceAdapter extends MyAdapter<Resource> {
    private static final String TAG = "ResourceAdapter";

    /**
     * Every message posted by a row click goes to this handler; the adapter only posts to it.
     */
    private Handler handler;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * One speed value is shared by all actively downloading rows and is shown with a "kb/s"
     * suffix.
     */
    private long perSize;

    private boolean isShowButton = false;

    public long getPerSize() {
        return perSize;
    }

    /**
     * The new value appears only when rows are next bound, because getView reads it while binding.
     */
    public void setPerSize(long perSize) {
        this.perSize = perSize;
    }

    public ResourceAdapter(Activity activity, Handler handler, boolean isShowButton) {
        this.activity = activity;
        this.handler = handler;
        // The inflater is created once from the activity and reused for every row.
        inflater = LayoutInflater.from(activity);
        this.isShowButton = isShowButton;
    }

    /**
     * Holds the child views of one row, so findViewById runs only when the row is first inflated;
     * the Holder is kept as the row's default tag.
     */
    public class Holder {
        private ImageView bookIcon;
        private TextView bookName;
        private TextView subject;
        private TextView upTime;
        private LinearLayout linear_info;
        private LinearLayout linear_progress;
        private ProgressBar progressBar;
        private TextView status;
        private TextView size;
        private TextView mProgress;
        private RelativeLayout relative;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            // The row is inflated with no parent, so its root's layout_ attributes are not
            // resolved against the grid.
            convertView = inflater.inflate(R.layout.download_grid_item_pro, null);
            holder = new Holder();
            holder.bookIcon = (ImageView) convertView.findViewById(R.id.bookIcon);
            holder.bookName = (TextView) convertView.findViewById(R.id.gridBookName);
            holder.subject = (TextView) convertView.findViewById(R.id.gridSubject);
            holder.upTime = (TextView) convertView.findViewById(R.id.gridUpTime);

            holder.linear_info = (LinearLayout) convertView.findViewById(R.id.linear_bookinfo);
            holder.linear_progress = (LinearLayout) convertView.findViewById(R.id.linear_downpro);

            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.down_progress);
            holder.status = (TextView) convertView.findViewById(R.id.tv_down_status);
            holder.size = (TextView) convertView.findViewById(R.id.gridBookSize);
            holder.mProgress = (TextView) convertView.findViewById(R.id.gridBookProgress);
            holder.relative = (RelativeLayout) convertView.findViewById(R.id.relatice_status);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final Resource resource = getItem(position);
        // The id goes under R.id.tag_third, separate from the Holder in the default tag, so a
        // recycled view always carries the id of the item it shows now.
        convertView.setTag(R.id.tag_third, resource.getID());

        holder.progressBar.setTag(R.id.tag_third, resource.getID());
        holder.mProgress.setTag(R.id.tag_third, resource.getID());

        holder.linear_info.setTag(R.id.tag_third, resource.getID());
        holder.linear_progress.setTag(R.id.tag_third, resource.getID());
        holder.status.setTag(R.id.tag_third, resource.getID());
        // The click listener reads the relative layout's tag, and the tap's messages carry it.
        holder.relative.setTag(R.id.tag_third, resource.getID());


        // Rows whose resource id is -1 skip all text, icon and state binding, so a recycled row
        // keeps what it showed for its previous item.
        if (resource != null && resource.getID() != -1) {
            // The maximum and every progress value below go through Utils.getSizeInProgress with
            // the true file size as the second argument, which keeps them on one scale.
            holder.progressBar.setMax(Utils.getSizeInProgress(resource.getTrueFileSize(), resource.getTrueFileSize()));
            holder.size.setText(Utils.getSizeText(resource.getTrueFileSize()));

            // Show the label and progress area matching the download state code
            if (resource.getDownloadState() == DbHelper.STATUS_HAVE_UPDATA) {
                holder.linear_info.setVisibility(View.VISIBLE);
                holder.linear_progress.setVisibility(View.GONE);
                holder.status.setText("有更新");
            } else if (resource.getDownloadState() == DbHelper.STATUS_NOTSTART
                    || resource.getDownloadState() == DbHelper.STATUS_DOWNLOAD_PENDING) {
                holder.progressBar.setProgress(Utils.getSizeInProgress(resource.getDownloadSize(), resource.getTrueFileSize()));
                holder.mProgress.setText("等待中");
                holder.linear_info.setVisibility(View.GONE);
                holder.linear_progress.setVisibility(View.VISIBLE);
                holder.status.setText("等待");
            } else if (resource.getDownloadState() == -1
                    || resource.getDownloadState() == DbHelper.STATUS_HAVE_DELETE) {
                holder.linear_info.setVisibility(View.VISIBLE);
                holder.linear_progress.setVisibility(View.GONE);
                holder.status.setText("下载");
            } else if (resource.getDownloadState() == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                holder.linear_info.setVisibility(View.VISIBLE);
                holder.linear_progress.setVisibility(View.GONE);
                holder.status.setText("删除");
            } else if (resource.getDownloadState() == DbHelper.STATUS_DOWNLOAD_PAUSED) {
                holder.progressBar.setProgress(Utils.getSizeInProgress(resource.getDownloadSize(), resource.getTrueFileSize()));
                holder.mProgress.setText("已暂停");
                holder.linear_info.setVisibility(View.GONE);
                holder.linear_progress.setVisibility(View.VISIBLE);
                holder.status.setText("继续");
            } else if (resource.getDownloadState() == DbHelper.STATUS_WAITNETWORK
                    || resource.getDownloadState() == DbHelper.STATUS_WAITNETWORKING) {
                holder.progressBar.setProgress(Utils.getSizeInProgress(resource.getDownloadSize(), resource.getTrueFileSize()));
                holder.mProgress.setText("等待网络");
                holder.linear_info.setVisibility(View.GONE);
                holder.linear_progress.setVisibility(View.VISIBLE);
                holder.status.setText("暂停中");
            } else {
                holder.progressBar.setProgress(Utils.getSizeInProgress(resource.getDownloadSize(), resource.getTrueFileSize()));
                holder.mProgress.setText(getPerSize() + "kb/s");
                holder.linear_info.setVisibility(View.GONE);
                holder.linear_progress.setVisibility(View.VISIBLE);
                holder.status.setText("下载中");
            }

            // The icon resource is chosen from the subject string, and the subject line joins
            // subject and publisher with two spaces.
            holder.bookIcon.setBackgroundResource(Utils.getBookIcon(resource.getSubject()));
            holder.bookName.setText(resource.getFileName());
            holder.subject.setText(resource.getSubject() + "  " + resource.getPubCompany());
            holder.upTime.setText(resource.getUpTime());
        }

        holder.relative.requestFocus();
        // A new listener is attached on every bind and captures this position's resource, so a tap
        // on a recycled row acts on the item bound last.
        holder.relative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state comes from the captured Resource when the tap happens, not from the
                // value used while binding.
                LogHelper.i(TAG, "item status=" + resource.getDownloadState());
                // Items never downloaded or deleted post MSG_DOWNLOAD_URL, carrying the tag id and
                // the resource id as the two int arguments. The null-tag check skips the post when
                // no id is tagged.
                if (resource.getDownloadState() == -1 || resource.getDownloadState() == DbHelper.STATUS_HAVE_DELETE) {
                    if (v.getTag(R.id.tag_third) != null) {
                        Utils.sendMessageWithDetails(handler, MainActivity.MSG_DOWNLOAD_URL, null,
                                (Integer) v.getTag(R.id.tag_third), resource.getID(), 0);
                    }
                } else if (resource.getDownloadState() == DbHelper.STATUS_HAVE_UPDATA) {
                    Utils.sendMessageWithDetails(handler, MainActivity.MSG_DOWNLOAD_URL, null,
                            (Integer) v.getTag(R.id.tag_third), resource.getID(), 0);
                } else if (resource.getDownloadState() == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                    if (v.getTag(R.id.tag_third) != null) {
                        // Finished items ask for the delete dialog, passing the download URL, the
                        // resource id and the fixed value 2.
                        Utils.sendMessageWithDetails(handler, MainActivity.MSG_DELETE_DAILOGSHOW, resource.getDownloadUrl(),
                                resource.getID(), 2, 0);
                    }
                }

                // This chain runs separately from the one above. Their state codes do not overlap,
                // so each tap posts at most one message. Downloading, network-waiting and queued
                // states all send MSG_DOWNLOAD_PAUSE_OR_CANCEL.
                if (resource.getDownloadState() == DbHelper.STATUS_DOWNLOADING
                        || resource.getDownloadState() == DbHelper.STATUS_WAITNETWORK
                        || resource.getDownloadState() == DbHelper.STATUS_WAITNETWORKING) {
                    if (v.getTag(R.id.tag_third) != null) {
                        // Downloading and network-waiting items pass the URL and the id as the
                        // first int argument.
                        Utils.sendMessageWithDetails(handler, MainActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL, resource.getDownloadUrl(),
                                resource.getID(), 0, 0);
                    }
                } else if (resource.getDownloadState() == DbHelper.STATUS_DOWNLOAD_PAUSED) {
                    if (v.getTag(R.id.tag_third) != null) {
                        // Paused items send MSG_SKIPBUTTONACTION with 1 as the first int and the
                        // resource id as the second, the reverse of the order used in the other
                        // posts here.
                        Utils.sendMessageWithDetails(handler, MainActivity.MSG_SKIPBUTTONACTION, resource.getDownloadUrl(),
                                1, resource.getID(), 0);
                    }
                } else if (resource.getDownloadState() == DbHelper.STATUS_NOTSTART
                        || resource.getDownloadState() == DbHelper.STATUS_DOWNLOAD_PENDING) {
                    if (v.getTag(R.id.tag_third) != null) {
                        Utils.sendMessageWithDetails(handler, MainActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL, resource.getDownloadUrl(),
                                resource.getID(), 0, 0);
                    }
                }

            }
        });

        return convertView;
    }
}
