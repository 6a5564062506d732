/*
 * Lets the user write a post and publish it to the Facebook Graph API or to Twitter for the
 * Account passed in the fragment arguments. onCreate keeps the arguments and turns on the options
 * menu. onViewCreated reads the account and its user id, prepares the media bottom sheet and asks
 * for storage and camera permissions. A picked image or video comes back through onActivityResult
 * and is stored in mediaUri. The send menu item calls submitPost, which picks postToFacebook or
 * tweetPost by account type and media kind. pendingMediaPick records an add-media tap, so that a
 * later permission grant opens the bottom sheet.
 */
package com.pelvevan.android.socialfragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;
import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.customview.BottomSheetFragment;
import com.pelvevan.android.customview.ToolbarUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;

public class AddPostFragment extends BaseFragment  {

    /**
     * TAG is a Class, not a String: log calls use its simple name, and logServiceReply receives
     * the class itself.
     */
    public static final Class TAG = AddPostFragment.class;

    @BindView(R.id.parentLayout)
    CoordinatorLayout parentlayout;
    @BindView(R.id.edtAddPost)
    EditText edtAddPost;
    @BindView(R.id.ivAddNewPost)
    ImageView ivAddNewPost;
    @BindView(R.id.btnAddMedia)
    Button btnAddMedia;
    @BindView(R.id.ivAddPostDelete)
    ImageView ivAddPostDelete;
    @BindView(R.id.rlAddPostImage)
    RelativeLayout rlAddPostImage;

