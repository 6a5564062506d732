/*
 * Fetches one user's details from the server and then shows a bottom sheet of actions for that
 * user: Accept, Custom, Add to group and Cancel. onCreate reads the user id from the arguments,
 * and onViewCreated starts the search when the id is non-empty and the network is up. The JSON
 * reply is parsed into one of two response models, chosen by its is_sender flag, and kept in a
 * field. showActions then builds buttons that carry TabData tags. onClick dispatches on the
 * TabData type. Accept calls the accept endpoint and starts the contact service. Custom and Add to
 * group open activities that receive both detail fields as JSON. The OnCompleteListener is
 * notified on Cancel, Custom, Add to group and a successful Accept.
 */
package com.pelvevan.android.bottomsheetdialogfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.ChooseGroupActivity;
import com.pelvevan.android.activity.CustomActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.GroupPermissionRequest;
import com.pelvevan.android.api.requestmodel.SearchUserDetailRequest;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithDetailsResponse;
import com.pelvevan.android.api.responsemodel.SearchUserDetailsWithoutDetailsResponse;
import com.pelvevan.android.base.BaseBottomSheetFragment;
import com.pelvevan.android.customview.RobotoButton;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.model.TabData;
import com.pelvevan.android.service.InsertUpdateContactService;
import com.pelvevan.android.util.DimensionUtils;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeBottomSheetDialogFragment extends BaseBottomSheetFragment implements View.OnClickListener {
    @BindView(R.id.tv_fragment_home_title)
    RobotoTextView mRobotoTextViewTitle;
    @BindView(R.id.ll_bottomsheet_dialog_fragment)
    LinearLayout mLinearLayout;
    /**
     * Set only through setListener. While it is null, each path that would notify it just skips
     * the call.
     */
    private OnCompleteListener listener;
    /**
     * Read from the arguments under "UserId". When it is null or empty, no search is made and the
     * sheet stays empty.
     */
    private String userId;
    /**
     * At most one of these two fields is filled per search, chosen by is_sender. chooseGroup,
     * openCustom and saveContacts read both and act on whichever is non-null.
     */
    private SearchUserDetailsWithDetailsResponse userDetailsWithDetails;
    private SearchUserDetailsWithoutDetailsResponse userDetailsWithoutDetails;

    public static HomeBottomSheetDialogFragment newInstance(String userId) {
        Bundle bundle = new Bundle();
        bundle.putString("UserId", userId);

        HomeBottomSheetDialogFragment fragment = new HomeBottomSheetDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottomsheet_dialog_fragment_home;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString("UserId");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title stays hidden until showActions runs, so an offline, failed or rejected search
        // leaves only an empty sheet.
        mRobotoTextViewTitle.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(userId)) {
            requestUserDetails(userId);
        }
    }

    private void requestUserDetails(String userId) {
        // When offline, only a message is shown and no request is sent. Nothing retries later.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            searchUser(userId);
        } else {
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    private void searchUser(String userId) {
        showLoading();
        // Only the second and third arguments carry values: the searched id and the signed-in
        // user's id from getUserId. The other two are empty strings.
        Call<JsonObject> call = ApiServices.createSearchUserDetailsService()
                .searchUserDetails(new SearchUserDetailRequest("", userId, getUserId(), ""));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideLoading();
                if (response.isSuccessful()) {
                    // A status of "1" means the search found the user. Any other status goes to
                    // handleResponse, and no buttons are built.
                    if (response.body().get("status").getAsString().equals("1")) {
                        // The response carries full details only when the searched user is not the sender
                        if (response.body().getAsJsonObject("data").get("is_sender").getAsString().equals("0")) {
                            // An is_sender of "0" selects the without-details model. Any other
                            // value, such as "1", selects the with-details model. Either way, the
                            // whole body is re-serialized to a string and parsed again by Gson.
                            bindUserDetails(new Gson().fromJson(response.body().toString(), SearchUserDetailsWithoutDetailsResponse.class));
                        } else {
                            bindUserDetails(new Gson().fromJson(response.body().toString(), SearchUserDetailsWithDetailsResponse.class));
                        }
                    } else {
                        handleResponse(response);
                    }
                } else {
                    handleError(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure only hides the progress indicator. No message is shown and
                // the sheet stays empty.
                hideLoading();
            }
        });
    }

    private void bindUserDetails(Object data) {
        // A reply that arrives when the sheet is not visible is dropped. Neither detail field is
        // set and the views are not touched.
        if (isVisible()) {
            if (data instanceof SearchUserDetailsWithDetailsResponse) {
                userDetailsWithDetails = (SearchUserDetailsWithDetailsResponse) data;
                showActions(userDetailsWithDetails.getData().getRequestType(), userDetailsWithDetails.getData().getUserId(),
                        userDetailsWithDetails.getData().getGroupId(), userDetailsWithDetails.getData().getGroupPermission());
            } else {
                userDetailsWithoutDetails = (SearchUserDetailsWithoutDetailsResponse) data;
                // The without-details model supplies no group id or tags, so an empty id and an
                // empty list are passed. Custom and Add to group then receive those empty values.
                showActions(userDetailsWithoutDetails.getData().getRequestType(), userDetailsWithoutDetails.getData().getUserId(), "", new ArrayList<>());
            }
        }
    }

    /**
     * The four TabData objects share the same userId, groupId, tags and token. Only the type code,
     * icon and title differ.
     */
    private void showActions(String token, String userId, String groupId, List<String> tags) {
        mRobotoTextViewTitle.setVisibility(View.VISIBLE);
        // Clearing the layout first means a repeated call replaces the buttons instead of adding a
        // second set.
        mLinearLayout.removeAllViews();
        ArrayList<TabData> tabDataList = new ArrayList<>();

        // Action codes: 15 accept, 12 custom, 13 add to group, 16 cancel
        tabDataList.add(new TabData(15,
                R.drawable.ic_accept,
                "Accept",
                userId, groupId, tags, token));

        tabDataList.add(new TabData(12,
                R.drawable.ic_custom,
                "Custom",
                userId, groupId, tags, token));

        tabDataList.add(new TabData(13,
                R.drawable.ic_add_to_group,
                "Add to group",
                userId, groupId, tags, token));

        // The three action buttons are added in list order. The Cancel button is added last, so it
        // sits at the bottom.
        for (TabData tabData : tabDataList) {
            RobotoButton button = createTabButton(tabData);
            mLinearLayout.addView(button);
        }
        // Built by a separate method because it uses the cancel colour and also gets a bottom
        // margin.
        RobotoButton button = createCancelButton(new TabData(16,
                R.drawable.ic_add_to_group,
                "Cancel",
                userId, groupId, tags, token));
        mLinearLayout.addView(button);
    }

    private RobotoButton createTabButton(TabData tabData) {
        // Full width with a 16 dp top margin, converted to pixels by DimensionUtils. The margin
        // separates each button from the view above it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0,
                DimensionUtils.dpToPx(getContext(), 16),
                0,
                0);

        RobotoButton button = new RobotoButton(getActivity());

        button.setBackgroundColor(ContextCompat.getColor(getContext(),
                R.color.bottom_sheet_dialog_fragment_normal_button));

        button.setTextColor(ContextCompat.getColor(getContext(),
                R.color.background));

        button.setText(tabData.getTitle());

        // The tag is the only link from a clicked button back to its action. onClick reads the
        // type and ids from it.
        button.setTag(tabData);

        button.setOnClickListener(this);

        button.setLayoutParams(layoutParams);

        return button;
    }

    private RobotoButton createCancelButton(TabData tabData) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Unlike the action buttons, this one has 16 dp at the bottom as well, which spaces it
        // from the sheet's lower edge.
        layoutParams.setMargins(0,
                DimensionUtils.dpToPx(getContext(), 16),
                0,
                DimensionUtils.dpToPx(getContext(), 16));

        RobotoButton button = new RobotoButton(getActivity());

        button.setBackgroundColor(ContextCompat.getColor(getContext(),
                R.color.bottom_sheet_dialog_fragment_cancel_button));

        button.setTextColor(ContextCompat.getColor(getContext(),
                R.color.background));

        button.setText(tabData.getTitle());

        button.setTag(tabData);

        // All four buttons share the fragment as their click listener, so every tap goes through
        // onClick.
        button.setOnClickListener(this);

        button.setLayoutParams(layoutParams);

        return button;
    }

    @Override
    public void onClick(View v) {
        // When offline, every button, Cancel included, only shows the message and leaves the sheet
        // open.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            // In this class the fragment is registered only on buttons built by createTabButton
            // and createCancelButton, and every one of those carries a TabData tag.
            TabData tabData = (TabData) v.getTag();

            int action = tabData.getType();
            // For example, tapping "Add to group" has type 13 and calls chooseGroup. A type
            // without a case does nothing.
            switch (action) {
                case 15:
                    acceptRequest(tabData);
                    break;

                case 13:
                    chooseGroup(tabData);
                    break;

                case 16:
                    // Dismissal happens before the listener is notified, the same order used in
                    // chooseGroup and openCustom.
                    dismiss();
                    if (listener != null) {
                        listener.onComplete();
                    }
                    break;

                case 12:
                    openCustom(tabData);
                    break;
            }
        } else {
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    private void chooseGroup(TabData tabData) {
        // Both detail fields are passed as JSON whether or not the search filled them. The
        // unfilled one is serialized from null.
        Intent intent = ChooseGroupActivity.createIntent(getActivity(),
                tabData.getGroupId(),
                tabData.getUserId(),
                tabData.getStatus(),
                new Gson().toJson(userDetailsWithoutDetails, SearchUserDetailsWithoutDetailsResponse.class),
                new Gson().toJson(userDetailsWithDetails, SearchUserDetailsWithDetailsResponse.class));
        // The activity is started before the sheet dismisses itself and reports completion.
        startActivityWith(intent);
        dismiss();
        if (listener != null) {
            listener.onComplete();
        }
    }

    private void openCustom(TabData tabData) {
        // Passes the tags from TabData, so after a without-details search the tag list is empty.
        Intent intent = CustomActivity.newIntent(getActivity(),
                tabData.getTags(),
                tabData.getUserId(),
                tabData.getStatus(),
                new Gson().toJson(userDetailsWithoutDetails, SearchUserDetailsWithoutDetailsResponse.class),
                new Gson().toJson(userDetailsWithDetails, SearchUserDetailsWithDetailsResponse.class));
        startActivityWith(intent);
        dismiss();
        if (listener != null) {
            listener.onComplete();
        }
    }

    private void acceptRequest(TabData tabData) {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showMessage(R.string.default_no_internet_connection_message);
            return;
        }
        // The signed-in user's login reply is stored as JSON under "LoginResponse". If nothing is
        // stored, fromJson returns null and the method exits quietly, with no request and no
        // message.
        String json = PrefsManager.getInstance(getContext()).getString("LoginResponse");
        LoginResponse loginResponse = new Gson().fromJson(json, LoginResponse.class);

        if (loginResponse == null || loginResponse.getData() == null) {
            return;
        }

        // The accepted user goes into the signed-in user's default group, not into the group from
        // TabData.
        String groupId = loginResponse.getData().getDefaultGroupId();

        showLoading();
        // The arguments are the current user's id, a null second argument, the accepted user's id
        // from the tag, and the default group id.
        GroupPermissionRequest request = new GroupPermissionRequest(getUserId(), null, tabData.getUserId(), groupId);
        Call<JsonObject> call = ApiServices.createAcceptFriendRequestService().acceptFriendRequest(request);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideLoading();
                if (response.isSuccessful()) {
                    // On status "1" the server's message is shown, and saveContacts stores the
                    // contact and dismisses the sheet. Only then is the listener notified.
                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse response1 = new Gson().fromJson(response.body().toString(), StatusMessageResponse.class);
                        showError(response1.getMessage());
                        saveContacts();

                        if (listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        // A non-"1" status leaves the sheet open, and the listener is not called.
                        handleResponse(response);
                    }
                } else {
                    handleError(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure only hides the progress indicator. The sheet stays open and
                // the listener is not called.
                hideLoading();
            }
        });
    }

    private void saveContacts() {

        // The with-details reply supplies phones, emails and addresses, each copied into a new
        // ArrayList for the service call.
        if (userDetailsWithDetails != null) {
            InsertUpdateContactService.startInsertUpdate(getContext(),
                    userDetailsWithDetails.getData().getProfileImage(),
                    userDetailsWithDetails.getData().getFirstName(),
                    userDetailsWithDetails.getData().getLastName(),
                    userDetailsWithDetails.getData().getUsername(),
                    new ArrayList<>(userDetailsWithDetails.getData().getPhones()),
                    new ArrayList<>(userDetailsWithDetails.getData().getEmails()),
                    new ArrayList<>(userDetailsWithDetails.getData().getAddresses()));
        }

        // The without-details reply has no contact lists, so empty lists are passed. Only the
        // profile image and the names are saved.
        if (userDetailsWithoutDetails != null) {
            InsertUpdateContactService.startInsertUpdate(getContext(),
                    userDetailsWithoutDetails.getData().getProfileImage(),
                    userDetailsWithoutDetails.getData().getFirstName(),
                    userDetailsWithoutDetails.getData().getLastName(),
                    userDetailsWithoutDetails.getData().getUsername(),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new ArrayList<>());
        }
        // Dismisses even when neither field is set, in which case no service call is made.
        dismiss();
    }

    /**
     * Called once per finished action, after the sheet has been asked to dismiss.
     */
    public interface OnCompleteListener {
        void onComplete();
    }
}
