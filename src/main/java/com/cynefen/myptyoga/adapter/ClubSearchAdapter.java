/*
 * Lists club search results, each row showing the club's full name and an add button. Rows are
 * recycled through a ViewHolder. Every add button shares this adapter as its click listener, and a
 * tap posts an AddClubEvent carrying that club's ID on the default EventBus.
 */
package com.cynefen.myptyoga.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.model.ClubInfo;

import de.greenrobot.event.EventBus;

public class ClubSearchAdapter extends BaseArrayListAdapter<ClubInfo> implements View.OnClickListener {
	
	public static final int MSG_ADD_CLUB_ACCEPT = 1;
	
	public ClubSearchAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		if (null == v) {
			
			v = mInflater.inflate(R.layout.lst_item_search_club, parent, false);
			
			ViewHolder vHolder = new ViewHolder();
			
			vHolder.txtName = (TextView) v.findViewById(R.id.txt_name);
			vHolder.btnAdd = (TextView) v.findViewById(R.id.btn_add);
			
			v.setTag(vHolder);
		}
		
		ClubInfo clubInfo = getItem(position);
		
		ViewHolder vHolder = (ViewHolder) v.getTag();
		
		vHolder.txtName.setText(clubInfo.getFullName());
		
		// The club ID rides on the button's tag, so the one shared onClick can tell which row was
		// tapped. The tag is rewritten on each bind because recycled rows carry the previous
		// club's ID.
		vHolder.btnAdd.setOnClickListener(this);
		vHolder.btnAdd.setTag(clubInfo.getID());
		
		return v;
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_add:
			
			String strClubID = (String) v.getTag();
			
			// A null or empty ID posts nothing.
			if (!TextUtils.isEmpty(strClubID)) {
				
				EventBus.getDefault().post(new GEvent.AddClubEvent(strClubID));
				
			}
			
			break;

		default:
			break;
		}
	}
	
	private static class ViewHolder {
		
		public TextView txtName;
		public TextView btnAdd;
		
	}
	
}
