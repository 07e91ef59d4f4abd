/*
 * One checklist item of a body-test category, bound to a single action. Parsing creates a separate
 * object for each action under the same checkpoint ID, so the pair of checkpoint ID and action ID
 * tells them apart.
 */
package com.cynefen.myptyoga.model;

public class BodyTestCheckPoint {
	
	private String mId;
	
	private String mName;
	
	private String mCateID;
	
	private String mActionID;
	
	/**
	 * Recorded results for the left side, the right side and the single case. All three start
	 * false, and the constructor does not set them.
	 */
	private boolean leftValue;
	
	private boolean rightValue;
	
	private boolean singleValue;
	
	public BodyTestCheckPoint(String strID, String strName){
		this.mId=strID;
		this.mName=strName;
	}
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}
	
	public String getCateID() {
		return mCateID;
	}

	public void setCateID(String mCateID) {
		this.mCateID = mCateID;
	}
	
	public String getActionID() {
		return mActionID;
	}

	public void setActionID(String mActionID) {
		this.mActionID = mActionID;
	}

	public boolean isLeftValue() {
		return leftValue;
	}

	public void setLeftValue(boolean leftValue) {
		this.leftValue = leftValue;
	}

	public boolean isRightValue() {
		return rightValue;
	}

	public void setRightValue(boolean rightValue) {
		this.rightValue = rightValue;
	}

	public boolean isSingleValue() {
		return singleValue;
	}

	public void setSingleValue(boolean singleValue) {
		this.singleValue = singleValue;
	}
	
}
