/*
 * Adds the toolbar to the parent binding. The toolbar must be present in the layout, and it is
 * released before the parent clears the target.
 */
package com.pelvevan.android.base;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.internal.Utils;

import com.pelvevan.android.R;

public class BaseToolBarActivity_ViewBinding<T extends BaseToolBarActivity> extends BaseAppCompatActivity_ViewBinding<T> {
  public BaseToolBarActivity_ViewBinding(T target, View source) {
    super(target, source);

    // Throws when the layout has no view with id toolbar or that view is not a Toolbar.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;

    // Lets the parent clear target once the toolbar reference is gone.
    super.unbind();
  }
}
