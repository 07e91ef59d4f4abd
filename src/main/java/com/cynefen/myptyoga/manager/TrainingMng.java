/*
 * Keeps an in-memory list of TrainPlan objects and persists the raw plan JSON under
 * ConfigMng.KEY_TRAINING_INFO. loadTempPlanInfo restores from that saved string through
 * parsePlanInfoFromJSON, which clears the list before parsing and writes the string back after a
 * successful parse.
 */
package com.cynefen.myptyoga.manager;

import android.text.TextUtils;

import com.cynefen.myptyoga.model.TrainPlan;
import com.cynefen.myptyoga.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;

public class TrainingMng {
    private static final String TAG            = TrainingMng.class
                                                       .getSimpleName();

    private static TrainingMng  mInstance = null;
    private ArrayList<TrainPlan> mArrPlan = new ArrayList<TrainPlan>();

    private TrainingMng() {
    }

    public static TrainingMng getInstance() {
        if (mInstance == null) {
            mInstance = new TrainingMng();
        }
        return mInstance;
    }

    public boolean loadTempPlanInfo() {
        String strPlanInfo = ConfigMng.getInstance().loadStringKey(
                ConfigMng.KEY_TRAINING_INFO, "");
        if (TextUtils.isEmpty(strPlanInfo)) return false;
        return parsePlanInfoFromJSON(strPlanInfo);
    }

    public void addOneTrainPlan(TrainPlan plan) {
        if (plan == null) return;

        boolean bFindInCache = false;
        for (TrainPlan itemPlan : mArrPlan) {
            // Plans are matched by ID; a duplicate is dropped and the cached plan is kept.
            if (itemPlan.getID().equals(plan.getID())) {
                bFindInCache = true;
            }
        }

        if (!bFindInCache) {
            mArrPlan.add(plan);
        }
    }

    public ArrayList<TrainPlan> getTrainPlan() {
        // Returns the live list, so changes the caller makes also change the cache.
        return mArrPlan;
    }

    public void clearAllCache() {
        mArrPlan.clear();
    }

    public boolean parsePlanInfoFromJSON(String strJSON) {
        boolean bRet = true;
        try {
            JSONArray arrTrainInfo = new JSONArray(strJSON);
            // Cleared only after the string parses as a JSON array. A failure on an element leaves
            // the list cleared and the saved string unchanged.
            clearAllCache();
            for (int i = 0; i < arrTrainInfo.length(); i++) {
                TrainPlan.parsePlanFromJSON(arrTrainInfo.getJSONObject(i), true);
            }

            // Reached only after every element parses, so a string that fails never replaces the
            // stored one; the save commits at once.
            ConfigMng.getInstance().saveStringKey(
                    ConfigMng.KEY_TRAINING_INFO, strJSON, true);
            return bRet;
        } catch (Exception ex) {
            ex.printStackTrace();
            MLog.e(TAG, ex.toString());
            MLog.e(TAG, "parsePlanInfoFromJSON: " + strJSON);

            bRet = false;
        }
        return bRet;
    }
}
