/*
 * Shows the free-cash screen, where the player earns in-game cash by watching a rewarded AdColony
 * video, connecting or sharing on Facebook, liking or sharing on Google+, sharing on Twitter and
 * signing in to Google Play Games. Most tap handlers check connectivity, mark the matching task as
 * clicked on the shared Game object, and then open a browser, share intent or sign-in flow. Grants
 * are made elsewhere: checkAndGrantCash on each resume, grantWatchEarn in the reward listener, and
 * grantGLoginCash in onConnected. updateState redraws every reward row from Game and the Facebook
 * login state after each of these. Game is saved on pause and destroy.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import in.mellavo.guessup_emoji.util.BaseGameUtils;

import io.fabric.sdk.android.Fabric;

public class FreeCashActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Facebook SDK helper tied to this activity; it gets onCreate and every activity result other
     * than RC_SIGN_IN, so share dialogs can report back.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Rebuilt by loginGPlay and null until the first tap, which is why onStop checks it before
     * disconnecting.
     */
    private GoogleApiClient mGoogleApiClient;
    private boolean fromHome = false;
    /**
     * Set from onConnectionFailed while a sign-in resolution is open, and cleared when the
     * RC_SIGN_IN result returns, so a repeated failure callback does not start a second
     * resolution.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * Allows one automatic resolution per activity instance; onConnectionFailed clears it and
     * nothing in this class sets it back to true.
     */
    private boolean mAutoStartSignInFlow = true;
    /**
     * Static, so the Controller is created by the first onCreate and reused by later instances of
     * this activity.
     */
    private static Controller gameController = null;
    private Activity activity;
    private User user;
    private Game game;
    /**
     * Set by the Facebook login tap and consumed by the next onResume to schedule a delayed
     * redraw.
     */
    private boolean fbLoginClick = false;
    private Runtime runtime;
    /**
     * Passed to game.rateOnGPlay; nothing in this class changes it from false.
     */
    private boolean incentivized = false;
    /**
     * Kept in a field so onDestroy removes the same listener object that was registered.
     */
    private AdColonyV4VCListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_free_cash);

        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);

        // Reports a screen view named after this activity to the app's analytics tracker.
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(this.getLocalClassName());

        t.send(new HitBuilders.AppViewBuilder().build());
        activity = this;

        // Falls back to "0" when the package version cannot be read, so the AdColony client
        // options string can still be built.
        String version = "0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (Exception e) {

        }
        try {
            // Configuration and listener registration share one try, so if configure throws, the
            // listener is never created or added.
            AdColony.configure(this,
                    "version:" + version + ",store:google",
                    "YOUR_ADCOLONY_APP_ID",
                    "YOUR_ADCOLONY_ZONE_ID");

            // Set up ad listener to respond to reward callbacks.
            listener = new AdColonyV4VCListener() {
                public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
                    // On success the reward is applied only if Game has loaded; otherwise it is
                    // dropped without a message. On failure a generic error is shown.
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

        if (gameController == null)
            gameController = new Controller("ws://server.example:10002/ws");

        // When opened from the home screen, the header fragment is hidden, and fromHome is kept
        // for the share notification check in updateState.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            fromHome = b.getBoolean("fromHome");
            if (fromHome) {
                HeaderFragment headerFragment = (HeaderFragment)
                        getSupportFragmentManager().findFragmentById(R.id.header_fragment);
                headerFragment.getView().setVisibility(View.INVISIBLE);
            }
        }


        // setup loads the singletons and draws the first state; onResume then redraws once more.
        setup();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Retries loading Game only if setup failed to; an existing instance is reused.
        if (game == null) {
            try {
                Game.setActivity(this);
                game = Game.get();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (game != null) {
            // Runs on every resume, including after the user returns from a browser or share app
            // opened by a tap handler, so Game can check for pending task cash before the redraw.
            game.checkAndGrantCash();
        }

        updateState();

        // After a Facebook login tap, one extra redraw is scheduled two seconds later in case the
        // login state changes after resume; the tick interval equals the total, so only onFinish
        // does anything.
        if (fbLoginClick) {
            fbLoginClick = false;
            new CountDownTimer(2000, 2000) {

                public void onTick(long millisUntilFinished) {
                    // not used
                }

                public void onFinish() {
                    updateState();
                }
            }.start();

        }
        // AdColony is resumed and paused in step with this activity.
        AdColony.resume(this);
    }

    @Override
    protected void onPause() {
        // Saving on each pause persists the task flags that tap handlers set just before they open
        // an external app.
        super.onPause();
        if (game != null)
            game.save();
        AdColony.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops reward callbacks from reaching this destroyed activity.
        AdColony.removeV4VCListener(listener);
        if (game != null)
            game.save();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The client is disconnected on stop and not reconnected on start, so a new sign-in needs
        // another tap on loginGPlay.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RC_SIGN_IN results come from the resolution started in onConnectionFailed; a success
        // reconnects the existing client, which leads to onConnected. Any other request code,
        // including 0 from the Google+ share fallback, goes to the Facebook helper, which only
        // logs the outcome.
        if (requestCode == Constants.RC_SIGN_IN) {
            // Cleared on either outcome; since mAutoStartSignInFlow is already false, later
            // failures still open no resolution.
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
                Track.trackCounter("home", "share", "gplay", "login", "",
                        "", "", "0", "");
            } else {
                // Bring up an error dialog to alert the user that sign-in
                // failed.
                BaseGameUtils.showActivityResultError(this,
                        requestCode, resultCode, "There was an issue with sign-in, please try again later", "Unable to sign in.");
            }
        }
        else {
            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Log.e("guessup_emoji", String.format("Error: %s", error.toString()));
                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    Log.i("guessup_emoji", "FB Share Success!");
                }
            });
        }
    }

    /**
     * Hands this activity as context to the singletons before fetching them; on any exception the
     * first redraw is skipped, and onResume retries Game alone.
     */
    private void setup() {
        try {
            Game.setActivity(this);
            User.setActivity(this);
            Track.setContext(this);
            Runtime.setContext(this);
            user = User.get();
            game = Game.get();
            runtime = Runtime.get();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        updateState();
    }

    /**
     * Facebook connect shows a tick when logged in and "+50" in the bold font otherwise; the
     * Google+ like and share rows always hide their amount and coin and show a tick once
     * collected; Twitter shows a tick or "+10". Game must be non-null here, since its flags are
     * read without a check.
     */
    private void updateState() {
        if (Util.isLoggedIntoFb()) {
            View fbConnectParent = findViewById(R.id.fb_connect_parent);

            // show tick mark
            TextView fbConnectCash = (TextView)findViewById(R.id.fb_connect_cash);
            View fbConnectCoin = findViewById(R.id.cash_icon_fb_connect);
            View fbConnectTick = findViewById(R.id.connect_tick);
            fbConnectCash.setVisibility(View.INVISIBLE);
            fbConnectCoin.setVisibility(View.INVISIBLE);
            fbConnectTick.setVisibility(View.VISIBLE);
            fbConnectParent.setVisibility(View.VISIBLE);

            // show fb loggedin
            View fbLoggedin = findViewById(R.id.fb_loggedin);
            fbLoggedin.setVisibility(View.VISIBLE);
        }
        else {
            View fbConnectParent = findViewById(R.id.fb_connect_parent);
            fbConnectParent.setVisibility(View.VISIBLE);
            View fbConnectTick = findViewById(R.id.connect_tick);
            fbConnectTick.setVisibility(View.INVISIBLE);
            View fbLoggedin = findViewById(R.id.fb_loggedin);
            fbLoggedin.setVisibility(View.INVISIBLE);
            TextView fbConnectCash = (TextView)findViewById(R.id.fb_connect_cash);
            fbConnectCash.setText("+50");
            Button authButton = (Button)findViewById(R.id.fb_auth_button);
            // The font is loaded from assets again on every logged-out redraw.
            Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/GillSansStd-Bold.otf");
            authButton.setTypeface(custom_font);
        }

        TextView gLikeCash = (TextView)findViewById(R.id.glike_cash);
        View gLikeParent = findViewById(R.id.glike_parent);
        View gLikeCoin = findViewById(R.id.cash_icon_g);
        View gLikeTick = findViewById(R.id.glike_tick);
        gLikeParent.setVisibility(View.VISIBLE);
        gLikeCash.setVisibility(View.INVISIBLE);
        gLikeCoin.setVisibility(View.INVISIBLE);
        if (game.hasCollectedGLikeCash()) {
            gLikeTick.setVisibility(View.VISIBLE);
        }
        else {
            gLikeTick.setVisibility(View.INVISIBLE);
        }

        View gShareTick = findViewById(R.id.gshare_tick);
        View gShareParent = findViewById(R.id.gshare_parent);
        View gShareCoin = findViewById(R.id.cash_icon_gshare);
        gShareCoin.setVisibility(View.INVISIBLE);

        TextView gShareCash = (TextView)findViewById(R.id.gshare_cash);
        gShareCash.setVisibility(View.INVISIBLE);
        gShareParent.setVisibility(View.VISIBLE);
        if (game.hasCollectedGShareCash()) {
            gShareTick.setVisibility(View.VISIBLE);
        }
        else {
            gShareTick.setVisibility(View.INVISIBLE);
        }

        TextView twtrShareCash = (TextView)findViewById(R.id.twtr_share_cash);
        View twtrShareTick = findViewById(R.id.twtr_tick);
        if (game.hasCollectedTwtrShareCash()) {
            View twtrShareCoin = findViewById(R.id.cash_icon_twtr);
            twtrShareCash.setVisibility(View.INVISIBLE);
            twtrShareCoin.setVisibility(View.INVISIBLE);
            twtrShareTick.setVisibility(View.VISIBLE);
        }
        else {
            twtrShareCash.setText("+10");
            twtrShareTick.setVisibility(View.INVISIBLE);
        }

        // setShareNotif is called only when this screen was opened from home and showShareNotif
        // returns true.
        if (fromHome && game.showShareNotif()) {
            game.setShareNotif();
        }
    }

    /**
     * Offline users get a message; otherwise showVideoAd decides eligibility and zone
     * availability.
     */
    public void watchEarn(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            showVideoAd();
        }

    }

    /**
     * The like flag is set only while that cash is uncollected, so a later resume can grant it;
     * the view intent is wrapped because startActivity throws when no app handles it.
     */
    public void likeOnFb(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            if (!game.hasCollectedFbLikeCash()) {
                game.setFbLikeClicked();
            }

            try {
                Uri uri = Uri.parse("https://www.facebook.com/examplepage");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When logged in, the share flag is set only if Util.shareOnFb returns true and the cash is
     * uncollected; when logged out, Game is asked to show its Facebook connect prompt with
     * argument 2.
     */
    public void shareOnFb(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            if (Util.isLoggedIntoFb()) {
                if (Util.shareOnFb(this, uiHelper) &&
                    !game.hasCollectedFbShareCash()) {
                    game.setFbShareClicked();
                }

            } else {
                game.showFbConnect(2);
            }
        }
    }

    /**
     * No online check is made here; the flag depends only on Util.shareTwitter returning true and
     * the cash being uncollected.
     */
    public void shareOnTwitter(View view) {
        if (Util.shareTwitter(user, this, "free_cash" ) &&
            !game.hasCollectedTwtrShareCash()) {
            game.setTwtrShareClicked();
        }
    }




    /**
     * Marks the like task, then opens this app's Play Store page.
     */
    public void likeOnGPlay(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            if (!game.hasCollectedGLikeCash()) {
                game.setGLikeClicked();
            }

            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=in.mellavo.guessup_emoji");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    public void loginGPlay(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            // A new client is built on every tap, and the one before it is disconnected.
            // Connecting ends in onConnected or onConnectionFailed.
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();

            // The click is tracked right after starting the connection, before its outcome is
            // known; a login count is sent only when a sign-in resolution succeeds.
            mGoogleApiClient.connect();

            Track.trackCounter("home", "share", "gplay", "click", "",
                    "", "", "0", "");
        }
    }


    /**
     * Tries the Google+ app directly with a plain-text share. If no activity answers, it falls
     * back to the PlusShare builder with a PLAY call-to-action, and if that is not callable
     * either, it shows a not-supported message. The text is ref_text filled by
     * Util.formatShareText with the URL, the user's referral id and "100", followed by the tag
     * string.
     */
    public void shareOnG(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            if (!game.hasCollectedGShareCash()) {
                game.setGShareClicked();
            }

            Intent gplusIntent = new Intent(Intent.ACTION_SEND);
            gplusIntent.setType("text/plain");
            gplusIntent.setPackage("com.google.android.apps.plus");
            String message = getResources().getString(R.string.ref_text);
            String url = "https://share.example/share_guess";
            // The ref parameter marks Google+ as the share source; the same URL is used for the
            // call-to-action and the content link.
            url = url + "?ref=gplus";
            message = Util.formatShareText(message,
                    url,
                    user.getRefId(),
                    "100");
            message += " " + getResources().getString(R.string.gshare_tags);

            gplusIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (Util.isCallable(gplusIntent, this)) {
                startActivity(gplusIntent);
            }
            else {
                PlusShare.Builder builder = new PlusShare.Builder(this);
                builder.addCallToAction("PLAY", Uri.parse(url),
                        null);
                builder.setContentUrl(Uri.parse(url));
                builder.setText(message);

                // Request code 0 sends this result to the Facebook helper branch of
                // onActivityResult.
                if (Util.isCallable(builder.getIntent(), this))
                    startActivityForResult(builder.getIntent(), 0);
                else
                    Util.showMessage(this, getResources().getString(R.string.gshare_not_supported));

            }

            Track.trackCounter("home", "share", "gshare", "click", "",
                    "", "", "0", "");
        }
    }

    /**
     * Game is told about the rating, with the incentivized flag, before the store page opens.
     */
    public void rateOnGPlay(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        } else {
            game.rateOnGPlay(incentivized);
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=in.mellavo.guessup_emoji");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    public void closeMessagePopup(View view) {
        game.closeMessagePopup();
    }

    public void closeActivity(View view) {
        finish();
    }


    public void doNothing(View view) {

    }

    /**
     * Shows a generic error below Gingerbread. An eligible player gets a rewarded video only when
     * the zone status is "active", tracked as "success", and otherwise "na"; an ineligible player
     * is told the hours left, tracked as "ne". The reward arrives later through the listener
     * registered in onCreate.
     */
    private void showVideoAd() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Util.showMessage(this, getResources().getString(R.string.error_generic));
        } else {
            if (game.isEligibleWatchEarn()) {
                try {
                    String status = AdColony.statusForZone("YOUR_ADCOLONY_ZONE_ID");
                    if (status.equals("active")) {

                        new AdColonyV4VCAd("YOUR_ADCOLONY_ZONE_ID").show();
                        Track.trackCounter("wte", "click", "success",
                                "", "", "", "", "0", "");

                    } else {
                        Util.showMessage(this, getResources().getString(R.string.error_generic));
                        Track.trackCounter("wte", "click", "na",
                                "", "", "", "", "0", "");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                long curTimestamp = Util.getCurrentTimestamp();
                long lastWatchEarn = game.getLastWatchEarn();
                String message = getResources().getString(R.string.next_video);
                // hours left until the next video is allowed (12 hour interval)
                int hours = (int) (Game.WATCH_EARN_INTERVAL + lastWatchEarn - curTimestamp) / 3600;
                hours = hours + 1;
                // "%H%" in the next_video string is replaced with the hour count.
                message = message.replace("%H%", hours + "");
                Util.showMessage(this, message);
                Track.trackCounter("wte", "click", "ne",
                        "", "", "", "", "0", "");
            }
        }
    }

    /**
     * Sets the flag read by onResume, then starts the Facebook login with the "free_cash" source.
     */
    public void fbLoginClick(View view) {
        fbLoginClick = true;
        Util.fbLoginClick(this, "free_cash");
    }

    public void fbLoggedIn(View view) {
        Util.showMessage(this, "You are already connected");
    }

    /**
     * Runs after each successful connect, whether from loginGPlay or from a resolved sign-in, so
     * grantGLoginCash is called on every connection.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        game.grantGLoginCash();
        // The achievements the player has earned so far are unlocked on the connected client.
        try {
            Achievements.setContext(this);
            Achievements.get().checkAndGrantExisting(mGoogleApiClient);
            Achievements.get().save();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateState();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only the first failure per activity starts a resolution; its return value becomes the
        // in-progress flag, and later failures are ignored.
        if (!mResolvingConnectionFailure && mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;

            // Attempt to resolve the connection failure using BaseGameUtils.
            mResolvingConnectionFailure =
                    BaseGameUtils.resolveConnectionFailure(this,
                            mGoogleApiClient, result,
                            Constants.RC_SIGN_IN, "There was an issue with sign-in, please try again later");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reconnected on the same client.
        mGoogleApiClient.connect();
    }
}
