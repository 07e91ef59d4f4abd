/*
 * Lists history entries, each row showing a styled title and a date formatted by TimeUtil.
 * convertView is reused when given, but the two TextViews are looked up again on every bind.
 */
package com.cynefen.myptyoga.adapter;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.utils.TimeUtil;

public class HistoryItemAdapter extends BaseArrayListAdapter<HistoryItemAdapter.DataObject> {

	public HistoryItemAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (null == v) {
			v = mInflater.inflate(R.layout.lst_item_body_test_search, parent, false);
		}

		TextView txtTime = (TextView) v.findViewById(R.id.txt_time);
		TextView txtScore = (TextView) v.findViewById(R.id.txt_score);
		
		DataObject data = getItem(position);
		
		txtScore.setText(data.sTxtTitle);
		txtTime.setText(TimeUtil.getDateStr(data.lTime, true));

		return v;

	}
	
	/**
	 * Row model filled by callers. The row shows sTxtTitle as styled text and lTime through
	 * TimeUtil.getDateStr.
	 */
	public static class DataObject {
		public long lTime;
		public Spanned sTxtTitle;
		public String strRawJSON;
		public String id;
	}

}
