/*
 * Stores account records, per-account key/value settings and a member list in one SQLite file, all
 * reached through a lazily created shared instance. Every public method first calls getDataBase,
 * which opens the writable database when needed; that open goes through the nested helper, which
 * creates the three tables or runs the pending schema upgrades. Accounts are written through
 * replaceAccountInfo, which also sets the last-login flag, and read back by getLastLoginedUser (by
 * flag) or getLastLogoutUser (by newest modify time). Settings are keyed by the pair of account
 * name and item key, and members by uuid, so writing either again overwrites the existing row.
 */
package com.cynefen.myptyoga.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract.FullNameStyle;
import android.text.TextUtils;
import android.util.Log;

import com.cynefen.myptyoga.global.MyApplication;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.model.MemberInfo;
import com.cynefen.myptyoga.utils.ContactLocaleUtils;
import com.cynefen.myptyoga.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据库
 * 管理多用户登录的数据存储 管理整个系统通用的数据存储
 */

public class SysDBHelper {
    private static final String TAG = SysDBHelper.class.getSimpleName();

    public static final String DB_SYS_NAME = "myptyoga_sys.db";

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static SysDBHelper mInstance;

    /**
     * Filled from MyApplication the first time getDataBase runs, so it need not be set before use.
     */
    private Context mContext;
    /**
     * Cached open database; getDataBase replaces it whenever it is null or has been closed.
     */
    private SQLiteDatabase mDB;

    public static SysDBHelper getInstance() {
        if (mInstance == null) {
            mInstance = new SysDBHelper();
        }
        return mInstance;
    }

    /**
     * These table names and the column names below are used both in the CREATE statements and in
     * every query, so changing one changes the on-disk schema and needs a matching upgrade entry
     * in DatabaseHelper.
     */
    public static final String TABLE_ACCOUNT = "account";
    public static final String TABLE_ACCOUNT_SETTING = "account_setting";
    public static final String TABLE_MEMBER = "member";

    // basic info
    public static final String ACCOUNT_COL_UUID = "uuid";
    public static final String ACCOUNT_COL_NICK_NAME = "nick_name";
    public static final String ACCOUNT_COL_SERVER_TICKET = "server_ticket";
    public static final String ACCOUNT_COL_SEX = "sex";
    public static final String ACCOUNT_COL_USER_TYPE = "user_type";
    public static final String ACCOUNT_COL_BIND_MOBILE = "bind_mobile";
    public static final String ACCOUNT_COL_BIND_EMAIL = "bind_email";
    public static final String ACCOUNT_COL_AVATAR_PATH = "avatar_path";

    public static final String ACCOUNT_COL_TRAINER_ID = "trainer_id";
    public static final String ACCOUNT_COL_TRAINER_NAME = "trainer_name";
    public static final String ACCOUNT_COL_TRAINER_PHONE = "trainer_phone";
    public static final String ACCOUNT_COL_TRAINER_AVATAR = "trainer_avatar";
    public static final String ACCOUNT_COL_CLUB_INFO = "club_info";

    public static final String ACCOUNT_COL_LAST_MODIFY_TIME = "last_modify_time";
    // login flag
    public static final String ACCOUNT_COL_IS_LAST_LOGIN = "is_last_login";

    // account_setting
    public static final String ACCOUNT_SETTING_COL_ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_SETTING_COL_ITEM_KEY = "item_key";
    public static final String ACCOUNT_SETTING_COL_ITEM_VALUE = "item_value";

    // member
    public static final String MEMBER_COL_UUID = "uuid";
    public static final String MEMBER_COL_NICK_NAME = "nick_name";
    public static final String MEMBER_COL_SEX = "sex";
    public static final String MEMBER_COL_USER_TYPE = "user_type";
    public static final String MEMBER_COL_BIND_MOBILE = "bind_mobile";
    public static final String MEMBER_COL_BIND_EMAIL = "bind_email";
    public static final String MEMBER_COL_AVATAR_PATH = "avatar_path";

