/*
 * Assigns the three views of a VCF file row to a VcfFileListViewHolder and clears them again on
 * unbind. After unbind, the binding no longer refers to the holder.
 */
package com.pelvevan.android.viewholder;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.RobotoTextView;

public class VcfFileListViewHolder_ViewBinding<T extends VcfFileListViewHolder> implements Unbinder {
  protected T target;

  /**
   * Each lookup throws if its id is missing under source or holds a view of another type.
   */
  public VcfFileListViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.tvVcfFileName = Utils.findRequiredViewAsType(source, R.id.tvVcfFileName, "field 'tvVcfFileName'", RobotoTextView.class);
    target.tvVcfFileDate = Utils.findRequiredViewAsType(source, R.id.tvVcfFileDate, "field 'tvVcfFileDate'", RobotoTextView.class);
    target.ivDownload = Utils.findRequiredViewAsType(source, R.id.ivDownload, "field 'ivDownload'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvVcfFileName = null;
    target.tvVcfFileDate = null;
    target.ivDownload = null;

    this.target = null;
  }
}
