/*
 * Collects a new account's nickname, sex, phone, verification code, password and email, plus an
 * optional cropped avatar, and registers the account on a background thread. The verify button
 * sends the phone to LoginAndRegistBuss.phoneActivate in VerifyCodeTask, and on success GlobalMng
 * starts a countdown; the GEvent.VerifyCountDown events that arrive through EventBus at
 * onEventMainThread disable and relabel that button. The register button runs checkValid and then
 * startReg, whose RegistTask uploads mBmpAvatar, calls registAccount and, on success, hands phone
 * and password to LoginActivity and finishes. The EventBus registration made in onCreate must be
 * undone in onDestroy.
 */
package com.cynefen.myptyoga.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.ImgBuss;
import com.cynefen.myptyoga.buss.LoginAndRegistBuss;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.DeviceUtil;
import com.cynefen.myptyoga.utils.FileUtil;
import com.cynefen.myptyoga.utils.ImageCropUtil;
import com.cynefen.myptyoga.utils.ImgToolKit;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;
import com.cynefen.myptyoga.widget.EdtTextWatcher;

import de.greenrobot.event.EventBus;

public class RegistActivity extends BaseActionBarActivity {
    private static final String TAG = RegistActivity.class
            .getSimpleName();

    /**
     * Starts this screen with a plain intent; registration needs no extras from the caller.
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, RegistActivity.class);
        context.startActivity(intent);
    }
    
    private ImageView mImgAvatar;
    /**
     * Decoded cropped avatar, null until a crop loads; RegistTask reads it from its background
     * thread and passes it to ImgBuss.uploadImg unchanged, null included.
     */
    private Bitmap mBmpAvatar;

    private EditText mEdtNickName;
    private RadioButton mRadioMale;
    private RadioButton mRadioFemale;
    private EditText mEdtUserPhone;
    private EditText mEdtVerifyCode;
    private EditText mEdtUserPwd;
    private EditText mEdtUserPwdRepeat;
    private EditText mEdtEmail;

