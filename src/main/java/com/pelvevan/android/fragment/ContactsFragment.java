/*
 * Presents the user's people in one list with two tabs: tab 0 shows phone-book contacts streamed
 * in batches from ContactStore, and tab 1 shows friends returned by the my-friends API. Either
 * source fills allContacts, which is sorted with contactComparator, copied into a MultiTypeAdapter
 * and interleaved with TextItem letter headers. Search text filters allContacts on an io thread
 * and redraws the adapter. A LocalBroadcastManager receiver, registered in onViewCreated and
 * unregistered when the view or fragment is destroyed, reloads or patches the local list when
 * contacts are synced, inserted, updated or deleted elsewhere. filterContacts, the friend and
 * batch load steps and the bulk broadcast handlers all lock the fragment instance while they touch
 * allContacts.
 */
package com.pelvevan.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.daimajia.swipe.SwipeLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.activity.InviteUserActivity;
import com.pelvevan.android.activity.ProfileActivity;
import com.pelvevan.android.activity.SearchUserDetailsActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.ContactsUpdateRequest;
import com.pelvevan.android.api.requestmodel.UserIdPayload;
import com.pelvevan.android.api.responsemodel.MyFriendsResponse;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.base.MultiTypeAdapter;
import com.pelvevan.android.bottomsheetdialogfragment.DeleteContactBottomSheetDialogFragment;
import com.pelvevan.android.cache.ContactPhotoCache;
import com.pelvevan.android.cache.PersonCache;
import com.pelvevan.android.contact.ContactStore;
import com.pelvevan.android.customview.ProgressView;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.customview.fastscroll.FastScrollRecyclerView;
import com.pelvevan.android.phonebook.ContactLoader;
import com.pelvevan.android.model.ContactInfo;
import com.pelvevan.android.model.TextItem;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Reacts to its own tab changes, search text changes and EasyPermissions results; helpers such as
 * getUserId, showMessage, handleResponse and logResponse are inherited from BaseFragment.
 */
public class ContactsFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, SearchView.OnQueryTextListener, EasyPermissions.PermissionCallbacks {

    /**
     * Holds the class object, not a string: log calls use TAG.getSimpleName(), and logResponse
     * receives the class itself.
     */
    private static final Class TAG = ContactsFragment.class;
    @BindView(R.id.tl_contacts)
    TabLayout mTabLayout;
    @BindView(R.id.sv_contacts)
    SearchView mSearchView;
    @BindView(R.id.rv_contacts)
    FastScrollRecyclerView mRecyclerView;
    @BindView(R.id.progress_view)
    ProgressView mProgressView;

    /**
     * Holds two kinds of rows, ContactUtils.Person items with view type 1 and TextItem headers
     * with view type 2. The comparator, the header walks and the binders tell them apart by
     * getViewType. It is created in setupRecyclerView, and most methods below expect it to exist.
     */
    private MultiTypeAdapter<MultiTypeAdapter.Typed, ItemHolder> contactsAdapter;
    // Names starting with a letter sort first; anything else is prefixed with '{' so it sorts after 'z'.
    Comparator<MultiTypeAdapter.Typed> contactComparator = new Comparator<MultiTypeAdapter.Typed>() {
        @Override
        public int compare(MultiTypeAdapter.Typed first, MultiTypeAdapter.Typed second) {
            // Rows of any other view type compare as the empty string. Example: "Zoe" against "1
            // Bob". '1' is not a letter and is not below '#', so the second key becomes "{1 Bob".
            // Because '{' comes after 'z' in ASCII, the digit-led name sorts after "Zoe".
            String firstChar = "";
            if (first.getViewType() == 1) {
                ContactUtils.Person p1 = (ContactUtils.Person) first;
                firstChar = p1.displayName;
            } else if (first.getViewType() == 2) {
                TextItem t1 = (TextItem) first;
                firstChar = t1.getText();
            }

            String secondChar = "";
            if (second.getViewType() == 1) {
                ContactUtils.Person p2 = (ContactUtils.Person) second;
                secondChar = p2.displayName;
            } else if (second.getViewType() == 2) {
                TextItem t1 = (TextItem) second;
                secondChar = t1.getText();
            }

            if (!TextUtils.isEmpty(firstChar) && !StringUtils.isAsciiLetter(firstChar.charAt(0))) {
                // A first character below '#' in character order, such as a space or '!', is
                // swapped for '#'. So "!Max" becomes "#Max" and then "{#Max", which places such
                // names ahead of digit-led keys like "{1 Bob" inside the trailing block.
                firstChar = firstChar.charAt(0) < '#' ? "#" + firstChar.substring(1) : firstChar;
                firstChar = "{" + firstChar;
            }

            if (!TextUtils.isEmpty(secondChar) && !StringUtils.isAsciiLetter(secondChar.charAt(0))) {
                secondChar = secondChar.charAt(0) < '#' ? "#" + secondChar.substring(1) : secondChar;
                secondChar = "{" + secondChar;
            }

            // Case is ignored, so "adam" and "Adam" tie. A header text such as "A" is a prefix of
            // "Adam" and ranks before it, which is what keeps headers above their section when
            // sortItems uses this comparator.
            return firstChar.compareToIgnoreCase(secondChar);
        }
    };
    /**
     * Collects the friend-processing and local-load subscriptions so onDestroy can cancel them
     * together. Once it is unsubscribed, RxJava unsubscribes anything added to it afterwards
     * straight away.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private HomeActivity homeActivity;
    /**
     * Only the latest search runs; onQueryTextChange cancels the previous one before starting
     * another.
     */
    private Subscription searchSubscription;
    /**
     * The ContactStore load in progress. The next loadContactsFromDatabase cancels it first, so an
     * older load stops adding batches.
     */
    private Subscription loadSubscription;
    /**
     * The unfiltered source for the visible list and for every search. Tab 0 replaces the
     * reference and fills it batch by batch, tab 1 clears and refills the same object, and the
     * bulk broadcast handlers patch it in place.
     */
    private List<ContactUtils.Person> allContacts = new ArrayList<>();
    /**
     * Receives only the five actions added in registerContactReceiver; an action matching none of
     * the branches below is ignored.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A general contact change or a finished sync triggers a full local reload, but only
            // when permission is held and tab 0 is showing.
            if (action.equals("com.pelvevan.android.ACTION_CONTACT_UPDATE")
                    || action.equals("action_sync_completed")) {
                loadIfPermitted();
            } else if (action.equals("action_contact_insert_all")) {
                // The "contact_data" extra carries Person parcelables for insert and update, but
                // plain contact id strings for delete. A missing or empty list makes the broadcast
                // a no-op.
                ArrayList<ContactUtils.Person> contacts = intent.getParcelableArrayListExtra("contact_data");
                if (contacts != null && contacts.size() > 0) {
                    insertAllContacts(contacts);
                }
            } else if (action.equals("action_contact_update_all")) {
                ArrayList<ContactUtils.Person> contacts = intent.getParcelableArrayListExtra("contact_data");
                if (contacts != null && contacts.size() > 0) {
                    updateAllContacts(contacts);
                }
            } else if (action.equals("action_contact_delete_all")) {
                ArrayList<String> contactIds = intent.getStringArrayListExtra("contact_data");
                if (contactIds != null && contactIds.size() > 0) {
                    deleteAllContacts(contactIds);
                }
            }
        }
    };

    /**
     * Takes no arguments; all state is built in onViewCreated.
     */
    public static Fragment newInstance() {
        return new ContactsFragment();
    }

