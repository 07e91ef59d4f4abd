package com.cynefen.myptyoga.model;

import com.cynefen.myptyoga.global.GConst;
import com.cynefen.myptyoga.manager.TrainingMng;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;

import org.json.JSONObject;

public class TrainPlan {
	private static final String TAG = TrainPlan.class.getSimpleName();
	
	private String mID;					// 训练计划ID
	private String mCateID;				// 训练组ID
	private String mCateName;			// 训练组名字
	private int mColorType;				// 训练组颜色
	private long mTodoDate;				// 预定训练时间
	private long mUpdateDate;			// 更新时间
	private String mRemark;				// 备注
	private int mTotalCount;			// 总组数
	private int mCurrIndex;				// 当前做到训练项目顺序index
	private boolean mIsAuto;			// 是否自动
	
	public TrainPlan() {
	}
	
	public String getID() {
		return mID;
	}
	public void setID(String mID) {
		this.mID = mID;
	}
	public String getCateID() {
		return mCateID;
	}
	public void setCateID(String strCateID) {
		this.mCateID = strCateID;
	}
	public String getCateName() {
		return mCateName;
	}
	public void setCateName(String strCateName) {
		this.mCateName = strCateName;
	}
	public int getColorType() {
		return mColorType;
	}
	public void setColorType(int mColorType) {
		this.mColorType = mColorType;
	}
	public long getTodoDate() {
		return mTodoDate;
	}
	public void setTodoDate(long mTodoDate) {
		this.mTodoDate = mTodoDate;
	}
	public long getUpdateDate() {
		return mUpdateDate;
	}
	public void setUpdateDate(long mUpdateDate) {
		this.mUpdateDate = mUpdateDate;
	}
	public String getRemark() {
		return mRemark;
	}
	public void setRemark(String mRemark) {
		this.mRemark = mRemark;
	}
	public boolean isAuto() {
		return mIsAuto;
	}
	public void setIsAuto(boolean mIsAuto) {
		this.mIsAuto = mIsAuto;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}

	public void setTotalCount(int mTotalCount) {
		this.mTotalCount = mTotalCount;
	}

	public int getCurrIndex() {
		return mCurrIndex;
	}

	public void setCurrIndex(int mCurrIndex) {
		this.mCurrIndex = mCurrIndex;
	}

	
	/**
	 * Any exception is logged and turns the result into null, including one from a missing
	 * required key or a null jObj.
	 */
	public static TrainPlan parsePlanFromJSON(JSONObject jObj, boolean bAddToCache) {
		TrainPlan plan = null;
		
		try {
			plan = new TrainPlan();
			plan.setID(jObj.getString("id"));
			plan.setCateID(jObj.getString("gid"));
			plan.setTodoDate(jObj.getLong("todoDate"));
			plan.setUpdateDate(jObj.getLong("ut"));
			plan.setRemark(Utils.optJSONString(jObj, "remark", ""));
			// Missing "total" and "current" both become 0.
			plan.setTotalCount(jObj.optInt("total", 0));
			plan.setCurrIndex(jObj.optInt("current", 0));
			plan.setIsAuto(jObj.optBoolean("isAuto", false));
			// Without "gcolor", the plan takes the default category colour type.
			plan.setColorType(jObj.optInt("gcolor", GConst.CATE_COLOR.DEFAULT.getType()));
			plan.setCateName(Utils.optJSONString(jObj, "gname", ""));
			
			// The cache call comes after every field is set, so a plan that failed on a required
			// key never reaches it.
			if (bAddToCache) {
				TrainingMng.getInstance().addOneTrainPlan(plan);
			}
		} catch (Exception ex) {
			MLog.e(TAG, "parsePlanFromJSON error: " + ex.toString());
			plan = null;
		}

		return plan;
	}
}
