/*
 * Shows one body-test category's summary page, with the category name and a colored "n/total"
 * subtitle, the raw and final scores, and an editable comment. Each edit to the comment is written
 * straight into the cached BodyTestCate. When the category is found, the fragment registers on
 * EventBus. It then redraws the scores whenever the activity posts action_next or action_previous,
 * so they match results entered on action pages. It unregisters in onDestroyView.
 */
package com.cynefen.myptyoga.ui.bodytest;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.GConst;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.model.BodyTestCate;
import com.cynefen.myptyoga.ui.BaseFragment;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.widget.TitleBarForCate;

import de.greenrobot.event.EventBus;

public class BodyTestCommentFragment extends BaseFragment {
    private static final String TAG = BodyTestCommentFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_CATE_ID = "bundle_key_cate_id";

    private String mCurrCateID;

    private TitleBarForCate mTitleCateName;
    private EditText mEdtComment;
    private TextView mTxtRawScore;
    private TextView mTxtFinalScore;

    /**
     * The category ID travels in the arguments, so a fragment re-created by the state pager
     * adapter can still find it.
     */
    public static BodyTestCommentFragment newInstance(String strCateID) {
        BodyTestCommentFragment fragment = new BodyTestCommentFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_CATE_ID, strCateID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_body_test_cate_comment, container, false);

        mCurrCateID = getArguments().getString(BUNDLE_KEY_CATE_ID);

        mTitleCateName = (TitleBarForCate) rootView.findViewById(R.id.txt_cate_name);
        mEdtComment = (EditText) rootView.findViewById(R.id.edt_comment);
        mTxtRawScore = (TextView) rootView.findViewById(R.id.txt_raw_score);
        mTxtFinalScore = (TextView) rootView.findViewById(R.id.txt_final_score);

        BodyTestCate cate = BodyTestMng.getInstance().getBodyTestCateByID(mCurrCateID);
        // With no cached category, the views stay blank and the fragment never registers for
        // events.
        if (cate == null) {
            MLog.e(TAG, "onCreateView: no cate found in cache");
        } else {
            mTitleCateName.setTitleBar(cate.getName());
            mTitleCateName.setColorType(cate.getColorType());

            int nCateCount = BodyTestMng.getInstance().getCateCount();
            // Adds one to the index to show it from 1. Example: index 0 of 5 categories shows
            // "1/5".
            int nCateIndex = BodyTestMng.getInstance().getIndexForCateID(cate.getID()) + 1;
            GConst.CATE_COLOR cColor = GConst.CATE_COLOR.getCateColorByType(cate.getColorType());
            String strIndex = nCateIndex + "/" + nCateCount;
            StringBuilder sb = new StringBuilder();
            sb.append("<font color='#666666'>");
            sb.append(getString(R.string.body_test_txt_index_title)).append(": ");
            sb.append("</font>");
            // The color of the position number comes from the category's color type.
            sb.append("<font color='").append(cColor.getColorHex()).append("'>");
            sb.append(strIndex);
            sb.append("</font>");

            mTitleCateName.setSubTitle(sb.toString());
            setScoreText(mCurrCateID, mTxtRawScore, mTxtFinalScore);
            mEdtComment.setText(cate.getBodyTestComment());

            mEdtComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Updates the cached category object on each change, so the comment lives in
                    // the manager's data, not in this view.
                    cate.setBodyTestComment(s.toString());
                }
            });

            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Re-reads the category each time, so it shows the latest cached scores as HTML text.
     */
    private void setScoreText(String strCateID, TextView txtRawScore, TextView txtFinalScore) {
        if (TextUtils.isEmpty(strCateID) || txtRawScore == null || txtFinalScore == null) {
            MLog.e(TAG, "setScoreText get null params");
        } else {
            BodyTestCate cate = BodyTestMng.getInstance().getBodyTestCateByID(strCateID);
            if (cate == null) {
                MLog.e(TAG, "setScoreText: no cate found in cache");
            } else {
                StringBuilder sbRaw = new StringBuilder();
                sbRaw.append("<font color='#666666'>");
                sbRaw.append(getString(R.string.body_test_txt_score_raw)).append(": ");
                sbRaw.append("</font>");
                sbRaw.append("<font color='#0a9dda'>");

                StringBuilder sbFinal = new StringBuilder();
                sbFinal.append("<font color='#666666'>");
                sbFinal.append(getString(R.string.body_test_txt_score_final)).append(": ");
                sbFinal.append("</font>");
                sbFinal.append("<font color='#0a9dda'>");

                // For a category with both sides, the raw line lists both scores and the final
                // score is the lower one. Example: left 3 and right 2 give a final score of 2.
                if (cate.isBoth()) {
                    int nLeftScore = BodyTestMng.getInstance().getCateScore(cate.getID(), true);
                    int nRightScore = BodyTestMng.getInstance().getCateScore(cate.getID(), false);
                    sbRaw.append(getString(R.string.txt_left)).append("/");
                    sbRaw.append(nLeftScore).append(", ");
                    sbRaw.append(getString(R.string.txt_right)).append("/");
                    sbRaw.append(nRightScore);
                    sbRaw.append("</font>");
                    txtRawScore.setText(Html.fromHtml(sbRaw.toString()));

                    int nFinalScore = nLeftScore < nRightScore ? nLeftScore : nRightScore;
                    sbFinal.append(nFinalScore);
                    sbFinal.append("</font>");
                    txtFinalScore.setText(Html.fromHtml(sbFinal.toString()));
                } else {
                    // For a one-sided category, only the score read with false is used, and it is
                    // shown as both the raw and the final score.
                    int nFinalScore = BodyTestMng.getInstance().getCateScore(cate.getID(), false);
                    sbRaw.append(nFinalScore);
                    sbRaw.append("</font>");
                    txtRawScore.setText(Html.fromHtml(sbRaw.toString()));

                    sbFinal.append(nFinalScore);
                    sbFinal.append("</font>");
                    txtFinalScore.setText(Html.fromHtml(sbFinal.toString()));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * greenrobot EventBus runs methods named onEventMainThread on the UI thread, so the TextViews
     * can be updated directly here.
     */
    public void onEventMainThread(GEvent.ActionEvent event) {
        if ("action_next".equals(event.actionTag) ||
                "action_previous".equals(event.actionTag)) {
            setScoreText(mCurrCateID, mTxtRawScore, mTxtFinalScore);
        }
    }
}
