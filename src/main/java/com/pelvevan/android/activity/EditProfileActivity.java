/*
 * Lets the signed-in user edit their profile (names, job title, company, phones, emails, addresses
 * and photo) and sends the result to the server. The stored login JSON is parsed into one
 * EditProfileRequest held in the profile field. Each row's text watchers, spinners and buttons
 * write straight into the phone, email and address objects inside that request, and adding,
 * deleting or changing the default entry re-renders the list from the request. Phone edits are
 * checked against a snapshot taken at load time, and the form will not submit until changed
 * numbers pass OTP verification, which refreshes the snapshot. The photo goes through camera or
 * gallery, then a crop step, into photoFile, which is sent as a multipart part with the JSON
 * profile.
 */
package com.pelvevan.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.EditProfileRequest;
import com.pelvevan.android.api.requestmodel.MobileNumberRequest;
import com.pelvevan.android.api.responsemodel.LoginDataResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.NumberDataResponse;
import com.pelvevan.android.api.services.EditProfileService;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.customview.RobotoEditText;
import com.pelvevan.android.dialogfragment.OTPDialogFragmentEdit;
import com.pelvevan.android.model.Countries;
import com.pelvevan.android.service.ViaCodeGenerationService;
import com.pelvevan.android.util.AlertDialogHelper;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.CountryCodeHelper;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.ValidationUtils;
import com.pelvevan.android.util.file.FileUtils;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Screen for editing the stored profile; it implements the EasyPermissions callbacks so storage
 * and camera grants come back to onPermissionsGranted and onPermissionsDenied.
 */
