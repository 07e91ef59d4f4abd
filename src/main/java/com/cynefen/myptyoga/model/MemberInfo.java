/*
 * Describes a club member as built from server JSON, on top of the shared fields of BaseUserInfo.
 * fromJSON fills those fields, stores the nested "club" object as JSON text, maps the VIP flag to
 * a user type, and derives a lowercase sort key from the nickname. getPinyinForSort later returns
 * that key for name ordering.
 */
package com.cynefen.myptyoga.model;

import android.provider.ContactsContract.FullNameStyle;
import android.text.TextUtils;

import com.cynefen.myptyoga.utils.ContactLocaleUtils;
import com.cynefen.myptyoga.utils.PinyinSortAble;
import com.cynefen.myptyoga.utils.Utils;

import org.json.JSONObject;

public class MemberInfo extends BaseUserInfo implements PinyinSortAble {

	private long mLastTrainTime;
	private String mNamePY;
	
	public MemberInfo() {
		super();
		mLastTrainTime = 0;
	}
	
	public void setLastTrainTime(long lTime) {
		mLastTrainTime = lTime;
	}
	public long getLastTrainTime() {
		return mLastTrainTime;
	}
	
	public void setNamePY(String strPY) {
		mNamePY = strPY;
	}
	public String getNamePY() {
		return mNamePY;
	}

	public static MemberInfo fromJSON(JSONObject jObj) {
		MemberInfo info = null;
		if (null == jObj) {
			return info;
		}
		
		info = new MemberInfo();
		String strUUID = jObj.optString("id");
		if (!TextUtils.isEmpty(strUUID)) {
			info.setID(strUUID);
			info.setBindMobile(Utils.optJSONString(jObj, "mobile"));
			info.setNickName(Utils.optJSONString(jObj, "name"));
			info.setSex(jObj.optInt("sex", 1));
			info.setBindEmail(Utils.optJSONString(jObj, "email"));
			info.setPathAvatar(Utils.optJSONString(jObj, "avatar"));
			
			JSONObject objClub = jObj.optJSONObject("club");
			if (null != objClub) {
				// The club object is kept as its JSON text, or as an empty string when the key is
				// absent.
				info.setClubInfo(objClub.toString());
			} else {
				info.setClubInfo("");
			}
			
			// Only an "isVip" of exactly 1 gives user type 1; any other value, or none, gives 0.
			int nIsVIP = jObj.optInt("isVip", 0);
			if (1 == nIsVIP) {
				info.setUserType(1);
			} else {
				info.setUserType(0);
			}
			
			info.setLastTrainTime(jObj.optLong("last_train"));
			
			// The sort key comes from the nickname read with the Chinese full-name style, and is
			// lowercased so sorting ignores case.
			String strPY = ContactLocaleUtils.getIntance().getSortKey(info.getNickName(), FullNameStyle.CHINESE);
			info.setNamePY(strPY.toLowerCase());
		} else {
			info = null;
		}

		return info;
	}

	@Override
	public boolean isAccount() {
		return false;
	}

	@Override
	public boolean isMember() {
		return true;
	}

	@Override
	public String getPinyinForSort() {
		return mNamePY;
	}
}
