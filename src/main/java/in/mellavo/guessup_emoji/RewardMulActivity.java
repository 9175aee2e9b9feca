/*
 * Shows a reward popup that asks the player to invite Facebook friends for coins, ask friends for
 * hints, or multiply a daily reward, chosen by the "type" extra. onCreate fetches the Game, User,
 * FbRequest and Friends singletons after giving each this activity, then picks the heading,
 * message and button styling for the type. It then calls setup to start a pulsing animation on the
 * invite button, and updateButton to grey that button during the hint cooldown. Taps go through
 * onClick: the invite button runs inviteFriends, which checks connectivity and login before
 * sending a request, and the overlay or close button ends the activity and stops the timer.
 */
package in.mellavo.guessup_emoji;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class RewardMulActivity extends FragmentActivity implements View.OnClickListener{
	private Game game;
    private User user;
    private Friends friends;
    private FbRequest fbRequestObj;

    private int type = 2;//2-reward screen, 3-ask for hints, 4-daily reward multiplier
    /**
     * Kept as a field so closeActivity and onDestroy can cancel the pulse animation that setup
     * starts.
     */
    private CountDownTimer pulseButton = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_reward_mul);
        
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
          t.setScreenName(getLocalClassName());
          t.send(new HitBuilders.AppViewBuilder().build());
        
        
        try {
            // Each singleton is handed this activity or context before its get() call, and
            // updatePlayingFriends runs before Friends.get(). An exception here is only printed,
            // so the screen still opens.
            Game.setActivity(this);
            User.setActivity(this);
            game = Game.get();
            user = User.get();
            FbRequest.setContext(this);
            Friends.setContext(this);
            fbRequestObj = FbRequest.get();
            fbRequestObj.updatePlayingFriends();
            friends = Friends.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Bundle b = getIntent().getExtras();
        if(b!=null){
            // If extras exist but carry no "type", Bundle.getInt returns 0, which takes the final
            // else branches below and shows the same coin texts as type 2.
            this.type = b.getInt("type");
        }
        
        String message;
        String heading;
        if(this.type==4){
            message = getResources().getString(R.string.multiply_daily_reward);
            heading = getResources().getString(R.string.double_bonus);
        }else{
        	if (this.type==3){
        		message = getResources().getString(R.string.ask_friends_hints);
        		heading = getResources().getString(R.string.earn_hint_caps);
        	} else{
        		message = getResources().getString(R.string.reward_desc);
        		heading = getResources().getString(R.string.earn_coins_heading);
        	}
        }
        View reward_mul_overlay = findViewById(R.id.reward_mul_overlay);
        reward_mul_overlay.setOnClickListener(this);
        
        View close_button = findViewById(R.id.close_reward_mul);
        close_button.setOnClickListener(this);

        Button invite_friends_button = (Button)findViewById(R.id.invite_friends);
        invite_friends_button.setText(getResources().getString(R.string.invite_friends));
        invite_friends_button.setOnClickListener(this);
        
        View reward_mul_parent = findViewById(R.id.reward_mul_parent);
        reward_mul_parent.setOnClickListener(this);
        
        TextView reward_coin_amt = (TextView) findViewById(R.id.reward_coin_amt);
        // The coin amount shown is fixed at +100 for every type, the same figure inviteFriends
        // passes as the reward in the referral share text.
        reward_coin_amt.setText("+100");
        
        TextView reward_heading = (TextView) findViewById(R.id.reward_heading);
        reward_heading.setText(heading);
        
        RelativeLayout reward_info = (RelativeLayout) findViewById(R.id.reward_info);
        RelativeLayout reward_hints_info = (RelativeLayout) findViewById(R.id.reward_hints_info);
        Button cont_button = (Button) findViewById(R.id.cont);
        cont_button.setVisibility(View.VISIBLE);
        
        // Type 3 logs a view of the free-hint dialog, relabels the invite button to ask for help
        // and swaps the coin panel for the hints panel; every other type keeps the coin panel.
        if (this.type == 3){
        	Track.trackCounter("dialog", game.getBucket()+"", game.getLastWordId()+"", "free_hint","view",
    				"", "", "0", "");
        	invite_friends_button.setText(getResources().getString(R.string.ask_help));
        	invite_friends_button.setBackgroundResource(R.drawable.green_button_shadow);
            reward_info.setVisibility(View.GONE);
            reward_hints_info.setVisibility(View.VISIBLE);
            cont_button.setText("Continue");
            cont_button.setBackgroundResource(R.drawable.blue_button_shadow);
        } else{
            reward_info.setVisibility(View.VISIBLE);
            reward_hints_info.setVisibility(View.GONE);
            cont_button.setBackgroundResource(R.drawable.green_button_shadow);
        }
        
        TextView reward_mul_description = (TextView) findViewById(R.id.reward_mul_description);
        reward_mul_description.setText(message);
        
        this.setup();
        this.updateButton();
    }
    
    public void updateButton(){
    	//grey out the button while the ask-for-hints cooldown is running
    	Button sendButton = (Button)findViewById(R.id.invite_friends);
        long current_timestamp = Util.getCurrentTimestamp();
        // The window is 4*60*60 = 14400 timestamp units; e.g. a last request at 1000 and now 5000
        // gives 1000 + 14400 - 5000 = 10400 > 0, so the button turns grey, but only when logged
        // into Facebook.
        if(game.getLastAskHintsRequest() + 4*60*60 - current_timestamp > 0 && Util.isLoggedIntoFb()){
        	sendButton.setBackgroundResource(R.drawable.grey_button);
        }
    }
    
    private void setup(){
    	final View inviteFriends = findViewById(R.id.invite_friends);
    	
        // Runs 120000 ms with a tick every 1200 ms, so about 100 pulses of 1200 ms each play back
        // to back on the invite button; onFinish does nothing, so the pulsing just stops after two
        // minutes.
        pulseButton = new CountDownTimer(120000, 1200) {

            public void onTick(long millisUntilFinished) {
                YoYo.with(Techniques.Pulse)
                        .duration(1200)
                        .playOn(inviteFriends);
            
            }

            public void onFinish() {
            }
         }.start();
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
        case (R.id.invite_friends):{
            //invite friends
            this.inviteFriends();
            break;
        }
        case (R.id.reward_mul_overlay):
        case (R.id.close_reward_mul):{
            this.closeActivity(v);
            break;
        }
        // Having a listener makes the panel clickable, so a tap on the panel itself is consumed
        // here and does nothing, while the overlay and close button close the popup.
        case (R.id.reward_mul_parent):{
            break;
        }
        default: {
            Log.i("guessup_emoji", "Unknown id clicked");
            break;
        }
        }
    }
    
    /**
     * Checks run in order: offline shows a message and stops; not logged into Facebook opens the
     * connect prompt; types other than 3 go to the general Facebook invite; type 3 enforces the
     * ask-hints cooldown before sending.
     */
    private void inviteFriends(){        
        if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
            return;
        }
        
        if (Util.isLoggedIntoFb()){
        	if (this.type == 3){
        		long currentTimestamp =  Util.getCurrentTimestamp();
        		// Same 14400 window as updateButton; the remaining time handed to timediff is the
        		// value updateButton tests, e.g. 10400 in that example.
        		if(currentTimestamp - game.getLastAskHintsRequest() < 4*60*60){
        			String nextReqMessage = getResources().getString(R.string.next_request_message);
        			nextReqMessage =  nextReqMessage.replace("%TIME%", Util.timediff(game.getLastAskHintsRequest() + 4*60*60 - currentTimestamp));
        			Util.showMessage(this, nextReqMessage);
        		} else{
        			String action = "";
        			String friends = "";
        			String title = "Ask for Hints";
        			String message = getResources().getString(R.string.fb_ask_hints_message);
        			String typeOfFriends = "";
        			int friendsShareCount = 0;
        			Button ask_button = (Button)findViewById(R.id.invite_friends);
        	        // The tracked action is send_more when the button already shows the send-more
        	        // label, otherwise send.
        	        if (ask_button.getText().equals(getResources().getString(R.string.multiply_send_more))){
        	        	action = "send_more";
        	        }
        	        else{
        	        	action = "send";
        	        }
    				// Once ask-hint requests have gone to every playing friend, this switches to
    				// inviting a batch of non-playing friends with the referral text; otherwise it
    				// takes the next batch of playing friends for ASK_HINT. friendsShareCount
    				// counts the comma-separated ids, e.g. "a,b,c" gives 3.
    				if (fbRequestObj.sentAskHintsReqToAll) { 
    					friends = this.friends.getNextBatch();
    					friendsShareCount = friends.split(",").length;
    					typeOfFriends = "non_app";
    					title = getResources().getString(R.string.invite_friends);
    					message = getResources().getString(R.string.ref_text);
    					message = Util.formatShareText(message, "https://games.example/share_guess?ref=fb_share", user.getRefId(), "100");    					  				
    				} else{ 
    					friends = fbRequestObj.getNextBatch(FbRequest.ASK_HINT);
    					friendsShareCount = friends.split(",").length;
    					typeOfFriends = "app";
    				}
    				Track.trackCounter("dialog", game.getBucket()+"", game.getLastWordId()+"", "free_hint",action,
    	    				"", "", "0", "");
    	    		Track.trackCounter("request", typeOfFriends, "free_hint", "free_hint", "click", friendsShareCount+"", "", "0", "");
    	    		FacebookUtil.sendAppRequest(this, title, message, this.game, friends, this.type, typeOfFriends, friendsShareCount);
        		}
        	}else{
        		Util.inviteViaFb(this, this.game, this.user, this.type, "");
        	}
        }else{
        	this.game.showFbConnect(3);
        }
    }
    
    /**
     * Logs the close as a free_hint dialog event and stops the pulse timer so its ticks no longer
     * animate a finished screen, then finishes.
     */
    public void closeActivity(View v) {
    	Track.trackCounter("dialog", game.getBucket() + "", game.getLastWordId() + "", "free_hint", "close", "", "", "0", "");
    	this.pulseButton.cancel();
        this.finish();        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels here too because the activity can be destroyed without closeActivity running,
        // such as through the back key; cancelling an already cancelled timer has no further
        // effect.
        this.pulseButton.cancel();
    }
    
    /**
     * Takes a View so it matches the click-handler shape; calling it has no effect.
     */
    public void doNothing(View v) {
        //do nothing
    }

}
