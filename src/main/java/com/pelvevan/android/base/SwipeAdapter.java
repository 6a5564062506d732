package com.pelvevan.android.base;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.util.List;

/**
 * Each adapter instance builds its own itemManager and passes itself to it.
 */
public abstract class SwipeAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
        implements com.daimajia.swipe.b.a_2, com.daimajia.swipe.b.b_2 {

    /**
     * Public so that subclasses and outside callers share this single manager.
     */
    public com.daimajia.swipe.a.a_2 itemManager = new com.daimajia.swipe.a.b_2(this);

    public void closeAllItems() {
        itemManager.a();
    }

    public List<SwipeLayout> getOpenItems() {
        return itemManager.b();
    }
}