public class EditProfileActivity extends BaseToolBarActivity
		implements EasyPermissions.PermissionCallbacks
{
	/**
	 * A Class rather than a String, passed as the tag to logRequest and logResponse.
	 */
	private static final Class TAG = EditProfileActivity.class;

	@BindView(R.id.iv_edit_profile)
	AppCompatImageView mAppCompatImageView;

	@BindView(R.id.et_edit_profile_first_name)
	RobotoEditText mRobotoEditTextFirstName;

	@BindView(R.id.et_edit_profile_last_name)
	RobotoEditText mRobotoEditTextLastName;

	@BindView(R.id.ll_edit_profile_phone_number)
	LinearLayout mLinearLayoutPhoneNumber;

	@BindView(R.id.ll_edit_profile_email)
	LinearLayout mLinearLayoutEmail;

	@BindView(R.id.ll_edit_profile_address)
	LinearLayout mLinearLayoutAddress;

	@BindView(R.id.et_edit_profile_job_title)
	RobotoEditText mRobotoEditTextJobTitle;

	@BindView(R.id.et_edit_profile_company)
	RobotoEditText mRobotoEditTextCompany;

	@BindView(R.id.nsv_edit_profile)
	ScrollView mScrollView;

	/**
	 * The live edit model; every row listener mutates objects inside it, and submitProfile
	 * serializes it as it stands when Done is tapped.
	 */
	private EditProfileRequest profile;
	/**
	 * The image to upload, set by createImageFile for the camera or from a gallery or crop result;
	 * when null, submitProfile sends no image part.
	 */
	private File photoFile;

	/**
	 * These three hold an activity result that arrived before storage and camera permissions were
	 * granted, so onPermissionsGranted can replay it under request code 124.
	 */
	private int pendingRequestCode;
	private int pendingResultCode;
	private Intent pendingData;
	/**
	 * Field-by-field copy of the phones as last verified; isPhoneListChanged compares
	 * profile.phone against it.
	 */
	private ArrayList<LoginResponse.Phone> phoneList;

	/**
	 * Plain explicit intent with no extras; the screen loads everything from stored preferences.
	 */
	public static Intent createIntent(Context context)
	{
		return new Intent(context, EditProfileActivity.class);
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_edit_profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// profile must be built before populateViews, because every populate and bind method reads
		// and writes this field.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		profile = buildEditProfileRequest();
		populateViews();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_edit_profile;
	}

	/**
	 * Builds the editable profile from the stored login response.
	 */
	private EditProfileRequest buildEditProfileRequest()
	{
		// Parses the JSON saved under the "LoginResponse" preference key; getData() must return a
		// profile, otherwise the calls below throw.
		LoginResponse signInResponse;
		signInResponse = new Gson()
				.fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);

		logRequest(TAG, signInResponse.toString());

		LoginResponse.UserProfile data = signInResponse.getData();
		// The lists from the stored profile go in as they are, next to a new empty list, so the
		// rows and the request refer to the same entry objects.
		return new EditProfileRequest(data.getAddresses(),
				new ArrayList<>(),
				data.getEmails(),
				data.getFirstName(),
				data.getLastName(),
				data.getPhones(),
				data.getUserId(),
				data.getJobTitle(),
				data.getCompany());
	}

	private void populateViews()
	{
		// The phone snapshot is taken after populatePhones, from the same unedited request, so at
		// load time the snapshot matches and isPhoneListChanged returns false.
		loadProfileImage(getFullName(), getProfileImage(), mAppCompatImageView);
		bindNameFields(profile);
		populatePhones(profile);
		copyPhones(profile);
		populateEmails(profile);
		populateAddresses(profile);
		bindWorkFields(profile);
	}

	/**
	 * An empty or null URL draws a letter avatar from the user's name (gray background, white
	 * letter) as image bytes; otherwise the URL is loaded. Both paths crop the result to a circle.
	 */
	private void loadProfileImage(String userName, String photoUrl, AppCompatImageView imageView)
	{
		if (TextUtils.isEmpty(photoUrl))
		{
			byte[] imageByte = BitmapUtils.createLetterAvatar(userName,
					ContextCompat.getColor(this, R.color.color_gray),
					Color.WHITE,
					BitmapUtils.AvatarSize.LARGE);

			Glide.with(this)
					.load(imageByte)
					.transform(new CircleCropTransformation(this))
					.placeholder(R.drawable.ic_default_image_settings_new)
					.error(R.drawable.ic_default_image_settings)
					.into(imageView);

		} else
		{
			Glide.with(this)
					.load(photoUrl)
					.transform(new CircleCropTransformation(this))
					.placeholder(R.drawable.ic_default_image_settings_new)
					.error(R.drawable.ic_default_image_settings)
					.into(imageView);

		}
	}

	// Keeps a copy of the verified phone numbers to detect later changes.
	private void copyPhones(EditProfileRequest profile) {
		phoneList = new ArrayList<>();
		for (int i = 0; i < profile.phone.size(); i++) {
			LoginResponse.Phone phone = profile.phone.get(i);

			// Each field is copied into a new Phone so edits made through the rows, which change
			// the objects in profile.phone, do not reach the snapshot.
			LoginResponse.Phone copy = new LoginResponse.Phone();
			copy.setMoreId(phone.getMoreId());
			copy.setMoreValue(phone.getMoreValue());
			copy.setLabel(phone.getLabel());
			copy.setCountryCode(phone.getCountryCode());
			copy.setIsDefault(phone.getIsDefault());
			phoneList.add(copy);
		}
	}

	// Returns true when the edited phone numbers differ from the verified copy.
	private boolean isPhoneListChanged() {
		// Differing sizes always count as a change. With equal sizes, each snapshot value must
		// appear somewhere in the current list, so order is ignored: snapshot ["555","777"]
		// against ["777","555"] gives false, while against ["555","999"] "777" is not found and
		// the result is true.
		if (phoneList.size() == profile.phone.size()){
			for (LoginResponse.Phone newPhone : phoneList){
				boolean mContentCompare = false;
				for (LoginResponse.Phone oldPhones : profile.phone){
					if (newPhone.getMoreValue().equals(oldPhones.getMoreValue())){
						mContentCompare = true;
						break;
					}
				}
				if (!mContentCompare){
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Writes the stored values into the two fields, then adds watchers that copy each keystroke
	 * back into the request; setText runs before the watcher is attached.
	 */
	private void bindWorkFields(EditProfileRequest profile)
	{
		mRobotoEditTextJobTitle.setText(profile.jobTitle);
		mRobotoEditTextJobTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				profile.jobTitle = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mRobotoEditTextCompany.setText(profile.company);
		mRobotoEditTextCompany.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				profile.company = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Same pattern as bindWorkFields for first and last name; the request fields always hold the
	 * latest text, which onOptionsItemSelected checks for emptiness.
	 */
	private void bindNameFields(EditProfileRequest request)
	{
		mRobotoEditTextFirstName.setText(request.firstName);
		mRobotoEditTextFirstName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				request.firstName = charSequence.toString();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		mRobotoEditTextLastName.setText(request.lastName);
		mRobotoEditTextLastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				request.lastName = charSequence.toString();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	/**
	 * Clears and rebuilds every phone row from request.phone. Listeners capture each row's Phone
	 * object, so edits, label changes and default flags go directly into the request's entries.
	 */
	private void populatePhones(EditProfileRequest request)
	{
		mLinearLayoutPhoneNumber.removeAllViews();
		// The sort works on a copy so request.phone keeps its order; the objects inside are
		// shared, so changes through phones still reach the request.
		final ArrayList<LoginResponse.Phone> phones = new ArrayList<>(request.phone);

		Collections.sort(phones, phoneComparator);

		for (int i = 0; i < phones.size(); i++) {
			final LoginResponse.Phone phone = phones.get(i);
			View itemView = LayoutInflater.from(this).inflate(R.layout.layout_list_item_edit_profile_phone_number, null);
			RobotoEditText editTextCountryCode = (RobotoEditText) itemView.findViewById(R.id.et_edit_profile_country_code);
			// An empty stored code is filled from the device's network country; otherwise the
			// stored code is shown.
			setCountryCodeText(editTextCountryCode, phone.getCountryCode());
			editTextCountryCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the code field opens the country picker, which receives this row's
					// Phone and the clicked field.
					CountryCodeHelper.showCountryCodeDialog(EditProfileActivity.this, (RobotoEditText) view, phone);
				}
			});
			final RobotoEditText editText = (RobotoEditText) itemView.findViewById(R.id.et_list_item_edit_profile_content);
			editText.setText(phone.getMoreValue());
			// The keyboard is hidden for any editor action, but only IME_ACTION_DONE with a
			// changed phone list asks to send an OTP for the number in this row.
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					hideSoftKeyboard(editText);
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (isPhoneListChanged()) {
							showSendOtpDialog(editText.getText().toString(), phone.getCountryCode());
						}
					}
					// Returning false leaves the default handling for the action in place.
					return false;
				}
			});
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The value is stored on every keystroke, so isPhoneListChanged sees the edit
					// as soon as it is typed.
					phone.setMoreValue(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			AppCompatSpinner spinner = (AppCompatSpinner) itemView.findViewById(R.id.sp_list_item_edit_profile_type);
			// Selects the platform phone type that matches the stored label, or the first item
			// when nothing matches.
			spinner.setSelection(getPhoneTypeIndex(phone.getLabel()));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					phone.setLabel(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			AppCompatImageView deleteButton = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_edit_profile_delete);
			// The default number (isDefault "1") cannot be deleted; its delete and make-default
			// buttons are hidden and the is-default marker is shown instead.
			deleteButton.setVisibility((phone.getIsDefault().equals("1")) ? View.GONE : View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showChoiceDialog(R.string.phone_number, R.string.delete_contact_number, R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Only entries with a non-empty id exist on the server, so only their
							// ids go into deleteValue; a row added on this screen is just dropped
							// from the lists.
							if (!phone.getMoreId().equals("")) {
								request.deleteValue.add(phone.getMoreId());
							}
							request.getPhone().remove(phone);
							phones.remove(phone);
							phoneList.remove(phone);
							// Re-rendering rebuilds the rows from request.phone, so the deleted
							// entry disappears from the screen.
							populatePhones(request);
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					});
				}
			});
			// The row's position in the sorted copy is stored as the button tag; the click handler
			// reads it back to pick which entry becomes default.
			final int index = i;
			AppCompatImageView defaultButton = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_edit_profile_default);
			defaultButton.setVisibility((phone.getIsDefault().equals("1")) ? View.GONE : View.VISIBLE);
			defaultButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					for (int j = 0; j < phones.size(); j++) {
						// Example: with three rows and tag 2, entries 0 and 1 get "0" and entry 2
						// gets "1"; these are the request's own objects, and the re-render sorts
						// the new default to the top.
						phones.get(j).setIsDefault((j == (int) view.getTag()) ? "1" : "0");
						populatePhones(request);
					}
				}
			});

			defaultButton.setTag(index);
			AppCompatImageView isDefaultButton = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_edit_profile_is_default);
			isDefaultButton.setVisibility((phone.getIsDefault().equals("1")) ? View.VISIBLE : View.GONE);
			mLinearLayoutPhoneNumber.addView(itemView);
		}
	}

	/**
	 * Any failure while hiding the keyboard is caught and only printed, so it never interrupts the
	 * editor action.
	 */
	public void hideSoftKeyboard(View view) {
		try {
			InputMethodManager inputMethodManager =
					(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirmation before sending an OTP; Yes passes the typed number, the row's country code and
	 * the profile's user id on to the network check.
	 */
	private void showSendOtpDialog(final String editText, final String countryCode) {
		AlertDialogHelper.getInstance().showDialog(this,
				getString(R.string.dialog_title_via_send_otp),
				getString(R.string.dialog_message_via_send_otp, editText),
				getString(R.string.confirm_dialog_positive_button_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						verifyMobileIfOnline(editText, countryCode, profile.userId);
					}
				},
				getString(R.string.confirm_dialog_negative_button_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Without a connection no request is made and only a snackbar is shown.
	 */
	private void verifyMobileIfOnline(String number, String countryCode, String userId) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			requestOtp(number, countryCode, userId);
		} else {
			showSnackbar(R.string.default_no_internet_connection_message);
		}
	}

	/**
	 * Asks the server to send an OTP for the number, shows the OTP dialog on success, and
	 * otherwise shows the server message or an error.
	 */
	private void requestOtp(final String number, final String countryCode, final String userId) {
		showProgress();
		// The first field is the trimmed number; the second joins code and untrimmed number, so
		// "+1" and "5551234" give "+15551234".
		MobileNumberRequest request = new MobileNumberRequest(number.trim(), countryCode + number, userId);
		ApiServices.createEditVerifyMobileService().verifyMobile(request).enqueue(new retrofit2.Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				hideProgress();
				if (response.isSuccessful()) {
					// A success needs HTTP success and a body "status" of "1"; any other status
					// shows the message from the body.
					if (response.body().get("status").getAsString().equals("1")) {
						NumberDataResponse mNumberResponse = new Gson()
								.fromJson(response.body().toString(), NumberDataResponse.class);
						// The OTP returned by the server is saved under the "OTP" preference key
						// before the dialog opens.
						PrefsManager.getInstance(EditProfileActivity.this).putString("OTP", mNumberResponse.getData().getOtp());
						showOtpDialog(number, countryCode, userId);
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

	/**
	 * Opens the OTP dialog for this number; when the listener reports success, the snapshot is
	 * retaken from the current phones, so isPhoneListChanged returns false and Done can submit.
	 */
	private void showOtpDialog(String number, String countryCode, String userId) {
		OTPDialogFragmentEdit otpDialogFragment = OTPDialogFragmentEdit.newInstance(number, countryCode, userId);
		otpDialogFragment.setOtpListener(new OTPDialogFragmentEdit.OnOtpVerifiedListener() {
			@Override
			public void onOtpVerified(boolean isVerified) {
				if (isVerified) {
					copyPhones(profile);
				}
			}
		});
		otpDialogFragment.show(getSupportFragmentManager(), OTPDialogFragmentEdit.class.getSimpleName());
	}

	/**
	 * Finds the stored label in the platform phone type names, ignoring case; an unknown label
	 * maps to index 0.
	 */
	private int getPhoneTypeIndex(String label)
	{
		String[] phones = getResources().getStringArray(android.R.array.phoneTypes);
		for (int i = 0; i < phones.length; i++)
		{
			if (label.equalsIgnoreCase(phones[i]))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Rebuilds the email rows the same way populatePhones does: a sorted copy of the list shares
	 * its Email objects with the request.
	 */
	private void populateEmails(EditProfileRequest request)
	{
		mLinearLayoutEmail.removeAllViews();
		// The copy keeps request.email's order unchanged, while edits made through its objects
		// still reach the request.
		final ArrayList<LoginResponse.Email> emails = new ArrayList<>(request.email);
		Collections.sort(emails, emailComparator);
		for (int i = 0; i < emails.size(); i++)
		{
			final LoginResponse.Email email = emails.get(i);
			View itemView = LayoutInflater.from(this).inflate(R.layout.layout_list_item_edit_profile_email, null);
			RobotoEditText editText = (RobotoEditText) itemView.findViewById(R.id.et_list_item_edit_profile_content);
			editText.setText(email.getMoreValue());
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					email.setMoreValue(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			AppCompatSpinner spinner = (AppCompatSpinner) itemView.findViewById(R.id.sp_list_item_edit_profile_type);
			spinner.setSelection(getEmailTypeIndex(email.getLabel()));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					email.setLabel(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			AppCompatImageView deleteButton = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_edit_profile_delete);
			deleteButton.setVisibility((email.getIsDefault().equals("1")) ? View.GONE : View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showChoiceDialog(R.string.phone_number, R.string.delete_contact_number, R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (!email.getMoreId().equals("")) {
								request.deleteValue.add(email.getMoreId());
							}
							request.getEmail().remove(email);
							emails.remove(email);
							populateEmails(request);
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {}
					});
				}
			});

			final int index = i;
			AppCompatImageView defaultButton = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_edit_profile_default);
			defaultButton.setVisibility((email.getIsDefault().equals("1")) ? View.GONE : View.VISIBLE);

			// For social logins the default email cannot be edited; every other row stays
			// editable.
			if (email.getIsDefault().equals("1") && PrefsManager.getInstance(this).getBoolean("login_type_social")) {
				editText.setEnabled(false);
			} else {
				editText.setEnabled(true);
			}

			// The make-default button is hidden for social logins and for the current default, so
			// only non-default rows of a non-social login can take over as default.
			defaultButton.setVisibility((PrefsManager.getInstance(this).getBoolean("login_type_social")) ? View.GONE : View.VISIBLE);
			if(email.getIsDefault().equals("1")) {
				defaultButton.setVisibility(View.GONE);
			}

			// Same default switch as for phones: the tagged index gets "1", the others "0", on the
			// request's own Email objects.
			defaultButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					for (int j = 0; j < emails.size(); j++) {
						emails.get(j).setIsDefault((j == (int) view.getTag()) ? "1" : "0");
						populateEmails(request);
					}
				}
			});
			defaultButton.setTag(index);
			AppCompatImageView isDefaultButton = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_edit_profile_is_default);
			isDefaultButton.setVisibility((email.getIsDefault().equals("1")) ? View.VISIBLE : View.GONE);
			mLinearLayoutEmail.addView(itemView);
		}
	}

	/**
	 * Same matching as getPhoneTypeIndex, but against the platform email type names.
	 */
	private int getEmailTypeIndex(String label)
	{
		String[] emails = getResources().getStringArray(android.R.array.emailAddressTypes);
		for (int i = 0; i < emails.length; i++)
		{
			if (label.equalsIgnoreCase(emails[i]))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Rebuilds address rows from request.address in stored order, without sorting; each text
	 * watcher writes into the row's Address object.
	 */
	private void populateAddresses(EditProfileRequest request)
	{
		mLinearLayoutAddress.removeAllViews();
		for (int i = 0; i < request.address.size(); i++)
		{
			final LoginResponse.Address address = request.address.get(i);
			View itemView = LayoutInflater.from(this).inflate(R.layout.layout_list_item_edit_profile_address,
					null);
			final RobotoEditText streetET1 = (RobotoEditText) itemView.findViewById(R.id.et_list_item_edit_profile_street_1);
			streetET1.setText(address.getStreetOne());
			streetET1.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					address.setStreetOne(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			final RobotoEditText streetET2 = (RobotoEditText) itemView.findViewById(R.id.et_list_item_edit_profile_street_2);
			streetET2.setText(address.getStreetTwo());
			streetET2.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					address.setStreetTwo(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			RobotoEditText cityET = (RobotoEditText) itemView.findViewById(R.id.et_list_item_edit_profile_city);
			cityET.setText(address.getCity());
			cityET.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					address.setCity(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			RobotoEditText pinCodeET = (RobotoEditText) itemView.findViewById(R.id.et_list_item_edit_profile_pin_code);
			// Uses the network country: a calling code of "+1", which is also the fallback, shows
			// the zip code hint; any other code shows the pin code hint.
			if (getCountryCallingCode().equals("+1")) {
				pinCodeET.setHint(getString(R.string.hint_zip_code));
			} else {
				pinCodeET.setHint(getString(R.string.hint_pin_code));
			}
			pinCodeET.setText(address.getPincode());
			pinCodeET.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					address.setPincode(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			RobotoEditText stateET = (RobotoEditText) itemView.findViewById(R.id.et_list_item_edit_profile_state);
			stateET.setText(address.getState());
			stateET.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					address.setState(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			RobotoEditText countryET = (RobotoEditText) itemView.findViewById(R.id.et_list_item_edit_profile_country);
			countryET.setText(address.getCountry());
			countryET.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					address.setCountry(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});
			// Unlike phones and emails, an address is deleted on the first tap with no
			// confirmation dialog.
			AppCompatImageView deleteButton = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_edit_profile_delete);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A saved address with an id is queued in deleteValue for removal on the
					// server; a new one is only dropped from the list.
					if (!address.getMoreId().equals("")) {
						request.deleteValue.add(address.getMoreId());
					}
					request.address.remove(address);
					populateAddresses(request);
				}
			});
			AppCompatSpinner spinner = (AppCompatSpinner) itemView.findViewById(R.id.sp_list_item_edit_profile_type);
			spinner.setSelection(getAddressTypeIndex(address.getLabel()));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					address.setLabel(adapterView.getItemAtPosition(position).toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			mLinearLayoutAddress.addView(itemView);
		}
	}

	/**
	 * Same lookup as the other type indexes, against the platform postal address types.
	 */
	private int getAddressTypeIndex(String label)
	{
		String[] addresses = getResources().getStringArray(android.R.array.postalAddressTypes);
		for (int i = 0; i < addresses.length; i++)
		{
			if (label.equalsIgnoreCase(addresses[i]))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Puts the default entry first and entries with an empty value last, then sorts the rest by
	 * value ignoring case: "555" (default), "222", "888" and "" keep that order.
	 */
	Comparator<LoginResponse.Phone> phoneComparator = new Comparator<LoginResponse.Phone>() {
		@Override
		public int compare(LoginResponse.Phone phone1, LoginResponse.Phone phone2) {

			if (phone1.getIsDefault().equals("1")) {
				return -1;
			} else if (phone2.getIsDefault().equals("1")) {
				return 1;
			} else if (TextUtils.isEmpty(phone1.getMoreValue())) {
				return 1;
			} else if (TextUtils.isEmpty(phone2.getMoreValue())) {
				return -1;
			}
			return phone1.getMoreValue().compareToIgnoreCase(phone2.getMoreValue());
		}
	};

	/**
	 * Same ordering as phoneComparator, applied to email entries.
	 */
	Comparator<LoginResponse.Email> emailComparator = new Comparator<LoginResponse.Email>() {
		@Override
		public int compare(LoginResponse.Email phone1, LoginResponse.Email phone2) {

			if (phone1.getIsDefault().equals("1")) {
				return -1;
			} else if (phone2.getIsDefault().equals("1")) {
				return 1;
			} else if (TextUtils.isEmpty(phone1.getMoreValue())) {
				return 1;
			} else if (TextUtils.isEmpty(phone2.getMoreValue())) {
				return -1;
			}
			return phone1.getMoreValue().compareToIgnoreCase(phone2.getMoreValue());
		}
	};

	/**
	 * Adds an empty phone row that starts with the network country's calling code and the label
	 * "Mobile".
	 */
	@OnClick(R.id.btn_edit_profile_add_new_number)
	void onAddNewNumberClick()
	{
		LoginResponse.Phone item = new LoginResponse.Phone();
		item.setCountryCode(getCountryCallingCode());
		profile.phone.add(item);
		// The label is set after the add; this is fine because the list holds the same object.
		item.setLabel("Mobile");
		populatePhones(profile);
	}

	/**
	 * Returns the dial code whose country code equals the upper-cased network country ISO, or "+1"
	 * when no country matches.
	 */
	private String getCountryCallingCode() {
		TelephonyManager telephonyManager =
				((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		String countryCode = "+1";
		// The ISO comes from the network, not the SIM, and is upper-cased because the list's codes
		// are compared with equals.
		String countryISO = telephonyManager.getNetworkCountryIso().toUpperCase();
		List<Countries.Country> countryList = CountryCodeHelper.getCountryCodes(this);
		for (Countries.Country country : countryList){
			if (country.getCode().equals(countryISO)){
				countryCode = country.getDialCode();
				break;
			}
		}
		return countryCode;
	}

	/**
	 * Adds a blank email entry and re-renders so the user can fill it in.
	 */
	@OnClick(R.id.btn_edit_profile_add_new_email)
	void onAddNewEmailClick()
	{
		profile.email.add(new LoginResponse.Email());
		populateEmails(profile);
	}

	/**
	 * Adds a blank address; isAddressListValid rejects it until all six fields are filled.
	 */
	@OnClick(R.id.btn_edit_profile_add_new_address)
	void onAddNewAddressClick()
	{
		profile.address.add(new LoginResponse.Address());
		populateAddresses(profile);
	}

	/**
	 * Up cancels the screen. Done validates in order: names, phones, emails, addresses, then phone
	 * verification, and submits only when every check passes and the device is online.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finishWithResultCancel();
			return super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.menu_item_done)
		{
			// The first failing check shows a message and returns false without submitting; the
			// list checks also show their own messages before returning.
			logResponse(TAG, profile.toString());
			if (ValidationUtils.isEmpty(profile.firstName))
			{
				showMessageRes(R.string.validation_please_fill_all_the_field);
				return false;
			}
			if (ValidationUtils.isEmpty(profile.lastName))
			{
				showMessageRes(R.string.validation_please_fill_all_the_field);
				return false;
			}
			if (!isPhoneListValid(profile))
			{
				showMessageRes(R.string.validation_please_enter_valid_contact_number);
				return false;
			}
			if (!isEmailListValid(profile))
			{
				showMessageRes(R.string.validation_please_enter_valid_email);
				return false;
			}
			// An invalid address returns false without a message here.
			if (!isAddressListValid(profile))
			{
				return false;
			}

			// Changed numbers block the submit until the OTP flow refreshes the snapshot.
			if (isPhoneListChanged()) {
				showMessageText("Please verify your contact number");
				return false;
			}

			if (NetworkUtils.isNetworkAvailable(this))
			{
				submitProfile(profile);
			} else
			{
				showSnackbar(R.string.default_no_internet_connection_message);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the profile as JSON together with the optional image in one multipart call.
	 */
	private void submitProfile(EditProfileRequest request)
	{
		showProgress();
		EditProfileService service = ApiServices.createEditProfileService();
		// The whole request, including deleteValue and every edited entry, is serialized to JSON
		// and sent as a form-data body.
		String params = new Gson().toJson(request);
		RequestBody receiverData = RequestBody
				.create(MediaType.parse("multipart/form-data"), params);
		// When no photo was picked the image part stays null and only the JSON part is sent.
		MultipartBody.Part imagePart = null;
		if (photoFile != null) {
			RequestBody imagePhoto = RequestBody.create(MediaType.parse("image/*"), photoFile);
			imagePart = MultipartBody.Part.createFormData("multipartImage", photoFile.getName(), imagePhoto);
		}

		service.editProfileWithImage(imagePart, receiverData).enqueue(new retrofit2.Callback<JsonObject>()
		{
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				hideProgress();
				if (response.isSuccessful())
				{
					logResponse(TAG, response.body().toString());
					JsonObject status = response.body();
					// On status "1" the saved login is updated, a ViaCodeGenerationService run is
					// started with the "GenerateViaCode" action, and the screen closes; any other
					// status shows the server message.
					if (status.get("status").getAsString().equals("1"))
					{
						LoginDataResponse user = new Gson()
								.fromJson(response.body().toString(), LoginDataResponse.class);
						saveUpdatedLogin(user);
						ViaCodeGenerationService.startAction(EditProfileActivity.this,
								"GenerateViaCode",
								null);
						finish();
					} else
					{
						showMessageFromBody(response);
					}
				} else
				{
					handleErrorResponse(response);
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t)
			{
				hideProgress();
				showSnackbar(R.string.default_no_internet_connection_message);
			}
		});
	}

	/**
	 * Replaces only the data part of the stored login JSON with the server's updated profile and
	 * writes it back, so the next screen that reads "LoginResponse" sees the edits.
	 */
	private void saveUpdatedLogin(LoginDataResponse loginResponse)
	{
		LoginResponse user = new Gson()
				.fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);
		user.setData(loginResponse.getData());

		PrefsManager.getInstance(this).putString("LoginResponse", new Gson().toJson(user));
	}

	/**
	 * An address is valid only when all six fields are non-empty; the first incomplete address
	 * makes the whole list invalid. An empty list is valid.
	 */
	private boolean isAddressListValid(EditProfileRequest profile)
	{
		for (int i = 0; i < profile.address.size(); i++)
		{
			LoginResponse.Address address = profile.address.get(i);
			if (ValidationUtils.isEmpty(address.getStreetOne()))
			{
				return false;
			}
			if (ValidationUtils.isEmpty(address.getStreetTwo()))
			{
				return false;
			}
			if (ValidationUtils.isEmpty(address.getCity()))
			{
				return false;
			}
			if (ValidationUtils.isEmpty(address.getPincode()))
			{
				return false;
			}
			if (ValidationUtils.isEmpty(address.getState()))
			{
				return false;
			}
			if (ValidationUtils.isEmpty(address.getCountry()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Each email must be non-empty and pass ValidationUtils.isValidEmail; the first failure shows
	 * a message and stops the check.
	 */
	private boolean isEmailListValid(EditProfileRequest profile)
	{
		for (int i = 0; i < profile.email.size(); i++)
		{
			LoginResponse.Email email = profile.email.get(i);
			if (ValidationUtils.isEmpty(email.getMoreValue()))
			{
				showMessageRes(R.string.validation_edit_please_enter_valid_email);
				return false;
			} else if (!ValidationUtils.isValidEmail(email.getMoreValue()))
			{
				showMessageRes(R.string.validation_edit_please_enter_valid_email);
				return false;
			}
		}
		return true;
	}

	/**
	 * Only checks that every number is non-empty; the format is not checked here.
	 */
	private boolean isPhoneListValid(EditProfileRequest profile)
	{
		for (int i = 0; i < profile.phone.size(); i++)
		{
			LoginResponse.Phone phone = profile.phone.get(i);
			if (ValidationUtils.isEmpty(phone.getMoreValue()))
			{
				showMessageRes(R.string.validation_please_enter_phone);
				return false;
			}
		}
		return true;
	}

	/**
	 * With an empty stored code the field is filled from the network country; if no country
	 * matches, the field keeps its existing text.
	 */
	private void setCountryCodeText(RobotoEditText editTextCountryCode, String countryCode) {
		if (countryCode.equals("")) {
			TelephonyManager telephonyManager =
					((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
			String countryISO = telephonyManager.getNetworkCountryIso().toUpperCase();
			List<Countries.Country> countryList = CountryCodeHelper.getCountryCodes(this);
			for (Countries.Country country : countryList){
				if (country.getCode().equals(countryISO)){
					editTextCountryCode.setText(country.getDialCode());
					break;
				}
			}
		} else {
			editTextCountryCode.setText(countryCode);
		}
	}

	/**
	 * Tapping the profile picture starts the permission check that leads to the camera-or-gallery
	 * choice.
	 */
	@OnClick(R.id.iv_edit_profile)
	public void OnClickUserImage() {
		checkImagePermissions();
	}

	/**
	 * Asks for all three permissions at once with request code 111; once granted,
	 * onPermissionsGranted reopens the source dialog.
	 */
	private void checkImagePermissions() {
		String[] perms = new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA
		};
		if (EasyPermissions.hasPermissions(this, perms)) {
			showImageSourceDialog();
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.camera_or_gallery_rationale),
					111, perms);
		}
	}

	/**
	 * Storage-only check before the gallery; a missing grant also uses code 111, so after
	 * granting, the source dialog is shown again instead of the gallery.
	 */
	private void checkGalleryPermissions() {
		String[] perms = new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		if (EasyPermissions.hasPermissions(this, perms)) {
			openGallery();
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.camera_or_gallery_rationale),
					111, perms);
		}
	}

	/**
	 * Camera-only check before capture; it also uses code 111 and so returns to the source dialog
	 * after a grant.
	 */
	private void checkCameraPermission() {
		String[] perms = new String[]{
				Manifest.permission.CAMERA
		};
		if (EasyPermissions.hasPermissions(this, perms)) {
			openCamera();
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.camera_or_gallery_rationale),
					111, perms);
		}
	}

	/**
	 * Item 0 is the camera and any other item is the gallery; each goes through its own permission
	 * check.
	 */
	private void showImageSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_edit_group_take_photo_from);
		CharSequence[] items = new CharSequence[]{getString(R.string.add_edit_group_camera),
				getString(R.string.add_edit_group_gallery)};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0) {
					checkCameraPermission();
				} else {
					checkGalleryPermissions();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Picks a local image with request code 113; if no app can handle the intent, nothing happens.
	 */
	private void openGallery() {
		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);
		// Asks only for images stored on the device, not remote ones.
		pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pickIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (pickIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), 113);
		}
	}

	/**
	 * Creates a uniquely named JPEG in the app's external pictures folder and stores it in
	 * photoFile, where the camera will write and cropImage will read.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		photoFile = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		return photoFile;
	}

	/**
	 * Starts capture with request code 112 and hands the camera a FileProvider URI to photoFile,
	 * so the full image lands in that file and not in the result intent.
	 */
	private void openCamera() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// This local variable shares the field's name; createImageFile has already set the
			// field to the same file.
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The authority must match the FileProvider declared for this package, which is
				// the package name plus ".fileprovider".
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
	 * Passes the system result to EasyPermissions, which calls onPermissionsGranted or
	 * onPermissionsDenied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Code 124 replays an image result saved by runWithImagePermissions if one is pending; any
	 * other granted code reopens the image source dialog.
	 */
	@Override
	public void onPermissionsGranted(int i, List<String> list) {
		if (i == 124) {
			if (pendingData != null) {
				handleImageResult(pendingRequestCode, pendingResultCode, pendingData);
			}
		} else {
			showImageSourceDialog();
		}
	}

	/**
	 * Only when a permission was permanently denied does it offer a settings dialog (code 121); an
	 * ordinary denial does nothing.
	 */
	@Override
	public void onPermissionsDenied(int i, List<String> list) {
		if (EasyPermissions.somePermissionPermanentlyDenied(EditProfileActivity.this, list)) {
			new AppSettingsDialog.Builder(EditProfileActivity.this, getString(R.string.permission_rationale_storage))
					.setTitle(getString(R.string.title_settings_dialog))
					.setPositiveButton(getString(R.string.setting))
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setRequestCode(121)
					.build()
					.show();
		}
	}

	/**
	 * The result is handled at once when all three permissions are held; otherwise it is saved in
	 * the pending fields and permissions are requested with code 124.
	 */
	private void runWithImagePermissions(int requestCode, int resultCode, Intent data) {
		String[] perms = new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA
		};
		if (EasyPermissions.hasPermissions(this, perms)) {
			handleImageResult(requestCode, resultCode, data);
		} else {
			pendingRequestCode = requestCode;
			pendingResultCode = resultCode;
			pendingData = data;
			EasyPermissions.requestPermissions(this, getString(R.string.camera_or_gallery_rationale), 124, perms);
		}
	}

	/**
	 * Only OK results from the camera (112), gallery (113) or crop (128) go on to handling;
	 * cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 112 || requestCode == 113 || requestCode == 128) && resultCode == RESULT_OK) {
			runWithImagePermissions(requestCode, resultCode, data);
		}
	}


	/**
	 * Gallery and camera results are first turned into photoFile and sent to the crop step; the
	 * crop result (128) is what shows the new picture and fills the file that will be uploaded.
	 */
	private void handleImageResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 113 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			photoFile = FileUtils.getFileFromUri(EditProfileActivity.this, uri);
			cropImage();

		} else if (requestCode == 112 /*camera*/ && resultCode == RESULT_OK) {
			cropImage();
		} else if (requestCode == 128 && resultCode == RESULT_OK) {
			// A crop result holds either a bitmap in the "data" extra or a content URI; the bitmap
			// is shown and written over photoFile, and the URI is resolved to a file instead.
			if (data != null) {
				if (data.hasExtra("data")) {
					Bitmap photo = data.getExtras().getParcelable("data");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Compressed at quality 100 into memory, then recycled, because only the bytes
					// are used afterwards.
					photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					photo.recycle();
					byte[] dataBytes = bytes.toByteArray();
					Glide.with(this)
							.load(dataBytes)
							.transform(new CircleCropTransformation(this))
							.into(mAppCompatImageView);

					try {
						// Writes the cropped JPEG over the file picked or captured earlier, so
						// submitProfile uploads the cropped image.
						OutputStream fileOutputStream = new FileOutputStream(photoFile);
						fileOutputStream.write(dataBytes);
						fileOutputStream.close();
						bytes.close();
					} catch (IOException e) {
						e.printStackTrace();
					}


				} else if (data.getData() != null) {
					Uri imagePath = data.getData();
					photoFile = FileUtils.getFileFromUri(EditProfileActivity.this, imagePath);
					Glide.with(this)
							.load(photoFile)
							.transform(new CircleCropTransformation(this))
							.into(mAppCompatImageView);
				}

			}
		}

		// Setting pendingData to null stops onPermissionsGranted from replaying this result again.
		pendingResultCode = 0;
		pendingResultCode = 0;
		pendingData = null;
	}

	/**
	 * Sends photoFile to the system crop action with request code 128; with no photoFile, or no
	 * app that handles the action, nothing happens.
	 */
	private void cropImage() {
		if (photoFile != null) {
			Uri photoURI;
			// From Android N on, file URIs cannot be shared between apps, so a FileProvider
			// content URI is used; older versions use a plain file URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				photoURI = FileProvider.getUriForFile(EditProfileActivity.this,
						getPackageName() + ".fileprovider",
						photoFile);
			} else {
				photoURI = Uri.fromFile(photoFile);
			}
			// Asks for a 1:1 crop with the result returned as data, which handleImageResult reads
			// from the "data" extra.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(photoURI, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("return-data", true);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, 128);
			}
		}
	}
}
