/*
 * Routes app start: if AccountInfoMng holds a current account the main screen opens, otherwise the
 * login screen, and this screen finishes so back does not return to it.
 */
package com.cynefen.myptyoga.ui.login;

import android.app.Activity;
import android.os.Bundle;

import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.ui.main.MainActivity;

public class LoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
        if (aInfo != null) {
            MainActivity.launchActivity(this);
        } else {
            LoginActivity.launchActivity(this);
        }
        finish();
    }
}