    public static final String MEMBER_COL_CLUB_INFO = "club_info";
    public static final String MEMBER_COL_LAST_TRAIN_TIME = "last_train_time";

    /**
     * account table
     */
    public static final String ACCOUNT_USER_INFO_CREATE = "CREATE TABLE IF NOT EXISTS [" + TABLE_ACCOUNT + "] (\n"
    // uuid
            + "[" + ACCOUNT_COL_UUID + "] VARCHAR NOT NULL PRIMARY KEY, \n"
            // nick_name
            + "[" + ACCOUNT_COL_NICK_NAME + "] VARCHAR, \n"
            // server ticket
            + "[" + ACCOUNT_COL_SERVER_TICKET + "] VARCHAR, \n"
            // sex
            + "[" + ACCOUNT_COL_SEX + "] INTEGER, \n"
            // user type
            + "[" + ACCOUNT_COL_USER_TYPE + "] INTEGER, \n"
            // mobile
            + "[" + ACCOUNT_COL_BIND_MOBILE + "] VARCHAR, \n"
            // email
            + "[" + ACCOUNT_COL_BIND_EMAIL + "] VARCHAR, \n"
            // avatar
            + "[" + ACCOUNT_COL_AVATAR_PATH + "] VARCHAR, \n"

            + "[" + ACCOUNT_COL_TRAINER_ID + "] VARCHAR, \n"
            + "[" + ACCOUNT_COL_TRAINER_NAME + "] VARCHAR, \n"
            + "[" + ACCOUNT_COL_TRAINER_PHONE + "] VARCHAR, \n"
            + "[" + ACCOUNT_COL_TRAINER_AVATAR + "] VARCHAR, \n"

            + "[" + ACCOUNT_COL_CLUB_INFO + "] VARCHAR, \n"

            // last modify time/create time
            + "[" + ACCOUNT_COL_LAST_MODIFY_TIME + "] INT64, \n"
            // is_lastest_login
            + "[" + ACCOUNT_COL_IS_LAST_LOGIN + "] INTEGER);\n";

    /**
     * setting table
     */
    public final static String ACCOUNT_SETTING_CREATE = "CREATE TABLE IF NOT EXISTS [" + TABLE_ACCOUNT_SETTING + "] ( \n"
    // account_name
            + "[" + ACCOUNT_SETTING_COL_ACCOUNT_NAME + "] VARCHAR, \n"
            // item_key
            + "[" + ACCOUNT_SETTING_COL_ITEM_KEY + "] VARCHAR, \n"
            // value
            + "[" + ACCOUNT_SETTING_COL_ITEM_VALUE + "] VARCHAR, \n"
            // primary key
            + "PRIMARY KEY(" + ACCOUNT_SETTING_COL_ACCOUNT_NAME + ", " + ACCOUNT_SETTING_COL_ITEM_KEY + "));";

    /**
     * member info table
     */
    public final static String MEMBER_INFO_CREATE = "CREATE TABLE IF NOT EXISTS [" + TABLE_MEMBER + "] (\n"
    // uuid
            + "[" + MEMBER_COL_UUID + "] VARCHAR NOT NULL PRIMARY KEY, \n"
            // nick_name
            + "[" + MEMBER_COL_NICK_NAME + "] VARCHAR, \n"
            // sex
            + "[" + MEMBER_COL_SEX + "] INTEGER, \n"
            // user type
            + "[" + MEMBER_COL_USER_TYPE + "] INTEGER, \n"
            // mobile
            + "[" + MEMBER_COL_BIND_MOBILE + "] VARCHAR, \n"
            // email
            + "[" + MEMBER_COL_BIND_EMAIL + "] VARCHAR, \n"
            // avatar
            + "[" + MEMBER_COL_AVATAR_PATH + "] VARCHAR, \n"

            + "[" + MEMBER_COL_CLUB_INFO + "] VARCHAR, \n"

