// A stand-in of Twitter Kit for this build: Twitter is a sign-in and social service that can't be
// had here. Only the members the app calls are here.
package com.twitter.sdk.android.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the sessions by id and which of them is active. Nothing signs in by itself here: a run or
 * test hands a session in with setActiveSession().
 */
public class SessionManager<T extends Session<?>> {

    private final Map<Long, T> sessions = new HashMap<>();
    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        sessions.put(session.getId(), session);
        activeSession = session;
    }

    public T getSession(long id) {
        return sessions.get(id);
    }

    /**
     * Forgets the active session.
     */
    public void clearActiveSession() {
        if (activeSession != null) {
            sessions.remove(activeSession.getId());
            activeSession = null;
        }
    }
}
