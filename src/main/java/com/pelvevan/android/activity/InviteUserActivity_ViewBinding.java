/*
 * Connects the invite screen's layout to its fields and click handler. It looks up the recycler
 * view, search view and invite button by id, failing if any is missing or of the wrong type, and
 * routes invite clicks to OnInviteClick through a debouncing listener.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;
import com.pelvevan.android.customview.fastscroll.FastScrollRecyclerView;

public class InviteUserActivity_ViewBinding<T extends InviteUserActivity> extends BaseToolBarActivity_ViewBinding<T> {
    private View btnInviteView;

    public InviteUserActivity_ViewBinding(T target, View source) {
        super(target, source);

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_contacts, "field 'mRecyclerView'", FastScrollRecyclerView.class);
        target.mSearchView = Utils.findRequiredViewAsType(source, R.id.sv_contacts, "field 'mSearchView'", SearchView.class);
        // One lookup serves both the button field and the click binding.
        View view = Utils.findRequiredView(source, R.id.btnInvite, "field 'btnInvite' and method 'OnInviteClick'");
        target.btnInvite = Utils.castView(view, R.id.btnInvite, "field 'btnInvite'", Button.class);
        btnInviteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.OnInviteClick();
            }
        });
    }

}
