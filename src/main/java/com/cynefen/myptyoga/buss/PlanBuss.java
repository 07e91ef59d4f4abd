/*
 * Posts form-encoded requests to plan-related endpoints and turns each JSON reply into a boolean
 * or string result. Every method builds a list of name/value pairs, sends it with
 * getResponseForPost from BaseBuss, reads the body as text, parses it and stores the "code" field
 * through setLastRetCode before branching. On code 200 the "result" payload is either returned as
 * a string or passed to the TrainingMng singleton's parsePlanInfoFromJSON. Other codes go to
 * dealErrorResult with the "result" object. Any exception goes to dealException with whatever body
 * text was read. Callers see failure as false or null and can rely on the stored code.
 */
package com.cynefen.myptyoga.buss;

import android.text.TextUtils;
import android.util.Pair;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.TrainingMng;
import com.cynefen.myptyoga.utils.MLog;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and shares only TAG here plus the last code and
 * message kept through BaseBuss setters.
 */
public class PlanBuss extends BaseBuss {
    private static final String TAG = PlanBuss.class.getSimpleName();

    /**
     * Returns whatever parsePlanInfoFromJSON returns for this uid's plans, so false covers a
     * non-200 code, an exception and a payload that would not parse.
     */
    public static boolean getPlanList(String strUUID) {
        boolean ret = false;
        // Starts empty so that dealException receives "" rather than null when the request or body
        // read throws before strRet is assigned.
        String strRet = "";

        try {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("uid", strUUID));
            Response response = getResponseForPost("http://service.fitness-app.example:82/op/getPlanList", arrForm, true);

            strRet = response.body().string();

            JSONObject jObj = new JSONObject(strRet);
            // optInt falls back to 0 when "code" is missing or not numeric, so such a reply can
            // never match 200 and takes the error branch.
            int nRetCode = jObj.optInt("code", 0);
            setLastRetCode(nRetCode);

            if (nRetCode == 200) {
                String strResult = jObj.optString("result");

                ret = TrainingMng.getInstance().parsePlanInfoFromJSON(strResult);
            } else {
                // On error the payload is read as an object; if "result" is absent or not an
                // object, jResult is null and dealErrorResult gets null.
                JSONObject jResult = jObj.optJSONObject("result");

                dealErrorResult("getPlanList", nRetCode, jResult);
            }


        } catch (Exception ex) {
            dealException("getPlanList", strRet, ex);
        }

