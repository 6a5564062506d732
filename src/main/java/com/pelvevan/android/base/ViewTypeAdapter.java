/*
 * Single-layout swipeable adapter: each row inflates viewType through VH's public (View)
 * constructor, and binding first registers the row with the swipe manager, then hands the item to
 * the subclass's bindItem. The list methods change the held list and notify RecyclerView.
 */
package com.pelvevan.android.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * A swipeable adapter with one layout for every row. getSwipeLayoutResourceId(int) returns
 * fixedViewType, which is a separate value from viewType.
 */
public abstract class ViewTypeAdapter<T, VH extends ItemHolder>
        extends SwipeAdapter {
    private Class<VH> viewHolderClass;
    private List<T> items = new ArrayList<>();
    private int viewType;
    /**
     * Returned by getSwipeLayoutResourceId(int) for every position, independent of the row
     * layout.
     */
    private int fixedViewType;

    protected ViewTypeAdapter(Class<VH> viewHolderClass,
                              int viewType,
                              int fixedViewType) {
        this.viewType = viewType;
        this.fixedViewType = fixedViewType;
        // viewHolderClass must have a public constructor taking View.
        this.viewHolderClass = viewHolderClass;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return fixedViewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private T getItem(int i) {
        return items.get(i);
    }

    // The view type is the layout resource to inflate.
    public VH inflateViewHolder(ViewGroup parent, int viewType) {
        // The root of the layout must be a ViewGroup, or this cast throws.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        try {
            // A missing or failing constructor is rethrown as RuntimeException.
            Constructor<? extends VH> constructor = viewHolderClass.getConstructor(View.class);
            return constructor.newInstance(v);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((VH) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void bindViewHolder(VH holder, int position) {
        T item = getItem(position);
        // The swipe manager binds the row before the subclass binds data, the reverse of
        // MultiTypeAdapter's order.
        itemManager.bindView(holder.getItemView(), position);
        bindItem(holder, item, position);
    }

    protected abstract void bindItem(VH holder, T item, int position);

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    public void setItems(List<T> items) {
        // The list is kept by reference, not copied.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(T t) {
        // With 2 items the new one goes to position 2 and only that row is announced.
        int pos = this.items.size();
        this.items.add(pos, t);
        notifyItemInserted(pos);
    }

    public List<T> getItems() {
        // Returns the live list; changes made through it send no notify.
        return items;
    }

    public void removeItem(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        this.items.remove(index);
        notifyDataSetChanged();
    }

    public void replaceItems(List<T> items) {
        // Same as setItems: reference stored, full refresh.
        this.items = items;
        notifyDataSetChanged();

    }

    public void clearItems() {
        // Clears in place, which also empties a list the caller gave through setItems.
        this.items.clear();
        notifyDataSetChanged();
    }

}
