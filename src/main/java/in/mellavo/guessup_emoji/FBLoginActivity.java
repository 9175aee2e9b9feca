/*
 * A prompt screen asking the player to connect Facebook for a 50-coin bonus. It logs a screen
 * view, registers itself as the User, Game and Track context, and fills in the bonus texts. It
 * stores the "src" extra as the trigger exposed through getTrigger. The login button hands off to
 * Util.fbLoginClick, and onResume closes the screen once the player is logged in.
 */
package in.mellavo.guessup_emoji;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class FBLoginActivity extends FragmentActivity {

    private int trigger = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_fb_login);
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(this.getLocalClassName());
        t.send(new HitBuilders.AppViewBuilder().build());

        User.setActivity(this);
        Game.setActivity(this);
        Track.setContext(this);
        // The "%C%" placeholder in the string resource is replaced by the same amount shown in
        // gift_amt.
        String fbConnectMsg = getResources().getString(R.string.fb_connect_unwrap).replace("%C%","50");
        TextView fbConBonus = (TextView) findViewById(R.id.fb_connect_unwrap);
        fbConBonus.setText(fbConnectMsg);
        TextView giftAmtTxt = (TextView) findViewById(R.id.gift_amt);
        giftAmtTxt.setText("50");
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Bundle.getInt returns 0 when "src" is missing, so trigger stays 3 only when the
            // intent has no extras at all.
            trigger = b.getInt("src");
        }
    }

    public int getTrigger() {
        return trigger;
    }

    public void fbLoginClick(View v) {
        Util.fbLoginClick(this, "login");
    }
    public void onResume(){
        super.onResume();
        // Runs on return from the login flow, so a successful login closes the prompt without
        // another tap.
        if (Util.isLoggedIntoFb())
            finish();
    }

    public void closeActivity(View v){
        finish();
    }

    public void doNothing(View v){

    }
}
