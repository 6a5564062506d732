/*
 * Base adapter that hands every swipe-manager and swipe-adapter call to one
 * SwipeItemRecyclerMangerImpl built on this adapter. Subclasses give getSwipeLayoutResourceId and
 * register rows by calling itemManager.bindView while binding, so that the open, close and query
 * methods here know each row.
 */
package com.pelvevan.android.base;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.List;

public abstract class SwipeAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
        implements SwipeItemMangerInterface, SwipeAdapterInterface {

    /**
     * Built in the field initializer with this, so it exists before any subclass constructor runs;
     * public so subclasses can bind rows through it.
     */
    public SwipeItemMangerImpl itemManager = new SwipeItemRecyclerMangerImpl(this);

    public void closeAllItems() {
        itemManager.closeAllItems();
    }

    /**
     * The open SwipeLayouts (the library's getOpenLayouts). Declared raw because the interface
     * declares getOpenItems as a list of positions.
     */
    public List getOpenItems() {
        return itemManager.getOpenLayouts();
    }

    @Override
    public void openItem(int position) {
        itemManager.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        itemManager.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        // Closes every open row except the given layout.
        itemManager.closeAllExcept(layout);
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return itemManager.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        itemManager.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return itemManager.isOpen(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return itemManager.getMode();
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        // The mode lives in itemManager, which every open and close call here shares.
        itemManager.setMode(mode);
    }
}
