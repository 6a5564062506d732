/*
 * Assigns UserFeedFragment's six bound view fields from the inflated layout and sends clicks on
 * the add-post button to viewOnClick. unbind nulls the fields, detaches that listener and clears
 * target, and it throws if called a second time.
 */
package com.pelvevan.android.socialfragment;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

public class UserFeedFragment_ViewBinding<T extends UserFeedFragment> implements Unbinder {
  protected T target;

  private View viewAddNewPost;

  public UserFeedFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.recyclerViewUserFeed = Utils.findRequiredViewAsType(source, R.id.recyclerViewUserFeed, "field 'recyclerViewUserFeed'", RecyclerView.class);
    target.spinnerUserList = Utils.findRequiredViewAsType(source, R.id.spinnerUserList, "field 'spinnerUserList'", Spinner.class);
    target.tvNoData = Utils.findRequiredViewAsType(source, R.id.tvNoData, "field 'tvNoData'", RobotoTextView.class);
    // This view is both a field and a click source, so it is kept in viewAddNewPost for unbind.
    view = Utils.findRequiredView(source, R.id.fabAddNewPost, "field 'fabAddNewPost' and method 'viewOnClick'");
    target.fabAddNewPost = Utils.castView(view, R.id.fabAddNewPost, "field 'fabAddNewPost'", FloatingActionButton.class);
    viewAddNewPost = view;
    // Rapid repeated taps on the button are debounced into one viewOnClick call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.viewOnClick(v);
      }
    });
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeLayout, "field 'swipeLayout'", SwipeRefreshLayout.class);
    target.lvFeed = Utils.findRequiredViewAsType(source, R.id.lvFeed, "field 'lvFeed'", ListView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recyclerViewUserFeed = null;
    target.spinnerUserList = null;
    target.tvNoData = null;
    target.fabAddNewPost = null;
    target.swipeLayout = null;
    target.lvFeed = null;

    // Removing the listener stops the button from holding the fragment after unbinding.
    viewAddNewPost.setOnClickListener(null);
    viewAddNewPost = null;

    this.target = null;
  }
}
