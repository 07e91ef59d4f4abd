/*
 * Saves and reads the user's alarm settings through the shared BaseBuss post helper. Both methods
 * return the server's "result" field as raw text for the caller to interpret, or null on failure.
 */
package com.cynefen.myptyoga.buss;

import android.util.Pair;

import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlarmBuss extends BaseBuss
{
    /**
     * Posts the alarm time, the weekday string and the lead minutes, with nBeforeMin sent as its
     * decimal text. Returns null when the code isn't 200 or anything throws, with the last error
     * recorded.
     */
    public static String saveAlarm(String strTime, String strWeek, int nBeforeMin)
    {
        String strResult = null;
        String strRet = "";
        try
        {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("time", strTime));
            arrForm.add(Pair.create("weeks", strWeek));
            arrForm.add(Pair.create("minsbefore", String.valueOf(nBeforeMin)));

            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/saveAlarm", arrForm, true);
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);

            if (nRetCode == 200)
            {
                // optString turns a JSON object or array under "result" into its JSON text and a
                // missing field into "", so a 200 reply never yields null here.
                strResult = jObj.optString("result");
            }
            else
            {
                JSONObject jResult = jObj.optJSONObject("result");
                BaseBuss.dealErrorResult("saveAlarm", nRetCode, jResult);
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("saveAlarm", strRet, ex);
        }
        return strResult;
    }

    /**
     * Looks up the alarm stored for the given id, with the same envelope handling and
     * null-on-failure rule as saveAlarm.
     */
    public static String getAlarm(String strUUID)
    {
        String strResult = null;
        String strRet = "";
        try
        {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("uid", strUUID));

            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/getAlarm", arrForm, true);
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);

            if (nRetCode == 200)
            {
                strResult = jObj.optString("result");
            }
            else
            {
                JSONObject jResult = jObj.optJSONObject("result");
                BaseBuss.dealErrorResult("getAlarm", nRetCode, jResult);
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("getAlarm", strRet, ex);
        }
        return strResult;
    }
}
