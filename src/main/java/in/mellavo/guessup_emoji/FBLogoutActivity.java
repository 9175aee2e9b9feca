/*
 * A confirmation screen for logging out of Facebook. Confirming marks the logout, resets and saves
 * both the User and the Game state, closes the active Facebook session and clears its tokens,
 * records a "confirm" counter and finishes. Cancelling records a "cancel" counter and finishes.
 */
package in.mellavo.guessup_emoji;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class FBLogoutActivity extends FragmentActivity {

    Game game ;
    User user ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_fb_logout);
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(this.getLocalClassName());
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    public void fbLogout(View v) {
        try {
            // Contexts must be set before User.get() and Game.get(). If anything here throws, the
            // remaining resets are skipped, but the Facebook session is still closed below.
            User.setContext(this);
            user = User.get();
            user.setLogoutClicked(true);
            // The logout flag is set before reset() and then saved together with the reset state.
            user.reset();
            user.save();
            Game.setActivity(this);
            game = Game.get();
            game.reset();
            game.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        Track.trackCounter("home", "settings", "logout", "confirm", "", "", "", "0","");
        finish();
    }

    public void closeActivity(View v){
        Track.trackCounter("home", "settings", "logout", "cancel", "", "", "", "0","");
        finish();
    }

    /**
     * Does nothing, so taps on the view wired to it go no further.
     */
    public void doNothing(View v){

    }

}
