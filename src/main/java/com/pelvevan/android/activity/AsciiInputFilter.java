/*
 * Returning a rebuilt copy replaces the inserted text, so any character with code 128 or above is
 * dropped and the rest are kept in order.
 */
package com.pelvevan.android.activity;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only ASCII characters in the typed text.
 */
public class AsciiInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c < 128) {
                kept.append(c);
            } else {
                changed = true;
            }
        }
        // Returning null accepts the insertion as typed. The copy is returned only when something
        // was dropped: "aé1" comes back as "a1".
        return changed ? kept : null;
    }
}
