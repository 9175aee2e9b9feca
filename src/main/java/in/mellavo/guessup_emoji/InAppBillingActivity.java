/*
 * Runs the in-app coin store: it lists five coin packs, starts a purchase for a tapped pack and
 * holds the screen open briefly while a paid purchase is still being credited. onCreate sets the
 * activity on the Game, Track, CommonBilling and ExperimentManager singletons before fetching
 * them, then reads two experiments that decide the layout and pricing. setupView writes each
 * pack's coin amount into its button's content description. buyClick parses that value back to
 * look up a SKU in COIN_SKUS. After that the work passes to the shared CommonBilling object, whose
 * purchaseSuccess and grantSuccess flags closeActivity polls before finishing.
 */
package in.mellavo.guessup_emoji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;

public class InAppBillingActivity extends FragmentActivity {
        /**
         * Request code for the purchase flow; onActivityResult gives results to the billing
         * helper, which decides whether a request is its own.
         */
        final static public int BUY_REQ_CODE = 10001;
        final static public int NUM_ITEMS = 5;
        private CommonBilling billingObject;

        /**
         * Maps a coin amount to its store SKU, keyed by the same number that buyClick reads from a
         * button's content description. The constructor argument is only an initial capacity, so
         * the six entries all fit.
         */
        final static public SparseArray<String> COIN_SKUS = new SparseArray<String>(NUM_ITEMS);

        static {
            COIN_SKUS.put(200,"in.mellavo.guessup_emoji.cash_200");
            COIN_SKUS.put(500, "in.mellavo.guessup_emoji.cash_500");
            COIN_SKUS.put(1600,"in.mellavo.guessup_emoji.cash_1600");
            COIN_SKUS.put(4100,"in.mellavo.guessup_emoji.cash_4100");
            COIN_SKUS.put(10000,"in.mellavo.guessup_emoji.cash_10000");
            COIN_SKUS.put(25000,"in.mellavo.guessup_emoji.cash_25000");
        }

        /**
         * Display price per coin amount, keyed like COIN_SKUS. The map is static, so values that
         * modifyPricing writes stay in place for later instances of this screen within the same
         * process.
         */
        final static public SparseArray<Double> PRICE_INFO = new SparseArray<Double>(NUM_ITEMS);
        static {
            PRICE_INFO.put(200,0.99);
            PRICE_INFO.put(500,1.99);
            PRICE_INFO.put(1600,4.99);
            PRICE_INFO.put(4100,9.99);
            PRICE_INFO.put(10000,19.99);
            PRICE_INFO.put(25000,49.99);
        }

        private FragmentActivity activity = null;
        private Game game;
        ExperimentManager epm;
        /**
         * Set by the first close request, so later back presses or close taps cannot start a
         * second timer or finish twice.
         */
        private boolean readyToClose = false;
        /**
         * Guards finish() so the timer's onTick and onFinish call it at most once between them.
         */
        private boolean closed = false;
        public String currency = "USD";
        private String variant = "";
        /**
         * True when the "pricing_bigpack" experiment chose "pricing_bigpack_on"; it decides which
         * of the six packs are shown.
         */
        private boolean bigPackVar = false;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            Fabric.with(this, new Crashlytics());
            setContentView(R.layout.activity_in_app_billing);
            // Obtain the shared Tracker instance.
            Application application = (Application) getApplication();
            Tracker t = application.getTracker(Application.TrackerName.APP_TRACKER);
            t.setScreenName(getLocalClassName());
            t.send(new HitBuilders.AppViewBuilder().build());
            activity = this;
            // Each singleton's activity or context is set before its get() call below, which
            // relies on it.
            Game.setActivity(this);
            Track.setContext(this);
            CommonBilling.setActivity(this);
            try{
            game = Game.get();
            billingObject = CommonBilling.get();
            Track.get();
            TextView curCash = (TextView) findViewById(R.id.cur_cash);
            curCash.setText(Integer.toString(game.getCash()));
            //check experiments
            ExperimentManager.setContext(this);
            epm= ExperimentManager.get();
            Experiment flexiPricing=epm.getExperiment("flexi_pricing");
            // An absent experiment leaves the variant empty, so the flexi pricing branch below is
            // skipped.
            variant= (flexiPricing!=null)? flexiPricing.getChosenVariant():"";
            Experiment bigPackExp= epm.getExperiment("pricing_bigpack");
            if (bigPackExp!=null && bigPackExp.getChosenVariant().equals("pricing_bigpack_on")){
                bigPackVar=true;
            }
            }
            catch (Exception e){
                e.printStackTrace();
                return;
            }
            // setupView must come first: modifyPricing overwrites the button labels it sets but
            // not their content descriptions.
            setupView();

