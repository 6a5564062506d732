/*
 * Binds FeedBackActivity's text field by id and routes taps on the send button through a
 * debouncing listener to FeedBackActivity.onClick. Both ids are required, and binding fails if
 * either one is missing from the layout.
 */
package com.pelvevan.android.activity;

import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseToolBarActivity_ViewBinding;

public class FeedBackActivity_ViewBinding<T extends FeedBackActivity> extends BaseToolBarActivity_ViewBinding<T> {
  private View viewSend;

  public FeedBackActivity_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    target.edFeedbackText = Utils.findRequiredViewAsType(source, R.id.ed_feedback_text, "field 'edFeedbackText'", AppCompatEditText.class);
    view = Utils.findRequiredView(source, R.id.btn_feedback_send, "method 'onClick'");
    viewSend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
  }
}
