// Stand-in for the Umeng social SDK: sends nothing; postShare answers at once with STATUS_NOT_SENT,
// which the callers (status 200 = shared) show as a failed share.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {

    /** Status code of every post: not 200, the share did not leave the device. */
    public static final int STATUS_NOT_SENT = 40000;

    private final Config mConfig = new Config();
    private final SocializeEntity mEntity = new SocializeEntity();

    public Config getConfig() {
        return mConfig;
    }

    public void setShareContent(String content) {
        mEntity.shareContent = content;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
            listener.onComplete(platform, STATUS_NOT_SENT, mEntity);
        }
    }

    public static class Config {
        private UMSsoHandler mSsoHandler;

        public void setSsoHandler(UMSsoHandler handler) {
            mSsoHandler = handler;
        }

        /** No SSO login screen is ever started, so no request code belongs to a handler. */
        public UMSsoHandler getSsoHandler(int requestCode) {
            return null;
        }
    }
}
