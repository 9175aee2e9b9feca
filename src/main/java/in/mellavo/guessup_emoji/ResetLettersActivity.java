/*
 * Shows a dialog that gets the player new letters. It offers free resets when any remain, and
 * otherwise a paid reset or asking Facebook friends. onCreate binds the Game, User, FbRequest and
 * Friends singletons, refreshes the list of playing friends, lays out the view and reads an
 * optional "source" extra, which is handed to Game.resetLetters. Asking friends is throttled by a
 * 4 * 60 * 60 window measured from the game's last request time. setupView greys the ask button
 * inside that window, and askForTiles blocks the request with a wait message.
 */
package in.mellavo.guessup_emoji;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class ResetLettersActivity extends FragmentActivity {
	private Game game = null;
	private User user = null;
	private Friends friends;
	private FbRequest fbRequestObj;
	/**
	 * Stays empty when the intent has no extras; if extras exist but lack the key, getString
	 * returns null.
	 */
	private String source = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_reset_letters);
		
		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName(this.getLocalClassName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
        try {
            Game.setActivity(this);
            User.setActivity(this);
            
            this.game = Game.get();
            this.user = User.get();
            
            FbRequest.setContext(this);
            Friends.setContext(this);
            this.fbRequestObj = FbRequest.get();
            this.fbRequestObj.updatePlayingFriends();
            this.friends = Friends.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // setupView does not use source, so reading the extras after it does not affect the
        // layout.
        this.setupView(true);
        
        Bundle b = this.getIntent().getExtras();
		if (b != null) {
			this.source = b.getString("source");
		} 
		
		Track.trackCounter("dialog", ""+this.game.getBucket(), ""+this.game.getLastWordId(), "reset_letters", "view", "", "", "0", "");
	}
	 
	public void setupView(boolean initial) {
		RelativeLayout resetLettersWrapper = (RelativeLayout) findViewById(R.id.reset_letters_wrapper);
		RelativeLayout freeResetWrapper = (RelativeLayout) findViewById(R.id.free_resets_wrapper);
		
		// When free resets remain, the free-reset panel and its count replace the paid panel. The
		// early return leaves the ask buttons untouched.
		if (this.game.getNumFreeResets() > 0) {
			TextView resetLettersText = (TextView) findViewById(R.id.reset_letters_msg_details);
			String message = this.getResources().getString(R.string.get_new_letters_desc).replace("one of the options", "Free Reset"); 
			resetLettersText.setText(message);
			resetLettersWrapper.setVisibility(View.GONE);
			freeResetWrapper.setVisibility(View.VISIBLE);
			TextView countView = (TextView) findViewById(R.id.reset_count);
			countView.setText("" + this.game.getNumFreeResets());
			return;
		}
		
		Button askFriends = (Button) findViewById(R.id.ask_for_tiles);
		long currentTimestamp = Util.getCurrentTimestamp();
		// With initial true, the paid panel is shown. With false, the ask button is swapped for
		// the send-more button. In both cases the visible button is greyed inside the request
		// window when logged in, but greying is only visual, and askForTiles checks the window
		// again.
		if (initial) {
			resetLettersWrapper.setVisibility(View.VISIBLE);
			freeResetWrapper.setVisibility(View.GONE);
			// Example: last request 1000, now 10000, gives 9000 < 14400, so the button is greyed.
			if ((currentTimestamp - this.game.getLastFbRequest() < (4 * 60 * 60)) && Util.isLoggedIntoFb()) {
	    		askFriends.setBackgroundResource(R.drawable.grey_button);
	    	}
		} else {
			askFriends.setVisibility(View.GONE);
			Button sendMoreBtn = (Button) findViewById(R.id.send_more_tiles);
			sendMoreBtn.setVisibility(View.VISIBLE);
			if ((currentTimestamp - this.game.getLastFbRequest() < (4 * 60 * 60)) && Util.isLoggedIntoFb()) {
	    		sendMoreBtn.setBackgroundResource(R.drawable.grey_button);
	    	}
		}
	}
	
	public void closeActivity(View view) {
		Track.trackCounter("dialog", ""+this.game.getBucket(), ""+this.game.getLastWordId(), "reset_letters", "close", "", "", "0", "");
		finish();
    }
	
	public void doNothing(View view) {
		//overlap
    }
	
	public void resetLetters(View view) {
		Track.trackCounter("dialog", ""+this.game.getBucket(), ""+this.game.getLastWordId(), "reset_letters", "cash", "", "", "0", "");
		// Does the same game call as useFreeResets; the two differ only in the tracking label and
		// in the free-reset count that useFreeResets records.
		this.game.resetLetters(source);
		finish();
    }
	
	public void useFreeResets(View view) {
		Track.trackCounter("dialog", ""+this.game.getBucket(), ""+this.game.getLastWordId(), "reset_letters", "free_shuffle", "" + this.game.getNumFreeResets(), "", "0", "");
		this.game.resetLetters(source);
		finish();
    }
	
	public void askForTiles(View view) {
		// Checks run in this order: offline shows a message, logged in goes on to the window
		// check, and anything else opens the connect prompt with argument 3.
		if (!Util.isOnline(this)) {
			Util.showMessage(this, this.getResources().getString(R.string.not_online));
		} else if (Util.isLoggedIntoFb()) {
			long currentTimestamp = Util.getCurrentTimestamp();
			// A stored request time later than now is refreshed through setLastFbRequest before
			// the window check.
			if (this.game.getLastFbRequest() > currentTimestamp) {
	    		this.game.setLastFbRequest();
	    	}
			if (currentTimestamp - this.game.getLastFbRequest() < (4 * 60 * 60)) {
				String nextReqMessage = this.getResources().getString(R.string.next_request_message);
				// The remaining wait is last + 14400 - now; for example, last 1000 and now 5000
				// give 10400, which is passed to Util.timediff.
				nextReqMessage = nextReqMessage.replace("%TIME%", Util.timediff(this.game.getLastFbRequest() + (4 * 60 * 60) - currentTimestamp));
				Util.showMessage(this, nextReqMessage);
			} else {
				String message = this.getResources().getString(R.string.fb_ask_hints_message);
				String type;
				// The request type comes from the ask button's current label: "send_more" when it
				// matches multiply_send_more, otherwise "invite".
				if (((Button) findViewById(R.id.ask_for_tiles)).getText().equals(this.getResources().getString(R.string.multiply_send_more))) {
					type = "send_more";
				} else {
					type = "invite";
				}
				Track.trackCounter("dialog", ""+this.game.getBucket(), ""+this.game.getLastWordId(), "reset_letters", type, "", "", "0", "");
				String friends = this.friends.getNextBatch();
				// Friends are counted as the comma-separated entries of the batch string.
				int numFriends = friends.split(",").length;
				String typeOfFriends = "non_app";
				message = this.getResources().getString(R.string.ref_text_reset);
				// The share text is ref_text_reset formatted with the share link, the user's ref
				// id and "100".
				message = Util.formatShareText(message, "https://games.example/share_guess?ref=fb_share", this.user.getRefId(), "100");
				String title = this.getResources().getString(R.string.invite_friends);
				Track.trackCounter("request", typeOfFriends, "invite", "reset_letters", "click", "" + numFriends, "", "0", "");
				// Sends the app request to this batch of friends, passing 5 along with the friend
				// type and count used in the tracking call above.
				FacebookUtil.sendAppRequest(this, title, message, this.game, friends, 5, typeOfFriends, numFriends);
			}
		} else {
			this.game.showFbConnect(3);
		}
    }
}
