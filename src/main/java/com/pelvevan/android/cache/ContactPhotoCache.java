package com.pelvevan.android.cache;

import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.api.responsemodel.MyFriendsResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the phone numbers and usernames of the user's friends to their user ids, from the last
 * friends list fetched. Empty until setFriends is called.
 */
public class ContactPhotoCache {
    private static ContactPhotoCache instance;

    private Map<String, String> userIds = new HashMap<>();

    public static synchronized ContactPhotoCache getInstance() {
        if (instance == null) {
            instance = new ContactPhotoCache();
        }
        return instance;
    }

    /**
     * Replaces the cached entries with the friends of the given response. A friend's phones are
     * keyed by their value as sent.
     */
    public synchronized void setFriends(MyFriendsResponse myFriendsResponse) {
        Map<String, String> friends = new HashMap<>();
        for (MyFriendsResponse.Datum friend : myFriendsResponse.getData()) {
            for (LoginResponse.Phone phone : friend.getPhones()) {
                friends.put(phone.getMoreValue(), friend.getUserId());
            }
            friends.put(friend.getUsername(), friend.getUserId());
        }
        userIds = friends;
    }

    /**
     * Returns the user id of the friend with this phone number or username, or null when no
     * friend has it.
     */
    public synchronized String getUserId(String phoneOrUsername) {
        return userIds.get(phoneOrUsername);
    }
}
