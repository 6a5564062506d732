/*
 * Lets the user link Facebook and Twitter accounts and lists the linked ones in two
 * swipe-to-delete lists. Both logins end in saveAccount, which merges the account into one
 * Gson-serialized SocialAccountList stored under a single preference key, then rebuilds the
 * matching list from storage and signs out of the provider's SDK session. pendingLoginType is set
 * when an add button is tapped, and it decides whether onActivityResult forwards the result to the
 * Facebook CallbackManager or to the TwitterAuthClient. Deleting a row removes it from its adapter
 * and from the stored list, then rebuilds that list from storage.
 */
package com.pelvevan.android.socialfragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.pelvevan.android.R;
import com.pelvevan.android.base.BaseFragment;
import com.pelvevan.android.base.BaseRecyclerAdapter;
import com.pelvevan.android.util.DividerItemDecoration;
import com.pelvevan.android.customview.ToolbarUtils;
import com.pelvevan.android.util.CircleCropTransformation;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.PrefsManager;
import com.pelvevan.android.viewholder.ViewHolderSocialAccount;

import java.util.Arrays;

import org.json.JSONObject;

public class SocialConnectionFragment extends BaseFragment {


    private static final String logTag = SocialConnectionFragment.class.getSimpleName();

    @BindView(R.id.linerAddSocialLinkedIn)
    LinearLayout linerAddSocialLinkedIn;
    @BindView(R.id.rvFacebookUserList)
    RecyclerView rvFacebookUserList;
    @BindView(R.id.rvTwitterUserList)
    RecyclerView rvTwitterUserList;
    @BindView(R.id.ivSocialAccountAddFacebook)
    ImageView ivSocialAccountAddFacebook;
    @BindView(R.id.ivSocialAccountAddTwitter)
    ImageView ivSocialAccountAddTwitter;
    @BindView(R.id.ivSocialAccountAddLinkedin)
    ImageView ivSocialAccountAddLinkedIn;


    /**
     * Created in onViewCreated and used twice: once to start authorization and once to receive the
     * activity result, so both calls must go to this same instance.
     */
    private TwitterAuthClient twitterAuthClient;
    /**
     * Stays null until setupTwitterList runs, and the refresh methods check for that before
     * filling the adapter.
     */
    private BaseRecyclerAdapter<Account, ViewHolderSocialAccount> twitterAdapter;
    private BaseRecyclerAdapter<Account, ViewHolderSocialAccount> facebookAdapter;

    /**
     * Built in setupFacebookLogin, and onActivityResult feeds it results while pendingLoginType is
     * 1.
     */
    private CallbackManager callbackManager;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_social_connection;
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes the host is a SocialActivity; any other host throws a
        // ClassCastException here.
        ToolbarUtils.setupToolbar(getActivity(), ((SocialActivity) getActivity()).getToolbar(), null, getString(R.string.str_add_account));

        // The SDK is initialized before setupFacebookLogin, which uses LoginManager right away.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        setupFacebookLogin();

        twitterAuthClient = new TwitterAuthClient();