            + "[" + MEMBER_COL_LAST_TRAIN_TIME + "] INT64);";

    /**
     * @return 获取上次的登录账户
     */
    public AccountInfo getLastLoginedUser() {
        // Reads the first row whose flag is 1 (limit "1"), so if several rows carry the flag,
        // whichever SQLite returns first wins; returns null when none match or the query throws.
        SQLiteDatabase db = getDataBase();
        Cursor c = null;
        AccountInfo accountInfo = null;
        try {
            String strWhere = ACCOUNT_COL_IS_LAST_LOGIN + "=1";
            c = db.query(TABLE_ACCOUNT, null, strWhere, null, null, null, null, "1");
            if (c.moveToNext()) {
                accountInfo = new AccountInfo();
                fillAccountInfoFromCursor(accountInfo, c);
            }
        } catch (Exception ex) {
            MLog.e(TAG, ex.toString());

        } finally {
            if (c != null) {
                c.close();
            }
        }

        // When no flagged row is found, every account's nick name and flag are written to the
        // debug log before null is returned.
        if (accountInfo == null) {
            printAllAccountLoginFlag(db);

        }

        return accountInfo;
    }

    /**
     * Ignores the login flag and returns the account with the largest last_modify_time, that is,
     * the one saved most recently by replaceAccountInfo; null when the table is empty.
     */
    public AccountInfo getLastLogoutUser() {
        SQLiteDatabase db = getDataBase();
        Cursor c = null;
        AccountInfo accountInfo = null;
        try {

            // Sorting descending with limit "1" picks the newest row; rows with a null time sort
            // last in descending order in SQLite.
            c = db.query(TABLE_ACCOUNT, null, null, null, null, null, ACCOUNT_COL_LAST_MODIFY_TIME + " DESC", "1");
            if (c.moveToNext()) {
                accountInfo = new AccountInfo();
                fillAccountInfoFromCursor(accountInfo, c);
            }
        } catch (Exception ex) {
            MLog.e(TAG, ex.toString());

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return accountInfo;
    }

    /**
     * Copies the identity, contact, trainer and club columns; last_modify_time and is_last_login
     * are not read back into the object.
     */
    private void fillAccountInfoFromCursor(AccountInfo aInfo, Cursor c) {

        aInfo.setID(c.getString(c.getColumnIndex(ACCOUNT_COL_UUID)));
        aInfo.setNickName(c.getString(c.getColumnIndex(ACCOUNT_COL_NICK_NAME)));
        aInfo.setServerTicket(c.getString(c.getColumnIndex(ACCOUNT_COL_SERVER_TICKET)));
        aInfo.setSex(c.getInt(c.getColumnIndex(ACCOUNT_COL_SEX)));
        aInfo.setUserType(c.getInt(c.getColumnIndex(ACCOUNT_COL_USER_TYPE)));
        aInfo.setBindMobile(c.getString(c.getColumnIndex(ACCOUNT_COL_BIND_MOBILE)));
        aInfo.setBindEmail(c.getString(c.getColumnIndex(ACCOUNT_COL_BIND_EMAIL)));
        aInfo.setPathAvatar(c.getString(c.getColumnIndex(ACCOUNT_COL_AVATAR_PATH)));

        aInfo.setTrainerID(c.getString(c.getColumnIndex(ACCOUNT_COL_TRAINER_ID)));
        aInfo.setTrainerName(c.getString(c.getColumnIndex(ACCOUNT_COL_TRAINER_NAME)));
        aInfo.setTrainerPhone(c.getString(c.getColumnIndex(ACCOUNT_COL_TRAINER_PHONE)));
        aInfo.setTrainerAvatar(c.getString(c.getColumnIndex(ACCOUNT_COL_TRAINER_AVATAR)));
        aInfo.setClubInfo(c.getString(c.getColumnIndex(ACCOUNT_COL_CLUB_INFO)));
    }

    /**
     * Debug helper used only on the failure path of getLastLoginedUser; it reads the whole account
     * table.
     */
    private void printAllAccountLoginFlag(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.query(TABLE_ACCOUNT, null, null, null, null, null, null);
            while (c.moveToNext()) {
                MLog.d(TAG, "getLastLoginedUser accountInfo.mNickName:" + c.getString(c.getColumnIndex(ACCOUNT_COL_NICK_NAME)));
                MLog.d(TAG, "getLastLoginedUser accountInfo.is_last_login:" + c.getString(c.getColumnIndex(ACCOUNT_COL_IS_LAST_LOGIN)));
            }
        } catch (Exception ex) {
            MLog.e(TAG, ex.toString());

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Upsert by uuid: an UPDATE is tried first, and only when it touches zero rows is the same set
     * of values inserted as a new row.
     */
    public void replaceAccountInfo(AccountInfo aInfo, boolean bLogined) {
        if (aInfo == null)
            return;

        SQLiteDatabase db = getDataBase();
        ContentValues cValues = getAccountInfoContentValues(aInfo);
        MLog.d("replaceAccountInfo: bLogined:", "" + bLogined);
        // Only this row's flag is set; other accounts keep their flag unless clearLoginFlag is
        // called, which getLastLoginedUser relies on to find a single flagged row.
        if (bLogined) {
            cValues.put(ACCOUNT_COL_IS_LAST_LOGIN, 1);
        } else {
            cValues.put(ACCOUNT_COL_IS_LAST_LOGIN, 0);
        }
        String strWhere = ACCOUNT_COL_UUID + "=?";
        // String.valueOf turns a null ID into the text "null", so the update matches nothing and
        // the insert path is taken.
        long lRet = db.update(TABLE_ACCOUNT, cValues, strWhere, new String[]{String.valueOf(aInfo.getID())});
        if (0 == lRet) {
            // If the ID was empty, getAccountInfoContentValues left uuid out, and the NOT NULL
            // primary key makes this insert fail and return -1.
            lRet = db.insert(TABLE_ACCOUNT, null, cValues);
            if (lRet == -1) {
                MLog.e(TAG, "addAccountInfo fail");
            }
        }
    }

    public int clearLoginFlag() {
        SQLiteDatabase db = getDataBase();
        ContentValues cValues = new ContentValues();
        cValues.put(ACCOUNT_COL_IS_LAST_LOGIN, 0);
        // Returns the number of rows that were flagged; for example, if two accounts were both
        // marked, the result is 2 and afterwards none are marked.
        return db.update(TABLE_ACCOUNT, cValues, ACCOUNT_COL_IS_LAST_LOGIN + "=?", new String[]{"1"});
    }

    /**
     * Builds the full column set for both the update and the insert paths, so every non-key field
     * is overwritten, including with null values.
     */
    private ContentValues getAccountInfoContentValues(AccountInfo aInfo) {
        ContentValues cValues = new ContentValues();
        // An empty ID is left out so an update does not overwrite the key column.
        if (!TextUtils.isEmpty(aInfo.getID()))
            cValues.put(ACCOUNT_COL_UUID, aInfo.getID());
        cValues.put(ACCOUNT_COL_SERVER_TICKET, aInfo.getServerTicket());
        cValues.put(ACCOUNT_COL_NICK_NAME, aInfo.getNickName());

        cValues.put(ACCOUNT_COL_SEX, aInfo.getSex());
        cValues.put(ACCOUNT_COL_USER_TYPE, aInfo.getUserType());
        cValues.put(ACCOUNT_COL_BIND_MOBILE, aInfo.getBindMobile());
        cValues.put(ACCOUNT_COL_BIND_EMAIL, aInfo.getBindEmail());
        cValues.put(ACCOUNT_COL_AVATAR_PATH, aInfo.getPathAvatar());

        cValues.put(ACCOUNT_COL_TRAINER_ID, aInfo.getTrainerID());
        cValues.put(ACCOUNT_COL_TRAINER_NAME, aInfo.getTrainerName());
        cValues.put(ACCOUNT_COL_TRAINER_PHONE, aInfo.getTrainerPhone());
        cValues.put(ACCOUNT_COL_TRAINER_AVATAR, aInfo.getTrainerAvatar());
        cValues.put(ACCOUNT_COL_CLUB_INFO, aInfo.getClubInfo());

        // Stamping the current time on every save is what lets getLastLogoutUser find the most
        // recently written account.
        cValues.put(ACCOUNT_COL_LAST_MODIFY_TIME, System.currentTimeMillis());

        return cValues;
    }

    /**
     * account_setting
     */
    public boolean replaceAccountSetting(String strUserName, String strKey, String strValue) {
        // Returns true only when the row was written; a null or empty user name or key, or a null
        // value, returns false without touching the database, while an empty value is still
        // stored.
        boolean bRet = false;
        if (!TextUtils.isEmpty(strUserName) && !TextUtils.isEmpty(strKey) && strValue != null) {

            SQLiteDatabase db = null;
            try {
                db = getDataBase();
                ContentValues cValues = new ContentValues();
                cValues.put(ACCOUNT_SETTING_COL_ACCOUNT_NAME, strUserName);
                cValues.put(ACCOUNT_SETTING_COL_ITEM_KEY, strKey);
                cValues.put(ACCOUNT_SETTING_COL_ITEM_VALUE, strValue);
                // REPLACE deletes any row with the same (account_name, item_key) key and inserts
                // the new one, so calling this with ("u1", "theme", "dark") and then ("u1",
                // "theme", "light") leaves one row holding "light".
                long lRet = db.replace(TABLE_ACCOUNT_SETTING, null, cValues);
                if (lRet == -1) {
                    MLog.e(TAG, "addAccountsetting fail");
                } else {
                    bRet = true;
                }
            } catch (Exception ex) {
                MLog.e(TAG, ex.toString());
            }
        }
        return bRet;
    }

    /**
     * Returns the stored value, or "" when no row matches, the query throws, or the stored value
     * is null, so callers never receive null.
     */
    public String getSettingStringValue(String strUserName, String strKey) {
        SQLiteDatabase db = getDataBase();
        Cursor c = null;
        String strRet = "";

        try {
            String strSelect = ACCOUNT_SETTING_COL_ACCOUNT_NAME + " =? AND " + ACCOUNT_SETTING_COL_ITEM_KEY + " =? ";
            String strParam[] = {strUserName, strKey};
            c = db.query(TABLE_ACCOUNT_SETTING, null, strSelect, strParam, null, null, null, "1");
            // The limit "1" means this loop runs at most once.
            while (c.moveToNext()) {
                strRet = c.getString(c.getColumnIndex(ACCOUNT_SETTING_COL_ITEM_VALUE));
            }
        } catch (Exception ex) {
            MLog.e(TAG, ex.toString());

        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (strRet == null)
            strRet = "";
        return strRet;
    }

    /**
     * Deletes the single (account_name, item_key) row; a missing pair changes nothing and no
     * result is reported.
     */
    public void removeSettingKey(String strUserName, String strKey) {
        SQLiteDatabase db = getDataBase();
        String strSelect = ACCOUNT_SETTING_COL_ACCOUNT_NAME + " =? AND " + ACCOUNT_SETTING_COL_ITEM_KEY + " =? ";
        String strParam[] = {strUserName, strKey};
        db.delete(TABLE_ACCOUNT_SETTING, strSelect, strParam);
    }

    /**
     * Collects every key/value pair stored for one account; the argument is matched against
     * account_name. Returns an empty map when nothing matches or the query fails.
     */
    public HashMap<String, String> getAccountSettings(String strAccountID) {
        SQLiteDatabase db = getDataBase();
        Cursor c = null;
        HashMap<String, String> mapRet = new HashMap<String, String>();
        try {
            String strSelect = ACCOUNT_SETTING_COL_ACCOUNT_NAME + "=?";
            c = db.query(TABLE_ACCOUNT_SETTING, null, strSelect, new String[]{strAccountID}, null, null, null, null);
            while (c.moveToNext()) {
                String strKey = c.getString(c.getColumnIndex(ACCOUNT_SETTING_COL_ITEM_KEY));
                String strValue = c.getString(c.getColumnIndex(ACCOUNT_SETTING_COL_ITEM_VALUE));
                mapRet.put(strKey, strValue);
            }
        } catch (Exception ex) {
            MLog.e(TAG, ex.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mapRet;
    }

    /**
     * Loads every member row in whatever order SQLite returns them, with no sorting; returns an
     * empty list on error, or the members read before the error.
     */
    public ArrayList<MemberInfo> getMemberInfoLst() {
        SQLiteDatabase db = getDataBase();
        Cursor c = null;
        ArrayList<MemberInfo> arrMember = new ArrayList<MemberInfo>();

        try {
            c = db.query(TABLE_MEMBER, null, null, null, null, null, null);
            while (c.moveToNext()) {
                arrMember.add(getMemberInfoFromCursor(c));
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return arrMember;
    }

    /**
     * Besides the stored columns, derives a lowercase sort key from the nick name with
     * ContactLocaleUtils using the CHINESE name style and stores it through setNamePY.
     */
    private MemberInfo getMemberInfoFromCursor(Cursor c) {
        MemberInfo m = new MemberInfo();
        m.setID(c.getString(c.getColumnIndex(MEMBER_COL_UUID)));
        m.setNickName(c.getString(c.getColumnIndex(MEMBER_COL_NICK_NAME)));
        m.setSex(c.getInt(c.getColumnIndex(MEMBER_COL_SEX)));
        m.setUserType(c.getInt(c.getColumnIndex(MEMBER_COL_USER_TYPE)));
        m.setBindMobile(c.getString(c.getColumnIndex(MEMBER_COL_BIND_MOBILE)));
        m.setBindEmail(c.getString(c.getColumnIndex(MEMBER_COL_BIND_EMAIL)));
        m.setPathAvatar(c.getString(c.getColumnIndex(MEMBER_COL_AVATAR_PATH)));
        m.setClubInfo(c.getString(c.getColumnIndex(MEMBER_COL_CLUB_INFO)));
        m.setLastTrainTime(c.getLong(c.getColumnIndex(MEMBER_COL_LAST_TRAIN_TIME)));
        String strPY = ContactLocaleUtils.getIntance().getSortKey(m.getNickName(), FullNameStyle.CHINESE);
        m.setNamePY(strPY.toLowerCase());
        return m;
    }

    /**
     * Returns false for a null member, a member without an ID, or a failed write; otherwise
     * REPLACE on the uuid primary key adds a new member or overwrites the existing one.
     */
    public boolean replaceMemberInfo(MemberInfo mInfo) {
        boolean bRet = false;
        if (mInfo != null) {
            SQLiteDatabase db = getDataBase();
            ContentValues cValues = getMemberInfoContentValues(mInfo);
            if (cValues == null) {
                MLog.e(TAG, "replaceMemberInfo: can't get ContentValue");

            } else {
                long lRet = db.replace(TABLE_MEMBER, null, cValues);

                if (lRet == -1) {
                    MLog.e(TAG, "replaceMemberInfo fail");
                } else {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * Returns null instead of values when the ID is empty, because uuid is the NOT NULL primary
     * key and the row could not be written; replaceMemberInfo checks for that null.
     */
    private ContentValues getMemberInfoContentValues(MemberInfo mInfo) {
        ContentValues cValues = new ContentValues();

        if (!TextUtils.isEmpty(mInfo.getID())) {
            cValues.put(MEMBER_COL_UUID, mInfo.getID());
            cValues.put(MEMBER_COL_NICK_NAME, mInfo.getNickName());
            cValues.put(MEMBER_COL_SEX, mInfo.getSex());
            cValues.put(MEMBER_COL_USER_TYPE, mInfo.getUserType());
            cValues.put(MEMBER_COL_BIND_MOBILE, mInfo.getBindMobile());
            cValues.put(MEMBER_COL_BIND_EMAIL, mInfo.getBindEmail());
            cValues.put(MEMBER_COL_AVATAR_PATH, mInfo.getPathAvatar());
            cValues.put(MEMBER_COL_CLUB_INFO, mInfo.getClubInfo());
            cValues.put(MEMBER_COL_LAST_TRAIN_TIME, mInfo.getLastTrainTime());
        } else {
            MLog.e(TAG, "member id is null: " + mInfo.getNickName());
            cValues = null;
        }

        return cValues;
    }

    public void deleteAllMemberInfo() {
        SQLiteDatabase db = getDataBase();
        // A null where clause removes every row in the member table.
        db.delete(TABLE_MEMBER, null, null);
    }

    /**
     * @return 获取可写数据库, 未打开时重新打开
     */
    public SQLiteDatabase getDataBase() {
        // The context is taken from the application, so this also works when no caller ever
        // supplied one.
        if (mContext == null) {
            mContext = MyApplication.getAppContext();
        }
        if (mDB == null || !mDB.isOpen()) {
            // Opening through SQLiteOpenHelper runs onCreate for a new file or onUpgrade when the
            // stored version is lower than DB_VERSION.
            DatabaseHelper openHelper = new DatabaseHelper(mContext);
            mDB = openHelper.getWritableDatabase();
        }

        return mDB;
    }

    /**
     * Owns the schema version and migrations: each row of strUpgradeSqls holds the statements that
     * move the schema up by one version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public static int DB_VERSION;
        public static String strUpgradeSqls[][] = {{"ALTER TABLE " + TABLE_ACCOUNT + " ADD " + ACCOUNT_COL_TRAINER_AVATAR + " VARCHAR;"}};

        static {
            // The version is derived from the migration count, so appending a row raises it
            // automatically; with one row the version is 2.
            DB_VERSION = strUpgradeSqls.length + 1;
        }

        DatabaseHelper(Context context) {
            super(context, DB_SYS_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.beginTransaction();
            try {
                // Runs the rows from the stored version up to the current one: for oldVersion 1
                // and DB_VERSION 2, i takes only the value 0, so strUpgradeSqls[0] is applied (v1
                // -> v2).
                for (int i = oldVersion - 1; i < (DB_VERSION - 1); i++) {
                    MLog.d(TAG, DB_SYS_NAME + " onUpgrade ====== v" + (i + 1) + " -> v" + (i + 2));
                    for (int j = 0; j < strUpgradeSqls[i].length; ++j) {
                        MLog.d(TAG, DB_SYS_NAME + " onUpgrade sql: " + strUpgradeSqls[i][j]);
                        // Empty strings are skipped, so a row can hold placeholder entries.
                        if (!TextUtils.isEmpty(strUpgradeSqls[i][j])) {
                            db.execSQL(strUpgradeSqls[i][j]);
                        }
                    }
                }

                MLog.d(TAG, DB_SYS_NAME + " onUpgrade finished. current version: " + DB_VERSION);
                // Marked successful only after every statement ran; an exception skips this line,
                // is logged rather than rethrown, and endTransaction then ends the transaction
                // without committing it.
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                MLog.e(TAG, ex.toString());
            } finally {
                db.endTransaction();
            }
        }

        // create tables
        private void createDatabase(SQLiteDatabase db) {
            try {

                // All three statements use IF NOT EXISTS, so running them against existing tables
                // has no effect; a failure is logged and the rest of the statements are skipped.
                db.execSQL(ACCOUNT_USER_INFO_CREATE);
                db.execSQL(ACCOUNT_SETTING_CREATE);
                db.execSQL(MEMBER_INFO_CREATE);
            } catch (Exception ex) {
                MLog.e(TAG, ex.toString());
            }
        }
    }
}
