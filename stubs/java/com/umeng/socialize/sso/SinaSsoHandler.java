// Stand-in for the Umeng social SDK: Sina Weibo SSO handler; logs in nowhere.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
