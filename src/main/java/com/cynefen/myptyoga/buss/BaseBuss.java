/*
 * Common plumbing for the server-call classes: it builds form or multipart POST requests and sends
 * them synchronously on one lazily created OkHttpClient with a cookie handler. The outcome of the
 * latest call is kept in static fields. Subclass methods set mLastRetCode and mLastErrMsg through
 * dealErrorResult, dealException, checkNetWork or the setters, and callers read them back after a
 * failed call. Because the fields are static, each new call overwrites what an earlier one left.
 */
package com.cynefen.myptyoga.buss;

import android.text.TextUtils;
import android.util.Pair;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.MyApplication;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.ConfigMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.utils.DeviceUtil;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.PersistentCookieStore;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

import org.json.JSONObject;

public class BaseBuss
{
    private static final String TAG = BaseBuss.class.getSimpleName();
    protected static final String HEADER_TICKET = "X-L-TICKET";
    protected static final String HEADER_IMEI = "X-L-IMEI";
    /**
     * Starts at 200, so the state reads as success before any call. Code 1 marks local failures
     * (no network, exceptions); any other value is the server's "code".
     */
    protected static int mLastRetCode = 200;
    protected static String mLastErrMsg = "";
    /**
     * Created on first use by getHttpClient and then shared by every request, so cookies set by
     * one reply go out with later requests.
     */
    public static OkHttpClient mHttpClient;

    public static String getLastErrMsg()
    {
        return mLastErrMsg;
    }

    /**
     * Null and empty strings both become "", so this setter never leaves the message null.
     */
    public static void setLastErrMsg(String strMsg)
    {
        if (TextUtils.isEmpty(strMsg))
        {
            mLastErrMsg = "";
        }
        else
        {
            mLastErrMsg = strMsg;
        }
    }
    
    public static boolean checkNetWork()
    {
        boolean bOnline = true;
        if (!DeviceUtil.isNetworkOnline())
        {
            mLastRetCode = 1;
            mLastErrMsg = MyApplication.getAppContext().getString(R.string.err_msg_no_network);
            bOnline = false;
        }
        return bOnline;
    }
    
    /**
     * Records a non-200 reply. The message is the "msgs" field of the result object followed by
     * the code, e.g. msgs "bad input" with code 400 gives "bad input (400)". Without a result
     * object, a fixed text is used instead.
     */
    public static void dealErrorResult(String strAPIName, int nRetCode, JSONObject jResult)
    {
        String strAPI = strAPIName;
        if (TextUtils.isEmpty(strAPIName))
        {
            strAPI = "unkown API";
        }
        BaseBuss.setLastRetCode(nRetCode);

        if (jResult != null)
        {
            String strMsg = jResult.optString("msgs");
            MLog.e(BaseBuss.TAG, strAPI + ": " + strMsg + " , return code " + nRetCode);
            BaseBuss.setLastErrMsg(strMsg + " (" + nRetCode + ")");
        }
        else
        {
            MLog.e(BaseBuss.TAG, strAPI + ": node result not found, return code " + nRetCode);
            BaseBuss.setLastErrMsg("node result not found (" + nRetCode + ")");
        }

        // Code 403 additionally persists a flag through ConfigMng, which stays set after this call
        // returns.
        if (nRetCode == 403)
        {
            //记录服务器检测到session失效
            ConfigMng.getInstance().saveBooleanKey(ConfigMng.KEY_SERVER_CALL_LOGOUT, true, true);
        }
    }
    
    /**
     * Handles exceptions thrown anywhere in a call, including JSON parsing. The code becomes 1 and
     * the message becomes the exception's toString, while strRet puts the raw reply, or "" if none
     * was read, into the log.
     */
    public static void dealException(String strAPIName, String strRet, Exception ex)
    {
        String strAPI = strAPIName;
        if (TextUtils.isEmpty(strAPIName))
        {
            strAPI = "unkown API";
        }
        BaseBuss.setLastRetCode(1);
        BaseBuss.setLastErrMsg(ex.toString());
        MLog.e(BaseBuss.TAG, strAPI + ": " + ex.toString() + " return str: " + strRet);
    }

