/*
 * Manages one AdMob interstitial: it is preloaded when the object is built and reloaded after each
 * close. It is shown only when the experiment variant allows ads and enough seconds have passed
 * since the last closed ad. setActivity must run before the first get, because the constructor
 * builds the ad and the Game from that activity. showAd re-reads the "admob_fullscreen" experiment
 * on every call, then checks the variant, the time gap and the load state in that order. Game
 * holds the time of the last closed ad: onAdClosed writes it and canShowAds reads it.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobInterstitial {
    public static Activity activity = null;
    public static Context context = null;
    private static AdmobInterstitial interstitialObj = null;
    private InterstitialAd mInterstitialAd;
    private Game game;
    /**
     * Minimum number of seconds between ads, set by setExperiment: 0 for control and option 1, 180
     * for option 2, 360 for option 3. Any other variant name keeps the previous value.
     */
    private int gapBetweenAds = 0;
    /**
     * Control shows no ads. If the experiment lookup throws, the field keeps its last value.
     */
    private String variant = "control";

    private AdmobInterstitial() {
        // Any failure here is only printed, so the ad or game field may stay unset for later
        // calls.
        try {
            mInterstitialAd = new InterstitialAd(activity);
            String adUnitId = activity.getResources().getString(R.string.admob_interstitial);
            mInterstitialAd.setAdUnitId(adUnitId);
            mInterstitialAd.setAdListener(adListener);
            Game.setContext(activity);
            game = Game.get();
            Log.i("guessup_emoji", "ADMOB INTERSTITIAL SETUP WITH AD UNIT ID::" + adUnitId);
            requestNewInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it to the ad.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Log.i("guessup_emoji", "ADMOB INTERSTITIAL LOADED");
        }

        @Override
        public void onAdClosed() {
            // Recording the close time starts the gap that canShowAds enforces, and the reload
            // gets the next ad ready.
            game.setLastInterstitialAd();
            requestNewInterstitial();
        }

        @Override
        public void onAdOpened() {
            // Logs the ad opening as a "click" event, tagged with the bucket and the last word id.
            Track.trackCounter("ad", "" + game.getBucket(), "" + game.getLastWordId(),
                    "click", "", "", "", "0", "");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            Log.i("guessup_emoji", "ADMOB INTERSTITIAL FAILED TO LOAD ERROR ::" + errorCode);
        }
    };

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }


    private void setExperiment() {
        try {
            ExperimentManager.setContext(activity);
            Experiment exp = ExperimentManager.get().getExperiment("admob_fullscreen");
            // A null experiment falls back to control, which disables ads.
            this.variant = (exp != null) ? exp.getChosenVariant() : "control";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("guessup_emoji", "ADMOB VARIANT ::" + this.variant);
        if (this.variant.equals("control")) {
            gapBetweenAds = 0;
        } else if (this.variant.equals("fullscreen_option_1")) {
            gapBetweenAds = 0;
        } else if (this.variant.equals("fullscreen_option_2")) {
            gapBetweenAds = 180 * 1;
        } else if (this.variant.equals("fullscreen_option_3")) {
            gapBetweenAds = 180 * 2;
        }
    }

    public static AdmobInterstitial get() {
        if (interstitialObj == null) {
            interstitialObj = new AdmobInterstitial();
        }
        return interstitialObj;
    }

    public static void setActivity(Activity activity) {
        AdmobInterstitial.activity = activity;
        AdmobInterstitial.context = activity;
    }

    private int getGapBetweenAds() {
        return this.gapBetweenAds;
    }


    private boolean variantHasAds() {
        return !this.variant.equals("control");
    }

    private boolean isAdLoaded() {
        return mInterstitialAd.isLoaded();
    }

    /**
     * Example: with a gap of 180 and the last ad closed at t=1000, ads are allowed again from
     * t=1180. With a gap of 0, any elapsed time passes.
     */
    private boolean canShowAds() {
        long currentTime = Util.getCurrentTimestamp();
        return (currentTime - game.getLastInterstitialAd()) >= getGapBetweenAds();
    }

    public void showAd() {
        setExperiment();
        // The checks short-circuit, so control stops before the time and load checks; the view is
        // tracked only when show is actually called.
        if (variantHasAds() && canShowAds() && isAdLoaded()) {
            mInterstitialAd.show();
            Track.trackCounter("ad", "" + game.getBucket(), "" + game.getLastWordId(),
                    "view", "", "", "", "0", "");
        }
    }

}
