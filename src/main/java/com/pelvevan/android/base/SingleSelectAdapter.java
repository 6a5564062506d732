/*
 * RecyclerView adapter with one layout and at most one selected item, held in the public field
 * selectedItem. setSelectedItem rebinds every row so the old and new selection both redraw.
 * Holders are made reflectively through VH's public (View) constructor.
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

public abstract class SingleSelectAdapter<T, VH extends ItemHolder> extends RecyclerView.Adapter {
    /**
     * null means nothing is selected.
     */
    public T selectedItem = null;
    public List<T> items = new ArrayList<>();
    private Class<VH> viewHolderClass;
    private int viewType;

    public SingleSelectAdapter(Class<VH> viewHolderClass,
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
        // Every row has the same type, the layout id from the constructor.
        return viewType;
    }


    // The view type is the layout resource to inflate.
    public VH inflateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        try {
            // VH needs a public (View) constructor, or creation fails with RuntimeException.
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



    public void setSelectedItem(T selectedItem) {
        // Passing null clears the selection; a full refresh is used because both the old and the
        // new row may need to redraw.
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public void clearItems() {
        // selectedItem is left as it is, so it can still name an item that is no longer in the
        // list.
        items.clear();
        notifyDataSetChanged();
    }

}
