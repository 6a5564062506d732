/*
 * Shows the device's contacts in a sorted list with letter headers, which the user can search,
 * multi-select and send to an invite web service. Once both contacts permissions are held,
 * contacts load off the main thread into the full list contacts. Each load, insert or search
 * rebuilds the adapter, re-sorts by name and re-inserts letter headers. Local broadcasts received
 * between onResume and onPause trigger full reloads or single-contact inserts, updates and
 * deletes. Selection lives in each Person's visible flag on the adapter items, so the options
 * menu, select-all and the invite button all read the adapter rather than the full list.
 */
package com.pelvevan.android.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pelvevan.android.R;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.ContactSyncRequest;
import com.pelvevan.android.api.requestmodel.PhoneNumberRequest;
import com.pelvevan.android.api.responsemodel.StatusMessageResponse;
import com.pelvevan.android.base.BaseToolBarActivity;
import com.pelvevan.android.base.ItemHolder;
import com.pelvevan.android.base.MultiTypeAdapter;
import com.pelvevan.android.cache.PersonCache;
import com.pelvevan.android.contact.ContactStore;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.customview.fastscroll.FastScrollRecyclerView;
import com.pelvevan.android.model.ContactInfo;
import com.pelvevan.android.model.TextItem;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.util.NetworkUtils;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own search listener and EasyPermissions callback target, and supplies its layout and
 * menu ids through the getLayoutResId and getMenuResId overrides.
 */
public class InviteUserActivity extends BaseToolBarActivity implements SearchView.OnQueryTextListener, EasyPermissions.PermissionCallbacks {

    /**
     * InviteUserActivity_ViewBinding fills these three view fields from their layout ids, and it
     * also routes the invite button's clicks to OnInviteClick.
     */
    @BindView(R.id.rv_contacts)
    FastScrollRecyclerView mRecyclerView;
    @BindView(R.id.sv_contacts)
    SearchView mSearchView;
    @BindView(R.id.btnInvite)
    Button btnInvite;
    /**
     * Holds what is on screen: Person rows (view type 1) mixed with TextItem letter headers,
     * showing either all contacts or only those that match the current search.
     */
    private MultiTypeAdapter<MultiTypeAdapter.Typed, ItemHolder> adapter;
    /**
     * Full, name-sorted list from the last load plus broadcast inserts; searches filter a copy of
     * it and never shrink it.
     */
    private List<ContactUtils.Person> contacts = new ArrayList<>();
    /**
     * Current search filter; it is cancelled on each keystroke so only the newest query's result
     * reaches the list.
     */
    private Subscription searchSubscription;
    /**
     * Current contact load; it is cancelled before a new load starts and in onDestroy, so stale
     * results do not append to contacts.
     */
    private Subscription loadSubscription;
    private HashMap<String, Boolean> checkedStates = new HashMap<>();
    /**
     * Phone and email payloads of the last invite, refilled from ContactStore each time
     * inviteContacts runs.
     */
    private ArrayList<PhoneNumberRequest> inviteRequests = new ArrayList<>();
    private ArrayList<String> inviteIds = new ArrayList<>();

    /**
     * Builds the intent that starts this screen; it carries no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, InviteUserActivity.class);
    }

    /**
     * Orders people by display name ignoring case, e.g. "bob" sorts before "Carl" because both are
     * compared uppercased.
     */
    private Comparator<ContactUtils.Person> nameComparator = new Comparator<ContactUtils.Person>() {
        @Override
        public int compare(ContactUtils.Person lhs, ContactUtils.Person rhs) {
            return compareByName(lhs, rhs);
        }

        public int compareByName(ContactUtils.Person lhs, ContactUtils.Person rhs) {
            return lhs.displayName.toUpperCase().compareTo(rhs.displayName.toUpperCase());
        }
    };

