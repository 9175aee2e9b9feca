// Stand-in for the Facebook SDK 3 Request: no network; executeAsync answers on the main thread
// from the session's graph (see Session): GET /me, /me/<edge> ({"data": [...]}), DELETE of an
// app request by its id, and POST of a photo or a post, kept under the graph's "photos" or "feed".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /** A photo upload of the file, which is read now: none there throws, as the SDK does. */
    public static Request newUploadPhotoRequest(Session session, File file, Callback callback)
            throws FileNotFoundException {
        Bundle parameters = new Bundle();
        parameters.putString("source", file.getName());
        try {
            // Reads the whole file only to count its bytes: this stub sends just the file's name
            // and length, not the file's content as the SDK's upload does.
            parameters.putInt("bytes", Files.readAllBytes(file.toPath()).length);
        } catch (IOException e) {
            throw new FileNotFoundException(file.getPath());
        }
        return new Request(session, "me/photos", parameters, HttpMethod.POST, callback);
    }

    /** The request's own parameters: changes made to the returned Bundle are sent with it. */
    public Bundle getParameters() {
        return parameters;
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns the RequestAsyncTask it
     * starts; here the answer is also worked out on the main thread, not in the background.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private Response answer() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError(190, "No open session"));
        }
        JSONObject graph = session.getGraph();
        String path = graphPath.replaceFirst("^/", "");
        String edge = path.replaceFirst("^me/", "");
        try {
            JSONObject result = new JSONObject();
            if (path.equals("me")) {
                result = graph.getJSONObject("me");
            } else if (httpMethod == HttpMethod.DELETE) {
                JSONArray requests = graph.getJSONArray("apprequests");
                for (int i = 0; i < requests.length(); i++) {
                    if (requests.getJSONObject(i).getString("id").equals(path)) {
                        requests.remove(i);
                        result.put("success", true);
                    }
                }
            } else if (httpMethod == HttpMethod.POST) {
                JSONArray posts = graph.getJSONArray(edge);
                JSONObject post = new JSONObject().put("id", edge + posts.length());
                for (String key : parameters.keySet()) {
                    post.put(key, String.valueOf(parameters.get(key)));
                }
                posts.put(post);
                result.put("id", post.getString("id"));
            } else {
                result.put("data", graph.getJSONArray(edge));
            }
            final JSONObject copy = new JSONObject(result.toString());
            return new Response(new GraphObject() {
                @Override
                public JSONObject getInnerJSONObject() {
                    return copy;
                }
            }, result.has("success") || httpMethod != HttpMethod.DELETE ? null
                    : new FacebookRequestError(100, "No such request: " + path));
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(2500, "Unknown path: " + graphPath));
        }
    }
}
