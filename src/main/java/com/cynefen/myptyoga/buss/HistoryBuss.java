/*
 * Fetches a user's history from the server: body-test listings, one body-test detail, plan
 * listings and training listings. Each method posts the user id plus either a begin/end range or a
 * record id, reads "code" and "result" from the JSON reply, and records the code with
 * setLastRetCode. The three listing methods share one shape: on code 200 with a result object they
 * return its "list" array as strings, and otherwise they return null after dealErrorResult or
 * dealException. The detail method returns the whole result object serialized back to a JSON
 * string.
 */
package com.cynefen.myptyoga.buss;

import android.util.Pair;

import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryBuss extends BaseBuss {
	
	
	/**
	 * On a 200 reply whose "list" is absent or not an array, this returns an empty list rather
	 * than null. Null is kept for failures, which separates "no records" from "request failed".
	 */
	public static ArrayList<String> searchBodyTestResult(
			String strUUID, String startTime, String endTime) {
		String strRet = "";
		ArrayList<String> list = null;
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			// The begin and end strings are passed through unchanged; their format is not checked
			// here.
			arrForm.add(Pair.create("uid", strUUID));
			arrForm.add(Pair.create("begin", startTime));
			arrForm.add(Pair.create("end", endTime));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/v2/getTestHistory", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200 && jResult != null) {
				list = new ArrayList<String>();
				
				JSONArray jArray = jResult.optJSONArray("list");
				if (jArray != null) {
					for(int i = 0; i < jArray.length(); i++) {
						list.add(jArray.getString(i));
					}
				}
			} else {
				dealErrorResult("searchBodyTestResult", nRetCode, jResult);
				list = null;
			}
		} catch (Exception ex) {
			dealException("searchBodyTestResult", strRet, ex);
			list = null;
		}
		
		return list;
	}
	
	/**
	 * Returns null on every failure path because sBodyTestInfo is only assigned in the success
	 * branch, so the else and catch blocks need no reset.
	 */
	public static String getBodyTestResultDetail(String strUUID, String strBodyTestID) {
		String strRet = "";
		String sBodyTestInfo = null;
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("uid", strUUID));
			arrForm.add(Pair.create("id", strBodyTestID));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/getTestDetail", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200 && jResult != null) {
				// Serializes the result object back to text, so the detail is returned as a JSON
				// string rather than a parsed object.
				sBodyTestInfo = jResult.toString();
			} else {
				dealErrorResult("getBodyTestResultDetail", nRetCode, jResult);
			}
		} catch (Exception ex) {
			dealException("getBodyTestResultDetail", strRet, ex);
		}
		
		return sBodyTestInfo;
	}
	
	/**
	 * Same flow as searchBodyTestResult against the plan-history endpoint, including an empty list
	 * when "list" is missing.
	 */
	public static ArrayList<String> searchPlanResult(String strUUID, String startTime, String endTime) {
		String strRet = "";
		ArrayList<String> list = null;
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("uid", strUUID));
			arrForm.add(Pair.create("begin", startTime));
			arrForm.add(Pair.create("end", endTime));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/getPlanHistory", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200 && jResult != null) {
				list = new ArrayList<String>();
				
				JSONArray jArray = jResult.optJSONArray("list");
				if (jArray != null) {
					for(int i = 0; i < jArray.length(); i++) {
						list.add(jArray.getString(i));
					}
				}
			} else {
				dealErrorResult("searchPlanResult", nRetCode, jResult);
				list = null;
			}
		} catch (Exception ex) {
			dealException("searchPlanResult", strRet, ex);
			list = null;
		}
		
		return list;
	}
	
	/**
	 * Same flow again against the execution-history endpoint, with the same empty-list and null
	 * rules.
	 */
	public static ArrayList<String> searchTrainingResult(String strUUID, String startTime, String endTime) {
		String strRet = "";
		ArrayList<String> list = null;
		
		try {
			ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
			arrForm.add(Pair.create("uid", strUUID));
			arrForm.add(Pair.create("begin", startTime));
			arrForm.add(Pair.create("end", endTime));
			
			Response response = getResponseForPost("http://api.fitclub.example:82/op/getExcuteHistory", arrForm, true);
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200 && jResult != null) {
				list = new ArrayList<String>();
				
				JSONArray jArray = jResult.optJSONArray("list");
				if (jArray != null) {
					for(int i = 0; i < jArray.length(); i++) {
						list.add(jArray.getString(i));
					}
				}
			} else {
				// Errors and exceptions here are reported under the "searchPlanResult" label, the
				// same one searchPlanResult uses.
				dealErrorResult("searchPlanResult", nRetCode, jResult);
				list = null;
			}
		} catch (Exception ex) {
			dealException("searchPlanResult", strRet, ex);
			list = null;
		}
		
		return list;
	}
}
