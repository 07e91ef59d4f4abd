/*
 * Shows one selectable action in a plan: its name, group count, repetition count and total
 * seconds. Plus and minus buttons change the counts, and each change re-renders the text through
 * setCountInfo. Tapping the row toggles the check image's selected state, which isActionSelected
 * reads back. A VIP-only action shown to a non-VIP user gets a lock image, and a tap opens
 * PayVipActivity instead. setAction must run first, because the row click handler reads the tag
 * and UUID it stores.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.Action;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.setting.PayVipActivity;
import com.cynefen.myptyoga.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionItemForPlan extends LinearLayout implements View.OnClickListener
{
	private static final String	TAG	= ActionItemForPlan.class.getSimpleName();

	private TextView			mTxtActionName, mTxtCountInfo;
	private TextView			mTxtGroupCount, mTxtTimeCount;
	private ImageView			mImgChk;
	private View mBtnSelectItem;
	
	private String				mActionID;

	private String				mCurrUUID;	// 当前是哪个UUID
	/**
	 * The group and repetition counts are changed by the buttons and reported by getResultJSON.
	 * The seconds value comes from the action and feeds the total shown in setCountInfo.
	 */
	private int					mCurrGroupCount, mCurrTimeCount, mCurrSecPerTime;

	public ActionItemForPlan(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public ActionItemForPlan(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public ActionItemForPlan(Context context)
	{
		super(context);
		initView(context);
	}

	private void initView(Context c)
	{
		View v = View.inflate(c, R.layout.view_action_item_for_plan, this);
		if (isInEditMode())
			return;

		mTxtGroupCount = (TextView) v.findViewById(R.id.txt_group_count);
		mTxtTimeCount = (TextView) v.findViewById(R.id.txt_time_count);
		mTxtActionName = (TextView) v.findViewById(R.id.txt_name);
		mTxtCountInfo = (TextView) v.findViewById(R.id.txt_count);
		mImgChk = (ImageView) v.findViewById(R.id.chk_view);

		// The four count buttons share this class's onClick. The whole-row button uses OnClickItem
		// instead.
		v.findViewById(R.id.btn_add_group).setOnClickListener(this);
		v.findViewById(R.id.btn_minus_group).setOnClickListener(this);
		v.findViewById(R.id.btn_add_time).setOnClickListener(this);
		v.findViewById(R.id.btn_minus_time).setOnClickListener(this);
		mBtnSelectItem = v.findViewById(R.id.btn_select_item);
		mBtnSelectItem.setOnClickListener(OnClickItem);
	}

	/**
	 * 用户点击整个item时调用。这里需要判断此项是否为VIP，如果是且非VIP用户则转至PayVipActivity；否则每次点击需要
	 * 翻转选择框状态。
	 */
	private OnClickListener OnClickItem = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag holds the Boolean set by setAction. It is true when the action was locked
			// for this user at that time.
			boolean bShowVip = (Boolean)mBtnSelectItem.getTag();
			if (bShowVip)
			{
				BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
				if (!uInfo.isVip())
				{
					PayVipActivity.launchActivity(getContext(), mCurrUUID);
					return;
				}
				else
				{
					// The tag says the action is locked but the user is now VIP, so the lock image
					// is swapped for the normal check before the toggle below.
					mImgChk.setImageResource(R.drawable.chk_default);
				}
			}

			// The count text mirrors the check's selected state.
			boolean bSelect = mImgChk.isSelected();
			mImgChk.setSelected(!bSelect);
			mTxtCountInfo.setSelected(!bSelect);
		}
	};

	public void setAction(Action act, String strUUID)
	{
		mActionID = act.getID();
		mCurrUUID = strUUID;
		mTxtActionName.setText(act.getName());

		// This is set before setCountInfo because that call multiplies by it.
		mCurrSecPerTime = act.getDefaultSec();
		
		setCountInfo(act.getGroupCount(), act.getTimeCount());

		BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(strUUID);
		// The lock applies only when both conditions hold. A VIP-only action shown to a VIP user
		// looks like any other action.
		if (act.isVipOnly() && !uInfo.isVip())
		{	// 如果仅for vip，且当前用户不是vip
			mImgChk.setImageResource(R.drawable.new_lock);
			mBtnSelectItem.setTag(true);
		}
		else
		{	// 如果非VIP，或者当前用户就是VIP
			mImgChk.setImageResource(R.drawable.chk_default);
			mBtnSelectItem.setTag(false);
		}
	}

	public boolean isActionSelected()
	{
		// Selection is stored only as the selected flag of the check image.
		return mImgChk.isSelected();
	}
	
	public String getActionID()
	{
		return mActionID;
	}
	
	/**
	 * 设置本view自身的selected状态，就是checkbox是否选中
	 * @param bSelected
	 */
	public void setActionSelected(boolean bSelected)
	{
		mImgChk.setSelected(bSelected);
	}
	
	public JSONObject getResultJSON()
	{
		JSONObject jObj = new JSONObject();
		try
		{
			// These are the keys of a selected action's entry in the group result array.
			jObj.put("id_action", mActionID);
			jObj.put("nGroups", mCurrGroupCount);
			jObj.put("nTimes", mCurrTimeCount);
			return jObj;
		}
		catch (JSONException e)
		{
			MLog.e(TAG, "getResultJSON: " + e.toString());
			e.printStackTrace();
			return null;
		}
	}
	
	public void setCountInfo(int nGroupCount, int nTimeCount)
	{
		mCurrGroupCount = nGroupCount;
		mCurrTimeCount = nTimeCount;
		
		String strGroup = getContext().getString(R.string.txt_unit_group);
		String strTime = getContext().getString(R.string.txt_unit_time);
		
		// The number is put in front of the unit string. These strings are reused in the combined
		// text below.
		strGroup = nGroupCount + strGroup;
		strTime = nTimeCount + strTime;
		
		mTxtGroupCount.setText(strGroup);
		mTxtTimeCount.setText(strTime);
		
		// Example: 3 groups, 10 repetitions and 2 seconds each give 3 * 10 * 2 = 60, shown as
		// group text/repetition text/60".
		int nSec = nGroupCount * nTimeCount * mCurrSecPerTime;
		
		String strCountInfo = String.format("%s/%s/%s\"", strGroup, strTime, nSec);
		mTxtCountInfo.setText(strCountInfo);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_add_group:
			++mCurrGroupCount;
			break;

		case R.id.btn_add_time:
			++mCurrTimeCount;
			break;

		case R.id.btn_minus_group:
			--mCurrGroupCount;
			// Minus buttons stop at 0, while the add buttons have no upper bound.
			if (mCurrGroupCount < 0)
			{
				mCurrGroupCount = 0;
			}
			break;

		case R.id.btn_minus_time:
			--mCurrTimeCount;
			if (mCurrTimeCount < 0)
			{
				mCurrTimeCount = 0;
			}
			break;
		}

		// Every click re-renders both count labels and the total, and keeps the fields in step
		// with the text.
		setCountInfo(mCurrGroupCount, mCurrTimeCount);
	}
}
