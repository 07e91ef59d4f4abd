/*
 * Gives activities a shared wait (progress) dialog, soft-keyboard hiding, and a simple alert
 * dialog whose button presses come back through overridable hooks. A caller-chosen nTag is passed
 * into each hook so one subclass can tell its alerts apart. The wait-dialog overloads resolve
 * their text and end in the two String versions. Those replace any showing dialog with a new one,
 * and when hiding they dismiss and clear mDlgWait.
 */
package com.cynefen.myptyoga.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cynefen.myptyoga.R;

public abstract class BaseActionBarActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Current wait dialog, or null after a hide; a new one is built on every show.
	 */
	protected ProgressDialog mDlgWait;
	
	public void collapseSoftInputMethod(View v) {
		if (null != v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Only changes the text of a dialog already on screen; with none showing, the call does
	 * nothing.
	 */
	public void changeWaitDlgMsg(int nResID) {
		if (null != mDlgWait && mDlgWait.isShowing()) {
			mDlgWait.setMessage(getString(nResID));
		}
	}
	
	public void showWaitDlg(boolean bShow) {
		showWaitDlg(getString(R.string.txt_wait_dlg), bShow);
	}
	
	public void showWaitDlg(int nResID, boolean bShow) {
		showWaitDlg(getString(nResID), bShow);
	}
	
	/**
	 * Hiding when no dialog exists is a no-op, so hide calls may repeat. A touch outside never
	 * closes the dialog.
	 */
	public void showWaitDlg(String strMsg, boolean bShow) {
		if (bShow) {
			if (null != mDlgWait && mDlgWait.isShowing()) {
				mDlgWait.dismiss();
			}
			
			mDlgWait = new ProgressDialog(this);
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
	
	public void showWaitDlg(boolean bShow, boolean bCancelable) {
		showWaitDlg(getString(R.string.txt_wait_dlg), bShow, bCancelable);
	}
	
	public void showWaitDlg(int nResID, boolean bShow, boolean bCancelable) {
		showWaitDlg(getString(nResID), bShow, bCancelable);
	}
	
	/**
	 * Same as the two-flag version, but bCancelable decides whether the back key can cancel the
	 * dialog.
	 */
	public void showWaitDlg(String strMsg, boolean bShow, boolean bCancelable) {
		if (bShow) {
			if (null != mDlgWait && mDlgWait.isShowing()) {
				mDlgWait.dismiss();
			}
			
			mDlgWait = new ProgressDialog(this);
			mDlgWait.setCanceledOnTouchOutside(false);
			mDlgWait.setMessage(strMsg);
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
	
    /**
     * A button is added only when its label is non-empty, so passing null for strNegative gives a
     * one-button dialog. Cancelling, as with the back key, calls simpleDlgCancelCallBack instead
     * of a button hook.
     */
    public void showSimpleAlertDlg(final int nTag, String strTitle, String strMsg, String strPositiv, String strNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setMessage(strMsg);
        if (!TextUtils.isEmpty(strPositiv)) {
            builder.setPositiveButton(strPositiv,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            simpleDlgPositiveCallBack(nTag);
                        }
                    });
        }

        if (!TextUtils.isEmpty(strNegative)) {
            builder.setNegativeButton(strNegative,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            simpleDlgNegativeCallBack(nTag);
                        }
                    });
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                simpleDlgCancelCallBack(nTag);
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    public void showSimpleAlertDlg(final int nTag, String strTitle, String strMsg) {
        showSimpleAlertDlg(nTag, strTitle, strMsg, getString(R.string.txt_ok), null);
    }

    public void showSimpleAlertDlg(final int nTag, int resTitle, int resMsg) {
        String strTitle = getString(resTitle);
        String strMsg = getString(resMsg);
        showSimpleAlertDlg(nTag, strTitle, strMsg);
    }

    /**
     * Empty hooks; subclasses override the ones they need and switch on nTag.
     */
    public void simpleDlgPositiveCallBack(int nTag) {

    }

    public void simpleDlgCancelCallBack(int nTag) {

    }

    public void simpleDlgNegativeCallBack(int nTag) {

    }
}