    /**
     * Routes contact broadcasts: bulk-change and sync-complete actions reload everything if
     * permission is held, while insert, update and delete carry one contact, or one contact id for
     * delete, under the "contact_data" extra.
     */
    private BroadcastReceiver contactReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.pelvevan.android.ACTION_CONTACT_UPDATE") || action.equals("action_sync_completed")) {
                reloadContactsIfPermitted();
            } else if (action.equals("action_contact_insert")) {
                ContactUtils.Person person = intent.getParcelableExtra("contact_data");
                onContactInserted(person);
            } else if (action.equals("action_contact_update")) {
                ContactUtils.Person person = intent.getParcelableExtra("contact_data");
                onContactUpdated(person);
            } else if (action.equals("action_contact_delete")) {
                String contactId = intent.getStringExtra("contact_data");
                onContactDeleted(contactId);
            }
        }
    };

    /**
     * Used only for its simple name as the log tag.
     */
    private static final Class activityClass = InviteUserActivity.class;
    /**
     * Shared by every row's checkbox. The row position comes from the tag set in bindPrimary, and
     * invalidating the menu makes select-all and clear-selection swap when needed.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int postion = (int) buttonView.getTag();
            ((ContactUtils.Person) adapter.getItems().get(postion)).visible = buttonView.isChecked();
            supportInvalidateOptionsMenu();
            adapter.notifyItemChanged(postion);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSearchView.setOnQueryTextListener(this);
        setupRecyclerView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_invite;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_invite_user;
    }

    /**
     * Shows exactly one of select-all and clear-selection: clear-selection when any shown contact
     * is selected, select-all otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem selectAll = menu.findItem(R.id.menu_select_all);
        MenuItem clearSelection = menu.findItem(R.id.menu_clear_selection);
        if (hasSelectedContacts()) {
            clearSelection.setVisible(true);
            selectAll.setVisible(false);
        } else {
            selectAll.setVisible(true);
            clearSelection.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home cancels the screen, and the two selection items set or clear the flag on every shown
     * contact; super is still called for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResultCancel();
        } else if (item.getItemId() == R.id.menu_select_all) {
            selectAllContacts(true);
        } else if (item.getItemId() == R.id.menu_clear_selection) {
            selectAllContacts(false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registration pairs with unregistration in onPause. Checking permission here means that, once
     * it is granted, contacts reload on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerContactReceiver();
        requestContactPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterContactReceiver();
    }

    /**
     * Stops a pending load from delivering results to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Any exception from unregistering is printed and swallowed, so onPause always completes.
     */
    private void unregisterContactReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(contactReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerContactReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvevan.android.ACTION_CONTACT_UPDATE");
        intentFilter.addAction("action_sync_completed");
        intentFilter.addAction("action_contact_insert");
        intentFilter.addAction("action_contact_update");
        intentFilter.addAction("action_contact_delete");
        LocalBroadcastManager.getInstance(this).registerReceiver(contactReceiver, intentFilter);
    }

    /**
     * With both permissions the load starts at once; otherwise EasyPermissions shows the
     * rationale, and the outcome comes back through onRequestPermissionsResult to
     * onPermissionsGranted or onPermissionsDenied.
     */
    private void requestContactPermission() {
        String[] perms = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            onContactPermissionGranted();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.contacts_rationale),
                    120, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        onContactPermissionGranted();
    }

    /**
     * Only a permanent denial leads anywhere: the dialog points the user to app settings. A plain
     * denial leaves the list empty until the next onResume asks again.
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

    private void onContactPermissionGranted() {
        loadContacts();
    }

    /**
     * Used for broadcast-driven reloads, which only reload when permission is already held and
     * never ask for it, unlike onResume.
     */
    private void reloadContactsIfPermitted() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
            loadContacts();
        }
    }

    // Inserts a letter header before each run of contacts sharing the same initial
    private void updateSectionHeaders() {
        // The empty prior header means the first contact always gets one. Because size() is read
        // on every pass and addItem at i pushes the person to i+1, the next pass meets that same
        // person, finds an equal header and moves on; e.g. [Ann, Amy, Bob] becomes [A, Ann, Amy,
        // B, Bob].
        String priorHeader = "";
        for (int i = 0; i < adapter.getItems().size(); ++i) {
            if (adapter.getItem(i).getViewType() == 1) {
                ContactUtils.Person person = (ContactUtils.Person) adapter.getItem(i);
                String contactName = person.displayName;
                // Nameless contacts share the "#" header, and uppercasing lets "ann" and "Amy"
                // share "A".
                String currentHeader = (TextUtils.isEmpty(contactName)) ? "#" : String.valueOf(contactName.charAt(0));
                currentHeader = currentHeader.toUpperCase();
                if (!priorHeader.equals(currentHeader)) {
                    adapter.addItem(new TextItem(currentHeader), i);
                    priorHeader = currentHeader;
                }
            }
        }
    }

    private void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));

        // Two-type adapter: contact rows are bound in bindPrimary using the invite row layout, and
        // header rows in bindSecondary using the section header layout.
        adapter = new MultiTypeAdapter<MultiTypeAdapter.Typed, ItemHolder>(
                ItemHolder.class, R.layout.layout_list_item_invite_contacts, ItemHolder.class, R.layout.layout_item_contact_section_header, R.id.swipeLayout) {

            // Gives the fast scroller a letter for a position; header rows, out-of-range positions
            // and nameless contacts yield an empty string.
            @Override
            public String getSectionName(int position) {
                String currentHeader = "";
                if (position != RecyclerView.NO_POSITION
                        && adapter.getItemCount() > position
                        && adapter.getItem(position).getViewType() == 1) {
                    String contactName = ((ContactUtils.Person) adapter.getItem(position)).displayName;
                    currentHeader = (TextUtils.isEmpty(contactName) || contactName.length() <= 0) ? "" : String.valueOf(contactName.charAt(0));
                    currentHeader = currentHeader.toUpperCase();
                }
                return currentHeader;
            }

            @Override
            protected void bindPrimary(ItemHolder holder, Typed item, int position) {
                // Full details are reloaded for the row's contact on every bind. The adapter
                // item's selection flag is saved first and copied onto the loaded object, since
                // that flag is the only selection state.
                ContactUtils.Person p = (ContactUtils.Person) adapter.getItem(position);
                boolean visibility = p.visible;

                p = ContactUtils.loadPerson(InviteUserActivity.this, new ContactInfo(p.contactId, p.displayName, p.lookupKey));
                p.starred = ContactUtils.matchLinkedContact(p, null);
                p.visible = visibility;
                // Cached data for this contact id, when present, overrides userId, imHandle and
                // the starred flag from matchLinkedContact. Afterwards the loaded emails and
                // phones are written back onto the adapter item, the same object held in contacts,
                // so later searches can match rows that have already been shown.
                ContactUtils.Person person = PersonCache.getInstance().getPerson(p.contactId);

                if (person != null) {
                    p.userId = person.userId;
                    p.imHandle = person.imHandle;
                    p.starred = person.starred;
                }

                ((ContactUtils.Person) adapter.getItem(position)).emails = p.emails;
                ((ContactUtils.Person) adapter.getItem(position)).phones = p.phones;

                View rootView = holder.getItemView();
                AppCompatImageView profilePic = (AppCompatImageView) rootView.findViewById(R.id.iv_list_item_contacts_profile_pic);
                LinearLayout llContacts = (LinearLayout) rootView.findViewById(R.id.ll_list_item_contacts);
                RobotoTextView fullName = (RobotoTextView) rootView.findViewById(R.id.tv_list_item_contacts_full_name);
                RobotoTextView number = (RobotoTextView) rootView.findViewById(R.id.tv_list_item_contacts_number);
                AppCompatImageView isViaUser = (AppCompatImageView) rootView.findViewById(R.id.iv_list_item_contacts_is_via);
                AppCompatCheckBox chkSelect = (AppCompatCheckBox) rootView.findViewById(R.id.chkSelect);

                // The listener is removed before setChecked so that restoring a recycled row's
                // state does not fire checkListener and flip a contact's flag. The tag tells the
                // listener which position this checkbox now belongs to.
                chkSelect.setTag(position);
                chkSelect.setOnCheckedChangeListener(null);
                chkSelect.setChecked(p.visible);
                chkSelect.setOnCheckedChangeListener(checkListener);

                // Tapping the row body flips the same flag the checkbox shows, then rebinds the
                // row so the checkbox follows.
                llContacts.setTag(position);
                llContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int postion = (int) v.getTag();
                        ((ContactUtils.Person) adapter.getItems().get(postion)).visible = !((ContactUtils.Person) adapter.getItems().get(postion)).visible;
                        supportInvalidateOptionsMenu();
                        adapter.notifyItemChanged(postion);
                    }
                });

                SwipeLayout swipeLayout = (SwipeLayout) rootView.findViewById(R.id.swipeLayout);
                // Swiping is switched off for these rows.
                swipeLayout.setSwipeEnabled(false);
                // An empty photo array means no stored photo, so a gray letter avatar is generated
                // from the name instead; only a real photo is kept on p.photo.
                byte[] profileImage = ContactUtils.getContactPhoto(InviteUserActivity.this, p.contactId);
                if (profileImage.length == 0) {
                    profileImage = BitmapUtils.createLetterAvatar(p.displayName,
                            ContextCompat.getColor(InviteUserActivity.this, R.color.color_gray),
                            Color.WHITE,
                            BitmapUtils.AvatarSize.SMALL);
                } else {
                    p.photo = profileImage;
                }

                // Glide crops the photo or avatar to a circle, with drawables shown while it loads
                // and if it fails.
                Glide.with(InviteUserActivity.this).load(profileImage)
                        .transform(new CircleCropTransformation(InviteUserActivity.this))
                        .placeholder(R.drawable.ic_default_image_settings_new)
                        .error(R.drawable.ic_default_image_settings)
                        .into(profilePic);

                fullName.setText(p.displayName);
                // INVISIBLE hides the indicator for unstarred contacts but still reserves its
                // space.
                isViaUser.setVisibility(p.starred ? View.VISIBLE : View.INVISIBLE);
                number.setText(getPrimaryContact(p.phones, p.emails, p.imHandle));
            }

            // Header rows only show the TextItem's letter.
            @Override
            protected void bindSecondary(ItemHolder holder, Typed item, int position) {
                TextItem textItem = (TextItem) adapter.getItem(position);
                RobotoTextView sectionHeader = (RobotoTextView) holder.getItemView().findViewById(R.id.tv_section_header_text);
                sectionHeader.setText(textItem.getText());
            }
        };
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Parses with ContactUtils.defaultRegion and formats the result in international form; on any
     * parse or format exception the input is returned unchanged.
     */
    private String toInternationalNumber(String rawPhoneNumber) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String phoneNumber = rawPhoneNumber;
        try {
            Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(rawPhoneNumber, ContactUtils.defaultRegion);
            phoneNumber =
                    phoneNumberUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            // Do nothing, formatting failure
        }
        return phoneNumber;
    }

    /**
     * Picks the row's subtitle: the first phone with a number, else the first non-empty email,
     * else the IM handle, or "" when that is null or empty. E.g. no phones and emails ["", "x@y"]
     * gives "x@y".
     */
    private String getPrimaryContact(List<ContactUtils.Person.Phone> phoneList, List<ContactUtils.Person.Email> emails, String userName) {
        for (ContactUtils.Person.Phone phone : phoneList) {
            if (!TextUtils.isEmpty(phone.number)) {
                // The string sent for formatting joins normalizedNumber with the display-formatted
                // number.
                return toInternationalNumber(phone.normalizedNumber + ContactUtils.formatPhoneNumber(phone.number));
            }
        }

        for (ContactUtils.Person.Email email : emails) {
            if (!TextUtils.isEmpty(email.value)) {
                return email.value;
            }
        }

        if (TextUtils.isEmpty(userName)) {
            userName = "";
        }

        return userName;
    }


    private void loadContacts() {
        fetchContacts();
    }

    /**
     * Starts from an empty list that the load's results are appended to.
     */
    private void fetchContacts() {
        contacts = new ArrayList<>();
        final long start = System.currentTimeMillis();

        ContactStore contactStore = ContactStore.create(this);
        // Cancelling the previous load first keeps two loads from appending into the same fresh
        // list.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        loadSubscription = contactStore
                .loadContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<ContactUtils.Person>>() {

                    @Override
                    public void onNext(ArrayList<ContactUtils.Person> people) {
                        onContactsLoaded(people);
                    }

                    @Override
                    public void onCompleted() {
                        Log.e(activityClass.getSimpleName(), "Total Contact: " + contacts.size());
                    }

                    // Errors are only logged; the list keeps whatever was shown before.
                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            Log.e(activityClass.getSimpleName(), "#onError: " + e.getMessage());
                        } else {
                            Log.e(activityClass.getSimpleName(), "#onError: Unknown");
                        }
                    }

                    // Each emission is appended to contacts, which is then re-sorted and copied
                    // into the adapter with fresh headers, so the list is rebuilt on every batch.
                    public void onContactsLoaded(ArrayList<ContactUtils.Person> contacts) {
                        InviteUserActivity.this.contacts.addAll(contacts);

                        Collections.sort(InviteUserActivity.this.contacts, nameComparator);
                        adapter.clearItems();
                        adapter.appendItems(new ArrayList<MultiTypeAdapter.Typed>(InviteUserActivity.this.contacts));
                        updateSectionHeaders();

                        // With text in the search box, the full list just built is replaced by the
                        // filtered view, so a reload keeps the user's search.
                        if (mSearchView != null && !TextUtils.isEmpty(mSearchView.getQuery().toString())) {
                            List<ContactUtils.Person> filteredContacts = filterContacts(InviteUserActivity.this.contacts, mSearchView.getQuery().toString());
                            showContacts(filteredContacts);
                        }
                    }
                });
    }

    /**
     * Sorts the given list in place, replaces every adapter item with it, adds headers and scrolls
     * back to the top.
     */
    private void showContacts(List<ContactUtils.Person> contacts) {
        Collections.sort(contacts, nameComparator);
        adapter.setItems(new ArrayList<MultiTypeAdapter.Typed>(contacts));
        updateSectionHeaders();
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * An empty query returns a copy of all contacts. Otherwise matching is a case-insensitive
     * substring test: name first, phones only if the name missed, emails always, and the contains
     * check keeps each person once. E.g. "ann" matches the display name "Joanne".
     */
    private List<ContactUtils.Person> filterContacts(List<ContactUtils.Person> contactList, String query) {
        List<ContactUtils.Person> filteredContacts = new ArrayList<>();

        if (query.isEmpty()) {
            filteredContacts.addAll(contactList);
        } else {
            for (ContactUtils.Person person : contactList) {
                if ((!TextUtils.isEmpty(person.displayName)) && person.displayName.toLowerCase().contains(query.toLowerCase())) {
                    if (!filteredContacts.contains(person)) {
                        filteredContacts.add(person);
                    }
                } else if (person.phones != null && person.phones.size() > 0) {
                    for (ContactUtils.Person.Phone phone : person.phones) {
                        if (!TextUtils.isEmpty(phone.number)) {
                            if (phone.number.toLowerCase().contains(query.toLowerCase())) {
                                if (!filteredContacts.contains(person)) {
                                    filteredContacts.add(person);
                                }
                            }
                        }
                    }
                }
                if (person.emails != null && person.emails.size() > 0) {
                    for (ContactUtils.Person.Email email : person.emails) {
                        if (email.value.toLowerCase().contains(query.toLowerCase())) {
                            if (!filteredContacts.contains(person)) {
                                filteredContacts.add(person);
                            }
                        }
                    }
                }
            }
        }
        return filteredContacts;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Filters a snapshot off the main thread and shows the result on it. The previous search is
     * cancelled, so an older, slower result cannot overwrite a newer one. Returning false leaves
     * SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        final String query = newText;
        // Copying contacts keeps the background filter from iterating a list that the main thread
        // may change in the meantime.
        final List<ContactUtils.Person> snapshot = new ArrayList<>(contacts);
        searchSubscription = Observable.just(query)
                .map(new Func1<String, List<ContactUtils.Person>>() {
                    @Override
                    public List<ContactUtils.Person> call(String query) {
                        return filterByQuery(query);
                    }

                    public List<ContactUtils.Person> filterByQuery(String query) {
                        final List<ContactUtils.Person> filteredList = filterContacts(snapshot, query);
                        return filteredList;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContactUtils.Person>>() {
                    @Override
                    public void call(List<ContactUtils.Person> contactList) {
                        applyFilter(contactList);
                    }

                    public void applyFilter(List<ContactUtils.Person> contactList) {
                        showContacts(contactList);
                    }
                });
        return false;
    }

    /**
     * True when any row in the adapter is selected; false when none is, or when the adapter is
     * still null.
     */
    private boolean hasSelectedContacts() {
        if (adapter != null) {
            for (MultiTypeAdapter.Typed item : adapter.getItems()) {
                if (item instanceof ContactUtils.Person) {
                    if (((ContactUtils.Person) item).visible) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends the contact ids of selected rows in the adapter. Selected contacts that the current
     * search hides are not in the adapter, so they are not sent.
     */
    @OnClick(R.id.btnInvite)
    public void OnInviteClick() {
        if (!hasSelectedContacts()) {
            // With nothing selected, only a message is shown.
            showMessageText("Please select contact before invite");
        } else {
            ArrayList<String> contacts = new ArrayList<>();
            for (MultiTypeAdapter.Typed item : adapter.getItems()) {
                if (item instanceof ContactUtils.Person) {
                    ContactUtils.Person contact = (ContactUtils.Person) item;
                    if (contact.visible) {
                        contacts.add(contact.contactId);
                    }
                }
            }
            inviteContacts(contacts);
        }
    }

    /**
     * Sets or clears selection only on rows currently in the adapter, then redraws all rows and
     * the menu.
     */
    private void selectAllContacts(boolean visibility) {
        if (adapter != null) {
            for (MultiTypeAdapter.Typed item : adapter.getItems()) {
                if (item instanceof ContactUtils.Person) {
                    ContactUtils.Person contact = (ContactUtils.Person) item;
                    contact.visible = visibility;
                }
            }

            adapter.notifyDataSetChanged();
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Adds the contact, rebuilds the full sorted list with headers, then reapplies any active
     * search, the same way onContactsLoaded does.
     */
    public void onContactInserted(ContactUtils.Person contact) {
        Log.e(activityClass.getSimpleName(), "onInsert() called with: person = [" + contact + "]");
        contacts.add(contact);
        Collections.sort(contacts, nameComparator);
        adapter.clearItems();
        adapter.appendItems(new ArrayList<MultiTypeAdapter.Typed>(contacts));
        updateSectionHeaders();
        if (mSearchView != null && !TextUtils.isEmpty(mSearchView.getQuery().toString())) {
            List<ContactUtils.Person> filteredContacts = filterContacts(contacts, mSearchView.getQuery().toString());
            showContacts(filteredContacts);
        }
    }

    /**
     * Replaces the contact in place at its current position, without re-sorting or rebuilding
     * headers. If the contact is missing from either list, e.g. hidden by a search, neither list
     * changes.
     */
    public void onContactUpdated(ContactUtils.Person person) {
        Log.e(activityClass.getSimpleName(), "onUpdate() called with: person = [" + person + "]");
        int idx = indexOfContact(contacts, person.contactId);
        int adapterIdx = indexOfAdapterContact(adapter.getItems(), person.contactId);
        if (idx == -1 || adapterIdx == -1) {
            return;
        }
        contacts.set(idx, person);
        adapter.replaceItem(adapterIdx, person);
    }

    /**
     * Removes the contact from both lists, but only when it is present in both.
     */
    public void onContactDeleted(String contactId) {
        Log.e(activityClass.getSimpleName(), "onDelete() called with: contactId = [" + contactId + "]");
        int idx = indexOfContact(contacts, contactId);
        int adapterIdx = indexOfAdapterContact(adapter.getItems(), contactId);
        if (idx == -1 || adapterIdx == -1) {
            return;
        }
        contacts.remove(idx);
        adapter.removeItem(adapterIdx);
    }

    /**
     * Linear search by contact id; returns -1 when absent.
     */
    public int indexOfContact(List<ContactUtils.Person> contactList, String contactId) {
        for (int i = 0; i < contactList.size(); i++) {
            if (contactId.equals(contactList.get(i).contactId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over adapter items, skipping header rows and returning an adapter position.
     */
    public int indexOfAdapterContact(List<MultiTypeAdapter.Typed> contactList, String contactId) {
        for (int i = 0; i < contactList.size(); i++) {
            if (contactList.get(i) instanceof ContactUtils.Person && contactId.equals(((ContactUtils.Person) contactList.get(i)).contactId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Without a network connection or a signed-in user id nothing is sent; the second case is only
     * logged.
     */
    private void inviteContacts(ArrayList<String> contacts) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showSnackbar(R.string.default_no_internet_connection_message);
            return;
        }

        if (TextUtils.isEmpty(getSignedInUserId())) {
            Log.e(activityClass.getSimpleName(), "User id is null");
            return;
        }

        showProgress();
        // Looks up phone and email payloads for the chosen ids. If both come back empty there is
        // nothing to invite, so the progress indicator is hidden again.
        inviteRequests = ContactStore.create(this).queryPhonesByIds(contacts);
        inviteIds = ContactStore.create(this).queryEmailsByIds(contacts);

        if (inviteRequests.size() == 0 && inviteIds.size() == 0) {
            showMessageText("Please select contact before invite");
            hideProgress();
            return;
        }

        ContactSyncRequest request = new ContactSyncRequest();
        request.setUserId(getSignedInUserId());
        request.setPhones(inviteRequests);
        request.setEmails(inviteIds);

        // Sent asynchronously, and Retrofit runs the callback on the main thread. Only an HTTP
        // success whose "status" field is "1" shows the server message and clears the selection;
        // any other response just hides progress.
        ApiServices.createInviteUsersService().inviteUsers(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    logResponse(activityClass, response.body().toString());
                    if (response.body().get("status").getAsString().equals("1")) {
                        StatusMessageResponse inviteResponse = new Gson().fromJson(response.body(), StatusMessageResponse.class);
                        showMessageText(inviteResponse.getMessage());
                        selectAllContacts(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure hides the progress indicator and shows a message.
                hideProgress();
                showSnackbar(R.string.default_no_internet_connection_message);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        });
    }
}
