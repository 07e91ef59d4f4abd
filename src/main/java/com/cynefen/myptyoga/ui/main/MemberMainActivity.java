/*
 * Shows a single member's page by hosting UserMainFragment for the ID passed in the intent, with
 * the Up arrow acting as back.
 */
package com.cynefen.myptyoga.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;

public class MemberMainActivity extends BaseActionBarActivity {
    /**
     * This extra key is shared between launchActivity and onCreate.
     */
    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    
    public static void launchActivity(Context context, String strUUID) {
        Intent intent = new Intent(context, MemberMainActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        
        context.startActivity(intent);
    }
    
    private String mCurrUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_member_main);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Null if the activity was started without the extra; the value is passed on to
        // UserMainFragment unchanged.
        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = UserMainFragment.newInstance(mCurrUUID);
        // The fragment is placed in the layout_content container of activity_member_main.
        ft.add(R.id.layout_content, f);
        ft.commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        
        // The Up arrow enabled in onCreate simply goes back to the previous screen.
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
        
    }
}
