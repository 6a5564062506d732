/*
 * Connects AddPostFragmentNew's view fields to views in its inflated layout by id, and routes
 * clicks on the add-media button and the delete icon to setOnViewClick. The constructor binds
 * everything at once, and unbind undoes it. A second unbind throws.
 */
package com.pelvevan.android.socialfragment;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;

public class AddPostFragmentNew_ViewBinding<T extends AddPostFragmentNew> implements Unbinder {
  protected T target;

  /**
   * The two clickable views are kept so unbind can remove their listeners.
   */
  private View btnAddMediaView;

  private View ivAddPostDeleteView;

  public AddPostFragmentNew_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup passes a description of the field, and of the method when there is one, which
    // ButterKnife uses in its error if the view is missing or of the wrong type.
    target.edtAddPost = Utils.findRequiredViewAsType(source, R.id.edtAddPost, "field 'edtAddPost'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnAddMedia, "field 'btnAddMedia' and method 'setOnViewClick'");
    target.btnAddMedia = Utils.castView(view, R.id.btnAddMedia, "field 'btnAddMedia'", Button.class);
    btnAddMediaView = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks, so one tap gives one
    // setOnViewClick call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setOnViewClick(v);
      }
    });
    target.ivAddNewPost = Utils.findRequiredViewAsType(source, R.id.ivAddNewPost, "field 'ivAddNewPost'", ImageView.class);
    target.parentlayout = Utils.findRequiredViewAsType(source, R.id.parentLayout, "field 'parentlayout'", CoordinatorLayout.class);
    target.rlAddPostImage = Utils.findRequiredViewAsType(source, R.id.rlAddPostImage, "field 'rlAddPostImage'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.ivAddPostDelete, "field 'ivAddPostDelete' and method 'setOnViewClick'");
    target.ivAddPostDelete = Utils.castView(view, R.id.ivAddPostDelete, "field 'ivAddPostDelete'", ImageView.class);
    ivAddPostDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setOnViewClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end, so a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.edtAddPost = null;
    target.btnAddMedia = null;
    target.ivAddNewPost = null;
    target.parentlayout = null;
    target.rlAddPostImage = null;
    target.ivAddPostDelete = null;

    // Listeners are detached so the views no longer call back into a fragment whose bindings are
    // gone.
    btnAddMediaView.setOnClickListener(null);
    btnAddMediaView = null;
    ivAddPostDeleteView.setOnClickListener(null);
    ivAddPostDeleteView = null;

    this.target = null;
  }
}