    /**
     * Kept as a field so onEventMainThread can relabel it and toggle its enabled state while the
     * countdown runs.
     */
    private TextView mBtnGetVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.txt_regist);
        
        setContentView(R.layout.activity_regist);
        
        mImgAvatar = (ImageView)findViewById(R.id.img_avatar);
        findViewById(R.id.btn_avatar).setOnClickListener(this);

        mEdtNickName = (EditText)findViewById(R.id.edt_nick_name);
        mEdtNickName.addTextChangedListener(new EdtTextWatcher(mEdtNickName));

        mRadioMale = (RadioButton) findViewById(R.id.chk_sex_male);
        mRadioFemale = (RadioButton) findViewById(R.id.chk_sex_female);
        
        mEdtUserPhone = (EditText)findViewById(R.id.edt_user_phone);
        mEdtUserPhone.addTextChangedListener(new EdtTextWatcher(mEdtUserPhone));
        mEdtVerifyCode = (EditText)findViewById(R.id.edt_verify_code);
        mEdtVerifyCode.addTextChangedListener(new EdtTextWatcher(mEdtVerifyCode));
        mEdtUserPwd = (EditText)findViewById(R.id.edt_pwd);
        mEdtUserPwd.addTextChangedListener(new EdtTextWatcher(mEdtUserPwd));
        mEdtUserPwdRepeat = (EditText)findViewById(R.id.edt_pwd_repeat);
        mEdtEmail = (EditText)findViewById(R.id.edt_email);
        
        mBtnGetVerify = (TextView)findViewById(R.id.btn_get_verify);
        // Passing the activity itself routes this button, the avatar button and the register
        // button into the single onClick switch below.
        mBtnGetVerify.setOnClickListener(this);
        
        findViewById(R.id.btn_regist).setOnClickListener(this);
        
        // Subscribes this activity to countdown events; the bus keeps a reference until the
        // matching unregister in onDestroy, so removing that call would keep delivering events to
        // a destroyed screen.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        EventBus.getDefault().unregister(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        
        // The Up arrow enabled in onCreate is treated exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_verify:
            {
                String strPhoneNum = mEdtUserPhone.getText().toString().trim();
                // The phone is only checked for being non-empty after trimming; any format
                // checking is left to phoneActivate.
                if (!TextUtils.isEmpty(strPhoneNum)) {
                    // This wait dialog stays up until VerifyCodeTask.onPostExecute hides it,
                    // whatever the result.
                    showWaitDlg(true);
                    
                    VerifyCodeTask vTask = new VerifyCodeTask();
                    vTask.execute(mEdtUserPhone.getText().toString().trim());
                } else {
                    mEdtUserPhone.setError
                        (getString(R.string.reg_err_msg_phone_input));
                    mEdtUserPhone.requestFocus();
                }
                
                break;
            } 
            case R.id.btn_regist:
            {
                // checkValid stops at the first bad field, so a registration request is only built
                // when every check passes.
                if (checkValid()) {
                    startReg();
                }
                
                break;
            }
            case R.id.btn_avatar:
            {
                // Only opens the pick or capture choice; the chosen image comes back later through
                // onActivityResult.
                ImageCropUtil.showActionSelectDlg(this);
                
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the avatar already shown stays in place.
        if (resultCode == RESULT_OK) {
            // The 480 here matches the 480 used to load the crop below; ImageCropUtil handles each
            // step of the pick-and-crop flow, and only its final REQUEST_CROP step loads a bitmap
            // here.
            boolean bRet = ImageCropUtil.dealOnActivityResult(this, requestCode, resultCode, data, 
                    480, null);
            
            if (bRet) {
                if (requestCode == ImageCropUtil.REQUEST_CROP) {
                    // The field is overwritten before the null check, so a failed load also drops
                    // any avatar loaded earlier and RegistTask then receives null.
                    mBmpAvatar = ImgToolKit.loadBitmapForFixSize(FileUtil.getCropTempPath(), 480);
                    if (mBmpAvatar != null) {
                        mImgAvatar.setImageBitmap(mBmpAvatar);

                    } else {
                        MLog.e(TAG, "load image from file failed");
                        Toast.makeText(this, getString(R.string.reg_err_msg_load_photo), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    private void startReg() {
        String strNickName = mEdtNickName.getText().toString().trim();
        String strPhone = mEdtUserPhone.getText().toString().trim();
        String strVerify = mEdtVerifyCode.getText().toString().trim();
        String strPwd = mEdtUserPwd.getText().toString().trim();
        // Sex is coded 0 for male and 1 otherwise; since checkValid has already required one radio
        // to be checked, 1 means female.
        int nSex = 1;
        if (mRadioMale.isChecked()) {
            nSex = 0;
        }
        
        String strEmail = mEdtEmail.getText().toString().trim();
        // The device IMEI is sent with every registration, while the city is always sent as an
        // empty string.
        String strIMEI = DeviceUtil.getIMEI(this);
        String strCity = "";

        // This dialog stays up until RegistTask.onPostExecute hides it.
        showWaitDlg(R.string.reg_msg_doing_reg, true, true);
        
        // All form values are copied into the task on the UI thread so that doInBackground never
        // touches the views.
        RegistTask rTask = new RegistTask(strPhone, strVerify, strPwd, strNickName, nSex, strEmail, strIMEI, strCity);
        rTask.execute();
    }

    /**
     * Checks nickname, sex, phone, password and verification code in that order and returns false
     * at the first failure, after marking that field and focusing it. Fields that pass have their
     * error cleared, so a message left over from an earlier attempt disappears once corrected.
     */
    private boolean checkValid() {
        boolean bReturn = false;
        
        String strNickName = mEdtNickName.getText().toString().trim();
        if (TextUtils.isEmpty(strNickName)) {
            mEdtNickName.setError
                (getString(R.string.reg_err_msg_nick_name_input));
            mEdtNickName.requestFocus();
            return bReturn;
        } else {
            mEdtNickName.setError(null);
        }
        
        // Sex has no text field that can carry an error, so this failure is shown as a toast
        // instead.
        if (!mRadioMale.isChecked() && !mRadioFemale.isChecked()) {
            Toast.makeText(this, R.string.reg_err_msg_sex_select, 
                    Toast.LENGTH_SHORT).show();
            return bReturn;
        }
        
        String strUserPhone = mEdtUserPhone.getText().toString().trim();

        if (TextUtils.isEmpty(strUserPhone)) {
            mEdtUserPhone.setError
                (getString(R.string.reg_err_msg_phone_input));
            mEdtUserPhone.requestFocus();
            return bReturn;
        } else {
            mEdtUserPhone.setError(null);
        }

        // Both passwords are trimmed before comparison, so "abc " and "abc" count as equal, and
        // the trimmed value is what startReg later registers.
        String strUserPwd = mEdtUserPwd.getText().toString().trim();
        String strUserPwdRepeat = mEdtUserPwdRepeat.getText().toString().trim();
        if (TextUtils.isEmpty(strUserPwd)) {
            mEdtUserPwd.setError
                (getString(R.string.reg_err_msg_pwd_input));
            mEdtUserPwd.requestFocus();
            return bReturn;
        } else if (!Utils.isPasswordValid(strUserPwd)) {
            mEdtUserPwd.setError
                (getString(R.string.reg_err_msg_pwd_format));
            mEdtUserPwd.requestFocus();
            return bReturn;            
        } else if (!strUserPwd.equals(strUserPwdRepeat)) {
            mEdtUserPwd.setError
                (getString(R.string.reg_err_msg_pwd_not_equal));
            mEdtUserPwd.requestFocus();
            return bReturn;            
        } else {
            mEdtUserPwd.setError(null);
        }
        
        String strVerify = mEdtVerifyCode.getText().toString().trim();
        // Only emptiness is checked here; whether the code is correct is decided by registAccount
        // on the server side.
        if (TextUtils.isEmpty(strVerify)) {
            mEdtVerifyCode.setError
                (getString(R.string.reg_err_msg_verify_code_input));
            mEdtVerifyCode.requestFocus();
            return bReturn;
        } else {
            mEdtVerifyCode.setError(null);
        }
        
        bReturn = true;
        return bReturn;
    }

    /**
     * Takes the phone as its only parameter and returns phoneActivate's Boolean; failure text is
     * read afterwards from LoginAndRegistBuss.getLastErrMsg.
     */
    private class VerifyCodeTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String strPhone = params[0];
            return LoginAndRegistBuss.phoneActivate(strPhone);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            showWaitDlg(false);
            if (!result) {
                Toast.makeText(RegistActivity.this, LoginAndRegistBuss.getLastErrMsg(), 
                        Toast.LENGTH_SHORT).show();
            } else {
                // The countdown itself lives in GlobalMng; this screen only reacts to the
                // VerifyCountDown events it receives.
                GlobalMng.getInstance().startCountDownForVerifyBtn();
                Toast.makeText(RegistActivity.this, R.string.reg_msg_get_verify_success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ignores its execute parameters and works from the snapshot of form values taken in the
     * constructor.
     */
    private class RegistTask extends AsyncTask<String, Integer, Boolean> {

        private String mTPhone;
        private String mTVerify;
        private String mTPwd;
        private String mTNickName;
        private int mTSex;
        private String mEmail;
        private String mIMEI;
        private String mCity;
        
        public RegistTask(String strPhone, String strVerify, String strPwd, String strNickName, int nSex, 
                String strEmail, String strIMEI, String strCity) {
            mTPhone = strPhone;
            mTVerify = strVerify;
            mTPwd = strPwd;
            mTNickName = strNickName;
            mTSex = nSex;
            mEmail = strEmail;
            mIMEI = strIMEI;
            mCity = strCity;
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            // The avatar is uploaded before the account is created, and whatever URL comes back is
            // passed straight to registAccount; only registAccount's result decides success.
            String strAvatarUrl = ImgBuss.uploadImg(mBmpAvatar, true);
            MLog.d(TAG, "avatar url: " + strAvatarUrl);
            
            return LoginAndRegistBuss.registAccount(mTPhone, mTVerify, mTPwd, 
                    mTNickName, mTSex, mEmail, strAvatarUrl, mIMEI, mCity);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            showWaitDlg(false);
            // On success the same phone and trimmed password are handed to LoginActivity, and this
            // screen finishes so back does not return to the filled form.
            if (result) {
                LoginActivity.launchActivityForLogin
                    (RegistActivity.this, mTPhone, mTPwd);
                
                RegistActivity.this.finish();
            } else {
                Toast.makeText(RegistActivity.this, 
                        LoginAndRegistBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
        
    }
    
    /**
     * EventBus delivers this on the main thread by its method name. A finished event restores the
     * label and enables the button; otherwise the button is disabled and shows, for example, the
     * label plus " 45s" when countDown is 45. The null check covers events that arrive before the
     * button is found in onCreate.
     */
    public void onEventMainThread(GEvent.VerifyCountDown event) {
        if (mBtnGetVerify != null) {
            if (event.isFinish) {
                mBtnGetVerify.setText(R.string.btn_get_verify);
                mBtnGetVerify.setEnabled(true);
            } else {
                mBtnGetVerify.setEnabled(false);
                mBtnGetVerify.setText(getString(R.string.reg_btn_get_verify) + " " + event.countDown + "s");
            }
        }
    }
}
