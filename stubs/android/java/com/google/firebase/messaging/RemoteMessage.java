// A stand-in of Firebase's RemoteMessage (com.google.firebase.messaging) for this build: Firebase
// is a push service that can't be had here. A data message, built from its data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
