/*
 * Holds the file name view, file date view and download icon of one list row.
 * VcfFileListViewHolder_ViewBinding fills them, and getters and setters expose them.
 */
package com.pelvevan.android.viewholder;

import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.pelvevan.android.R;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.customview.RobotoTextView;

public class VcfFileListViewHolder extends ItemHolder {

    @BindView(R.id.tvVcfFileName)
    RobotoTextView tvVcfFileName;

    @BindView(R.id.ivDownload)
    ImageView ivDownload;

    @BindView(R.id.tvVcfFileDate)
    RobotoTextView tvVcfFileDate;

    public VcfFileListViewHolder(View itemView) {
        super(itemView);
    }

    public RobotoTextView getTvVcfFileName() {
        return tvVcfFileName;
    }

    /**
     * The setters replace the bound views outright. The binding's unbind later nulls whatever view
     * each field holds at that time, including a replacement set here.
     */
    public void setTvVcfFileName(RobotoTextView tvVcfFileName) {
        this.tvVcfFileName = tvVcfFileName;
    }

    public ImageView getIvDownload() {
        return ivDownload;
    }

    public void setIvDownload(ImageView ivDownload) {
        this.ivDownload = ivDownload;
    }

    public RobotoTextView getTvVcfFileDate() {
        return tvVcfFileDate;
    }

    public void setTvVcfFileDate(RobotoTextView tvVcfFileDate) {
        this.tvVcfFileDate = tvVcfFileDate;
    }
}
