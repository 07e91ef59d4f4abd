/*
 * Describes one body-test exercise. parseActionFromJSON fills in its content from JSON.
 * BodyTestCate.parseCateFromJSON then sets the category ID and the extra-action flag, and replaces
 * the parsed name.
 */
package com.cynefen.myptyoga.model;

import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BodyTestAction {
	private static final String TAG = BodyTestAction.class.getSimpleName();
	
	private String mID;
	private String mName;
	/**
	 * Not read from the action JSON; it stays null until the parsing category assigns its own ID.
	 */
	private String mCateID;
	/**
	 * True only for the action taken from a category's "cntActEx"; otherwise it stays false.
	 */
	private boolean mIsExAction;
	private String mDetail;
	private ArrayList<String> mArrImage;
	private String mVideoURL;
	private String mVideoThumbURL;
	
	public BodyTestAction() {
		mArrImage = new ArrayList<String>();
	}

	public String getID() {
		return mID;
	}

	public void setID(String mID) {
		this.mID = mID;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}
	
	public String getCateID() {
		return mCateID;
	}

	public void setCateID(String strCateID) {
		mCateID = strCateID;
	}
	
	public void setDetail(String strDetail) {
		mDetail = strDetail;
	}
	
	public String getDetail() {
		return mDetail;
	}
	
	public void setIsExAction(boolean isExAction) {
		this.mIsExAction = isExAction;
	}
	
	public boolean isExAction() {
		return mIsExAction;
	}
	
	public ArrayList<String> getImageArray() {
		return mArrImage;
	}
	
	/**
	 * Copies the URLs into the held list, so later changes to the argument are not seen; a null
	 * argument throws.
	 */
	public void setImageArray(ArrayList<String> arrURL) {
		mArrImage.clear();
		mArrImage.addAll(arrURL);
	}
	
	public void setVideoURL(String strURL) {
		mVideoURL = strURL;
	}
	
	public String getVideoURL() {
		return mVideoURL;
	}
	
	public void setVideoThumbURL(String strURL) {
		mVideoThumbURL = strURL;
	}
	
	public String getVideoThumbURL() {
		return mVideoThumbURL;
	}

	/**
	 * Needs "id" and "name". If either is missing, or if jObj is null, the error is logged and
	 * null is returned. A missing "imgs" array gives an empty image list.
	 */
	public static BodyTestAction parseActionFromJSON(JSONObject jObj) {
		try {
			BodyTestAction action = new BodyTestAction();
			action.setID(jObj.getString("id"));
			action.setName(jObj.getString("name"));
			action.setDetail(Utils.optJSONString(jObj, "detail"));
			action.setVideoURL(Utils.optJSONString(jObj, "video"));
			action.setVideoThumbURL(Utils.optJSONString(jObj, "video_thumb"));
			JSONArray jArr = jObj.optJSONArray("imgs");
			ArrayList<String> arrImg = new ArrayList<String>();
			if(jArr != null){
				for(int i=0; i<jArr.length(); i++){
					arrImg.add(jArr.optString(i));
				}
			}
			action.setImageArray(arrImg);
			return action;
		} catch (Exception e) {
			MLog.e(TAG, "parseActionFromJSON error: " + e.toString());
		}
		return null;
	}
}