    /**
     * onCreate stores the arguments and onViewCreated reads them. onCreate always runs first, so
     * the value is set by then.
     */
    private Bundle arguments = null;
    private Account account;
    /**
     * Used as the Graph path prefix: with id 12345, "/feed" becomes "12345/feed". If no account is
     * given it stays "", and the path is just "/feed".
     */
    private String userId = "";
    /**
     * null means a text-only post. It is set in onActivityResult and cleared by the delete button
     * and by a successful Facebook post.
     */
    private Uri mediaUri = null;
    /**
     * True only after the user taps add media. The permission result handler uses it to decide
     * whether to open the bottom sheet.
     */
    private boolean pendingMediaPick;
    BottomSheetFragment bottomSheet;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_post;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast means this fragment must be hosted by SocialActivity.
        ToolbarUtils.setupToolbar(getActivity(), ((SocialActivity) getActivity()).getToolbar(), null,
                getString(R.string.str_add_post));
        if (arguments != null) {
            account = arguments.getParcelable("key_twitter_user_data");
            if (account != null){
                userId = account.getUserId();
            }
        }
        bottomSheet = BottomSheetFragment.newInstance("Modal Bottom Sheet");
        bottomSheet.setTarget(this,ivAddNewPost);
        // The flag is reset before the permission check made on view creation, so a grant given
        // here does not open the bottom sheet by itself.
        pendingMediaPick = false;
        checkStoragePermissions();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes menu items added by the activity or other fragments, leaving only
        // this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_add_new_post, menu);
        // The spinner is the action view of a menu item, filled from a string array resource with
        // the platform's simple spinner layouts.
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.menu_item_post_option));

        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.spinner_list_item_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinner.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        arguments = getArguments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send:
                submitPost();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only when an account exists. For Facebook, the Graph edge is chosen by media: none
     * gives "/feed", an image "/photos", a video "/videos". For Twitter, only the text-only case
     * is handled.
     */
    private void submitPost() {
        if (account != null){
            // Account types are compared against the literal strings "type_facebook" and
            // "type_twitter". An account of any other type does nothing.
            if (account.getAccountType().equals("type_facebook")) {
                if (mediaUri == null) {
                    postToFacebook("/feed", edtAddPost.getText().toString(),null);
                }else{
                    if (mediaUri.toString().contains("image")) {
                        // The whole file is read into memory on this thread before the request is
                        // built.
                        postToFacebook("/photos",edtAddPost.getText().toString().equals("")?"":edtAddPost.getText().toString(),readMediaBytes(mediaUri));
                    } else if (mediaUri.toString().contains("video")) {
                        postToFacebook("/videos",edtAddPost.getText().toString().equals("")?"":edtAddPost.getText().toString(),readMediaBytes(mediaUri));
                    }
                }
            } else if (account.getAccountType().equals("type_twitter")){
                if(mediaUri==null) {
                    tweetPost();
                }
            }
        }
    }

    /**
     * Rejects empty text with a message. Otherwise it builds a Twitter session from the stored
     * token, secret, user id and user name, then sends the text as a status update.
     */
    private void tweetPost() {
        if (TextUtils.isEmpty(edtAddPost.getText().toString())){
            showError("Please enter text");
        }
        else{
            if (account != null) {
                TwitterAuthToken authToken = new TwitterAuthToken(account.getToken(), account.getTokenSecret());
                // The account's user id must be numeric text, because it is parsed to a long here
                // and again for the update call.
                TwitterSession session = new TwitterSession(authToken,
                        Long.parseLong(account.getUserId()), account.getUserName());
                Call<Tweet> call = TwitterCore.getInstance().getApiClient(session).getStatusesService().update(edtAddPost.getText().toString(),
                        Long.parseLong(account.getUserId()), false, 0.0, 0.0, null, false, false, null);
                // The loading indicator is shown before the call is queued, and both callbacks
                // hide it.
                showLoading();
                call.enqueue(new Callback<Tweet>() {
                    @Override
                    public void success(Result<Tweet> result) {
                        hideLoading();
                        showError("Tweet Successfully");
                        edtAddPost.setText("");
                        Log.e(TAG.getSimpleName(), "Tweet Successfully");
                        // The callback can arrive after the fragment has left its activity, so
                        // leaving the screen happens only while an activity is still attached.
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }

                    }

                    @Override
                    public void failure(TwitterException exception) {
                        hideLoading();
                        showError("Tweet failed");
                        Log.e(TAG.getSimpleName(), "Tweet Failed");
                        if (exception != null) {
                            Log.e(TAG.getSimpleName(), "Error: " + exception.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Add media first sets the flag and then checks permissions. If they are missing, the bottom
     * sheet opens later from onRequestPermissionsResult. Delete clears the chosen media and hides
     * its preview.
     */
    @OnClick({R.id.btnAddMedia, R.id.ivAddPostDelete})
    public void setOnViewClick(View view){
        switch (view.getId()){
            case R.id.btnAddMedia:
                pendingMediaPick = true;
                if(checkStoragePermissions()) {
                    bottomSheet.show(getActivity().getSupportFragmentManager(), bottomSheet.getTag());
                }
                break;
            case R.id.ivAddPostDelete:
                mediaUri=null;
                rlAddPostImage.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * Posts to the Graph path userId + key using the current access token. message is always sent,
     * and the bytes go under "object_attachment" only when non-null. executeAsync returns at once,
     * and the result comes to onCompleted.
     */
    private void postToFacebook(String key, String value, byte[] bytes) {
        showLoading();
        GraphRequest graphRequest = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), userId+key, null, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                hideLoading();
                logServiceReply(TAG,response.toString());
                // On success the media and text are cleared and the screen closes. On error the
                // Graph error message is shown and the input is kept for another try.
                if (response.getError() == null){
                    mediaUri = null;
                    logServiceReply(TAG,response.toString());
                    edtAddPost.setText("");
                    showError("Post successfully");
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }else{
                    showError(response.getError().getErrorMessage());
                }
            }
        });
        Bundle postParams = new Bundle();
        postParams.putString("message", value);
        if (bytes != null){
            postParams.putByteArray("object_attachment", bytes);
        }
        graphRequest.setParameters(postParams);
        graphRequest.executeAsync();
    }
    /**
     * Returns true below Android M, where permissions are granted at install, or when write
     * storage, read storage and camera are all granted. Otherwise it either requests them directly
     * or, if the system suggests a rationale for any of them, shows the snackbar. It returns false
     * while the request is pending.
     */
    private boolean checkStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || getActivity().checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED
                )) {

            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                // Request code 1234 is the value onRequestPermissionsResult matches, so the two
                // must stay equal.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1234);
            } else {
                showPermissionRationale();
            }
            return false;
        }
        return true;
    }


    private void showPermissionRationale() {
        // LENGTH_INDEFINITE keeps the snackbar on screen until the user taps OK or dismisses it,
        // and the OK action repeats the same request.
        Snackbar.make(parentlayout,
                getString(R.string.permission_rationale_storage), Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1234);
                    }
                }).show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1234:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (pendingMediaPick) {
                            bottomSheet.show(getActivity().getSupportFragmentManager(), bottomSheet.getTag());
                        }
                    }else{
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showPermissionRationale();
                        }
                        else {
                            showError(getString(R.string.str_goto_setting));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Handles only request code 4321 with non-null data. An image URI is saved, decoded and shown
     * in the preview. A video URI is saved with no preview. Any other URI leaves mediaUri as it
     * was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case 4321:
                    Uri mUri = data.getData();
                    if (mUri == null) {
                        break;
                    }
                    if (mUri.toString().contains("image")) {
                        Bitmap mBitmap = null;
                        try {
                            // mediaUri is set before decoding, so the pick is kept even if
                            // getBitmap throws and no preview appears.
                            mediaUri = mUri;
                            mBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mUri);
                            ivAddNewPost.setImageBitmap(mBitmap);
                            rlAddPostImage.setVisibility(View.VISIBLE);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (mUri.toString().contains("video")) {
                        mediaUri = mUri;
                    }
                    break;
            }
        }
    }
    /**
     * Copies the stream in 1024-byte chunks; a 2500-byte file is read as 1024, 1024 and 452 bytes,
     * then read returns -1. If a read fails, it returns the bytes gathered so far. If the stream
     * cannot be opened or is null, it returns an empty array. The stream is closed in finally in
     * every case.
     */
    public byte[] readMediaBytes(Uri imageUri) {
        byte[] mData = null;
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        InputStream mStream = null;
        try {
            mStream = getActivity().getContentResolver().openInputStream(imageUri);
            byte[] mBuffer = new byte[1024];
            if(mStream!=null){
                int mLen;
                while ((mLen=mStream.read(mBuffer))!=-1){
                    mByteArrayOutputStream.write(mBuffer,0,mLen);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mData = mByteArrayOutputStream.toByteArray();
        return mData;
    }

}
