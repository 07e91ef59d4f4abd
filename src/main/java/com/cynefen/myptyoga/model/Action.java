/*
 * Describes one exercise with its text, its image and video links, its repetition counts and a
 * VIP-only flag. parseActionFromJSON builds it from server data and returns null instead of
 * throwing.
 */
package com.cynefen.myptyoga.model;

import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Action {
	private static final String TAG = Action.class.getSimpleName();

	private String mID;
	private String mName;
	private String mDetail;
	/**
	 * Created once in the constructor and never replaced, so getImageArray hands out this same
	 * live list.
	 */
	private ArrayList<String> mArrImage;
	private String mVideoURL;
	private String mVideoThumbURL;	
	
	private int mGroupCount;
	private int mTimeCount;
	private int mDefaultSec;
	private boolean mVipOnly;
	
	public Action() {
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
	
	public void setDetail(String strDetail) {
		mDetail = strDetail;
	}
	
	public String getDetail() {
		return mDetail;
	}
	
	public ArrayList<String> getImageArray() {
		return mArrImage;
	}
	
	/**
	 * Copies the given URLs into the held list, so later changes to the argument are not seen; a
	 * null argument throws.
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

	public int getGroupCount() {
		return mGroupCount;
	}

	public void setGroupCount(int nGroupCount) {
		this.mGroupCount = nGroupCount;
	}

	public int getTimeCount() {
		return mTimeCount;
	}

	public void setTimeCount(int nTimeCount) {
		this.mTimeCount = nTimeCount;
	}

	public int getDefaultSec() {
		return mDefaultSec;
	}

	public void setDefaultSec(int mDefaultSec) {
		this.mDefaultSec = mDefaultSec;
	}
	
	public boolean isVipOnly() {
		return mVipOnly;
	}

	public void setVipOnly(boolean mVipOnly) {
		this.mVipOnly = mVipOnly;
	}

	/**
	 * "id" and "name" are required. If either is missing, or if jObj is null, the exception is
	 * logged and null is returned. The other fields are optional: missing counts default to 0,
	 * vipOnly is true only when "vipOnly" equals 1, and a missing "imgs" array leaves the image
	 * list empty.
	 */
	public static Action parseActionFromJSON(JSONObject jObj) {
		try {
			Action action = new Action();
			action.setID(jObj.getString("id"));
			action.setName(jObj.getString("name"));
			action.setDetail(Utils.optJSONString(jObj, "detail"));
			action.setVideoURL(Utils.optJSONString(jObj, "video"));
			action.setVideoThumbURL(Utils.optJSONString(jObj, "video_thumb"));
			JSONArray jArr = jObj.optJSONArray("imgs");
			ArrayList<String> arrImg = new ArrayList<String>();
			if(jArr != null) {
				for(int i=0; i<jArr.length(); i++){
					arrImg.add(jArr.optString(i));
				}
			}
			action.setImageArray(arrImg);
			action.setGroupCount(jObj.optInt("nGroups"));
			action.setTimeCount(jObj.optInt("nTimes"));
			action.setDefaultSec(jObj.optInt("nSecs"));
			action.setVipOnly(jObj.optInt("vipOnly", 0)==1);
			return action;
		} catch (Exception e) {
			MLog.e(TAG, "parseActionFromJSON error: " + e.toString());
		}
		return null;
	}
}
