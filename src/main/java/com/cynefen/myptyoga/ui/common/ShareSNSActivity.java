/*
 * Shares a link in one of two ways. One posts it as a web-page card to the WeChat timeline through
 * the WeChat SDK; the other posts text plus the URL to Sina Weibo through the Umeng social
 * service. onCreate reads the launch extras and closes the screen when the given UUID matches no
 * known user. It also registers the WeChat API handle that the share button later uses. The Weibo
 * path may start an SSO login, and onActivityResult hands its result to the SSO handler Umeng has
 * stored for that request code.
 */
package com.cynefen.myptyoga.ui.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

public class ShareSNSActivity extends BaseActionBarActivity{
    private static final String TAG = ShareSNSActivity.class.getSimpleName();

    private static final String INTENT_KEY_URL = "intent_key_new_plan_detail";
    private static final String INTENT_KEY_THUMB = "intent_key_thumb";
    private static final String INTENT_KEY_TITLE = "intent_key_title";
    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final int SHARE_THUMB_SIZE = 150;

    private IWXAPI api;
    /**
     * Umeng controller obtained under the "com.umeng.share" descriptor; the Weibo button and
     * onActivityResult both go through it, so the SSO handler set on its config is the one looked
     * up later.
     */
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    private String mCurrUUID;
    private String mTitle;
    private String mShareURL;
    private String mThumbPath;

    public static void launchActivity(Context context,String strUUID,String strTitle,String strURL,String strThumbPath){
        Intent intent = new Intent(context,ShareSNSActivity.class);
        intent.putExtra(INTENT_KEY_UUID,strUUID);
        intent.putExtra(INTENT_KEY_TITLE,strTitle);
        intent.putExtra(INTENT_KEY_URL,strURL);
        intent.putExtra(INTENT_KEY_THUMB,strThumbPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.txt_share);
        setContentView(R.layout.activity_share_sns);

        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);

        // The user record is only checked for existence; none of its fields are read afterwards.
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        if(null == uInfo){
            MLog.e(TAG,"no user found for UUID: "+mCurrUUID);
            Toast.makeText(this,R.string.err_msg_no_user_info_found,Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mTitle = getIntent().getStringExtra(INTENT_KEY_TITLE);
        mShareURL = getIntent().getStringExtra(INTENT_KEY_URL);
        mThumbPath = getIntent().getStringExtra(INTENT_KEY_THUMB);

        findViewById(R.id.btn_share_weixin).setOnClickListener(this);
        findViewById(R.id.btn_share_weibo).setOnClickListener(this);

        // Registration happens here, before any sendReq from onClick, and both calls use the same
        // app id string.
        api = WXAPIFactory.createWXAPI(this,"YOUR_WEIXIN_APP_ID",true);
        api.registerApp("YOUR_WEIXIN_APP_ID");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandle = false;
        // The action-bar up arrow, enabled in onCreate, behaves exactly like the back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            bHandle = true;
        }else{
            bHandle = super.onOptionsItemSelected(item);
        }
        return bHandle;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_share_weixin:
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = mShareURL;
                // The web-page object carries the link, while the title and description both come
                // from the same string resource.
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = getString(R.string.txt_share_content);
                msg.description = getString(R.string.txt_share_content);

                // The thumbnail is the bundled logo, decoded again on each tap.
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                msg.setThumbImage(thumb);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // A millisecond timestamp gives each request a distinct transaction string.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // WXSceneTimeline posts to the user's timeline rather than into a single chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(req);

                break;
            case R.id.btn_share_weibo:
                // 设置新浪微博SSO handler
                mController.getConfig().setSsoHandler(new SinaSsoHandler());
                // Weibo gets plain text, the share string with the URL appended directly and no
                // separator added.
                mController.setShareContent(getString(R.string.txt_share_sina)+mShareURL);

                mController.postShare(this,SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
                        int nStringResult = R.string.err_share_deny;
                        // Only status code 200 counts as success; any other code shows the denial
                        // message.
                        if(stCode == 200){
                            nStringResult = R.string.err_share_success;
                        }
                        Toast.makeText(ShareSNSActivity.this,getString(nStringResult),Toast.LENGTH_LONG).show();
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Umeng keeps SSO handlers keyed by request code; a null return means the result belongs
        // to another request and is left alone.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
