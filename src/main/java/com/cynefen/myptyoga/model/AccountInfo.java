/*
 * Holds the account's profile, the assigned trainer's details and a map of members keyed by member
 * ID. fromJSON builds an instance from a server JSON object, and setMemberInfo loads the members.
 * The member getters read from that map and return new lists, so callers may reorder them without
 * touching the map.
 */
package com.cynefen.myptyoga.model;

import android.text.TextUtils;

import com.cynefen.myptyoga.utils.PinyinComparator;
import com.cynefen.myptyoga.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AccountInfo extends BaseUserInfo {
	private String mTrainerID;
	private String mTrainerName;
	private String mTrainerPhone;
	private String mTrainerAvatar;
	/**
	 * Stays null unless fromJSON or setServerTicket supplies a non-empty value.
	 */
	private String mServerTicket;
	
	/**
	 * Keyed by MemberInfo.getID(); when two members share an ID, only the later one is kept.
	 */
	private HashMap<String, MemberInfo> mMapMember = new HashMap<String, MemberInfo>();
	
	public AccountInfo() {
	}
	
	public String getServerTicket() {
		return mServerTicket;
	}
	
	public void setServerTicket(String ticket) {
		mServerTicket = ticket;
	}

	public String getTrainerID() {
		return mTrainerID;
	}

	public void setTrainerID(String mTrainerID) {
		this.mTrainerID = mTrainerID;
	}
	
	public String getTrainerName() {
		return mTrainerName;
	}

	public void setTrainerName(String mTrainerName) {
		this.mTrainerName = mTrainerName;
	}

	public String getTrainerPhone() {
		return mTrainerPhone;
	}

	public void setTrainerPhone(String strPhone) {
		mTrainerPhone = strPhone;
	}
	
	public void setTrainerAvatar(String strURL) {
		mTrainerAvatar = strURL;
	}
	
	public String getTrainerAvatar() {
		return mTrainerAvatar;
	}
	
	/**
	 * Appends "/480" to the trainer avatar path, so "a/b" gives "a/b/480"; returns "" rather than
	 * null when no path is set.
	 */
	public String getTrainerAvatarUrlHD() {
		if(TextUtils.isEmpty(mTrainerAvatar)) {
			return "";
		} else {
			return mTrainerAvatar + "/480";
		}		
	}
	
	/**
	 * Both the trainer ID and the trainer name must be non-empty; an ID alone counts as no
	 * trainer.
	 */
	public boolean hasTrainer() {
		return (!TextUtils.isEmpty(mTrainerID) && !TextUtils.isEmpty(mTrainerName));
	}

	/**
	 * Replaces the whole map; a null list leaves it empty.
	 */
	public void setMemberInfo(List<MemberInfo> arrData) {
		mMapMember.clear();
		if(arrData == null) {
			return;
		}
		for(MemberInfo mInfo: arrData) {
			mMapMember.put(mInfo.getID(), mInfo);
		}
	}
	
	public ArrayList<MemberInfo> getAllMember() {
		return new ArrayList<MemberInfo>(mMapMember.values());
	}
	
	/**
	 * Keeps members whose pinyin name contains the lowercased filter's letters in order, not
	 * necessarily next to each other. For filter "zs" and pinyin "zhangsan", 'z' is found at 0,
	 * which leaves "hangsan", and then 's' is found at 4, so it matches; "sz" does not match. An
	 * empty filter returns every member. The pinyin itself is not lowercased.
	 */
	public ArrayList<MemberInfo> getMemberByFilter(String strFilter, boolean bSortByPinyin) {
		ArrayList<MemberInfo> arrData = new ArrayList<MemberInfo>(mMapMember.values());
		ArrayList<MemberInfo> arrRet = new ArrayList<MemberInfo>();
		if(!TextUtils.isEmpty(strFilter)) {
			String s = strFilter.toLowerCase();
			for(MemberInfo mInfo : arrData) {
				boolean bMatch = true;
				String strComp = mInfo.getNamePY();
				for(int i=0 ; i<s.length() ; i++) {
					char c = s.charAt(i);
					int nIndex = strComp.indexOf(c);
					if(nIndex == -1) {
						bMatch = false;
						break;
					} else {
						if(nIndex+1 <= strComp.length()) {
							strComp = strComp.substring(nIndex+1);
						} else {
							strComp = "";
						}
					}
				}
				if(bMatch) {
					arrRet.add(mInfo);
				}
			}
		} else {
			arrRet = arrData;
		}
		// Without sorting, the order is the map's iteration order.
		if(bSortByPinyin){
			Collections.sort(arrRet, new PinyinComparator());
		}
		return arrRet;
	}
	
	public int getMemberCount() {
		return mMapMember.size();
	}
	
	public MemberInfo getMemberInfoByID(String strMemberID) {
		return mMapMember.get(strMemberID);
	}
	
	/**
	 * Returns null for a null object or a missing or empty "id". Sex defaults to 1, which isMale
	 * reads as not male. The user is VIP only when "isVip" equals 1.
	 */
	public static AccountInfo fromJSON(JSONObject jObj) {
		if(jObj == null){
			return null;
		}
		AccountInfo info = new AccountInfo();
		String strUUID = jObj.optString("id");
		if(TextUtils.isEmpty(strUUID)) {
			return null;
		}
		info.setID(strUUID);
		String strTicket = jObj.optString("ticket");
		if(!TextUtils.isEmpty(strTicket) && !JSONObject.NULL.equals(strTicket)) {
			info.setServerTicket(strTicket);
		}
		info.setBindMobile(Utils.optJSONString(jObj, "mobile"));
		info.setNickName(Utils.optJSONString(jObj, "name"));
		info.setSex(jObj.optInt("sex", 1));
		info.setBindEmail(Utils.optJSONString(jObj, "email"));
		info.setPathAvatar(Utils.optJSONString(jObj, "avatar"));
		info.setTrainerID(Utils.optJSONString(jObj, "id_trainer"));
		info.setTrainerName(Utils.optJSONString(jObj, "name_trainer"));
		info.setTrainerPhone(Utils.optJSONString(jObj, "mobile_trainer", ""));
		info.setTrainerAvatar(Utils.optJSONString(jObj, "avatar_trainer", ""));
		
		// Stores the club as JSON text, or "" when absent, for getClub to parse later.
		JSONObject objClub = jObj.optJSONObject("club");
		if(objClub != null){
			info.setClubInfo(objClub.toString());
		} else {
			info.setClubInfo("");
		}
		
		int nIsVIP = jObj.optInt("isVip", 0);
		if(nIsVIP == 1){
			info.setUserType(BaseUserInfo.TYPE_VIP);
		} else {
			info.setUserType(BaseUserInfo.TYPE_NORMAL);
		}
		return info;
	}

	@Override
	public boolean isAccount() {
		return true;
	}

	@Override
	public boolean isMember() {
		return false;
	}
	
}
