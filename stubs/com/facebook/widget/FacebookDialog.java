// Stand-in for the Facebook SDK 3 FacebookDialog: the result callback types, and the share
// dialog, whose present() posts the link to the active session graph's "feed" at once and, as
// the real one, opens the Facebook app's share screen (another app's, the player comes back).
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDialog {
    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }

    private final ShareDialogBuilder share;

    private FacebookDialog(ShareDialogBuilder share) {
        this.share = share;
    }

    public PendingCall present() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            try {
                session.getGraph().getJSONArray("feed").put(new JSONObject().put("link", share.link)
                        .put("description", share.description));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        share.activity.startActivityForResult(new Intent("com.facebook.platform.PLATFORM_ACTIVITY"), 0xfacd);
        return new PendingCall();
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private String link = "";
        private String description = "";

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(this);
        }
    }
}
