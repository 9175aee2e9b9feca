/*
 * Shows the free-coins screen, which offers a rewarded video, an offer wall, friend referral and a
 * link to the free-cash screen. onCreate loads Game and the OfferWall experiment variant in setup,
 * colours the video button by eligibility, registers an AdColony listener that grants watch-earn
 * coins on a successful reward, and hides the share section when the free-coin notification count
 * is 3. Each click is tracked with the OfferWall variant. onResume refreshes the video button and
 * calls grantOfferWallCoins, and Game is saved on pause and destroy.
 */
package in.mellavo.guessup_emoji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import io.fabric.sdk.android.Fabric;

public class FreeCoinsActivity extends FragmentActivity {
    private Game game;
    private Runtime runtime;
    private Context activity;
    private ExperimentManager epm;
    /**
     * The OfferWall variant, or empty when that experiment is absent; it is attached to every
     * tracking call and stays null if setup throws.
     */
    private String variant;
    private AdColonyV4VCListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freecoins);
        Fabric.with(this, new Crashlytics());

        // Context is set on the singletons before setup fetches them.
        Runtime.setContext(this);
        Game.setActivity(this);
        Track.setContext(this);
        activity = this;

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(this.getLocalClassName());
        t.send(new HitBuilders.AppViewBuilder().build());

        setup();
        // updateState reads game without a null check, so it relies on setup having loaded Game.
        updateState();

        String version = "0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (Exception e) {

        }
        // A successful reward grants watch-earn coins and recolours the video button; a failed one
        // shows a generic error.
        try {
            AdColony.configure(this,
                    "version:" + version + ",store:google",
                    "YOUR_ADCOLONY_APP_ID",
                    "YOUR_ADCOLONY_ZONE_ID");

            // Set up ad listener to respond to reward callbacks.
            listener = new AdColonyV4VCListener() {
                public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
                    if (reward.success()) {
                        // Currency dispensed
                        if (game != null) {
                            game.grantWatchEarn();
                            updateState();
                        }
                    } else {
                        // Reward requirements not met
                        Util.showMessage(activity, getResources().getString(R.string.error_generic));
                    }
                }
            };

            AdColony.addV4VCListener(listener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Button referfriend = (Button)findViewById(R.id.refer_a_friend_points);
        // The button labels are fixed amounts: 100 for a referral and 10 for a video.
        referfriend.setText(Integer.toString(100));

        Button watchvideo = (Button)findViewById(R.id.watch_a_video3);
        watchvideo.setText(Integer.toString(10));

        Track.trackCounter("free_cash", "view", "", "",
                "", "", variant, "", "");

        updateOptions();
    }

    private void updateOptions() {
        RelativeLayout shareHeader = (RelativeLayout)findViewById(R.id.share_header);
        Button shareAndEarnButton = (Button)findViewById(R.id.share_and_earn2);
        // The share section is hidden only when the count is exactly 3; any other value leaves it
        // visible.
        if (game.getFreeCoinNotifCount() == 3) {
            shareHeader.setVisibility(View.GONE);
            shareAndEarnButton.setVisibility(View.GONE);
        }
    }

    private void updateState() {
        Button watchEarn = (Button)findViewById(R.id.watch_a_video3);
        // Blue when a video can be watched now, grey otherwise.
        if (game.isEligibleWatchEarn()) {
            watchEarn.setBackgroundResource(R.drawable.blue_button);
        }
        else {
            watchEarn.setBackgroundResource(R.drawable.grey_button);
        }
    }

    private void setup() {
        Game.setActivity(this);
        try {
            game = Game.get();
            ExperimentManager.setContext(this);
            epm = ExperimentManager.get();
            // A missing experiment gives an empty variant rather than null.
            Experiment exp = epm.getExperiment("OfferWall");
            variant = (exp != null) ? exp.getChosenVariant() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOfferWall(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            Track.trackCounter("free_cash", "offer_wall", "click", "",
                    "", "", variant, "", "");
            game.showOfferWall();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads Game and Runtime if either is missing; grantOfferWallCoins then runs on every
        // resume, including after a return from the offer wall.
        if (game == null || runtime == null) {
            Game.setActivity(this);
            Runtime.setContext(this);
            try {
                game = Game.get();
                runtime = Runtime.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateState();
        game.grantOfferWallCoins();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdColony.removeV4VCListener(listener);
        if (game != null)
            game.save();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (game != null)
            game.save();
    }

    public void closeActivity(View view) {
        finish();
    }

    public void doNothing(View view) {

    }

    public void openFreeCash(View view) {
        Track.trackCounter("free_cash", "more", "", "",
                "click", "", variant, "", "");
        Intent intent = new Intent(this, FreeCashActivity.class);
        startActivity(intent);
    }

    public void referFriends(View view) {
        Track.trackCounter("free_cash", "refer", "click", "",
                "", "", variant, "", "");

        Intent intent;
        Experiment exp = epm.getExperiment("invitometer");
        // Kept apart from the variant field, so later tracking calls still report the OfferWall
        // variant.
        String invitometer = "control";
        // Any variant other than "invitometer_on", or a missing experiment, opens the plain invite
        // screen.
        if (exp != null)
            invitometer = exp.getChosenVariant();

        if (invitometer.equals("invitometer_on")) {
            intent = new Intent(this, InvitoMeterActivity.class);
        }
        else {
            intent = new Intent(this, InviteActivity.class);
        }

        startActivity(intent);
    }

    public void watchEarn(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            // Playback is handed to Util.showVideoAd, and no eligibility check is made in this
            // class first.
            Util.showVideoAd(this);
        }
    }
}
