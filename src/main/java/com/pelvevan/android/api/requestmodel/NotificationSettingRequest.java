/*
 * Request body pairing a user id with the notification setting, both written by Gson as JSON
 * strings under the keys given by @SerializedName.
 */
package com.pelvevan.android.api.requestmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationSettingRequest {

    @Expose
    @SerializedName("is_notification_on")
    public String notificationOn;
    @Expose
    @SerializedName("user_id")
    public String userId;

    public NotificationSettingRequest() {
    }

    public NotificationSettingRequest(String notificationOn, String userId) {
        this.notificationOn = notificationOn;
        this.userId = userId;
    }
}
