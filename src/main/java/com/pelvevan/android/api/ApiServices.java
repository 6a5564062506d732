/*
 * Builds Retrofit service proxies for the app's HTTP API. Each create method calls buildRetrofit
 * with a base URL derived from getRootUrl, which attaches a Gson converter and the application's
 * OkHttp client, then asks Retrofit to implement the named service interface. LogoutService is the
 * only service on the oauth path; every other service uses the api path, and getPagesUrl exposes a
 * third root for callers outside this class. Nothing is cached, so each call builds a new Retrofit
 * instance and converter. The error parsers also call createRetrofit to get a converter set up the
 * same way as the services.
 */
package com.pelvevan.android.api;

import com.pelvevan.android.api.services.AcceptFriendRequestService;
import com.pelvevan.android.api.services.AutoUpdateService;
import com.pelvevan.android.api.services.CheckLoginService;
import com.pelvevan.android.api.services.ContactImportExportService;
import com.pelvevan.android.api.services.CreateGroupService;
import com.pelvevan.android.api.services.DeleteFriendRequestService;
import com.pelvevan.android.api.services.DeleteGroupService;
import com.pelvevan.android.api.services.EditGroupService;
import com.pelvevan.android.api.services.EditProfileService;
import com.pelvevan.android.api.services.EditVerifyMobileService;
import com.pelvevan.android.api.services.FeedbackService;
import com.pelvevan.android.api.services.ForgotPasswordOrDigitalIdService;
import com.pelvevan.android.api.services.GetDetailService;
import com.pelvevan.android.api.services.GroupDetailsService;
import com.pelvevan.android.api.services.InviteUsersService;
import com.pelvevan.android.api.services.LogoutService;
import com.pelvevan.android.api.services.MyBackgroundRequestService;
import com.pelvevan.android.api.services.MyChangeRequestService;
import com.pelvevan.android.api.services.MyFriendRequestService;
import com.pelvevan.android.api.services.MyFriendsService;
import com.pelvevan.android.api.services.MyGroupsService;
import com.pelvevan.android.api.services.NotificationService;
import com.pelvevan.android.api.services.RegistrationService;
import com.pelvevan.android.api.services.RequestDetailsService;
import com.pelvevan.android.api.services.SearchService;
import com.pelvevan.android.api.services.SearchUserDetailsService;
import com.pelvevan.android.api.services.SendFriendRequestService;
import com.pelvevan.android.api.services.ShareVcfService;
import com.pelvevan.android.api.services.SocialLoginCheckService;
import com.pelvevan.android.api.services.SocialRegistrationService;
import com.pelvevan.android.api.services.SyncService;
import com.pelvevan.android.api.services.UpdateFriendService;
import com.pelvevan.android.api.services.UpdateService;
import com.pelvevan.android.api.services.VerifyMobileService;
import com.pelvevan.android.api.services.VerifyUserNameService;
import com.pelvevan.android.base.BaseApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServices {
    /**
     * Package-private shortcut for a Retrofit on the api path. ErrorBodyParser and
     * ErrorLoggingParser use it to get Gson converters that decode bodies the same way the
     * services do.
     */
    static Retrofit createRetrofit(){
        return buildRetrofit(getApiUrl());
    }

    /**
     * Retrofit rejects a base URL whose path does not end in "/", which is why the root and every
     * suffix below end with one. The client comes from BaseApplication.getInstance(), so the
     * application instance must exist before any service is created. The Gson converter handles
     * both request and response bodies.
     */
    private static Retrofit buildRetrofit(String baseUrl){
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(BaseApplication.getInstance().getHttpClient())
                .build();
    }

    /**
     * The first three factories pass getApiUrl straight to buildRetrofit, which gives the same
     * configuration that createRetrofit gives the others.
     */
    public static CheckLoginService createCheckLoginService(){
        return buildRetrofit(getApiUrl()).create(CheckLoginService.class);
    }
    public static SocialLoginCheckService createSocialLoginCheckService(){
        return buildRetrofit(getApiUrl()).create(SocialLoginCheckService.class);
    }
    public static SocialRegistrationService createSocialRegistrationService(){
        return buildRetrofit(getApiUrl()).create(SocialRegistrationService.class);
    }
    /**
     * Uses the oauth root instead of the api root. With api.root set to R, the base becomes R
     * followed by "oauth/".
     */
    public static LogoutService createLogoutService(){
        return buildRetrofit(getOAuthUrl()).create(LogoutService.class);
    }
    /**
     * From here on every factory goes through createRetrofit, so all of them share the api root,
     * and changing getApiUrl moves them together.
     */
    public static RegistrationService createRegistrationService() {
        return createRetrofit().create(RegistrationService.class);
    }
    /**
     * These one-line factories differ only in the interface passed to create. Each returns an
     * implementation whose methods make HTTP calls as that interface's annotations describe.
     */
    public static AutoUpdateService createAutoUpdateService(){return createRetrofit().create(AutoUpdateService.class);}
    public static NotificationService createNotificationService(){return createRetrofit().create(NotificationService.class);}
    public static EditProfileService createEditProfileService(){return createRetrofit().create(EditProfileService.class);}
    public static SearchService createSearchService(){return createRetrofit().create(SearchService.class);}
    public static SearchUserDetailsService createSearchUserDetailsService(){return createRetrofit().create(SearchUserDetailsService.class);}
    public static SendFriendRequestService createSendFriendRequestService(){return createRetrofit().create(SendFriendRequestService.class);}
    public static MyGroupsService createMyGroupsService(){return createRetrofit().create(MyGroupsService.class);}
    public static CreateGroupService createCreateGroupService(){return createRetrofit().create(CreateGroupService.class);}
    public static DeleteGroupService createDeleteGroupService(){return createRetrofit().create(DeleteGroupService.class);}
    public static GroupDetailsService createGroupDetailsService(){return createRetrofit().create(GroupDetailsService.class);}
    public static EditGroupService createEditGroupService(){return createRetrofit().create(EditGroupService.class);}
    public static AcceptFriendRequestService createAcceptFriendRequestService(){return createRetrofit().create(AcceptFriendRequestService.class);}
    public static UpdateFriendService createUpdateFriendService(){return createRetrofit().create(UpdateFriendService.class);}
    public static MyFriendRequestService createMyFriendRequestService(){return createRetrofit().create(MyFriendRequestService.class);}
    public static DeleteFriendRequestService createDeleteFriendRequestService(){return createRetrofit().create(DeleteFriendRequestService.class);}
    public static MyChangeRequestService createMyChangeRequestService(){return createRetrofit().create(MyChangeRequestService.class);}
    public static RequestDetailsService createRequestDetailsService(){return createRetrofit().create(RequestDetailsService.class);}
    public static ForgotPasswordOrDigitalIdService createForgotPasswordOrDigitalIdService(){return createRetrofit().create(ForgotPasswordOrDigitalIdService.class);}
    public static SyncService createSyncService(){return createRetrofit().create(SyncService.class);}
    public static MyFriendsService createMyFriendsService(){return createRetrofit().create(MyFriendsService.class);}
    public static UpdateService createUpdateService(){return createRetrofit().create(UpdateService.class);}
    public static ContactImportExportService createContactImportExportService(){return createRetrofit().create(ContactImportExportService.class);}
    public static VerifyMobileService createVerifyMobileService(){return createRetrofit().create(VerifyMobileService.class);}
    public static VerifyUserNameService createVerifyUserNameService(){return createRetrofit().create(VerifyUserNameService.class);}
    public static EditVerifyMobileService createEditVerifyMobileService(){return createRetrofit().create(EditVerifyMobileService.class);}
    public static MyBackgroundRequestService createMyBackgroundRequestService(){return createRetrofit().create(MyBackgroundRequestService.class);}
    public static GetDetailService createGetDetailService(){return createRetrofit().create(GetDetailService.class);}
    public static InviteUsersService createInviteUsersService(){return createRetrofit().create(InviteUsersService.class);}
    public static FeedbackService createFeedbackService(){return createRetrofit().create(FeedbackService.class);}
    public static ShareVcfService createShareVcfService(){return createRetrofit().create(ShareVcfService.class);}
    /**
     * Server root the three base URLs are built from. The system property "api.root" replaces
     * it, e.g. "http://127.0.0.1:8080/" for a local server; the value must end in "/".
     */
    private static String getRootUrl(){
        // The default applies only when the property is not set at all. Any set value replaces it,
        // even one that does not form a valid URL.
        return System.getProperty("api.root", "http://app-server.example:8080/");
    }
    /**
     * Plain concatenation, so the root's trailing slash is what separates the parts. A root ending
     * in ":8080" with no slash would give ":8080oauth/", which is not a valid port, and building
     * Retrofit would fail.
     */
    private static String getOAuthUrl(){
        return getRootUrl() + "oauth/";
    }
    private static String getApiUrl(){
        return getRootUrl() + "app/api/";
    }
    /**
     * Public, unlike the other two roots, and not used inside this class. It yields the root
     * followed by "app/pages/".
     */
    public static String getPagesUrl(){
        return getRootUrl() + "app/pages/";
    }
}
