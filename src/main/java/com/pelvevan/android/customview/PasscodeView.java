/*
 * An EditText that passes its whole current text to one listener after every edit, reads its digit
 * limit from its length filter, and shows or hides the soft keyboard for itself. The listener sits
 * in one field that is read on each change, so it can be set or replaced at any time. Edits made
 * while it is null go unreported.
 */
package com.pelvevan.android.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

/**
 * Entry field for a numeric one-time code. The number of digits is the field's android:maxLength;
 * every change of the text is reported to the PasscodeEntryListener.
 */
public class PasscodeView extends AppCompatEditText {

    private PasscodeEntryListener mPasscodeEntryListener;

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mPasscodeEntryListener != null) {
                    // The full text is passed, not the change, so typing 1, 2, 3 into a 4-digit
                    // field delivers "1", "12" and "123". Deleting also fires and delivers the
                    // shorter string, which can be empty.
                    mPasscodeEntryListener.onPasscodeEntered(s.toString());
                }
            }
        });
    }

    public void setPasscodeEntryListener(PasscodeEntryListener passcodeEntryListener) {
        mPasscodeEntryListener = passcodeEntryListener;
    }

    /**
     * The code length set by android:maxLength, or 0 when the field has no length limit.
     */
    public int getDigitCount() {
        // Scans the field's current filters in order and returns the first LengthFilter's maximum,
        // e.g. 6 for android:maxLength="6".
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return 0;
    }

    public void showKeyboard() {
        // Focus comes first because showSoftInput acts on the view holding input focus; without it
        // the keyboard may not appear.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token, so the keyboard for this window closes whichever view has focus;
        // flag 0 adds no condition.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Gets the field's whole text after each change, which may be empty or shorter than the digit
     * count.
     */
    public interface PasscodeEntryListener {
        void onPasscodeEntered(String text);
    }
}
