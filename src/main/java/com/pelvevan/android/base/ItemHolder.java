/*
 * Row holder that keeps its view and binds ButterKnife fields of the holder and its subclasses
 * against that view.
 */
package com.pelvevan.android.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public class ItemHolder extends RecyclerView.ViewHolder {
    private View itemView;

    public ItemHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        ButterKnife.bind(this, itemView);
    }

    public View getItemView() {
        return itemView;
    }
}
