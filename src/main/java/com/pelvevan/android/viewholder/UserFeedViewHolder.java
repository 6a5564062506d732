/*
 * Wraps a row view in an ItemViewHolder and adds no view fields or behaviour of its own.
 */
package com.pelvevan.android.viewholder;

import android.view.View;

import com.pelvevan.android.base.ItemViewHolder;

public class UserFeedViewHolder extends ItemViewHolder {

    public UserFeedViewHolder(View itemView) {
        super(itemView);
    }
}
