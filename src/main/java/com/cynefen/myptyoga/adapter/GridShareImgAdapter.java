/*
 * Shows locally picked image paths in a grid for sharing, where an item equal to "add" becomes a
 * tile for adding another image. Cells are inflated fresh each time. This adapter is the click
 * listener for both the tile and the delete buttons, and onClick tells them apart by view ID. A
 * tap on the tile posts AddImage, and a tap on a delete button posts DelImage with the path stored
 * in its tag.
 */
package com.cynefen.myptyoga.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.utils.MLog;

import de.greenrobot.event.EventBus;

public class GridShareImgAdapter extends BaseArrayListAdapter<String> implements View.OnClickListener {

	public GridShareImgAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = mInflater.inflate(R.layout.lst_item_upload_img, parent, false);

		String strImgPath = getItem(position);

		ImageView imgPhoto = (ImageView) v.findViewById(R.id.img_photo);
		View btnDelete = v.findViewById(R.id.btn_delete);
		// The path is kept on the delete button so onClick can report which image to remove.
		btnDelete.setTag(strImgPath);
		btnDelete.setOnClickListener(this);
		
		if (strImgPath.equals("add")) { // placeholder item for adding an image
			
			imgPhoto.setImageResource(R.drawable.done_add);
			// Only the add tile's image gets a listener, so an img_photo click always means "add".
			imgPhoto.setOnClickListener(this);
			btnDelete.setVisibility(View.GONE);
			
		} else {
			
			imgPhoto.setImageResource(R.drawable.ic_img_default);
			imgPhoto.setOnClickListener(null);
			
			ImgLoadMng.getInstance().displayImg("file://" + strImgPath, imgPhoto);
			btnDelete.setVisibility(View.VISIBLE);
			
		}

		return v;

	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		MLog.d("grid adapter", "notify called");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.img_photo:
			EventBus.getDefault().post(new GEvent.AddImage());
			break;

		case R.id.btn_delete:
			String strImgPath = (String) v.getTag();
			EventBus.getDefault().post(new GEvent.DelImage(strImgPath));
			break;

		default:
			break;
		}
	}

}
