/*
 * Binds a ViewHolderSocialAccount to its row. The constructor resolves six ids under the source
 * view, checks each view's type and stores it in the matching holder field. unbind nulls those six
 * fields and drops the holder.
 */
package com.pelvevan.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.ImageViewRounded;
import com.pelvevan.android.customview.SwipeRevealLayout;

public class ViewHolderSocialAccount_ViewBinding<T extends ViewHolderSocialAccount> implements Unbinder {
  protected T target;

  /**
   * The swipe layout must be a SwipeRevealLayout and the profile image an ImageViewRounded. Any
   * other view type under either id makes the lookup throw, naming the quoted field.
   */
  public ViewHolderSocialAccount_ViewBinding(T target, View source) {
    this.target = target;

    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeLayout, "field 'swipeLayout'", SwipeRevealLayout.class);
    target.textViewAccountName = Utils.findRequiredViewAsType(source, R.id.tvAccountName, "field 'textViewAccountName'", TextView.class);
    target.relativeLayoutDelete = Utils.findRequiredViewAsType(source, R.id.rlDeleteLayout, "field 'relativeLayoutDelete'", RelativeLayout.class);
    target.linearLayoutContent = Utils.findRequiredViewAsType(source, R.id.llContentLayout, "field 'linearLayoutContent'", LinearLayout.class);
    target.imageViewUserProfile = Utils.findRequiredViewAsType(source, R.id.ivSocialAccountUserImage, "field 'imageViewUserProfile'", ImageViewRounded.class);
    target.imageViewAccountType = Utils.findRequiredViewAsType(source, R.id.ivSocialAccountTypeImage, "field 'imageViewAccountType'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Only one unbind is allowed, and this check depends on target being cleared at the end of it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.swipeLayout = null;
    target.textViewAccountName = null;
    target.relativeLayoutDelete = null;
    target.linearLayoutContent = null;
    target.imageViewUserProfile = null;
    target.imageViewAccountType = null;

    // After this, the binding holds nothing from the row or the holder.
    this.target = null;
  }
}
