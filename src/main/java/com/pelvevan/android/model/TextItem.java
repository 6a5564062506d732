package com.pelvevan.android.model;

import com.pelvevan.android.base.MultiTypeAdapter;

/**
 * A section header row (the initial letter) in the contact lists; view type 2.
 */
public class TextItem implements MultiTypeAdapter.Typed {
    private String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
