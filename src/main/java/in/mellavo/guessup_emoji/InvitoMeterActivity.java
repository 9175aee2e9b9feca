/*
 * Shows the referral tier screen. setup fetches the shared Game and User singletons, and setupView
 * then uses them. setupView turns the referral count from Game into three things: the coin reward
 * per referral, the number of referrals left before the next threshold, and a chain of four
 * progress bars that fill one after another. The public View handlers are wired from the layout.
 * Most of them log a tracking counter first and then share, invite or close. confirmRefCode
 * instead checks the connection before confirming a code.
 */
package in.mellavo.guessup_emoji;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;

public class InvitoMeterActivity extends FragmentActivity {
	private UiLifecycleHelper uiHelper;
	/**
	 * Bar view ids in fill order; index i is paired with invitometerLevels[i].
	 */
	private int[] invitometerBars = { R.id.invitometer_progress_1,
            R.id.invitometer_progress_2,
            R.id.invitometer_progress_3,
            R.id.invitometer_progress_4 };
	/**
	 * Width of each tier in referrals, the difference between consecutive thresholds; for example,
	 * thresholds of 5 and 15 would make the second bar 10 referrals wide.
	 */
	private int[] invitometerLevels = {Constants.INVITOMETER_LEVEL2, Constants.INVITOMETER_LEVEL3-Constants.INVITOMETER_LEVEL2, Constants.INVITOMETER_LEVEL4-Constants.INVITOMETER_LEVEL3, Constants.INVITOMETER_LEVEL5-Constants.INVITOMETER_LEVEL4};
	/**
	 * Placeholder only: each branch in setupView overwrites it before it is shown.
	 */
	private int cashPerRef = 100;
	
	private Game game;
	private User user;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitometer);
        
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
                
        // setup must run before setupView and the tracking call, because both dereference game and
        // user.
        setup();
        setupView();
        Track.trackCounter("dialog", ""+game.getBucket(), ""+game.getLastWordId(), "invitometer", "view", "", "", "0", "");
	}
	
	private void setup(){
		try {
			Game.setActivity(this);
			game = Game.get();
			User.setActivity(this);
			user = User.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupView(){
		int refCount = game.getRefCount();
		
		int remainingCount;
		// The first threshold the count is still below picks the tier; a count exactly equal to
		// LEVEL2 falls into the second branch.
		if(refCount < Constants.INVITOMETER_LEVEL2){
			remainingCount = Constants.INVITOMETER_LEVEL2 - refCount;
			cashPerRef = Constants.INVITOMETER_LEVEL1_REF;
		}
		else if(refCount < Constants.INVITOMETER_LEVEL3){
			remainingCount = Constants.INVITOMETER_LEVEL3 - refCount;
			cashPerRef = Constants.INVITOMETER_LEVEL2_REF;
		}
		else if(refCount < Constants.INVITOMETER_LEVEL4){
			remainingCount = Constants.INVITOMETER_LEVEL4 - refCount;
			cashPerRef = Constants.INVITOMETER_LEVEL3_REF;
		}
		else{
			// Past the last threshold, the remaining count is measured against the top level.
			remainingCount = Constants.INVITOMETER_LEVEL5 - refCount;
			cashPerRef = Constants.INVITOMETER_LEVEL4_REF;
		}
		
		String curTierText = this.getResources().getString(R.string.cur_tier);
		curTierText = curTierText.replace("%COINS%", cashPerRef+"");
		TextView curTier = (TextView)findViewById(R.id.cur_tier);
		curTier.setText(curTierText);
		
		TextView remFriends = (TextView)findViewById(R.id.rem_friends_count);
		remFriends.setText(remainingCount+"");
		
		// Starts at bar 0 with the whole referral count; each bar takes at most its own width and
		// passes the rest on.
		setInvitometer(0, refCount);
		
		TextView refIdView = (TextView)findViewById(R.id.your_ref_code);
		refIdView.setText(user.getRefId());
		
		// The redeem box is hidden once a referrer has been recorded, meaning getReferrer is
		// non-empty.
		if(!game.getReferrer().equals("")){
			View redeem = findViewById(R.id.redeem_container);
			redeem.setVisibility(View.GONE);
		}
		// In the top tier there is no next threshold to show, so the remaining-friends block is
		// hidden and the final-tier text appears instead.
		if(cashPerRef == Constants.INVITOMETER_LEVEL4_REF){
			RelativeLayout liveFriends = ((RelativeLayout)findViewById(R.id.rem_friends_container));
			liveFriends.setVisibility(View.INVISIBLE);
			TextView finalTier = (TextView)findViewById(R.id.final_tier_text);
			finalTier.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Animates bar curLevel up to min(tier width, remPeople) and then recurses on the next bar
	 * with what is left. It stops after the last bar or once nothing remains, so bars past the
	 * count stay empty.
	 */
	private void setInvitometer(final int curLevel, final int remPeople){
		if(curLevel >= invitometerBars.length)
			return;
		ProgressBar progress = (ProgressBar) findViewById(invitometerBars[curLevel]);
        final int maxPeople = invitometerLevels[curLevel];
        // Integer division: a tier width of 3 gives a scale of 33, so a full bar reaches 99 rather
        // than 100.
        final int scale = 100/maxPeople;
        if(remPeople > 0){
        	final int peopleBar = Math.min(maxPeople, remPeople);
            ProgressBarAnimation anim = new ProgressBarAnimation(progress, 0, peopleBar*scale);
            anim.setDuration(2000);
            anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The next bar starts only after this one finishes, which makes the bars fill
					// in sequence rather than all at once.
					setInvitometer(curLevel+1, remPeople - peopleBar);
				}
			});
            progress.startAnimation(anim);
        }
	}
	
	public void shareOnWhatsapp(View view){
		Track.trackCounter("dialog", ""+game.getBucket(), ""+game.getLastWordId(), "invitometer", "whatsapp", "", "", "0", "");
		Util.shareOnWhatsapp(this, user.getRefId(), "");
	}
	
	public void inviteViaFb(View view){
		Track.trackCounter("dialog", ""+game.getBucket(), ""+game.getLastWordId(), "invitometer", "facebook", "", "", "0", "");
		Util.inviteViaFb(this, game, user, 17, "");
	}
	
	public void confirmRefCode(View view){
		// Confirming a code needs the network, so when offline a message is shown and nothing is
		// sent.
		if(!Util.isOnline(this)){
			Util.showMessage(this, this.getResources().getString(R.string.not_online));
			return;
		}
		game.confirmRefCode("free_cash");
	}
	
	public void closeActivity(View view){
		Track.trackCounter("dialog", ""+game.getBucket(), ""+game.getLastWordId(), "invitometer", "close", "", "", "0", "");
		finish();
	}
	/**
	 * Click target that deliberately does nothing.
	 */
	public void doNothing(View view){
		//do nothing
	}
	
	public void closeMessagePopup(View view){
		game.closeMessagePopup();
	}	
}
