// Stand-in for the Facebook SDK 3 WebDialog: no network; show() completes at once. An
// "apprequests" dialog sends the request to the friends its "to" parameter names: it is kept
// under the session graph's "sent", and the values returned carry its id ("request") and its
// recipients ("to[0]", ...), as the real dialog's do. With no recipients it ends as closed.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Builder builder;

    private WebDialog(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private final Session session;
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public Builder(Context context, Session session, String action, Bundle parameters) {
            this.session = session;
            this.action = action;
            this.parameters = parameters != null ? parameters : new Bundle();
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }

    public void show() {
        Bundle values = new Bundle();
        String to = builder.parameters.getString("to", "");
        if (builder.action.equals("apprequests") && !to.isEmpty() && builder.session != null
                && builder.session.isOpened()) {
            try {
                JSONArray sent = builder.session.getGraph().getJSONArray("sent");
                String request = "" + (1000 + sent.length());
                String[] ids = to.split(",");
                sent.put(new JSONObject().put("request", request).put("to", new JSONArray(ids))
                        .put("title", builder.parameters.getString("title"))
                        .put("message", builder.parameters.getString("message")));
                values.putString("request", request);
                for (int i = 0; i < ids.length; i++) {
                    values.putString("to[" + i + "]", ids[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (builder.listener != null) {
            builder.listener.onComplete(values, null);
        }
    }
}
