/*
 * Caches the last logged-in account, with its member list attached, from the system database
 * behind one lazily created shared instance. Writes mark the cache stale so the next read reloads
 * it. Boolean settings are stored per account ID as "1" or "0" strings.
 */
package com.cynefen.myptyoga.manager;

import com.cynefen.myptyoga.db.SysDBHelper;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.model.MemberInfo;

import java.util.ArrayList;

public class AccountInfoMng {

	private static AccountInfoMng mInstance = null;

	public static AccountInfoMng getInstance() {
		if (mInstance == null) {
			mInstance = new AccountInfoMng();
		}
		return mInstance;
	}

	private AccountInfo mCurrAccountInfo;
	/**
	 * Set by writes so that the next read of the current account goes back to the database.
	 */
	private boolean mAccountDataNeedReload = false;

	public void setAccountDataNeedRefresh() {
		mAccountDataNeedReload = true;
	}

	private void refreshAccountDataIfNeed() {
		if (mCurrAccountInfo == null || mAccountDataNeedReload) {
			loadLastLoginedAccountInfoFromDB();
		}
		// Cleared after every check, so one reload serves all reads until another write marks the
		// data stale.
		mAccountDataNeedReload = false;
	}

	public void clearAccount() {
		// Only drops the cache, so the next getCurrAccountInfo reloads the last logged-in user
		// from the database.
		mCurrAccountInfo = null;
	}

	public AccountInfo getCurrAccountInfo() {
		refreshAccountDataIfNeed();
		return mCurrAccountInfo;
	}

	public AccountInfo loadLastLoginedAccountInfoFromDB() {
		// Null when no logged-in user is found, and in that case no member list is attached.
		mCurrAccountInfo = SysDBHelper.getInstance().getLastLoginedUser();
		if (mCurrAccountInfo != null) {
			ArrayList<MemberInfo> arrMember = SysDBHelper.getInstance()
					.getMemberInfoLst();
			mCurrAccountInfo.setMemberInfo(arrMember);
		}
		return mCurrAccountInfo;
	}

	public AccountInfo getLastLogoutUser() {
		return SysDBHelper.getInstance().getLastLogoutUser();
	}

	public void replaceAccountInfo(AccountInfo aInfo, boolean bLogined) {
		SysDBHelper.getInstance().replaceAccountInfo(aInfo, bLogined);
		setAccountDataNeedRefresh();
	}

	public String lastUserName;

	public void setBooleanSettingKey(String strKey, boolean bValue) {
		AccountInfo aInfo = getCurrAccountInfo();
		if (aInfo != null) {
			SysDBHelper.getInstance().replaceAccountSetting(aInfo.getID(),
					strKey, bValue ? "1" : "0");
		}
	}

	public boolean getBooleanSettingKey(String strKey, boolean bDefaultValue) {
		boolean bResult = bDefaultValue;
		AccountInfo aInfo = getCurrAccountInfo();
		if (aInfo != null) {
			String strValue = SysDBHelper.getInstance().getSettingStringValue(
					aInfo.getID(), strKey);
			// Any other stored value, including none, keeps the caller's default, as does having
			// no current account.
			if("1".equals(strValue)){
				bResult = true;
			}else if("0".equals(strValue)){
				bResult = false;
			}
		}
		return bResult;
	}
}
