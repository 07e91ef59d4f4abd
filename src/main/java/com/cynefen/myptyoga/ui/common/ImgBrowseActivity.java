/*
 * Shows a list of image URLs as swipeable full-screen pages. launchActivity passes the list and a
 * starting index; onCreate then creates a pager adapter whose pages are one SingleImgFragment per
 * URL, and jumps to that index. The adapter reads the activity's list field directly, so the list
 * is assigned before the adapter is attached.
 */
package com.cynefen.myptyoga.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;

import java.util.ArrayList;

public class ImgBrowseActivity extends BaseActionBarActivity{
    private static final String KEY_IMG_URL = "key_img_url";
    private static final String KEY_IMG_INDEX = "key_img_index";

    private ArrayList<String> mArrImgURL = new ArrayList<String>();
    private int nInitIndex;

    private MyPagerAdapter mAdapter;
    private ViewPager mPagerImg;

    public static void launchActivity(Context context,ArrayList<String> arrURL,int nCurrIndex){
        Intent intent = new Intent(context,ImgBrowseActivity.class);
        intent.putStringArrayListExtra(KEY_IMG_URL,arrURL);
        intent.putExtra(KEY_IMG_INDEX,nCurrIndex);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_browse);

        getSupportActionBar().hide();

        // The index is not checked against the list size; ViewPager.setCurrentItem clamps it into
        // the valid page range.
        nInitIndex = getIntent().getIntExtra(KEY_IMG_INDEX,0);
        mArrImgURL = getIntent().getStringArrayListExtra(KEY_IMG_URL);

        // A missing list ends the activity before any view is bound; an empty list simply shows no
        // pages.
        if(null == mArrImgURL){
            finish();
            return;
        }

        mPagerImg = (ViewPager) findViewById(R.id.pager_img);
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mPagerImg.setAdapter(mAdapter);
        mPagerImg.setCurrentItem(nInitIndex);
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * FragmentStatePagerAdapter saves the state of off-screen pages but destroys their fragments,
     * which keeps memory bounded when the list is long.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SingleImgFragment retFragment = null;
            if(position < mArrImgURL.size()){
                String strURL = mArrImgURL.get(position);
                retFragment = SingleImgFragment.newInstance(strURL);
            }
            return retFragment;
        }

        /**
         * use this to force viewpager to redraw content
         */
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object tells the pager that no current fragment
            // keeps its place, so each one is destroyed and rebuilt through getItem.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mArrImgURL.size();
        }
    }
}
