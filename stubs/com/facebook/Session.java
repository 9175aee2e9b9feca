// Stand-in for the Facebook SDK 3 Session: no network. openActiveSession starts the stand-in
// LoginActivity (Facebook's login screen), which opens the session for the local player of
// graph.json beside this file; the session holds that graph in memory (each login loads it
// afresh) and Request and WebDialog answer from it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private StatusCallback callback;
    private JSONObject graph;

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** A new active session; the login screen it starts opens it and calls the callback back. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        session.callback = callback;
        setActiveSession(session);
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        return session;
    }

    /** Signs the local player in: loads the graph and reports the session opened. */
    void open() {
        try (InputStream in = Session.class.getResourceAsStream("graph.json")) {
            graph = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("graph.json unreadable", e);
        }
        state = SessionState.OPENED;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }

    /** The stand-in's graph: what Requests read and what dialogs, posts and uploads added. */
    public JSONObject getGraph() {
        return graph;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return requestCode == DEFAULT_AUTHORIZE_ACTIVITY_CODE;
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }
}
