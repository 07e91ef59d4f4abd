/*
 * Login, phoneActivate, registration and password-reset calls to the server. Each first calls the
 * inherited checkNetWork and returns false or null at once if it fails. These requests pass false
 * as the third argument of getResponseForPost, where the club, history and payment calls pass
 * true. Only login has side effects beyond its return value. It stores the returned account,
 * initializes GlobalMng for that account ID, and once past the network check posts a "login"
 * ActionEvent on the EventBus for every outcome, attaching an error message when it fails.
 */
package com.cynefen.myptyoga.buss;

import android.util.Pair;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.utils.MLog;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoginAndRegistBuss extends BaseBuss {
	
	/**
	 * Returns the parsed account on code 200, or null otherwise. On success the account is stored
	 * with AccountInfoMng and GlobalMng is initialized with its ID before the success event is
	 * posted, so both steps are done before the event goes out.
	 */
	public static AccountInfo login(String strUserName, String strPwd, String strIMEI) {
		AccountInfo aInfo = null;
		
		if(!checkNetWork())
			return aInfo;
		
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("mobile", strUserName));
			arrForm.add(Pair.create("pass", strPwd));
			arrForm.add(Pair.create("imei", strIMEI));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/login", arrForm, false);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200) {
				aInfo = AccountInfo.fromJSON(jResult);
				if(aInfo != null) {
					AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
					GlobalMng.getInstance().initForAccountLogin(aInfo.getID());
					EventBus.getDefault().post(new GEvent.ActionEvent("login", 0));
				} else {
					// A 200 reply that AccountInfo.fromJSON cannot turn into an account is logged
					// and reported as a parse error. If "result" is absent, jResult.toString()
					// throws instead, and the catch posts the failure event.
					MLog.d(TAG, jResult.toString());
					setLastErrMsg(R.string.err_server_ret_parse);
					// The three-argument ActionEvent carries the error message; the two-argument
					// form posted on success carries none.
					EventBus.getDefault().post(new GEvent.ActionEvent("login", 0, getLastErrMsg()));
				}
			} else {
				dealErrorResult("login", nRetCode, jResult);
				EventBus.getDefault().post(new GEvent.ActionEvent("login", 0, getLastErrMsg()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			dealException("login", strRet, ex);
			// Posted after dealException so that getLastErrMsg returns whatever message that call
			// left.
			EventBus.getDefault().post(new GEvent.ActionEvent("login", 0, getLastErrMsg()));
			aInfo = null;
		}
		
		return aInfo;
	}
	
	
	/**
	 * Returns true only on code 200. The result object is only passed to dealErrorResult on
	 * failure.
	 */
	public static boolean phoneActivate(String strMobile) {
		boolean fRet = false;
		
		if(!checkNetWork())
			return fRet;
		
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("mobile", strMobile));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/phoneActivate", arrForm, false);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200) {
				fRet = true;
			} else {
				dealErrorResult("phoneActivate", nRetCode, jResult);
			}
		} catch (Exception ex) {
			dealException("phoneActivate", strRet, ex);
		}
		
		return fRet;
	}
	
	
	/**
	 * nSex is sent as its decimal string and every other field goes as given. Success depends on
	 * the code alone, and the result object is not read on 200.
	 */
	public static boolean registAccount(String strMobile, String strVerify, String strPwd, String strNickName, int nSex, String strEmail, String strAvatarUrl,
			String strIMEI, String strCity) {
		boolean fRet = true;
		
		if(!checkNetWork())
			return false;
		
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("mobile", strMobile));
			arrForm.add(Pair.create("vcode", strVerify));
			arrForm.add(Pair.create("pass", strPwd));
			arrForm.add(Pair.create("name", strNickName));
			arrForm.add(Pair.create("sex", String.valueOf(nSex)));
			arrForm.add(Pair.create("email", strEmail));
			arrForm.add(Pair.create("avatar", strAvatarUrl));
			arrForm.add(Pair.create("imei", strIMEI));
			arrForm.add(Pair.create("city", strCity));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/regist", arrForm, false);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200) {
				fRet = true;
			} else {
				dealErrorResult("regist", nRetCode, jResult);
				fRet = false;
			}
		} catch (Exception ex) {
			dealException("regist", strRet, ex);
			fRet = false;
		}
		
		return fRet;
	}
	
	/**
	 * Sends strNewPwd under "newPass" with strVCode under "vcode", and returns true only on code
	 * 200.
	 */
	public static boolean forgetPwd(String strMobile, String strVCode, String strNewPwd) {
		boolean fRet = false;
		
		if(!checkNetWork())
			return fRet;
		
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("mobile", strMobile));
			arrForm.add(Pair.create("newPass", strNewPwd));
			arrForm.add(Pair.create("vcode", strVCode));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/forgetPwd", arrForm, false);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200) {
				fRet = true;
			} else {
				dealErrorResult("forgetPwd", nRetCode, jResult);
			}
		} catch (Exception ex) {
			dealException("forgetPwd", strRet, ex);
		}
		
		return fRet;
	}
	
	
	private static final String TAG = LoginAndRegistBuss.class.getSimpleName();
}