    /**
     * Called only from the receiver. Without both contact permissions, or while the friends tab is
     * selected, a broadcast leaves the list as it is. Unlike reloadData, it does not clear the
     * adapter first, because loadContactsFromDatabase replaces the items itself.
     */
    private void loadIfPermitted() {
        String[] perms = {Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            if (mTabLayout.getSelectedTabPosition() == 0) {
                loadLocalContacts();
            }
        }
    }


    /**
     * Needs the adapter items already sorted, so that each letter's people sit together. Each
     * header is inserted at the index of the first person of its letter, which pushes that person
     * to x+1, where the next pass finds the letter already recorded. Example: [Adam, Anna, Bob]
     * becomes [A, Adam, Anna, Bob] at x=0 and then [A, Adam, Anna, B, Bob] at x=3. The loop bound
     * re-reads the size, so the growing list is walked to its end.
     */
    private void insertSectionHeaders() {
        ArrayList<String> sectionLetters = new ArrayList<>();
        for (int x = 0; x < contactsAdapter.getItems().size(); x++) {
            if (contactsAdapter.getItem(x).getViewType() == 1) {
                ContactUtils.Person person = (ContactUtils.Person) contactsAdapter.getItem(x);
                // A null or empty name, and any first character that StringUtils.isAlphabetic
                // rejects, fall into the "#" section. Uppercasing merges "adam" with "Adam".
                String firstLetter = TextUtils.isEmpty(person.displayName) ? "#" : String.valueOf(person.displayName.charAt(0)).toUpperCase();
                if (!StringUtils.isAlphabetic(firstLetter)) {
                    firstLetter = "#";
                }

                // sectionLetters makes each header unique. If unsorted items split a letter into
                // two runs, the later run gets no second header.
                if (!sectionLetters.contains(firstLetter)) {
                    contactsAdapter.addItem(new TextItem(firstLetter), x);
                    sectionLetters.add(firstLetter);
                }
            }
        }
    }

    /**
     * Same walk as insertSectionHeaders but places headers with insertItemQuietly. It is called from the map
     * step in loadContactsFromDatabase, which runs on the main thread. The matching
     * notifyDataSetChanged happens later, in onNext on the main thread.
     */
    private void appendSectionHeaders() {
        // Uses the same walk and per-letter bookkeeping as insertSectionHeaders, and only the
        // insertion call differs, so a change to the section rules has to be made in both methods.
        ArrayList<String> sectionLetters = new ArrayList<>();
        for (int x = 0; x < contactsAdapter.getItems().size(); x++) {
            if (contactsAdapter.getItem(x).getViewType() == 1) {
                ContactUtils.Person person = (ContactUtils.Person) contactsAdapter.getItem(x);
                String firstLetter = TextUtils.isEmpty(person.displayName) ? "#" : String.valueOf(person.displayName.charAt(0)).toUpperCase();
                if (!StringUtils.isAlphabetic(firstLetter)) {
                    firstLetter = "#";
                }

                if (!sectionLetters.contains(firstLetter)) {
                    contactsAdapter.insertItemQuietly(new TextItem(firstLetter), x);
                    sectionLetters.add(firstLetter);
                }
            }
        }
    }

    /**
     * The host has to be a HomeActivity, or the cast throws ClassCastException. homeActivity is
     * later used for the action bar, the layout manager, Glide requests and intents.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity = (HomeActivity) context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contacts;
    }

    /**
     * setHasOptionsMenu leads to onCreateOptionsMenu, and onPrepareOptionsMenu then ties the
     * invite item's visibility to the selected tab.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        homeActivity.getSupportActionBar().setTitle(R.string.title_contacts_fragment);
        setHasOptionsMenu(true);
        mSearchView.setOnQueryTextListener(this);
        // The adapter is created before reloadData, which uses it right away. The receiver is
        // registered here and unregistered in onDestroyView.
        setupRecyclerView();
        mTabLayout.addOnTabSelectedListener(this);
        registerContactReceiver();
        reloadData();
    }

    /**
     * Shows the invite entry only while tab 0 is selected. The null checks skip the toggle when
     * the menu has no invite item or the tab layout isn't bound.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem inviteMenu = menu.findItem(R.id.menu_invite);

        if (inviteMenu != null && mTabLayout != null) {
            if (mTabLayout.getSelectedTabPosition() == 0) {
                inviteMenu.setVisible(true);
            } else {
                inviteMenu.setVisible(false);
            }
        }
    }

    /**
     * Inflates the contact-screen menu on top of whatever the activity has already added.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contact_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Add-contact opens the system insert screen, which returns with request 159, and invite
     * starts InviteUserActivity. In both cases the super result is returned rather than true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_contact) {
            openAddContactScreen();
        } else if (item.getItemId() == R.id.menu_invite) {
            startActivity(InviteUserActivity.createIntent(getContext()));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Pairs with the registration in onViewCreated, so each new view registers the receiver once.
     */
    @Override
    public void onDestroyView() {
        unregisterContactReceiver();
        super.onDestroyView();
    }

