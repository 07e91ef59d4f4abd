/*
 * Handles the body-test exchange with the server. getBodyTestInfo hands the raw test definition to
 * BodyTestMng for parsing, and postBodyTestResult submits measurements and returns the scored
 * record as a BodyTestResult. postBodyTestComment attaches the user's and trainer's remarks to
 * that record by its id, stores the returned share link in BodyTestMng and reports whether
 * automatic plans already exist. All three follow BaseBuss's envelope handling and leave the
 * outcome in its last-code and last-message state.
 */
package com.cynefen.myptyoga.buss;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.utils.Utils;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONObject;

public class BodyTestBuss extends BaseBuss
{
    /**
     * Carries one scored test between components as a Parcelable. writeToParcel and the Parcel
     * constructor must list the five fields in the same order and with matching types, or
     * unparcelled objects get shifted values.
     */
    public static class BodyTestResult implements Parcelable
    {
        public String id;
        public String mid;
        public long time;
        public int score;
        public String comment;

        public static final Parcelable.Creator<BodyTestResult> CREATOR = new Parcelable.Creator<BodyTestResult>()
        {
            @Override
            public BodyTestResult createFromParcel(Parcel source)
            {
                return new BodyTestResult(source);
            }

            @Override
            public BodyTestResult[] newArray(int size)
            {
                return new BodyTestResult[size];
            }
        };

        public BodyTestResult()
        {
            super();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(id);
            dest.writeString(mid);
            dest.writeLong(time);
            dest.writeInt(score);
            dest.writeString(comment);
        }

        public BodyTestResult(Parcel source)
        {
            id = source.readString();
            mid = source.readString();
            time = source.readLong();
            score = source.readInt();
            comment = source.readString();
        }
    }

    /**
     * Return values of postBodyTestComment: failure, success, or success with automatic plans
     * already present on the server.
     */
    public static final int RET_BODY_TEST_COMMENT_FAIL = -1;
    public static final int RET_BODY_TEST_COMMENT_SUCCESS = 1;
    public static final int RET_BODY_TEST_COMMENT_AUTO_PLAN_EXIST = 2;


    /**
     * Returns what BodyTestMng's parser returns, so a 200 reply can still yield false. A missing
     * "result" reaches the parser as "" because optString falls back to an empty string.
     */
    public static boolean getBodyTestInfo()
    {
        boolean bSuccess = false;
        String strRet = "";
        try
        {
            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/getTestInfo", null, true);
            strRet = response.body().string();

            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);

            if (nRetCode == 200)
            {
                String strResult = jObj.optString("result");
                bSuccess = BodyTestMng.getInstance().parseBodyTestInfoFromJSON(strResult);
            }
            else
            {
                JSONObject jResult = jObj.optJSONObject("result");
                BaseBuss.dealErrorResult("getBodyTestInfo", nRetCode, jResult);
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("getBodyTestInfo", strRet, ex);
        }

        return bSuccess;
    }

    /**
     * 提交体测结果，并取得服务器返回的分数和系统评价
     * @param strUserID 用户ID
     * @param strResult 体测结果数据
     * @return 体测结果，失败时返回null
     */
    public static BodyTestResult postBodyTestResult(String strUserID, String strResult)
    {
        BodyTestResult result = null;
        String strRet = "";
        try
        {
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("uid", strUserID));
            arrForm.add(Pair.create("results", strResult));

            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/postTestResult", arrForm, true);
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            JSONObject jResult = jObj.optJSONObject("result");

            // id, mid and the score are read with getString and getInt, which throw if a key is
            // absent, so a reply lacking any of them ends in the catch and returns null. "when"
            // defaults to 0 and "commentSys" to "" when missing.
            if (nRetCode == 200 && jResult != null)
            {
                result = new BodyTestResult();
                result.id = jResult.getString("id");
                result.mid = jResult.getString("mid");
                result.time = jResult.optLong("when");
                // The score comes from the "result" key inside the result object, not from the
                // envelope.
                result.score = jResult.getInt("result");
                result.comment = jResult.optString("commentSys");
            }
            else
            {
                BaseBuss.dealErrorResult("postBodyTestResult", nRetCode, jResult);
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("postBodyTestResult", strRet, ex);
            result = null;
        }

        return result;
    }

    public static int postBodyTestComment(String strTestID, String strMyFeel, String strTrainerComment)
    {
        int nCommentRet = RET_BODY_TEST_COMMENT_FAIL;
        String strRet = "";

        try
        {
            // The three values are packed into one JSON object and sent as the text of a single
            // "data" form field. Null remarks become "" so that all three keys are always present.
            JSONObject jParam = new JSONObject();
            jParam.put("id", strTestID);
            jParam.put("commentSelf", strMyFeel == null ? "" : strMyFeel);
            jParam.put("commentTrainer", strTrainerComment == null ? "" : strTrainerComment);
            
            ArrayList<Pair<String, String>> arrForm = new ArrayList<Pair<String, String>>();
            arrForm.add(Pair.create("data", jParam.toString()));

            Response response = BaseBuss.getResponseForPost(
                    "http://service.fitapp.example:82/op/postTestComment", arrForm, true);
            strRet = response.body().string();
            //解析Response，并将解析结果放到JSONObject中
            JSONObject jObj = new JSONObject(strRet);
            int nRetCode = jObj.optInt("code", 0);
            BaseBuss.setLastRetCode(nRetCode);
            JSONObject jResult = jObj.optJSONObject("result");

            if (nRetCode == 200 && jResult != null)
            {
                //获取到分享
                String strShareURL = Utils.optJSONString(jResult, "sharelnk");
                // The share link is stored before the plan flag is checked, so it is kept for both
                // success codes.
                BodyTestMng.getInstance().setBodyTestShareURL(strShareURL);
                boolean bAutoExist = jResult.optBoolean("autoPlansExisted", false);
                // For example, "autoPlansExisted": true gives 2, while false or an absent key
                // gives 1.
                nCommentRet = bAutoExist ? RET_BODY_TEST_COMMENT_AUTO_PLAN_EXIST : 
                    RET_BODY_TEST_COMMENT_SUCCESS; 
            }
            else
            {
                BaseBuss.dealErrorResult("postBodyTestComment", nRetCode, jResult);
            }
        }
        catch (Exception ex)
        {
            BaseBuss.dealException("postBodyTestComment", strRet, ex);
        }

        return nCommentRet;
    }
}
