/*
 * Wraps one private SharedPreferences file as a lazily created singleton so other modules load and
 * save typed settings by key. Every save and removeKey goes through a single Editor created in the
 * constructor, so staged changes from any caller pile up in it until some call commits. Loads read
 * mSettings, which only reflects committed changes. Callers can pass bStartCommit false to batch
 * several writes and then call commit() once, or pass true to write at once.
 */
package com.cynefen.myptyoga.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynefen.myptyoga.global.MyApplication;

/**
 * Class:
 *      ConfigMng
 * Description:
 *      管理应用程序所有配置文件的参数，对其他模块提供应用程序配置参数的加载和保存功能
 */
public class ConfigMng {

    /**
     * Name of the preferences file; changing it makes the app read a new, empty file and fall back
     * to every default.
     */
    private static final String  PREF_NAME           = "myptyoga_config";

    public static final String JKEY_ID                = "id";

    public static final String JKEY_CATE              = "cate";
    public static final String JKEY_CATE_COMMENT      = "cate_comment";

    public static final String JKEY_CATE_ACT1_PAIN    = "cate_act1_pain";
    public static final String JKEY_CATE_ACT2_PAIN    = "cate_act2_pain";
    public static final String JKEY_CATE_ACTEX_PAIN   = "cate_actex_pain";

    public static final String JKEY_CATE_ACT1_PAIN_L  = "cate_act1_pain_l";
    public static final String JKEY_CATE_ACT1_PAIN_R  = "cate_act1_pain_r";
    public static final String JKEY_CATE_ACT2_PAIN_L  = "cate_act2_pain_l";
    public static final String JKEY_CATE_ACT2_PAIN_R  = "cate_act2_pain_r";

    public static final String JKEY_CHECK_SINGLE      = "check_single";
    public static final String JKEY_CHECK_LEFT        = "check_left";
    public static final String JKEY_CHECK_RIGHT       = "check_right";
    public static final String JKEY_CHECK_POINT       = "check_point";

    /**
     * Preference keys for the load and save methods; for example, KEY_TRAINING_INFO holds the raw
     * training plan JSON and KEY_ALARM_BEFORE_TIME is removed on logout.
     */
    public static final String KEY_BODY_TEST_INFO     = "key_body_test_info";
    public static final String KEY_TRAINING_INFO      = "key_training_info";
    public static final String KEY_ALARM              = "key_alarm";
    public static final String KEY_ALARM_BEFORE_TIME  = "key_alarm_before_time";
    public static final String KEY_SERVER_CALL_LOGOUT = "key_server_call_logout";

    public static final String KEY_SERVER_TIME_OFFSET = "key_server_time_offset";

    private static ConfigMng mInstance = null;
    private Context mContext = null;
    protected SharedPreferences mSettings;
    /**
     * Shared by all save and remove calls, so a commit flushes every pending edit, including ones
     * other callers staged with bStartCommit false.
     */
    protected SharedPreferences.Editor mEditor;

    public static ConfigMng getInstance() {
        if (mInstance == null) {
            mInstance = new ConfigMng(MyApplication.getAppContext());
        }
        return mInstance;
    }

    public void commit() {
        if (null != mEditor) {
            // SharedPreferences.commit writes synchronously on the calling thread and returns
            // whether the write succeeded; that result is dropped here.
            mEditor.commit();
        }
    }

    public void removeKey(String strKey, boolean bStartCommit) {
        mEditor.remove(strKey);
        if (bStartCommit) {
            mEditor.commit();
        }
    }

    /**
     * Returns strDefault when the key is absent; a value that has been staged but not yet
     * committed is not seen here.
     */
    public String loadStringKey(String strKey, String strDefault) {
        return mSettings.getString(strKey, strDefault);
    }

    /**
     * With bStartCommit false the value is only staged; a later commit() or any save with true
     * persists it.
     */
    public void saveStringKey(String strKey, String strValue, boolean bStartCommit) {
        mEditor.putString(strKey, strValue);
        if (bStartCommit) {
            mEditor.commit();
        }
    }

    /**
     * SharedPreferences getters throw ClassCastException when the key holds a value of another
     * type, so each key must be loaded with the type it was saved with.
     */
    public boolean loadBooleanKey(String strKey, boolean bDefault) {
        return mSettings.getBoolean(strKey, bDefault);
    }

    public void saveBooleanKey(String strKey, boolean bValue, boolean bStartCommit) {
        mEditor.putBoolean(strKey, bValue);
        if (bStartCommit) {
            mEditor.commit();
        }
    }

    public int loadIntKey(String strKey, int nDefault) {
        return mSettings.getInt(strKey, nDefault);
    }

    public void saveIntKey(String strKey, int nValue, boolean bStartCommit) {
        mEditor.putInt(strKey, nValue);
        if (bStartCommit) {
            mEditor.commit();
        }
    }

    public long loadLongKey(String strKey, long lDefault) {
        return mSettings.getLong(strKey, lDefault);
    }

    public void saveLongKey(String strKey, long lValue, boolean bStartCommit) {
        mEditor.putLong(strKey, lValue);
        if (bStartCommit) {
            mEditor.commit();
        }
    }

    public float loadFloatKey(String strKey, float fDefault) {
        return mSettings.getFloat(strKey, fDefault);
    }

    public void saveFloatKey(String strKey, float fValue, boolean bStartCommit) {
        mEditor.putFloat(strKey, fValue);
        if (bStartCommit) {
            mEditor.commit();
        }
    }

    private ConfigMng(Context context) {
        // Keeps the application context rather than the given one, so the singleton holds no
        // Activity.
        mContext = context.getApplicationContext();
        mSettings = mContext
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();
    }
}