    /**
     * Besides a second unregister, which unregisterContactReceiver's try/catch absorbs if it
     * throws, onDestroy cancels every pooled Rx subscription so load and friend subscribers
     * receive nothing more.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterContactReceiver();
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }

    /**
     * Alias for reloadData, used after permission is granted.
     */
    private void refreshList() {
        reloadData();
    }

    /**
     * Hands the result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Any granted request reloads the current tab from scratch.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        refreshList();
    }

    /**
     * A plain denial does nothing. Only a permanent denial opens the settings dialog, whose cancel
     * button just dismisses it, and request code 121 tags its return.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.contacts_rationale))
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

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Uses getContext(), so it relies on the fragment still being attached. Any exception is
     * printed and swallowed.
     */
    private void unregisterContactReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These action strings must match the ones onReceive compares, so a new action has to be added
     * in both places.
     */
    private void registerContactReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvevan.android.ACTION_CONTACT_UPDATE");
        intentFilter.addAction("action_sync_completed");
        intentFilter.addAction("action_contact_insert_all");
        intentFilter.addAction("action_contact_update_all");
        intentFilter.addAction("action_contact_delete_all");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * The adapter gets one row layout for contacts, one for section headers, and the swipe view
     * id. bindPrimary fills contact rows and bindSecondary fills header rows.
     */
    private void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(homeActivity));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        contactsAdapter = new MultiTypeAdapter<MultiTypeAdapter.Typed, ItemHolder>(
                ItemHolder.class,
                R.layout.layout_list_item_contacts,
                ItemHolder.class,
                R.layout.layout_item_contact_section_header,
                R.id.swipeLayout) {

            // Returns the section label for a position: the uppercased first letter of a person's
            // name, or "#" when StringUtils.isAlphabetic rejects it. Header rows and out-of-range
            // positions give "". Example: a row for "bob" reports "B".
            @Override
            public String getSectionName(int position) {
                String headerText = "";
                if (position != -1 && contactsAdapter.getItemCount() > position) {
                    if (contactsAdapter.getItem(position).getViewType() == 1) {
                        ContactUtils.Person person = (ContactUtils.Person) contactsAdapter.getItem(position);
                        String displayName = person.displayName;
                        String firstLetter = "";
                        if (!TextUtils.isEmpty(displayName) && displayName.length() > 0) {
                            firstLetter = String.valueOf(displayName.charAt(0));
                        }

                        if (!StringUtils.isAlphabetic(firstLetter)) {
                            firstLetter = "#";
                        }
                        headerText = firstLetter.toUpperCase();
                    }
                }
                return headerText;
            }

            // The person is read again from the adapter at position, and every row view is looked
            // up with findViewById on each bind.
            @Override
            protected void bindPrimary(
                    ItemHolder holder,
                    MultiTypeAdapter.Typed item,
                    final int position) {
                ContactUtils.Person person = (ContactUtils.Person) contactsAdapter.getItem(position);

                // On the local tab the row is not drawn from the adapter item as is. The person is
                // rebuilt with ContactUtils.loadPerson on every bind. Then userId, phoneNumber and
                // starred from PersonCache override what was loaded. Finally a missing userId is
                // looked up by phone number in ContactPhotoCache.
                if (mTabLayout.getSelectedTabPosition() == 0) {
                    // On tab 0, loadPerson queries the contacts provider inside bind each time a
                    // local row comes into view.
                    ContactInfo contactInfo = new ContactInfo(
                            person.contactId,
                            person.displayName,
                            person.lookupKey);
                    person = ContactUtils.loadPerson(getContext(), contactInfo);
                    person.starred = ContactUtils.matchLinkedContact(person, null);
                    ContactUtils.Person personFromList = PersonCache.getInstance().getPerson(person.contactId);
                    if (personFromList != null) {
                        person.userId = personFromList.userId;
                        person.phoneNumber = personFromList.phoneNumber;
                        person.starred = personFromList.starred;
                    }

                    if (TextUtils.isEmpty(person.userId) && !TextUtils.isEmpty(person.phoneNumber)) {
                        person.userId = ContactPhotoCache.getInstance().getUserId(person.phoneNumber);
                    }
                }

                final View itemView = holder.getItemView();
                AppCompatImageView ivProfile = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_contacts_profile_pic);
                LinearLayout contactItem = (LinearLayout) itemView.findViewById(R.id.ll_list_item_contacts);
                RobotoTextView tvFullName = (RobotoTextView) itemView.findViewById(R.id.tv_list_item_contacts_full_name);
                RobotoTextView tvNumber = (RobotoTextView) itemView.findViewById(R.id.tv_list_item_contacts_number);
                AppCompatImageView ivIsVia = (AppCompatImageView) itemView.findViewById(R.id.iv_list_item_contacts_is_via);

                AppCompatCheckBox chkSelect = (AppCompatCheckBox) itemView.findViewById(R.id.chkSelect);
                // Selection checkboxes are hidden on this screen.
                chkSelect.setVisibility(View.GONE);

                final SwipeLayout swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
                LinearLayout llLeftSide = (LinearLayout) itemView.findViewById(R.id.llLeftSide);
                TextView tvActionDelete = (TextView) itemView.findViewById(R.id.tvActionDelete);
                TextView tvActionUpdate = (TextView) itemView.findViewById(R.id.tvActionUpdate);
                View viewLeft = itemView.findViewById(R.id.viewLeft);
                // Only a drag from the left edge reveals llLeftSide; right swipe is disabled.
                // LayDown mode leaves the revealed view in place under the row.
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                swipeLayout.addDrag(SwipeLayout.DragEdge.Left, llLeftSide);
                swipeLayout.setMotionEventSplittingEnabled(false);
                swipeLayout.setRightSwipeEnabled(false);

                // One-time hint: briefly open and close the first contact's swipe actions
                if (!isItemAnimated() && position == findFirstContactPosition() && mTabLayout.getSelectedTabPosition() == 0) {
                    // Opens at 50 ms and closes at 600 ms. The preference is written only in the
                    // closing runnable, so until that has run, a rebind of the first row can
                    // schedule the hint again.
                    swipeLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.open(true, true, SwipeLayout.DragEdge.Left);
                        }
                    }, 50);

                    swipeLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.close(true, true);
                            markItemAnimated();
                        }
                    }, 600);
                }

                // Friend rows on tab 1 cannot be swiped, so the edit and delete actions exist only
                // for phone-book contacts.
                if (mTabLayout.getSelectedTabPosition() == 0) {
                    swipeLayout.setSwipeEnabled(true);
                    viewLeft.setVisibility(View.VISIBLE);
                } else {
                    swipeLayout.setSwipeEnabled(false);
                    viewLeft.setVisibility(View.GONE);
                }

                // Picks the image source. A person with a contactId uses its stored photo bytes,
                // and only a person without a contactId tries profilePicUrl. So a phone-book
                // contact with no photo goes straight to the letter avatar, even if it has a
                // server picture.
                DrawableTypeRequest imageRequest = null;

                if (!TextUtils.isEmpty(person.contactId)) {
                    byte[] bytes = ContactUtils.getContactPhoto(getContext(), person.contactId);
                    if (bytes.length > 0) {
                        imageRequest = Glide.with(homeActivity).load(bytes);
                    }
                } else if (!TextUtils.isEmpty(person.profilePicUrl)) {
                    imageRequest = Glide.with(homeActivity).load(person.profilePicUrl);
                }

                if (imageRequest == null) {
                    // The fallback avatar is drawn from the display name on a gray background at
                    // the small size.
                    byte[] bytes = BitmapUtils.createLetterAvatar(person.displayName, ContextCompat.getColor(getContext(), R.color.color_gray), -1, BitmapUtils.AvatarSize.SMALL);
                    imageRequest = Glide.with(homeActivity).load(bytes);
                }

                // Every source ends in the same circle crop. The placeholder shows while Glide
                // loads, and the error drawable shows if loading fails.
                imageRequest
                        .transform(new BitmapTransformation[]{new CircleCropTransformation(homeActivity)})
                        .placeholder(R.drawable.ic_default_image_settings_new)
                        .error(R.drawable.ic_default_image_settings)
                        .into(ivProfile);

                tvFullName.setText(person.displayName);
                // Local rows show the first usable phone or e-mail chosen by pickDisplayValue;
                // friend rows show the server phone number unchanged.
                if (mTabLayout.getSelectedTabPosition() == 0) {
                    String displayValue = pickDisplayValue(person.phones, person.emails, person.phoneNumber);
                    tvNumber.setText(displayValue);
                } else {
                    tvNumber.setText(person.phoneNumber);
                }
                if (mTabLayout.getSelectedTabPosition() == 0) {
                    // On tab 0, starred comes from matchLinkedContact or PersonCache, and the
                    // marker follows it. On tab 1 the marker is always hidden.
                    ivIsVia.setVisibility(person.starred ? View.VISIBLE : View.INVISIBLE);
                } else {
                    ivIsVia.setVisibility(View.INVISIBLE);
                }

                // The tag holds the person built during this bind, which on tab 0 is the reloaded,
                // cache-merged copy. The click handlers act on that copy, not on the adapter item.
                tvActionDelete.setTag(person);
                tvActionDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the swiped row before showing the delete sheet.
                        contactsAdapter.closeAllItems();
                        ContactUtils.Person person = (ContactUtils.Person) v.getTag();
                        confirmDeleteContact(person);
                    }
                });

                tvActionUpdate.setTag(person);
                tvActionUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contactsAdapter.closeAllItems();
                        ContactUtils.Person person = (ContactUtils.Person) v.getTag();
                        editContact(person);
                    }
                });

                contactItem.setTag(person);
                contactItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While any row is swiped open, a tap anywhere only closes it and opens
                        // nothing.
                        if (isAnyItemSwiped()) {
                            contactsAdapter.closeAllItems();
                            return;
                        }

                        ContactUtils.Person person = (ContactUtils.Person) v.getTag();

                        // Tapping your own entry on the local tab opens your profile. Any other
                        // row opens the details screen for result 123, which onActivityResult
                        // answers with a reload. A null userId skips the own-entry check.
                        if (person.userId != null && person.userId.equals(getUserId()) && mTabLayout.getSelectedTabPosition() == 0) {
                            startActivityWith(ProfileActivity.createIntent(homeActivity));
                        } else {
                            startActivityForResult(
                                    SearchUserDetailsActivity.createIntent(homeActivity, person),
                                    123);
                        }
                    }
                });
            }

            // Header rows show the TextItem text, such as "A" or "#". The null check tolerates a
            // header layout that has no text view.
            @Override
            protected void bindSecondary(ItemHolder holder, MultiTypeAdapter.Typed item, int position) {
                TextItem textItem = (TextItem) contactsAdapter.getItem(position);
                View itemView = holder.getItemView();
                RobotoTextView tvSectionHeader = (RobotoTextView) itemView.findViewById(R.id.tv_section_header_text);
                if (tvSectionHeader != null) {
                    tvSectionHeader.setText(textItem.getText());
                }
            }
        };

        mRecyclerView.setAdapter(contactsAdapter);
    }

    /**
     * The flag is kept in preferences, so once the hint has closed it stays off, even after a
     * restart.
     */
    private boolean isItemAnimated() {
        return PrefsManager.getInstance(getContext()).getBoolean("is_contact_item_animate");
    }

    /**
     * Called only from the closing step of the swipe hint.
     */
    private void markItemAnimated() {
        PrefsManager.getInstance(getContext()).putBoolean("is_contact_item_animate", true);
    }

    /**
     * Returns the index of the first Person, which is normally 1 once headers are in place. With
     * no persons it returns -1, which no bind position can equal.
     */
    private int findFirstContactPosition() {
        if (contactsAdapter != null) {
            for (int i = 0; i < contactsAdapter.getItems().size(); i++) {
                if (contactsAdapter.getItems().get(i) instanceof ContactUtils.Person) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * getOpenItems can hold layouts in any state, so each one is checked for Status.Open, and a
     * row that is only partly open does not count.
     */
    private boolean isAnyItemSwiped() {
        if (contactsAdapter != null) {
            for (Object swipeLayout : contactsAdapter.getOpenItems()) {
                if (((SwipeLayout) swipeLayout).getOpenStatus() == SwipeLayout.Status.Open) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Request 123 comes from the user details screen and 159 from the add-contact insert screen.
     * For 159 the returned intent must carry a data URI. Other codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // reload contacts after returning from the user details screen
        if (resultCode == Activity.RESULT_OK && requestCode == 123) {
            reloadData();
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == 159) {
            Uri contactUri = data.getData();
            handleContactPicked(contactUri);
        }
    }

    /**
     * Starts from an empty adapter with every swipe closed. Tab 0 then loads from ContactStore and
     * tab 1 from the server. It runs on view creation, on each tab selection, on a RESULT_OK from
     * the details screen and on a permission grant.
     */
    private void reloadData() {
        contactsAdapter.setItems(new ArrayList<MultiTypeAdapter.Typed>());

        if (contactsAdapter != null) {
            contactsAdapter.closeAllItems();
        }

        if (mTabLayout.getSelectedTabPosition() == 0) {
            hideLoading();
            loadLocalContacts();
        } else {
            loadFriendsIfOnline();
        }
    }

    /**
     * A thin wrapper over loadContactsFromDatabase; it does no permission check of its own.
     */
    private void loadLocalContacts() {
        loadContactsFromDatabase();
    }

    /**
     * When offline, the list stays empty because reloadData already cleared it, and a
     * no-connection message is shown.
     */
    private void loadFriendsIfOnline() {
        if (NetworkUtils.isNetworkAvailable(homeActivity)) {
            fetchMyFriends();
        } else {
            showMessage(R.string.default_no_internet_connection_message);
        }
    }

    /**
     * Posts the current user id. A 2xx body with status "1" and data goes to
     * processFriendsResponse; status "1" without data shows the server message if there is one.
     * Any other status goes to handleResponse, and a non-2xx response goes to handleError.
     */
    private void fetchMyFriends() {
        showLoading();

        ApiServices.createMyFriendsService().myFriends(new UserIdPayload(getUserId()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        hideLoading();

                        if (response.isSuccessful()) {
                            logResponse(TAG, response.body().toString());

                            // The body is read twice: once as a JsonObject for this status string,
                            // and again by Gson into MyFriendsResponse.
                            if (response.body().get("status").getAsString().equals("1")) {
                                MyFriendsResponse myFriendsResponse = new Gson().fromJson(response.body().toString(), MyFriendsResponse.class);
                                if (myFriendsResponse.getData() != null) {
                                    processFriendsResponse(myFriendsResponse);
                                } else if (!TextUtils.isEmpty(myFriendsResponse.getMessage())) {
                                    showError(myFriendsResponse.getMessage());
                                }
                            } else {
                                handleResponse(response);
                            }
                        } else {
                            handleError(response);
                        }
                    }

                    // A transport failure leaves the list empty and shows the no-connection
                    // message.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        hideLoading();
                        contactsAdapter.setItems(new ArrayList<MultiTypeAdapter.Typed>());
                        showMessage(R.string.default_no_internet_connection_message);
                    }
                });
    }

    /**
     * Three map steps run on an io thread. Each Datum becomes a Person through friendToPerson and
     * is enriched by loadContactByIm, the list is sorted, and nicknames are appended. Results
     * arrive on the main thread, where onNext swaps them into allContacts and onCompleted fills
     * the adapter.
     */
    private void processFriendsResponse(final MyFriendsResponse myFriendsResponse) {
        Subscription subscription = Observable.just(myFriendsResponse)
                .map(new Func1<MyFriendsResponse, ArrayList<ContactUtils.Person>>() {
                    @Override
                    public ArrayList<ContactUtils.Person> call(MyFriendsResponse friendsResponse) {
                        ArrayList<ContactUtils.Person> friends = new ArrayList<>();
                        for (MyFriendsResponse.Datum friend : friendsResponse.getData()) {
                            ContactUtils.Person person = friendToPerson(friend);
                            ContactUtils.loadContactByIm(getContext(), person);
                            friends.add(person);
                        }
                        return friends;
                    }
                })
                .map(new Func1<ArrayList<ContactUtils.Person>, ArrayList<ContactUtils.Person>>() {
                    @Override
                    public ArrayList<ContactUtils.Person> call(ArrayList<ContactUtils.Person> persons) {
                        Collections.sort(persons, contactComparator);
                        return persons;
                    }
                })
                .map(new Func1<ArrayList<ContactUtils.Person>, ArrayList<ContactUtils.Person>>() {
                    @Override
                    public ArrayList<ContactUtils.Person> call(ArrayList<ContactUtils.Person> persons) {
                        // Appends the given and family names in brackets when they differ from the
                        // display name. Example: displayName "Robert Smith", givenName "Bob",
                        // familyName "Smith" gives nick "Bob Smith", which passes both checks, so
                        // the row shows "Robert Smith (Bob Smith)". With givenName "Robert", nick
                        // equals the display name and nothing is appended.
                        for (ContactUtils.Person person : persons) {
                            String nick = person.givenName == null ? "" : person.givenName;
                            // builtName is compared case-sensitively and skips the empty-family
                            // rule. With givenName "Bob" and an empty familyName it is "Bob " with
                            // a trailing space, while nick is "Bob".
                            String builtName = person.givenName + " " + person.familyName;

                            if (!TextUtils.isEmpty(person.familyName)) {
                                nick += " " + person.familyName;
                            }

                            if (!person.displayName.equalsIgnoreCase(nick) && !person.displayName.equals(builtName)
                                    && !TextUtils.isEmpty(nick)) {
                                person.displayName = (TextUtils.isEmpty(person.displayName) ? "" : person.displayName) + " (" + nick + ")";
                            }
                        }
                        return persons;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<ContactUtils.Person>>() {
                    // Runs after onNext. The tab check drops the result if the user has switched
                    // to tab 0 in the meantime. When a search query is present, showContacts then
                    // replaces the full list with the filtered one.
                    @Override
                    public void onCompleted() {
                        if (mTabLayout.getSelectedTabPosition() == 1) {
                            contactsAdapter.setItems(new ArrayList<MultiTypeAdapter.Typed>(allContacts));
                            insertSectionHeaders();
                            if (mSearchView != null && !TextUtils.isEmpty(mSearchView.getQuery().toString())) {
                                List<ContactUtils.Person> filteredContacts = filterContacts(
                                        allContacts, mSearchView.getQuery().toString());

                                showContacts(filteredContacts);
                            }
                        }
                    }

                    // Errors in the pipeline are only printed, and the list stays as reloadData
                    // left it.
                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }

                    // Clears and refills the same list object under the fragment lock. A
                    // concurrent filterContacts holds that same lock, so it sees either all of the
                    // old contents or all of the new.
                    @Override
                    public void onNext(ArrayList<ContactUtils.Person> persons) {
                        synchronized (ContactsFragment.this) {
                            allContacts.clear();
                            allContacts.addAll(persons);
                        }
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * A cached person with exactly the same phone number string is reused, and the server fields
     * are written over it. The first match wins, and numbers formatted differently don't match.
     * Without a match a new Person is filled. starred is always true here.
     */
    private ContactUtils.Person friendToPerson(MyFriendsResponse.Datum friend) {
        ContactUtils.Person person = new ContactUtils.Person();
        // Runs a linear scan over every cached person for each friend, so the work grows with the
        // number of friends times the cache size.
        for (Map.Entry<String, ContactUtils.Person> personEntry : PersonCache.getInstance().getPersons().entrySet()) {
            if (friend.getPhoneNumber().equals(personEntry.getValue().phoneNumber)) {
                person = personEntry.getValue();
                break;
            }
        }

        // Every field below is overwritten from the server, even on a reused cached person, so
        // server values replace phone-book values for these fields.
        person.userId = friend.getUserId();
        person.imHandle = friend.getUsername();
        person.displayName = friend.getFirstName() + " " + friend.getLastName();
        person.phoneNumber = friend.getPhoneNumber();
        person.starred = true;
        person.email = friend.getEmail();
        person.status = friend.getStatus();
        person.givenName = friend.getFirstName();
        person.familyName = friend.getLastName();
        person.profilePicUrl = friend.getProfileImage();
        return person;
    }

    /**
     * Every tab change clears the list and reloads the newly selected tab; unselect and reselect
     * do nothing.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        reloadData();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Filtering has already happened in onQueryTextChange. Returning false lets SearchView handle
     * submit with its default behaviour.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Each keystroke cancels the previous search and filters allContacts, as the field stands when
     * the io task runs, and the main-thread subscriber redraws. An empty query shows every contact
     * again. Returns false.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }

        searchSubscription = Observable.just(query)
                .map(new Func1<String, List<ContactUtils.Person>>() {
                    @Override
                    public List<ContactUtils.Person> call(String query) {
                        List<ContactUtils.Person> filteredContacts = filterContacts(allContacts, query);
                        return filteredContacts;
                    }
                })
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContactUtils.Person>>() {
                    @Override
                    public void call(List<ContactUtils.Person> persons) {
                        showContacts(persons);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                });
        return false;
    }

    /**
     * As a synchronized method, it locks the fragment, the same monitor the friend and batch
     * writers take, so those writers cannot change the list while it is iterated here. An empty
     * query returns a copy of the whole list.
     */
    private synchronized List<ContactUtils.Person> filterContacts(List<ContactUtils.Person> allContacts, String query) {
        List<ContactUtils.Person> filteredContacts = new ArrayList<>();
        if (query.isEmpty()) {
            filteredContacts.addAll(allContacts);
            return filteredContacts;
        }

        // Matching is case-insensitive substring search. The name is tried first, then phone
        // numbers, and emails in every case. The contains check keeps a person from being added
        // twice when several numbers or emails match.
        for (ContactUtils.Person person : allContacts) {
            // Example: query "an" matches "Anna" by name. Query "555" fails the name test, then
            // matches any phone number that contains "555".
            if (!TextUtils.isEmpty(person.displayName) && person.displayName.toLowerCase().contains(query.toLowerCase())) {
                if (!filteredContacts.contains(person)) {
                    filteredContacts.add(person);
                }
            } else if (person.phones != null && person.phones.size() > 0) {
                for (ContactUtils.Person.Phone ph : person.phones) {
                    if (!TextUtils.isEmpty(ph.number) && ph.number.toLowerCase().contains(query.toLowerCase())) {
                        if (!filteredContacts.contains(person)) {
                            filteredContacts.add(person);
                        }
                    }
                }
            }
            // E-mails are checked even after a name match; the contains guard keeps the person
            // from being added a second time.
            if (person.emails != null && person.emails.size() > 0) {
                for (ContactUtils.Person.Email em : person.emails) {
                    if (em.value.toLowerCase().contains(query.toLowerCase())) {
                        if (!filteredContacts.contains(person)) {
                            filteredContacts.add(person);
                        }
                    }
                }
            }
        }
        return filteredContacts;
    }

    /**
     * Sorts the passed list in place, replaces the adapter items, inserts headers again and
     * scrolls to the top. Search uses it, and so do the load and insert paths when a query is
     * active.
     */
    private void showContacts(List<ContactUtils.Person> newContacts) {
        Collections.sort(newContacts, contactComparator);
        contactsAdapter.setItems(new ArrayList<MultiTypeAdapter.Typed>(newContacts));
        insertSectionHeaders();
        mRecyclerView.scrollToPosition(0);
    }

    // First non-empty phone number (formatted when it has a country code), else first e-mail, else the default.
    private String pickDisplayValue(List<ContactUtils.Person.Phone> phones,
                                    List<ContactUtils.Person.Email> emails,
                                    String defaultValue) {
        // phones and emails must be non-null, because size() is called on both. A null or empty
        // outcome is returned as "". Example: phones [{number ""}, {number "123"}] with no
        // normalizedNumber yields "123".
        String value = "";

        boolean selected = false;

        if (phones.size() > 0) {
            for (ContactUtils.Person.Phone ph : phones) {
                if (!TextUtils.isEmpty(ph.number)) {
                    if (!TextUtils.isEmpty(ph.normalizedNumber)) {
                        // When a normalized number exists, it is joined with ContactUtils'
                        // formatting of the raw number. The joined text then goes through
                        // formatPhoneNumber, which returns its input unchanged if libphonenumber
                        // can't parse it.
                        value = ph.normalizedNumber + ContactUtils.formatPhoneNumber(ph.number);
                        value = formatPhoneNumber(value);
                    } else {
                        value = ph.number;
                    }

                    selected = true;
                    break;
                }
            }
        }

        if (!selected && emails.size() > 0) {
            for (ContactUtils.Person.Email em : emails) {
                if (!TextUtils.isEmpty(em.value)) {
                    value = em.value;
                    selected = true;
                    break;
                }
            }
        }

        if (!selected) {
            value = defaultValue;
        }

        value = TextUtils.isEmpty(value) ? "" : value;
        return value;
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    /**
     * A fresh list replaces allContacts, so a search still running keeps filtering the list it was
     * given. Each batch emitted by loadContacts is added, everything received so far is re-sorted,
     * and the adapter items and headers are rebuilt. A load still running is cancelled first.
     */
    private void loadContactsFromDatabase() {
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        allContacts = new ArrayList<>();
        ContactStore store = ContactStore.create(getContext());
        long startTime = System.currentTimeMillis();
        // The first observeOn puts the map step on the main thread, where it touches the adapter.
        // subscribeOn moves the subscription to the ContactStore observable onto a new thread.
        loadSubscription = store.loadContacts()
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<ArrayList<ContactUtils.Person>, ArrayList<ContactUtils.Person>>() {
                    @Override
                    public ArrayList<ContactUtils.Person> call(ArrayList<ContactUtils.Person> persons) {
                        // A batch that arrives after switching to tab 1 is neither stored nor
                        // shown. Returning to tab 0 goes through reloadData, which starts a fresh
                        // load.
                        if (mTabLayout.getSelectedTabPosition() == 0) {
                            synchronized (ContactsFragment.this) {
                                allContacts.addAll(persons);
                                Collections.sort(allContacts, contactComparator);
                            }
                            // The items are replaced with a full sorted copy on every batch, so
                            // headers from earlier batches are discarded and rebuilt. Nothing is
                            // notified until onNext runs.
                            contactsAdapter.replaceItemsQuietly(new ArrayList<MultiTypeAdapter.Typed>(allContacts));
                            appendSectionHeaders();
                        }
                        return persons;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .subscribe(new Observer<ArrayList<ContactUtils.Person>>() {
                    // Only logs the final count.
                    @Override
                    public void onCompleted() {
                        Log.e(TAG.getSimpleName(), "Total Contact: " + allContacts.size());
                    }

                    // A failed load is only logged, and any batches that arrived stay on screen.
                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            Log.e(TAG.getSimpleName(), "#onError: " + e.getMessage());
                        } else {
                            Log.e(TAG.getSimpleName(), "#onError: Unknown");
                        }
                    }

                    // Runs after the map step for the same batch. With a query in the search box,
                    // the grown list is filtered again and the adapter shows only the matches.
                    @Override
                    public void onNext(ArrayList<ContactUtils.Person> contacts) {
                        if (mTabLayout.getSelectedTabPosition() == 0) {
                            contactsAdapter.notifyDataSetChanged();
                            if (mSearchView != null && !TextUtils.isEmpty(mSearchView.getQuery().toString())) {
                                showContacts(filterContacts(allContacts, mSearchView.getQuery().toString()));
                            }
                        }
                    }
                });

        subscriptions.add(loadSubscription);
    }

    /**
     * Launches the system insert screen for a new raw contact, but only if some app handles that
     * intent. Its RESULT_OK returns under 159 and goes on to handleContactPicked.
     */
    private void openAddContactScreen() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, 159);
        }
    }

    /**
     * Needs a numeric contactId and a lookup key; without them it logs and returns. The edit
     * screen is started without a request code, so onActivityResult plays no part in it.
     */
    private void editContact(ContactUtils.Person person) {
        if (TextUtils.isEmpty(person.contactId) || !StringUtils.isNumeric(person.contactId)
                || TextUtils.isEmpty(person.lookupKey)) {
            Log.e(TAG.getSimpleName(), "Contact id or lookup may be null");
            return;
        }

        Uri contactUri = ContactsContract.Contacts.getLookupUri(Long.parseLong(person.contactId), person.lookupKey);
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // This is the same key as in openAddContactScreen, so the editor returns
        // after saving.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Searches the adapter rows, headers included, so the index is a row position. Returns -1 on
     * tab 1 or when the id is not currently shown, for example when a search has filtered it out.
     */
    public int findPositionByContactId(String id) {
        if (contactsAdapter != null && mTabLayout.getSelectedTabPosition() == 0) {
            for (int x = 0; x < contactsAdapter.getItems().size(); x++) {
                if (contactsAdapter.getItems().get(x).getViewType() == 1) {
                    if (((ContactUtils.Person) contactsAdapter.getItems().get(x)).contactId.equals(id)) {
                        return x;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Deletion needs the same numeric id and lookup key as editing. On confirm, the contact is
     * deleted through the content resolver by lookup URI, its row and its entry in allContacts
     * (which a search draws from) are removed if present, and ContactStore drops it too. The
     * listener ignores its arguments and uses the captured person.
     */
    private void confirmDeleteContact(final ContactUtils.Person person) {
        if (TextUtils.isEmpty(person.contactId) || !StringUtils.isNumeric(person.contactId)
                || TextUtils.isEmpty(person.lookupKey)) {
            Log.e(TAG.getSimpleName(), "Contact id or lookup may be null");
            return;
        }

        // The sheet receives the person's phone number and userId, and 126 is its request code.
        DeleteContactBottomSheetDialogFragment deleteContactDialog = DeleteContactBottomSheetDialogFragment
                .newInstance("Delete", "Do you want to delete this contact?", person.phoneNumber, person.userId);
        deleteContactDialog.setListener(new DeleteContactBottomSheetDialogFragment.DeleteContactListener() {
            @Override
            public void onDeleteConfirmed(String contactUserId, String name) {
                Log.e(TAG + "#ISSUE", "deleteContactDialog = " + contactUserId);
                Uri deleteUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        person.lookupKey);
                // Deleting through the provider needs WRITE_CONTACTS, one of the two permissions
                // loadIfPermitted checks.
                getContext().getContentResolver().delete(deleteUri, null, null);
                int position = findPositionByContactId(person.contactId);
                if (position >= 0) {
                    contactsAdapter.removeItem(position);
                }
                // Synchronized like the bulk delete, so a search filtering on the io thread
                // doesn't see the list change under it.
                synchronized (ContactsFragment.this) {
                    int index = indexOfContact(allContacts, person.contactId);
                    if (index >= 0) {
                        allContacts.remove(index);
                    }
                }
                // ContactStore is given the id as well, separately from the provider delete.
                ContactStore.create(getContext()).deleteContact(person.contactId);
            }
        });
        showDialogFragmentForResult(this, deleteContactDialog, 126);
    }

    /**
     * Appends the batch with no duplicate check, so a person who is already listed appears twice.
     * It then re-sorts, rebuilds the adapter with headers and reapplies any active search. The
     * fragment lock is held for the whole run, which blocks a concurrent filterContacts.
     */
    public synchronized void insertAllContacts(ArrayList<ContactUtils.Person> contacts) {
        Log.e(TAG.getSimpleName(), "onInsertAll() called with: person size = [" + contacts.size() + "]");

        if (mTabLayout.getSelectedTabPosition() == 0) {
            allContacts.addAll(contacts);
            Collections.sort(allContacts, contactComparator);
            contactsAdapter.clearItems();
            contactsAdapter.appendItems(new ArrayList<MultiTypeAdapter.Typed>(allContacts));
            insertSectionHeaders();
            if (mSearchView != null && !TextUtils.isEmpty(mSearchView.getQuery().toString())) {
                showContacts(filterContacts(allContacts, mSearchView.getQuery().toString()));
            }
        }
    }

    /**
     * Each updated person replaces the entry with the same contactId in allContacts and in the
     * adapter. The first id missing from either list returns at once, skipping the re-sort and
     * notify, while replacements already made stay. Otherwise sortItems reorders headers together
     * with people, for example "A" before "Adam", and notifyDataSetChanged redraws.
     */
    public synchronized void updateAllContacts(ArrayList<ContactUtils.Person> contacts) {
        Log.e(TAG.getSimpleName(), "onUpdateAll() called with: person size = [" + contacts.size() + "]");

        if (mTabLayout.getSelectedTabPosition() == 0) {
            for (ContactUtils.Person person : contacts) {
                int index = indexOfContact(allContacts, person.contactId);
                int position = indexOfContactInItems(contactsAdapter.getItems(), person.contactId);

                if (index != -1 && position != -1) {
                    allContacts.set(index, person);
                    contactsAdapter.replaceItem(position, person);
                } else {
                    return;
                }
            }

            contactsAdapter.sortItems(contactComparator);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes each id from allContacts and from the adapter. The first id missing from either list
     * stops the loop, and the ids after it stay. Headers are left alone, so a letter whose last
     * contact is removed keeps its header.
     */
    public synchronized void deleteAllContacts(ArrayList<String> contactIds) {
        Log.e(TAG.getSimpleName(), "onDeleteAll() called with: contactId size = [" + contactIds.size() + "]");

        if (mTabLayout.getSelectedTabPosition() == 0) {
            for (String contactId : contactIds) {
                int index = indexOfContact(allContacts, contactId);
                int position = indexOfContactInItems(contactsAdapter.getItems(), contactId);

                if (index != -1 && position != -1) {
                    allContacts.remove(index);
                    contactsAdapter.removeItem(position);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * id must be non-null. A person with a null contactId never matches, and the first match wins.
     */
    public int indexOfContact(List<ContactUtils.Person> contacts, String id) {
        for (int i = 0; i < contacts.size(); i++) {
            if (id.equals(contacts.get(i).contactId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does the same lookup over adapter items but skips headers; the returned index still counts
     * header rows.
     */
    public int indexOfContactInItems(List<MultiTypeAdapter.Typed> contacts, String id) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i) instanceof ContactUtils.Person) {
                if (id.equals(((ContactUtils.Person) contacts.get(i)).contactId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Parses with ContactUtils.defaultRegion as the region for numbers that have no leading "+",
     * then formats in INTERNATIONAL style, for example "+14155550123" becomes "+1 415-555-0123".
     */
    private String formatPhoneNumber(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            phone = phoneUtil.format(phoneUtil.parse(phone, ContactUtils.defaultRegion), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            // keep the unformatted value when it cannot be parsed
        }
        return phone;
    }

    /**
     * The URI from the insert screen is resolved with lookupContact, and its last path segment is
     * handed to ContactLoader as lookupKey; with no segments, an empty string goes through. The
     * network and user-id checks run only after that resolution.
     */
    private void handleContactPicked(Uri contactUri) {
        Uri uri = ContactsContract.Contacts.lookupContact(getContext().getContentResolver(),
                contactUri);
        String lookupKey = "";
        ArrayList<String> segments = new ArrayList<>(uri.getPathSegments());
        if (segments.size() > 0) {
            lookupKey = segments.get(segments.size() - 1);
        }

        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showMessage(R.string.default_no_internet_connection_message);
            return;
        }

        if (TextUtils.isEmpty(getUserId())) {
            Log.e(TAG.getSimpleName(), "User id is null");
            return;
        }

        showLoading();

        // ContactLoader builds the request from the contacts provider on an io thread. An
        // exception there only hides loading and prints the trace.
        Observable.just(lookupKey)
                .map(new Func1<String, ContactsUpdateRequest>() {
                    @Override
                    public ContactsUpdateRequest call(String lookUpKey) {
                        return ContactLoader.loadContactInfo(getContext(), lookUpKey);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ContactsUpdateRequest>() {
                    @Override
                    public void call(ContactsUpdateRequest request) {
                        // The token is set on the main thread after ContactLoader has built the
                        // request on the io scheduler. A non-2xx response only hides loading,
                        // with no toast; a network failure shows the no-connection message.
                        request.setUserId(getUserId());
                        ApiServices.createShareVcfService()
                                .shareVcf(request)
                                .enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        hideLoading();
                                        if (response.isSuccessful()) {
                                            logResponse(TAG, response.body().toString());
                                            if (response.body().get("status").getAsString().equals("1")) {
                                                Toast.makeText(getContext(), "Vcf shared successfully", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getContext(), "Vcf share failed", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        hideLoading();
                                        showMessage(R.string.default_no_internet_connection_message);
                                    }
                                });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideLoading();
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                });
    }
}