    public static String setLastErrMsg(int nResID)
    {
        mLastErrMsg = MyApplication.getAppContext().getString(nResID);
        return mLastErrMsg;
    }

    public static int getLastRetCode()
    {
        return mLastRetCode;
    }

    public static void setLastRetCode(int nRetCode)
    {
        mLastRetCode = nRetCode;
    }

    /**
     * Builds the client once; its cookie handler accepts every cookie and keeps them in a
     * PersistentCookieStore built on the application context.
     */
    protected static OkHttpClient getHttpClient()
    {
        if (mHttpClient == null)
        {
            mHttpClient = new OkHttpClient();
            //设置Cookie持久化存储
            mHttpClient.setCookieHandler(new CookieManager(new PersistentCookieStore(
                    MyApplication.getAppContext()), CookiePolicy.ACCEPT_ALL));
        }
        return mHttpClient;
    }

    /**
     * 向服务器发送图片文件数据
     * @param strInterFace 接口地址
     * @param byteData 图片数据
     * @return 服务器响应
     * @throws IOException
     */
    protected static Response postByteArray(String strInterFace, byte[] byteData) throws IOException
    {
        if (byteData == null)
        {
            MLog.e(TAG, "no data for post");
            throw new IOException("no data to post");
        }
        // The bytes go out as one multipart form part named "file", with file name avatar.jpg and
        // type image/jpeg; unlike getRequest, no ticket header is added here.
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", "avatar.jpg", RequestBody.create(MediaType.parse("image/jpeg"), byteData)).build();
        Request.Builder builder = new Request.Builder()
        .url(strInterFace).post(requestBody);
        Request req = builder.build();
        OkHttpClient client = BaseBuss.getHttpClient();
        return client.newCall(req).execute();
    }

    protected static Request getRequest(String strInterFace, RequestBody body, boolean bWithTicketHeader)
    {
        Request.Builder builder = new Request.Builder()
        .url(strInterFace).post(body);
        if (bWithTicketHeader)
        {
            AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
            // Both headers are added only when a cached account has a non-empty ticket; with no
            // login, the request goes out without either header even if they were asked for.
            if (aInfo != null && !TextUtils.isEmpty(aInfo.getServerTicket()))
            {
                builder.addHeader(HEADER_TICKET, aInfo.getServerTicket());
                builder.addHeader(HEADER_IMEI, DeviceUtil.getIMEIOrAndroidID(MyApplication.getAppContext()));
            }
        }
        return builder.build();
    }

    protected static String excludeNullString(String strValue)
    {
        return TextUtils.isEmpty(strValue)? "" : strValue;
    }
    /**
     * 向服务器提交表单形式的POST请求
     * @param strAPI 接口地址
     * @param lstForm 文本（key-value）数据
     * @param bWithTicketHeader 是否附加票据请求头
     * @return 服务器响应
     * @throws IOException
     */
    protected static Response getResponseForPost(
            String strAPI, List<Pair<String, String>> lstForm, boolean bWithTicketHeader) throws IOException
    {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (lstForm != null && lstForm.size() > 0)
        {
            for (Pair<String, String> item : lstForm)
            {
                builder.add(item.first, excludeNullString(item.second));
            }
        }
        else
        {
            // OkHttp's FormEncodingBuilder refuses to build a body with no fields, so an empty or
            // null form gets a single blank pair instead.
            builder.add("", "");
        }
        RequestBody body = builder.build();

        OkHttpClient client = BaseBuss.getHttpClient();
        Request request = BaseBuss.getRequest(strAPI, body, bWithTicketHeader);
        return client.newCall(request).execute();
    }
}
