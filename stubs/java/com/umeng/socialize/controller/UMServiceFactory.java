// Stand-in for the Umeng social SDK: hands out a share service that sends nothing (see UMSocialService).
package com.umeng.socialize.controller;

public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
