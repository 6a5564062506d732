package com.pelvevan.android.testing;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each Graph request the app sends instead of sending it (Facebook's servers can't be
 * reached): a test hands the app's callback a reply built from JSON, as the SDK would.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {
    public static final List<GraphRequest> sent = new ArrayList<>();
    @RealObject
    GraphRequest real;

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        sent.add(real);
        return null;
    }
}
