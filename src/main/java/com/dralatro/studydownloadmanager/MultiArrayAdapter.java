/*
 * Feeds a spinner from an array of strings. The closed spinner shows the selected string beside
 * one fixed type label. The drop-down list shows each string in its own row layout. Both views
 * read their text through getItem, which gives back the strings passed to ArrayAdapter.
 */
package com.dralatro.studydownloadmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MultiArrayAdapter extends ArrayAdapter<String>{

	private Context mContext;
	private String[] mObjects;
	private List<String> mObjectList;
	/**
	 * The same label is shown beside whichever item is selected, whatever its position.
	 */
	private String mType;

	public MultiArrayAdapter(Context context, int resource, String[] obj, String type) {
		super(context, resource, obj);
		mContext = context;
		mObjects = obj;
		mType = type;
	}

	private MultiArrayAdapter(Context context, int resource, List<String> objects, String type) {
		super(context, resource, objects);
		mContext = context;
		mObjectList = objects;
		mType = type;
	}
	
	/**
	 * Returns the array passed to the public constructor; it is null when the adapter was built
	 * through the list constructor.
	 */
	public String[] getData() {
		return mObjects;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		View view ;
		if(convertView == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.download_spinner_style, parent, false);
			view.setTag(view);
		} else {
			// Each new row stores itself as its own tag, so a recycled row resolves back to the
			// same view.
			view = (View) convertView.getTag();
		}
		TextView text = (TextView) view.findViewById(R.id.spinnerItem);
		text.setText(getItem(position));
		// An empty entry gets the fixed AppConfig.SpinnerItemHeight. Other rows, recycled ones too,
		// get the layout's height back.
		if(getItem(position).equals("")){
			text.setHeight(AppConfig.SpinnerItemHeight);
		}else{
			text.setMinHeight(0);
			text.setMaxHeight(Integer.MAX_VALUE);
		}
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).
					inflate(R.layout.download_simple_spinner_item, parent, false);
		} 

		TextView text = (TextView) convertView.findViewById(R.id.subject);
		TextView ttype = (TextView) convertView.findViewById(R.id.type);
		// TextView.setWidth takes pixels, so the type label gets a width of 220 pixels, set again
		// on every bind.
		ttype.setWidth(220);
		text.setText(getItem(position));
		ttype.setText(mType);
		return convertView;
	}
	
	
}
