/*
 * Club search, join and quit calls to the server, each a blocking POST whose JSON reply is read
 * for a "code" and a "result". The code is recorded with setLastRetCode, and only 200 counts as
 * success. Other codes go to dealErrorResult and thrown exceptions go to dealException, and the
 * method then returns null or false. Join and quit also rewrite the club field of the current
 * account from AccountInfoMng and store it back, so the local account follows the server's answer.
 */
package com.cynefen.myptyoga.buss;

import android.util.Pair;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.model.ClubInfo;
import com.cynefen.myptyoga.utils.MLog;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubBuss extends BaseBuss {
	
	/**
	 * Returns one ClubInfo per element of the "result" array, in server order; an empty array
	 * gives an empty list. Null means failure: a non-200 code, a body that is not JSON, or a 200
	 * reply without an array, where the length() call throws into the catch.
	 */
	public static ArrayList<ClubInfo> searchClub(String strFilter) {
		ArrayList<ClubInfo> arrRet = new ArrayList<ClubInfo>();
		// Declared outside the try so dealException receives whatever body was read before the
		// failure.
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("keyword", strFilter));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/searchClubInfo", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			// A missing or non-numeric code becomes 0 and so takes the error branch.
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			if(nRetCode == 200) {
				JSONArray jResult = jObj.optJSONArray("result");
				for(int i = 0; i < jResult.length(); i++) {
					JSONObject jItem = jResult.getJSONObject(i);
					ClubInfo cInfo = ClubInfo.fromJSON(jItem);
					arrRet.add(cInfo);
				}
			} else {
				JSONObject jResult = jObj.optJSONObject("result");
				dealErrorResult("searchClubInfo", nRetCode, jResult);
				arrRet = null;
			}
		} catch (Exception ex) {
			dealException("searchClubInfo", strRet, ex);
			arrRet = null;
		}
		
		return arrRet;
	}
	
	
	/**
	 * Success needs both code 200 and a "result" object. That object is stored as a JSON string in
	 * the current account's club field, and the account is written back with replaceAccountInfo.
	 * If no account is current, false is returned with the not-logged-in message even though the
	 * server already answered 200.
	 */
	public static boolean joinClub(String strClubID) {
		boolean fRet = true;
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("clubId", strClubID));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/joinClub", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			if(nRetCode == 200 && jResult != null) {
				AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
				if(aInfo != null) {
					aInfo.setClubInfo(jResult.toString());
					AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
				} else {
					setLastErrMsg(R.string.err_msg_account_not_login);
					MLog.e(TAG, "account not found");
					fRet = false;
				}
			} else {
				dealErrorResult("joinClub", nRetCode, jResult);
				fRet = false;
			}
		} catch (Exception ex) {
			dealException("joinClub", strRet, ex);
			fRet = false;
		}
		
		return fRet;
	}
	
	
	/**
	 * Sends no form fields. On 200 it clears the club field, so unlike joinClub it does not need a
	 * result object; the result object is only handed to dealErrorResult on failure.
	 */
	public static boolean quitClub() {
		boolean fRet = true;
		String strRet = "";
		
		try {
			Response response = getResponseForPost("http://api.fitclub.example:82/op/quitClub", null, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			if(nRetCode == 200) {
				AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
				if(aInfo != null) {
					aInfo.setClubInfo("");
					AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
				} else {
					setLastErrMsg(R.string.err_msg_account_not_login);
					MLog.e(TAG, "account not found");
					fRet = false;
				}
			} else {
				dealErrorResult("quitClub", nRetCode, jResult);
				fRet = false;
			}
		} catch (Exception ex) {
			dealException("quitClub", strRet, ex);
			fRet = false;
		}
		
		return fRet;
	}
	
	
	private static final String TAG = ClubBuss.class.getSimpleName();
}
