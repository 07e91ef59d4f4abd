/*
 * Runs one training plan for a user. It shows the plan's groups and actions from a JSON string and
 * lets the user tick actions as done, add extra actions to a group and open an action's teaching
 * screen, then passes the done actions on to a comment screen. onCreate parses the category's full
 * action list into lookup maps, then builds the views through addPlanData and addActionData. The
 * maps of plan actions, done actions, done buttons and group layouts are shared state that each
 * rebuild reads and rewrites. Extra actions are kept as JSON per group in mMapExtItem and are
 * applied again by refreshAllUIData after the base plan is rebuilt. Results from the add, teaching
 * and comment screens come back through onActivityResult.
 */
package com.cynefen.myptyoga.ui.plan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.PlanBuss;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.Action;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExePlanActivity extends BaseActionBarActivity {

    private static final String TAG = ExePlanActivity.class.getSimpleName();

    /**
     * Extra keys read back in onCreate; launchActivity is the only place in this class that writes
     * them.
     */
    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final String INTENT_KEY_PLAN_DETAIL = "intent_key_plan_detail";
    private static final String INTENT_KEY_ACTION_FOR_CATE = "intent_key_action_for_cate";
    private static final String INTENT_KEY_IS_AUTO_LAST_PLAN = "intent_key_is_auto_last_plan";

    /**
     * Request codes let onActivityResult tell apart the comment, add-action and teaching screens.
     */
    private static final int REQUEST_CODE_COMMENT = 0x18D;
    private static final int REQ_CODE_ADD_ACTION = 0x56;
    private static final int REQ_CODE_TEACH = 0x57;

    public static void launchActivity(Context context, String strUUID, String strJSONDetail, String strActionForCate, boolean isAutoLastPlan) {
        Intent intent = new Intent(context, ExePlanActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        intent.putExtra(INTENT_KEY_PLAN_DETAIL, strJSONDetail);
        intent.putExtra(INTENT_KEY_ACTION_FOR_CATE, strActionForCate);
        intent.putExtra(INTENT_KEY_IS_AUTO_LAST_PLAN, isAutoLastPlan);
        context.startActivity(intent);
    }

    /**
     * Actions of the base plan keyed by action ID; addPlanData refills it, and extras added later
     * are never put here.
     */
    private HashMap<String, Action> mMapPlanAction = new HashMap<>();
    /**
     * Actions the user has marked done, keyed by ID; this map outlives view rebuilds and is the
     * source for the done-button state and the result JSON.
     */
    private HashMap<String, Action> mMapDoneAction = new HashMap<>();
    /**
     * Group ID to the inner layout that holds that group's action rows, so that extra actions can
     * be appended to the right group.
     */
    private HashMap<String, ViewGroup> mMapLayoutGroup = new HashMap<>();
    /**
     * Action ID to its most recently inflated done button; the teaching result uses it to tick the
     * button that is on screen.
     */
    private HashMap<String, TextView> mMapDoneBtn = new HashMap<>();
    /**
     * Group ID to the group JSON object from the category's full action list, used to offer
     * actions that can be added.
     */
    private HashMap<String, JSONObject> mMapAllGroup = new HashMap<>();
    private HashMap<String, Action> mMapAllAction = new HashMap<>();
    /**
     * Group ID to the JSON array of extra actions last returned by the add-action screen for that
     * group.
     */
    private HashMap<String, String> mMapExtItem = new HashMap<>();
    private String mPlanID;
    private String mCurrUUID;
    private String mJSONDetail;
    private String mActionAllJSON;
    private String mCateID;
    private ViewGroup mLayoutContainer;
    private TextView mTxtRemark;
    private boolean mIsLastAutoPlan;

    /**
     * Project: <b>训练模块<b>
     * @category 锻炼|运动>>开始执行训练计划
     * @param savedInstanceState 系统数据，无需额外使用
     *
     *                           界面显示：<br>
     *                              1. 标题栏显示“我的计划”标题
     *                              2. 主要内容为训练计划的详细项目
     *                              3. 显示训练计划的备注
     *                              4. 有取消按钮和评价按钮
     *                              5.其他功能：
     *                                 ① 计划详情本身是计划详情的Json字符串，需要解析
     *                                 ② 从传入的分类动作数据获取到所有的动作列表
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exe_plan);

        //Step1. 界面标题
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.training_txt_title_my_plan);

        //Step2. 准备数据：外部传入的Intent数据
        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        // Finishes at once if the UUID does not resolve to a user, so later code can rely on
        // mCurrUUID naming a known user.
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        if (uInfo == null) {
            MLog.e(TAG, "no user found for UUID: " + mCurrUUID);
            Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        //判断是否“最后的自动计划”
        mIsLastAutoPlan = getIntent().getBooleanExtra(INTENT_KEY_IS_AUTO_LAST_PLAN, false);
        mJSONDetail = getIntent().getStringExtra(INTENT_KEY_PLAN_DETAIL);
        if (TextUtils.isEmpty(mJSONDetail)) {
            MLog.e(TAG, "no detail json found for uuid: " + mCurrUUID);
            finish();
            return;
        }
        //Step3. 解析传入的分类的所有动作组
        mActionAllJSON = getIntent().getStringExtra(INTENT_KEY_ACTION_FOR_CATE);
        inflateActionData(mActionAllJSON);

        //Step4. 具体展示
        mLayoutContainer = (ViewGroup) findViewById(R.id.layout_container);
        mTxtRemark = (TextView) findViewById(R.id.txt_remark);
        // Both buttons route to onClick, which dispatches on the view ID.
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_comment).setOnClickListener(this);
        //Step5. 显示训练计划的具体数据
        boolean bRet = addPlanData(mJSONDetail, mLayoutContainer, mTxtRemark);
        if (!bRet) {
            Toast.makeText(this, R.string.err_msg_plan_info_data_fail, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     *
     *                           界面显示：<br>
     *                            当返回键被按下时，显示警告，如果点击确认后则直接关闭，
     *                            取消则关闭提示框，不做任何后续操作
     */
    @Override
    public void onBackPressed() {
        //如果退出该页面，则做警告的处理
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.training_txt_title_my_plan);
        builder.setMessage(R.string.train_plan_back_key_press);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.txt_cancel, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     *
     * <b>刷新所有的UI，添加计划的默认数据和额外的数据<b>
     */
    private void refreshAllUIData() {
        //Step1. 清空原有数据
        mLayoutContainer.removeAllViews();
        //Step2. 添加计划的默认数据
        addPlanData(mJSONDetail, mLayoutContainer, mTxtRemark);
        //Step3. 添加额外的动作数据
        Iterator<Map.Entry<String, String>> iter = mMapExtItem.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            addExtActionData(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     * @param strAllActionJSON 全部的动作json
     * @return 是否OK
     *
     * <b>添加全部动作数据<b>
     */
    private boolean inflateActionData(String strAllActionJSON) {
        boolean result = false;
        if (!TextUtils.isEmpty(strAllActionJSON)) {
            try {
                JSONObject jObjAll = new JSONObject(strAllActionJSON);
                // A missing "items" key throws before the maps are cleared, so the old data stays
                // in place and false is returned.
                JSONArray jArrItem = jObjAll.getJSONArray("items");
                mMapAllAction.clear();
                mMapAllGroup.clear();
                if (jArrItem != null) {
                    for (int i = 0; i < jArrItem.length(); ++i) {
                        JSONObject jItem = jArrItem.getJSONObject(i);
                        // Groups and actions are keyed by ID, so a repeated ID keeps the last one
                        // parsed; an exception partway through leaves the maps partly filled.
                        mMapAllGroup.put(jItem.getString("id"), jItem);
                        JSONArray jArrAction = jItem.optJSONArray("actions");
                        if (jArrAction != null) {
                            for (int j = 0; j < jArrAction.length(); ++j) {
                                Action act = Action.parseActionFromJSON(jArrAction.getJSONObject(j));
                                mMapAllAction.put(act.getID(), act);
                            }
                        }
                    }
                }
                result = true;
            } catch (JSONException e) {
                MLog.e(TAG, "inflateActionData json error: " + e.toString());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Project: <b>训练模块<b>
     * @category 开始执行训练计划
     * @param item 当前点击项
     * @return 是否已处理
     *
     * 按下标题栏“返回”按钮的处理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The action-bar up button uses the same confirmation dialog as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
           handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     * @param strJSON          json数据
     * @param layout      动态添加的父布局
     * @param txtRemark        备注项
     * @return 成功=true
     *
     * <b>添加计划数据<b>
     */
    private boolean addPlanData(String strJSON, ViewGroup layout, TextView txtRemark) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            JSONObject jObj = new JSONObject(strJSON);
            // Plan and category IDs are saved for the comment screen and for the background action
            // fetch; a missing key throws and the method returns false.
            mPlanID = jObj.getString("id");
            mCateID = jObj.getString("gid");
            txtRemark.setText(Utils.optJSONString(jObj, "remark", ""));
            // Both maps are rebuilt from the JSON on every call, so actions that a plan no longer
            // holds drop out.
            mMapLayoutGroup.clear();
            mMapPlanAction.clear();
            JSONArray jArrItem = jObj.getJSONArray("items");
            if (jArrItem != null) {
                for (int i = 0; i < jArrItem.length(); ++i) {
                    JSONObject jItem = jArrItem.getJSONObject(i);
                    View v = inflater.inflate(R.layout.view_action_group_for_plan, layout, false);
                    TextView txtName = (TextView) v.findViewById(R.id.txt_cate_name);
                    String strGroupID = jItem.getString("id");
                    String strCateName = jItem.getString("name");
                    txtName.setText(strCateName);
                    View btnAdd = v.findViewById(R.id.btn_add);
                    // The group JSON is stored on the add button so that onClick knows which group
                    // to extend.
                    btnAdd.setTag(jItem);
                    btnAdd.setOnClickListener(this);
                    btnAdd.setVisibility(View.VISIBLE);
                    ViewGroup layoutAction = (ViewGroup) v.findViewById(R.id.layout_action);
                    JSONArray jArrAction = jItem.optJSONArray("actions");
                    if (jArrAction != null) {
                        for (int j = 0; j < jArrAction.length(); ++j) {
                            JSONObject jAction = jArrAction.getJSONObject(j);
                            Action act = Action.parseActionFromJSON(jAction);
                            addActionData(act, layoutAction, inflater);
                            mMapPlanAction.put(act.getID(), act);
                        }
                    }
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.addView(v, param);
                    // The inner action layout, not the group view, is stored, because extra action
                    // rows go inside it.
                    mMapLayoutGroup.put(strGroupID, layoutAction);
                }
            }
            // On a JSON error partway through, any group views already added remain on screen and
            // false is returned.
            return true;
        } catch (JSONException e) {
            MLog.e(TAG, "addPlanData json error: " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     * @param act             当前动作
     * @param layoutContainer 父布局
     * @param inflater        加载器
     * @return 添加的动作View，参数为空时返回null
     *
     * <b>添加动作数据项<b>
     */
    private View addActionData(Action act, ViewGroup layoutContainer, LayoutInflater inflater) {
        View v = null;
        if ((act == null) || (layoutContainer == null)) {
            MLog.e(TAG, "addActionData: params is empty");
        } else {
            v = inflater.inflate(R.layout.view_action_item_for_exe_plan, layoutContainer, false);
            TextView btnDone = (TextView) v.findViewById(R.id.btn_done);
            // The Action itself is the tag, so onClick toggles done state on that object without a
            // lookup.
            btnDone.setTag(act);
            btnDone.setOnClickListener(this);
            // Done state comes from mMapDoneAction instead of the view, which is how ticks survive
            // refreshAllUIData.
            if (mMapDoneAction.get(act.getID()) != null) {
                btnDone.setSelected(true);
                btnDone.setText(R.string.txt_done);
            }
            // Any older button for the same ID is replaced, so the map always points at the button
            // inflated last.
            if (mMapDoneBtn.get(act.getID()) != null) {
                mMapDoneBtn.remove(act.getID());
            }
            mMapDoneBtn.put(act.getID(), btnDone);
            View btnShow = v.findViewById(R.id.btn_example);
            btnShow.setTag(act);
            btnShow.setOnClickListener(this);
            TextView txtName = (TextView) v.findViewById(R.id.txt_action_title);
            txtName.setText(act.getName());
            TextView txtTime = (TextView) v.findViewById(R.id.txt_action_time);
            int nGroupCount = act.getGroupCount();
            int nTimeCount = act.getTimeCount();
            int nSec = act.getDefaultSec();
            StringBuilder sb = new StringBuilder();
            // Shows groups, times and total seconds, where the total is groups times count times
            // default seconds; for example 3 groups of 10 at 2 s each gives 3<group>/10<time>/60
            // followed by a double quote.
            sb.append(nGroupCount).append(getString(R.string.txt_unit_group)).append("/").append(nTimeCount).append(getString(R.string.txt_unit_time)).append("/").append(nGroupCount * nTimeCount * nSec).append("\"");
            txtTime.setText(sb.toString());

            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutContainer.addView(v, param);
        }
        return v;
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     * @param strGroupID  对应的分类ID
     * @param strActionJSON json数据
     * @category 添加额外的数据
     */
    private void addExtActionData(String strGroupID, String strActionJSON) {
        // Extras for a group that is absent from the current plan layout are skipped without
        // notice.
        ViewGroup vLayout = mMapLayoutGroup.get(strGroupID);
        if (vLayout != null) {
            try {
                JSONArray jArrExtAction = new JSONArray(strActionJSON);
                for (int i = 0; i < jArrExtAction.length(); ++i) {
                    JSONObject jItem = jArrExtAction.getJSONObject(i);
                    final String strID = jItem.getString("id_action");
                    // Only actions present in the category list are shown; IDs that are not found
                    // are skipped.
                    Action act = mMapAllAction.get(strID);
                    if (act != null) {
                        // The counts are written onto the shared Action object from mMapAllAction,
                        // so any other reference to it, such as an entry in mMapDoneAction, sees
                        // the new values; a missing key yields 0.
                        act.setGroupCount(jItem.optInt("nGroups"));
                        act.setTimeCount(jItem.optInt("nTimes"));
                        addActionData(act, vLayout, getLayoutInflater());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     * @param act  当前动作
     * @param bDone 是否完成
     */
    private void setActionDone(final Action act, boolean bDone) {
        if (act != null) {
            // Removing before the optional put keeps at most one entry per action ID, whatever the
            // earlier state.
            mMapDoneAction.remove(act.getID());
            if (bDone) {
                mMapDoneAction.put(act.getID(), act);
            }
        }
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     * @return 生成的动作json字符串
     * <p>功能：<p>
     * <p>得到用户执行的结果，需要的数据就是用户已经执行过的动作<p>
     */
    private String getActionResultJSON() {
        try {
            JSONArray jArr = new JSONArray();
            // The array follows HashMap iteration order, not screen order, and holds extras as
            // well as plan actions.
            Iterator<Map.Entry<String, Action>> iter = mMapDoneAction.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Action> entry = iter.next();
                Action act = entry.getValue();
                JSONObject jItem = new JSONObject();
                jItem.put("id_action", entry.getKey());
                jItem.put("name", act.getName());
                jItem.put("nGroups", act.getGroupCount());
                jItem.put("nTimes", act.getTimeCount());
                jArr.put(jItem);
            }
            return jArr.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            MLog.e(TAG, "getActionResultJSON json error: " + e.toString());
        }
        // Null tells onClick that serialisation failed, and the comment screen is not opened.
        return null;
    }

    /**
     * Project: <b>训练模块<b>
     * @category 训练>>开始执行训练计划
     * @param v 当前View
     *
     * <p>功能：<p>
     * <b>处理：<b>
     * 1. 当点击取消按钮时做退出窗口的处理
     * 2. 当点击评论按钮时跳转到计划评论页面，并传入本计划已执行的动作
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Case1. 当点击完成按钮时
            case R.id.btn_done: {
                TextView vBtn = (TextView) v;
                Action actDone = (Action) v.getTag();
                // The button's selected flag is the toggle state; the text and mMapDoneAction are
                // updated to match it.
                boolean isSelected = vBtn.isSelected();
                if (isSelected) {
                    vBtn.setSelected(false);
                    vBtn.setText(R.string.txt_not_yet);
                    setActionDone(actDone, false);
                } else {
                    vBtn.setSelected(true);
                    vBtn.setText(R.string.txt_done);
                    setActionDone(actDone, true);
                }
            } break;

            //Case2. 点击取消按钮
            case R.id.btn_cancel:
                onBackPressed();
                break;

            //Case3. 点击评论按钮
            case R.id.btn_comment: {
                String strResultAction = getActionResultJSON();
                if (strResultAction != null) {
                    MLog.d(TAG, "planID: " + mPlanID);
                    MLog.d(TAG, "action: " + strResultAction);
                    // The summary counts base-plan actions against all done actions, and the done
                    // count can include extras that are not in the plan count.
                    String strActionDoneInfo = getString(R.string.training_txt_sys_comment_content, mMapPlanAction.size(), mMapDoneAction.size());
                    PlanFinishActivity.launchActivityForResult(this, REQUEST_CODE_COMMENT, mCurrUUID, mPlanID, strResultAction, strActionDoneInfo, mIsLastAutoPlan);
                } else {
                    Toast.makeText(this, "json error in getActionResultJSON", Toast.LENGTH_SHORT).show();
                }
            } break;

            //Case4. 当点击增加按钮时
            case R.id.btn_add: {
                JSONObject jGroup = (JSONObject) v.getTag();
                // mActionAllJSON is only set in onCreate, so while it is empty each add click
                // fetches the category list again in the background.
                if (TextUtils.isEmpty(mActionAllJSON)) {
                    ActionDetailTask aTask = new ActionDetailTask();
                    aTask.execute(mCateID, jGroup.toString());
                } else {
                    startExtAction(jGroup);
                }
            } break;

            //Case5. 当点击动作教学时
            case R.id.btn_example: {
                Action act = (Action) v.getTag();
                // A RESULT_OK from this screen can mark the action done; see onActivityResult.
                ActionTeachActivity.launchActivityForResult(this, REQ_CODE_TEACH, act);
            } break;

            default:
        }
    }

    /**
     * Project: <b>训练模块<b>
     * @param strJGroup 动作组的json字符串
     *
     * 弹出额外动作的界面
     */
    private void startExtAction(String strJGroup) {
        // Parse errors are only printed, and no screen opens.
        try {
            JSONObject jObj = new JSONObject(strJGroup);
            startExtAction(jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Project: <b>训练模块<b>
     * @param jGroup 当前动作组
     *
     * 弹出额外动作的界面
     */
    private void startExtAction(JSONObject jGroup) {
        JSONObject jObj = new JSONObject();
        try {
            // The payload sent to the add screen is the group's id and name plus the candidate
            // actions.
            String strGroupID = jGroup.getString("id");
            jObj.put("id", strGroupID);
            jObj.put("name", jGroup.getString("name"));
            JSONObject jGroupItem = mMapAllGroup.get(strGroupID);
            // Without the category data for this group there is nothing to offer, so a toast is
            // shown instead.
            if (jGroupItem == null) {
                Toast.makeText(this, R.string.err_action_data_fail, Toast.LENGTH_SHORT).show();
            } else {
                JSONArray jArrAction = new JSONArray();
                JSONArray jArrActionAll = jGroupItem.optJSONArray("actions");
                if (jArrActionAll != null) {
                    for (int i = 0; i < jArrActionAll.length(); ++i) {
                        JSONObject jObjAction = jArrActionAll.getJSONObject(i);
                        // Actions already in the base plan are left out; extras chosen earlier are
                        // still offered, and the current choice is passed separately as
                        // strExtAction, which is null when none exists.
                        Action act = mMapPlanAction.get(jObjAction.getString("id"));
                        if (act == null) {
                            jArrAction.put(jObjAction);
                        }
                    }
                }
                //设置最后生成的动作数据
                jObj.put("actions", jArrAction);
                String strExtAction = mMapExtItem.get(strGroupID);

                AddActionActivity.launchActivityForResult(this, REQ_CODE_ADD_ACTION, mCurrUUID, jObj.toString(), strExtAction);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MLog.e(TAG, "startExtAction json error: " + e.toString());
        }
    }

    /**
     * Project: <b>训练模块<b>
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的数据
     *
     * <b>当页面返回时<b>
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_COMMENT) {
                //当评论完成时关闭当前页面
                finish();
            } else if (requestCode == REQ_CODE_TEACH) {
                // The teaching screen returns an action ID. It is marked done only if the plan (or,
                // for an extra, the category list) knows it and a done button for it is shown.
                String strActID = data.getStringExtra(ActionTeachActivity.INTENT_KEY_ID);
                if (!TextUtils.isEmpty(strActID)) {
                    Action act = mMapPlanAction.containsKey(strActID) ? mMapPlanAction.get(strActID) : mMapAllAction.get(strActID);
                    if (act != null) {
                        TextView vBtn = mMapDoneBtn.get(act.getID());
                        if (vBtn != null) {
                            vBtn.setSelected(true);
                            vBtn.setText(R.string.txt_done);
                            setActionDone(act, true);
                        }
                    }
                }
            } else if (requestCode == REQ_CODE_ADD_ACTION) {
                String strGroupID = data.getStringExtra(AddActionActivity.INTENT_KEY_GROUP_ID);
                String strResult = data.getStringExtra(AddActionActivity.INTENT_KEY_RETURN_ACTION);
                ArrayList<String>arrRemove = data.getStringArrayListExtra(AddActionActivity.INTENT_KEY_REMOVE_ID);
                // The whole extra list for the group is replaced, not merged, with the latest
                // result from the add screen.
                mMapExtItem.remove(strGroupID);
                mMapExtItem.put(strGroupID, strResult);

                //处理删除项
                for (String strID:arrRemove) {
                    mMapDoneAction.remove(strID);
                }

                // A full rebuild redraws the plan and all extras, restoring ticks from
                // mMapDoneAction.
                refreshAllUIData();
            }
        }
    }

    /**
     * Fetches the category's action list off the main thread, then loads it into the maps and
     * opens the add screen for the group that was clicked.
     */
    private class ActionDetailTask extends AsyncTask<String, Integer, String> {
        /**
         * Group JSON kept from the parameters so that onPostExecute can pass it to startExtAction.
         */
        private String groupJSON;
        private String totalActJSON;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A waiting dialog covers the fetch and is hidden again in onPostExecute.
            showWaitDlg(true);
        }

        @Override
        protected String doInBackground(String... params) {
            String strCateID = params[0];
            groupJSON = params[1];
            // Runs on a background thread; an empty result means failure, and its message is read
            // from PlanBuss.getLastErrMsg afterwards.
            totalActJSON = PlanBuss.getActionDataForCate(strCateID);
            return totalActJSON;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showWaitDlg(false);
            if (!TextUtils.isEmpty(result)) {
                // The maps must be filled before startExtAction, which looks the group up in
                // mMapAllGroup.
                inflateActionData(result);
                startExtAction(groupJSON);
            } else {
                Toast.makeText(ExePlanActivity.this, PlanBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
