/*
 * Shows the signed-in user's Via code as a QR image, along with their name and username, and
 * routes the screen's actions from there. The QR image is kept as a Base64 string in preferences
 * under "user_qr_code". If that value is missing or can't be decoded, ViaCodeGenerationService is
 * started, and a local broadcast receiver later re-reads the preference to fill the image.
 * Sharing, camera scanning and gallery picking all go through EasyPermissions with request codes,
 * and the permission callbacks map those codes back to the same actions. A picked image is decoded
 * with ZXing on a background task and opens either the user's profile or a user search. A contact
 * added through the system editor is loaded and uploaded to the share-VCF service.
 */
package com.pelvevan.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.activity.ProfileActivity;
import com.pelvevan.android.activity.ScanViaCodeActivity;
import com.pelvevan.android.activity.SearchUserDetailsActivity;
import com.pelvevan.android.activity.ViaCodeActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.ContactsUpdateRequest;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.bottomsheetdialogfragment.ViaCodeScanBottomSheetDialogFragment;
import com.pelvevan.android.phonebook.ContactLoader;
import com.pelvevan.android.customview.ProgressView;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.service.ViaCodeGenerationService;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;

public class ViaFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {


    /**
     * TAG holds a Class rather than a String, so Log calls use getSimpleName() while logResponse
     * is handed the Class itself.
     */
    private static final Class TAG = ViaFragment.class;
    @BindView(R.id.progress_view)
    ProgressView mProgressView;
    @BindView(R.id.tv_via_name)
    RobotoTextView mRobotoTextView;

    @BindView(R.id.tv_via_username)
    RobotoTextView mRobotoTextViewUsername;

    @BindView(R.id.iv_via)
    AppCompatImageView mAppCompatImageView;

    private Activity hostActivity;

