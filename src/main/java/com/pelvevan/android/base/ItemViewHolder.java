/*
 * Swipeable row holder that binds ButterKnife fields of itself and subclasses to the row view.
 */
package com.pelvevan.android.base;

import android.view.View;

import butterknife.ButterKnife;

import com.pelvevan.android.util.SwipeRevealHelper;

public class ItemViewHolder extends SwipeRevealHelper.SwipeViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
