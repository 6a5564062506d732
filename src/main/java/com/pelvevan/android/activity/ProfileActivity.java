/*
 * Shows the signed-in user's profile: name, avatar, a job and company line, and rows of phones,
 * emails and addresses, each of which opens a dialer, SMS, mail or map app when tapped. onResume
 * first draws from the "LoginResponse" JSON kept in PrefsManager, then fetches fresh details when
 * the network is up. A successful reply is copied onto that stored object, written back to prefs
 * and drawn again. Every draw reads prefs, so prefs are the shared state between the fetch and the
 * views. onStop clears the avatar load and cancels the pending fetch.
 */
package com.pelvevan.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.UserIdRequest;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse.Address;
import com.pelvevan.android.api.responsemodel.LoginResponse.Email;
import com.pelvevan.android.api.responsemodel.LoginResponse.Phone;
import com.pelvevan.android.api.responsemodel.UserDetailsResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends BaseToolBarActivity implements View.OnClickListener {

	private static final String TAG = ProfileActivity.class.getSimpleName();

	@BindView(R.id.tv_profile_full_name)
	RobotoTextView mRobotoTextViewFullName;
	@BindView(R.id.tv_search_user_company_job_title)
	RobotoTextView mRobotoTextViewCompanyJobTitle;
	@BindView(R.id.iv_profile)
	AppCompatImageView mAppCompatImageView;
	@BindView(R.id.ll_profile_details)
	LinearLayout mLinearLayout;

	/**
	 * Kept so onStop can cancel an in-flight request; it is replaced on every onResume.
	 */
	private Call<JsonObject> profileCall;

	/**
	 * No extras are put on the intent; this screen reads everything from prefs and
	 * getSignedInUserId().
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, ProfileActivity.class);
		return intent;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_profile;
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Drawing before the fetch shows the cached data at once, even offline; a successful fetch
		// redraws later.
		drawProfile();
		loadProfile(getSignedInUserId());
	}

	/**
	 * Without network nothing is requested and the cached profile stays on screen.
	 */
	private void loadProfile(String nickname) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			requestProfile(nickname);
		}
	}

	/**
	 * The reply is read as raw JSON so "status" can be checked before mapping. Only the string "1"
	 * leads to a merge; any other status, an unsuccessful HTTP code or a failure leaves the screen
	 * as it is.
	 */
	private void requestProfile(String nickname) {
		profileCall = ApiServices.createGetDetailService().getDetail(new UserIdRequest(nickname));
		profileCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response.isSuccessful()) {
					if (response.body().get("status").getAsString().equals("1")) {
						// The JsonObject is turned into a string and parsed again into the typed
						// model.
						UserDetailsResponse userDetailsResponse = new Gson().fromJson(response.body().toString(), UserDetailsResponse.class);
						mergeProfile(userDetailsResponse);
					}
				}
			}

			// A call cancelled in onStop also lands here, so there is nothing to undo.
			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {

			}
		});
	}

	/**
	 * Loads the stored login object and overwrites only the listed profile fields with the
	 * server's values, so any other LoginResponse field keeps what was stored. It expects a stored
	 * "LoginResponse", because response and its data are used directly.
	 */
	private void mergeProfile(UserDetailsResponse userDetailsResponse) {
		if (userDetailsResponse != null) {
			String jsonString = PrefsManager.getInstance(this).getString("LoginResponse");
			LoginResponse response = new Gson().fromJson(jsonString, LoginResponse.class);
			LoginResponse.UserProfile data = response.getData();

			data.setUserId(userDetailsResponse.getData().getUserId());
			data.setFirstName(userDetailsResponse.getData().getFirstName());
			data.setLastName(userDetailsResponse.getData().getLastName());
			data.setUsername(userDetailsResponse.getData().getUsername());
			data.setIsAutoUpdateOn(userDetailsResponse.getData().getIsAutoUpdateOn());
			data.setIsNotificationOn(userDetailsResponse.getData().getIsNotificationOn());
			data.setEmails(userDetailsResponse.getData().getEmails());
			data.setPhones(userDetailsResponse.getData().getPhones());
			data.setAddresses(userDetailsResponse.getData().getAddresses());
			data.setRefCode(userDetailsResponse.getData().getRefCode());
			data.setProfileImage(userDetailsResponse.getData().getProfileImage());
			data.setIsVcf(userDetailsResponse.getData().getIsVcf());
			data.setJobTitle(userDetailsResponse.getData().getJobTitle());
			data.setCompany(userDetailsResponse.getData().getCompany());

			// Saved before drawing because drawProfile reads from prefs, not from this in-memory
			// object.
			PrefsManager.getInstance(this).putString("LoginResponse", new Gson().toJson(response));
			drawProfile();
		}
	}

	/**
	 * Redraws the whole screen from prefs; the name and image URL come from base-class helpers.
	 */
	private void drawProfile() {
		mRobotoTextViewFullName.setText(getFullName());
		loadAvatar(getFullName(), getProfileImage());
		// Gson gives null for null input, so the check covers the case where no login JSON is
		// stored.
		LoginResponse response = new Gson().fromJson(PrefsManager.getInstance(this).getString("LoginResponse"), LoginResponse.class);
		if (response != null) {

			// Order matters: populatePhones empties mLinearLayout, then emails and addresses
			// append to it. This clearing also stops rows from doubling on each redraw.
			populatePhones(response);
			populateEmails(response);
			populateAddresses(response);

			if (response.getData() != null) {
				// Example: jobTitle "Designer" and company "Studio" give "Designer at Studio"; an
				// empty jobTitle gives "Studio"; an empty company leaves jobTitle as it is, even
				// if null or empty.
				String jobTitle = response.getData().jobTitle;
				if (!TextUtils.isEmpty(response.getData().company)) {
					jobTitle = TextUtils.isEmpty(jobTitle) ? response.getData().company : jobTitle + " at " + response.getData().company;
				}
				mRobotoTextViewCompanyJobTitle.setText(jobTitle);
			}
		}
	}

	/**
	 * Both branches load through Glide with a circle crop, the same placeholder while loading and
	 * a fallback drawable on error; only the source differs.
	 */
	private void loadAvatar(String name, String imageUrl) {
		if (TextUtils.isEmpty(imageUrl)) {
			// no picture: render the name's letter avatar instead
			byte[] bytes = BitmapUtils.createLetterAvatar(name, ContextCompat.getColor(this, R.color.color_gray), android.graphics.Color.WHITE, BitmapUtils.AvatarSize.LARGE);
			Glide
			    .with(this)
			    .load(bytes)
			    .transform(new BitmapTransformation[] { new CircleCropTransformation(this) })
			    .placeholder(R.drawable.ic_default_image_settings_new)
			    .error(R.drawable.ic_default_image_settings)
			    .into(mAppCompatImageView);
		} else {
			Glide
			    .with(this)
			    .load(imageUrl)
			    .transform(new BitmapTransformation[] { new CircleCropTransformation(this) })
			    .placeholder(R.drawable.ic_default_image_settings_new)
			    .error(R.drawable.ic_default_image_settings)
			    .into(mAppCompatImageView);
		}
	}

	/**
	 * Clears the shared container, then adds one row per phone in sorted order. The list is copied
	 * before sorting so the stored model keeps its order. A row shows code and number with a
	 * space, e.g. "+CC NNN".
	 */
	private void populatePhones(LoginResponse response) {
		mLinearLayout.removeAllViews();
		if (response.getData() != null && response.getData().getPhones() != null) {
			ArrayList<Phone> phones = new ArrayList<>(response.getData().getPhones());
			Collections.sort(phones, phoneComparator);
			for (Phone phone : phones) {
				View listItemView = LayoutInflater.from(this).inflate(R.layout.layout_list_item_label_content, null);
				// The tag carries the Phone to onClick, which picks the action from the tag's
				// type.
				listItemView.setTag(phone);
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_title)).setText(phone.getLabel());
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_content)).setText(phone.getCountryCode() + " " + phone.getMoreValue());
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_content))
				    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone_no, 0);
				listItemView.setOnClickListener(this);
				mLinearLayout.addView(listItemView);
			}
		}
	}

	// default entry first, the rest by value ignoring case
	Comparator<Phone> phoneComparator = new Comparator<Phone>() {
		@Override
		public int compare(Phone c1, Phone c2) {
			// Only isDefault equal to "1" counts as default. Example: two non-default values "b"
			// and "A" sort as "A", "b".
			if (c1.getIsDefault().equals("1")) return -1;
			else if (c2.getIsDefault().equals("1")) return 1;
			else return c1.getMoreValue().compareToIgnoreCase(c2.getMoreValue());
		}
	};

	/**
	 * Adds email rows after the phone rows without clearing, sorted on a copy with
	 * emailComparator.
	 */
	private void populateEmails(LoginResponse response) {
		if (response.getData().getEmails() != null) {
			ArrayList<Email> emailArrayList = new ArrayList<>(response.getData().getEmails());
			Collections.sort(emailArrayList, emailComparator);
			for (Email email : emailArrayList) {
				View listItemView = LayoutInflater.from(this).inflate(R.layout.layout_list_item_label_content, null);
				listItemView.setTag(email);
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_title)).setText(email.getLabel());
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_content)).setText(email.getMoreValue());
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_content))
				    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_username, 0);
				listItemView.setOnClickListener(this);
				mLinearLayout.addView(listItemView);
			}
		}
	}

	// default entry first, the rest by value ignoring case
	Comparator<Email> emailComparator = new Comparator<Email>() {
		@Override
		public int compare(Email c1, Email c2) {
			if (c1.getIsDefault().equals("1")) return -1;
			else if (c2.getIsDefault().equals("1")) return 1;
			else return c1.getMoreValue().compareToIgnoreCase(c2.getMoreValue());
		}
	};

	/**
	 * Address rows keep the server's order and show formatAddress's text.
	 */
	private void populateAddresses(LoginResponse response) {
		if (response.getData().getAddresses() != null) {
			for (Address address : response.getData().getAddresses()) {
				View listItemView = LayoutInflater.from(this).inflate(R.layout.layout_list_item_label_content, null);
				listItemView.setTag(address);
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_title)).setText(address.getLabel());
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_content)).setText(formatAddress(address));
				((RobotoTextView) listItemView.findViewById(R.id.tv_list_item_profile_content))
				    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_address, 0);
				listItemView.setOnClickListener(this);
				mLinearLayout.addView(listItemView);
			}
		}
	}

	/**
	 * Clears the avatar load and cancels the fetch; a cancelled Retrofit call reports through the
	 * empty onFailure. Because onResume starts a new fetch, each visible period gets its own
	 * request.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mAppCompatImageView != null) {
			Glide.clear(mAppCompatImageView);
		}

		if (profileCall != null) {
			profileCall.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Up finishes with a cancel result. The edit item opens the editor; coming back here runs
	 * onResume, which redraws.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finishWithResultCancel();
		} else if (item.getItemId() == R.id.menu_item_edit_profile) {
			launchIntent(EditProfileActivity.createIntent(this));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each row's tag is its Phone, Email or Address; any other tag does nothing in
	 * showContactOptions.
	 */
	@Override
	public void onClick(View v) {
		showContactOptions(v.getTag());
	}

	/**
	 * Joins the non-empty parts with ", " in this order: street one, street two, city, state,
	 * country, pincode. Example: streetOne "A", city "B" and the rest empty or null give "A, B";
	 * all empty gives "".
	 */
	public String formatAddress(Address address) {
		List<String> addressList = new LinkedList<>();
		if (!TextUtils.isEmpty(address.getStreetOne())) {
			addressList.add(address.getStreetOne());
		}

		if (!TextUtils.isEmpty(address.getStreetTwo())) {
			addressList.add(address.getStreetTwo());
		}

		if (!TextUtils.isEmpty(address.getCity())) {
			addressList.add(address.getCity());
		}

		if (!TextUtils.isEmpty(address.getState())) {
			addressList.add(address.getState());
		}

		if (!TextUtils.isEmpty(address.getCountry())) {
			addressList.add(address.getCountry());
		}

		if (!TextUtils.isEmpty(address.getPincode())) {
			addressList.add(address.getPincode());
		}
		return TextUtils.join(", ", addressList);
	}

	/**
	 * A phone opens a two-item dialog where index 0 dials and any other index sends an SMS. An
	 * email goes straight to a mail app and an address to a map.
	 */
	private void showContactOptions(final Object contact) {
		if (contact instanceof Phone) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setItems(new CharSequence[] { "Call", "SMS" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						callPhone((Phone) contact);
					} else {
						sendSms((Phone) contact);
					}
				}
			});
			alertDialog.create().show();
		} else if (contact instanceof Email) {
			sendEmail(new String[] { ((Email) contact).getMoreValue() });
		} else if (contact instanceof Address) {
			openMap((Address) contact);
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call; if no
	 * app resolves the intent, nothing happens.
	 */
	private void callPhone(Phone contact) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + getPhoneNumber(contact)));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	/**
	 * EXTRA_EMAIL takes an array of recipients.
	 */
	public void sendEmail(String[] emails) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:")); // only email apps should handle this
		intent.putExtra(Intent.EXTRA_EMAIL, emails);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	/**
	 * Joins code and number without a space, e.g. "+CC" and "NNN" give "+CCNNN", unlike the row
	 * text.
	 */
	private String getPhoneNumber(Phone contact) {
		return contact.getCountryCode() + contact.getMoreValue();
	}

	private void sendSms(Phone contact) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("smsto:" + getPhoneNumber(contact)));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	private void openMap(Address address) {
		// geo:0,0 with q makes the map search for the encoded address text instead of showing
		// fixed coordinates.
		String uri = "geo:0,0?q=" + Uri.encode(formatAddress(address));
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Restricted to the Google Maps package; without it the user gets a message instead.
		mapIntent.setPackage("com.google.android.apps.maps");
		if (mapIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(mapIntent);
		} else {
			showMessageText(getString(R.string.google_map_application_is_not_available));
		}
	}
}
