/*
 * Fragment counterpart of the activity base: it hides the soft keyboard and shows a wait dialog
 * through the host activity, so both need the fragment attached. Unlike the activity version,
 * showing reuses the existing dialog and only updates its message. Hiding dismisses it and clears
 * mDlgWait, so the next show builds a new one.
 */
package com.cynefen.myptyoga.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cynefen.myptyoga.R;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	protected ProgressDialog mDlgWait;
	
	public void collapseSoftInputMethod(View v) {
		if (null != v) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	public void showWaitDlg(boolean bShow) {
		showWaitDlg(getString(R.string.txt_wait_dlg), bShow);
	}
	
	public void showWaitDlg(String strMsg, boolean bShow) {
		if (bShow) {
			if (null == mDlgWait) {
				mDlgWait = new ProgressDialog(getActivity());
			}
			mDlgWait.setCanceledOnTouchOutside(false);
			mDlgWait.setMessage(strMsg);
			if (!mDlgWait.isShowing()) {
				mDlgWait.show();
			}
		} else {
			if (null != mDlgWait) {
				mDlgWait.dismiss();
				mDlgWait = null;
			}
		}
	}
	
	public void showWaitDlg(String strMsg, boolean bShow, boolean bCancelable) {
		if (bShow) {
			if (null == mDlgWait) {
				mDlgWait = new ProgressDialog(getActivity());
			}
			mDlgWait.setCanceledOnTouchOutside(false);
			mDlgWait.setMessage(strMsg);
			// The flag is reapplied on each show, so on a reused dialog the latest call's setting
			// wins.
			mDlgWait.setCancelable(bCancelable);
			if (!mDlgWait.isShowing()) {
				mDlgWait.show();
			}
		} else {
			if (null != mDlgWait) {
				mDlgWait.dismiss();
				mDlgWait = null;
			}
		}
	}
}
