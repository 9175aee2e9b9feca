package in.mellavo.guessup_emoji.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Play Games sign-in helpers: resolving a failed connection and telling the player it failed.
 */
public class BaseGameUtils {

    /**
     * Starts the resolution of a failed connection when it has one, else tells the player.
     * Returns whether a resolution was started.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }
        showActivityResultError(activity, requestCode, 0, fallbackErrorMessage, null);
        return false;
    }

    public static void showActivityResultError(Activity activity, int requestCode, int actResp,
            String errorDescription, String title) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(errorDescription)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
