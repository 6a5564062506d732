/*
 * Holds the views of a social account row: a SwipeRevealLayout wrapping a content area with the
 * account name, a rounded user image and an account type image, plus a delete panel. Unlike the
 * request holders, it sets up no swipe behaviour in code. ViewHolderSocialAccount_ViewBinding
 * assigns the fields, and each field has a getter and a setter.
 */
package com.pelvevan.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.pelvevan.android.R;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.customview.ImageViewRounded;
import com.pelvevan.android.customview.SwipeRevealLayout;

public class ViewHolderSocialAccount extends ItemHolder {

    /**
     * Declared as the app's own SwipeRevealLayout, not the com.daimajia.swipe SwipeLayout used by
     * the request holders, so any swipe handling for this row comes from that class.
     */
    @BindView(R.id.swipeLayout)
    SwipeRevealLayout swipeLayout;

    @BindView(R.id.tvAccountName)
    TextView textViewAccountName;

    @BindView(R.id.rlDeleteLayout)
    RelativeLayout relativeLayoutDelete;

    @BindView(R.id.llContentLayout)
    LinearLayout linearLayoutContent;

    @BindView(R.id.ivSocialAccountUserImage)
    ImageViewRounded imageViewUserProfile;

    @BindView(R.id.ivSocialAccountTypeImage)
    ImageView imageViewAccountType;


    public ViewHolderSocialAccount(View itemView) {

        super(itemView);
    }

    public SwipeRevealLayout getSwipeLayout() {
        return swipeLayout;
    }

    /**
     * Setters only reassign the field. The previous view stays in the row's layout, and unbind
     * later nulls whichever view the field holds at that time.
     */
    public void setSwipeLayout(SwipeRevealLayout swipeLayout) {
        this.swipeLayout = swipeLayout;
    }

    public TextView getTextViewAccountName() {
        return textViewAccountName;
    }

    public void setTextViewAccountName(TextView textViewAccountName) {
        this.textViewAccountName = textViewAccountName;
    }

    public RelativeLayout getRelativeLayoutDelete() {
        return relativeLayoutDelete;
    }

    public void setRelativeLayoutDelete(RelativeLayout relativeLayoutDelete) {
        this.relativeLayoutDelete = relativeLayoutDelete;
    }

    public LinearLayout getLinearLayoutContent() {
        return linearLayoutContent;
    }

    public void setLinearLayoutContent(LinearLayout linearLayoutContent) {
        this.linearLayoutContent = linearLayoutContent;
    }

    public ImageViewRounded getImageViewUserProfile() {
        return imageViewUserProfile;
    }

    public void setImageViewUserProfile(ImageViewRounded imageViewUserProfile) {
        this.imageViewUserProfile = imageViewUserProfile;
    }

    public ImageView getImageViewAccountType() {
        return imageViewAccountType;
    }

    public void setImageViewAccountType(ImageView imageViewAccountType) {
        this.imageViewAccountType = imageViewAccountType;
    }
}
