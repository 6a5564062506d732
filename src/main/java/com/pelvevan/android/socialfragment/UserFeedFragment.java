/*
 * Shows the feed of the social account picked in a spinner, with Facebook and Twitter accounts
 * handled by different views. Accounts are read as JSON from preferences. A Facebook account
 * becomes the current access token, and one Graph request loads its posts into a RecyclerView,
 * where swipes reveal like and comment actions and a tap opens the post in SocialActivity. A
 * Twitter account loads its user timeline into a ListView with pull-to-refresh. feedItems,
 * replaced on each Facebook load, is shared by the swipe, click and comment handlers, and
 * commentPosition carries the tapped row from the comment action to the dialog's OK button.
 */
package com.pelvevan.android.socialfragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;
import com.pelvevan.android.R;
import com.pelvevan.android.activity.HomeActivity;
import com.pelvevan.android.base.BaseAppCompatActivity;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.base.BaseRecyclerAdapter;
import com.pelvevan.android.customview.ImageViewRounded;
import com.pelvevan.android.customview.RobotoTextView;
import com.pelvevan.android.model.facebook.Datum;
import com.pelvevan.android.model.facebook.Likes;
import com.pelvevan.android.model.facebook.UserFeedResponse;
import com.pelvevan.android.util.DateFormatHelper;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.util.SwipeRevealHelper;
import com.pelvevan.android.viewholder.UserFeedViewHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies its layout through getLayoutId and uses the loading, error and navigation helpers
 * inherited from BaseFragment.
 */
public class UserFeedFragment extends BaseFragment {

    /**
     * The Facebook feed uses recyclerViewUserFeed, the Twitter feed uses lvFeed inside
     * swipeLayout, and tvNoData replaces both when nothing can be shown.
     */
    @BindView(R.id.recyclerViewUserFeed)
    RecyclerView recyclerViewUserFeed;

    @BindView(R.id.fabAddNewPost)
    FloatingActionButton fabAddNewPost;

    @BindView(R.id.spinnerUserList)
    Spinner spinnerUserList;

    @BindView(R.id.swipeLayout)
    SwipeRefreshLayout swipeLayout;

    @BindView(R.id.lvFeed)
    ListView lvFeed;

    @BindView(R.id.tvNoData)
    RobotoTextView tvNoData;

    /**
     * Renders each Datum by delegating to bindFeedItem, so all row logic lives in that one method.
     */
    private BaseRecyclerAdapter<Datum, UserFeedViewHolder> feedAdapter;
    private SwipeRevealHelper swipeHelper;
    /**
     * Replaced with a fresh list on every successful Facebook load and indexed by adapter position
     * from the swipe, click and comment handlers, so it holds nothing until the first load
     * completes.
     */
    private ArrayList<Datum> feedItems;
    private AlertDialog commentDialog;
    /**
     * Written when a row's comment action is tapped, just before the dialog opens, and read by the
     * dialog's OK button to find the post.
     */
    private int commentPosition;
    private EditText commentInput;
    /**
     * Reset on every toggle and set only inside the asynchronous likes-summary callback.
     */
    private boolean hasLiked;
    private BaseAppCompatActivity hostActivity;
    /**
     * Stays null until setupAccountSpinner finds a stored account list, and
     * restoreAccountSelection tests it to decide whether the spinner must be rebuilt.
     */
    private AccountSpinnerAdapter accountAdapter;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to a HomeActivity; any other host
        // throws ClassCastException here.
        hostActivity = (HomeActivity) context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news_feed;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostActivity.getSupportActionBar().setTitle(R.string.title_activity_social);

        // The SDK is initialised before any Graph request, all of which are started later by
        // spinner selection, swipe actions or the comment dialog.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        // The spinner's selection listener loads feeds that go into feedAdapter and rely on
        // commentDialog, both of which the next two calls create.
        setupAccountSpinner();

        setupRecyclerView();

