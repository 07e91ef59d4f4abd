/*
 * Shows the profile of the user whose UUID arrives in the launch Intent. It lets that user change
 * avatar, sex, club and trainer, or open the screens that edit name, email, club and trainer.
 * Field values are read from GlobalMng's stored user info by refreshAccountInfo, which runs on
 * every resume and after each successful change, so edits made on other screens show when this one
 * returns. Click listeners are wired only for account users, so other users get a read-only view.
 * Each change runs in a private AsyncTask that shows a wait dialog, calls AccountInfoBuss,
 * ClubBuss or ImgBuss in the background, then toasts the result on the main thread.
 */
package com.cynefen.myptyoga.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.buss.ClubBuss;
import com.cynefen.myptyoga.buss.ImgBuss;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.model.ClubInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.FileUtil;
import com.cynefen.myptyoga.utils.ImageCropUtil;
import com.cynefen.myptyoga.utils.ImgToolKit;
import com.cynefen.myptyoga.utils.MLog;

public class AccountSettingActivity extends BaseActionBarActivity {
    private static final String TAG = AccountSettingActivity.class.getSimpleName();

    /**
     * Extra key shared by launchActivity and onCreate.
     */
    private static final String INTENT_KEY_UUID = "intent_key_uuid";

    // controls
    private TextView mTxtName;

    private ImageView mImgAvatar;

    private TextView mTxtSex;

    private TextView mTxtPhoneNum;

    private TextView mTxtEmail;

    private TextView mTxtYogaShop;

    private TextView mTxtMyTrainer;

    private View mBtnDelTrainer;

    /**
     * Fixed in onCreate from the user info. It decides both which rows get click listeners and
     * whether refreshAccountInfo shows the trainer row.
     */
    private boolean mIsAccount;

    /**
     * Sex value cached at each refresh. The sex dialog compares against it to skip unchanged
     * choices, and the avatar upload sends it again.
     */
    private int mCurrSex;

    /**
     * Set at each refresh from whether the user has a club. It decides whether tapping the shop
     * row opens the remove-or-change dialog or goes straight to club search.
     */
    private boolean mHasClub;

    /**
     * Cropped avatar bitmap, kept after it is shown and handed to the upload task.
     */
    private Bitmap mBmpAvatar;

