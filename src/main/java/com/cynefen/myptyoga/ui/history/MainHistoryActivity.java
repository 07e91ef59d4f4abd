/*
 * Menu screen with three buttons that each open HistorySearchActivity for the user id received at
 * launch, one each for body tests, plans and training.
 */
package com.cynefen.myptyoga.ui.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;

public class MainHistoryActivity extends BaseActionBarActivity {

    /**
     * Null when the launcher passed no id; HistorySearchActivity then closes itself with a
     * message.
     */
    private String mCurrUUID

            ;

    private static final String INTENT_KEY_UUID = "intent_key_uuid";

    public static void launchActivity(Context c, String strUUID) {
        Intent i = new Intent(c, MainHistoryActivity.class);
        i.putExtra(INTENT_KEY_UUID, strUUID);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.main_txt_history);

        // Clicks reach onClick below through this activity as listener, and each button maps to
        // one history type.
        findViewById(R.id.btn_body_test_history).setOnClickListener(this);
        findViewById(R.id.btn_plan_history).setOnClickListener(this);
        findViewById(R.id.btn_training_history).setOnClickListener(this);

        // Read after the listeners are attached; no click is handled before onCreate returns, so
        // the id is set first.
        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The up arrow enabled in onCreate behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_body_test_history:
                HistorySearchActivity.launchActivity(this, mCurrUUID,
                        HistorySearchActivity.HISTORY_TYPE.HISTORY_BODY_TEST);
                break;
            case R.id.btn_plan_history:
                HistorySearchActivity.launchActivity(this, mCurrUUID,
                        HistorySearchActivity.HISTORY_TYPE.HISTORY_PLAN);
                break;
            case R.id.btn_training_history:
                HistorySearchActivity.launchActivity(this, mCurrUUID,
                        HistorySearchActivity.HISTORY_TYPE.HISTORY_TRAINING);
                break;
        }
    }
}