        setupCommentDialog();
    }

    private void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewUserFeed.setLayoutManager(layoutManager);
        recyclerViewUserFeed.addItemDecoration(new DividerItemDecoration(getActivity()));

        feedAdapter = new BaseRecyclerAdapter<Datum, UserFeedViewHolder>(UserFeedViewHolder.class, R.layout.list_item_user_feed) {

            @Override
            protected void bindItem(UserFeedViewHolder viewHolder, Datum model, int position) {
                bindFeedItem(viewHolder, model, position);
                // Logs the adapter's item count on every bind.
                Log.i("UserFeedFragment", "populateViewHolder: " + feedAdapter.getItemCount());
            }
        };
        recyclerViewUserFeed.setAdapter(feedAdapter);
        recyclerViewUserFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Because && binds tighter than ||, this reads dy > 0 || (dy < 0 && shown). Any
                // downward scroll, or an upward scroll while the button is visible, hides it, but
                // only once the list holds more than 3 items. For example, with 5 items and dy =
                // 12 the button hides; with 3 items it stays.
                if (dy > 0 || dy < 0 && fabAddNewPost.isShown()) {
                    if (recyclerViewUserFeed.getAdapter().getItemCount() > 3) {
                        fabAddNewPost.hide();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The button comes back whenever scrolling stops, so it is hidden only during
                // motion.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fabAddNewPost.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // A left swipe reveals the like action and a right swipe the comment action. Taps and long
        // presses on the front view are routed through the same callback.
        swipeHelper = new SwipeRevealHelper(recyclerViewUserFeed, new SwipeRevealHelper.SwipeCallback() {

            @Override
            public boolean onSwipeLeft(Object item, SwipeRevealHelper.SwipeViewHolder holder) {
                // The click listener is installed again on every swipe, on the view revealed for
                // this holder.
                RobotoTextView ivUserFeedItemLike = ButterKnife.findById(holder.getRevealLeft(), R.id.ivUserFeedItemLike);

                ivUserFeedItemLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the like is tapped, not when the row was
                        // swiped, so it follows the row if the list has shifted in between.
                        toggleLikeForPost(feedItems.get(holder.getAdapterPosition()).getId());
                    }
                });
                swipeHelper.settleFront();
                return true;
            }

            @Override
            public boolean onSwipeRight(Object item, SwipeRevealHelper.SwipeViewHolder holder) {
                RobotoTextView ivUserFeedItemComment = ButterKnife.findById(holder.getRevealRight(), R.id.ivUserFeedItemComment);

                ivUserFeedItemComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Keeps the tapped row so the dialog's OK handler knows which post in
                        // feedItems to comment on.
                        commentPosition = holder.getAdapterPosition();
                        commentDialog.show();
                    }
                });
                swipeHelper.settleFront();
                return true;
            }

            @Override
            public void onItemClick(Object item, SwipeRevealHelper.SwipeViewHolder holder, int position) {
                // Taps are ignored when no account is selected, because the detail screen needs
                // the account's id and name.
                Account selectedItem = ((Account) spinnerUserList.getSelectedItem());

                if (selectedItem == null) return;

                View front = holder.getFront();
                ImageView image = ButterKnife.findById(front, R.id.imageViewVideoPreviewOne);
                ImageView imageTwo = ButterKnife.findById(front, R.id.imageViewVideoPreviewTwo);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                imageTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                // Copies the post fields and the selected account into extras for SocialActivity.
                Datum datum = feedItems.get(position);
                Bundle bundle = new Bundle();

                // The value 1 here and 2 in viewOnClick tell SocialActivity which screen to show;
                // the add-account menu item passes no bundle at all.
                bundle.putInt("which_fragment_to_replace", 1);

                if (datum.getComments() != null) {
                    bundle.putParcelable("FACEBOOK_POST_COMMENTS", datum.getComments());
                }

                bundle.putString("USER_POST_DATETIME", datum.getCreatedTime());

                // As in bindFeedItem, the description stands in for the message when the post has
                // none.
                if (datum.getMessage() == null) {
                    bundle.putString("USER_POST_MESSAGE", datum.getDescription());
                } else {
                    bundle.putString("USER_POST_MESSAGE", datum.getMessage());
                }
                bundle.putString("USER_POST_ID", datum.getId());

                bundle.putString("user_id", selectedItem.getUserId());
                bundle.putString("USER_NAME", selectedItem.getUserName());
                bundle.putString("POST_TYPE", datum.getType());

                // The profile URL is built by formatting a string resource with the selected
                // account's user id.
                bundle.putString("USER_PROFILE_URL", getString(R.string.str_facebook_user_profile, selectedItem.getUserId()));
                bundle.putString("USER_POST_IMAGE_URL", datum.getFullPicture());
                bundle.putString("LINK", datum.getLink());

                startActivityWith(SocialActivity.createIntent(hostActivity, bundle));
            }

            @Override
            public void onItemLongClick(Object item, SwipeRevealHelper.SwipeViewHolder holder, int position) {
                // A long press toggles the centre overlay. When it is being shown, a bitmap the
                // size of the front view is filled with a solid colour, blurred, and set as the
                // overlay's background.
                if (holder.getCenterView().getVisibility() == View.GONE) {
                    holder.getCenterView().bringToFront();
                    holder.getCenterView().setVisibility(View.VISIBLE);
                    // The front view must already be laid out, because Bitmap.createBitmap rejects
                    // a width or height of zero.
                    Bitmap bitmap = Bitmap.createBitmap(holder.getFront().getWidth(), holder.getFront().getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(ContextCompat.getColor(getContext(), R.color.backgroundlight_));
                    Bitmap blurredBitmap = blurBitmap(getContext(), bitmap);
                    holder.getCenterView().setBackground(new BitmapDrawable(getResources(), blurredBitmap));
                } else {
                    holder.getCenterView().setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means only this fragment's add-account item appears, whatever the host
        // inflated earlier.
        menu.clear();
        inflater.inflate(R.menu.menu_add_account, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_account:
                // A null bundle opens SocialActivity with no extras, unlike the tap and fab paths.
                startActivityWith(SocialActivity.createIntent(hostActivity, null));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shrinks the bitmap by scaleFactor, then blurs it with ScriptIntrinsicBlur at the given
     * radius, which must lie in (0, 25]. The result stays small. For example, a 1000x400 input
     * becomes Math.round(1000 * 0.4) = 400 by Math.round(400 * 0.4) = 160, and the 400x160 blurred
     * bitmap is stretched when used as a background. Blurring fewer pixels is cheaper, and the
     * scaling itself softens the image.
     */
    public Bitmap blurBitmap(Context context, Bitmap bitmap) {
        float scaleFactor = 2.5f;
        float radius = 7.5f;

        Bitmap bitmapOrigin = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * (1f / scaleFactor)),
                Math.round(bitmap.getHeight() * (1f / scaleFactor)),
                false);

        // A second bitmap of the same reduced size receives the blurred pixels.
        Bitmap bitmapResult = Bitmap.createBitmap(bitmapOrigin);

        // A new RenderScript context is created on every call and destroyed before returning.
        RenderScript rs = RenderScript.create(context);

        // U8_4 matches the four bytes per pixel of ARGB_8888 bitmaps.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, bitmapOrigin);
        Allocation tmpOut = Allocation.createFromBitmap(rs, bitmapResult);

        theIntrinsic.setRadius(radius);

        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(bitmapResult);

        // Destroying the allocations, the script and the context releases their native resources;
        // the returned bitmap already holds the copied pixels.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return bitmapResult;
    }

    /**
     * Parses the stored account list and, if there is one, puts it in the spinner. The selection
     * listener is installed in every case, and it decides which feed view is visible and starts
     * the matching load.
     */
    private void setupAccountSpinner() {
        String userData = PrefsManager.getInstance(getContext()).getString("key_twitter_user_data");
        SocialAccountList socialAccountList = null;
        // An absent or empty preference leaves socialAccountList null, which hides the add-post
        // button and leaves the spinner's adapter untouched.
        if (!TextUtils.isEmpty(userData)) {
            socialAccountList = new Gson().fromJson(userData, SocialAccountList.class);
        }
        if (socialAccountList != null) {

            accountAdapter = new AccountSpinnerAdapter(getContext(), socialAccountList.getAccounts());
            spinnerUserList.setAdapter(accountAdapter);

            // An empty but present list hides the spinner yet still shows the add-post button.
            if (socialAccountList.getAccounts().size() > 0) {
                spinnerUserList.setVisibility(View.VISIBLE);
            } else {
                spinnerUserList.setVisibility(View.GONE);
            }
            fabAddNewPost.setVisibility(View.VISIBLE);
        } else {

            fabAddNewPost.setVisibility(View.GONE);

        }

        spinnerUserList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Account item = (Account) adapterView.getAdapter().getItem(i);
                {

                    if (item != null) {
                        tvNoData.setVisibility(View.GONE);
                        // Accounts whose type is neither value only hide tvNoData and leave the
                        // feed views as they were.
                        if (item.getAccountType().equals("type_facebook")) {

                            recyclerViewUserFeed.setVisibility(View.VISIBLE);
                            swipeLayout.setVisibility(View.GONE);
                            lvFeed.setVisibility(View.GONE);

                            // The token is built from the stored token string, the app id resource
                            // and the account's user id. Making it current means every later Graph
                            // request in this fragment, including feed, likes and comments, acts
                            // as this account.
                            AccessToken accessToken =
                                    new AccessToken(item.getToken(), getResources().getString(R.string.facebook_app_id), item.getUserId(),
                                            null, null, null, null, null);
                            AccessToken.setCurrentAccessToken(accessToken);

                            loadFacebookFeed();
                        } else if (item.getAccountType().equals("type_twitter")) {

                            recyclerViewUserFeed.setVisibility(View.GONE);
                            swipeLayout.setVisibility(View.VISIBLE);
                            lvFeed.setVisibility(View.VISIBLE);

                            // The Twitter path only swaps visibility and hands the account to
                            // loadTwitterFeed; no token is set here.
                            loadTwitterFeed(item);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading the accounts again on every resume lets accounts added in SocialActivity appear
        // when the user returns.
        restoreAccountSelection();
    }

    /**
     * Handles four cases. No stored data, or an empty list, shows only tvNoData. A single account,
     * or no populated adapter yet, rebuilds the spinner. Otherwise the spinner is rebuilt and the
     * account selected before is chosen again.
     */
    private void restoreAccountSelection() {
        String userData = PrefsManager.getInstance(getContext()).getString("key_twitter_user_data");
        if (!TextUtils.isEmpty(userData)) {
            SocialAccountList socialAccountList = new Gson().fromJson(userData, SocialAccountList.class);
            if (socialAccountList.getAccounts().size() == 0) {
                fabAddNewPost.setVisibility(View.GONE);
                spinnerUserList.setVisibility(View.GONE);
                recyclerViewUserFeed.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.GONE);
                lvFeed.setVisibility(View.GONE);
                tvNoData.setVisibility(View.VISIBLE);
            } else if (socialAccountList.getAccounts().size() == 1 || accountAdapter == null || accountAdapter.getCount() == 0) {
                setupAccountSpinner();
            } else {
                if (spinnerUserList != null) {
                    if (accountAdapter != null && accountAdapter.getCount() > 0) {
                        spinnerUserList.setVisibility(View.VISIBLE);
                        fabAddNewPost.setVisibility(View.VISIBLE);
                        // The current choice is read before setupAccountSpinner swaps the adapter,
                        // since replacing a spinner's adapter resets its selection.
                        Account selectedUser = (Account) spinnerUserList.getSelectedItem();
                        setupAccountSpinner();
                        if (selectedUser != null) {
                            int selection = -1;
                            for (int i = 0; i < socialAccountList.getAccounts().size(); i++) {
                                Account account = socialAccountList.getAccounts().get(i);
                                // Matching is by user id, so the choice survives reordering. For
                                // example, if the previously selected id now sits at index 2 it is
                                // reselected at 2; if it is gone, index 0 is chosen.
                                if (selectedUser.getUserId().equals(account.getUserId())) {
                                    selection = i;
                                    break;
                                }
                            }
                            if (selection != -1) {
                                spinnerUserList.setSelection(selection);
                            } else {
                                spinnerUserList.setSelection(0);
                            }
                        }
                    }
                }
            }
        } else {
            fabAddNewPost.setVisibility(View.GONE);
            spinnerUserList.setVisibility(View.GONE);
            recyclerViewUserFeed.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.GONE);
            lvFeed.setVisibility(View.GONE);
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a user timeline for the account's screen name, fetching up to 50 tweets per request
     * with replies and retweets. TweetTimelineListAdapter loads and pages it on its own.
     */
    private void loadTwitterFeed(Account item) {
        if (item != null) {
            Log.e("UserFeedFragment", "User Id: " + item.getUserName());
            tvNoData.setVisibility(View.GONE);

            UserTimeline userTimeline = new UserTimeline.Builder()
                    .screenName(item.getUserName())
                    .maxItemsPerRequest(50)
                    .includeReplies(true)
                    .includeRetweets(true)
                    .build();

            final TweetTimelineListAdapter tweetAdapter = new TweetTimelineListAdapter.Builder(getContext())
                    .setTimeline(userTimeline)
                    .setViewStyle(R.style.tw__TweetLightWithActionsStyle)
                    .build();

            lvFeed.setAdapter(tweetAdapter);

            // Each call installs a new refresh listener bound to this call's adapter, so
            // pull-to-refresh always reloads the most recently selected Twitter account.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeLayout.setRefreshing(true);
                    tweetAdapter.refresh(new Callback<TimelineResult<Tweet>>() {
                        @Override
                        public void success(Result<TimelineResult<Tweet>> result) {
                            swipeLayout.setRefreshing(false);
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            // The refresh indicator is stopped on both outcomes, and an error
                            // message is shown only when an exception object is passed.
                            swipeLayout.setRefreshing(false);
                            Log.e("UserFeedFragment", "Refresh Failed");
                            if (exception != null)
                                showError("Error: " + exception.getMessage());
                        }
                    });

                }
            });
        }
    }

    /**
     * Reloads the whole Facebook feed for the current access token after a comment or a like.
     */
    private void reloadFeed(int position) {
        loadFacebookFeed();

    }

    /**
     * Asks the Graph "me" endpoint for only the feed field, with nested likes and comments, and
     * parses the JSON with Gson into UserFeedResponse. A non-null data list replaces the adapter's
     * items; a missing feed or data list shows tvNoData instead.
     */
    private void loadFacebookFeed() {
        showLoading();
        GraphRequest req = GraphRequest
                .newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // Loading is hidden on every completion, including failures that
                                // deliver a null object.
                                hideLoading();
                                // A null object or a null parsed response changes nothing, so the
                                // previous list and views stay on screen.
                                if (object != null) {
                                    UserFeedResponse feedResponse = new Gson().fromJson(object.toString(), UserFeedResponse.class);
                                    if (feedResponse != null) {
                                        if (feedResponse.getFeed() != null) {
                                            if (feedResponse.getFeed().getData() != null) {
                                                // A new list is built each time, so feedItems and
                                                // the adapter always hold the same latest posts for
                                                // the position lookups in the handlers.
                                                feedItems = new ArrayList<>();
                                                feedItems.addAll(feedResponse.getFeed().getData());
                                                feedAdapter.setItems(feedItems);
                                                tvNoData.setVisibility(View.GONE);
                                                recyclerViewUserFeed.setVisibility(View.VISIBLE);
                                            } else {
                                                tvNoData.setVisibility(View.VISIBLE);
                                                recyclerViewUserFeed.setVisibility(View.GONE);
                                            }
                                        } else {
                                            tvNoData.setVisibility(View.VISIBLE);
                                            recyclerViewUserFeed.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        });

        // The field expansion fetches posts together with their likes and comments in one request,
        // which lets bindFeedItem show counts without more calls.
        Bundle parameters = new Bundle();
        parameters.putString(
                "fields",
                "feed{"
                        + "message,description,created_time,full_picture,link,likes{name,id,username,pic},comments{created_time,from,message,id,attachment},name,updated_time,story_tags,type,message_tags,with_tags,picture,sharedposts"
                        + "}");
        req.setParameters(parameters);
        req.executeAsync();
    }

    /**
     * Looks up the row's views on every bind, then fills either the own-post layout or the
     * shared-post layout, hiding the other. Each layout gets avatar, name, time, text, media, a
     * likes line and a comments-and-shares line.
     */
    private void bindFeedItem(final UserFeedViewHolder holder, Datum item, final int position) {
        RobotoTextView tvMainUserPostName, tvMainUserPostDateTime, tvMainUserSharedUserPostName, tvMainUserSharedPostName, tvMainUserSharedUserPostDateTime, tvMainUserSharedUserPostLikes, tvMainUserSharedUserPostShares, tvMainUserSharedPostDateTime, tvMainUserPostLikes, tvMainUserPostShares;
        ImageViewRounded ivMainUserPostImage, ivMainUserSharedPostImage, ivMainUserSharedUserPostImage;
        ImageView ivMainUserPostFeedImage, ivMainUserSharedUserPostFeedImage, imageViewVideoPreviewOne, imageViewVideoPreviewTwo;

        RelativeLayout relativeMainUserPostView;
        LinearLayout llUserFeedUserSharedPost;
        View front = holder.getFront();

        tvMainUserPostName = ButterKnife.findById(front, R.id.tvMainUserPostName);
        tvMainUserPostDateTime = ButterKnife.findById(front, R.id.tvMainUserPostDateTime);
        tvMainUserPostLikes = ButterKnife.findById(front, R.id.tvMainUserPostLikes);
        tvMainUserPostShares = ButterKnife.findById(front, R.id.tvMainUserPostShares);

        tvMainUserSharedUserPostName = ButterKnife.findById(front, R.id.tvMainUserSharedUserPostName);
        tvMainUserSharedPostName = ButterKnife.findById(front, R.id.tvMainUserSharedPostName);
        tvMainUserSharedUserPostDateTime = ButterKnife.findById(front, R.id.tvMainUserSharedUserPostDateTime);
        tvMainUserSharedUserPostLikes = ButterKnife.findById(front, R.id.tvMainUserSharedUserPostLikes);
        tvMainUserSharedUserPostShares = ButterKnife.findById(front, R.id.tvMainUserSharedUserPostShares);
        tvMainUserSharedPostDateTime = ButterKnife.findById(front, R.id.tvMainUserSharedPostDateTime);

        ivMainUserSharedPostImage = ButterKnife.findById(front, R.id.ivMainUserSharedPostImage);
        ivMainUserSharedUserPostImage = ButterKnife.findById(front, R.id.ivMainUserSharedUserPostImage);
        ivMainUserPostImage = ButterKnife.findById(front, R.id.ivMainUserPostImage);
        ivMainUserPostFeedImage = ButterKnife.findById(front, R.id.ivMainUserPostFeedImage);
        ivMainUserSharedUserPostFeedImage = ButterKnife.findById(front, R.id.ivMainUserSharedUserPostFeedImage);

        imageViewVideoPreviewOne = ButterKnife.findById(front, R.id.imageViewVideoPreviewOne);
        imageViewVideoPreviewTwo = ButterKnife.findById(front, R.id.imageViewVideoPreviewTwo);

        relativeMainUserPostView = ButterKnife.findById(front, R.id.relativeMainUserPostView);
        llUserFeedUserSharedPost = ButterKnife.findById(front, R.id.llUserFeedUserSharedPost);

        Account selectedItem = ((Account) spinnerUserList.getSelectedItem());

        // Nothing is bound while no account is selected, because names and avatars come from that
        // account.
        if (selectedItem == null) {
            return;
        }

        // Posts named after someone other than the selected account use the shared-post layout
        if (item.getName() == null || item.getName().equals(selectedItem.getUserName().split(" ")[0]) || item.getName().equals(selectedItem.getUserName()) || item.getDescription() == null) {

            // For example, with the selected account "Ana Lopez", a post named "Ana" or "Ana
            // Lopez" uses this layout. A post named "Ben" uses it only if it has no description.
            relativeMainUserPostView.setVisibility(View.VISIBLE);
            llUserFeedUserSharedPost.setVisibility(View.GONE);

            // The avatar always shows the selected account's profile image, with a default
            // drawable if loading fails.
            loadImage(getString(R.string.str_facebook_user_profile, selectedItem.getUserId()), ivMainUserPostImage, R.drawable.ic_default_image_settings);

            tvMainUserPostName.setText(selectedItem.getUserName());

            // The post's created time is parsed in the Facebook date format and shown as time ago.
            tvMainUserPostDateTime.setText(DateFormatHelper.getTimeAgo(DateFormatHelper.parseDate(item.getCreatedTime(), DateFormatHelper.FACEBOOK_DATE_FORMAT), getContext()));

            final RobotoTextView tvMainUserPostDesc = ButterKnife.findById(front, R.id.tvMainUserPostDesc);

            if (item.getMessage() == null) {
                tvMainUserPostDesc.setText(item.getDescription());
            } else {
                tvMainUserPostDesc.setText(item.getMessage());
            }

            // "status" and "link" hide the media image. "video" shows the full picture plus the
            // video overlay. "photo" and any other type show the picture without the overlay.
            switch (item.getType()) {
                case "status":
                    //generic status
                    ivMainUserPostFeedImage.setVisibility(View.GONE);
                    imageViewVideoPreviewTwo.setVisibility(View.GONE);
                    break;

                case "link":
                    //link types
                    ivMainUserPostFeedImage.setVisibility(View.GONE);
                    imageViewVideoPreviewTwo.setVisibility(View.GONE);
                    break;

                case "video":
                    //video types
                    imageViewVideoPreviewTwo.setVisibility(View.VISIBLE);
                    loadImage(item.getFullPicture(), ivMainUserPostFeedImage, R.drawable.img_default);
                    ivMainUserPostFeedImage.setVisibility(View.VISIBLE);
                    break;

                case "photo":
                    //image types
                    loadImage(item.getFullPicture(), ivMainUserPostFeedImage, R.drawable.img_default);
                    ivMainUserPostFeedImage.setVisibility(View.VISIBLE);
                    imageViewVideoPreviewTwo.setVisibility(View.GONE);
                    break;

                default:
                    //some other generic type
                    loadImage(item.getFullPicture(), ivMainUserPostFeedImage, R.drawable.img_default);
                    ivMainUserPostFeedImage.setVisibility(View.VISIBLE);
                    imageViewVideoPreviewTwo.setVisibility(View.GONE);
                    break;
            }

            // With no likes the text is str_zero_likes. One or two likers are listed by name, with
            // the selected user shown as "You ". Three or more show the first name and a count,
            // without the "You " substitution; for example, 4 likers give "name and 3 others".
            if (item.getLikes() != null) {
                Likes likes = item.getLikes();
                if (likes.getData().size() == 0) {
                    tvMainUserPostLikes.setText(R.string.str_zero_likes);
                } else if (likes.getData().size() == 1) {
                    tvMainUserPostLikes.setText(likes.getData().get(0).getName().equals(selectedItem.getUserName()) ? "You " : likes.getData().get(0).getName());
                } else if (likes.getData().size() == 2) {
                    tvMainUserPostLikes.setText((likes.getData().get(0).getName().equals(selectedItem.getUserName()) ? "You " : likes.getData().get(0).getName()) + " and " + (likes.getData().get(1).getName().equals(selectedItem.getUserName()) ? "You " : likes.getData().get(1).getName()));
                } else {
                    tvMainUserPostLikes.setText(likes.getData().get(0).getName() + " and " + (likes.getData().size() - 1) + " others");
                }
            } else {
                tvMainUserPostLikes.setText(R.string.str_zero_likes);
            }

            // Each count is the number of entries in the embedded list, and a missing list counts
            // as "0". Both counts are formatted into str_zero_c_s.
            if (item.getComments() == null && item.getSharedposts() == null) {

                tvMainUserPostShares.setText(getString(R.string.str_zero_c_s, "0", "0"));
            } else if (item.getComments() != null && item.getSharedposts() == null) {

                tvMainUserPostShares.setText(getString(R.string.str_zero_c_s, String.valueOf(item.getComments().getData().size()), "0"));
            } else if (item.getComments() == null && item.getSharedposts() != null) {

                tvMainUserPostShares.setText(getString(R.string.str_zero_c_s, "0", String.valueOf(item.getSharedposts().getData().size())));
            } else {

                tvMainUserPostShares.setText(getString(R.string.str_zero_c_s, String.valueOf(item.getComments().getData().size()), String.valueOf(item.getSharedposts().getData().size())));
            }

        } else {

            // Shared-post layout: the outer header names the selected account, and the inner card
            // shows the post itself.
            relativeMainUserPostView.setVisibility(View.GONE);
            llUserFeedUserSharedPost.setVisibility(View.VISIBLE);

            loadImage(getString(R.string.str_facebook_user_profile, selectedItem.getUserId()), ivMainUserSharedPostImage, R.drawable.ic_default_image_settings);

            // When story tags exist, the inner avatar comes from the id of the last tag.
            if (item.getStoryTags() != null) {
                loadImage(getString(R.string.str_facebook_user_profile, item.getStoryTags().get(item.getStoryTags().size() - 1).getId()), ivMainUserSharedUserPostImage, R.drawable.ic_default_image_settings);
            }

            tvMainUserSharedUserPostName.setText(item.getName());

            // The header is a string resource formatted with the selected user's name, the post's
            // name and its type.
            tvMainUserSharedPostName.setText(getString(R.string.str_two_user_share, selectedItem.getUserName(), item.getName(), item.getType()));
            // The header shows an absolute date in DISPLAY_DATE_FORMAT, while the inner post uses the
            // relative display time.
            tvMainUserSharedPostDateTime.setText(DateFormatHelper.convertDateFormat(DateFormatHelper.FACEBOOK_DATE_FORMAT, DateFormatHelper.DISPLAY_DATE_FORMAT, item.getCreatedTime()));

            // Same mapping by type as the own-post layout, but it drives imageViewVideoPreviewOne
            // instead of imageViewVideoPreviewTwo.
            switch (item.getType()) {
                case "status":
                    //generic status
                    ivMainUserSharedUserPostFeedImage.setVisibility(View.GONE);
                    imageViewVideoPreviewOne.setVisibility(View.GONE);
                    break;

                case "link":
                    //link type
                    ivMainUserSharedUserPostFeedImage.setVisibility(View.GONE);
                    imageViewVideoPreviewOne.setVisibility(View.GONE);
                    break;

                case "video":
                    //video type
                    loadImage(item.getFullPicture(), ivMainUserSharedUserPostFeedImage, R.drawable.img_default);
                    ivMainUserSharedUserPostFeedImage.setVisibility(View.VISIBLE);
                    imageViewVideoPreviewOne.setVisibility(View.VISIBLE);
                    break;

                case "photo":
                    //image type
                    loadImage(item.getFullPicture(), ivMainUserSharedUserPostFeedImage, R.drawable.img_default);
                    ivMainUserSharedUserPostFeedImage.setVisibility(View.VISIBLE);
                    imageViewVideoPreviewOne.setVisibility(View.GONE);
                    break;

                default:
                    loadImage(item.getFullPicture(), ivMainUserSharedUserPostFeedImage, R.drawable.img_default);
                    ivMainUserSharedUserPostFeedImage.setVisibility(View.VISIBLE);
                    imageViewVideoPreviewOne.setVisibility(View.GONE);
                    break;
            }

            final RobotoTextView tvMainUserSharedUserPostDesc1 = ButterKnife.findById(front, R.id.tvMainUserSharedUserPostDesc);

            if (item.getMessage() == null) {
                tvMainUserSharedUserPostDesc1.setText(item.getDescription());
            } else {
                tvMainUserSharedUserPostDesc1.setText(item.getMessage());
            }

            // The inner card uses the relative time, as the comment above describes.
            tvMainUserSharedUserPostDateTime.setText(DateFormatHelper.getTimeAgo(DateFormatHelper.parseDate(item.getCreatedTime(), DateFormatHelper.FACEBOOK_DATE_FORMAT), getContext()));

            // Same likes rules as the own-post branch, written to the shared layout's view.
            if (item.getLikes() != null) {
                Likes likes = item.getLikes();
                if (likes.getData().size() == 0) {
                    tvMainUserSharedUserPostLikes.setText(R.string.str_zero_likes);
                } else if (likes.getData().size() == 1) {
                    tvMainUserSharedUserPostLikes.setText(likes.getData().get(0).getName().equals(selectedItem.getUserName()) ? "You " : likes.getData().get(0).getName());
                } else if (likes.getData().size() == 2) {
                    tvMainUserSharedUserPostLikes.setText((likes.getData().get(0).getName().equals(selectedItem.getUserName()) ? "You " : likes.getData().get(0).getName()) + " and " + (likes.getData().get(1).getName().equals(selectedItem.getUserName()) ? "You " : likes.getData().get(1).getName()));
                } else {
                    tvMainUserSharedUserPostLikes.setText(likes.getData().get(0).getName() + " and " + (likes.getData().size() - 1) + " others");
                }
            } else {
                tvMainUserSharedUserPostLikes.setText(R.string.str_zero_likes);
            }

            // Same comment and share counting as the own-post branch.
            if (item.getComments() == null && item.getSharedposts() == null) {

                tvMainUserSharedUserPostShares.setText(getString(R.string.str_zero_c_s, "0", "0"));
            } else if (item.getComments() != null && item.getSharedposts() == null) {

                tvMainUserSharedUserPostShares.setText(getString(R.string.str_zero_c_s, String.valueOf(item.getComments().getData().size()), "0"));
            } else if (item.getComments() == null && item.getSharedposts() != null) {

                tvMainUserSharedUserPostShares.setText(getString(R.string.str_zero_c_s, "0", String.valueOf(item.getSharedposts().getData().size())));
            } else {

                tvMainUserSharedUserPostShares.setText(getString(R.string.str_zero_c_s, String.valueOf(item.getComments().getData().size()), String.valueOf(item.getSharedposts().getData().size())));
            }
        }
    }

    /**
     * Loads the URL as a bitmap into the view through Glide, showing defaultImageId when the load
     * fails. The target's setResource only passes the bitmap on to the default behaviour.
     */
    private void loadImage(String url, final ImageView imageView, int defaultImageId) {
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .error(defaultImageId)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                    }
                });
    }

    /**
     * Builds the comment dialog once and reuses it for every post. The buttons' listeners are set
     * in the show listener because an AlertDialog's buttons exist only after it is shown. Setting
     * them directly replaces the default handler, so OK no longer dismisses the dialog by itself
     * and it stays open until the comment request completes.
     */
    private void setupCommentDialog() {
        commentDialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(getString(R.string.str_ok), null)
                .setNegativeButton(getString(R.string.str_cancel), null)
                .create();

        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_comment, null);
        commentDialog.setView(view);

        commentDialog.setCancelable(true);

        // The dialog's single input field is kept in a field so the OK handler can read it on any
        // later show.
        commentInput = ButterKnife.findById(view, R.id.edtSendComment);

        commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                // Button colour, case and size are reapplied on every show.
                negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

                negativeButton.setAllCaps(false);
                positiveButton.setAllCaps(false);

                negativeButton.setTextSize(15f);
                positiveButton.setTextSize(15f);

                negativeButton.invalidate();
                positiveButton.invalidate();

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty text does nothing and leaves the dialog open.
                        if (!TextUtils.isEmpty(commentInput.getText().toString()))
                            postComment(commentInput.getText().toString(), commentPosition);
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel must dismiss explicitly, since the direct listener replaced the
                        // default dismissing one.
                        commentDialog.dismiss();
                    }
                });
            }
        });

    }

    /**
     * Takes the comment text and the row stored in commentPosition, looks up the post id in
     * feedItems, and POSTs {"message": text} to "<postId>/comments". On completion, successful or
     * not, the dialog closes and the feed reloads if the selected account is a Facebook one.
     */
    private void postComment(String toString, int whichPost) {
        String postId = feedItems.get(whichPost).getId();

        try {
            JSONObject comment = new JSONObject();
            comment.put("message", toString);

            // The request acts as the account whose token was made current when it was selected in
            // the spinner.
            GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), postId + "/comments", comment, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    commentDialog.dismiss();
                    Account selectedItem = ((Account) spinnerUserList.getSelectedItem());

                    if (selectedItem != null) {

                        if (selectedItem.getAccountType().equals("type_facebook"))
                            reloadFeed(spinnerUserList.getSelectedItemPosition());

                    }
                }
            }).executeAsync();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A which of 1 POSTs to "<postId>/likes" to add a like; any other value DELETEs it. Loading is
     * hidden and the feed reloaded whatever the response.
     */
    private void sendLikeRequest(int which, final String postId) {
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                postId + "/likes",
                null,
                which == 1 ? HttpMethod.POST : HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        hideLoading();
                        reloadFeed(spinnerUserList.getSelectedItemPosition());
                    }
                }
        ).executeAsync();
    }

    /**
     * Works in two asynchronous steps. It first reads the current user's like state for the post
     * through the likes summary, then sends the opposite request through sendLikeRequest. Loading
     * stays visible from the start until sendLikeRequest completes or the summary comes back
     * empty.
     */
    private boolean toggleLikeForPost(String id) {
        showLoading();
        // The summary request runs asynchronously, so hasLiked changes only when its callback
        // runs.
        hasLiked = false;
        final String postId = id;
        GraphRequest summaryRequest = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                postId + "/likes",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject json = response.getJSONObject();
                        // An error response carries no JSON, so the toggle stops here after hiding
                        // loading and the like state is left as it was.
                        if (json == null) {
                            hideLoading();
                            return;
                        }
                        JSONObject summary = json.optJSONObject("summary");
                        hasLiked = summary.optBoolean("has_liked");
                        // 2 removes an existing like, 1 adds one
                        int which = hasLiked ? 2 : 1;
                        // For example, a summary with has_liked true gives which = 2 and a DELETE;
                        // false gives which = 1 and a POST.
                        sendLikeRequest(which, postId);
                    }
                });
        Bundle summaryParams = new Bundle();
        // Asking for the has_liked summary makes the response say whether the current token's user
        // already likes the post.
        summaryParams.putString("summary", "has_liked");
        summaryRequest.setParameters(summaryParams);
        summaryRequest.executeAsync();
        return hasLiked;

    }

    /**
     * With an account selected, opens SocialActivity with the value 2 and the Account as a
     * parcelable extra; with none selected the tap does nothing.
     */
    @OnClick(R.id.fabAddNewPost)
    public void viewOnClick(View view) {
        switch (view.getId()) {
            case R.id.fabAddNewPost:
                Account selectedItem = ((Account) spinnerUserList.getSelectedItem());

                if (selectedItem != null) {
                    Bundle extra = new Bundle();
                    extra.putInt("which_fragment_to_replace", 2);
                    extra.putParcelable("key_twitter_user_data", selectedItem);
                    startActivityWith(SocialActivity.createIntent(hostActivity, extra));
                }
                break;
        }
    }
}
