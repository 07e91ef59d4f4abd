/*
 * Shows a saved body-test result as up to three sections: action 1, action 2 and an extra action.
 * A section appears only when its name in the JSON is non-empty. setActionJSON fills each action
 * section with one row per entry of the shared checkpoints array, then adds a pain row.
 * inflateDetail builds each row with either a left/right pair of checks or a single check,
 * depending on the isBoth flag. Pain rows use the red check icon. The view fields are bound in
 * initView, so setActionJSON can only be used after construction.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionForBodyTestHistory extends LinearLayout
{
	/**
	 * Each section container starts GONE in initView and is made VISIBLE by setActionJSON once it
	 * finds a name for that section.
	 */
	private ViewGroup			mLayoutAction1, mLayoutAction2, mLayoutActionEx;
	private TextView			mTxtActionName1, mTxtActionName2, mTxtActionNameEx;
	private ViewGroup			mLayoutActionDetail1, mLayoutActionDetail2, mLayoutActionDetailEx;

	/**
	 * Overwritten with the caller's UUID on every setActionJSON call.
	 */
	private String				mCurrUUID;	// 本view所在的UUID
	
	public ActionForBodyTestHistory(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public ActionForBodyTestHistory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public ActionForBodyTestHistory(Context context)
	{
		super(context);
		initView(context);
	}
	
	private void initView(Context c)
	{
		// The layout is inflated straight into this view. In the layout editor the method stops
		// here, so every field below stays null there.
		View v = View.inflate(c, R.layout.view_action_for_body_test_history, this);
		if (isInEditMode())
			return;
		
		mLayoutAction1 = (ViewGroup) v.findViewById(R.id.layout_action_1);
		// The section stays hidden until setActionJSON finds a non-empty name for it.
		mLayoutAction1.setVisibility(View.GONE);
		mLayoutAction2 = (ViewGroup) v.findViewById(R.id.layout_action_2);
		mLayoutAction2.setVisibility(View.GONE);
		mLayoutActionEx = (ViewGroup) v.findViewById(R.id.layout_action_ex);
		mLayoutActionEx.setVisibility(View.GONE);
		
		mTxtActionName1 = (TextView) v.findViewById(R.id.txt_action_1);
		mTxtActionName2 = (TextView) v.findViewById(R.id.txt_action_2);
		mTxtActionNameEx = (TextView) v.findViewById(R.id.txt_action_ex);
		
		mLayoutActionDetail1 = (ViewGroup) v.findViewById(R.id.layout_action_detail_1);
		mLayoutActionDetail2 = (ViewGroup) v.findViewById(R.id.layout_action_detail_2);
		mLayoutActionDetailEx = (ViewGroup) v.findViewById(R.id.layout_action_detail_ex);
	}
	
	public void setActionJSON(JSONObject jObj, String strUUID)
	{
		mCurrUUID = strUUID;
		
		// optInt returns 0 for a missing key, so only an explicit isBoth of 1 selects the
		// left/right layout. Any other value selects the single check.
		boolean bIsBoth = false;
		if (jObj.optInt("isBoth") == 1)
			bIsBoth = true;
		
		// A missing key gives the default "", which hides the section just as an empty name does.
		String strActName = Utils.optJSONString(jObj, "namAct1", "");
		if (!TextUtils.isEmpty(strActName))
		{
			mLayoutAction1.setVisibility(View.VISIBLE);
			mTxtActionName1.setText(strActName);
			
			// Both actions read the same checkpoints array. Each entry carries per-action flags:
			// resAct1L, resAct1R and resAct1 here, and resAct2L, resAct2R and resAct2 for action
			// 2.
			JSONArray jArrCheck = jObj.optJSONArray("checkpoints");
			if (jArrCheck != null)
			{
				for (int i = 0; i < jArrCheck.length(); i ++)
				{
					JSONObject jObjCheck = jArrCheck.optJSONObject(i);
					// Example: an entry {"name":"X","resAct1L":1} with isBoth 1 gives row X with
					// the left check visible and the right check invisible, because a missing
					// resAct1R reads as 0.
					View vActDetail1 = inflateDetail(Utils.optJSONString(jObjCheck, "name"),
							jObjCheck.optInt("resAct1L") == 1,		// 左
							jObjCheck.optInt("resAct1R") == 1,		// 右
							jObjCheck.optInt("resAct1") == 1,		// 单
							bIsBoth, true, false);
					if (vActDetail1 != null)
					{
						mLayoutActionDetail1.addView(vActDetail1, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
					}
				}
				
				// 增加疼痛选项
				View vActDetail1 = inflateDetail(getContext().getString(R.string.txt_pain),
						jObj.optInt("painAct1L") == 1,
						jObj.optInt("painAct1R") == 1,
						jObj.optInt("painAct1") == 1,
						bIsBoth, true, true);
				// The pain flags come from the top-level object, not from a checkpoint. Passing
				// true as the last argument switches this row's checks to the red icon.
				if (vActDetail1 != null)
				{
					mLayoutActionDetail1.addView(vActDetail1, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		}
		else
		{
			mLayoutAction1.setVisibility(View.GONE);
		}
		
		// Action 2 repeats the steps above with the resAct2 keys, and passes false as bIsAction1.
		strActName = Utils.optJSONString(jObj, "namAct2", "");
		if (!TextUtils.isEmpty(strActName))
		{
			mLayoutAction2.setVisibility(View.VISIBLE);
			mTxtActionName2.setText(strActName);
			
			JSONArray jArrCheck = jObj.optJSONArray("checkpoints");
			if (jArrCheck != null)
			{
				for (int i = 0; i < jArrCheck.length(); i ++)
				{
					JSONObject jObjCheck = jArrCheck.optJSONObject(i);
					View vActDetail2 = inflateDetail(Utils.optJSONString(jObjCheck, "name"),
							jObjCheck.optInt("resAct2L") == 1,
							jObjCheck.optInt("resAct2R") == 1,
							jObjCheck.optInt("resAct2") == 1,
							bIsBoth, false, false);
					if (vActDetail2 != null)
					{
						mLayoutActionDetail2.addView(vActDetail2, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
					}
				}
			}
			
			// 增加疼痛选项
			View vActDetail2 = inflateDetail(getContext().getString(R.string.txt_pain),
					jObj.optInt("painAct2L") == 1,
					jObj.optInt("painAct2R") == 1,
					jObj.optInt("painAct2") == 1,
					bIsBoth, false, true);
			// The painAct2L, painAct2R and painAct2 flags are read from the top-level object, like
			// action 1's pain flags.
			if (vActDetail2 != null)
			{
				mLayoutActionDetail2.addView(vActDetail2, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		else
		{
			mLayoutAction2.setVisibility(View.GONE);
		}
		
		// The extra action shows only its name and a single pain check.
		strActName = Utils.optJSONString(jObj, "namActEx", "");
		if (!TextUtils.isEmpty(strActName))
		{
			mLayoutActionEx.setVisibility(View.VISIBLE);
			mTxtActionNameEx.setText(strActName);
			
			// The extra action has no checkpoint rows. Only its painActEx flag is shown.
			View vActExDetail = inflateDetailEx(jObj.optInt("painActEx") == 1);
			mLayoutActionDetailEx.addView(vActExDetail, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			mLayoutActionEx.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * @param bIsAction1	显示测试动作一(左侧)或动作二(右侧)的数据
	 * @param bIsForPainValue 是否是疼痛检测栏
	 */
	private View inflateDetail(String strName, boolean bLeftValue, boolean bRightValue, boolean bSingleValue,
			boolean bIsBoth, boolean bIsAction1, boolean bIsForPainValue)
	{
		// attachToRoot is false, so the row is returned unattached and the caller adds it with its
		// own LayoutParams.
		View vDetail = LayoutInflater.from(getContext()).inflate(R.layout.view_body_test_result_detail, this, false);
		View layoutIsBoth = vDetail.findViewById(R.id.layout_is_both);
		ImageView checkSingle = (ImageView) vDetail.findViewById(R.id.img_single_check);		
		TextView txtName = (TextView) vDetail.findViewById(R.id.txt_item_detail);
		ImageView checkLeft = (ImageView) vDetail.findViewById(R.id.img_left_check);
		ImageView checkRight = (ImageView) vDetail.findViewById(R.id.img_right_check);
		// isBoth decides which check area the row keeps: the left/right pair layout or the single
		// image. The other one is removed with GONE.
		if (bIsBoth)
		{
			checkSingle.setVisibility(View.GONE);
		}
		else
		{
			layoutIsBoth.setVisibility(View.GONE);
		}

		txtName.setText(strName);
		
		// Unchecked sides use INVISIBLE rather than GONE, so each side keeps its space and the
		// other check does not shift.
		if (bIsBoth)
		{
			if(bLeftValue)
			{
				checkLeft.setVisibility(View.VISIBLE);
			}
			else
			{
				checkLeft.setVisibility(View.INVISIBLE);
			}
			
			if(bRightValue)
			{
				checkRight.setVisibility(View.VISIBLE);
			}
			else
			{
				checkRight.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			// In single mode an unchecked value hides the image entirely with GONE.
			if (bSingleValue)
				checkSingle.setVisibility(View.VISIBLE);
			else
				checkSingle.setVisibility(View.GONE);
		}
		// The icon is set on all three images whichever of them is visible, so only the visible
		// ones show the change.
		if (bIsForPainValue)
		{
			checkLeft.setImageResource(R.drawable.ic_choose_red);
			checkRight.setImageResource(R.drawable.ic_choose_red);
			checkSingle.setImageResource(R.drawable.ic_choose_red);
		}
		else
		{
			checkLeft.setImageResource(R.drawable.ic_choose);
			checkRight.setImageResource(R.drawable.ic_choose);
			checkSingle.setImageResource(R.drawable.ic_choose);
		}
		
		return vDetail;
	}
	
	/**
	 * 专门显示额外动作
	 * 最简单，只有一个选框
	 * @param isPain 是否显示疼痛选框
	 */
	private View inflateDetailEx(boolean isPain)
	{
		// The label is always the pain string and only the single check can show. The image
		// resource is not set here, so the check keeps the drawable from the layout.
		View vDetail = LayoutInflater.from(getContext()).inflate(R.layout.view_body_test_result_detail, this, false);
		View layoutIsBoth = vDetail.findViewById(R.id.layout_is_both);
		View checkSingle = vDetail.findViewById(R.id.img_single_check);		
		TextView txtName = (TextView) vDetail.findViewById(R.id.txt_item_detail);
		txtName.setText(R.string.txt_pain);
		layoutIsBoth.setVisibility(View.GONE);
		if (isPain)
		{
			checkSingle.setVisibility(View.VISIBLE);
		}
		else
		{
			checkSingle.setVisibility(View.GONE);
		}
		return vDetail;
	}

}
