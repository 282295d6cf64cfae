/*
 * Backs a grid of grade names in which one position is highlighted as selected. setResource and
 * setSelect replace the array or the chosen index and trigger a redraw, and getView shortens
 * twelve known full grade names to shorter labels while showing any other string unchanged.
 */
package com.dralatro.studydownloadmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class GridGradeAdapter extends BaseAdapter {

    private Context mContext;
    private String[] mList;
    /**
     * Index of the highlighted cell, starting at the first cell; it is not checked against the
     * array length, so an index outside it highlights nothing.
     */
    private int select = 0;
    public GridGradeAdapter(Context context,String[] list){
        mContext = context;
        mList = list;
    }
    public void setResource(String[] list){
        mList = list;
        this.notifyDataSetChanged();
    }
    public void setSelect(int pos) {
        select = pos;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list (FragmentSkip clears the menus with one) shows nothing. Elements must not be
        // null, since getView calls equals on them.
        return mList == null ? 0 : mList.length;
    }

    @Override
    public Object getItem(int position) {

        // An empty array gives null; any other position is read directly and must be in range.
        return (mList.length ==0?null:mList[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if(convertView == null){
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item,null);
            holder.mText = (TextView) convertView.findViewById(R.id.txt_item);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }
        // Matching is exact, so a name with extra spaces or other wording falls through to the
        // last branch and is shown as given.
        if(mList[position].equals("小学一年级")){
            holder.mText.setText("一年级");
        }else if(mList[position].equals("小学二年级")){
            holder.mText.setText("二年级");
        }else if(mList[position].equals("小学三年级")){
            holder.mText.setText("三年级");
        }else if(mList[position].equals("小学四年级")){
            holder.mText.setText("四年级");
        }else if(mList[position].equals("小学五年级")){
            holder.mText.setText("五年级");
        }else if(mList[position].equals("小学六年级")){
            holder.mText.setText("六年级");
        }else if(mList[position].equals("初中一年级")){
            holder.mText.setText("七年级");
        }else if(mList[position].equals("初中二年级")){
            holder.mText.setText("八年级");
        }else if(mList[position].equals("初中三年级")){
            holder.mText.setText("九年级");
        }else if(mList[position].equals("高中一年级")){
            holder.mText.setText("高一");
        }else if(mList[position].equals("高中二年级")){
            holder.mText.setText("高二");
        }else if(mList[position].equals("高中三年级")){
            holder.mText.setText("高三");
        }
        else{
            holder.mText.setText(mList[position]);
        }
        // Each bind sets one of the two backgrounds, so a recycled cell never keeps an earlier
        // highlight.
        if(position == select){
            holder.mText.setBackgroundResource(R.drawable.txt_item_back_select);
        }else{
            holder.mText.setBackgroundResource(R.drawable.txt_item_back_unselect);
        }
        return convertView;
    }
    private class Holder{
        TextView mText;
    }
}