        return ret;
    }

    /**
     * Returns the raw "result" text for the given uid, or null when the code is not 200 or an
     * exception occurs; the caller parses it.
     */
    public static String getActionData(String strUUID) {
        String strRes = null;
        String strRet = "";

        try {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("uid", strUUID));
            Response response = getResponseForPost("http://service.fitness-app.example:82/op/getActionData", arrForm, true);

            strRet = response.body().string();

            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            setLastRetCode(nRetCode);

            if (nRetCode == 200) {
                // optString yields "" when "result" is missing, so a 200 reply without a payload
                // returns an empty string rather than null.
                strRes = jObj.optString("result");
            } else {
                JSONObject jResult = jObj.optJSONObject("result");

                dealErrorResult("getActionData", nRetCode, jResult);
            }
        } catch (Exception ex) {
            dealException("getActionData", strRet, ex);
        }

        return strRes;
    }

    /**
     * Same flow as getActionData, but the request is keyed by the "gid" form field instead of a
     * uid.
     */
    public static String getActionDataForCate(String strCateID) {
        String strRes = null;
        String strRet = "";

        try {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("gid", strCateID));
            Response response = getResponseForPost("http://service.fitness-app.example:82/op/getGroupActionData", arrForm, true);

            strRet = response.body().string();

            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            setLastRetCode(nRetCode);

            if (nRetCode == 200) {
                strRes = jObj.optString("result");
            } else {
                JSONObject jResult = jObj.optJSONObject("result");

                dealErrorResult("getActionDataForCate", nRetCode, jResult);
            }

        } catch (Exception ex) {
            dealException("getActionDataForCate", strRet, ex);
        }

        return strRes;
    }

    /**
     * ret starts true and is cleared only by a non-200 code or an exception, so a 200 reply whose
     * plans fail to parse still returns true after logging.
     */
    public static boolean newPlan(String strUUID, String strJSON) {
        boolean ret = true;
        String strRet = "";

        try {

            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("uid", strUUID));
            arrForm.add(Pair.create("data", strJSON));

            Response response = getResponseForPost("http://service.fitness-app.example:82/op/newPlan", arrForm, true);
            strRet = response.body().string();

            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            setLastRetCode(nRetCode);

            if (nRetCode == 200) {
                String strResult = jObj.optString("result");

                if (!TrainingMng.getInstance().parsePlanInfoFromJSON(strResult)) {
                    MLog.e(TAG, "newPlan: ret data can't be parse : " + strResult);
                }
            } else {
                JSONObject jResult = jObj.optJSONObject("result");

                dealErrorResult("newPlan", nRetCode, jResult);
                ret = false;
            }

        } catch (Exception ex) {
            dealException("newPlan", strRet, ex);
            ret = false;
        }

        return ret;
    }

    /**
     * On success the reply's "result" is fed to the same plan parser as newPlan, so plan data held
     * by TrainingMng is rebuilt from the server's answer rather than edited locally.
     */
    public static boolean deletePlan(String strPlanID) {
        boolean ret = true;
        String strRet = "";

        try {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("planId", strPlanID));

            Response response = getResponseForPost("http://service.fitness-app.example:82/op/deletePlan", arrForm, true);
            strRet = response.body().string();

            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            setLastRetCode(nRetCode);

            if (nRetCode == 200) {
                String strResult = jObj.optString("result");
                if (!TrainingMng.getInstance().parsePlanInfoFromJSON(strResult)) {
                    MLog.e(TAG, "deletePlan: ret data can't be parse : " + strResult);
                }
            } else {
                JSONObject jResult = jObj.optJSONObject("result");

                dealErrorResult("deletePlan", nRetCode, jResult);
                ret = false;
            }

        } catch (Exception ex) {
            dealException("deletePlan", strRet, ex);
            ret = false;
        }

        return ret;
    }

    /**
     * Returns the plan detail JSON text or null; an empty "result" on a 200 reply also yields
     * null, but only logs, leaving the stored code at 200 with no error handling.
     */
    public static String getPlanDetail(String strPlanID) {
        String strRes = null;
        String strRet = "";

        try {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("planId", strPlanID));

            Response response = getResponseForPost("http://service.fitness-app.example:82/op/getPlanDetail", arrForm, true);
            strRet = response.body().string();

            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            setLastRetCode(nRetCode);

            if (nRetCode == 200) {
                String strRetJSON = jObj.optString("result");
                // isEmpty treats both null and "" as empty; optString never returns null here, so
                // this catches a missing or blank payload.
                if (TextUtils.isEmpty(strRetJSON)) {
                    MLog.e(TAG, "getPlanDetail: ret data can't be parse : " + strRetJSON);
                } else {
                    strRes = strRetJSON;
                }

            } else {
                JSONObject jResult = jObj.optJSONObject("result");
                dealErrorResult("getPlanDetail", nRetCode, jResult);
            }

        } catch (Exception ex) {
            dealException("getPlanDetail", strRet, ex);
        }

        return strRes;
    }

    /**
     * Follows the newPlan pattern: true unless the code is not 200 or something throws, with parse
     * failures only logged.
     */
    public static boolean createAutoPlan(String strUUID) {
        boolean ret = true;
        String strRet = "";

        try {

            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("uid", strUUID));

            Response response = getResponseForPost("http://service.fitness-app.example:82/op/createAutoPlans", arrForm, true);
            strRet = response.body().string();

            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            setLastRetCode(nRetCode);

            if (nRetCode == 200) {
                String strResult = jObj.optString("result");
                if (!TrainingMng.getInstance().parsePlanInfoFromJSON(strResult)) {
                    MLog.e(TAG, "createAutoPlan: ret data can't be parse : " + strResult);
                }
            } else {
                JSONObject jResult = jObj.optJSONObject("result");

                dealErrorResult("createAutoPlan", nRetCode, jResult);
                ret = false;
            }

        } catch (Exception ex) {
            dealException("createAutoPlan", strRet, ex);
            ret = false;
        }

        return ret;
    }

    /**
     * Sends the uid and a JSON string, expects "result" to be an object holding "plans" and
     * "sharelnk", stores the plans and returns the "sharelnk" value.
     */
    public static String postExecuteResult(String strUUID, String strJSON) {
        String strRes = null;
        String strRet = "";

        try {

            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("uid", strUUID));
            arrForm.add(Pair.create("data", strJSON));

            Response response = getResponseForPost("http://service.fitness-app.example:82/op/v2/postExcuteResult", arrForm, true);
            strRet = response.body().string();

            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            setLastRetCode(nRetCode);

            if (nRetCode == 200) {
                JSONObject jResult = jObj.optJSONObject("result");

                // A 200 reply whose "result" is not an object gets a parse error message but no
                // dealErrorResult call, and the method returns null while the stored code remains
                // 200.
                if (jResult == null) {
                    setLastErrMsg(R.string.err_server_ret_parse);
                } else {
                    String strResult = jResult.optString("plans");

                    if (!TrainingMng.getInstance().parsePlanInfoFromJSON(strResult)) {
                        MLog.e(TAG, "postExecuteResult: ret data can't be parse : " + strResult);
                    }

                    // optString gives "" when "sharelnk" is absent, so a non-null empty return
                    // means the post succeeded without a link, while null means it failed.
                    strRes = jResult.optString("sharelnk");
                }
            } else {
                JSONObject jResult = jObj.optJSONObject("result");

                dealErrorResult("postExecuteResult", nRetCode, jResult);
            }

        } catch (Exception ex) {
            dealException("postExecuteResult", strRet, ex);
        }

        return strRes;
    }
}
