/*
 * RecyclerView adapter with one layout and a multi-item selection. The rows and the selection are
 * two separate public lists; setSelectedItems and selectAll replace or refill the selection and
 * then rebind every row. Holders are made reflectively through VH's public (View) constructor, as
 * in the other adapters here.
 */
package com.pelvevan.android.base;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<T, VH extends ItemHolder> extends RecyclerView.Adapter {
    private static final String TAG = SelectableAdapter.class.getSimpleName();
    /**
     * Public and mutable; being a List, it can hold the same item twice, and membership checks go
     * by equals.
     */
    public List<T> selectedItems = new ArrayList<>();
    public List<T> items = new ArrayList<>();
    private Class<VH> viewHolderClass;
    private int viewType;

    public SelectableAdapter(Class<VH> viewHolderClass,
                             int viewType) {
        this.viewHolderClass = viewHolderClass;
        this.viewType = viewType;
    }

    private T getItem(int i) {
        return items.get(i);
    }

    public void bindViewHolder(VH holder, int position) {
        T item = getItem(position);
        bindItem(holder, item, position);
    }

    protected abstract void bindItem(VH holder, T item, int position);

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }


    // The view type is the layout resource to inflate.
    public VH inflateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the constructor's layout id, for every row.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        try {
            // VH must have a public constructor taking View, or creation throws RuntimeException.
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


    public void setItems(List<T> items) {
        // The list is kept by reference, not copied.
        this.items = items;
        notifyDataSetChanged();
    }



    public void setSelectedItems(List<T> selectedItems) {
        // Also kept by reference, so the caller's list becomes the selection itself.
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    public void selectAll(boolean selectAll) {
        // Clears the current selection list in place, which also empties a caller's list given
        // through setSelectedItems.
        selectedItems.clear();
        if (selectAll)
            selectedItems.addAll(items);
        Log.i(TAG, "selectAll: " + selectedItems);
        notifyDataSetChanged();
    }


}
