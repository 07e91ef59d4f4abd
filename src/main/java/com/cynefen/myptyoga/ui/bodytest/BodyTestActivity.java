/*
 * Walks one user through a cached, ordered list of body-test screens held by BodyTestMng, where
 * each entry shows either an action page or a category comment page. Pages are moved only by the
 * Previous and Next buttons, which call setCurrentItem. Both buttons may jump over a second
 * action, and both post an ActionEvent on EventBus so that live pages can refresh their scores.
 * Next also saves a temporary result. On the last page, Next posts the result from a background
 * task, then opens the final score screen. mCurrIndex is the shared position used by onCreate, the
 * click handler, the button styling and the saved state.
 */
package com.cynefen.myptyoga.ui.bodytest;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.BodyTestBuss;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.widget.MyViewPager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class BodyTestActivity extends BaseActionBarActivity {
    private static final String TAG = BodyTestActivity.class.getSimpleName();

    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    /**
     * Serves as both the intent extra key and the saved-state key for the page index.
     */
    private static final String INTENT_KEY_INDEX = "intent_key_index";

    private String mCurrUUID;
    private MyViewPager mPager;
    private MyPagerAdapter mAdapter;

    private TextView mBtnPrevious;
    private TextView mBtnNext;

    /**
     * Position in mArrShowLst and in the pager; refreshButtonText reads it, so it must stay within
     * the list's range.
     */
    private int mCurrIndex;
    /**
     * Taken from BodyTestMng once in onCreate; the adapter and the click logic both index into
     * this same list.
     */
    private ArrayList<BodyTestMng.ShowID> mArrShowLst;

    /**
     * The start index is passed through unchecked; onCreate hands it straight to the pager.
     */
    public static void launchActivity(Context ctx, String strUUID, int nPreSelectIndex) {
        Intent intent = new Intent(ctx, BodyTestActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        intent.putExtra(INTENT_KEY_INDEX, nPreSelectIndex);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_body_test);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.body_test_title);

        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        // finish() does not end onCreate, so the rest of the setup sits in else branches rather
        // than running on a missing user.
        if (uInfo == null) {
            MLog.e(TAG, "no user found for UUID: " + mCurrUUID);
            Toast.makeText(this,
                    R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mArrShowLst = BodyTestMng.getInstance().getArrShowID();
            // An empty list would make refreshButtonText call get on an empty list, so the
            // activity closes first.
            if (mArrShowLst.size() <= 0) {
                MLog.e(TAG, "no shown item in cache");
                Toast.makeText(this,
                        R.string.err_msg_no_body_test_info, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                mPager = (MyViewPager) findViewById(R.id.pager);
                mAdapter = new MyPagerAdapter(getSupportFragmentManager());

                mPager.setNoScroll(true);
                mPager.setAdapter(mAdapter);

                // A restored index wins over the intent extra, so rotation keeps the page the user
                // had reached.
                if (savedInstanceState != null) {
                    mCurrIndex = savedInstanceState.getInt(INTENT_KEY_INDEX);
                } else {
                    mCurrIndex = getIntent().getIntExtra(INTENT_KEY_INDEX, 0);
                }
                mPager.setCurrentItem(mCurrIndex);

                mBtnPrevious = (TextView) findViewById(R.id.btn_previous);
                mBtnPrevious.setOnClickListener(this);

                mBtnNext = (TextView) findViewById(R.id.btn_next);
                mBtnNext.setOnClickListener(this);

                refreshButtonText();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the index before super so it is in the bundle that onCreate reads back.
        outState.putInt(INTENT_KEY_INDEX, mCurrIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        boolean bHandled = false;
        // The action bar Up arrow acts exactly like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            bHandled = true;
        } else {
            bHandled = super.onOptionsItemSelected(item);
        }

        return bHandled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_previous:
                // Reads the pager's real position instead of trusting the field before it steps.
                mCurrIndex = mPager.getCurrentItem();
                if (mCurrIndex > 0) {
                    --mCurrIndex;

                    BodyTestMng.ShowID sID = mArrShowLst.get(mCurrIndex);
                    // Undoes the forward skip: if the page just stepped to is a second action and
                    // the page before it skips that action, land on the earlier page. Example:
                    // from 5, step to 4; 4 is a second action and 3 needs the skip, so go to 3.
                    if (!sID.showComment) {
                        if (BodyTestMng.getInstance().isSecondAction(sID.cateId, sID.actionID)) {
                            int nIndex = mCurrIndex - 1;
                            // Clamp so that a second action at index 0 does not read index -1.
                            if (nIndex < 0) {
                                nIndex = 0;
                            }
                            BodyTestMng.ShowID sPrevID = mArrShowLst.get(nIndex);
                            if (BodyTestMng.getInstance().needSkipSecondAction(sPrevID.cateId, sPrevID.actionID)) {
                                mCurrIndex = nIndex;
                            }
                        }
                    }
                    mPager.setCurrentItem(mCurrIndex);

                    EventBus.getDefault().post(new GEvent.ActionEvent("action_previous", 0));
                    refreshButtonText();
                }
                break;
            case R.id.btn_next:
                mCurrIndex = mPager.getCurrentItem();
                if (mCurrIndex < mArrShowLst.size() - 1) {
                    BodyTestMng.ShowID sID = mArrShowLst.get(mCurrIndex);
                    // Jumps two pages when the current action page skips its second action.
                    // Example: at 3 with the skip, go to 5; otherwise go to 4.
                    if (!sID.showComment &&
                            BodyTestMng.getInstance().needSkipSecondAction(sID.cateId, sID.actionID)) {
                        mCurrIndex += 2;
                    } else {
                        ++mCurrIndex;
                    }
                    mPager.setCurrentItem(mCurrIndex);

                    // Saves with the index after the move, so the stored progress points at the
                    // page now shown.
                    BodyTestMng.getInstance().saveTempBodyTestResult(mCurrUUID, mCurrIndex);
                    EventBus.getDefault().post(new GEvent.ActionEvent("action_next", 0));
                    refreshButtonText();
                } else {
                    if (mCurrIndex >= mArrShowLst.size() - 1) {
                        // On the last page, Next submits the whole test instead of moving.
                        PostBodyTestResultTask pTask = new PostBodyTestResultTask();
                        pTask.execute();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Styles the buttons for mCurrIndex. The last page shows a red finish label. Other pages show
     * a label that depends on whether the current page is a comment page. Previous turns gray at
     * index 0, where it does nothing.
     */
    private void refreshButtonText() {
        if (mCurrIndex == mArrShowLst.size() - 1) {
            mBtnNext.setTextColor(getResources().getColor(R.color.cate_red));
            mBtnNext.setText(R.string.body_test_post_finish);
        } else {
            BodyTestMng.ShowID sID = mArrShowLst.get(mCurrIndex);
            mBtnNext.setTextColor(getResources().getColor(R.color.material_theme_primary));
            if (sID.showComment) {
                mBtnNext.setText(R.string.body_test_next_move);
            } else {
                mBtnNext.setText(R.string.body_test_next);
            }
        }

        if (mCurrIndex == 0) {
            mBtnPrevious.setTextColor(getResources().getColor(R.color.txt_deep_gray));
        } else {
            mBtnPrevious.setTextColor(getResources().getColor(R.color.material_theme_primary));
        }
    }

    /**
     * Builds each page from mArrShowLst: action pages get the action ID, and comment pages get the
     * category ID.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BodyTestMng.ShowID show = mArrShowLst.get(position);
            //ACTION
            if (!show.showComment) {
                return BodyTestItemFragment.newInstance(show.actionID);
            } else {
                return BodyTestCommentFragment.newInstance(show.cateId);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed, so a dataset
            // change rebuilds the pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mArrShowLst.size();
        }
    }

    /**
     * Shows a wait dialog, reads the collected result string off the main thread, and posts it. An
     * empty string gives null without any network call.
     */
    private class PostBodyTestResultTask extends AsyncTask<String, Integer, BodyTestBuss.BodyTestResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showWaitDlg(true, false);
        }

        @Override
        protected BodyTestBuss.BodyTestResult doInBackground(String... params) {
            String strResult = BodyTestMng.getInstance().getBodyTestResult();
            return TextUtils.isEmpty(strResult) ? null : BodyTestBuss.postBodyTestResult(mCurrUUID, strResult);
        }

        @Override
        protected void onPostExecute(BodyTestBuss.BodyTestResult result) {
            super.onPostExecute(result);

            // Hides the wait dialog whatever the outcome.
            showWaitDlg("", false);
            if (result != null) {
                // On success, drops the temporary saved progress for this user, opens the score
                // screen with the server result, and closes this screen.
                BodyTestMng.getInstance().removeTempBodyTestResult(mCurrUUID);
                BodyTestFinalScoreActivity.launchActivity(BodyTestActivity.this, mCurrUUID, result);
                finish();
            } else {
                // On failure the activity stays open on the last page, so Next can be tapped again
                // to retry.
                Toast.makeText(BodyTestActivity.this, "post resutl fail", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
