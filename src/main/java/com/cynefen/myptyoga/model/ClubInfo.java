/*
 * Holds one club's id, brand, name and address, built from server JSON. fromJSON(String) parses
 * the text and hands the object to fromJSON(JSONObject), which rejects any object lacking a
 * non-empty "id". getFullName joins brand and name for display.
 */
package com.cynefen.myptyoga.model;

import android.text.TextUtils;

import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubInfo {
	private static final String TAG = ClubInfo.class.getSimpleName();

	private String mID;
	private String mBrand;
	private String mName;
	private String mAddress;
	
	public String getID() {
		return mID;
	}

	public void setID(String mID) {
		this.mID = mID;
	}

	public String getBrand() {
		return mBrand;
	}
	public void setBrand(String mBrand) {
		this.mBrand = mBrand;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getAddress() {
		return mAddress;
	}
	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}
	
	/**
	 * Brand and name are joined with one space and empty parts are skipped: brand "A" with name
	 * "B" gives "A B", an empty brand with name "B" gives " B", and both empty gives "".
	 */
	public String getFullName() {
		String strRet = "";
		if (!TextUtils.isEmpty(mBrand)) {
			strRet += mBrand;
		}
		if (!TextUtils.isEmpty(mName)) {
			strRet += (" " + mName);
		}
		
		return strRet;
	}
	
	public static ClubInfo fromJSON(JSONObject jObj) {
		ClubInfo info = null;
		if (null == jObj) {
			return info;
		}
		
		info = new ClubInfo();
		// optString yields an empty string for a missing key, so an object without "id" makes the
		// method return null.
		String strID = jObj.optString("id");
		if (!TextUtils.isEmpty(strID)) {
			info.setID(strID);
			info.setBrand(Utils.optJSONString(jObj, "brand"));
			info.setName(Utils.optJSONString(jObj, "name"));
			info.setAddress(Utils.optJSONString(jObj, "address"));
		} else {
			info = null;
		}

		return info;
	}
	
	public static ClubInfo fromJSON(String strJSON) {
		ClubInfo info = null;
		if (TextUtils.isEmpty(strJSON)) {
			return info;
		}
		
		try {
			JSONObject jObj = new JSONObject(strJSON);
			info = fromJSON(jObj);
		} catch (JSONException e) {
			e.printStackTrace();
			MLog.e(TAG, "fromJSON error, not jsong string: " + strJSON);
		}

		return info;
	}
}
