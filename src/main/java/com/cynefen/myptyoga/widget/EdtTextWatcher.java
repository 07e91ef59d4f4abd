package com.cynefen.myptyoga.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the field's validation error as soon as it holds any text; the full check runs again on
 * submit.
 */
public class EdtTextWatcher implements TextWatcher {
    private final EditText mEdt;

    public EdtTextWatcher(EditText edt) {
        mEdt = edt;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            mEdt.setError(null);
        }
    }
}
