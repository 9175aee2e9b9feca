/*
 * Wraps Facebook Graph API calls for friends, invitable friends and app requests, and also opens
 * app-request dialogs and downloads profile pictures. Each public Graph method builds a Bundle of
 * parameters and passes a request-type code to callApi. callApi needs setActivity to have been
 * called and an open active session. makeRequest sends the call asynchronously, and its callback
 * hands the JSON response to FbRequest or Friends based on that code. The static activity is
 * shared by every call.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONObject;

public class FacebookUtil {
	
	
	public static final int REQ_FRIENDS = 1;
	public static final int REQ_INVITABLE_FRIENDS = 2;
	public static final int REQ_ALL_OPEN = 3;
	public static final int REQ_DELETE_OPEN = 4;
    public static final int SEND_APP_REQUEST = 5;
	public static final int REQ_FRIENDS_PHOTOS = 6;

    /**
     * Must be set before any Graph call, or callApi logs and sends nothing.
     */
    private static Activity activity = null;

    public static void setActivity(FragmentActivity activity) {
        FacebookUtil.activity = activity;
    }

    public static void getPlayingFriends(int limit, int reqType) {
        Bundle mBundle = new Bundle();
        // A limit of 0 leaves the key out of the request entirely.
        if (limit != 0) mBundle.putInt("limit", limit);
        // Any other reqType sends nothing. Both accepted types call the same path and differ only
        // in how the callback handles the response.
        if (reqType == REQ_FRIENDS || reqType == REQ_FRIENDS_PHOTOS) {
        	 callApi("/me/friends", HttpMethod.GET, mBundle, reqType);
        }
	}

	public static void getInvitableFriends() {
		Bundle mBundle = new Bundle();
		mBundle.putString("fields", "name,picture.width(200).height(200)");
		mBundle.putInt("limit", 5000);
		callApi("/me/invitable_friends", HttpMethod.GET, mBundle,
				REQ_INVITABLE_FRIENDS);
	}

    public static void getAllRequests() {
        callApi("/me/apprequests", HttpMethod.GET, null, REQ_ALL_OPEN);
    }

    public static void deleteRequest(String reqid) {
        // reqid is used as the whole graph path, so the DELETE goes straight to that object.
        callApi(reqid, HttpMethod.DELETE, null, REQ_DELETE_OPEN);
    }

	public static boolean sendAppRequest(final Activity activity, String title,
			String message, final Game game, String recipientIds, final int requestCode,
			String textForReq, int instigator) {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("title", title);
		params.putString("frictionless", "1");
		// recipientIds must not be null, since length() is called on it. An empty string leaves
		// out "to", so the dialog gets no preset recipients.
		if (recipientIds.length() > 0)
			params.putString("to", recipientIds);

		return Util.showFbDialog(activity, "apprequests", params,
				game, requestCode, new Runnable(){
					@Override
					public void run() {
					}}, textForReq, instigator, "");
	}
	
	public static void downloadProfilePic(String name, String id){
		String picurl = getProfilePicUrl(id);
		// For example, "John Smith" becomes "johnsmith.png", so names that differ only in spacing
		// or case share one file.
		name = name.replaceAll("\\s+", "").toLowerCase();
		name= name+".png";
		Util.downloadImage(picurl, name);
	}

	public static String getProfilePicUrl(String id) {
		return "https://graph.facebook.com/" + id
			    + "/picture?type=normal&width=200&height=200";
	}

	private static void callApi(final String graphPath, HttpMethod httpMethod,
			Bundle mBundle, final int reqType) {

        if (activity == null) {
            Log.i("guessup_emoji", "Activity not set calling fb api");
            return;
        }
        Session mSession = Session.getActiveSession();
		if (mSession == null) {
            Log.i("guessup_emoji", "FB session is null when calling fb api");
			return;
		}
		// A session that exists but is not open drops the call without logging.
		if (mSession.isOpened()) {
			makeRequest(graphPath, httpMethod, mBundle, reqType);
		}
	}

	private static void makeRequest(final String graphPath,
			HttpMethod httpMethod, Bundle mBundle, final int reqType) {
		// Reads the active session again rather than reusing the one callApi checked.
		Request mRequest = new Request(Session.getActiveSession(), graphPath,
				mBundle, httpMethod, new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						Log.i("guessup_emoji","Got response from api:"+ graphPath);
						FacebookRequestError error = response.getError();
						if (error == null) {
							JSONObject responseObject = response
									.getGraphObject().getInnerJSONObject();
							Log.i("guessup_emoji", responseObject.toString());
							// Types without a case here, such as deletes, only log the response.
							switch (reqType) {
							case REQ_FRIENDS:
								FbRequest.saveAllAppFriends(responseObject);
								Friends.fbResponse(reqType, responseObject);
								break;
							case REQ_INVITABLE_FRIENDS:
								Friends.fbResponse(reqType, responseObject);
								break;
							case REQ_FRIENDS_PHOTOS:
								FbRequest.processAppFriends(responseObject);
								break;
							case REQ_ALL_OPEN:
								FbRequest.handleOpenRequests(responseObject);
								break;
							}
						} else {
							Log.i("guessup_emoji",
									"Error with:"+graphPath + error.getErrorCode() + ";"
											+ error.getErrorMessage());
						}
					}
				});
		// Returns at once. Results reach callers only through the handlers called in the callback.
		mRequest.executeAsync();
	}
}
