/*
 * Copies four views from the inflated contacts layout into the fragment's fields, then undoes that
 * on unbind. The constructor needs a source view that already holds every id, because each
 * required lookup throws when one is missing, and the quoted field name tells which one. unbind
 * must run only once: it clears the fields, then the target, so a second call throws.
 */
package com.pelvevan.android.fragment;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.ProgressView;
import com.pelvevan.android.customview.fastscroll.FastScrollRecyclerView;

public class ContactsFragment_ViewBinding<T extends ContactsFragment> implements Unbinder {
    protected T target;

    public ContactsFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", ProgressView.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_contacts, "field 'mRecyclerView'", FastScrollRecyclerView.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tl_contacts, "field 'mTabLayout'", TabLayout.class);
        target.mSearchView = Utils.findRequiredViewAsType(source, R.id.sv_contacts, "field 'mSearchView'", SearchView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mProgressView = null;
        target.mRecyclerView = null;
        target.mTabLayout = null;
        target.mSearchView = null;

        // Nulling the target last is what the null check at the top of unbind relies on.
        this.target = null;
    }
}