    private String mCurrUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account_txt_title_setting);

        // get current operation user's UUID
        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);

        // first thing is to get current user's data
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        // Without a known user the screen cannot show anything, so it finishes before any view is
        // looked up.
        if (uInfo == null) {
            MLog.e(TAG, "no user found for UUID: "+mCurrUUID);
            Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mIsAccount = uInfo.isAccount();

        mTxtName = (TextView) findViewById(R.id.btn_name);
        mImgAvatar = (ImageView) findViewById(R.id.btn_img_avatar);
        mTxtSex = (TextView) findViewById(R.id.txt_sex);
        mTxtPhoneNum = (TextView) findViewById(R.id.txt_phone);
        mTxtEmail = (TextView) findViewById(R.id.txt_email);
        mTxtYogaShop = (TextView) findViewById(R.id.txt_yoga_shop);
        mTxtMyTrainer = (TextView) findViewById(R.id.txt_my_trainer);
        mBtnDelTrainer = findViewById(R.id.btn_del_trainer);

        // Users who are not accounts get no listeners, so every row on their screen is inert.
        if (mIsAccount) {
            // only account can do this settings

            mImgAvatar.setOnClickListener(this);
            mBtnDelTrainer.setOnClickListener(this);

            // btn_img_avatar is the same view as mImgAvatar, so this call only sets the same
            // listener again.
            findViewById(R.id.btn_img_avatar).setOnClickListener(this);
            findViewById(R.id.btn_name).setOnClickListener(this);
            findViewById(R.id.btn_sex).setOnClickListener(this);
            findViewById(R.id.btn_email).setOnClickListener(this);
            findViewById(R.id.btn_yoga_shop).setOnClickListener(this);
            findViewById(R.id.btn_my_trainer).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // do refresh the account related data
        refreshAccountInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * launch this activity
     *
     * @param context the context
     * @param strUUID the users UUID
     */
    public static void launchActivity(Context context, String strUUID) {
        Intent intent = new Intent(context, AccountSettingActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        context.startActivity(intent);
    }

    /**
     * Copies the stored user's fields into the views and caches sex and club state. It returns
     * false and leaves the views unchanged when the UUID no longer resolves to a user.
     */
    private boolean refreshAccountInfo() {
        boolean ok;

        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        if (uInfo != null) {
            ImgLoadMng.getInstance().displayAvatar(uInfo.getAvatarUrlSmall(),
                    mImgAvatar);

            String currNickName = uInfo.getNickName();
            mTxtName.setText(currNickName);

            mCurrSex = uInfo.getSex();
            // The label comes from isMale, while the sex dialog derives its checked item from
            // whether mCurrSex is 0.
            mTxtSex.setText(uInfo.isMale() ? getString(R.string.txt_male) : getString(R.string.txt_female));

            mTxtPhoneNum.setText(uInfo.getBindMobile());
            mTxtEmail.setText(uInfo.getBindEmail());

            // Both checks are needed: mIsAccount was fixed in onCreate, while uInfo is read fresh,
            // and the cast to AccountInfo is made only when the fresh object reports that it is an
            // account.
            if (mIsAccount && uInfo.isAccount()) {
                AccountInfo aInfo = (AccountInfo) uInfo;
                if (!TextUtils.isEmpty(aInfo.getTrainerID())) {
                    // has trainer, we need to show the delete action button
                    mBtnDelTrainer.setVisibility(View.VISIBLE);
                } else {
                    // has no trainer
                    mBtnDelTrainer.setVisibility(View.GONE);
                }

                mTxtMyTrainer.setText(aInfo.getTrainerName());
            } else {
                // Users who are not accounts have no trainer row at all.
                mTxtMyTrainer.setVisibility(View.GONE);
                mBtnDelTrainer.setVisibility(View.GONE);
            }

            ClubInfo cInfo = uInfo.getClub();
            // When there is no club the shop text is cleared, so a name from a club the user has
            // left does not linger.
            if (cInfo != null) {
                mHasClub = true;
                mTxtYogaShop.setText(cInfo.getFullName());
            } else {
                mHasClub = false;
                mTxtYogaShop.setText("");
            }

            ok = true;
        } else {
            MLog.e(TAG, "no account found");
            ok = false;
        }

        return ok;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than OK are ignored. Every OK result goes to ImageCropUtil with a size of
        // 480. Only when it reports success for REQUEST_CROP is the cropped file loaded and
        // uploaded, so results of earlier steps end here.
        if (resultCode == Activity.RESULT_OK) {
            // capture the image process
            boolean bRet = ImageCropUtil.dealOnActivityResult(this,
                    requestCode,
                    resultCode,
                    data,
                    480,
                    null);
            if (bRet && requestCode == ImageCropUtil.REQUEST_CROP) {
                // we should load the temp file
                mBmpAvatar = ImgToolKit.loadBitmapForFixSize(FileUtil.getCropTempPath(),
                        480);
                if (mBmpAvatar != null) {
                    // The new avatar is shown at once, before the upload finishes. A failed upload
                    // is reported only by a toast.
                    mImgAvatar.setImageBitmap(mBmpAvatar);
                    // upload the avatar to the server
                    ModAvatarTask aTask = new ModAvatarTask(mBmpAvatar, mCurrSex);
                    aTask.execute();
                } else {
                    MLog.e(TAG, "load image from file failed");
                    Toast.makeText(this,
                            getString(R.string.reg_err_msg_load_photo),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_img_avatar : {
                ImageCropUtil.showActionSelectDlg(this);
                break;
            }

            case R.id.btn_name: {
                NickNameSettingActivity.launchActivity(this);
                break;
            }

            case R.id.btn_sex: {
                showSexSelectDlg();
                break;
            }

            case R.id.btn_email: {
                EmailSettingActivity.launchActivity(this);
                break;
            }

            // With a club the user chooses between removing and changing it. Without one, search
            // is the only action.
            case R.id.btn_yoga_shop: {
                if (mHasClub) {
                    showClubChooseDlg();
                } else {
                    ClubSearchActivity.launchActivity(this);
                }
                break;
            }

            case R.id.btn_my_trainer: {
                MyTrainerActivity.launchActivity(this);
                break;
            }


            case R.id.btn_del_trainer: {
                showDelTrainerDlg();
                break;
            }

            default: break;
        }
    }

    /**
     * Confirming shows a wait dialog and starts DelTrainerTask, whose onPreExecute shows one as
     * well. Cancel does nothing.
     */
    private void showDelTrainerDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.account_txt_my_trainer);
        builder.setMessage(R.string.account_msg_del_trainer_dlg);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showWaitDlg(true, false);
                // try to remove the trainer
                DelTrainerTask tTask = new DelTrainerTask();
                tTask.execute();
            }
        });
        builder.setNegativeButton(R.string.txt_cancel, null);

        AlertDialog dlg = builder.create();
        dlg.show();
    }


    /**
     * Shared result handler for the profile edit tasks. On success the views are rebuilt from the
     * stored user info; on failure the given error message is toasted and nothing is refreshed.
     */
    private void showModResultToastAndRefreshUI(boolean bResult, String strErrMsg) {
        if (bResult) {
            Toast.makeText(this,
                    R.string.account_msg_info_mod_success,
                    Toast.LENGTH_SHORT).show();

            // refresh the account info
            refreshAccountInfo();
        } else {
            Toast.makeText(this,
                    strErrMsg,
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Offers male and female as a single choice that is applied as soon as an item is tapped.
     */
    private void showSexSelectDlg() {
        final CharSequence[] items = new CharSequence[] {
                getString(R.string.txt_male),
                getString(R.string.txt_female)
        };
        // sex 0 is male, anything else is shown as female
        int checkedItem = mCurrSex != 0 ? 1 : 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txt_sex);
        builder.setNegativeButton(R.string.txt_cancel, null);
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // A request is sent only when the choice differs from mCurrSex. For example, with
                // mCurrSex 0, tapping female sends 1 and tapping male sends nothing. The dialog
                // closes either way.
                if (item == 0) {
                    if (mCurrSex != 0) {
                        ModifyInfoTask sTask = new ModifyInfoTask(0, "");
                        sTask.execute();
                    }
                } else if (item == 1) {
                    if (mCurrSex != 1) {
                        ModifyInfoTask sTask = new ModifyInfoTask(1, "");
                        sTask.execute();
                    }
                }
                dialog.dismiss();
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }


    /**
     * Sends a sex and email change through AccountInfoBuss with empty strings for the other two
     * arguments. The sex dialog passes an empty email.
     */
    private class ModifyInfoTask extends AsyncTask<String, Integer, Boolean> {

        private int mTSex;

        private String mTEmail;

        public ModifyInfoTask(int nSex, String strEmail) {
            mTSex = nSex;
            mTEmail = strEmail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return AccountInfoBuss.modAccountInfo("", mTSex, mTEmail, "");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg("", false);
            showModResultToastAndRefreshUI(result,
                    AccountInfoBuss.getLastErrMsg());
        }
    }


    /**
     * Uploads the bitmap first, then saves the returned URL together with the cached sex in one
     * account update.
     */
    private class ModAvatarTask extends AsyncTask<String, Integer, Boolean> {
        private int mTSex;
        private Bitmap mAvatar;

        public ModAvatarTask(Bitmap avatar, int nSex) {
            mTSex = nSex;
            mAvatar = avatar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String strAvatarUrl = null;
            // A null or recycled bitmap skips the upload and leaves the URL null, so the task
            // fails without calling the account update.
            if (mAvatar != null && !mAvatar.isRecycled()) {
                // should upload the file first
                strAvatarUrl = ImgBuss.uploadImg(mAvatar, true);
                MLog.d(TAG, "avatar url: "+strAvatarUrl);
            }

            if (TextUtils.isEmpty(strAvatarUrl)) {
                return false;
            }

            return AccountInfoBuss.modAccountInfo("", mTSex,
                    "", strAvatarUrl);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg("", false);
            showModResultToastAndRefreshUI(result,
                    AccountInfoBuss.getLastErrMsg());
        }
    }


    /**
     * Holds the radio choice between taps because the OK button's listener does not receive it. It
     * is reset to 0 each time the dialog opens, to match the preselected item.
     */
    private int mClubSelectIndex;

    private void showClubChooseDlg() {
        final CharSequence[] items = new CharSequence[] {
                getString(R.string.account_dlg_item_remove_club),
                getString(R.string.account_dlg_item_change_club)
        };
        mClubSelectIndex = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.account_dlg_title_club_choose);
        builder.setNegativeButton(R.string.txt_cancel, null);
        // Tapping an item only records it, and the dialog stays open until OK or cancel is
        // pressed.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // do not dismiss the dialog at this stage.
                // store the selected index
                mClubSelectIndex = item;
            }
        });
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 0 leaves the current club, and 1 opens club search to pick a new one.
                if (mClubSelectIndex == 0) {
                    QuitClubTask qTask = new QuitClubTask();
                    qTask.execute();
                } else if (mClubSelectIndex == 1) {
                    ClubSearchActivity.launchActivity(AccountSettingActivity.this);
                }
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }


    /**
     * Leaves the current club through ClubBuss. On success the views are rebuilt from the stored
     * user info, and on failure AccountInfoBuss's last error message is toasted.
     */
    private class QuitClubTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return ClubBuss.quitClub();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            if (result) {
                // quit the club success
                Toast.makeText(AccountSettingActivity.this,
                        R.string.account_msg_quit_club_success,
                        Toast.LENGTH_SHORT).show();
                // refresh the account info
                refreshAccountInfo();
            } else {
                Toast.makeText(AccountSettingActivity.this,
                        AccountInfoBuss.getLastErrMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Removes the user's trainer. The views are refreshed after both success and failure, so the
     * delete button and trainer name follow the stored data either way.
     */
    private class DelTrainerTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(R.string.txt_wait_dlg, true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return AccountInfoBuss.delTrainer();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            if (result) {
                // success
                Toast.makeText(AccountSettingActivity.this,
                        R.string.account_msg_del_trainer_success,
                        Toast.LENGTH_SHORT).show();
            } else {
                // failed
                Toast.makeText(AccountSettingActivity.this,
                        AccountInfoBuss.getLastErrMsg(),
                        Toast.LENGTH_SHORT).show();
            }

            refreshAccountInfo();
        }

    }
}
