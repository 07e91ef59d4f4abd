/*
 * Models one body-test category that links up to three actions by ID (two regular and one extra),
 * along with pain flags and a comment. parseCateFromJSON builds it from server JSON and parses
 * each nested action through BodyTestAction. It tags each action with this category's ID. When
 * asked, it also hands the actions and the per-action checkpoints to the BodyTestMng singleton.
 * The category keeps only the action IDs, so the action objects can be reached afterwards only
 * through that cache.
 */
package com.cynefen.myptyoga.model;

import android.text.TextUtils;

import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BodyTestCate {
	private static final String TAG = BodyTestCate.class.getSimpleName();

	private String mID;
	private String mName;
	/**
	 * Null when the matching nested action is absent or fails to parse. Checkpoints are created
	 * only for a non-empty act1 or act2 ID.
	 */
	private String mActID1;
	private String mActID2;
	private String mActExID;
	private int mColorType;
	/**
	 * Kept as the raw number. isBoth is true only for exactly 1, so 0, 2 or a missing "isBoth" all
	 * read false.
	 */
	private int mIsBoth;
	
	/**
	 * parseCateFromJSON never sets these flags, so they start false.
	 */
	private boolean mAct1PainLeft;
	private boolean mAct1PainRight;
	private boolean mAct1PainSingle;
	private boolean mAct2PainLeft;
	private boolean mAct2PainRight;
	private boolean mAct2PainSingle;
	private boolean mActExPainSingle;
	
	/**
	 * Starts as "" rather than null.
	 */
	private String mBodyTestComment;
	
	public BodyTestCate() {
		mBodyTestComment = "";
	}

	public String getID() {
		return mID;
	}

	public void setID(String mID) {
		this.mID = mID;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}
	
	public void setColorType(int nType) {
		this.mColorType = nType;
	}
	
	public int getColorType() {
		return mColorType;
	}
	
	public void setIsBoth(int nIsBoth) {
		this.mIsBoth = nIsBoth;
	}
	
	public boolean isBoth() {
		return (mIsBoth == 1);
	}

	public boolean getAct1PainLeft() {
		return mAct1PainLeft;
	}

	public void setAct1PainLeft(boolean mAct1PainLeft) {
		this.mAct1PainLeft = mAct1PainLeft;
	}

	public boolean getAct1PainRight() {
		return mAct1PainRight;
	}

	public void setAct1PainRight(boolean mAct1PainRight) {
		this.mAct1PainRight = mAct1PainRight;
	}

	public boolean getAct1PainSingle() {
		return mAct1PainSingle;
	}

	public void setAct1PainSingle(boolean mAct1PainSingle) {
		this.mAct1PainSingle = mAct1PainSingle;
	}

	public boolean getAct2PainLeft() {
		return mAct2PainLeft;
	}

	public void setAct2PainLeft(boolean mAct2PainLeft) {
		this.mAct2PainLeft = mAct2PainLeft;
	}

	public boolean getAct2PainRight() {
		return mAct2PainRight;
	}

	public void setAct2PainRight(boolean mAct2PainRight) {
		this.mAct2PainRight = mAct2PainRight;
	}

	public boolean getAct2PainSingle() {
		return mAct2PainSingle;
	}

	public void setAct2PainSingle(boolean mAct2PainSingle) {
		this.mAct2PainSingle = mAct2PainSingle;
	}

	public boolean getActExPainSingle() {
		return mActExPainSingle;
	}

	public void setActExPainSingle(boolean mActExPainSingle) {
		this.mActExPainSingle = mActExPainSingle;
	}

	public String getActID1() {
		return mActID1;
	}

	public void setActID1(String mActID1) {
		this.mActID1 = mActID1;
	}

	public String getActID2() {
		return mActID2;
	}

	public void setActID2(String mActID2) {
		this.mActID2 = mActID2;
	}
	
	public String getActExID() {
		return mActExID;
	}

	public void setActExID(String mActExID) {
		this.mActExID = mActExID;
	}
	
	public void setBodyTestComment(String strComment) {
		mBodyTestComment = strComment;
	}
	
	public String getBodyTestComment(){
		return mBodyTestComment;
	}
	
	/**
	 * Logs and returns null if "id", "name" or "checkpoints" is missing or malformed. Actions
	 * already handed to the cache before such a failure stay there. A nested action that fails to
	 * parse is only logged, and its ID stays null.
	 */
	public static BodyTestCate parseCateFromJSON(JSONObject jObj, boolean bAddToCache) {
		BodyTestCate cate = new BodyTestCate();
		try{
			cate.setID(jObj.getString("id"));
			cate.setName(jObj.getString("name"));
			cate.setColorType(jObj.optInt("color"));
			cate.setIsBoth(jObj.optInt("isBoth"));
			
			JSONObject jObjAct1 = jObj.optJSONObject("cntAct1");
			if(jObjAct1 != null){
				BodyTestAction act1 = BodyTestAction.parseActionFromJSON(jObjAct1);
				if(act1 != null) {
					cate.setActID1(act1.getID());
					act1.setCateID(cate.getID());
					// The category's own "namAct1" field replaces the name parsed from the nested
					// object.
					act1.setName(Utils.optJSONString(jObj, "namAct1", ""));
					
					if(bAddToCache) {
						BodyTestMng.getInstance().addBodyTestAction(act1);
					}
				} else {
					MLog.e(TAG, "action1 can't be parse: " + jObjAct1.toString());
				}
			}
			
			JSONObject jObjAct2 = jObj.optJSONObject("cntAct2");
			if(jObjAct2 != null){
				BodyTestAction act2 = BodyTestAction.parseActionFromJSON(jObjAct2);
				if(act2 != null) {
					cate.setActID2(act2.getID());
					act2.setCateID(cate.getID());
					act2.setName(Utils.optJSONString(jObj, "namAct2", ""));
					
					if(bAddToCache) {
						BodyTestMng.getInstance().addBodyTestAction(act2);
					}
				} else {
					MLog.e(TAG, "action2 can't be parse: " + jObjAct2.toString());
				}
			}
			
			JSONObject jObjActEx = jObj.optJSONObject("cntActEx");
			if(jObjActEx != null){
				BodyTestAction actEx = BodyTestAction.parseActionFromJSON(jObjActEx);
				if(actEx != null) {
					cate.setActExID(actEx.getID());
					actEx.setCateID(cate.getID());
					// Only this action is flagged as extra, and it gets no checkpoints below.
					actEx.setIsExAction(true);
					actEx.setName(Utils.optJSONString(jObj, "namActEx", ""));
					
					if(bAddToCache) {
						BodyTestMng.getInstance().addBodyTestAction(actEx);
					}
				} else {
					MLog.e(TAG, "actionEx can't be parse: " + jObjActEx.toString());
				}
			}
			
			JSONArray jArr = jObj.getJSONArray("checkpoints");
			if(jArr != null) {				
				// Each checkpoint entry yields one BodyTestCheckPoint for each regular action that
				// is present, with the same ID and name. With 3 entries and both act IDs set, 6
				// points are built; with only act1 set, 3 are built.
				for(int i=0; i<jArr.length(); i++){
					JSONObject jPoint = jArr.getJSONObject(i);
					
					if(!TextUtils.isEmpty(cate.getActID1())) {
						BodyTestCheckPoint point = new BodyTestCheckPoint(jPoint.getString("id"), jPoint.getString("name"));						
						point.setCateID(cate.getID());
						point.setActionID(cate.getActID1());
						
						// When bAddToCache is false, the points are built and then dropped.
						if(bAddToCache) {
							BodyTestMng.getInstance().addOneCheckPoint(point);
						}						
						
					}
					
					if(!TextUtils.isEmpty(cate.getActID2())) {
						BodyTestCheckPoint point = new BodyTestCheckPoint(jPoint.getString("id"), jPoint.getString("name"));
						point.setCateID(cate.getID());
						point.setActionID(cate.getActID2());
						
						if(bAddToCache) {
							BodyTestMng.getInstance().addOneCheckPoint(point);
						}						
					}
				}
			}
			
			return cate;
		} catch (Exception ex) {
			ex.printStackTrace();
			MLog.e(TAG, ex.toString());
		}
		
		return null;
	}
}
