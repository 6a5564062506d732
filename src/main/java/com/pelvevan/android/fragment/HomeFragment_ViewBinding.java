/*
 * Binds the home fragment's tab bar, search field, list and progress view from its inflated
 * layout, and clears them on unbind. Lookup order does not matter, as each call reads a different
 * id and writes a different field; any missing id throws at construction.
 */
package com.pelvevan.android.fragment;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.ProgressView;

public class HomeFragment_ViewBinding<T extends HomeFragment> implements Unbinder {
    protected T target;


    public HomeFragment_ViewBinding(T target, View source) {
        this.target = target;
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tl_home, "field 'mTabLayout'", TabLayout.class);
        target.mSearchView = Utils.findRequiredViewAsType(source, R.id.sv_home, "field 'mSearchView'", SearchView.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_home, "field 'mRecyclerView'", RecyclerView.class);
        target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", ProgressView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so a second call fails with an exception instead
        // of passing unnoticed.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mTabLayout = null;
        target.mSearchView = null;
        target.mRecyclerView = null;
        target.mProgressView = null;

        this.target = null;
    }
}
