/*
 * Lists members with avatar, nickname and last training date, plus a call button. Rows are
 * recycled through a ViewHolder. The click listener is attached once, when a row is inflated, and
 * each bind stores the member's bound mobile number in the button's tag. onClick reads that tag
 * and opens the phone dialer with the number filled in.
 */
package com.cynefen.myptyoga.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.model.MemberInfo;
import com.cynefen.myptyoga.utils.TimeUtil;

public class MemberAdapter extends BaseArrayListAdapter<MemberInfo> implements
		View.OnClickListener {

	public MemberAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (null == v) {
			v = mInflater.inflate(R.layout.lst_item_member_info, parent, false);
			
			ViewHolder vHolder = new ViewHolder();
			
			vHolder.txtName = (TextView) v.findViewById(R.id.txt_name);
			vHolder.txtLastTrain = (TextView) v.findViewById(R.id.txt_last_train);
			vHolder.imgAvatar = (ImageView) v.findViewById(R.id.img_avatar);
			vHolder.btnCall = v.findViewById(R.id.btn_call);
			
			vHolder.btnCall.setOnClickListener(this);
			
			v.setTag(vHolder);
			
		}

		MemberInfo mInfo = getItem(position);
		
		ViewHolder vHolder = (ViewHolder) v.getTag();
		
		// Reset to the default avatar first, so a recycled row does not keep the previous member's
		// picture until displayAvatar sets the new one.
		vHolder.imgAvatar.setImageResource(R.drawable.ic_contact_default);
		ImgLoadMng.getInstance().displayAvatar(mInfo.getAvatarUrlSmall(), vHolder.imgAvatar);
		vHolder.txtName.setText(mInfo.getNickName());
		
		String strTrainTime = "";
		// A last training time of 0 counts as none, so an empty string is formatted into the
		// main_member_last_train text.
		if (mInfo.getLastTrainTime() != 0) {
			strTrainTime = TimeUtil.getDateStr(mInfo.getLastTrainTime(), true);
		}
		
		strTrainTime = String.format(getString(R.string.main_member_last_train), strTrainTime);
		
		vHolder.txtLastTrain.setText(strTrainTime);
		vHolder.btnCall.setTag(mInfo.getBindMobile());

		return v;

	}
	
	private static class ViewHolder {
		
		public ImageView imgAvatar;
		public TextView txtName;
		public TextView txtLastTrain;
		public View btnCall;
		
	}

	@Override
	public void onClick(View v) {
		
		String strPhone = (String) v.getTag();
		
		Intent intent = new Intent();
		// ACTION_DIAL opens the dialer with the number prefilled; the user still has to place the
		// call.
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + strPhone));
		
		mContext.startActivity(intent);
		
	}

}
