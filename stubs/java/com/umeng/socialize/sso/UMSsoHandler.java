// Stand-in for the Umeng social SDK: SSO login handler; no login screen is started, so a result is ignored.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
