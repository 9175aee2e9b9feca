// Stand-in for the Facebook SDK 3 Request: no network; holds the call's parts, and
// executeAsync does nothing for now.
package com.facebook;

import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback)
            throws FileNotFoundException {
        return new Request(session, "me/photos", null, HttpMethod.POST, callback);
    }

    /** The request's own parameters: changes made to the returned Bundle are sent with it. */
    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
    }
}
