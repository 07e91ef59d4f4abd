/*
 * Uploads a bitmap as JPEG bytes to the avatar or the photo endpoint and returns the "url" from
 * the server's result object, or null on failure.
 */
package com.cynefen.myptyoga.buss;

import android.graphics.Bitmap;

import com.cynefen.myptyoga.utils.ImgToolKit;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

public class ImgBuss extends BaseBuss {
	
	/**
	 * A null or recycled bitmap returns null before any request, because a recycled bitmap cannot
	 * be compressed.
	 */
	public static String uploadImg(Bitmap bmpImg, boolean isAvatar) {
		if(bmpImg == null || bmpImg.isRecycled())
			return null;
		
		String strRet = "";
		String strUrl = null;
		
		try {
			byte[] arrBmp = ImgToolKit.Bitmap2Bytes(bmpImg, Bitmap.CompressFormat.JPEG);
			
			Response response = null;
			if(isAvatar) {
				response = postByteArray("http://api.fitclub.example:82/img/avatar", arrBmp);
			} else {
				response = postByteArray("http://api.fitclub.example:82/img/photo", arrBmp);
			}
			
			strRet = response.body().string();
			JSONObject jObj = new JSONObject(strRet);
			int nRetCode = jObj.optInt("code", 0);
			setLastRetCode(nRetCode);
			JSONObject jResult = jObj.optJSONObject("result");
			
			if(nRetCode == 200 && jResult != null) {
				// optString does not return null when "url" is missing, so a 200 reply without it
				// still gives a non-null return.
				strUrl = jResult.optString("url");
			} else {
				// Both endpoints report errors under the "uploadAvatar" label.
				dealErrorResult("uploadAvatar", nRetCode, jResult);
			}
		} catch (Exception ex) {
			dealException("uploadAvatar", strRet, ex);
		}
		
		return strUrl;
	}
}
