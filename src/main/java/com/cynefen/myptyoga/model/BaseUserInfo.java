/*
 * Shared profile fields for accounts and members, with the avatar URL builders and the club
 * lookup. Subclasses only decide what isAccount and isMember return.
 */
package com.cynefen.myptyoga.model;

import android.text.TextUtils;

public abstract class BaseUserInfo {

	/**
	 * Only 0 means male, so isMale is false for every other value, including the default of 1 that
	 * AccountInfo.fromJSON uses.
	 */
	public static final int MALE = 0;
	
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_VIP = 1;
	protected int mUserType;
	
	protected String mID;
	protected String mNickName;
	protected int mSex;
	protected String mPathAvatar;
	
	protected String mBindMobile;
	protected String mBindEmail;
	
	public abstract boolean isAccount();
	
	public abstract boolean isMember();
	
	public String getID() {
		return mID;
	}

	public void setID(String strUUID) {
		this.mID = strUUID;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		this.mNickName = nickName;
	}

	public int getSex() {
		return mSex;
	}

	public void setSex(int sex) {
		this.mSex = sex;
	}
	
	public int getUserType() {
		return mUserType;
	}

	public void setUserType(int nUserType) {
		this.mUserType = nUserType;
	}

	public String getPathAvatar() {
		return mPathAvatar;
	}
	
	public void setPathAvatar(String avatarPath) {
		mPathAvatar = avatarPath;
	}
	
	public boolean hasAvatar() {
		return !TextUtils.isEmpty(mPathAvatar);
	}
	
	/**
	 * Appends "/128" to the avatar path, so "a/b" gives "a/b/128"; returns "" when no path is set.
	 * getAvatarUrlHD works the same way with "/480".
	 */
	public String getAvatarUrlSmall() {
		if(TextUtils.isEmpty(mPathAvatar)) {
			return "";
		} else {
			return mPathAvatar + "/128";
		}
		
	}
	
	public String getAvatarUrlHD() {
		if(TextUtils.isEmpty(mPathAvatar)) {
			return "";
		} else {
			return mPathAvatar + "/480";
		}		
	}

	public String getBindMobile() {
		return mBindMobile;
	}

	public void setBindMobile(String mBindMobile) {
		this.mBindMobile = mBindMobile;
	}

	public String getBindEmail() {
		return mBindEmail;
	}

	public void setBindEmail(String mBindEmail) {
		this.mBindEmail = mBindEmail;
	}

	public boolean isMale() {
		return mSex == BaseUserInfo.MALE;
	}
	
	public boolean isVip() {
		return mUserType == BaseUserInfo.TYPE_VIP;
	}
	
	/**
	 * Raw club JSON text; getClub parses it again on every call and keeps no parsed copy.
	 */
	protected String mClubInfo;
	
	public String getClubInfo() {
		return mClubInfo;
	}

	public void setClubInfo(String mClubInfo) {
		this.mClubInfo = mClubInfo;
	}
	
	public ClubInfo getClub() {
		return ClubInfo.fromJSON(mClubInfo);
	}
	
}
