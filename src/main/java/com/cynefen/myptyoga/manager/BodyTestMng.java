/*
 * Holds the body-test data in one shared instance: categories, actions and check points, kept in
 * three lists that every method reads and changes in place. The category list is filled from a
 * JSON array by parseBodyTestInfoFromJSON, which also saves that text so loadTempBodyTestInfo can
 * rebuild it later. Actions and check points are added one at a time through addBodyTestAction and
 * addOneCheckPoint. During a test, pain flags and check-point hits are written into these objects;
 * saveTempBodyTestResult and loadTempBodyTestResult store and restore them per user id.
 * getBodyTestResult turns the finished state into scores and a JSON report.
 */
package com.cynefen.myptyoga.manager;

import android.text.TextUtils;

import com.cynefen.myptyoga.db.SysDBHelper;
import com.cynefen.myptyoga.model.BodyTestAction;
import com.cynefen.myptyoga.model.BodyTestCate;
import com.cynefen.myptyoga.model.BodyTestCheckPoint;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BodyTestMng {

	private static final String TAG = BodyTestMng.class.getSimpleName();

	/**
	 * Created on the first getInstance call and never reset, so the lists below outlive any single
	 * test until clearAllCache runs.
	 */
	private static BodyTestMng mInstance = null;

	private String mBodyTestShareURL;	// 体检分析的分享链接

	/**
	 * Categories in the order of the parsed JSON array; that order drives getArrShowID and the
	 * report.
	 */
	private ArrayList<BodyTestCate> mArrCate = new ArrayList<BodyTestCate>();
	private ArrayList<BodyTestAction> mArrAction = new ArrayList<BodyTestAction>();
	/**
	 * Check points from all categories and actions in one list; they are always found by filtering
	 * on category id and action id.
	 */
	private ArrayList<BodyTestCheckPoint> mArrCheckPoint = new ArrayList<BodyTestCheckPoint>();

	private BodyTestMng() {

	}

	public static BodyTestMng getInstance() {
		if (mInstance == null) {
			mInstance = new BodyTestMng();
		}
		return mInstance;
	}
	
	public void setBodyTestShareURL(String strURL) {
		mBodyTestShareURL = strURL;
	}
	
	public String getBodyTestShareURL() {
		return mBodyTestShareURL;
	}

	public int getCateCount() {
		return mArrCate.size();
	}

	/**
	 * Returns null and logs an error for any index outside 0..size-1, so callers must check for
	 * null.
	 */
	public BodyTestCate getCateByIndex(int nIndex) {
		if (nIndex >= 0 && nIndex < mArrCate.size()) {
			return mArrCate.get(nIndex);
		} else {
			MLog.e(TAG, "getCateByIndex: index out of bound");
			return null;
		}
	}

	/**
	 * Returns the position of the first category with a matching id, or -1 when none matches or
	 * the id is null or empty.
	 */
	public int getIndexForCateID(String strCateID) {
		if (!TextUtils.isEmpty(strCateID)) {
			for (int i = 0; i < mArrCate.size(); ++i) {
				BodyTestCate tmpCate = mArrCate.get(i);
				if (strCateID.equals(tmpCate.getID())) {
					return i;
				}
			}
			return -1;
		} else {
			MLog.e(TAG, "getIndexForCateID: get empty id");
			return -1;
		}
	}
	
	/**
	 * Same scan as getIndexForCateID but returns the category itself; several methods below depend
	 * on this and treat null as "category not found".
	 */
	public BodyTestCate getBodyTestCateByID(String strCateID) {
		if (!TextUtils.isEmpty(strCateID)) {
			for (int i = 0; i < mArrCate.size(); ++i) {
				BodyTestCate tmpCate = mArrCate.get(i);
				if (strCateID.equals(tmpCate.getID())) {
					return tmpCate;
				}
			}
			return null;
		} else {
			MLog.e(TAG, "getIndexForCateID: get empty id");
			return null;
		}
	}

	public int getBodyTestItemCount() {
		return mArrAction.size();
	}
	
    /**
     * One entry in the display sequence: an action of a category, or a comment placeholder when
     * showComment is true and actionID is empty.
     */
    public static class ShowID {
    	public String actionID;
    	public boolean showComment;
    	public String cateId;
    	
    	public ShowID(String strActionID, String strCateId, boolean bShowComment) {
    		actionID = strActionID;
    		showComment = bShowComment;
    		cateId = strCateId;
    	}
    }
    
	// 按cate，返回需要显示的动作序列，以actionID的形式返回
    // 注意：如果某个cate有动作，则在其动作之后追加一个actionID为空字符串的项，用于显示痛点评论
	public ArrayList<ShowID> getArrShowID() {
		// For example, a category with action 1 and an extra action but no action 2 yields action
		// 1, the extra action, then one empty-id entry with showComment true; a category with no
		// actions adds nothing.
		ArrayList<ShowID> arrRet = new ArrayList<ShowID>();
		for (BodyTestCate tmpCate : mArrCate) {
			boolean bHasNoActID = true;
			if (!TextUtils.isEmpty(tmpCate.getActID1())) {
				arrRet.add(new ShowID(tmpCate.getActID1(), tmpCate.getID(), false));
				bHasNoActID = false;
			}
			if (!TextUtils.isEmpty(tmpCate.getActID2())) {
				arrRet.add(new ShowID(tmpCate.getActID2(), tmpCate.getID(), false));
				bHasNoActID = false;
			}
			if (!TextUtils.isEmpty(tmpCate.getActExID())) {
				arrRet.add(new ShowID(tmpCate.getActExID(), tmpCate.getID(), false));
				bHasNoActID = false;
			}
			
			// 有动作时，创建一个空字段作为占位符，用来显示痛点评论
			if (!bHasNoActID) {
				arrRet.add(new ShowID("", tmpCate.getID(), true));
			}
		}
		return arrRet;
	}

	/**
	 * Adds the action only if no cached action has the same id, so adding the same action twice
	 * keeps one copy in its first position.
	 */
	public void addBodyTestAction(BodyTestAction action) {
		boolean bFindInCache = false;
		for (BodyTestAction tmpAction : mArrAction) {
			if (tmpAction.getID().equals(action.getID())) {
				bFindInCache = true;
				break;
			}
		}

		if (!bFindInCache) {
			mArrAction.add(action);
		}
	}

	/**
	 * Returns null and logs for an index outside the list.
	 */
	public BodyTestAction getBodyTestActionByIndex(int nIndex) {
		if (nIndex >= 0 && nIndex < mArrAction.size()) {
			return mArrAction.get(nIndex);
		} else {
			MLog.e(TAG, "getBodyTestItemByIndex: index out of bound");
			return null;
		}
	}
	
	/**
	 * strID must not be null, because equals is called on it; it returns null when no action
	 * matches.
	 */
	public BodyTestAction getBodyTestActionByID(String strID) {
		for (BodyTestAction tmpAction : mArrAction) {
			if (strID.equals(tmpAction.getID())) {
				return tmpAction;
			}
		}
		return null;
	}

	/**
	 * No duplicate check here, unlike addBodyTestAction, so adding the same point twice keeps both
	 * copies.
	 */
	public void addOneCheckPoint(BodyTestCheckPoint subItem) {
		mArrCheckPoint.add(subItem);
	}
	
	// 按cate和动作筛选检查点，不区分左右
	public ArrayList<BodyTestCheckPoint> getCheckPoint(String strCateID, String strActionID) {
		// Always returns a new list, empty when either id is null or empty or nothing matches,
		// never null.
		ArrayList<BodyTestCheckPoint> arrPoint = new ArrayList<BodyTestCheckPoint>();
		if (TextUtils.isEmpty(strCateID) || TextUtils.isEmpty(strActionID)) {
			// do nothing
		} else {
			for (BodyTestCheckPoint tmpPoint : mArrCheckPoint) {
				if (strCateID.equals(tmpPoint.getCateID()) && strActionID.equals(tmpPoint.getActionID())) {
					arrPoint.add(tmpPoint);
				}
			}
		}
		return arrPoint;
	}
	
	/**
	 * Writes pain flags, comments and check-point values as one JSON string under the user's
	 * settings, plus the current step index as a second setting; it returns false if building the
	 * JSON throws.
	 */
	public boolean saveTempBodyTestResult(String strUUID, int nCurrIndex) {
		// 构建存储数据
		JSONObject jObj = new JSONObject();
		try {
			JSONArray jArrCate = new JSONArray();
			for (BodyTestCate tmpCate : mArrCate) {
				JSONObject jObjCate = new JSONObject();
				jObjCate.put(ConfigMng.JKEY_ID, tmpCate.getID());
				jObjCate.put(ConfigMng.JKEY_CATE_ACT1_PAIN, tmpCate.getAct1PainSingle());
				jObjCate.put(ConfigMng.JKEY_CATE_ACT1_PAIN_L, tmpCate.getAct1PainLeft());
				jObjCate.put(ConfigMng.JKEY_CATE_ACT1_PAIN_R, tmpCate.getAct1PainRight());
				jObjCate.put(ConfigMng.JKEY_CATE_ACT2_PAIN, tmpCate.getAct2PainSingle());
				jObjCate.put(ConfigMng.JKEY_CATE_ACT2_PAIN_L, tmpCate.getAct2PainLeft());
				jObjCate.put(ConfigMng.JKEY_CATE_ACT2_PAIN_R, tmpCate.getAct2PainRight());
				jObjCate.put(ConfigMng.JKEY_CATE_ACTEX_PAIN, tmpCate.getActExPainSingle());
				jObjCate.put(ConfigMng.JKEY_CATE_COMMENT, tmpCate.getBodyTestComment());
				jArrCate.put(jObjCate);
			}
			jObj.put(ConfigMng.JKEY_CATE, jArrCate);
			
			JSONArray jArrCheck = new JSONArray();
			for (BodyTestCheckPoint tmpCheck : mArrCheckPoint) {
				JSONObject jObjCheck = new JSONObject();
				// The key joins the check point id and action id, since the same check point id
				// can appear under several actions; loadTempBodyTestResult matches on this same
				// joined string.
				jObjCheck.put(ConfigMng.JKEY_ID, tmpCheck.getId() + tmpCheck.getActionID());
				jObjCheck.put(ConfigMng.JKEY_CHECK_LEFT, tmpCheck.isLeftValue());
				jObjCheck.put(ConfigMng.JKEY_CHECK_RIGHT, tmpCheck.isRightValue());
				jObjCheck.put(ConfigMng.JKEY_CHECK_SINGLE, tmpCheck.isSingleValue());
				jArrCheck.put(jObjCheck);
			}
			jObj.put(ConfigMng.JKEY_CHECK_POINT, jArrCheck);
			
			SysDBHelper.getInstance().replaceAccountSetting(strUUID, "key_body_test_temp", jObj.toString());
			SysDBHelper.getInstance().replaceAccountSetting(strUUID, "key_body_test_curr_index", String.valueOf(nCurrIndex));
			return true;
		} catch (Exception ex) {
			MLog.e(TAG, "saveTempBodyTestResult: " + ex.toString());
			return false;
		}
	}
	
	/**
	 * Only categories are rebuilt from the saved text; parseBodyTestInfoFromJSON clears actions
	 * and check points, so they have to be added again before any saved result is applied to them.
	 */
	public boolean loadTempBodyTestInfo() {
		String strTestInfo = ConfigMng.getInstance().loadStringKey(ConfigMng.KEY_BODY_TEST_INFO, "");
		if (TextUtils.isEmpty(strTestInfo)) {
			return false;
		} else {
			return parseBodyTestInfoFromJSON(strTestInfo);
		}
	}
	
	// 返回上一次的进度
	public int loadTempBodyTestResult(String strUUID) {
		// Restored values go only into categories and check points already in the lists, so this
		// must run after they have been loaded; saved entries with no matching object are skipped.
		String strTestResult = SysDBHelper.getInstance().getSettingStringValue(strUUID, "key_body_test_temp");
		if (TextUtils.isEmpty(strTestResult)) {
			return 0;
		} else {
			try {
				// Missing flags read as false through optBoolean, and a missing comment reads as
				// an empty string.
				JSONObject jObj = new JSONObject(strTestResult);
				JSONArray jArrCate = jObj.optJSONArray(ConfigMng.JKEY_CATE);
				if (null != jArrCate) {
					for (int i = 0; i < jArrCate.length(); ++i) {
						JSONObject jObjCate = jArrCate.getJSONObject(i);
						BodyTestCate tmpCate = getBodyTestCateByID(jObjCate.getString(ConfigMng.JKEY_ID));
						if (null != tmpCate) {
							tmpCate.setAct1PainLeft(jObjCate.optBoolean(ConfigMng.JKEY_CATE_ACT1_PAIN_L));
							tmpCate.setAct1PainRight(jObjCate.optBoolean(ConfigMng.JKEY_CATE_ACT1_PAIN_R));
							tmpCate.setAct1PainSingle(jObjCate.optBoolean(ConfigMng.JKEY_CATE_ACT1_PAIN));
							tmpCate.setAct2PainLeft(jObjCate.optBoolean(ConfigMng.JKEY_CATE_ACT2_PAIN_L));
							tmpCate.setAct2PainRight(jObjCate.optBoolean(ConfigMng.JKEY_CATE_ACT2_PAIN_R));
							tmpCate.setAct2PainSingle(jObjCate.optBoolean(ConfigMng.JKEY_CATE_ACT2_PAIN));
							tmpCate.setActExPainSingle(jObjCate.optBoolean(ConfigMng.JKEY_CATE_ACTEX_PAIN));
							tmpCate.setBodyTestComment(jObjCate.optString(ConfigMng.JKEY_CATE_COMMENT, ""));
						}
					}
				}
				
				JSONArray jArrCheck = jObj.optJSONArray(ConfigMng.JKEY_CHECK_POINT);
				if (null != jArrCheck) {
					for (int i = 0; i < jArrCheck.length(); ++i) {
						JSONObject jObjCheck = jArrCheck.getJSONObject(i);
						String strID = jObjCheck.getString(ConfigMng.JKEY_ID);
						// Only the first check point whose joined id matches is updated, because
						// of the break.
						for (BodyTestCheckPoint tmpCheck : mArrCheckPoint) {
							if (strID.equals(tmpCheck.getId() + tmpCheck.getActionID())) {
								tmpCheck.setLeftValue(jObjCheck.optBoolean(ConfigMng.JKEY_CHECK_LEFT));
								tmpCheck.setRightValue(jObjCheck.optBoolean(ConfigMng.JKEY_CHECK_RIGHT));
								tmpCheck.setSingleValue(jObjCheck.optBoolean(ConfigMng.JKEY_CHECK_SINGLE));
								break;
							}
						}
					}
				}
				
				// If the stored index is missing or not a number, parseInt throws and the method
				// returns 0, while the values already restored above stay set.
				String strIndex = SysDBHelper.getInstance().getSettingStringValue(strUUID, "key_body_test_curr_index");
				return Integer.parseInt(strIndex);
			} catch (Exception ex) {
				MLog.e(TAG, "loadTempBodyTestResult: " + ex.toString());
				return 0;
			}
		}
	}
	
	// 是否存在临时结果
	public boolean hasTempResult(String strUUID) {
		// Only the JSON result setting is checked, not the saved index.
		String strTestResult = SysDBHelper.getInstance().getSettingStringValue(strUUID, "key_body_test_temp");
		if (TextUtils.isEmpty(strTestResult)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Removes both settings written by saveTempBodyTestResult; the in-memory values are left as
	 * they are.
	 */
	public void removeTempBodyTestResult(String strUUID) {
		SysDBHelper.getInstance().removeSettingKey(strUUID, "key_body_test_temp");
		SysDBHelper.getInstance().removeSettingKey(strUUID, "key_body_test_curr_index");
	}
	
	public String getBodyTestResult() {
		// Returns null if any JSON step throws; otherwise a JSON array with one object per
		// category in list order.
		JSONArray jArrRet = new JSONArray();
		try {
			for (BodyTestCate tmpCate : mArrCate) {
				JSONObject jCate = new JSONObject();
				jCate.put("gid", tmpCate.getID());
				jCate.put("remark", tmpCate.getBodyTestComment());

				// 获取总分
				if (tmpCate.isBoth()) {
					// 获取左右评分
					int nLeftScore = getCateScore(tmpCate.getID(), true);
					// For two-sided categories each side is scored on its own and the total is the
					// lower side; for example, left 3 and right 1 give total 1.
					int nRightScore = getCateScore(tmpCate.getID(), false);
					// 设置左右评分
					jCate.put("sumActL", nLeftScore);
					jCate.put("sumActR", nRightScore);
					// 取最小作为总分
					jCate.put("total", nLeftScore < nRightScore ? nLeftScore : nRightScore);
				} else {
					// One-sided categories are scored with isLeft true; getCateScore then reads
					// the single-side values and ignores isLeft except when reading the action-1
					// pain flag, which it does not use in this case.
					int nScore = getCateScore(tmpCate.getID(), true);
					jCate.put("sumAct", nScore);
					jCate.put("total", nScore);
				}
				
				// 设置痛点等等
				if (tmpCate.isBoth()) {
					// 动作1
					jCate.put("painAct1L", Utils.intValueForBool(tmpCate.getAct1PainLeft()));
					jCate.put("painAct1R", Utils.intValueForBool(tmpCate.getAct1PainRight()));
					// 动作2
					jCate.put("painAct2L", Utils.intValueForBool(tmpCate.getAct2PainLeft()));
					jCate.put("painAct2R", Utils.intValueForBool(tmpCate.getAct2PainRight()));
				} else {
					jCate.put("painAct1", Utils.intValueForBool(tmpCate.getAct1PainSingle()));
					jCate.put("painAct2", Utils.intValueForBool(tmpCate.getAct2PainSingle()));
				}
				jCate.put("painActEx", Utils.intValueForBool(tmpCate.getActExPainSingle()));
				
				JSONArray jArrCheck = new JSONArray();
				// Check point ids come only from action 1's points, each taken once;
				// getCheckPointJsonForResult then adds the action-2 values for the same id, so a
				// point that exists only under action 2 is not reported.
				ArrayList<BodyTestCheckPoint> arrCheck = getCheckPoint(tmpCate.getID(), tmpCate.getActID1());
				ArrayList<String> arrCheckID = new ArrayList<String>();
				for (BodyTestCheckPoint tmpCheck : arrCheck) {
					if (!arrCheckID.contains(tmpCheck.getId())) {
						JSONObject jCheck = getCheckPointJsonForResult(tmpCheck.getId(),
								tmpCate.getActID1(), tmpCate.getActID2(), tmpCate.isBoth());
						if (null != jCheck) {
							jArrCheck.put(jCheck);
							arrCheckID.add(tmpCheck.getId());
						}
					}
				}
				jCate.put("checkpoints", jArrCheck);
				
				jArrRet.put(jCate);
			}
			
			return jArrRet.toString();
		} catch (Exception ex) {
			MLog.e(TAG, "getBodyTestResult: " + ex.toString());
			return null;
		}
	}
	
	/**
	 * Scores 0 to 3, or -1 when the category is missing; isLeft picks the side for two-sided
	 * categories.
	 */
	public int getCateScore(String cateID, boolean isLeft) {
		BodyTestCate tmpCate = getBodyTestCateByID(cateID);
		if (null == tmpCate) {
			MLog.e(TAG, "getCateScore: cate not found for " + cateID);
			return -1;
		}
		// 扩展动作，通过或者不通过
		// 没有扩展动作，直接取活动1和动作2
		
		if (!TextUtils.isEmpty(tmpCate.getActExID()) && tmpCate.getActExPainSingle()) {
			// A painful extra action scores 0 no matter what the other actions show.
			return 0;
		} else if (TextUtils.isEmpty(tmpCate.getActID2())
				&& !TextUtils.isEmpty(tmpCate.getActID1())) {
			// 动作1
			boolean bAct1Pain = isLeft ? tmpCate.getAct1PainLeft() : tmpCate.getAct1PainRight();
			// 这是最差的评分，在两边的情况下分左右；单边就直接是0
			if (tmpCate.isBoth()) {
				if (bAct1Pain) {
					return 0;
				}
			} else {
				if (tmpCate.getAct1PainSingle()) {
					return 0;
				}
			}
			
			// 第一个检查点到位直接3分，其余检查点全部到位2分，否则1分
			ArrayList<BodyTestCheckPoint> arrCheck = getCheckPoint(tmpCate.getID(), tmpCate.getActID1());
			boolean bHasAllHit = true;
			for (int i = 0; i < arrCheck.size(); ++i) {
				BodyTestCheckPoint tmpCheckPoint = arrCheck.get(i);
				boolean bHit = false;
				if (tmpCate.isBoth()) {
					bHit = isLeft ? tmpCheckPoint.isLeftValue() : tmpCheckPoint.isRightValue();
				} else {
					bHit = tmpCheckPoint.isSingleValue();
				}
				if (i == 0) {
					if (bHit) {
						return 3;
					}
				} else {
					if (!bHit) {
						bHasAllHit = false;
					}
				}
			}
				
			if (bHasAllHit) {
				return 2;
			} else {
				return 1;
			}
		} else if (!TextUtils.isEmpty(tmpCate.getActID1())
				&& !TextUtils.isEmpty(tmpCate.getActID2())) {
			// With both actions, action 1 pain gives 0; otherwise all action-1 points hitting
			// gives 3, which also holds when action 1 has no points.
			ArrayList<BodyTestCheckPoint> arrCheckAct2 = getCheckPoint(tmpCate.getID(), tmpCate.getActID2());
			boolean bAct1Pain = isLeft ? tmpCate.getAct1PainLeft() : tmpCate.getAct1PainRight();
			// 这两个是最差的评分，在两边的情况下分左右；单边就直接是0
			if (tmpCate.isBoth()) {
				if (bAct1Pain) {
					return 0;
				}
			} else {
				if (tmpCate.getAct1PainSingle()) {
					return 0;
				}
			}
			
			// 动作1所有检查点都到位是最好的结果，直接3分
			ArrayList<BodyTestCheckPoint> arrCheck = getCheckPoint(tmpCate.getID(), tmpCate.getActID1());
			boolean bHasThreeHits = true;
			for (int i = 0; i < arrCheck.size(); ++i) {
				BodyTestCheckPoint tmpCheckPoint = arrCheck.get(i);
				if (tmpCate.isBoth()) {
					if (isLeft) {
						if (!tmpCheckPoint.isLeftValue()) {
							bHasThreeHits = false;
							break;
						}
					} else {
						if (!tmpCheckPoint.isRightValue()) {
							bHasThreeHits = false;
							break;
						}
					}
				} else {
					if (!tmpCheckPoint.isSingleValue()) {
						bHasThreeHits = false;
						break;
					}
				}
			}
			
			if (bHasThreeHits) {
				return 3;
			} else {
				// Action 2 counts only when action 1 did not reach 3: its pain gives 0, all its
				// points hitting gives 2, any miss gives 1; for example, action 1 [hit, miss] and
				// action 2 [hit, hit] give 2.
				boolean bAct2Pain = isLeft ? tmpCate.getAct2PainLeft() : tmpCate.getAct2PainRight();
				if (tmpCate.isBoth()) {
					// 动作2不通过返回0
					if (bAct2Pain) {
						return 0;
					}
				} else {
					if (tmpCate.getAct2PainSingle()) {
						return 0;
					}
				}
				
				// 动作2的检查点全部到位2分，否则1分
				boolean bHasTwoHits = true;
				for (int i = 0; i < arrCheckAct2.size(); ++i) {
					BodyTestCheckPoint tmpCheckPoint = arrCheckAct2.get(i);
					if (tmpCate.isBoth()) {
						if (isLeft) {
							if (!tmpCheckPoint.isLeftValue()) {
								bHasTwoHits = false;
								break;
							}
						} else {
							if (!tmpCheckPoint.isRightValue()) {
								bHasTwoHits = false;
								break;
							}
						}
					} else {
						if (!tmpCheckPoint.isSingleValue()) {
							bHasTwoHits = false;
							break;
						}
					}
				}
				
				if (bHasTwoHits) {
					return 2;
				} else {
					return 1;
				}
			}
		} else {
			// Reached when action 1 is empty, whether or not action 2 is set.
			return 0;
		}
	}
	
	/**
	 * True only when currActID is not empty and equals the category's action 2 id; a missing
	 * category returns false.
	 */
	public boolean isSecondAction(String cateID, String currActID) {
		BodyTestCate tmpCate = getBodyTestCateByID(cateID);
		if (null == tmpCate) {
			MLog.e(TAG, "isSkipedAction: can't found cate " + cateID);
			return false;
		}
		if (!TextUtils.isEmpty(currActID) && currActID.equals(tmpCate.getActID2())) {
			return true;
		} else {
			return false;
		}
	}
	
	// 动作1的所有检查点，如果全部为到位，则动作2将不显示
	public boolean needSkipSecondAction (String cateID, String currActID) {
		// When it returns true it also clears action 2's pain flags and check-point values through
		// clearActionValue, so a skipped action 2 leaves no earlier answers in the saved or
		// reported result.
		BodyTestCate tmpCate = getBodyTestCateByID(cateID);
		if (null == tmpCate) {
			MLog.e(TAG, "needSkipSecondAction: can't found cate " + cateID);
			return false;
		}
		
		// 必须是第一个动作才进行判断
		if (null != currActID && !currActID.equals(tmpCate.getActID1())) {
			return false;
		}
		
		String strAct = tmpCate.getActID2();
		if (TextUtils.isEmpty(strAct)) {
			return false;
		}
		
		// For two-sided categories each point must hit on both left and right; for one-sided ones
		// only the single value counts; action 1 with no points returns true.
		ArrayList<BodyTestCheckPoint> arrCheck = getCheckPoint(tmpCate.getID(), tmpCate.getActID1());
		for (BodyTestCheckPoint tmpCheck : arrCheck) {
			boolean bAllHit = tmpCheck.isLeftValue() && tmpCheck.isRightValue();
			if (tmpCate.isBoth()) {
				if (!bAllHit) {
					return false;
				}
			} else {
				if (!tmpCheck.isSingleValue()) {
					return false;
				}
			}
		}
		
		clearActionValue(cateID, false);
		return true;
	}
	
	/**
	 * isFirstAction picks action 1 or action 2: its three pain flags and the left, right and
	 * single values of its check points in this category are all set to false.
	 */
	private void clearActionValue(String cateID, boolean isFirstAction) {
		BodyTestCate tmpCate = getBodyTestCateByID(cateID);
		if (null == tmpCate) {
			MLog.e(TAG, "clearActionValue: can't found cate " + cateID);
		}
		
		String strActionID = tmpCate.getActID1();
		if (!isFirstAction) {
			strActionID = tmpCate.getActID2();
			tmpCate.setAct2PainLeft(false);
			tmpCate.setAct2PainRight(false);
			tmpCate.setAct2PainSingle(false);
		} else {
			tmpCate.setAct1PainLeft(false);
			tmpCate.setAct1PainRight(false);
			tmpCate.setAct1PainSingle(false);
		}
		ArrayList<BodyTestCheckPoint> arrCheck = getCheckPoint(tmpCate.getID(), strActionID);
		for (BodyTestCheckPoint tmpCheck : arrCheck) {
			tmpCheck.setLeftValue(false);
			tmpCheck.setRightValue(false);
			tmpCheck.setSingleValue(false);
		}
	}
	
	/**
	 * Builds the report entry for one check point id by scanning every check point for the entries
	 * under action 1 and action 2; isBoth picks left and right keys or a single key.
	 */
	private JSONObject getCheckPointJsonForResult(String strCheckPointID, String strActID1, String strActID2, boolean isBoth) {
		if (TextUtils.isEmpty(strCheckPointID)) {
			MLog.e(TAG, "getCheckPointJsonForResult get empty check point id");
			return null;
		} else {
			JSONObject jObj = new JSONObject();
			try {
				boolean bFindAct1 = false;
				boolean bFindAct2 = false;
				
				jObj.put("cpid", strCheckPointID);
				for (BodyTestCheckPoint tmpCheckPoint : mArrCheckPoint) {
					// The scan stops early once both actions have been found, which is tested at
					// the start of the next loop turn, so a match on the last element still falls
					// through to the final return.
					if (bFindAct1 && bFindAct2) {
						return jObj;
					}
					
					// The action-1 test comes first, so a check point whose action id equals both
					// action ids is written only as action 1.
					if (!TextUtils.isEmpty(strActID1) && strCheckPointID.equals(tmpCheckPoint.getId()) &&
							strActID1.equals(tmpCheckPoint.getActionID())) {
						if (isBoth) {
							jObj.put("resAct1L", Utils.intValueForBool(tmpCheckPoint.isLeftValue()));
							jObj.put("resAct1R", Utils.intValueForBool(tmpCheckPoint.isRightValue()));
						} else {
							jObj.put("resAct1", Utils.intValueForBool(tmpCheckPoint.isSingleValue()));
						}
						bFindAct1 = true;
					} else if (!TextUtils.isEmpty(strActID2) && strCheckPointID.equals(tmpCheckPoint.getId()) &&
							strActID2.equals(tmpCheckPoint.getActionID())) {
						if (isBoth) {
							jObj.put("resAct2L", Utils.intValueForBool(tmpCheckPoint.isLeftValue()));
							jObj.put("resAct2R", Utils.intValueForBool(tmpCheckPoint.isRightValue()));
						} else {
							jObj.put("resAct2", Utils.intValueForBool(tmpCheckPoint.isSingleValue()));
						}
						bFindAct2 = true;
					}
				}

				return jObj;
			} catch (JSONException e) {
				e.printStackTrace();
				MLog.e(TAG, "getCheckPointJsonForResult: " + e.toString());
				return null;
			}
		}
	}
	
	// 清除缓存数据
	public void clearAllCache() {
		// Empties all three lists in place; the share URL is kept.
		mArrCate.clear();
		mArrAction.clear();
		mArrCheckPoint.clear();
	}
	
	// JSON数据解析到对象，并保存文本到本地
	public boolean parseBodyTestInfoFromJSON(final String strJSON) {
		try {
			// The text is parsed into a JSON array before the cache is cleared, so invalid JSON
			// returns false and leaves the current data as it was.
			JSONArray arrBodyCate = new JSONArray(strJSON);

			// 1.解析体检部分
			clearAllCache();
			for (int i = 0; i < arrBodyCate.length(); ++i) {
				BodyTestCate tmpCate = BodyTestCate.
						parseCateFromJSON(arrBodyCate.getJSONObject(i), true);
				// Categories that parseCateFromJSON returns as null are skipped; the rest are
				// added in array order.
				if (null != tmpCate) {
					mArrCate.add(tmpCate);
				}
			}

			// 2. 保存体检详情数据到持久化
			ConfigMng.getInstance().saveStringKey(ConfigMng.KEY_BODY_TEST_INFO, strJSON, true);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			MLog.e(TAG, ex.toString());
			MLog.e(TAG, "parseBodyTestInfoFromJSON: " + strJSON);
			return false;
		}
	}
}
