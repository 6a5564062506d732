/*
 * Finds the search field and results list in the inflated search layout and stores them in the
 * fragment's fields, failing at construction if either id is absent; unbind nulls both fields and
 * then the fragment reference.
 */
package com.pelvevan.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvevan.android.R;

public class SearchFragment_ViewBinding<T extends SearchFragment> implements Unbinder {

    protected T target;

    public SearchFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.mSearchView = Utils.findRequiredViewAsType(source, R.id.sv_search, "field 'mSearchView'", SearchView.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_search, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        target.mSearchView = null;
        target.mRecyclerView = null;
        this.target = null;
    }
}
