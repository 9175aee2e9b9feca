/*
 * Screen where the player gets more spins: by buying a 50 or 250 spin pack, by asking Facebook
 * friends, or by waiting for a countdown to the next free spin. onCreate runs setup to fetch the
 * shared singletons, finds the countdown view, then starts the timer. setupTimer reads game and
 * runtime, so it depends on setup having filled them. Purchases go through CommonBilling, whose
 * helper must receive onActivityResult to finish a purchase. Each tracked click records the
 * current spin count.
 */
package in.mellavo.guessup_emoji;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;

public class BuySpinsActivity extends FragmentActivity {
    private UiLifecycleHelper uiHelper;

    private Game game;
    private CommonBilling billingObject;
    private FbRequest fbRequestObj;
    private Friends friends;
    private Runtime runtime;
    private User user;
    private TextView spinHours;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_spins);
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        setup();
        viewSetup();
        setupTimer();
    }


    /**
     * Each singleton is given this activity before its get call. A failure part-way through is
     * printed and leaves the later fields null.
     */
    private void setup() {
        try {
            Game.setActivity(this);
            game = Game.get();
            Runtime.setContext(this);
            runtime = Runtime.get();
            User.setActivity(this);
            user = User.get();
            CommonBilling.setActivity(this);
            billingObject = CommonBilling.get();
            FbRequest.setContext(this);
            Friends.setContext(this);
            fbRequestObj = FbRequest.get();
            // Refreshes the list of friends who play before askFriends takes request batches from
            // fbRequestObj.
            fbRequestObj.updatePlayingFriends();
            friends = Friends.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void viewSetup(){
        spinHours = (TextView)findViewById(R.id.spinHours);
        spinHours.setVisibility(View.VISIBLE);
    }

    /**
     * Time left in seconds = last award time + interval in minutes × 60 − now. Example: awarded at
     * 1000 with a 30-minute interval, checked at 2000: 1000 + 1800 − 2000 = 800, shown as
     * 00:13:20.
     */
    private void setupTimer(){

        long lastAwardedTime = game.getLastSpinAwarded();
        int timeLeft = (int)(lastAwardedTime + (runtime.getSpinWheelProb().getSpinWheelInterval() * 60)
                - Util.getCurrentTimestamp());
        timer = new CountDownTimer(timeLeft*1000L, 1000) {
            public void onTick(long milliSeconds) {
                int seconds = (int) (milliSeconds / 1000) % 60;
                int minutes = (int) ((milliSeconds / (1000 * 60)) % 60);
                // Hours wrap at 24, so the display only covers spans shorter than a day.
                int hours = (int) ((milliSeconds / (1000 * 60 * 60)) % 24);
                String hours_left;
                String minutes_left ;
                // Each part is zero-padded to two digits so the display stays in HH:MM:SS form.
                if (hours >= 10){
                    hours_left = String.valueOf(hours);
                }else{
                    hours_left = "0" + String.valueOf(hours);
                }

                if(minutes >= 10 ){
                    minutes_left = String.valueOf(minutes);
                }  else{
                    minutes_left = "0" + String.valueOf(minutes);
                }

                String sec_left ;
                if(seconds >= 10 ){
                    sec_left  = String.valueOf(seconds);
                }   else{
                    sec_left  = "0" + String.valueOf(seconds);
                }

                spinHours.setText(hours_left + ":" + minutes_left + ":" + sec_left);
            }

            // When the countdown ends, Game is asked to grant spins and the two labels change to
            // read "Spins available".
            public void onFinish() {
                game.checkAndGrantSpins();
                TextView text = (TextView)findViewById(R.id.spinHoursText);
                text.setText("Spins");
                spinHours.setText("available");
            }
        };
        timer.start();
     }

    public void buyClick(View view) {
        // The pack size comes from the tapped button's content description. Only 50 and 250 map to
        // a product; any other size passes the limit check but buys nothing.
        final int quantity = Integer.parseInt(view.getContentDescription().toString());
        int curSpins = game.getNumSpinsLeft();
        Track.trackCounter("spinner", "get spins", "buy", "click", "", "", "" + curSpins, "" + curSpins, "");
        // Spins are capped at 300: holding 280, a 50 pack would make 330 and is refused, while
        // holding 250, a 50 pack makes exactly 300 and is allowed.
        if ((curSpins + quantity) > 300) {
            Util.showMessage(this, getResources().getString(R.string.spins_limit_reached));
        } else {
            try {
                Track.trackCounter("spinner", "get spins", "buy", "start", "", "", "" + curSpins, "" + curSpins, "");

                if (quantity == 50) {
                    billingObject.buyPackage("in.mellavo.guessup_emoji.spins_50");
                } else if (quantity == 250) {
                    billingObject.buyPackage("in.mellavo.guessup_emoji.spins_250");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void askFriends(View view) {
        if (!Util.isOnline(this)) {
            Util.showMessage(this, this.getResources().getString(R.string.not_online));
        } else if (Util.isLoggedIntoFb()) {
            int oldSpins = game.getNumSpinsLeft();
            Track.trackCounter("spinner", "get spins", "ask_spins", "click", "", "", ""+ oldSpins, ""+ oldSpins, "");
            try {
                // Game is fetched again with this activity before its request timestamp is read.
                Game.setActivity(this);
                game = Game.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long currentTimestamp = Util.getCurrentTimestamp();
            // requests are limited to one every 4 hours
            if ((currentTimestamp - game.getLastAskSpinsRequest()) < 14400) {
                String nextReqMessage = this.getResources().getString(R.string.next_request_message);
                // Remaining wait = last request + 14400 − now. A request at 10000 checked at 12000
                // leaves 12400 seconds, which Util.timediff formats into the %TIME% slot.
                nextReqMessage = nextReqMessage.replace("%TIME%", Util.timediff(game.getLastAskSpinsRequest() + 14400 - currentTimestamp));
                Util.showMessage(this, nextReqMessage);
            } else {
                String message = this.getResources().getString(R.string.fb_ask_spins_message);
                String friends;
                int numFriends;
                String typeOfFriends;
                String title;
                // Friends who play get ask-spins batches until FbRequest reports that all of them
                // were asked. After that, the request goes to friends who don't play, as an invite
                // that uses the referral text.
                if (!fbRequestObj.sentAskSpinsReqToAll) { // user has not sent all requests
                    friends = fbRequestObj.getNextBatch(FbRequest.ASK_SPINS);
                    // The friend count is the number of comma-separated entries in the batch, and
                    // it is sent both to tracking and to the request.
                    numFriends = friends.split(",").length;
                    typeOfFriends = "app";
                    title = "Ask for Spins";
                } else {
                    friends = this.friends.getNextBatch();
                    numFriends = friends.split(",").length;
                    typeOfFriends = "non_app";
                    message = this.getResources().getString(R.string.ref_text);
                    // Fills the referral text with a share link, the user's referral id and the
                    // value "100".
                    message = Util.formatShareText(message, "https://share.example/share_guess?ref=fb_share", user.getRefId(), "100");
                    title = "Invite Friends";
                }

                Track.trackCounter("request", typeOfFriends, "get_spins",
                        "get_spins", "click", "" + numFriends, "", "0", "");
                FacebookUtil.sendAppRequest(this, title, message, game, friends , 11, typeOfFriends, numFriends);
            }
        } else {
            game.showFbConnect(3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
        // If setup failed and left game null, fetching it is retried here. Every resume then
        // checks whether cash is due.
        if (game == null) {
            try {
                Game.setActivity(this);
                game = Game.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (game != null) {
            game.checkAndGrantCash();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the ticks from writing to views after the activity is gone.
        timer.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance at the result so a purchase can complete;
        // results it does not handle go to the default handling.
        if (!billingObject.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    public void closeActivity(View view) {
        // Logs the spin count at the moment the screen is closed.
        Track.trackCounter("spinner", "get spins", "close/back", "", "", "", "" +
                game.getNumSpinsLeft(), "" + game.getNumSpinsLeft(), "");
        finish();
    }

}
