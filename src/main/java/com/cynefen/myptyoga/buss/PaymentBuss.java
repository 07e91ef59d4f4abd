/*
 * VIP payment calls to the server: getting the price, requesting payment parameters for a channel,
 * checking a charge's result and redeeming a free VIP code. Each posts the user id with its own
 * fields, records the reply code with setLastRetCode, and treats only code 200 as success.
 * checkResult and useFreeVIPCode parse the result object into an account with AccountInfo.fromJSON
 * and store it through AccountInfoMng, so a successful call refreshes the local account.
 */
package com.cynefen.myptyoga.buss;

import android.text.TextUtils;
import android.util.Pair;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.utils.MLog;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONObject;

public class PaymentBuss extends BaseBuss {

	/**
	 * Returns 0 on every failure path. The code recorded by setLastRetCode is what separates a
	 * failure from a returned amount of 0.
	 */
	public static int getVipPrice(String strUUID) {
		int nPrice = 0;
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();  
			arrForm.add(Pair.create("uid", strUUID));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/getVIPPrice", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			if(nRetCode == 200 && jResult != null) {
				// getInt throws when "amount" is missing or cannot be read as an int; the catch
				// then leaves nPrice at 0.
				nPrice = jResult.getInt("amount");
			} else {
				dealErrorResult("getVIPPrice", nRetCode, jResult);
			}
		} catch (Exception ex) {
			dealException("getVIPPrice", strRet, ex);
		}
		
		return nPrice;
	}
	
	
	/**
	 * True only when the code is 200 and the result parses into an account, which then replaces
	 * the stored one with replaceAccountInfo(aInfo, true).
	 */
	public static boolean checkResult(String strUUID, String strChargeId) {
		boolean fRet = true;
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();  
			arrForm.add(Pair.create("uid", strUUID));
			arrForm.add(Pair.create("chargeId", strChargeId));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/paymentResult", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200 && jResult != null) {
				AccountInfo aInfo = AccountInfo.fromJSON(jResult);
				if(aInfo != null) {
					AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
				} else {
					MLog.d(TAG, jResult.toString());
					setLastErrMsg(R.string.err_server_ret_parse);
					fRet = false;
				}
			} else {
				dealErrorResult("paymentResult", nRetCode, jResult);
				fRet = false;
			}
		} catch (Exception ex) {
			dealException("paymentResult", strRet, ex);
			fRet = false;
		}
		
		return fRet;
	}
	
	
	/**
	 * Returns the "result" field as a raw string rather than an object. With the null fallback, a
	 * missing field gives null, and TextUtils.isEmpty treats an empty string as missing too.
	 */
	public static String applyPayment(String strUUID, String strChannel) {
		String strParams = null;
		
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("uid", strUUID));
			arrForm.add(Pair.create("channel", strChannel));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/applyPayment", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			strParams = jObj.optString("result", null);
			if(nRetCode != 200 || TextUtils.isEmpty(strParams)) {
				// No result object is passed here, because this method reads "result" as a string.
				dealErrorResult("applyPayment", nRetCode, null);
				strParams = null;
			}
		} catch (Exception ex) {
			dealException("applyPayment", strRet, ex);
			strParams = null;
		}
		
		return strParams;
	}
	
	
	
	/**
	 * Same flow as checkResult, sending strCode under "code" and strVerify under "phrase". It
	 * returns false when the code is not 200 or the returned account cannot be parsed.
	 */
	public static boolean useFreeVIPCode(String strUUID, String strCode, String strVerify) {
		boolean fRet = true;
		String strRet = "";
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();  
			arrForm.add(Pair.create("uid", strUUID));
			arrForm.add(Pair.create("code", strCode));
			arrForm.add(Pair.create("phrase", strVerify));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/useFreeVIPCode", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200 && jResult != null) {
				AccountInfo aInfo = AccountInfo.fromJSON(jResult);
				if(aInfo != null) {
					AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
				} else {
					MLog.d(TAG, jResult.toString());
					setLastErrMsg(R.string.err_server_ret_parse);
					fRet = false;
				}
			} else {
				dealErrorResult("useFreeVIPCode", nRetCode, jResult);
				fRet = false;
			}
		} catch (Exception ex) {
			dealException("useFreeVIPCode", strRet, ex);
			fRet = false;
		}
		
		return fRet;
	}
	
	
	private static final String TAG = PaymentBuss.class.getSimpleName();
}
