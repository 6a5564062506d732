/*
 * Binds UserPostFragment's view fields to views found by id under the given root, and routes
 * clicks on the send button and the video preview to sendOnButton. Each view is looked up as
 * required, so a missing id or a wrong view type fails at binding time. The two clickable views
 * are also kept in fields of their own so unbind can remove their listeners. unbind clears every
 * field it set, then its own target, and a second call throws.
 */
package com.pelvevan.android.socialfragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelvevan.android.R;
import com.pelvevan.android.customview.ImageViewRounded;
import com.pelvevan.android.customview.RobotoTextView;

public class UserPostFragment_ViewBinding<T extends UserPostFragment> implements Unbinder {
    /**
     * Becomes null after unbind and serves as the guard against unbinding twice.
     */
    protected T target;

    /**
     * Kept apart from the target's field, so that unbind can still detach the listener after
     * clearing that field.
     */
    private View btnSendCommentView;

    private View imageViewVideoPreviewView;

    public UserPostFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.ivMainUserPostImage = Utils.findRequiredViewAsType(source, R.id.ivMainUserPostImage, "field 'ivMainUserPostImage'", ImageViewRounded.class);
        target.tvMainUserPostName = Utils.findRequiredViewAsType(source, R.id.tvMainUserPostName, "field 'tvMainUserPostName'", RobotoTextView.class);
        target.tvMainUserPostDateTime = Utils.findRequiredViewAsType(source, R.id.tvMainUserPostDateTime, "field 'tvMainUserPostDateTime'", RobotoTextView.class);
        target.ivMainUserPostFeedImage = Utils.findRequiredViewAsType(source, R.id.ivMainUserPostFeedImage, "field 'ivMainUserPostFeedImage'", ImageView.class);
        target.tvMainUserPostDesc = Utils.findRequiredViewAsType(source, R.id.tvMainUserPostDesc, "field 'tvMainUserPostDesc'", RobotoTextView.class);
        target.edtSendComment = Utils.findRequiredViewAsType(source, R.id.edtSendComment, "field 'edtSendComment'", EditText.class);
        // The view is found once as a plain View, so the same reference serves both the cast field
        // and the click listener.
        view = Utils.findRequiredView(source, R.id.btnSendComment, "field 'btnSendComment' and method 'sendOnButton'");
        target.btnSendComment = Utils.castView(view, R.id.btnSendComment, "field 'btnSendComment'", ImageView.class);
        btnSendCommentView = view;
        // DebouncingOnClickListener suppresses clicks repeated in quick succession before they
        // reach sendOnButton.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.sendOnButton(clicked);
            }
        });
        target.linerLayoutAddComment = Utils.findRequiredViewAsType(source, R.id.linerLayoutAddComment, "field 'linerLayoutAddComment'", LinearLayout.class);
        target.scrollViewFeedComment = Utils.findRequiredViewAsType(source, R.id.scrollViewFeedComment, "field 'scrollViewFeedComment'", ScrollView.class);
        view = Utils.findRequiredView(source, R.id.imageViewVideoPreview, "field 'imageViewVideoPreview' and method 'sendOnButton'");
        target.imageViewVideoPreview = Utils.castView(view, R.id.imageViewVideoPreview, "field 'imageViewVideoPreview'", ImageView.class);
        imageViewVideoPreviewView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.sendOnButton(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // this.target is cleared last, so a repeated unbind call fails here before touching any
        // field.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.ivMainUserPostImage = null;
        target.tvMainUserPostName = null;
        target.tvMainUserPostDateTime = null;
        target.ivMainUserPostFeedImage = null;
        target.tvMainUserPostDesc = null;
        target.edtSendComment = null;
        target.btnSendComment = null;
        target.linerLayoutAddComment = null;
        target.scrollViewFeedComment = null;
        target.imageViewVideoPreview = null;

        // Removing the listeners drops their captured references to the target fragment.
        btnSendCommentView.setOnClickListener(null);
        btnSendCommentView = null;
        imageViewVideoPreviewView.setOnClickListener(null);
        imageViewVideoPreviewView = null;

        this.target = null;
    }
}