    /**
     * Handles the two generation actions; it is registered in onViewCreated and unregistered when
     * the view is destroyed.
     */
    private BroadcastReceiver qrCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("GenerateViaCodeStart")) {
                    // nothing to show until generation completes
                } else if (action.equals("GenerateViaCodeComplete")) {
                    // The image comes from the preference, not from the intent, so the value has
                    // to be stored before the completion broadcast; a missing or undecodable value
                    // leaves the current image as it is.
                    String qrCodeBase64 = PrefsManager.getInstance(getContext()).getString("user_qr_code");
                    Bitmap bitmap = null;
                    if (qrCodeBase64 != null) {
                        bitmap = BitmapUtils.decodeBase64(qrCodeBase64);
                    }
                    if(bitmap!=null){
                        mAppCompatImageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    };

    /**
     * Takes no arguments; everything shown is read from preferences once the view exists.
     */
    public static Fragment newInstance() {
        Fragment fragment = new ViaFragment();
        return fragment;
    }

    /**
     * The on-screen share button opens the scan bottom sheet, while sharing the image is reached
     * from the options menu.
     */
    @OnClick(R.id.btn_via_share)
    void onShareClick() {
        showScanSheet();
    }


    /**
     * Runs only after the storage check in requestStoragePermission or onPermissionsGranted; if
     * there is no decodable stored code, it does nothing.
     */
    public void shareViaCode() {

        String qrCodeBase64 = PrefsManager.getInstance(getContext()).getString("user_qr_code");
        Bitmap bitmap = null;
        if (qrCodeBase64 != null) {
            bitmap = BitmapUtils.decodeBase64(qrCodeBase64);
        }
        if (bitmap != null) {
            // The same file name is reused, so each share overwrites the previous image in the
            // external cache.
            File imagePath = new File(getContext().getExternalCacheDir(), "ViaCode.jpg");
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(imagePath);
                // Quality 100 is the highest JPEG quality the Bitmap API accepts (range 0 to 100).
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                // The authority must match a FileProvider declared by the app for this package,
                // and the file must sit in a path that provider exposes; otherwise getUriForFile
                // throws IllegalArgumentException, which this catch does not handle.
                Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", imagePath);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, "Share"));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity; it is kept to set the title and to build
        // the intents started from the decode task.
        hostActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the share and add-contact items
        // don't appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_via, menu);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_via;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only these two hosts get their title set; any other host keeps its own title.
        if (hostActivity instanceof HomeActivity) {
            ((HomeActivity) hostActivity).getSupportActionBar().setTitle(R.string.title_via_fragment);
        } else if (hostActivity instanceof ViaCodeActivity) {
            ((ViaCodeActivity) hostActivity).getSupportActionBar().setTitle(R.string.title_via_fragment);
        }
        // Registering before the generation service may be started means the completion broadcast
        // can't arrive before the receiver exists.
        registerQrReceiver();
        setViaName(getFullName());
        setUsername(getUserName());

        String qrCodeBase64 = PrefsManager.getInstance(getContext()).getString("user_qr_code");
        Bitmap bitmap = null;
        if (qrCodeBase64 != null) {
            bitmap = BitmapUtils.decodeBase64(qrCodeBase64);
        }
        if (bitmap != null) {
            mAppCompatImageView.setImageBitmap(bitmap);
        }else{
            // The image stays empty until qrCodeReceiver gets "GenerateViaCodeComplete".
            ViaCodeGenerationService.startAction(getContext(), "GenerateViaCode", null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this process.
     */
    private void registerQrReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("GenerateViaCodeStart");
        filter.addAction("GenerateViaCodeComplete");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(qrCodeReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onViewCreated, so a view that is
        // recreated registers the receiver only once.
        unregisterQrReceiver();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper swallows any exception, so this second call after onDestroyView doesn't
        // interrupt teardown.
        unregisterQrReceiver();
    }

    private void unregisterQrReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(qrCodeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setViaName(String name) {
        mRobotoTextView.setText(name);
    }

    public void setUsername(String userName) {
        mRobotoTextViewUsername.setText(userName);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Code 111 sends the share through the storage permission check; once granted, both paths
        // end in shareViaCode.
        if (item.getItemId() == R.id.menu_item_share) {
            requestStoragePermission(111);
        } else if (item.getItemId() == R.id.menu_add_contact) {
            addContact();
        }
        // The result of the super call is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    private void showScanSheet() {
        // Request code 0; the sheet is built with newInstance() and given no arguments.
        showDialogFragmentForResult(this, ViaCodeScanBottomSheetDialogFragment.newInstance(), 0);
    }

    private void checkCameraAndScan() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            startScanActivity();
        } else {
            // Code 122 is passed so that onPermissionsGranted opens the scanner, and so that a
            // permanent denial shows the settings dialog.
            EasyPermissions.requestPermissions(this,
                    getString(R.string.camera_rationale),
                    122,
                    perms);
        }
    }

    /**
     * The request code picks what runs once access is held: 111 shares and 125 opens the gallery;
     * any other code does nothing when the permissions are already granted.
     */
    private void requestStoragePermission(int requestCode) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            if (requestCode == 111) {
                shareViaCode();
            } else if (requestCode == 125) {
                pickImageFromGallery();
            }
        } else {
            // The same code is passed on, so the grant callback runs the action that was asked
            // for.
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_rationale_storage),
                    requestCode,
                    perms);
        }
    }

    private void startScanActivity() {
        startActivityWith(ScanViaCodeActivity.createIntent(getContext()));
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        if (requestCode == 122) {
            startScanActivity();
        } else if (requestCode == 125) {
            pickImageFromGallery();
        } else if (requestCode == 111) {
            shareViaCode();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        if (requestCode == 122) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
                // The negative button's listener is empty, so cancelling just closes the dialog.
                new AppSettingsDialog.Builder(this, getString(R.string.camera_rationale))
                        .setTitle(getString(R.string.title_settings_dialog))
                        .setPositiveButton(getString(R.string.setting))
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setRequestCode(121)
                        .build()
                        .show();
            }
        } else if (requestCode == 111) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
                new AppSettingsDialog.Builder(this, getString(R.string.permission_rationale_storage))
                        .setTitle(getString(R.string.title_settings_dialog))
                        .setPositiveButton(getString(R.string.setting))
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setRequestCode(121)
                        .build()
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Keep the request codes used here in step with onPermissionsGranted and onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 113 is the gallery chooser from pickImageFromGallery; if FileUtils can't turn the
        // Uri into a file, the result is dropped.
        if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
            File file = FileUtils.getFileFromUri(getContext(), data.getData());
            if (file != null) {
                decodeQrFromFile(file.getPath());
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 159) {
            handleContactUri(data.getData());
        }
    }

    /**
     * Parses the stored login JSON on each call; Gson returns null when the preference is absent.
     */
    public LoginResponse getLoginResponse() {
        String loginResponse = PrefsManager.getInstance(getContext()).getString("LoginResponse");
        Gson gson = new Gson();
        return gson.fromJson(loginResponse, LoginResponse.class);
    }

    @Override
    public void showLoading() {
        mProgressView.show();
    }

    @Override
    public void hideLoading() {
        mProgressView.hide();
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // EXTRA_LOCAL_ONLY asks pickers for content already on the device, because the file is
        // read by path afterwards.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If no app can handle the intent, nothing is started and the user gets no message.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 113);
        }
    }

    /**
     * Shows the loader, decodes the QR off the main thread, then hides the loader and routes on
     * the main thread; a null or empty result shows "Invalid via code".
     */
    private void decodeQrFromFile(final String path) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(Void... params) {
                if (!TextUtils.isEmpty(path)) {
                    // Decoding at a sampled size near the 512 by 512 bounds keeps memory low, and
                    // a null bitmap counts as a failed scan.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, 512, 512);
                    if (bitmap == null) {
                        return null;
                    }
                    // One int per pixel; for example, a 512 by 384 bitmap needs 196,608 entries.
                    int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);
                    // HybridBinarizer thresholds the luminance locally, which handles uneven
                    // lighting in photos of printed codes.
                    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    // MultiFormatReader tries each barcode format it supports, so a non-QR barcode
                    // can also decode to text here.
                    Reader multiFormatReader = new MultiFormatReader();
                    try {
                        return multiFormatReader.decode(binaryBitmap).getText();
                    } catch (NotFoundException jE) {
                        jE.printStackTrace();
                    } catch (ChecksumException jE) {
                        jE.printStackTrace();
                    } catch (FormatException jE) {
                        jE.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String value) {
                super.onPostExecute(value);
                // The loader is hidden before routing, so it doesn't stay up behind the next
                // screen.
                hideLoading();
                if (!TextUtils.isEmpty(value)) {
                    // A code equal to the signed-in user's ref code (what the Via code encodes)
                    // opens their own profile; any other value is looked up as another user.
                    if (value.equals(getLoginResponse().getData().getRefCode())) {
                        startActivityWith(ProfileActivity.createIntent(hostActivity));
                    } else {
                        startActivityWith(SearchUserDetailsActivity.createIntent(hostActivity, value));
                    }
                } else {
                    showError("Invalid via code");
                }
            }
        }.execute();

    }

    /**
     * Public entry point for a camera scan; it goes through the camera permission check with code
     * 122.
     */
    public void scanQrCode() {
        checkCameraAndScan();
    }

    /**
     * Public entry point for choosing an image; code 125 leads to pickImageFromGallery once
     * storage access is held.
     */
    public void onPickImageClick() {
        requestStoragePermission(125);
    }

    private void addContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.setType("vnd.android.cursor.dir/raw_contact");
        // This extra asks the contacts editor to return right after saving, so onActivityResult
        // gets the new contact's Uri.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, 159);
        }
    }

    private void handleContactUri(Uri uri) {
        // lookupContact resolves the returned Uri to a contact Uri, and the contact ID is taken as
        // its last path segment.
        Uri contactUri = ContactsContract.Contacts.lookupContact(getContext().getContentResolver(), uri);
        String contactId = "";
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.addAll(contactUri.getPathSegments());
        // For example, a path ending in ".../contacts/123" gives the ID "123"; with no segments,
        // the ID stays empty.
        if (arrayList.size() > 0) {
            contactId = arrayList.get(arrayList.size() - 1);
        }

        // The network and the user id are checked before any loading starts, so neither failure
        // shows the progress view.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showMessage(R.string.default_no_internet_connection_message);
        } else if (TextUtils.isEmpty(getUserId())) {
            Log.e(TAG.getSimpleName(), "User id is null");
        } else {
            showLoading();
            // ContactLoader reads the contact on the IO scheduler, and the upload call and its
            // callbacks start from the main thread.
            Observable.just(contactId)
                    .map(new Func1<String, ContactsUpdateRequest>() {
                        @Override
                        public ContactsUpdateRequest call(String contactId) {
                            return loadContact(contactId);
                        }

                        public ContactsUpdateRequest loadContact(String contactId) {
                            return ContactLoader.loadContactInfo(getContext(), contactId);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object contact) {
                            uploadVcf((ContactsUpdateRequest) contact);
                        }

                        public void uploadVcf(ContactsUpdateRequest contactsUpdateRequest) {
                            // The request's user id field is filled with the getUserId() value.
                            contactsUpdateRequest.setUserId(getUserId());
                            // Retrofit's enqueue delivers onResponse and onFailure on the main
                            // thread on Android, so the toasts and hideLoading can touch views.
                            ApiServices.createShareVcfService().shareVcf(contactsUpdateRequest).enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    hideLoading();
                                    // A non-successful HTTP response only hides the loader, with
                                    // no toast.
                                    if (response.isSuccessful()) {
                                        logResponse(TAG, response.body().toString());
                                        // Only a "status" of "1" in the body counts as success;
                                        // any other value shows the failure toast.
                                        if (response.body().get("status").getAsString().equals("1")) {
                                            Toast.makeText(getContext(), "Vcf shared successfully", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getContext(), "Vcf share failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    // A network failure hides the loader without telling the user.
                                    hideLoading();
                                }
                            });
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onError(throwable);
                        }

                        // A failure while loading the contact only hides the loader and logs the
                        // stack trace.
                        public void onError(Throwable throwable) {
                            hideLoading();
                            if (throwable != null) {
                                throwable.printStackTrace();
                            }
                        }
                    });
        }
    }
}
