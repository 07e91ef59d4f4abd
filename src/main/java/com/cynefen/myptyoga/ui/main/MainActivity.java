/*
 * Home screen with two swipeable tabs: the first shows the current account's own page through
 * UserMainFragment and the second lists members through MemberFragment. onCreate reads the current
 * account ID from AccountInfoMng, starts AlarmService, asks UmengUpdateAgent to check for updates
 * and runs GetMyInfoTask in the background, which only logs a failure. Every onResume checks the
 * ConfigMng flag KEY_SERVER_CALL_LOGOUT and, if it is set, sends the user to LoginActivity and
 * closes this screen. The settings menu opens SettingActivity for the same account ID.
 */
package com.cynefen.myptyoga.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.ConfigMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.ui.alarm.AlarmService;
import com.cynefen.myptyoga.ui.login.LoginActivity;
import com.cynefen.myptyoga.ui.setting.SettingActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.widget.PagerSlidingTabStrip;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends BaseActionBarActivity {
    private static final String TAG = MainActivity.class
            .getSimpleName();

    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    private ViewPager mPager;
    private PagerSlidingTabStrip mTabs;
    private MyPagerAdapter mAdapter;

    /**
     * The length sets the page count (two) and the raw strings are shown as the tab titles.
     */
    private String[] TAB_TAGS_TITLE = new String[] { "TAB_MAIN", "TAB_MEMBER" };
    
    /**
     * Stays null when AccountInfoMng has no current account, and in that case null is passed to
     * both UserMainFragment and SettingActivity.
     */
    private String mCurrAccountID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        
        getSupportActionBar().setDisplayOptions
            (ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_main);

        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mTabs.setAllowWidthFull(true);
        mTabs.setViewPager(mPager);

        AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
        if (aInfo != null) {
            mCurrAccountID = aInfo.getID();
        }
        
        // start service to run alarm server
        AlarmService.callServiceStart(this);
        
        // enable auto update
        UmengUpdateAgent.update(this);
        
        // The result only affects the log; nothing on this screen is refreshed when the task
        // completes.
        GetMyInfoTask gTask = new GetMyInfoTask();
        gTask.execute();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // check if server call logout
        boolean bServerCallLogout = ConfigMng.getInstance().loadBooleanKey
            (ConfigMng.KEY_SERVER_CALL_LOGOUT, false);
        if (bServerCallLogout) {
            Toast.makeText(this, R.string.err_msg_server_call_logout, 
                    Toast.LENGTH_SHORT).show();
            LoginActivity.launchActivity(this, true);
            // Finishing here keeps the home screen from staying on the back stack beneath the
            // login screen.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_setting:
            {
                SettingActivity.launchActivity(this, mCurrAccountID);
                break;
            }
            default:
                break;
        }

        // True is returned for every item, including unknown ones, so the superclass never handles
        // menu items for this activity.
        return true;
    }
    
    @Override
    public void onClick(View v) {
        
    }

    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment returnFragment = null;

            // Position 0 is the account's own page and every other position is the member list;
            // with getCount at two, only positions 0 and 1 occur.
            if (position == 0) {
                returnFragment = UserMainFragment.newInstance(mCurrAccountID);
            } else {
                returnFragment = new MemberFragment();
            }

            return returnFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the adapter is notified of
            // a change, instead of keeping the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return TAB_TAGS_TITLE.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TAGS_TITLE[position];
        }
    }
    
    private class GetMyInfoTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return AccountInfoBuss.getMyInfo();
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if (!result) {
                MLog.e(TAG, "GetMyInfoTask fail: " + 
                        AccountInfoBuss.getLastErrMsg());
            }
        }
    }
}
