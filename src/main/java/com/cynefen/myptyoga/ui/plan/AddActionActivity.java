/*
 * Lets the user pick actions from one action group for a training plan. The caller passes a user
 * UUID, a JSON object describing the group, and optionally a JSON array of actions already chosen.
 * onCreate finishes early when the user is unknown or the group JSON is empty. Otherwise it parses
 * the array into mPreSelectedAction, and refreshUI builds an ActionGroupForPlan from the group
 * JSON and marks those actions. On done, the chosen actions go back as a JSON string together with
 * the group ID and the IDs of previously chosen actions that were deselected.
 */
package com.cynefen.myptyoga.ui.plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.Action;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.widget.ActionGroupForPlan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddActionActivity extends BaseActionBarActivity {
    private static final String TAG = AddActionActivity.class.getSimpleName();

    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final String INTENT_KEY_ACTION_DETAIL = "intent_key_action_detail";
    private static final String INTENT_KEY_ACTION_EXT = "intent_key_action_ext";

    /**
     * Result extras are public so the caller can read the chosen actions, group ID and removed IDs
     * with the same keys.
     */
    public static final String INTENT_KEY_RETURN_ACTION = "intent_key_return_action";
    public static final String INTENT_KEY_GROUP_ID = "intent_key_group_id";
    public static final String INTENT_KEY_REMOVE_ID = "intent_key_remove_id";

    private LinearLayout mLayoutContainer;

    /**
     * Created in refreshUI. It stays null if the group JSON fails to parse, and the done button
     * then finishes without setting a result.
     */
    private ActionGroupForPlan mCurrGroup;

    private String mCurrUUID;
    private String mJSONDetail;

    /**
     * Filled from the optional JSON array. Each entry carries only an ID, a group count and a time
     * count, and the list is used both to preselect actions and to work out which were removed.
     */
    private ArrayList<Action> mPreSelectedAction = new ArrayList<Action>();

    public static void launchActivityForResult(Activity activity, int requestCode, String strUUID,
                                               String strJSONDetail, String strExtItem) {
        Intent intent = new Intent(activity, AddActionActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        intent.putExtra(INTENT_KEY_ACTION_DETAIL, strJSONDetail);
        intent.putExtra(INTENT_KEY_ACTION_EXT, strExtItem);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_action);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.training_txt_add_action);

        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        // The user must exist in GlobalMng. Otherwise the activity shows a toast and finishes, and
        // the remaining setup in the else branch is skipped.
        if (uInfo == null) {
            MLog.e(TAG, "no user found for UUID: " + mCurrUUID);
            Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mJSONDetail = getIntent().getStringExtra(INTENT_KEY_ACTION_DETAIL);
            // Without group JSON there is nothing to show, so the activity closes without a
            // message to the user.
            if (TextUtils.isEmpty(mJSONDetail)) {
                MLog.e(TAG, "no detail json found for uuid: " + mCurrUUID);
                finish();
            } else {
                String strExtItem = getIntent().getStringExtra(INTENT_KEY_ACTION_EXT);
                if (!TextUtils.isEmpty(strExtItem)) {
                    // Each element needs id_action, nGroups and nTimes. For example,
                    // [{"id_action":"a","nGroups":3,"nTimes":10}] gives one Action with ID a, 3
                    // groups and 10 times. A JSONException on any element stops parsing, but
                    // earlier elements stay in the list.
                    try {
                        JSONArray jArrResult = new JSONArray(strExtItem);
                        for (int i = 0; i < jArrResult.length(); i++) {
                            JSONObject jObjAct = jArrResult.getJSONObject(i);
                            String strActID = jObjAct.getString("id_action");
                            int nGroupCount = jObjAct.getInt("nGroups");
                            int nTimeCount = jObjAct.getInt("nTimes");
                            Action act = new Action();
                            act.setID(strActID);
                            act.setGroupCount(nGroupCount);
                            act.setTimeCount(nTimeCount);
                            mPreSelectedAction.add(act);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                mLayoutContainer = (LinearLayout) findViewById(R.id.layout_action);
                findViewById(R.id.btn_done).setOnClickListener(this);

                // Preselected actions must be parsed before this call, because refreshUI passes
                // them to the group view.
                refreshUI(mLayoutContainer, mJSONDetail);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }
        return bRet;
    }

    private boolean refreshUI(final LinearLayout layoutContainer, final String strJSONDetail) {
        boolean result = false;
        // Returns false with nothing added when either argument is null.
        if (layoutContainer == null || strJSONDetail == null) {
            MLog.e(TAG, "refreshUI param error");
        } else {
            try {
                JSONObject jObj = new JSONObject(strJSONDetail);
                mCurrGroup = new ActionGroupForPlan(this);
                boolean bRet = mCurrGroup.setActionGroupJSON(jObj, mCurrUUID);
                // The view is attached only when setActionGroupJSON succeeds. Preselection and the
                // true result still follow even when it fails, leaving mCurrGroup set but not
                // shown.
                if (bRet) {
                    layoutContainer.addView(mCurrGroup,
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                mCurrGroup.setPreSelectedAction(mPreSelectedAction);

                result = true;
            } catch (Exception ex) {
                MLog.e(TAG, ex.toString());
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                // A null group skips setResult, so finish reports RESULT_CANCELED by default.
                if (mCurrGroup != null) {
                    JSONArray jArrResult = mCurrGroup.getResultActionArray();

                    // A null result array from the group view is returned to the caller as an
                    // explicit cancel.
                    if (jArrResult != null) {
                        Intent i = new Intent();
                        i.putExtra(INTENT_KEY_RETURN_ACTION, jArrResult.toString());
                        i.putExtra(INTENT_KEY_GROUP_ID, mCurrGroup.getGroupID());

                        ArrayList<String> arrID = mCurrGroup.getResultActionID();
                        ArrayList<String> arrRemoved = new ArrayList<String>();
                        // Only deselections are listed here, and new picks appear only in the
                        // returned array. For example, with a and b preselected and b and c chosen
                        // now, the removed list is [a].
                        for (Action act : mPreSelectedAction) {
                            if (!arrID.contains(act.getID())) {
                                arrRemoved.add(act.getID());
                            }
                        }
                        i.putStringArrayListExtra(INTENT_KEY_REMOVE_ID, arrRemoved);

                        setResult(Activity.RESULT_OK, i);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                }
                finish();
                break;
        }
    }
}
