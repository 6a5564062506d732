/*
 * Shows one social post with its comments and lets the user comment on it, like or unlike it, and
 * play its video. onCreate keeps the fragment arguments. onViewCreated then fills the header from
 * them and adds one row per supplied comment. Sending a comment or toggling the like issues an
 * asynchronous Facebook Graph request for the post id. Its callback either appends a new comment
 * row or updates the like menu item. The bound views and the postId, userName and userId fields
 * link the setup path to these callbacks.
 */
package com.pelvevan.android.socialfragment;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.customview.ImageViewRounded;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.customview.ToolbarUtils;
import com.pelvevan.android.model.facebook.Comments;
import com.pelvevan.android.model.facebook.Datum___;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.DateFormatHelper;
import com.pelvevan.android.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPostFragment extends BaseFragment {

    @BindView(R.id.ivMainUserPostImage)
    ImageViewRounded ivMainUserPostImage;

    @BindView(R.id.tvMainUserPostName)
    RobotoTextView tvMainUserPostName;

    @BindView(R.id.tvMainUserPostDateTime)
    RobotoTextView tvMainUserPostDateTime;

    @BindView(R.id.ivMainUserPostFeedImage)
    ImageView ivMainUserPostFeedImage;

    @BindView(R.id.tvMainUserPostDesc)
    RobotoTextView tvMainUserPostDesc;

    @BindView(R.id.edtSendComment)
    EditText edtSendComment;

    @BindView(R.id.btnSendComment)
    ImageView btnSendComment;

    @BindView(R.id.linerLayoutAddComment)
    LinearLayout linerLayoutAddComment;

    @BindView(R.id.scrollViewFeedComment)
    ScrollView scrollViewFeedComment;

    @BindView(R.id.imageViewVideoPreview)
    ImageView imageViewVideoPreview;

    /**
     * Set in bindArguments. postId addresses both Graph requests, and a posted comment row shows
     * userName with a profile image whose URL is built from userId.
     */
    private String postId, userId, userName;
    /**
     * Captured in onCreate, which runs before onViewCreated, so bindArguments can read it. It
     * stays null when the fragment is created without arguments.
     */
    private Bundle arguments = null;
    private Comments comments = null;
    /**
     * Held from onCreateOptionsMenu so that the like callback can change its checked state and
     * icon.
     */
    private MenuItem likeMenuItem;
    /**
     * The shown video dialog lives in a field so the close button's listener can dismiss it.
     */
    private AlertDialog dialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_post;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hosting activity must be a SocialActivity, or this cast fails.
        ToolbarUtils.setupToolbar(getActivity(), ((SocialActivity)getActivity()).getToolbar(), null, (getString(R.string.str_post)));
        // Without arguments, none of the header views or comment rows are filled.
        if (arguments != null) {
            bindArguments();
        }
    }

    /**
     * Reads string extras keyed USER_POST_ID, user_id, USER_NAME, USER_POST_DATETIME, POST_TYPE,
     * USER_POST_MESSAGE, USER_PROFILE_URL and USER_POST_IMAGE_URL, plus the optional comments
     * parcelable.
     */
    private void bindArguments() {
        postId = arguments.getString("USER_POST_ID");
        userId = arguments.getString("user_id");
        userName = arguments.getString("USER_NAME");
        // A missing date defaults to an empty string before it is parsed with the Facebook date
        // format and passed to getTimeAgo.
        tvMainUserPostDateTime.setText(DateFormatHelper.getTimeAgo(DateFormatHelper.parseDate(arguments.getString("USER_POST_DATETIME", ""), DateFormatHelper.FACEBOOK_DATE_FORMAT), getContext()));
        tvMainUserPostName.setText(userName);
        // Any type other than "video", including the "photo" default used when the key is absent,
        // leaves the preview's visibility unchanged.
        String postType = arguments.getString("POST_TYPE", "photo");
        if(postType.equals("video"))
            imageViewVideoPreview.setVisibility(View.VISIBLE);
        tvMainUserPostDesc.setText(arguments.getString("USER_POST_MESSAGE"));
        // Both images load as bitmaps cropped by CircleCropTransformation, with a fallback
        // drawable when loading fails. The overridden setResource only delegates to the default
        // target.
        Glide.with(getContext()).load(arguments.getString("USER_PROFILE_URL"))
                .asBitmap().transform(new CircleCropTransformation(getContext()))
                .error(R.drawable.ic_default_image_settings)
                .into(new BitmapImageViewTarget(ivMainUserPostImage) {
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        super.setResource(bitmap);
                    }
                });

        Glide.with(getContext()).load(arguments.getString("USER_POST_IMAGE_URL"))
                .asBitmap().transform(new CircleCropTransformation(getContext()))
                .error(R.drawable.img_default)
                .into(new BitmapImageViewTarget(ivMainUserPostFeedImage) {
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        super.setResource(bitmap);
                    }
                });
        // The comments parcelable is optional, and without it no comment rows are added.
        comments = arguments.getParcelable("FACEBOOK_POST_COMMENTS");
        if (comments != null)
            showComments(comments);
    }

    /**
     * Builds one row per comment in list order, using the same row layout as addCommentView, and
     * appends each row to the container. The profile image URL is formatted from a string resource
     * with the commenter's id. The created time is converted from the Facebook format to the
     * display format.
     */
    private void showComments(Comments comments) {
        for (Datum___ datum___ : comments.getData()) {
            // With a null parent, the root's layout attributes are not applied, so addView gives
            // the row the container's default layout parameters.
            View commentView = getActivity().getLayoutInflater().inflate(R.layout.list_item_user_comments, null);
            // These locals shadow the header fields of the same names and refer to this row's own
            // views.
            ImageViewRounded ivMainUserPostImage = ButterKnife.findById(commentView, R.id.ivMainUserPostImage);
            RobotoTextView tvMainUserPostName = ButterKnife.findById(commentView, R.id.tvMainUserPostName);
            RobotoTextView tvMainUserPostDesc = ButterKnife.findById(commentView, R.id.tvMainUserPostDesc);
            RobotoTextView tvMainUserPostDateTime = ButterKnife.findById(commentView, R.id.tvMainUserPostDateTime);

            Glide.with(getContext()).load(getString(R.string.str_facebook_user_profile, datum___.getFrom().getId()))
                    .asBitmap().transform(new CircleCropTransformation(getContext()))
                    .error(R.drawable.ic_default_image_settings)
                    .into(new BitmapImageViewTarget(ivMainUserPostImage) {
                        @Override
                        protected void setResource(Bitmap bitmap) {
                            super.setResource(bitmap);
                        }
                    });
            tvMainUserPostName.setText(datum___.getFrom().getName());
            tvMainUserPostDesc.setText(datum___.getMessage());
            tvMainUserPostDateTime.setText(DateFormatHelper.convertDateFormat(DateFormatHelper.FACEBOOK_DATE_FORMAT, DateFormatHelper.DISPLAY_DATE_FORMAT, datum___.getCreatedTime()));
            linerLayoutAddComment.addView(commentView);
        }
    }

    /**
     * A single handler serves both bound clicks and branches on the clicked view's id.
     */
    @OnClick({R.id.imageViewVideoPreview, R.id.btnSendComment})
    public void sendOnButton(View view) {
        switch (view.getId()) {
            case R.id.imageViewVideoPreview:
                showVideoDialog(arguments.getString("LINK"));
                break;
            case R.id.btnSendComment:
                // A comment is sent only when the text is non-empty and the network check passes.
                // Otherwise an error message is shown and nothing is sent.
                if (!TextUtils.isEmpty(edtSendComment.getText())) {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        sendComment(postId, edtSendComment.getText().toString());
                    } else {
                        showError(getString(R.string.no_internet_message));
                    }
                } else {
                    showError(getString(R.string.str_enter_comment));
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment take part in the options menu, so that onCreateOptionsMenu adds the
        // like item.
        setHasOptionsMenu(true);
        arguments = getArguments();
    }

    /**
     * Posts the text as the "message" field to the post's comments edge, using the current access
     * token. On error the callback shows the Graph error message and keeps the typed text. On
     * success it clears the input and, if the fragment is still attached, appends a row stamped
     * with the current time in display format.
     */
    private void sendComment(String postId, final String message) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("message", message);
            GraphRequest.newPostRequest(
                    AccessToken.getCurrentAccessToken(),
                    postId + "/comments",
                    parameters,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                showError(response.getError().getErrorMessage());
                                return;
                            }
                            edtSendComment.setText("");
                            // getContext() returns null once the fragment is detached, and
                            // addCommentView needs the activity and context to inflate the row and
                            // load the image.
                            if (getContext() == null) {
                                return;
                            }
                            addCommentView(message, userName, userId, DateFormatHelper.getCurrentDate(DateFormatHelper.DISPLAY_DATE_FORMAT));
                        }
                    }
            ).executeAsync();
        } catch (JSONException e) {
            // Only JSONObject.put can throw here, and in that case the request is never built or
            // sent.
            e.printStackTrace();
        }
    }

    /**
     * Appends one row for a comment that was just posted, fades it in, and scrolls the comment
     * list to the bottom.
     */
    private void addCommentView(String message, String userName, String userId, String dateTime) {
        View commentView = getActivity().getLayoutInflater().inflate(R.layout.list_item_user_comments, null);
        ImageViewRounded ivMainUserPostImage = ButterKnife.findById(commentView, R.id.ivMainUserPostImage);
        RobotoTextView tvMainUserPostName = ButterKnife.findById(commentView, R.id.tvMainUserPostName);
        RobotoTextView tvMainUserPostDesc = ButterKnife.findById(commentView, R.id.tvMainUserPostDesc);
        RobotoTextView tvMainUserPostDateTime = ButterKnife.findById(commentView, R.id.tvMainUserPostDateTime);

        Glide.with(getContext()).load(getString(R.string.str_facebook_user_profile, userId))
                .asBitmap().transform(new CircleCropTransformation(getContext()))
                .error(R.drawable.ic_default_image_settings)
                .into(new BitmapImageViewTarget(ivMainUserPostImage) {
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        super.setResource(bitmap);
                    }
                });
        tvMainUserPostName.setText(userName);
        tvMainUserPostDesc.setText(message);
        tvMainUserPostDateTime.setText(dateTime);
        linerLayoutAddComment.addView(commentView);
        fadeIn(commentView);
        // Posting the scroll defers it until after the next layout pass, so the new row's height
        // is counted in the scroll range.
        scrollViewFeedComment.post(new Runnable() {
            @Override
            public void run() {
                scrollViewFeedComment.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void fadeIn(View view) {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // The row fades from fully transparent to opaque over 1200 ms.
        fadeIn.setDuration(1200);
        view.startAnimation(fadeIn);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_like, menu);
        likeMenuItem = menu.findItem(R.id.menu_like);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_like: {
                // The checked state records whether the post is liked. A checked item sends type
                // 2, which removes the like, and an unchecked item sends type 1, which adds it.
                if (item.isChecked())
                    sendLike(2, postId);
                else
                    sendLike(1, postId);
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Type 1 sends a POST to the post's likes edge, and any other value sends a DELETE. On success
     * the menu item's checked flag is set to match, and its icon switches between like_white_fill
     * and like_white. On error nothing changes, so the item keeps its previous state.
     */
    private void sendLike(final int type, String postId) {
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                postId + "/likes",
                null,
                (type == 1 ? HttpMethod.POST : HttpMethod.DELETE),
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null)
                            return;
                        boolean like = (type == 1) ? true : false;
                        // The checked flag is set before the attachment check, so it still changes
                        // when the icon cannot be loaded for a detached fragment.
                        likeMenuItem.setChecked(like);
                        if (getContext() == null)
                            return;
                        if (like)
                            likeMenuItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.like_white_fill));
                        else
                            likeMenuItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.like_white));
                    }
                }
        ).executeAsync();
    }

    /**
     * Builds a cancelable dialog holding a VideoView with media controls for the given link. The
     * close button dismisses the dialog held in the field.
     */
    private void showVideoDialog(String videoLink) {
        if (dialog != null)
            dialog = null;
        final Uri videoUri = Uri.parse(videoLink);
        dialog = new AlertDialog.Builder(getContext()).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_video_play, null);
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        Button mBtnClose = (Button) ButterKnife.findById(dialogView, R.id.btnImageClose);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        final VideoView videoViewFeed = (VideoView) ButterKnife.findById(dialogView, R.id.videoViewFeed);
        MediaController mc = new MediaController(getContext());
        mc.setAnchorView(videoViewFeed);
        videoViewFeed.setMediaController(mc);
        videoViewFeed.setVideoURI(videoUri);
        videoViewFeed.requestFocus();
        // Playback begins on its own as soon as the media is prepared, without any tap on the
        // controls.
        videoViewFeed.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoViewFeed.start();
            }
        });
        dialog.show();
    }
}
