package com.cynefen.myptyoga.ui.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;

/**
 * Lets the user choose actions for a new plan from the action data of the user.
 */
public class NewPlanActivity extends BaseActionBarActivity {
    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final String INTENT_KEY_ACTION_DATA = "intent_key_action_data";

    public static void launchActivity(Context context, String strUUID, String strActionData) {
        Intent intent = new Intent(context, NewPlanActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        intent.putExtra(INTENT_KEY_ACTION_DATA, strActionData);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_plan);
    }

    @Override
    public void onClick(View v) {
    }
}
