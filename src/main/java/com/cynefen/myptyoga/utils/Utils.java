/*
 * Static helpers: JSON string reads that treat a missing key or JSON null alike, regex checks for
 * passwords, phone numbers and emails, a 0/1 value for a boolean, and a hex MD5 digest. The
 * patterns are compiled once and used with matches(), so the whole string must fit.
 */
package com.cynefen.myptyoga.utils;

import android.text.TextUtils;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class Utils {
    // 6-16 letters or digits
    private static final Pattern PATTERN_PWD = Pattern.compile("^[A-Za-z0-9]{6,16}$");
    // mainland mobile number: 11 digits starting with 1
    private static final Pattern PATTERN_PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern PATTERN_EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * The string value of key, or "" when it is missing or JSON null (never the text "null").
     */
    public static String optJSONString(JSONObject jObj, String strKey) {
        return optJSONString(jObj, strKey, "");
    }

    public static String optJSONString(JSONObject jObj, String strKey, String strDefault) {
        // isNull is true for a missing key and for JSON null alike; a null object gives the
        // default too.
        if (jObj == null || jObj.isNull(strKey)) {
            return strDefault;
        }
        return jObj.optString(strKey, strDefault);
    }

    public static int intValueForBool(boolean b) {
        return b ? 1 : 0;
    }

    public static boolean isPasswordValid(String strPwd) {
        // The null test comes first because matching a null string throws; an empty string fails
        // the pattern.
        return strPwd != null && PATTERN_PWD.matcher(strPwd).matches();
    }

    public static boolean checkPhoneNum(String strPhone) {
        return !TextUtils.isEmpty(strPhone) && PATTERN_PHONE.matcher(strPhone).matches();
    }

    public static boolean checkEmail(String strEmail) {
        return !TextUtils.isEmpty(strEmail) && PATTERN_EMAIL.matcher(strEmail).matches();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes; used as a cache file name.
     */
    public static String getMD5OfString(String strSrc) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] arrHash = md.digest(strSrc.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : arrHash) {
                // The mask turns the signed byte into 0 to 255, so -1 prints as ff, not as eight
                // f's; 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
