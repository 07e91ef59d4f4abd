/*
 * Wraps the account-related server calls. Each public static method builds an optional form, posts
 * it through BaseBuss.getResponseForPost and parses the JSON envelope. When the envelope's "code"
 * is 200, the method copies the change into the current AccountInfo held by AccountInfoMng, or
 * into the member table in SysDBHelper. Every path first stores the reply code in BaseBuss's
 * shared last-result state, and failures go through dealErrorResult or dealException, so callers
 * can read getLastRetCode and getLastErrMsg after a false or null return. Requests run through
 * OkHttp's execute, so each call blocks its calling thread until the reply arrives.
 */
package com.cynefen.myptyoga.buss;

import android.text.TextUtils;
import android.util.Pair;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.db.SysDBHelper;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.model.MemberInfo;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountInfoBuss extends BaseBuss
{
    private static final String TAG = AccountInfoBuss.class.getSimpleName();

    /**
     * Fetches the signed-in user's profile and replaces the locally stored account with the parsed
     * one. Returns false when the code isn't 200, when AccountInfo.fromJSON yields null (the
     * message is then set to the parse-error string), or when any step throws.
     */
    public static boolean getMyInfo()
    {
        boolean bSuccess = true;
        String strRet = "";
        try
        {
            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/getMyInfo", null, true);
            // The body is read into strRet before parsing so that, if the JSON is malformed,
            // dealException can log the raw reply text.
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            // A reply without a "code" field yields 0, which fails the 200 check and is reported
            // through dealErrorResult like any server error.
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            JSONObject jResult = jObj.optJSONObject("result");
            if (nRetCode == 200)
            {
                AccountInfo aInfo = AccountInfo.fromJSON(jResult);
                if (aInfo != null)
                {
                    AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
                }
                else
                {
                    MLog.d(TAG, jResult.toString());
                    BaseBuss.setLastErrMsg(R.string.err_server_ret_parse);
                    bSuccess = false;
                }
            }
            else
            {
                BaseBuss.dealErrorResult("getMyInfo", nRetCode, jResult);
                bSuccess = false;
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("getMyInfo", strRet, ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * Sends all four profile fields in one form; null or empty strings go out as empty values
     * because getResponseForPost passes each value through excludeNullString. Returns true on code
     * 200 even when no account is cached locally, in which case nothing local changes.
     */
    public static boolean modAccountInfo(String strNickName, int nSex, String strEmail, String strAvatar)
    {
        boolean bSuccess = true;
        String strRet = "";
        try
        {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("name", strNickName));
            arrForm.add(Pair.create("sex", String.valueOf(nSex)));
            arrForm.add(Pair.create("email", strEmail));
            arrForm.add(Pair.create("avatar", strAvatar));

            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/modifyMyInfo", arrForm, true);
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            JSONObject jResult = jObj.optJSONObject("result");
            if (nRetCode == 200)
            {
                //修改成功，同步本地个人信息
                AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
                if (aInfo != null)
                {
                    // Local fields are overwritten only with non-empty inputs, while sex is always
                    // copied. For example, calling with name "", sex 1 and avatar "p.jpg" keeps
                    // the cached nickname, sets sex to 1 and replaces the avatar path.
                    if (!TextUtils.isEmpty(strNickName))
                    {
                        aInfo.setNickName(strNickName);
                    }
                    aInfo.setSex(nSex);
                    if (!TextUtils.isEmpty(strEmail))
                    {
                        aInfo.setBindEmail(strEmail);
                    }
                    if (!TextUtils.isEmpty(strAvatar))
                    {
                        aInfo.setPathAvatar(strAvatar);
                    }
                    AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
                }
            }
            else
            {
                BaseBuss.dealErrorResult("modifyInfo", nRetCode, jResult);
                bSuccess = false;
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("modifyInfo", strRet, ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * Downloads the full member list, rebuilds the local member table from it and returns the
     * members that were stored. Returns null, with the last error set, on a non-200 code, a
     * missing local account or any exception, and an empty list when the server array is empty.
     */
    public static ArrayList<MemberInfo> getAllMember()
    {
        String strRet = "";
        ArrayList<MemberInfo> list = null;
        try
        {
            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/getMemberLst", null, true);
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            if (nRetCode == 200)
            {
                // If "result" is absent or not an array, jResult is null and the length() call
                // below throws, which the catch turns into a null return.
                JSONArray jResult = jObj.optJSONArray("result");
                list = new ArrayList<MemberInfo>();
                AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
                if (aInfo != null)
                {
                    // The table is cleared before inserting, so after a successful call it holds
                    // exactly the members parsed from this reply; an exception midway leaves it
                    // only partly refilled.
                    SysDBHelper.getInstance().deleteAllMemberInfo();
                    for (int i = 0; i < jResult.length(); ++i)
                    {
                        JSONObject jItem = jResult.getJSONObject(i);
                        MemberInfo mInfo = MemberInfo.fromJSON(jItem);
                        if (mInfo != null)
                        {
                            // Only entries that both parse and are written by SysDBHelper enter
                            // the returned list, so the list matches what was persisted.
                            if (SysDBHelper.getInstance().replaceMemberInfo(mInfo))
                            {
                                list.add(mInfo);
                            }
                        }
                    }
                    // Marks account data for refresh through AccountInfoMng once the member table
                    // has been rewritten.
                    AccountInfoMng.getInstance().setAccountDataNeedRefresh();
                }
                else
                {
                    BaseBuss.setLastErrMsg(R.string.err_msg_account_not_login);
                    MLog.e(TAG, "account not found");
                    return null;
                }
            }
            else
            {
                JSONObject jResult = jObj.optJSONObject("result");
                BaseBuss.dealErrorResult("getAllMember", nRetCode, jResult);
                return null;
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("getAllMember", strRet, ex);
            return null;
        }
        return list;
    }

    /**
     * Links a trainer by phone number. The server replies with the trainer's id, name and avatar,
     * which are copied into the cached account together with the phone number as passed in, not
     * one taken from the reply.
     */
    public static boolean addTrainer(String strPhoneNum)
    {
        boolean bSuccess = true;
        String strRet = "";
        try
        {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("mobileTrainer", strPhoneNum));

            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/addTrainer", arrForm, true);
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            JSONObject jResult = jObj.optJSONObject("result");
            // A 200 reply without a "result" object is treated as an error, so dealErrorResult
            // records its "node result not found" message with that code.
            if (nRetCode == 200 && jResult != null)
            {
                AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
                if (aInfo != null)
                {
                    String strTrainerID = Utils.optJSONString(jResult, "id");
                    String strTrainerName = Utils.optJSONString(jResult, "name");
                    String strTrainerAvatar = Utils.optJSONString(jResult, "avatar");
                    // Id and name are required; the avatar may be empty. Missing either required
                    // value sets the parse-error message and returns false without touching the
                    // cached account.
                    if (!TextUtils.isEmpty(strTrainerID) && !TextUtils.isEmpty(strTrainerName))
                    {
                        aInfo.setTrainerID(strTrainerID);
                        aInfo.setTrainerName(strTrainerName);
                        aInfo.setTrainerAvatar(strTrainerAvatar);
                        aInfo.setTrainerPhone(strPhoneNum);
                        AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
                    }
                    else
                    {
                        MLog.e(TAG, "no trainer id or trainer name found in result");
                        BaseBuss.setLastErrMsg(R.string.err_server_ret_parse);
                        return false;
                    }

                }
                else
                {
                    BaseBuss.setLastErrMsg(R.string.err_msg_account_not_login);
                    MLog.e(TAG, "account not found");
                    return false;
                }
            }
            else
            {
                BaseBuss.dealErrorResult("addTrainer", nRetCode, jResult);
                bSuccess = false;
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("addTrainer", strRet, ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * Unlinks the trainer on the server and, on success, blanks all four trainer fields locally
     * with empty strings rather than null.
     */
    public static boolean delTrainer()
    {
        boolean bSuccess = true;
        String strRet = "";
        try
        {
            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/delTrainer", null, true);
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            JSONObject jResult = jObj.optJSONObject("result");

            if (nRetCode == 200)
            {
                AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
                if (aInfo != null)
                {
                    aInfo.setTrainerID("");
                    aInfo.setTrainerName("");
                    aInfo.setTrainerAvatar("");
                    aInfo.setTrainerPhone("");
                    AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
                }
                else
                {
                    BaseBuss.setLastErrMsg(R.string.err_msg_account_not_login);
                    MLog.e(TAG, "account not found");
                    bSuccess = false;
                }
            }
            else
            {
                BaseBuss.dealErrorResult("delTrainer", nRetCode, jResult);
                bSuccess = false;
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("delTrainer", strRet, ex);
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * Changes the password without touching any local state. Unlike the methods above, it checks
     * connectivity first: with no network it returns false at once, leaving code 1 and the
     * no-network message from checkNetWork.
     */
    public static boolean changePwd(String strOldPwd, String strNewPwd)
    {
        boolean bSuccess = false;
        if (!BaseBuss.checkNetWork())
        {
            return bSuccess;
        }

        String strRet = "";
        try
        {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("oldPass", strOldPwd));
            arrForm.add(Pair.create("newPass", strNewPwd));

            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/changePwd", arrForm, true);
            strRet = response.body().string();

            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            JSONObject jResult = jObj.optJSONObject("result");

            if (nRetCode == 200)
            {
                bSuccess = true;
            }
            else
            {
                BaseBuss.dealErrorResult("changePwd", nRetCode, jResult);
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("changePwd", strRet, ex);
        }
        return bSuccess;
    }
    
    /**
     * Rebinds the account to a new mobile number, backed by the old password and a verification
     * code. Returns true only when the server accepts and a cached account exists to receive the
     * new number.
     */
    public static boolean bindNewPhone(String strOldPwd, String strVCode, String strMobile)
    {
        boolean bSuccess = false;
        if (!BaseBuss.checkNetWork())
        {
            return bSuccess;
        }

        String strRet = "";
        try
        {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("oldPass", strOldPwd));
            arrForm.add(Pair.create("newMobile", strMobile));
            arrForm.add(Pair.create("vcode", strVCode));

            // This call passes false, so getRequest adds neither the ticket nor the IMEI header.
            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/bindNewPhoneNum", arrForm, false);
            strRet = response.body().string();

            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            JSONObject jResult = jObj.optJSONObject("result");

            if (nRetCode == 200)
            {
                AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
                if (aInfo != null)
                {
                    aInfo.setBindMobile(strMobile);
                    AccountInfoMng.getInstance().replaceAccountInfo(aInfo, true);
                    bSuccess = true;
                }
                else
                {
                    BaseBuss.setLastErrMsg(R.string.err_msg_account_not_login);
                    MLog.e(TAG, "account not found");
                }
            }
            else
            {
                BaseBuss.dealErrorResult("bindNewPhone", nRetCode, jResult);
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("bindNewPhone", strRet, ex);
        }
        return bSuccess;
    }
}
