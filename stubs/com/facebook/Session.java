// Stand-in for the Facebook SDK 3 Session: no network; there is no active session until a
// later stand-in opens one, so callers see "not logged in".
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final Activity activity;
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = new ArrayList<String>(permissions);
        }

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this(activity, Arrays.asList(permissions));
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }
}
