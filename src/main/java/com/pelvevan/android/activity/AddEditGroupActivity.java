/*
 * Runs a screen that creates a group or, when started with a group id, edits one: a name, an
 * optional image, and a selectable list of the signed-in user's phones, emails and addresses taken
 * from the login JSON kept in preferences. In edit mode the group's details are fetched, then its
 * name and image are shown and its contact entries are preselected in the adapter. Choosing an
 * image passes through a permission check, then a camera or gallery pick (codes 112 and 113), then
 * a crop (code 128), and each step updates the shared imageFile that the submit methods upload.
 * The done menu item sends a multipart create or edit request, and a success status closes the
 * screen with an OK result.
 */
package com.pelvevan.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.GroupRequest;
import com.pelvevan.android.api.responsemodel.GroupDetailsResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.services.CreateGroupService;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.base.SelectableAdapter;
import com.pelvevan.android.customview.RobotoCheckBox;
import com.pelvevan.android.customview.RobotoEditText;
import com.pelvevan.android.model.AddEditGroup;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.ValidationUtils;
import com.pelvevan.android.util.file.FileUtils;
import com.pelvevan.android.viewholder.AddEditGroupViewHolder;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for the select-all checkbox and receives EasyPermissions grant and denial
 * callbacks for request codes 111 and 124.
 */
public class AddEditGroupActivity extends BaseToolBarActivity implements CompoundButton.OnCheckedChangeListener, EasyPermissions.PermissionCallbacks {

    /**
     * Passed to logResponse as the tag for logged response bodies and selections.
     */
    private static final Class<?> activityClass = AddEditGroupActivity.class;

    /**
     * These four views are filled by the binder class before onCreate uses them, and a tap on the
     * image view starts image selection.
     */
    @BindView(R.id.iv_add_edit_group)
    AppCompatImageView mAppCompatImageView;
    @BindView(R.id.rv_add_edit_group)
    RecyclerView mRecyclerView;
    @BindView(R.id.cb_add_edit_group)
    RobotoCheckBox mRobotoCheckBox;
    @BindView(R.id.et_add_edit_group)
    RobotoEditText mRobotoEditText;

    /**
     * Image to upload with the next create or edit. createImageFile, a gallery pick or a crop
     * result sets it, and while it is null no image part is built.
     */
    private File imageFile;

    /** The image held before the camera was opened, restored if the capture is cancelled. */
    private File previousImageFile;

    /**
     * These three hold an image result that arrived without permissions, and onPermissionsGranted
     * replays them when code 124 is granted.
     */
    private int pendingRequestCode;
    private int pendingResultCode;
    private Intent pendingData;

    /**
     * Raw type, so selectedItems elements come back as Object and are cast where they are used.
     */
    private SelectableAdapter adapter;
    /**
     * Null or empty means create mode, and any other value is sent as the id of the group being
     * edited.
     */
    private String groupId;

    /**
     * Pass null or an empty id to create a group, and a real id to open the screen in edit mode.
     */
    public static Intent createIntent(Context context, String userGroupId) {
        Intent intent = new Intent(context, AddEditGroupActivity.class);
        intent.putExtra("UserGroupId", userGroupId);
        return intent;
    }

    @OnClick(R.id.iv_add_edit_group)
    void onProfileImageClick() {
        chooseImageWithPermissions();
    }

