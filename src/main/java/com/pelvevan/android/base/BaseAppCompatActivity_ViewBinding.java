/*
 * Holds the activity for the binding chain. Subclasses release their own views and then call this
 * unbind, which clears the target.
 */
package com.pelvevan.android.base;

import android.view.View;

import butterknife.Unbinder;

/**
 * Root of the activity bindings; BaseAppCompatActivity itself binds no view.
 */
public class BaseAppCompatActivity_ViewBinding<T extends BaseAppCompatActivity> implements Unbinder {
  protected T target;

  public BaseAppCompatActivity_ViewBinding(T target, View source) {
    this.target = target;
  }

  @Override
  public void unbind() {
    // A second unbind throws instead of passing silently.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;
  }
}
