package com.cynefen.myptyoga.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cynefen.myptyoga.global.MyApplication;

import java.util.Locale;

public class DeviceUtil {

    // 获取SD卡根目录
    public static String getSDCardPath() {
        // Returns null when external storage is not mounted, so callers must handle null before
        // building paths from it.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().toString();
        } else {
            return null;
        }
    }
    
    
    
    public static int getScreenWidth(Resources res){
    	int w;
    	// A null Resources yields 1 rather than 0, so the result is never zero for a null input.
    	if(res==null){
    		w = 1;
    	}else{
    		DisplayMetrics dm = res.getDisplayMetrics();
    		w = dm.widthPixels ;
    	}
    	return w;
    }
    
    public static int getScreenHeight(Resources res){
    	int h;
    	if(res==null){
    		h = 1;
    	}else{
    		DisplayMetrics dm = res.getDisplayMetrics();
    		h = dm.heightPixels;
    	}
    	return h;
    }
    
    /**
     * Returns "" when the package lookup fails.
     */
    public static String getVersionName(Context c){
    	PackageManager manager = c.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info!=null?info.versionName:"";
    }
    
    public static int getVersionCode(Context c){
    	// Stays -1 if the package lookup fails.
    	int verCode=-1;
    	try {
			verCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
    }
    /**
     * Picks the shorter screen side whatever the orientation; 1080x1920 and 1920x1080 both give
     * 1080.
     */
    public static int getScreenMinPix(){
    	int W = getScreenWidth(MyApplication.getAppContext().getResources());
		int H = getScreenHeight(MyApplication.getAppContext().getResources());
		if(W<H){
			return W;
		}else{
			return H;
		}
    }
    
	/**
	 * Uses the Android ID whenever the IMEI comes back null or empty.
	 */
	public static String getIMEIOrAndroidID(Context c){
		String strRet = getIMEI(c);
		if(TextUtils.isEmpty(strRet)){
			strRet = getAndroidID(c);
		}
		return  strRet;
	}
    
    /**
     * Returns whatever getDeviceId gives, which may be null or empty; getIMEIOrAndroidID covers
     * that case.
     */
    public static String getIMEI(Context c) {
	    TelephonyManager tm = (TelephonyManager) c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	    return tm.getDeviceId();
	}
    
    public static String getRegion(){
    	return Locale.getDefault().getCountry();
    }
	
    
	public static String getAndroidID(Context c){
		return Settings.System.getString(c.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	
	
	/**
	 * True as soon as any network reports CONNECTED; false when the service is missing, the array
	 * is null or nothing is connected.
	 */
	public static boolean isNetworkOnline() {  
        boolean bRet=false;  
        ConnectivityManager connectivity = (ConnectivityManager)MyApplication.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (connectivity == null) {  
            bRet=false;  
        } else {  
            NetworkInfo[] info = connectivity.getAllNetworkInfo();  
            if (info != null) {  
                for (int i = 0; i < info.length; i++) {  
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                        return true;  
                    }  
                }  
            }  
        }  
        return bRet;  
    } 
	
	
	
	/**
	 * <p>Returns true if the SDK version is FROYO or newer.</p>
	 *
	 * @return True if the SDK version is FROYO or newer, false otherwise
	 */
	public static boolean hasFroyo() {
		// Can use static final constants like FROYO, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
	}

    public static boolean hasKitKat() {
		// Can use static final constants like KITKAT, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}
	/**
	 * <p>Returns true if the SDK version is GINGERBREAD or newer.</p>
	 *
	 * @return True if the SDK version is GINGERBREAD or newer, false otherwise
	 */
	public static boolean hasGingerBread() {
		// Can use static final constants like GINGERBREAD, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
	}


	/**
	 * <p>Returns true if the SDK version is GINGERBREAD MR1 or newer.</p>
	 *
	 * @return True if the SDK version is GINGERBREAD MR1 or newer, false otherwise
	 */
	public static boolean hasGingerBreadMR1() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * <p>Returns true if the SDK version is HONEYCOMB or newer.</p>
	 *
	 * @return True if the SDK version is HONEYCOMB or newer, false otherwise
	 */
	public static boolean hasHoneycomb() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}
    public static boolean hasJellybean() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }
	
}
