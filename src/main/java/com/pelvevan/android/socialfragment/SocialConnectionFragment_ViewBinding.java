/*
 * Assigns SocialConnectionFragment's six bound view fields from the inflated layout and sends
 * clicks on the three add buttons to addAccountButtonClick. The three clickable views are kept so
 * unbind can detach their listeners and null every field.
 */
package com.pelvevan.android.socialfragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;

public class SocialConnectionFragment_ViewBinding<T extends SocialConnectionFragment> implements Unbinder {
  protected T target;

  private View viewAddFacebook;

  private View viewAddTwitter;

  private View viewAddLinkedin;

  /**
   * Each lookup fails with an exception naming the field when the layout lacks that id, so the
   * layout must contain every bound view.
   */
  public SocialConnectionFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.linerAddSocialLinkedIn = Utils.findRequiredViewAsType(source, R.id.linerAddSocialLinkedIn, "field 'linerAddSocialLinkedIn'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ivSocialAccountAddFacebook, "field 'ivSocialAccountAddFacebook' and method 'addAccountButtonClick'");
    target.ivSocialAccountAddFacebook = Utils.castView(view, R.id.ivSocialAccountAddFacebook, "field 'ivSocialAccountAddFacebook'", ImageView.class);
    viewAddFacebook = view;
    // The debouncing listener ignores clicks that arrive in quick succession, so a double tap
    // starts only one login.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addAccountButtonClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSocialAccountAddTwitter, "field 'ivSocialAccountAddTwitter' and method 'addAccountButtonClick'");
    target.ivSocialAccountAddTwitter = Utils.castView(view, R.id.ivSocialAccountAddTwitter, "field 'ivSocialAccountAddTwitter'", ImageView.class);
    viewAddTwitter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addAccountButtonClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSocialAccountAddLinkedin, "field 'ivSocialAccountAddLinkedIn' and method 'addAccountButtonClick'");
    target.ivSocialAccountAddLinkedIn = Utils.castView(view, R.id.ivSocialAccountAddLinkedin, "field 'ivSocialAccountAddLinkedIn'", ImageView.class);
    viewAddLinkedin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addAccountButtonClick(v);
      }
    });
    target.rvTwitterUserList = Utils.findRequiredViewAsType(source, R.id.rvTwitterUserList, "field 'rvTwitterUserList'", RecyclerView.class);
    target.rvFacebookUserList = Utils.findRequiredViewAsType(source, R.id.rvFacebookUserList, "field 'rvFacebookUserList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.linerAddSocialLinkedIn = null;
    target.ivSocialAccountAddFacebook = null;
    target.ivSocialAccountAddTwitter = null;
    target.ivSocialAccountAddLinkedIn = null;
    target.rvTwitterUserList = null;
    target.rvFacebookUserList = null;

    // Detaching the listeners stops the views from keeping a reference to the fragment after
    // unbinding.
    viewAddFacebook.setOnClickListener(null);
    viewAddFacebook = null;
    viewAddTwitter.setOnClickListener(null);
    viewAddTwitter = null;
    viewAddLinkedin.setOnClickListener(null);
    viewAddLinkedin = null;

    this.target = null;
  }
}
