/*
 * Shows one user's home screen, with the avatar and nickname for the UUID given in the fragment
 * arguments and buttons that open account settings, body test, training plan, alarm and history
 * screens for that same UUID. newInstance stores the UUID in the arguments, and onCreateView reads
 * it back into mCurrUUID. The account button is always wired, but the other four only when the
 * UUID is non-empty. onResume redraws the avatar and name from GlobalMng each time the fragment
 * comes back. The body test button either offers to resume a saved temporary result through a
 * dialog or fetches test info in a background task before opening the test screen.
 */
package com.cynefen.myptyoga.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.BodyTestBuss;
import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseFragment;
import com.cynefen.myptyoga.ui.alarm.AlarmActivity;
import com.cynefen.myptyoga.ui.bodytest.BodyTestActivity;
import com.cynefen.myptyoga.ui.history.MainHistoryActivity;
import com.cynefen.myptyoga.ui.plan.TrainPlanActivity;
import com.cynefen.myptyoga.ui.setting.AccountSettingActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.widget.CircleImageView;

public class UserMainFragment extends BaseFragment {
    private static final String TAG = UserMainFragment.class.getSimpleName();

    /**
     * newInstance writes the UUID under this key and onCreateView reads it back with the same key.
     */
    private static final String BUNDLE_KEY_UUID = "bundle_key_uuid";

    private CircleImageView mImgAvatar;
    private TextView mTxtNickName;

    /**
     * Read from the arguments in onCreateView and passed unchanged to every activity launched from
     * here; it may be null or empty if the arguments lacked it.
     */
    private String mCurrUUID;

    /**
     * onCreateView calls getArguments().getString directly, so the fragment needs the arguments
     * Bundle this factory attaches.
     */
    public static Fragment newInstance(String strUUID) {
        Fragment fragment = new UserMainFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_UUID, strUUID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_main, container, false);
        view.findViewById(R.id.btn_account).setOnClickListener(this);
        mImgAvatar = (CircleImageView) view.findViewById(R.id.img_avatar);
        // The colour string is ARGB, so alpha 0x33 gives a faint dark ring of roughly 20% opacity.
        mImgAvatar.setBorderColor(Color.parseColor("#330C0C0C"));
        mImgAvatar.setBorderWidth(7);
        mTxtNickName = (TextView) view.findViewById(R.id.txt_nick_name);

        mCurrUUID = getArguments().getString(BUNDLE_KEY_UUID);
        // With an empty UUID only the account button responds, and the test, plan, alarm and
        // history buttons get no listener.
        if (TextUtils.isEmpty(mCurrUUID)) {
            MLog.e(TAG, "onCreateView get null UUID");
        } else {
            view.findViewById(R.id.btn_test).setOnClickListener(this);
            view.findViewById(R.id.btn_train_plan).setOnClickListener(this);
            view.findViewById(R.id.btn_alarm).setOnClickListener(this);
            view.findViewById(R.id.btn_history).setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreateView lets changes made in the screens launched
        // from this fragment show up on return.
        refreshUIData();
    }

    private void refreshUIData() {
        // When no user info exists for the UUID, including a null UUID, the avatar and nickname
        // keep whatever they showed before.
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        if (uInfo != null)   {
            ImgLoadMng.getInstance().displayAvatar(uInfo.getAvatarUrlSmall(), mImgAvatar);
            if (mTxtNickName != null) {
                mTxtNickName.setText(uInfo.getNickName());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_account:
                AccountSettingActivity.launchActivity(getActivity(), mCurrUUID);
                break;
            case R.id.btn_test:
                // A saved temporary result for this user makes the user choose between continuing
                // and starting over. Otherwise the test info is fetched at once.
                if (BodyTestMng.getInstance().hasTempResult(mCurrUUID)) {
                    showConfirmDlg();
                } else {
                    GetTestInfoTask gTask = new GetTestInfoTask();
                    gTask.execute();
                }
                break;
            case R.id.btn_train_plan:
                TrainPlanActivity.launchActivity(getActivity(), mCurrUUID);
                break;
            case R.id.btn_alarm:
                AlarmActivity.launchActivity(getActivity(), mCurrUUID);
                break;
            case R.id.btn_history:
                MainHistoryActivity.launchActivity(getActivity(), mCurrUUID);
                break;
        }
    }

    private void showConfirmDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.body_test_title);
        builder.setMessage(R.string.body_test_dlg_msg_cover);
        builder.setPositiveButton(R.string.body_test_dlg_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Continue loads the temporary test info first, then this user's saved result,
                // whose return value becomes the step index passed to BodyTestActivity. If the
                // temporary info fails to load, the dialog just closes and nothing is launched.
                boolean bTempLoad = BodyTestMng.getInstance().loadTempBodyTestInfo();
                int nIndex = 0;
                if (bTempLoad) {
                    nIndex = BodyTestMng.getInstance().loadTempBodyTestResult(mCurrUUID);
                }
                if (bTempLoad) {
                    BodyTestActivity.launchActivity(getActivity(), mCurrUUID, nIndex);
                }
            }
        });
        builder.setNegativeButton(R.string.body_test_dlg_start_over, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Starting over runs the same fetch as the path with no temporary result, so the
                // test opens at index 0 on success.
                GetTestInfoTask gTask = new GetTestInfoTask();
                gTask.execute();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Fetches body test info off the main thread and keeps a wait dialog up for the whole call. It
     * is executed with no arguments, and the String parameters are not read.
     */
    private class GetTestInfoTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return BodyTestBuss.getBodyTestInfo();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            showWaitDlg(false);

            // True opens the test from its first step (index 0). False shows BodyTestBuss's last
            // error message as a short toast instead.
            if (result) {
                BodyTestActivity.launchActivity(getActivity(), mCurrUUID, 0);
            } else {
                Toast.makeText(getActivity(), BodyTestBuss.getLastErrMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
