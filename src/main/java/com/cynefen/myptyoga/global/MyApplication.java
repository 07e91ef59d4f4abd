package com.cynefen.myptyoga.global;

import android.app.Application;
import android.content.Context;

import com.cynefen.myptyoga.manager.ImgLoadMng;

public class MyApplication extends Application {
    private static Context mAppContext;

    /**
     * Set in onCreate, before any activity or service runs; the managers, the DB helper and the
     * network calls read it lazily.
     */
    public static Context getAppContext() {
        return mAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        // Must run before any ImgLoadMng display call, which the loader refuses before init.
        ImgLoadMng.initImageLoader(mAppContext);
    }
}
