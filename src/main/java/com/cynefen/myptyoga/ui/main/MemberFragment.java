/*
 * Shows the current account's members from the AccountInfo cached in AccountInfoMng, filtering
 * that cached list locally each time the search text changes. The refresh button runs
 * GetMemberTask, which calls AccountInfoBuss.getAllMember; the returned list is not used directly,
 * and on success the search is cleared and the list is rebuilt from the cached account info.
 * Tapping a member opens MemberMainActivity for that member's ID.
 */
package com.cynefen.myptyoga.ui.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.adapter.MemberAdapter;
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.model.MemberInfo;
import com.cynefen.myptyoga.ui.BaseFragment;

import java.util.ArrayList;

public class MemberFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private EditText mEdtSearch;
    private ListView mLstMember;
    
    private MemberAdapter mAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_member, container, false);
        
        mLstMember = (ListView)v.findViewById(R.id.lst_member);
        mAdapter = new MemberAdapter(getActivity());
        mLstMember.setAdapter(mAdapter);
        mLstMember.setOnItemClickListener(this);
        
        // Fills the list with every member before the search box is even looked up; refreshData
        // does not touch mEdtSearch, so that order causes no problem.
        refreshData(null);

        mEdtSearch = (EditText)v.findViewById(R.id.edt_search_filter);
        mEdtSearch.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String strFilter = s.toString();
                refreshData(strFilter);
            }
        });
        
        // Routed to this fragment's onClick, where GetMemberTask is started.
        v.findViewById(R.id.btn_refresh).setOnClickListener(this);

        return v;
    }
    
    /**
     * A null or empty filter shows all members, and any other text goes to getMemberByFilter. When
     * there is no current account nothing is set, so the list keeps whatever data it already had.
     */
    private void refreshData(String strFilter) {
        AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
        if (aInfo != null) {
            if (TextUtils.isEmpty(strFilter)) {
                // no filter case
                mAdapter.setData(aInfo.getAllMember());
            } else {
                // filter case
                mAdapter.setData(aInfo.getMemberByFilter(strFilter, true));
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refresh:
            {
                GetMemberTask gTask = new GetMemberTask();
                gTask.execute();
                
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is cast to MemberInfo; the null check keeps a tap on an empty entry
        // from launching anything.
        MemberInfo mInfo = (MemberInfo)parent.getItemAtPosition(position);
        if (mInfo != null) {
            MemberMainActivity.launchActivity(getActivity(), mInfo.getID());
        }
    }
    
    private class GetMemberTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // The dialog shown here is hidden in onPostExecute whether or not the fetch succeeds.
            showWaitDlg(true);
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            boolean bReturn = false;
            
            // Only null versus non-null matters, so an empty list still counts as success.
            ArrayList<MemberInfo> arrMember = AccountInfoBuss.getAllMember();
            if (arrMember != null) {
                bReturn = true;
            }
            
            return bReturn;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            showWaitDlg(false);
            if (result) {
                // Clearing the text fires afterTextChanged, which already calls refreshData with
                // an empty string and shows all members; the following call with null repeats that
                // full reload.
                mEdtSearch.setText("");
                refreshData(null);
            } else {
                Toast.makeText(getActivity(), AccountInfoBuss.getLastErrMsg(), 
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
