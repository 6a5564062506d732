/*
 * Swipeable RecyclerView adapter with two kinds of row, chosen per item. An item whose
 * Typed.getViewType is 2 uses secondaryType as its layout and secondaryViewHolderClass as its
 * holder, 1 uses primaryType and viewHolderClass, and anything else gives type 0. Holders are
 * built reflectively through a public (View) constructor, and only primary rows are registered
 * with the swipe manager. Methods named Quietly change the list without notifying RecyclerView, so
 * the caller has to send a notify before the next layout. The fast-scroll section names are left
 * to subclasses.
 */
package com.pelvevan.android.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevan.android.customview.fastscroll.FastScrollRecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class MultiTypeAdapter<T extends MultiTypeAdapter.Typed, VH extends ItemHolder>
        extends SwipeAdapter
        implements FastScrollRecyclerView.SectionedAdapter {

    private Class<VH> viewHolderClass;
    private Class<VH> secondaryViewHolderClass;
    private List<T> items = new ArrayList<>();
    private int primaryType;
    private int secondaryType;
    /**
     * Returned for every position as the swipe layout id, whatever kind of row is there.
     */
    private int fixedType;

    protected MultiTypeAdapter(Class<VH> viewHolderClass,
                               int primaryType,
                               Class<VH> secondaryViewHolderClass,
                               int secondaryType,
                               int fixedType) {
        this.primaryType = primaryType;
        this.viewHolderClass = viewHolderClass;
        this.secondaryType = secondaryType;
        this.secondaryViewHolderClass = secondaryViewHolderClass;
        this.fixedType = fixedType;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return fixedType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public T getItem(int i) {
        return items.get(i);
    }

    // The view type is the layout resource to inflate; 0 means no view.
    public VH inflateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gives no holder, and RecyclerView throws on a null holder, so each shown item
        // needs a view type of 1 or 2.
        if (viewType == 0) return null;
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        try {
            // Secondary is checked first: if primaryType and secondaryType were equal, the
            // secondary holder class would win.
            if (viewType == secondaryType) {
                Constructor<? extends VH> constructor = secondaryViewHolderClass.getConstructor(View.class);
                return constructor.newInstance(v);
            }
            if (viewType == primaryType) {
                Constructor<? extends VH> constructor = viewHolderClass.getConstructor(View.class);
                return constructor.newInstance(v);
            }
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Reached only for a type that is neither one; getItemViewType never produces that, since
        // it returns only the two types or 0.
        return null;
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
        // The type is worked out again from the item, so the same secondary-first order decides
        // the bind as decided the inflate.
        int itemType = getItemViewType(position);
        if (itemType == secondaryType) bindSecondary(holder, item, position);
        else if (itemType == primaryType) {
            bindPrimary(holder, item, position);
            // Only primary rows are bound to the swipe manager, and only after the subclass has
            // bound the data.
            itemManager.bindView(holder.getItemView(), position);
        }
    }

    protected abstract void bindPrimary(VH holder, T item, int position);

    protected abstract void bindSecondary(VH holder, T item, int position);


    @Override
    public int getItemViewType(int position) {
        // An item reporting 2 maps to secondaryType, one reporting 1 to primaryType, and any other
        // value, such as 0 or 3, to 0.
        if (items.get(position).getViewType() == 2) {
            return secondaryType;
        } else if (items.get(position).getViewType() == 1) {
            return primaryType;
        } else {
            return 0;
        }
    }

    public void addItem(T t, int index) {
        // index may be 0..size; any other value throws IndexOutOfBoundsException.
        this.items.add(index, t);
        notifyItemInserted(index);
    }
    public void insertItemQuietly(T t, int index)
    {
        // No notify is sent; RecyclerView still holds the old count until the caller notifies it.
        this.items.add(index, t);
    }

    public void removeItem(int index) {
        // An out-of-range index is ignored without error.
        if (index < 0 || index >= items.size()) return;
        this.items.remove(index);
        notifyItemRemoved(index);
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }
    public List<T> getItems() {
        return items;
    }
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void replaceItem(int index, T t) {
        if (index < 0|| index >= items.size()) return;
        this.items.set(index, t);
        // The whole list is rebound although one row changed; setItemQuietly does the same set
        // without any notify.
        notifyDataSetChanged();
    }

    public void setItemQuietly(int index, T t)
    {
        if (index < 0 || index >= items.size()) return;
        this.items.set(index, t);
    }
    public void sortItems(Comparator comparator)
    {
        // The raw Comparator is cast unchecked to T; the order changes without a notify.
        Collections.sort(items, comparator);
    }
    public void appendItems(List<T> items)
    {
        // With 5 items, appending 3 announces an insert at 5 with a count of 3.
        int positionStart = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(positionStart, items.size());
    }
    public void replaceItemsQuietly(List<T> items)
    {
        int positionStart = this.items.size();
        // The list is swapped without a notify.
        this.items = items;
    }
    public interface Typed<T> {
        int getViewType();
    }
}
