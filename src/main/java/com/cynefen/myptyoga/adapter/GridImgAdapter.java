/*
 * Shows remote images in a grid, with each cell's delete button hidden. Every getView call
 * inflates a new cell instead of reusing convertView. Each cell shows the default image first,
 * then asks ImgLoadMng to load the item's URL with "/200" appended; for example, item "abc" is
 * requested as "abc/200".
 */
package com.cynefen.myptyoga.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.utils.MLog;

public class GridImgAdapter extends BaseArrayListAdapter<String> {

	public GridImgAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = mInflater.inflate(R.layout.lst_item_upload_img, parent, false);
		
		String strImgURL = getItem(position);
		
		ImageView imgPhoto = (ImageView) v.findViewById(R.id.img_photo);
		View btnDelete = v.findViewById(R.id.btn_delete);
		
		btnDelete.setVisibility(View.GONE);
		
		imgPhoto.setImageResource(R.drawable.ic_img_default);
		
		ImgLoadMng.getInstance().displayImg(strImgURL + "/200", imgPhoto);
		
		return v;
		
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		MLog.d("grid adapter", "notify called");
	}

}