    /**
     * All three permissions must be held at once. If any is missing they are requested with code
     * 111, and a later grant reaches the else branch of onPermissionsGranted, which shows the
     * source dialog.
     */
    private void chooseImageWithPermissions() {

        String[] perm = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        if (EasyPermissions.hasPermissions(this, perm)) {
            showImageSourceDialog();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.camera_or_gallery_rationale), 111, perm);
        }
    }

    /**
     * Hands the result to EasyPermissions so it can call onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Code 124 replays the stored image result, and any other code, such as 111, opens the camera
     * or gallery dialog.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 124: permissions requested while an image result was pending
        if (requestCode == 124) {

            // A null pendingData means no result is waiting, so a grant with code 124 does
            // nothing.
            if (pendingData != null) {
                processImageResult(pendingRequestCode, pendingResultCode, pendingData);
            }
        } else {
            showImageSourceDialog();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // When a permission is permanently denied, a settings dialog is offered. Cancelling that
        // dialog, or a plain denial, keeps the screen open.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Request code 121 comes back through onActivityResult, where it matches no image code
            // and is ignored.
            new AppSettingsDialog.Builder(this, getString(R.string.permission_rationale_storage))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setRequestCode(121)
                    .build()
                    .show();
        } else {
            showSnackbar(R.string.camera_or_gallery_rationale);
        }
    }

    /**
     * setupContactList must run before loadGroupIfOnline, because bindGroupDetails writes
     * selections into the adapter it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        groupId = getIntent().getStringExtra("UserGroupId");

        // Create mode keeps the default title, and only a non-empty id switches to the edit title.
        if (!TextUtils.isEmpty(groupId)) {
            getSupportActionBar().setTitle(R.string.title_edit_group);
        }

        setupContactList();

        // The select-all listener is attached only after the list is filled, so loading items
        // cannot trigger selectAll.
        mRobotoCheckBox.setOnCheckedChangeListener(this);

        // The network is checked before the id, so create mode with no connection still shows the
        // no-internet snackbar even though nothing would be fetched.
        loadGroupIfOnline(groupId);
    }

    private void setupContactList() {
        // Each row offers two ways to select: tapping the row, or toggling its checkbox. Both
        // change the adapter's selectedItems and then refresh the select-all box.
        adapter = new SelectableAdapter<AddEditGroup, AddEditGroupViewHolder>(AddEditGroupViewHolder.class, R.layout.layout_list_item_add_edit_group) {
            @Override
            protected void bindItem(AddEditGroupViewHolder holder, AddEditGroup item, int position) {

                // Categories 1, 2 and 3 come from phoneItems, emailItems and addressItems. Any
                // other value leaves whatever icon the recycled holder last showed.
                switch (item.getCategory()) {
                    case 1:
                        holder.getmAppCompatImageView().setImageResource(R.drawable.ic_phone_no);
                        break;

                    case 2:
                        holder.getmAppCompatImageView().setImageResource(R.drawable.ic_username);
                        break;

                    case 3:
                        holder.getmAppCompatImageView().setImageResource(R.drawable.ic_address);
                        break;
                }

                // The item is stored in the view tag so the click handler reads the row's current
                // item instead of a captured position.
                holder.getmLinearLayout().setTag(item);
                holder.getmLinearLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddEditGroup item = (AddEditGroup) v.getTag();

                        // contains and remove follow AddEditGroup.equals, so a tap toggles
                        // membership. notifyDataSetChanged then rebinds the row so its checkbox
                        // matches.
                        if (selectedItems.contains(item)) {
                            selectedItems.remove(item);
                        } else {
                            selectedItems.add(item);
                        }

                        notifyDataSetChanged();
                        updateSelectAllCheckBox(selectedItems, items);
                    }
                });

                holder.getmRobotoTextViewContent().setText(item.getContent());
                holder.getmRobotoTextViewType().setText(item.getType());
                holder.getmRobotoCheckBox().setTag(item);
                // The old listener is removed before setChecked. Otherwise rebinding a recycled
                // row would fire the previous listener and add or remove the wrong item.
                holder.getmRobotoCheckBox().setOnCheckedChangeListener(null);
                holder.getmRobotoCheckBox().setChecked(selectedItems.contains(item));
                holder.getmRobotoCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        AddEditGroup contactItem = (AddEditGroup) compoundButton.getTag();

                        if (b) {
                            selectedItems.add(contactItem);
                        } else {
                            selectedItems.remove(contactItem);
                        }

                        logResponse(activityClass, selectedItems.toString());

                        updateSelectAllCheckBox(selectedItems, items);

                    }
                });
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
        // Items are loaded synchronously from the stored login JSON, so every entry the user owns
        // is listed before any group details arrive.
        adapter.setItems(loadContactItems());
    }

    private void loadGroupIfOnline(String userGroupId) {

        if (NetworkUtils.isNetworkAvailable(this)) {
            requestGroupDetails(userGroupId);
        } else {
            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * Does nothing for an empty id. A 2xx reply with status "1" is parsed again as
     * GroupDetailsResponse, any other status shows the body's message, a non-2xx reply goes to
     * handleErrorResponse, and a failure shows the no-internet snackbar.
     */
    private void requestGroupDetails(String userGroupId) {

        if (!TextUtils.isEmpty(userGroupId)) {
            showProgress();

            Call<JsonObject> serviceCall = ApiServices.createGroupDetailsService().groupDetails(new GroupRequest(userGroupId));
            serviceCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    hideProgress();

                    if (response.isSuccessful()) {

                        logResponse(activityClass, response.body().toString());

                        // The status is read as a string and compared with "1", so a numeric or
                        // missing status field is not treated as success here.
                        String status = response.body().get("status").getAsString();

                        if (status.equals("1")) {

                            Gson gson = new Gson();
                            GroupDetailsResponse groupDetailsResponse = gson.fromJson(response.body().toString(), GroupDetailsResponse.class);

                            bindGroupDetails(groupDetailsResponse);

                        } else {
                            showMessageFromBody(response);
                        }
                    } else {
                        handleErrorResponse(response);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    hideProgress();
                    showSnackbar(R.string.default_no_internet_connection_message);
                }
            });
        }
    }

    /**
     * The group's entries are built by the same mappers as the full list, so they can equal list
     * items and show as checked. For example, a group with one phone and two emails preselects
     * three rows.
     */
    private void bindGroupDetails(GroupDetailsResponse groupDetailsResponse) {

        // For a default group the name field is disabled, so its name cannot be edited here.
        if (groupDetailsResponse.getData().isDefault()) {
            mRobotoEditText.setEnabled(false);
        } else {
            mRobotoEditText.setEnabled(true);
        }

        mRobotoEditText.setText(groupDetailsResponse.getData().getGroupName());

        // If the image URL fails to load, the default settings image is shown instead.
        Glide.with(this)
                .load(groupDetailsResponse.getData().getGroupImage())
                .transform(new CircleCropTransformation(this))
                .error(R.drawable.ic_default_image_settings)
                .into(mAppCompatImageView);

        List<AddEditGroup> usersFound = new ArrayList<>();
        usersFound.addAll(phoneItems(groupDetailsResponse.getData().getPhones()));
        usersFound.addAll(emailItems(groupDetailsResponse.getData().getEmails()));
        usersFound.addAll(addressItems(groupDetailsResponse.getData().getAddresses()));

        adapter.setSelectedItems(usersFound);
        updateSelectAllCheckBox(adapter.selectedItems, adapter.items);
    }

    /**
     * Removes the listener while setting the state, because a programmatic change would otherwise
     * call onCheckedChanged and then selectAll. For example, with 5 items and 4 selected the box
     * unchecks without clearing those 4. An empty list gives 0 == 0, so the box is checked.
     */
    private void updateSelectAllCheckBox(List<AddEditGroup> selectedItems, List<AddEditGroup> items) {
        mRobotoCheckBox.setOnCheckedChangeListener(null);
        mRobotoCheckBox.setChecked(selectedItems.size() == items.size());
        mRobotoCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_edit_group;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_edit_profile;
    }

    private void showImageSourceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_edit_group_take_photo_from);
        // Position 0 opens the camera and any other position opens the gallery.
        builder.setItems(new CharSequence[]{getString(R.string.add_edit_group_camera), getString(R.string.add_edit_group_gallery)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openCamera();
                } else {
                    openGallery();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Asks for a local image with ACTION_GET_CONTENT and result code 113. If no app can handle it,
     * nothing happens.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 113);
        }
    }

    /**
     * Saves the current imageFile first, because createImageFile replaces it and a cancelled
     * capture must restore it. The camera writes into the EXTRA_OUTPUT URI, so the 112 result
     * needs no data.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            previousImageFile = imageFile;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider needs a provider declared with exactly this authority, which is the
                // package name plus ".fileprovider".
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, 112);
                }
            }
        }
    }

    /**
     * Sets imageFile as a side effect. createTempFile adds random digits between the
     * "JPEG_<timestamp>_" prefix and ".jpg", so two captures in the same second still get
     * different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // If getExternalFilesDir returns null, createTempFile falls back to the system temp
        // directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        imageFile = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );
        return imageFile;
    }

    /**
     * Permissions are checked again when a result arrives. If one is missing, the result is stored
     * and permissions are requested with code 124, so the result is handled after the grant.
     */
    private void handleImageResult(int requestCode, int resultCode, Intent data) {

        String[] perm = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};

        if ((EasyPermissions.hasPermissions(this, perm))) {
            processImageResult(requestCode, resultCode, data);
        } else {
            pendingRequestCode = requestCode;
            pendingResultCode = resultCode;
            pendingData = data;
            EasyPermissions.requestPermissions(this, getString(R.string.camera_or_gallery_rationale), 124, perm);
        }
    }

    /**
     * A gallery result (113) and a camera result (112) both lead to a crop. A crop result (128)
     * holds either a bitmap in the "data" extra or a content URI.
     */
    private void processImageResult(int requestCode, int resultCode, Intent data) {

        // 113: gallery pick, 112: camera capture, 128: crop
        if (requestCode == 113 && resultCode == RESULT_OK) {
            // The picked URI is turned into a local file so it can be cropped and later uploaded
            // as a multipart file.
            imageFile = FileUtils.getFileFromUri(this, data.getData());

            cropImage();

        } else if (requestCode == 112 && resultCode == RESULT_OK) {
            // Nothing is read from data here, because createImageFile already pointed imageFile at
            // the captured photo.
            cropImage();

        } else if (requestCode == 128 && resultCode == RESULT_OK && data != null) {


            // A crop with return-data true returns a bitmap. It is compressed to JPEG at quality
            // 100, shown as a circle, and written over imageFile so the upload holds the cropped
            // image.
            if (data.hasExtra("data")) {


                Bundle bundle = data.getExtras();
                Bitmap bitmap = bundle.getParcelable("data");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                // The bitmap is recycled right after compression, because only the bytes are used
                // from here on.
                bitmap.recycle();
                byte[] byteArray = stream.toByteArray();

                Glide.with(this)
                        .load(byteArray)
                        .transform(new CircleCropTransformation(this))
                        .into(mAppCompatImageView);


                try {
                    OutputStream fOutputStream = new FileOutputStream(imageFile);
                    fOutputStream.write(byteArray);
                    fOutputStream.close();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }



            } else if (data.getData() != null) {


                // A crop that returns a URI replaces imageFile with that file, which is then
                // shown.
                imageFile = FileUtils.getFileFromUri(this, data.getData());

                Glide.with(this)
                        .load(imageFile)
                        .transform(new CircleCropTransformation(this))
                        .into(mAppCompatImageView);

            }
        }

        pendingResultCode = 0;
        pendingResultCode = 0;
        // With pendingData cleared, a later grant with code 124 finds nothing to replay.
        pendingData = null;
    }

    private void cropImage() {

        if (imageFile != null) {

            Uri photoUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            } else {
                photoUri = Uri.fromFile(imageFile);
            }

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(photoUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("return-data", true);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (cropIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cropIntent, 128);
            }
        }
    }

    /**
     * Any other code, or a result that is not OK, is ignored, except the camera cancel case below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the three image codes with RESULT_OK get through. A cancelled picker or crop leaves
        // imageFile as it was; a cancelled camera deletes its empty temp file and restores the
        // previous image.
        if ((requestCode == 112 || requestCode == 113 || requestCode == 128) && resultCode == RESULT_OK) {
            handleImageResult(requestCode, resultCode, data);
        } else if (requestCode == 112 && imageFile != null && imageFile.length() == 0) {
            imageFile.delete();
            imageFile = previousImageFile;
        }
    }

    /**
     * Reads the "LoginResponse" preference as JSON and lists phones, then emails, then addresses,
     * which is the row order shown.
     */
    private List<AddEditGroup> loadContactItems() {
        List<AddEditGroup> items = new ArrayList<>();

        String loginResponseJson = PrefsManager.getInstance(this).getString("LoginResponse");

        Gson gson = new Gson();
        LoginResponse loginResponse = gson.fromJson(loginResponseJson, LoginResponse.class);

        items.addAll(phoneItems(loginResponse.getData().getPhones()));
        items.addAll(emailItems(loginResponse.getData().getEmails()));
        items.addAll(addressItems(loginResponse.getData().getAddresses()));

        return items;
    }

    /**
     * Category 1. The content is the country code and number joined by a space, so "+1" and
     * "5550100" become "+1 5550100".
     */
    private List<AddEditGroup> phoneItems(List<LoginResponse.Phone> phones) {
        List<AddEditGroup> items = new ArrayList<>();
        for (LoginResponse.Phone phone : phones) {
            AddEditGroup item = new AddEditGroup(phone.getMoreId(), 1, phone.getLabel(), phone.getCountryCode() + " " + phone.getMoreValue());
            items.add(item);
        }
        return items;
    }

    /**
     * Category 2, with the stored value shown as it is.
     */
    private List<AddEditGroup> emailItems(List<LoginResponse.Email> emails) {
        List<AddEditGroup> items = new ArrayList<>();
        for (LoginResponse.Email email : emails) {
            AddEditGroup item = new AddEditGroup(email.getMoreId(), 2, email.getLabel(), email.getMoreValue());
            items.add(item);
        }
        return items;
    }

    /**
     * Category 3, with the content built by formatAddress.
     */
    private List<AddEditGroup> addressItems(List<LoginResponse.Address> addresses) {
        List<AddEditGroup> items = new ArrayList<>();
        for (LoginResponse.Address address : addresses) {

            AddEditGroup item = new AddEditGroup(address.getMoreId(), 3, address.getLabel(), formatAddress(address));
            items.add(item);
        }
        return items;
    }

    /**
     * Keeps only the non-empty parts, in street, city, state, pincode and country order, joined by
     * ", ". A first street line "12 Main St" and city "Springfield" with the rest empty give "12
     * Main St, Springfield", and an address with every part empty gives "".
     */
    private String formatAddress(LoginResponse.Address address) {
        List<String> addressLines = new LinkedList<>();

        if (!TextUtils.isEmpty(address.getStreetOne())) {
            addressLines.add(address.getStreetOne());
        }
        if (!TextUtils.isEmpty(address.getStreetTwo())) {
            addressLines.add(address.getStreetTwo());
        }
        if (!TextUtils.isEmpty(address.getCity())) {
            addressLines.add(address.getCity());
        }
        if (!TextUtils.isEmpty(address.getState())) {
            addressLines.add(address.getState());
        }
        if (!TextUtils.isEmpty(address.getPincode())) {
            addressLines.add(address.getPincode());
        }
        if (!TextUtils.isEmpty(address.getCountry())) {
            addressLines.add(address.getCountry());
        }

        return TextUtils.join(", ", addressLines);
    }

    /**
     * Reached only by user taps on the select-all box, because updateSelectAllCheckBox removes
     * this listener while it sets the state itself.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        adapter.selectAll(b);
    }

    /**
     * Home closes with a cancel result. Done creates a group when groupId is empty and updates it
     * otherwise. super is called in both cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finishWithResultCancel();
        } else if (item.getItemId() == R.id.menu_item_done) {
            if (TextUtils.isEmpty(groupId)) {
                submitNewGroup();
            } else {
                submitGroupUpdate(groupId);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard, then requires a non-empty name (shown as a message, unlike the inline
     * field error on create), then requires a network before sending.
     */
    private void submitGroupUpdate(String groupId) {
        ValidationUtils.hideKeyboard(mRobotoEditText);

        String editTextGroupName = mRobotoEditText.getText().toString();

        if (ValidationUtils.isEmpty(editTextGroupName)) {

            showMessageRes(R.string.validation_please_enter_group_name);

        } else if (NetworkUtils.isNetworkAvailable(this)) {

            editGroupRequest(groupId, editTextGroupName, joinSelectedIds(), imageFile);

        } else {

            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    private void submitNewGroup() {
        ValidationUtils.hideKeyboard(mRobotoEditText);

        String editTextGroupName = mRobotoEditText.getText().toString();

        if (ValidationUtils.isEmpty(editTextGroupName)) {

            ValidationUtils.showError(mRobotoEditText, getString(R.string.validation_please_enter_group_name));

        } else if (NetworkUtils.isNetworkAvailable(this)) {

            // getSignedInUserId is sent as the nickName part of the create request.
            createGroupRequest(getSignedInUserId(), editTextGroupName, joinSelectedIds(), imageFile);

        } else {

            showSnackbar(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * Joins the ids of the selected items with commas, so ids "4" and "9" give "4,9". An empty
     * selection returns null, which later leaves the ids part null.
     */
    private String joinSelectedIds() {
        List<String> list = new ArrayList<>();
        for (Object item : adapter.selectedItems) {
            list.add(((AddEditGroup) item).getGroupId());
        }
        return list.size() > 0 ? TextUtils.join(",", list) : null;
    }

    /**
     * Text parts use the multipart/form-data type, and the image part is named "image" with the
     * file's own name. A null id list or a missing image passes a null part. Status "1" shows the
     * server message and closes with an OK result.
     */
    private void createGroupRequest(String nickName, String editTextGroupName, String selectedIds, File imageFile) {

        showProgress();

        CreateGroupService groupService = ApiServices.createCreateGroupService();

        RequestBody nameBody = RequestBody.create(MediaType.parse("multipart/form-data"), nickName);
        RequestBody groupNameBody = RequestBody.create(MediaType.parse("multipart/form-data"), editTextGroupName);
        RequestBody groupIdsBody = selectedIds != null ? RequestBody.create(MediaType.parse("multipart/form-data"), selectedIds) : null;
        MultipartBody.Part imageBody = null;
        if (imageFile != null) {
            RequestBody image = RequestBody.create(MediaType.parse("image/*"), imageFile);
            imageBody = MultipartBody.Part.createFormData("image", imageFile.getName(), image);
        }
        // The argument order nickname, name, ids, image must match the parameter order of
        // createGroup.
        Call<JsonObject> serviceCall = groupService.createGroup(nameBody, groupNameBody, groupIdsBody, imageBody);
        serviceCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                hideProgress();

                if (response.isSuccessful()) {

                    logResponse(activityClass, response.body().toString());
                    String status = response.body().get("status").getAsString();

                    if (status.equals("1")) {

                        Gson gson = new Gson();
                        StatusMessageResponse simpleMessageResponse = gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                        showMessage(simpleMessageResponse.getMessage());
                        finishWithResultOk();
                    } else {
                        showMessageFromBody(response);
                    }
                } else {
                    handleErrorResponse(response);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure progress is hidden, a message is shown and the screen
                // stays open.
                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }

    /**
     * Same shape as createGroupRequest, but it sends the group id in place of the nickname and
     * parses the reply as StatusMessageResponse.
     */
    private void editGroupRequest(String id, String editTextGroupName, String selectedIds, File imageFile) {
        showProgress();

        // The group id goes in the first position, where create sends the signed-in user id.
        RequestBody userGroupId = RequestBody.create(MediaType.parse("multipart/form-data"), id);
        RequestBody groupNameBody = RequestBody.create(MediaType.parse("multipart/form-data"), editTextGroupName);
        RequestBody groupIdsBody = selectedIds != null ? RequestBody.create(MediaType.parse("multipart/form-data"), selectedIds) : null;
        MultipartBody.Part imageBody = null;
        if (imageFile != null) {
            RequestBody image = RequestBody.create(MediaType.parse("image/*"), imageFile);
            imageBody = MultipartBody.Part.createFormData("image", imageFile.getName(), image);
        }

        // The argument order id, name, ids, image must match the parameter order of editGroup.
        Call<JsonObject> serviceCall = ApiServices.createEditGroupService().editGroup(userGroupId, groupNameBody, groupIdsBody, imageBody);
        serviceCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                hideProgress();

                if (response.isSuccessful()) {

                    logResponse(activityClass, response.body().toString());
                    String status = response.body().get("status").getAsString();

                    // Any status other than "1" keeps the screen open and shows the body's
                    // message.
                    if (status.equals("1")) {

                        Gson gson = new Gson();
                        StatusMessageResponse messageWrapperResponse = gson.fromJson(response.body().toString(), StatusMessageResponse.class);
                        showMessage(messageWrapperResponse.getMessage());
                        finishWithResultOk();
                    } else {
                        showMessageFromBody(response);
                    }
                } else {
                    handleErrorResponse(response);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
            }
        });
    }
}
