/*
 * Builds the page for one body-test action: the category title with a coloured index/count
 * subtitle, the action's name, images and video, then one checkbox row per check point and a final
 * red pain row. Every row is inflated from the same check_point_item layout and shows either
 * left/right boxes or one single box, depending on whether the category is two-sided. Clicks
 * toggle the box's selected state and write it straight into the BodyTestCheckPoint or
 * BodyTestCate object stored as the view tag, objects obtained from BodyTestMng. While its view
 * exists the fragment listens on the EventBus and rebuilds the page on an "action_next" event.
 */
package com.cynefen.myptyoga.ui.bodytest;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.GConst;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.model.BodyTestAction;
import com.cynefen.myptyoga.model.BodyTestCate;
import com.cynefen.myptyoga.model.BodyTestCheckPoint;
import com.cynefen.myptyoga.ui.BaseFragment;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.widget.ActionTeachView;
import com.cynefen.myptyoga.widget.TitleBarForCate;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class BodyTestItemFragment extends BaseFragment {

    private static final String TAG = BodyTestItemFragment.class.getSimpleName();

    /**
     * Arguments key for the action ID; newInstance stores it and onCreateView reads it back.
     */
    private static final String BUNDLE_KEY_ACTION_ID = "bundle_key_action_id";

    /**
     * Passing the ID through setArguments rather than a constructor lets it survive the framework
     * re-creating the fragment.
     */
    public static BodyTestItemFragment newInstance(String strActionID) {
        BodyTestItemFragment fragment = new BodyTestItemFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_ACTION_ID, strActionID);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * One listener of each kind serves every box on the page; each click finds its data object
     * through the view tag and its side through the view id.
     */
    private OnCheckPointChkChange mCheckPointChkListener = new OnCheckPointChkChange();
    private OnPainChkChange mPainChkListener = new OnPainChkChange();

    /**
     * The action this page shows; it is also compared with the category's first, second and extra
     * action IDs to choose which pain fields are read and written.
     */
    private String mCurrActionID;

    private TitleBarForCate mTitleCateName;
    private ViewGroup mLayoutCheckPoint;
    private ActionTeachView mViewTeach;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_body_test_item, container, false);
        // Must be read before refreshAllData, which looks the action up by this ID.
        mCurrActionID = getArguments().getString(BUNDLE_KEY_ACTION_ID);

        mTitleCateName = (TitleBarForCate) view.findViewById(R.id.txt_cate_name);
        mLayoutCheckPoint = (ViewGroup) view.findViewById(R.id.layout_check_point);
        mViewTeach = (ActionTeachView) view.findViewById(R.id.view_action_teach);

        refreshAllData();

        // Paired with the unregister in onDestroyView, so events only arrive while the views this
        // fragment fills exist.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Rebuilds the whole page from BodyTestMng for mCurrActionID. A missing action or category is
     * logged and returns early, leaving the page as it was. Calling this again on "action_next"
     * replaces the rows rather than appending, because the container is cleared before rows are
     * added.
     */
    private void refreshAllData() {
        BodyTestAction action = BodyTestMng.getInstance().getBodyTestActionByID(mCurrActionID);
        if (action == null) {
            MLog.e(TAG, "onCreateView: no action found in cache");
            return;
        }

        BodyTestCate cate = BodyTestMng.getInstance().getBodyTestCateByID(action.getCateID());
        if (cate == null) {
            MLog.e(TAG, "onCreateView: no cate found in cache");
            return;
        }

        mTitleCateName.setTitleBar(cate.getName());
        mTitleCateName.setColorType(cate.getColorType());

        int nCateCount = BodyTestMng.getInstance().getCateCount();
        // The index is taken as zero-based and shown one-based; e.g. an index of 2 with 5
        // categories gives "3/5".
        int nCateIndex = BodyTestMng.getInstance().getIndexForCateID(cate.getID()) + 1;
        // Only the index/count part takes the colour hex that CATE_COLOR gives for the category's
        // colour type; the label stays grey.
        GConst.CATE_COLOR cColor = GConst.CATE_COLOR.getCateColorByType(cate.getColorType());
        String strIndex = nCateIndex + "/" + nCateCount;

        StringBuilder sb = new StringBuilder();
        sb.append("<font color='#666666'>");
        sb.append(getString(R.string.body_test_txt_index_title)).append(": ");
        sb.append("</font>");

        sb.append("<font color='" + cColor.getColorHex() + "'>");
        sb.append(strIndex);
        sb.append("</font>");

        mTitleCateName.setSubTitle(sb.toString());

        mViewTeach.setActionName(action.getName());
        mViewTeach.setImageURL(getChildFragmentManager(), action.getImageArray());
        mViewTeach.setVideoURL(action.getVideoURL(), action.getVideoThumbURL());

        // Cleared first so repeated refreshes do not stack rows; the pain row is added after all
        // check-point rows.
        mLayoutCheckPoint.removeAllViews();
        boolean bIsBothSide = cate.isBoth();
        // A null list just yields no check-point rows; the pain row is still added.
        ArrayList<BodyTestCheckPoint> arrCheckPoint = BodyTestMng.getInstance().getCheckPoint(cate.getID(), mCurrActionID);
        if (arrCheckPoint != null) {
            for (BodyTestCheckPoint check : arrCheckPoint) {
                addOneCheckPoint(cate, check, bIsBothSide);
            }
        }

        // the extra action records pain as a single value only
        boolean bIsPainBothSide = bIsBothSide && !action.isExAction();
        addPainCheck(cate, bIsPainBothSide);
    }

    /**
     * Inflates one row bound to the check point, with the container as parent only for its layout
     * params, and adds it at full width. Two-sided categories show the named left/right boxes;
     * otherwise the left/right part and title are hidden and a single named box is used. Each box
     * carries the check point as its tag and starts selected from the stored left, right or single
     * value, so toggles write back into the same object.
     */
    private void addOneCheckPoint(BodyTestCate cate, BodyTestCheckPoint checkPoint, boolean needLeftRight) {
        if (checkPoint == null) {
            MLog.e(TAG, "addOneCheckPoint get null checkPoint");
            return;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.check_point_item, mLayoutCheckPoint, false);

        if (needLeftRight) {
            view.findViewById(R.id.layout_single).setVisibility(View.GONE);

            TextView txtName = (TextView) view.findViewById(R.id.txt_name);
            txtName.setText(checkPoint.getName());

            View chkLeft = view.findViewById(R.id.chk_left);
            chkLeft.setSelected(checkPoint.isLeftValue());
            chkLeft.setTag(checkPoint);
            chkLeft.setOnClickListener(mCheckPointChkListener);

            View chkRight = view.findViewById(R.id.chk_right);
            chkRight.setSelected(checkPoint.isRightValue());
            chkRight.setTag(checkPoint);
            chkRight.setOnClickListener(mCheckPointChkListener);

            // on the second action a side that already scored 3 is shown as done
            if (!TextUtils.isEmpty(cate.getActID2()) && cate.getActID2().equals(checkPoint.getActionID())) {
                // The left side is queried with true and the right with false; a score of exactly
                // 3 swaps that side's button for a done label, and any other score shows the
                // button.
                if (BodyTestMng.getInstance().getCateScore(checkPoint.getCateID(), true) == 3) {
                    view.findViewById(R.id.btn_left).setVisibility(View.GONE);
                    view.findViewById(R.id.txt_left_done).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.txt_left_done).setVisibility(View.GONE);
                }

                if (BodyTestMng.getInstance().getCateScore(checkPoint.getCateID(), false) == 3) {
                    view.findViewById(R.id.btn_right).setVisibility(View.GONE);
                    view.findViewById(R.id.txt_right_done).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.txt_right_done).setVisibility(View.GONE);
                }
            }
        } else {
            view.findViewById(R.id.layout_left_right).setVisibility(View.GONE);
            view.findViewById(R.id.layout_title).setVisibility(View.GONE);

            TextView txtName = (TextView) view.findViewById(R.id.txt_single_name);
            txtName.setText(checkPoint.getName());

            View chkSingle = view.findViewById(R.id.chk_single);
            chkSingle.setSelected(checkPoint.isSingleValue());
            chkSingle.setTag(checkPoint);
            chkSingle.setOnClickListener(mCheckPointChkListener);
        }

        mLayoutCheckPoint.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the red pain row for the category, with the category itself as each box's tag so
     * OnPainChkChange writes back into its pain fields. The starting state comes from whichever of
     * the category's first, second or extra action matches mCurrActionID; an unmatched action
     * starts with every box cleared.
     */
    private void addPainCheck(BodyTestCate cate, boolean needLeftRight) {
        if (cate == null) {
            MLog.e(TAG, "addPainCheck get null cate");
            return;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.check_point_item, mLayoutCheckPoint, false);

        boolean bPreLeftValue = false;
        boolean bPreRightValue = false;
        boolean bPreSingleValue = false;
        // The extra action keeps only a single pain value, so its left and right start false;
        // refreshAllData turns off left/right pain boxes for extra actions to match.
        if (mCurrActionID.equals(cate.getActID1())) {
            bPreLeftValue = cate.getAct1PainLeft();
            bPreRightValue = cate.getAct1PainRight();
            bPreSingleValue = cate.getAct1PainSingle();
        } else if (mCurrActionID.equals(cate.getActID2())) {
            bPreLeftValue = cate.getAct2PainLeft();
            bPreRightValue = cate.getAct2PainRight();
            bPreSingleValue = cate.getAct2PainSingle();
        } else if (mCurrActionID.equals(cate.getActExID())) {
            bPreSingleValue = cate.getActExPainSingle();
        }

        if (needLeftRight) {
            view.findViewById(R.id.layout_single).setVisibility(View.GONE);

            TextView txtName = (TextView) view.findViewById(R.id.txt_name);
            txtName.setText(R.string.txt_pain);
            txtName.setTextColor(Color.RED);

            View chkLeft = view.findViewById(R.id.chk_left);
            chkLeft.setSelected(bPreLeftValue);
            chkLeft.setTag(cate);
            chkLeft.setOnClickListener(mPainChkListener);

            View chkRight = view.findViewById(R.id.chk_right);
            chkRight.setSelected(bPreRightValue);
            chkRight.setTag(cate);
            chkRight.setOnClickListener(mPainChkListener);

            // on the second action a side that already scored 3 is shown as done
            if (!TextUtils.isEmpty(cate.getActID2()) && cate.getActID2().equals(mCurrActionID)) {
                // Same done-label rule as the check-point rows, but keyed by this category's ID
                // rather than the check point's category ID.
                if (BodyTestMng.getInstance().getCateScore(cate.getID(), true) == 3) {
                    view.findViewById(R.id.btn_left).setVisibility(View.GONE);
                    view.findViewById(R.id.txt_left_done).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.txt_left_done).setVisibility(View.GONE);
                }

                if (BodyTestMng.getInstance().getCateScore(cate.getID(), false) == 3) {
                    view.findViewById(R.id.btn_right).setVisibility(View.GONE);
                    view.findViewById(R.id.txt_right_done).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.txt_right_done).setVisibility(View.GONE);
                }
            }

        } else {
            view.findViewById(R.id.layout_left_right).setVisibility(View.GONE);
            view.findViewById(R.id.layout_title).setVisibility(View.GONE);

            TextView txtName = (TextView) view.findViewById(R.id.txt_single_name);
            txtName.setText(R.string.txt_pain);
            txtName.setTextColor(Color.RED);

            View chkSingle = view.findViewById(R.id.chk_single);
            chkSingle.setSelected(bPreSingleValue);
            chkSingle.setTag(cate);
            chkSingle.setOnClickListener(mPainChkListener);
        }

        mLayoutCheckPoint.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * EventBus delivers this on the main thread, so refreshAllData may touch views; any other
     * action tag is ignored.
     */
    public void onEventMainThread(GEvent.ActionEvent event) {
        if ("action_next".equals(event.actionTag)) {
            refreshAllData();
        }
    }

    /**
     * Toggles the clicked box and copies the new state into the tagged check point's matching
     * side; a view with any other id only changes its look.
     */
    private class OnCheckPointChkChange implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            BodyTestCheckPoint checkPoint = (BodyTestCheckPoint) view.getTag();
            // The new value is the inverse of the current selected state, e.g. an unselected box
            // becomes selected and stores true.
            boolean bIsSelect = !view.isSelected();

            view.setSelected(bIsSelect);

            switch (view.getId()) {
                case R.id.chk_left:
                    checkPoint.setLeftValue(bIsSelect);
                    break;
                case R.id.chk_right:
                    checkPoint.setRightValue(bIsSelect);
                    break;
                case R.id.chk_single:
                    checkPoint.setSingleValue(bIsSelect);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the toggled pain state into the category field for the action this page shows. Left
     * and right map only to the first and second actions, while single also maps to the extra
     * action. If mCurrActionID matches none of them, the box still toggles on screen but nothing
     * is stored.
     */
    private class OnPainChkChange implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            BodyTestCate cate = (BodyTestCate) view.getTag();
            boolean bIsSelect = !view.isSelected();

            view.setSelected(bIsSelect);

            switch (view.getId()) {
                case R.id.chk_left:
                    if (mCurrActionID.equals(cate.getActID1())) {
                        cate.setAct1PainLeft(bIsSelect);
                    } else if (mCurrActionID.equals(cate.getActID2())) {
                        cate.setAct2PainLeft(bIsSelect);
                    }
                    break;
                case R.id.chk_right:
                    if (mCurrActionID.equals(cate.getActID1())) {
                        cate.setAct1PainRight(bIsSelect);
                    } else if (mCurrActionID.equals(cate.getActID2())) {
                        cate.setAct2PainRight(bIsSelect);
                    }
                    break;
                case R.id.chk_single:
                    if (mCurrActionID.equals(cate.getActID1())) {
                        cate.setAct1PainSingle(bIsSelect);
                    } else if (mCurrActionID.equals(cate.getActID2())) {
                        cate.setAct2PainSingle(bIsSelect);
                    } else if (mCurrActionID.equals(cate.getActExID())) {
                        cate.setActExPainSingle(bIsSelect);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
