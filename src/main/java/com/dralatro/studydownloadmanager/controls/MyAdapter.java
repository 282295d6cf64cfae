/*
 * Generic list adapter over a backing list that every mutator guards with one lock object. The
 * mutators replace, clear, append or move items, and each has either a notifying form or a
 * WithoutNotify form, so a caller can batch several changes and refresh once. A null backing list
 * counts as empty in getCount.
 */
package com.dralatro.studydownloadmanager.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter<T> extends BaseAdapter {
    /**
     * Backing list. setDataSource can replace it with the caller's own list or with null, so
     * methods check it before use.
     */
    protected List<T> dataItems = new ArrayList<T>();
    /**
     * Every mutator locks on this, so a change and its notification run as one step.
     */
    private Object locker = new Object();

    public void clear() {
        synchronized (locker) {
            if (null != dataItems) {
                dataItems.clear();
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Same as clear but does not notify, so the caller must call notifyDataSetChanged itself
     * before the list view shows the change.
     */
    public void clearWithoutNotify() {
        synchronized (locker) {
            if (null != dataItems) {
                dataItems.clear();
            }
        }
    }

    /**
     * Keeps the caller's list object itself as the backing list. The previous list, unless it is
     * the same one, is emptied first, so anyone still holding it sees it cleared. A null list
     * gives getCount 0.
     */
    public void setDataSource(List<T> list) {
        synchronized (locker) {
            if (null != dataItems && dataItems != list) {
                dataItems.clear();
            }
            this.dataItems = list;
            this.notifyDataSetChanged();
        }
    }

    public void setDataSourceWithoutNotify(List<T> list) {
        synchronized (locker) {
            if (null != dataItems && dataItems != list) {
                dataItems.clear();
            }
            this.dataItems = list;
        }
    }

    /**
     * A null backing list, for example after setDataSource(null), is first replaced by a new empty
     * list.
     */
    public void addDataSource(List<T> list) {
        synchronized (locker) {
            if (null == dataItems) {
                dataItems = new ArrayList<T>();
            }
            dataItems.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    public void addDataSourceIndex(T item, int index) {
        synchronized (locker) {
            // The first equal element is removed before the insert, so an item already present
            // moves instead of appearing twice. For example, [a,b,c] with c at 0 gives [c,a,b].
            // The index applies to the list after removal.
            dataItems.remove(item);
            dataItems.add(index,item);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (null != dataItems) ? dataItems.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return position < dataItems.size() ? dataItems.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when it moves.
        return position;
    }
}
