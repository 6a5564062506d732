/*
 * Binds a SearchViewHolder to its row and wires the row's click handler. The constructor fills the
 * four view fields and puts a click listener on the row layout that forwards to onItemClick.
 * unbind clears the fields, removes that listener and forgets the holder, and it may run only
 * once.
 */
package com.pelvevan.android.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

public class SearchViewHolder_ViewBinding<T extends SearchViewHolder> implements Unbinder {
  protected T target;

  /**
   * Kept apart from the holder's field so that unbind can still reach the row view and detach its
   * listener after mLinearLayout has been cleared.
   */
  private View llListItemSearchView;

  public SearchViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ll_list_item_search, "field 'mLinearLayout' and method 'onItemClick'");
    target.mLinearLayout = Utils.castView(view, R.id.ll_list_item_search, "field 'mLinearLayout'", LinearLayout.class);
    llListItemSearchView = view;
    // The debouncing listener filters out rapid repeat clicks before they reach onItemClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onItemClick(clicked);
      }
    });
    target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_list_item_search_profile_pic, "field 'mAppCompatImageView'", AppCompatImageView.class);
    target.mRobotoTextViewFullName = Utils.findRequiredViewAsType(source, R.id.tv_list_item_search_full_name, "field 'mRobotoTextViewFullName'", RobotoTextView.class);
    target.mRobotoTextViewUsername = Utils.findRequiredViewAsType(source, R.id.tv_list_item_search_username, "field 'mRobotoTextViewUsername'", RobotoTextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mLinearLayout = null;
    target.mAppCompatImageView = null;
    target.mRobotoTextViewFullName = null;
    target.mRobotoTextViewUsername = null;

    // Detaching the listener removes its reference to target from the row view.
    llListItemSearchView.setOnClickListener(null);
    llListItemSearchView = null;

    this.target = null;
  }
}
