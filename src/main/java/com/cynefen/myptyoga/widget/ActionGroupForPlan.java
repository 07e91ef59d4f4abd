/*
 * Builds one named category of plan actions from JSON and tracks one ActionItemForPlan per parsed
 * action. setActionGroupJSON rebuilds the list and container, and the query methods read selection
 * state from those item views. setPreSelectedAction works only on items already built, so it must
 * follow setActionGroupJSON.
 */
package com.cynefen.myptyoga.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.model.Action;
import com.cynefen.myptyoga.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionGroupForPlan extends LinearLayout
{
	private static final String TAG = ActionGroupForPlan.class.getSimpleName();

	private TextView			mTxtCateName;
	private LinearLayout		mLayoutItemContainer;
	/**
	 * Holds the item views in the same order as in the container, and the result methods return
	 * them in this order.
	 */
	private ArrayList<ActionItemForPlan> mArrAction = new ArrayList<ActionItemForPlan>();
	private String mGroupID;	// 此group的id
	
	public ActionGroupForPlan(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public ActionGroupForPlan(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public ActionGroupForPlan(Context context)
	{
		super(context);
		initView(context);
	}
	
	private void initView(Context c)
	{
		View v = View.inflate(c, R.layout.view_action_group_for_plan, this);
		if (isInEditMode())
			return;

		mTxtCateName = (TextView) v.findViewById(R.id.txt_cate_name);
		mLayoutItemContainer = (LinearLayout) v.findViewById(R.id.layout_action);
	}
	

	/**
	 * getString throws when name or id is missing. The method then returns false before clearing,
	 * so the previous items and group ID stay in place.
	 */
	public boolean setActionGroupJSON(JSONObject jObj, String strUUID)
	{
		if (jObj == null)
		{
			MLog.e(TAG, "setActionJSON: get null param");
			return false;
		}

		try
		{
			String strCateName = jObj.getString("name");
			mGroupID = jObj.getString("id");
			mTxtCateName.setText(strCateName);

			JSONArray jItems = jObj.optJSONArray("actions");
			// Both are cleared before rebuilding, so a second call replaces the items rather than
			// adding to them.
			mArrAction.clear();
			mLayoutItemContainer.removeAllViews();
			if (jItems != null)
			{
				for (int i = 0; i < jItems.length(); i++)
				{
					// getJSONObject throws on an element that is not an object. The items built so
					// far then remain, and the method returns false.
					JSONObject jitem = jItems.getJSONObject(i);

					Action act = Action.parseActionFromJSON(jitem);
					// Entries that Action.parseActionFromJSON rejects with null get no view and
					// are skipped.
					if (act != null)
					{
						ActionItemForPlan uiItem = new ActionItemForPlan(getContext());
						uiItem.setAction(act, strUUID);

						mLayoutItemContainer.addView(uiItem, new LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
						
						mArrAction.add(uiItem);
					}
				}
			}
			return true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			MLog.e(TAG, "setActionJSON: " + e.toString());
			return false;
		}
	}

	/**
	 * 通过参数里的动作，预选动作内容
	 */
	public void setPreSelectedAction(ArrayList<Action> arrAct)
	{
		// Each item view is compared with every given action. If two given actions share an ID,
		// the later one's group and repetition counts are the ones that remain.
		if (arrAct != null && arrAct.size() > 0)
		{
			for (ActionItemForPlan actView : mArrAction)
			{
				for (Action act : arrAct)
				{
					if (act.getID().equals(actView.getActionID()))
					{
						actView.setSelected(true);
						actView.setCountInfo(act.getGroupCount(), act.getTimeCount());
					}
				}
			}
		}
	}
	
	public String getGroupID()
	{
		return mGroupID;
	}
	
	/**
	 * 是否有动作被选择
	 */
	public boolean isAnyActionSelect()
	{
		// Stops at the first selected item, and returns false when the group has no items.
		for (ActionItemForPlan actView : mArrAction)
		{
			if (actView.isActionSelected())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 返回本组当中被选中的动作
	 */
	public JSONArray getResultActionArray()
	{
		JSONArray arrRet = new JSONArray();
		for (ActionItemForPlan actView : mArrAction)
		{
			if (actView.isActionSelected())
			{
				// Items whose getResultJSON returns null are left out, so the array can be shorter
				// than the selected count.
				JSONObject jObj = actView.getResultJSON();
				if (jObj != null)
					arrRet.put(jObj);
			}
		}
		return arrRet;
	}
	
	/**
	 * 返回本组当中被选中动作的ID
	 */
	public ArrayList<String> getResultActionID()
	{
		ArrayList<String> arrRet = new ArrayList<String>();
		for (ActionItemForPlan actView : mArrAction)
		{
			if (actView.isActionSelected())
			{
				String strID = actView.getActionID();
				arrRet.add(strID);
			}
		}
		return arrRet;
	}
}
