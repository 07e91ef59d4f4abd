/*
 * Searches clubs by a text filter and lets the user join one. Pressing search with non-empty text
 * runs SearchClubTask, which clears the list, fetches matches off the UI thread and fills
 * ClubSearchAdapter. A join request arrives as a GEvent.AddClubEvent over EventBus and starts
 * AddClubTask, and a successful join closes the screen. The activity stays registered with
 * EventBus from onCreate until onDestroy.
 */
package com.cynefen.myptyoga.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.adapter.ClubSearchAdapter;
import com.cynefen.myptyoga.buss.ClubBuss;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.model.ClubInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ClubSearchActivity extends BaseActionBarActivity {

	private EditText mEdtFilter;
	private ListView mLstClubInfo;
	/**
	 * Owned by this activity; search tasks clear it and then refill it.
	 */
	private ClubSearchAdapter mAdapter;
	
	public static void launchActivity(Context context) {
		Intent intent = new Intent(context, ClubSearchActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_club_search);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.account_txt_yoga_shop);
		
		mEdtFilter = (EditText)findViewById(R.id.edt_search_filter);
		findViewById(R.id.btn_search).setOnClickListener(this);
		
		mLstClubInfo = (ListView)findViewById(R.id.lst_club_info);
		mAdapter = new ClubSearchAdapter(this);
		mLstClubInfo.setAdapter(mAdapter);
		
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			bRet = true;
		}else {
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			{
				// An empty or blank filter does nothing and shows no message.
				String strFilter = mEdtFilter.getText().toString().trim();
				if (!TextUtils.isEmpty(strFilter)) {
					SearchClubTask sTask = new SearchClubTask();
					sTask.execute(strFilter);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Plain onEvent runs on whichever thread posted the event. A null event or blank club id only
	 * shows the failure toast; otherwise the id is joined in the background.
	 */
	public void onEvent(GEvent.AddClubEvent event) {
		if (event == null || TextUtils.isEmpty(event.clubID)) {
			Toast.makeText(this, R.string.account_msg_add_club_fail, Toast.LENGTH_SHORT).show();
		}else {
			// 把场馆号加入到用户属性中
			AddClubTask aTask = new AddClubTask();
			aTask.execute(event.clubID);
		}
	}
	
	private class SearchClubTask extends AsyncTask<String, Integer, ArrayList<ClubInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared before the request so old results never show next to a new search, even if
			// that search fails.
			mAdapter.clearData();
			showWaitDlg(true);
		}

		@Override
		protected ArrayList<ClubInfo> doInBackground(String... params) {
			String strFilter = params[0];
			return ClubBuss.searchClub(strFilter);
		}

		@Override
		protected void onPostExecute(ArrayList<ClubInfo> result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			// null means the request failed, while an empty list means it succeeded with no
			// matches; the empty list is still set, so the list stays blank under the toast.
			if (result == null) {
				Toast.makeText(ClubSearchActivity.this, ClubBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			}else {
				if (result.size() <= 0) {
					Toast.makeText(ClubSearchActivity.this, R.string.account_msg_no_club_found, Toast.LENGTH_SHORT).show();
				}
				mAdapter.setData(result);
			}
		}


	}

	/**
	 * Joins the club whose id is params[0]; a true result shows the success toast and closes the
	 * screen.
	 */
	private class AddClubTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String strClubID = params[0];
			return ClubBuss.joinClub(strClubID);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			if (result) {
				Toast.makeText(ClubSearchActivity.this, R.string.account_msg_add_club_success, Toast.LENGTH_SHORT).show();
				ClubSearchActivity.this.finish();
			}else {
				Toast.makeText(ClubSearchActivity.this, ClubBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			}
		}

	}

}
