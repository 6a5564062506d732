/*
 * Composes a text post with an optional photo or video and publishes it through the Facebook Graph
 * API under the user id taken from the fragment arguments. onCreate saves the arguments and
 * enables the options menu. onViewCreated reads user_id, creates the bottom sheet aimed at the
 * preview image and asks for permissions up front. The add-media button opens the bottom sheet
 * once permissions are granted; if they are not, onRequestPermissionsResult opens it later. A
 * result with code 4321 sets mediaUri, and the send item picks the endpoint from mediaUri and
 * uploads the bytes from readBytes.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.customview.BottomSheetFragment;
import com.pelvevan.android.customview.ToolbarUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AddPostFragmentNew extends BaseFragment {
    @BindView(R.id.edtAddPost)
    EditText edtAddPost;
    @BindView(R.id.btnAddMedia)
    Button btnAddMedia;
    @BindView(R.id.ivAddNewPost)
    ImageView ivAddNewPost;
    @BindView(R.id.ivAddPostDelete)
    ImageView ivAddPostDelete;
    @BindView(R.id.parentLayout)
    CoordinatorLayout parentlayout;
    @BindView(R.id.rlAddPostImage)
    RelativeLayout rlAddPostImage;
    /**
     * Created in onViewCreated, so setOnViewClick and onRequestPermissionsResult can use it only
     * after the view exists.
     */
    BottomSheetFragment bottomSheet;

    /**
     * Set in onCreate, which runs before onViewCreated, where user_id is read from it.
     */
    private Bundle arguments = null;
    /**
     * Tag passed to logServiceReply so Graph replies are logged under this class.
     */
    public final static Class ownerClass = AddPostFragmentNew.class;
    /**
     * True only after the add-media button was tapped. onRequestPermissionsResult uses it to
     * decide whether a permission grant should open the bottom sheet.
     */
    private boolean pendingMediaPick;

    /**
     * Path prefix for every Graph request. It stays empty when the fragment has no arguments.
     */
    private String userId = "";

    /**
     * Picked media. Null means the next send is a text-only "/feed" post. It is set in
     * onActivityResult and cleared by the delete button and by a successful post.
     */
    private Uri mediaUri = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_post_new;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be a SocialActivity; any other host throws
        // ClassCastException here.
        ToolbarUtils.setupToolbar(getActivity(), ((SocialActivity) getActivity()).getToolbar(), null, getString(R.string.str_add_post));

        //Get user id
        if (arguments != null)
            userId = arguments.getString("user_id");

        bottomSheet = BottomSheetFragment.newInstance("Modal Bottom Sheet");
        bottomSheet.setTarget(this, ivAddNewPost);


        // Cleared before the up-front check so that granting permissions on entry does not pop the
        // bottom sheet open by itself.
        pendingMediaPick = false;
        checkStoragePermissions();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items that the activity or other fragments inflated, so only this
        // fragment's send and option items show.
        menu.clear();
        inflater.inflate(R.menu.menu_add_new_post, menu);

        MenuItem item = menu.findItem(R.id.menu_item_post_option);
        // The cast requires menu_add_new_post to give this item a Spinner action view.
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(item);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.spinner_list_item_array, android.R.layout.simple_spinner_item);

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
        setHasOptionsMenu(true);

        // Saved here and read in onViewCreated.
        arguments = getArguments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_send:
                // With no media, no attachment is passed, so the request carries only the message
                // parameter.
                if (mediaUri == null) {
                    publishPost("/feed", edtAddPost.getText().toString(), null);
                } else {
                    // The media type comes from a substring test on the Uri string. A Uri
                    // containing "image" goes to "/photos" and one containing "video" goes to
                    // "/videos"; if it contains neither, nothing is sent.
                    if (mediaUri.toString().contains("image")) {
                        byte[] b = readBytes(mediaUri);
                        publishPost("/photos", edtAddPost.getText().toString().equals("") ? "" : edtAddPost.getText().toString(), b);
                    } else if (mediaUri.toString().contains("video")) {
                        byte[] b = readBytes(mediaUri);
                        publishPost("/videos", edtAddPost.getText().toString().equals("") ? "" : edtAddPost.getText().toString(), b);
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick({R.id.btnAddMedia, R.id.ivAddPostDelete})
    public void setOnViewClick(View view) {
        switch (view.getId()) {
            case R.id.btnAddMedia:
                // The flag is set before the check so that a grant arriving later through
                // onRequestPermissionsResult still opens the sheet.
                pendingMediaPick = true;
                if (checkStoragePermissions())
                    bottomSheet.show(getActivity().getSupportFragmentManager(), bottomSheet.getTag());
                break;

            case R.id.ivAddPostDelete:
                // After this the next send becomes a text-only feed post.
                mediaUri = null;
                rlAddPostImage.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Posts to userId + endPoint, e.g. "123" + "/photos" gives "123/photos". The loading indicator
     * stays up until the callback runs. The request is built with null parameters, which
     * setParameters then replaces with the message and, when present, the bytes as
     * object_attachment.
     */
    private void publishPost(String endPoint, String msg, final byte[] objectAttachment) {
        showLoading();
        GraphRequest request = GraphRequest.newPostRequest(
                AccessToken.getCurrentAccessToken(),
                userId + endPoint,
                null,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Hidden before the error check so the indicator clears on both success
                        // and failure.
                        hideLoading();

                        logServiceReply(ownerClass, response.toString());
                        if (response.getError() == null) {
                            // Resetting mediaUri makes the next send a text-only post unless new
                            // media is picked.
                            mediaUri = null;
                            logServiceReply(ownerClass, response.toString());
                            edtAddPost.setText("");
                        } else {
                            // A failed reply stays on screen in an indefinite snackbar until OK is
                            // tapped.
                            showErrorSnackbar(response.getError().getErrorMessage());
                        }
                    }
                }
        );
        Bundle params = new Bundle();
        params.putString("message", msg);

        if (objectAttachment != null) {
            params.putByteArray("object_attachment", objectAttachment);
        }

        request.setParameters(params);
        request.executeAsync();
    }

    // Returns true when storage and camera permissions are granted; otherwise asks for them.
    private boolean checkStoragePermissions() {
        // Below API 23 no runtime check is made, so the method returns true.
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // If any of the three permissions needs an explanation, the rationale snackbar
                // asks first; otherwise all three are requested directly with code 1234.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showPermissionRationale();
                } else {
                    this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, 1234);
                }
                // False in both branches, because the answer arrives later through
                // onRequestPermissionsResult.
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Indefinite snackbar whose OK button repeats the same three-permission request with code
     * 1234.
     */
    private void showPermissionRationale() {
        Snackbar snackbar = Snackbar.make(parentlayout, getString(R.string.permission_rationale_storage), Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddPostFragmentNew.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1234);
                    }
                });
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1234:
                // Only grantResults[0] is checked, which is WRITE_EXTERNAL_STORAGE given the
                // request order. An empty result array matches neither branch, so nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingMediaPick)
                        bottomSheet.show(getActivity().getSupportFragmentManager(), bottomSheet.getTag());
                } else if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // If the rationale may still be shown, it is shown again. Otherwise the user
                    // is told to grant the permission from settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionRationale();
                    } else {
                        showError(getString(R.string.str_goto_setting));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int loaderId, int resultCode, Intent data) {
        super.onActivityResult(loaderId, resultCode, data);

        // A null Intent is ignored, so mediaUri and the preview keep their previous state.
        if (data != null)
            switch (loaderId) {
                case 4321:
                    Uri path = data.getData();
                    if (path == null) {
                        break;
                    }
                    // Same substring test as the send path, so the way media is sorted here
                    // matches how it is posted.
                    if (path.toString().contains("image")) {
                        try {
                            // Set before decoding, so if getBitmap throws, the media stays
                            // selected but no preview is shown.
                            mediaUri = path;
                            Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), path);
                            ivAddNewPost.setImageBitmap(bitmap);
                            rlAddPostImage.setVisibility(View.VISIBLE);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (path.toString().contains("video"))
                        mediaUri = path;
                    break;
            }
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks. A null stream gives an empty array,
     * and an IOException returns whatever was read before it. The stream is closed in the finally
     * block either way.
     */
    public byte[] readBytes(Uri uri) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = getActivity().getContentResolver().openInputStream(uri);
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            if (inputStream != null)
                while ((len = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Indefinite error snackbar with a no-op OK action, recolored to colorPrimaryDark with white
     * text and action.
     */
    private void showErrorSnackbar(String errMsg){
        Snackbar snack = Snackbar.make(parentlayout, errMsg, Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        View v = snack.getView();
        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        // Looks up the text and action views inside the snackbar's own layout so their colors can
        // be changed.
        TextView tv = (TextView) v.findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        Button btn = (Button) v.findViewById(R.id.snackbar_action);
        btn.setTextColor(ContextCompat.getColor(getContext(),android.R.color.white));
        snack.show();
    }

}