        // Each list setup ends with a refresh, so stored accounts appear as soon as the view is
        // created.
        setupFacebookList();
        setupTwitterList();

    }

    private void setupFacebookList() {
        // bindItem shows the stored name and a circle-cropped avatar. The image is loaded only
        // when the account has a non-empty URL, and the error drawable is shown if that load
        // fails.
        facebookAdapter =new BaseRecyclerAdapter<Account,ViewHolderSocialAccount>(ViewHolderSocialAccount.class,R.layout.layout_item_social_account) {
            @Override
            protected void bindItem(final ViewHolderSocialAccount holder, final Account account, final int position) {

                holder.getTextViewAccountName().setText(account.getUserName());

                String url=account.getImageUrl();

                if(!TextUtils.isEmpty(url)){
                    Glide.with(SocialConnectionFragment.this.getContext())
                            .load(url)
                            .asBitmap()
                            .transform(new BitmapTransformation[]{new CircleCropTransformation(SocialConnectionFragment.this.getContext())})
                            .error(R.drawable.ic_default_image_settings)
                            .into(new BitmapImageViewTarget(holder.getImageViewUserProfile()) {
                                // Only delegates to the default behavior, so the cropped bitmap is
                                // set as is.
                                @Override
                                protected void setResource(Bitmap bitmap) {
                                    super.setResource(bitmap);
                                }
                            });
                }
                holder.getImageViewAccountType().setImageResource(R.drawable.ic_fb);

                // Delete closes the swipe row and drops the row at its bound position.
                // removeAccount then deletes the entry by user id from storage and rebuilds this
                // list from what is left.
                holder.getRelativeLayoutDelete().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.getSwipeLayout().close(true);
                        facebookAdapter.removeItem(position);
                        removeAccount(account);
                    }
                });
            }
        };
        rvFacebookUserList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvFacebookUserList.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider));
        rvFacebookUserList.setAdapter(facebookAdapter);
        // Fills the new adapter with the stored Facebook entries.
        refreshFacebookList();

    }

    private void setupTwitterList() {
        // Same binding as the Facebook list, but with the Twitter icon and its own adapter, which
        // refreshTwitterList fills.
        twitterAdapter =new BaseRecyclerAdapter<Account,ViewHolderSocialAccount>(ViewHolderSocialAccount.class,R.layout.layout_item_social_account) {
            @Override
            protected void bindItem(final ViewHolderSocialAccount holder, final Account account, final int position) {

                holder.getTextViewAccountName().setText(account.getUserName());

                String url=account.getImageUrl();

                if(!TextUtils.isEmpty(url)){
                    Glide.with(SocialConnectionFragment.this.getContext())
                            .load(url)
                            .asBitmap()
                            .transform(new BitmapTransformation[]{new CircleCropTransformation(SocialConnectionFragment.this.getContext())})
                            .error(R.drawable.ic_default_image_settings)
                            .into(new BitmapImageViewTarget(holder.getImageViewUserProfile()) {
                                @Override
                                protected void setResource(Bitmap bitmap) {
                                    super.setResource(bitmap);
                                }
                            });
                }
                holder.getImageViewAccountType().setImageResource(R.drawable.ic_tweeter);

                holder.getRelativeLayoutDelete().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.getSwipeLayout().close(true);
                        twitterAdapter.removeItem(position);
                        removeAccount(account);
                    }
                });
            }
        };
        rvTwitterUserList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvTwitterUserList.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider));
        rvTwitterUserList.setAdapter(twitterAdapter);
        refreshTwitterList();
    }

    /**
     * One handler serves all three add buttons and branches on the clicked view's id.
     */
    @OnClick({R.id.ivSocialAccountAddFacebook, R.id.ivSocialAccountAddTwitter, R.id.ivSocialAccountAddLinkedin})
    public void addAccountButtonClick(final View view) {
        switch (view.getId()) {
            case R.id.ivSocialAccountAddFacebook:
                if (NetworkUtils.isNetworkAvailable(getContext())) {

                    // Value 1 makes the coming onActivityResult go to callbackManager.
                    pendingLoginType=1;
                    // Logging out first means each add starts without the previous Facebook
                    // session, so a different account can be chosen.
                    LoginManager.getInstance().logOut();
                    // The result comes back through onActivityResult, then callbackManager, then
                    // the registered onSuccess.
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

                } else {
                    showError(getString(R.string.no_internet_message));
                }

                break;

            case R.id.ivSocialAccountAddTwitter:

                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    // Value 2 makes the coming onActivityResult go to twitterAuthClient.
                    pendingLoginType=2;
                    startTwitterLogin();

                } else {
                    showError(getString(R.string.no_internet_message));
                }

                break;

            case R.id.ivSocialAccountAddLinkedin:
                break;
        }
    }


    /**
     * WEB_ONLY makes the SDK show its web login dialog. The registered callback is the only path
     * from a Facebook login to handleLoginResult.
     */
    private void setupFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The callback is raw, so data arrives as Object and is cast back to
                        // LoginResult.
                        handleLoginResult((LoginResult) data);
                    }

                    @Override
                    public void onCancel() {
                        Log.e(logTag, "Cancel");

                    }

                    @Override
                    public void onError(FacebookException e) {
                        e.printStackTrace();
                        Log.e(logTag, "onError");
                        // Clears any partial session so the next add starts fresh.
                        LoginManager.getInstance().logOut();
                    }
                });
    }


    /**
     * Requests the signed-in user's profile with the new token. The loading indicator stays up
     * until the asynchronous callback returns.
     */
    public void handleLoginResult(final LoginResult loginResult) {
        showLoading();
        Log.e(logTag, "onSuccess");
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject jsonObject,
                            GraphResponse response) {
                        // Hidden before the checks, so the indicator also clears when the request
                        // fails.
                        hideLoading();
                        // A missing body or a Graph error ends the flow, and nothing is saved.
                        if (jsonObject == null || (response != null && response.getError() != null)) {
                            Log.e(logTag, "Profile request failed");
                            return;
                        }
                        handleFacebookProfile(jsonObject, loginResult.getAccessToken());
                    }
                });
        Bundle parameters = new Bundle();
        // Only id and name are read from the response later.
        parameters.putString("fields", "id,name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void handleFacebookProfile(JSONObject jsonObject, final AccessToken accessToken) {

        final String userName;
        String userId = jsonObject.optString("id");
        userName = jsonObject.optString("name");

        String url="https://graph.facebook.com/"+userId+"/picture?type=large";

        saveAccount(userId,userName,accessToken.getToken(),"",url,"type_facebook");
    }

    /**
     * 0 means no login has started, 1 means Facebook and 2 means Twitter. The value is not reset
     * after a result, so it keeps the last provider tapped.
     */
    private int pendingLoginType=0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the result to whichever SDK started the login.
        if(pendingLoginType==1)
        {
            Log.e(logTag,"Facebook onActivityResult");

            callbackManager.onActivityResult(requestCode, resultCode, data);

        }
        else if(pendingLoginType==2)
        {
            Log.e(logTag,"Twitter onActivityResult");

            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Opens Twitter authorization from the host activity. Its outcome reaches the callback below
     * once onActivityResult passes the result to twitterAuthClient.
     */
    private void startTwitterLogin()
    {
        twitterAuthClient.authorize(getActivity(), new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {


                TwitterSession session = result.data;



                if (session != null) {
                        showError("Add Successful");

                    String url="https://twitter.com/"+session.getUserName()+"/profile_image?size=normal";

                    // The numeric user id is stored as a string, and logoutTwitter parses it back
                    // with Long.parseLong. Both the token and its secret are kept.
                    saveAccount(String.valueOf(session.getUserId()),session.getUserName(),session.getAuthToken().token,session.getAuthToken().secret,url,"type_twitter");
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // A failed authorization is only printed, and nothing is saved.
                exception.printStackTrace();
            }
        });
    }

    /**
     * Loads the stored list or starts an empty one, inserts or replaces the account by user id,
     * writes the list back, then refreshes the matching list and ends the provider session.
     */
    private void saveAccount(String id, String userName,String token,String secret,String url,String accountType)
    {

        SocialAccountList socialAccountList=null;
        String tempTwitterUserData = PrefsManager.getInstance(getContext()).getString("key_twitter_user_data");
        // A missing or empty stored string starts a new list instead of parsing.
        if (TextUtils.isEmpty(tempTwitterUserData)) {

            socialAccountList = new SocialAccountList();
        } else {

            Gson cc = new Gson();
            socialAccountList = cc.fromJson(tempTwitterUserData, SocialAccountList.class);
        }

        Account account=new Account();
        account.setUserId(id);
        account.setUserName(userName);
        account.setImageUrl(url);
        account.setToken(token);
        account.setTokenSecret(secret);
        account.setAccountType(accountType);
        account.setEmail("");

        // The match compares only user id, across entries of both account types.
        int duplicateIndex=-1;

        for (int i=0;i<socialAccountList.getAccounts().size();i++)
        {
            if(account.getUserId().equals(socialAccountList.getAccounts().get(i).getUserId()))
            {
                duplicateIndex=i;
                break;
            }
        }

        if(duplicateIndex==-1)
        {
            socialAccountList.getAccounts().add(account);
        }
        else {
            // Removing and then adding at the same index replaces the entry in place. For example,
            // [A,B,C] with B re-added gives [A,B',C], where B' holds the new token.
            socialAccountList.getAccounts().remove(duplicateIndex);
            socialAccountList.getAccounts().add(duplicateIndex,account);
        }

        Gson cc = new Gson();
        String jsonData = cc.toJson(socialAccountList, SocialAccountList.class);
        // Facebook and Twitter entries share this one key, and the refresh methods separate them
        // by accountType.
        PrefsManager.getInstance(getContext()).putString("key_twitter_user_data", jsonData);


        //Refresh the list
        if(accountType.equals("type_facebook"))
        {
            refreshFacebookList();
            // The SDK session is cleared after the token is stored, so the stored copy is what
            // remains.
            LoginManager.getInstance().logOut();

            AccessToken.setCurrentAccessToken(null);
        }
        else if(accountType.equals("type_twitter"))
        {
            refreshTwitterList();
            // The id is used to find the Twitter session to clear.
            logoutTwitter(id);
        }

    }

    /**
     * Does nothing when no data is stored. Otherwise it drops the first entry with the same user
     * id, rewrites the list and refreshes the list matching the account's type.
     */
    private void removeAccount(Account account)
    {
        String tempTwitterUserData = PrefsManager.getInstance(getContext()).getString("key_twitter_user_data");
        if (!TextUtils.isEmpty(tempTwitterUserData)) {
            Gson cc = new Gson();


            SocialAccountList socialAccountList = cc.fromJson(tempTwitterUserData, SocialAccountList.class);

            int duplicateIndex=-1;

            for (int i=0;i<socialAccountList.getAccounts().size();i++)
            {
                if(account.getUserId().equals(socialAccountList.getAccounts().get(i).getUserId()))
                {
                    duplicateIndex=i;
                    break;
                }
            }


            // When no entry matches, the list is written back unchanged.
            if(duplicateIndex!=-1)
            {
                socialAccountList.getAccounts().remove(duplicateIndex);
            }

            Gson cc1 = new Gson();
            String jsonData = cc1.toJson(socialAccountList, SocialAccountList.class);
            PrefsManager.getInstance(getContext()).putString("key_twitter_user_data", jsonData);


            //Refresh the list
            if(account.getAccountType().equals("type_facebook"))
            {
                refreshFacebookList();
            }
            else if(account.getAccountType().equals("type_twitter"))
            {
                refreshTwitterList();
            }


        }

    }

    /**
     * Clears Twitter state only if the session manager holds a session for this id. Long.parseLong
     * throws NumberFormatException for a non-numeric id.
     */
    private void logoutTwitter(String id)
    {
        if(Twitter.getSessionManager()!=null) {
            SessionManager<TwitterSession> twitterSessionManager = Twitter.getSessionManager();

            if (twitterSessionManager != null && !TextUtils.isEmpty(id)) {

                TwitterSession session = twitterSessionManager.getSession(Long.parseLong(id));

                if (session != null) {
                    // Clears the active session, then the WebView session cookies, then calls the
                    // SDK's logout.
                    twitterSessionManager.clearActiveSession();
                    clearTwitterCookies();
                    Twitter.logOut();
                }
            }
        }




    }
    /**
     * createInstance is called before CookieManager is used. removeSessionCookie removes session
     * cookies only, not persistent ones.
     */
    private void clearTwitterCookies() {
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
    }


    /**
     * Shows the list whenever any data is stored, even if none of it is Twitter, and rebuilds the
     * adapter with only the type_twitter entries. The list is hidden only when nothing is stored.
     */
    private void refreshTwitterList() {

        SocialAccountList socialAccountList=null;
        String tempTwitterUserData = PrefsManager.getInstance(getContext()).getString("key_twitter_user_data");
        if (!TextUtils.isEmpty(tempTwitterUserData)) {
            Gson cc = new Gson();
            socialAccountList = cc.fromJson(tempTwitterUserData, SocialAccountList.class);

        }

        if(socialAccountList!=null)
        {
            rvTwitterUserList.setVisibility(View.VISIBLE);
            if(twitterAdapter!=null)
            {
                // Clearing before re-adding stops entries from being duplicated on repeated
                // refreshes.
                twitterAdapter.clearItems();

                for(Account account:socialAccountList.getAccounts())
                {
                    if(account.getAccountType().equals("type_twitter"))
                    {
                        twitterAdapter.addItem(account);
                    }
                }
            }
        }
        else
            rvTwitterUserList.setVisibility(View.GONE);

    }

    /**
     * Reads the same shared key as the Twitter list and keeps only the type_facebook entries, with
     * the same rule for when the list is visible.
     */
    private void refreshFacebookList() {

        SocialAccountList socialAccountList=null;
        String tempFacebookUserData = PrefsManager.getInstance(getContext()).getString("key_twitter_user_data");
        if (!TextUtils.isEmpty(tempFacebookUserData)) {
            Gson cc = new Gson();
            socialAccountList = cc.fromJson(tempFacebookUserData, SocialAccountList.class);

        }

        if(socialAccountList!=null)
        {
            rvFacebookUserList.setVisibility(View.VISIBLE);

            if(facebookAdapter!=null)
            {
                facebookAdapter.clearItems();

                for(Account account:socialAccountList.getAccounts())
                {
                    if(account.getAccountType().equals("type_facebook"))
                    {
                        facebookAdapter.addItem(account);
                    }
                }

            }
        }
        else
            rvFacebookUserList.setVisibility(View.GONE);

    }

}
