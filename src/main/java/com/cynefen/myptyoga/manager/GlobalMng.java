/*
 * Holds app-wide account actions and a 120-second verification countdown as a lazily created
 * singleton. getUserInfoByID resolves an ID against the current account and its members, and
 * logoutAccount clears stored login state. startCountDownForVerifyBtn runs a timer that posts
 * GEvent.VerifyCountDown on EventBus every second, while isCountDownForVerifyBtnEnd checks the
 * same window from the saved start time.
 */
package com.cynefen.myptyoga.manager;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.cynefen.myptyoga.db.SysDBHelper;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.model.MemberInfo;

import de.greenrobot.event.EventBus;

public class GlobalMng {
    private static GlobalMng mInstance = null;
    private long mGetVerifyStartTime;

    public static GlobalMng getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalMng();
        }
        return mInstance;
    }

    public BaseUserInfo getUserInfoByID(final String strUUID) {
        BaseUserInfo baseInfo = null;

        // Returns null for an empty ID, when no account is current, or when the ID matches neither
        // the account nor one of its members.
        if (TextUtils.isEmpty(strUUID)) return baseInfo;

        AccountInfo accountInfo = AccountInfoMng.getInstance()
                .getCurrAccountInfo();
        if (accountInfo != null) {
            if (!accountInfo.getID().equals(strUUID)) {
                // 如果，不是当前账户本人信息
                // 从好友信息搜索
                baseInfo = accountInfo
                        .getMemberInfoByID(strUUID);
            } else {
                baseInfo = accountInfo;
            }
        }

        return baseInfo;
    }

    public void initForAccountLogin(String strUUID) {
        BodyTestMng.getInstance().removeTempBodyTestResult(strUUID);
    }

    public void logoutAccount() {
        // Clears the database login flag, then the in-memory account, then commits the removal of
        // the alarm lead time so the next login starts without it.
        SysDBHelper.getInstance().clearLoginFlag();
        AccountInfoMng.getInstance().clearAccount();
        ConfigMng.getInstance().removeKey(ConfigMng.KEY_ALARM_BEFORE_TIME, true);
    }

    public void exitProcess() {
        android.os.Process.killProcess(android.os.Process.myPid()); // 获取PID
        System.exit(0); // 常规java、c#的标准退出法，返回值为0代表正常退出
    }

    public void startCountDownForVerifyBtn() {
        // Each call resets the start time and starts a new timer; a timer started earlier keeps
        // posting events until it finishes.
        mGetVerifyStartTime = System.currentTimeMillis();

        TimeCount time = new TimeCount(120000, 1000); // 构造CountDownTimer对象
        time.start(); // 开始计时
    }

    public boolean isCountDownForVerifyBtnEnd() {
        boolean bRet = false;
        long lCurrTime = System.currentTimeMillis();
        long lInterval = lCurrTime - mGetVerifyStartTime;

        // Uses wall-clock time, not the timer: 119500 ms elapsed gives 119 and false, while 120000
        // ms gives 120 and true. Before any start the start time is 0, so this returns true.
        // Because of abs, a clock set back by 120 s or more also counts as ended.
        if (Math.abs((lInterval / 1000)) >= 120) {
            bRet = true;
        }

        return bRet;
    }

    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            int nCountValue = 0;
            EventBus.getDefault().post(
                    new GEvent.VerifyCountDown(nCountValue, true));
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // The cast applies before the division, so 59999 ms left posts 59; onFinish then posts
            // 0 with the finished flag set to true.
            int nCountValue = (int) millisUntilFinished / 1000;
            EventBus.getDefault().post(
                    new GEvent.VerifyCountDown(nCountValue, false));
        }

    }
}
