/*
 * Holds the checks the app's forms run on user input, plus helpers that show or clear field errors
 * and hide the soft keyboard. Null input counts as empty, invalid or not matching.
 */
package com.pelvevan.android.util;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ValidationUtils {

    private static final int MIN_PASSWORD_LENGTH = 6;

    private ValidationUtils() {
    }

    /**
     * True for null, "" and text of spaces only.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isValidEmail(String value) {
        // Trimming first means surrounding spaces don't fail an otherwise valid address.
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
    }

    /**
     * True when the password is shorter than six characters.
     */
    public static boolean isInvalidPassword(String password) {
        // Length is counted without trimming, e.g. "abc12" (5) is invalid and "abc123" (6) is not.
        return password == null || password.length() < MIN_PASSWORD_LENGTH;
    }

    public static boolean passwordsMatch(String password, String reEnteredPassword) {
        // A null first password never matches, not even another null.
        return password != null && password.equals(reEnteredPassword);
    }

    /**
     * Shows the message as the field's error and moves the focus to it.
     */
    public static void showError(EditText editText, String message) {
        editText.setError(message);
        editText.requestFocus();
    }

    public static void clearFieldErrors(EditText... editTexts) {
        for (EditText editText : editTexts) {
            // A null error removes both the error text and its icon.
            editText.setError(null);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the window token is needed, so any view in the window will do.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
