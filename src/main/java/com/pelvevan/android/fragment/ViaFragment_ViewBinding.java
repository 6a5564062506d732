/*
 * Connects ViaFragment's annotated fields and its share-button click to the inflated view. The
 * constructor looks up each required view by id and assigns it to the fragment. The share button
 * gets a debouncing listener that calls onShareClick. unbind clears those fields and the listener,
 * and it throws if it is called a second time.
 */
package com.pelvevan.android.fragment;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.ProgressView;
import com.pelvevan.android.customview.RobotoTextView;

public class ViaFragment_ViewBinding<T extends ViaFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the listener it set.
   */
  private View shareButton;

  public ViaFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, and the string names the field in that error.
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressView'", ProgressView.class);
    target.mRobotoTextView = Utils.findRequiredViewAsType(source, R.id.tv_via_name, "field 'mRobotoTextView'", RobotoTextView.class);
    target.mRobotoTextViewUsername = Utils.findRequiredViewAsType(source, R.id.tv_via_username, "field 'mRobotoTextViewUsername'", RobotoTextView.class);
    target.mAppCompatImageView = Utils.findRequiredViewAsType(source, R.id.iv_via, "field 'mAppCompatImageView'", AppCompatImageView.class);
    View view = Utils.findRequiredView(source, R.id.btn_via_share, "method 'onShareClick'");
    shareButton = view;
    // DebouncingOnClickListener drops rapid repeated taps, so onShareClick opens the sheet once
    // per burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onShareClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is set to null at the end of the first unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgressView = null;
    target.mRobotoTextView = null;
    target.mRobotoTextViewUsername = null;
    target.mAppCompatImageView = null;

    shareButton.setOnClickListener(null);
    shareButton = null;

    this.target = null;
  }
}
