/*
 * Generic RecyclerView adapter with one layout for all rows. getItemViewType always returns the
 * constructor's viewType, which onCreateViewHolder treats as a layout resource, inflates and wraps
 * by reflectively calling VH's public (View) constructor. Binding looks the item up by position
 * and passes it to the subclass's bindItem. The list methods change the held list and tell
 * RecyclerView which rows changed.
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

public abstract class BaseRecyclerAdapter<T, VH extends ItemHolder> extends
        RecyclerView.Adapter {

    private Class<VH> viewHolderClass;
    private List<T> items = new ArrayList<>();
    private int mode;
    private int viewType;

    protected BaseRecyclerAdapter(Class<VH> viewHolderClass,
                                  int viewType) {
        this.viewType = viewType;
        this.viewHolderClass = viewHolderClass;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private T getItem(int position) {
        return items.get(position);
    }

    // The view type is the layout resource to inflate.
    public VH inflateViewHolder(ViewGroup parent, int viewType) {
        // The cast to ViewGroup throws ClassCastException if the layout's root is a plain View.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        try {
            // getConstructor sees only public constructors, so VH needs a public VH(View); a
            // non-static inner class has no such constructor because its constructor also takes
            // the outer instance.
            Constructor<? extends VH> constructor = viewHolderClass.getConstructor(View.class);
            return constructor.newInstance(v);
        } catch (NoSuchMethodException e) {
            // Each checked reflection failure is rethrown unchecked, so a bad holder class crashes
            // when the first row is created.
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
        // Unchecked cast; the holders come from inflateViewHolder, so they are VH.
        bindViewHolder((VH) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void bindViewHolder(VH holder, int position) {
        T item = getItem(position);
        bindItem(holder, item, position);
    }

    protected abstract void bindItem(VH holder, T item, int position);

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    public void setItems(List<T> items) {
        // The caller's list is kept itself, not copied, so later changes to it alter the rows
        // without any notification.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(T t) {
        // Appending at size(): with 3 items the new one goes to position 3 and only that row is
        // announced as inserted.
        int pos = this.items.size();
        this.items.add(pos, t);
        notifyItemInserted(pos);
    }

    public void removeItem(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException; the full-refresh notify
        // follows the removal.
        this.items.remove(index);
        notifyDataSetChanged();
    }

    public void replaceItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();

    }

    public void clearItems() {
        // Clears the held list in place, which empties the caller's list too if it was given
        // through setItems or replaceItems.
        this.items.clear();
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

}
