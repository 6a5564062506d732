/*
 * Finds the WebView by id after the superclass binding and stores it in mWebView. A missing or
 * wrongly typed view throws here, and the message names the field.
 */
package com.pelvevan.android.activity;

import android.view.View;
import android.webkit.WebView;

import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;

public class WebviewActivity_ViewBinding<T extends WebviewActivity> extends BaseToolBarActivity_ViewBinding<T> {

  public WebviewActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
  }

}
