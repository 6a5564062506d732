/*
 * Searches users as the query is typed and lists the matches with avatars. Text of three or more
 * characters sends a request to the search service, and the JSON reply is parsed into a contact
 * list. A background task marks results that match locally cached contacts, then fills the shared
 * adapter and attaches it to the list on the main thread. Clearing the text empties the adapter,
 * and tapping a row opens that user's details.
 */
package com.pelvevan.android.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.SearchUserDetailsActivity;
import com.pelvevan.android.api.ApiServices;
import com.pelvevan.android.api.requestmodel.SearchRequest;
import com.pelvevan.android.api.responsemodel.ContactListResponse;
import com.pelvevan.android.base.BaseAppCompatActivity;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.base.BaseRecyclerAdapter;
import com.pelvevan.android.cache.PersonCache;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.ContactUtils;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.viewholder.SearchViewHolder;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchViewHolder.OnSearchItemClickListener {
    private static final Class selfClass = SearchFragment.class;

    @BindView(R.id.sv_search)
    SearchView mSearchView;

    @BindView(R.id.rv_search)
    RecyclerView mRecyclerView;
    private BaseAppCompatActivity activity;

    /**
     * Built in onViewCreated and reused for every search, but attached to the list only once the
     * first non-empty result has been processed.
     */
    private BaseRecyclerAdapter adapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes hosting this fragment in anything but a BaseAppCompatActivity fail at
        // attach time.
        activity = (BaseAppCompatActivity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity.getSupportActionBar().setTitle(R.string.title_search_fragment);

        mSearchView.setOnQueryTextListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

        adapter = new BaseRecyclerAdapter<ContactListResponse.ContactItem, SearchViewHolder>(SearchViewHolder.class, R.layout.layout_list_item_search) {
            @Override
            protected void bindItem(SearchViewHolder holder, ContactListResponse.ContactItem item, int position) {

                loadAvatar(item.getFirstName() + " " + item.getLastName(), item.getProfileImage(), holder.getmAppCompatImageView());

                holder.setmOnSearchItemClickListener(SearchFragment.this);
                holder.getmLinearLayout().setTag(item);
                holder.getmRobotoTextViewFullName().setText(item.getFullName());
                holder.getmRobotoTextViewUsername().setText(item.getUsername());
            }
        };
    }

    private void loadAvatar(String name, String url, AppCompatImageView imageView) {
        // TextUtils.isEmpty covers both null and "", so a user without a picture gets a gray
        // letter avatar built from the name; both branches are circle-cropped with the same
        // placeholder and error images.
        if (TextUtils.isEmpty(url)) {
            byte[] coverImage = BitmapUtils.createLetterAvatar(name, ContextCompat.getColor(getContext(), R.color.color_gray), -1, BitmapUtils.AvatarSize.LARGE);
            Glide.with(this)
                    .load(coverImage)
                    .transform(new CircleCropTransformation(getContext()))
                    .placeholder(R.drawable.ic_default_image_settings_new)
                    .error(R.drawable.ic_default_image_settings)
                    .into(imageView);
        } else {
            Glide.with(this)
                    .load(url)
                    .transform(new CircleCropTransformation(getContext()))
                    .placeholder(R.drawable.ic_default_image_settings_new)
                    .error(R.drawable.ic_default_image_settings)
                    .into(imageView);
        }

    }

    /**
     * Returning true marks the submit as handled; searching is driven entirely by
     * onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Only three or more characters query the server: "ab" does nothing, "abc" sends a request
        // with the text and the current user id, and each further keystroke sends another. One or
        // two characters leave the current list as it is.
        if (s.length() > 2) {
            ApiServices.createSearchService()
                    .search(new SearchRequest(s, getUserId()))
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                            if (response.isSuccessful()) {
                                logResponse(selfClass, response.body().toString());
                                // The body is turned back into a string and parsed with Gson into
                                // ContactListResponse, so its fields must match that model's
                                // names.
                                ContactListResponse searchResponse = new Gson().fromJson(response.body().toString(),
                                        ContactListResponse.class);
                                displayResults(searchResponse);
                            } else {
                                handleError(response);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            hideLoading();
                        }
                    });
        } else if (s.length() == 0) {
            adapter.clearItems();
        }
        return true;
    }

    private void displayResults(ContactListResponse searchResponse) {
        // An empty data list shows the no-data message and clears the old rows, so results from an
        // earlier query do not linger.
        if (searchResponse.getData().size() == 0) {
            showMessage(R.string.default_no_data_found);
            adapter.clearItems();
        } else {
            // The cross-reference against cached contacts loops over every result, person and IM
            // entry, so it runs off the main thread.
            new ContactMatchTask(searchResponse).execute(new Void[0]);
        }

    }

    /*
     * Appends the name of a matching local contact to each search result in the background,
     * then shows the results.
     */
    public class ContactMatchTask extends AsyncTask {

        private ContactListResponse searchResponse;

        public ContactMatchTask(ContactListResponse searchResponse) {
            this.searchResponse = searchResponse;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on the background thread. The cast works because displayResults passes a Void[]
            // as the whole argument array.
            return appendContactNames((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object aVoid) {

            // Runs on the main thread, where touching the adapter and RecyclerView is allowed; the
            // result is always null.
            updateAdapter((Void) aVoid);
        }

        protected Void appendContactNames(Void... params) {

            // An empty cache skips matching and leaves the results untouched.
            if (PersonCache.getInstance().getPersons().size() > 0) {
                for (ContactListResponse.ContactItem contactItem : searchResponse.getData()) {
                    for (Map.Entry<String, ContactUtils.Person> personEntry : PersonCache.getInstance().getPersons().entrySet()) {
                        for (ContactUtils.Person.Im personIm : personEntry.getValue().ims) {
                            // A result matches when its username equals an IM value of a cached
                            // person. Example: result Ana Lee with username ana1 and a person
                            // "Annie" holding IM ana1 gets last name "Lee (Annie)"; a second
                            // matching IM for Annie finds "Ana Lee (Annie)" already contains
                            // "Annie" and adds nothing.
                            if (contactItem.getUsername().equals(personIm.value) &&
                                    !(contactItem.getFirstName() + " " + contactItem.getLastName()).contains(personEntry.getValue().displayName)) {
                                contactItem.setLastName(contactItem.getLastName() + " (" + personEntry.getValue().displayName + ")");
                            }
                        }
                    }
                }
            }

            return null;
        }

        protected void updateAdapter(Void aVoid) {
            super.onPostExecute(aVoid);
            // replaceItems swaps in the new results, and setAdapter attaches the adapter on the
            // first run and attaches it again on later ones.
            adapter.replaceItems(searchResponse.getData());
            mRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    public void onSearchItemClick(ContactListResponse.ContactItem item) {
        // Opens the details screen for the tapped user's id; the third argument is always false
        // from here.
        startActivityWith(SearchUserDetailsActivity.createIntent(activity, item.getUserId(), false));
    }
}