            if ("flexi".equals(variant)){
                modifyPricing();
            }

            Track.trackCounter("store", "store_dialog", "view", "", "", "", "", "0", "");
        }

        @Override
        public void onBackPressed() {
            closeActivity();
        }

        private void closeActivity()
        {
            // This message is shown on every close request while a grant is pending, even after
            // the timer has started.
            if(billingObject.purchaseSuccess && !billingObject.grantSuccess) Util.showMessage(this, getResources().getString(R.string.updating_cash));
            if(!readyToClose)
            {
                readyToClose = true;
                Track.trackCounter("store", "store_dialog", "close", "", "", "", "", "0", "");
                // A purchase that has succeeded but is not yet credited keeps the screen open for
                // up to ten seconds, so the player sees the new balance arrive.
                if(billingObject.purchaseSuccess && !billingObject.grantSuccess)
                {
                    new CountDownTimer(10000, 1000)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                            // Checked once a second; the screen closes as soon as the grant lands
                            // instead of waiting the full ten seconds.
                            if(billingObject.grantSuccess && !closed)
                            {
                                Log.i("guessup_emoji", "Closing early coz of grant success");
                                closed = true;
                                InAppBillingActivity.this.finish();
                            }
                        }

                        public void onFinish()
                        {
                            // Closes after ten seconds whether or not the grant has arrived.
                            if(!closed)
                            {
                                closed = true;
                                InAppBillingActivity.this.finish();
                            }
                        }
                    }.start();
                }
                else finish();
            }
        }

        public void closeActivity(View view)
        {
            closeActivity();
        }

        public void doNothing(View view){}

        public void showFreeCashScreen(View view)
        {
            Track.trackCounter("free_cash", "click", "store_dialog", "", "", "", "", "0", "");
            Intent intent = new Intent(this, FreeCoinsActivity.class);
            startActivity(intent);
        }

        public void buyClick(View view)
        {
            // The content description holds the pack's coin amount, written by setupView, so a tap
            // on any of the five buttons goes through this one handler.
            int quantity = Integer.parseInt(view.getContentDescription().toString());
            int curCash = game.getCash();
            // The balance is capped at 30000: with 29900 coins a 200 pack gives 30100 and is
            // refused, while 29800 + 200 = 30000 is allowed.
            if(curCash + quantity > 30000)
            {
                Track.trackCounter("store", "store_dialog", "purchase", "fail", "" + quantity, "" + curCash, "", "0", "");
                Util.showMessage(this, getResources().getString(R.string.cash_limit_reached));
            }
            else
            {
                String sku = COIN_SKUS.get(quantity);
                Log.i("guessup_emoji", "Attempting to purchase:" + quantity + "; " + sku);
                // A null SKU means the amount has no entry in COIN_SKUS.
                if(sku == null)
                {
                    Track.trackCounter("store", "store_dialog", "purchase", "fail", "" + quantity, "invalid_qty", "", "0", "");
                    Util.showMessage(this, "Unable to purchase package.");
                }
                else
                {
                    Track.trackCounter("store", "store_dialog", "purchase", "start", "" + quantity, "", "", "0", "");
                    try {
                        billingObject.buyPackage(sku);
                    }catch (Exception e){
                        Track.trackCounter("store", "store_dialog", "purchase", "fail", "" + quantity,"illegal_state_exception", "", "0", "");
                    }
                }
            }
        }

        /**
         * The billing helper returns false for results it does not own, and only those go to the
         * default handling.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode,
                                        Intent data)
        {
            // Pass on the activity result to the helper for handling
            if (!billingObject.mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            AppEventsLogger.activateApp(this);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            AppEventsLogger.deactivateApp(this);
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
        }

    void modifyPricing(){
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = tm.getNetworkCountryIso();
            // Only an "eg" network country gets local prices; all other countries keep the
            // defaults set in setupView.
            if (countryCode.equals("eg")){
                PRICE_INFO.put(200,7.0);
                PRICE_INFO.put(500,10.0);
                PRICE_INFO.put(1600,24.0);
                PRICE_INFO.put(4100,45.0);
                PRICE_INFO.put(10000,90.0);
                PRICE_INFO.put(25000,240.0);
                currency="EGP";
                int butButtons[]={R.id.buy_option_1,R.id.buy_option_2,R.id.buy_option_3,R.id.buy_option_4,R.id.buy_option_5};
                Integer[] tempText={R.string.buy_option_1_cost_flexi,R.string.buy_option_2_cost_flexi,
                        R.string.buy_option_3_cost_flexi,R.string.buy_option_4_cost_flexi,
                        R.string.buy_option_5_cost_flexi,R.string.buy_option_6_cost_flexi};
                // There are six flexi labels and five buttons, so one label is dropped below in
                // the same way setupView drops one.
                ArrayList<Integer> buttons=new ArrayList<>(Arrays.asList(tempText));
                // Drops the second label in the big-pack variant and the sixth otherwise, which
                // matches the packs setupView shows.
                if (bigPackVar){
                    buttons.remove(1);
                }
                else{
                    buttons.remove(5);
                }
                for (int ix=0;ix<butButtons.length;ix++){
                    Button b= (Button) findViewById(butButtons[ix]);
                    b.setText(getResources().getString(buttons.get(ix)));
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void setupView(){
        // The five coin views and five buttons line up by index with the five labels left after
        // one of the six is removed.
        int coins[]={R.id.buy_1_coins,R.id.buy_2_coins,R.id.buy_3_coins,R.id.buy_4_coins,R.id.buy_5_coins};
        int butButtons[]={R.id.buy_option_1,R.id.buy_option_2,R.id.buy_option_3,R.id.buy_option_4,R.id.buy_option_5};
        Integer[] tempText={R.string.buy_option_1_amt,R.string.buy_option_2_amt,R.string.buy_option_3_amt,
                R.string.buy_option_4_amt,R.string.buy_option_5_amt,R.string.buy_option_6_amt};
        ArrayList<Integer> coinsText=new ArrayList<>(Arrays.asList(tempText));
        Integer[] tempTextCost={R.string.buy_option_1_cost,R.string.buy_option_2_cost,R.string.buy_option_3_cost,
                R.string.buy_option_4_cost,R.string.buy_option_5_cost,R.string.buy_option_6_cost};
        ArrayList<Integer> coinButText=new ArrayList<>(Arrays.asList(tempTextCost));
        TextView noAds= (TextView) findViewById(R.id.buy_2_no_ads);
        // In the big-pack variant the second pack is dropped and the no-ads label is shown.
        // Otherwise the sixth pack is dropped. Either way five packs remain.
        if (bigPackVar){
            noAds.setVisibility(View.VISIBLE);
            coinsText.remove(1);
            coinButText.remove(1);
        }
        else{
            noAds.setVisibility(View.GONE);
            coinsText.remove(5);
            coinButText.remove(5);
        }
        for (int ix=0;ix<coins.length;ix++){
            TextView c= (TextView) findViewById(coins[ix]);
            c.setText(getResources().getString(coinsText.get(ix)));
            Button b= (Button) findViewById(butButtons[ix]);
            b.setText(getResources().getString(coinButText.get(ix)));
            // Stores the coin amount text on the button; buyClick parses it as an integer, so
            // these strings must hold plain numbers.
            b.setContentDescription(getResources().getString(coinsText.get(ix)));
        }
    }
}
