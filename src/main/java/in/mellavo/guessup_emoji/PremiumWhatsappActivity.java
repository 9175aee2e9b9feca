/*
 * Shows a premium upgrade offer whose price and contents depend on the variant that
 * ExperimentManager chose for the "whatsapp_premium" experiment. onCreate runs setup first, which
 * binds the Game, User, CommonBilling and ExperimentManager singletons to this activity and stores
 * the variant. setPackageForView then writes the price into the button and fills up to three
 * content rows. The upgrade button buys a product matched to the variant through CommonBilling,
 * whose helper also gets first look at activity results. Asking friends uploads a screenshot
 * through the open Facebook session, or shows the connect prompt when there is none.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.HashMap;

public class PremiumWhatsappActivity extends FragmentActivity {
	
	ExperimentManager epm;
	private Game game;
	private User user;
	private Activity activity;
	private CommonBilling billingObject;
	private UiLifecycleHelper uiHelper;
	/**
	 * Stays empty when the experiment is absent or setup fails; for the content rows,
	 * setPackageForView treats empty the same as "premium_1".
	 */
	private String variant = "";
	/**
	 * Maps a variant name to the price text shown on the upgrade button; only these three keys
	 * exist.
	 */
	public static final HashMap<String, String> VARIANT_PRICE = new HashMap<String, String>();
	
	static {
		VARIANT_PRICE.put("premium_1", "1.99");
		VARIANT_PRICE.put("premium_2", "3.99");
		VARIANT_PRICE.put("premium_3", "9.99");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_whatsapp_premium);
		this.activity = this;
		// The helper has a null status callback, and only its onCreate is forwarded here.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		
		// Must run before the tracking call below, which reads this.game, and before
		// setPackageForView, which needs the variant.
		setup();
		
		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName(this.getLocalClassName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
		Track.trackCounter("dialog", Integer.toString(this.game.getBucket()), Integer.toString(this.game.getLastWordId()), "whatsapp_impulse", "view", "", "", "0", "");
		
		this.setPackageForView(variant);
	}
	
	/**
	 * Each setActivity or setContext call comes before the matching get, so the singletons are
	 * bound to this activity. Any exception is only printed, and every field after the failing
	 * step stays unset.
	 */
	public void setup() {
		try {
			User.setActivity(this);
		    Game.setActivity(this);
		    CommonBilling.setActivity(this);
		    this.game = Game.get();
		    this.user = User.get();
		    this.billingObject = CommonBilling.get();
		    ExperimentManager.setContext(this);
		    this.epm = ExperimentManager.get();
		    Experiment exp = this.epm.getExperiment("whatsapp_premium");
		    this.variant = exp != null ? exp.getChosenVariant() : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setPackageForView(String variant) {
		// Row ids in display order; the visibility of each row is set on the TextView's parent
		// LinearLayout, not on the TextView itself.
		int[] packageContents = {R.id.content_1, R.id.content_2, R.id.content_3};
		String whatsapp_shares = this.getResources().getString(R.string.premium_shares);
		String noAds = this.getResources().getString(R.string.no_ads_premium);
		
		Button b = (Button) findViewById(R.id.upgrade_button);
		String buttonText = this.getResources().getString(R.string.upgrade_premium);
		// Example: with "premium_2", the literal PRICE in the label becomes "3.99".
		buttonText = buttonText.replace("PRICE", VARIANT_PRICE.get(variant));
		b.setText(buttonText);
		
		// Each branch fills the first rows with its package texts and hides the remaining rows.
		// premium_1 and premium_2 use two rows, so row three is hidden. premium_3 uses all three
		// rows, so its hide loop runs zero times. Any other variant matches no branch and leaves
		// the rows as the layout defines them.
		if (variant.equals("premium_1") || variant.equals("")) {
			String[] package_1 = { this.getResources().getString(R.string.premium_coins_1),  whatsapp_shares };
			int i;
			for (i = 0; i < package_1.length; i++) {
				TextView t = (TextView) findViewById(packageContents[i]);
				LinearLayout parent = (LinearLayout) t.getParent();
				t.setText(package_1[i]);
				parent.setVisibility(View.VISIBLE);
			}
			
			for (i=package_1.length; i<packageContents.length; i++) {
				TextView t = (TextView) findViewById(packageContents[i]);
				LinearLayout parent = (LinearLayout) t.getParent();
				parent.setVisibility(View.GONE);
			}
		} else if (variant.equals("premium_2")) {
			String[] package_2 = { this.getResources().getString(R.string.premium_coins_2),  whatsapp_shares };
			int i;
			for (i = 0; i < package_2.length; i++) {
				TextView t = (TextView) findViewById(packageContents[i]);
				LinearLayout parent = (LinearLayout) t.getParent();
				t.setText(package_2[i]);
				parent.setVisibility(View.VISIBLE);
			}
			
			for (i=package_2.length; i<packageContents.length; i++) {
				TextView t = (TextView) findViewById(packageContents[i]);
				LinearLayout parent = (LinearLayout) t.getParent();
				parent.setVisibility(View.GONE);
			}
		} else if (variant.equals("premium_3")) {
			String[] package_3 = { this.getResources().getString(R.string.premium_coins_3),  whatsapp_shares, noAds };
			int i;
			for (i = 0; i < package_3.length; i++) {
				TextView t = (TextView) findViewById(packageContents[i]);
				LinearLayout parent = (LinearLayout) t.getParent();
				t.setText(package_3[i]);
				parent.setVisibility(View.VISIBLE);
			}
			
			for (i=package_3.length; i<packageContents.length; i++) {
				TextView t = (TextView) findViewById(packageContents[i]);
				LinearLayout parent = (LinearLayout) t.getParent();
				parent.setVisibility(View.GONE);
			}
		}
		
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The billing helper gets the result first, and only results it does not handle reach the
        // superclass; billingObject must already have been set by setup.
        if (!billingObject.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Game state is saved whenever the activity is destroyed, whether it was closed, left
		// after a purchase or finished after asking friends.
		this.game.save();
	}
	
	public void closeActivity(View view) {
        Track.trackCounter("dialog", Integer.toString(this.game.getBucket()), Integer.toString(this.game.getLastWordId()), "whatsapp_impulse", "close", "", "", "0", "");
		finish();
    }
	
	public void doNothing(View view) {
		//overlap
    }
	
	/**
	 * The click is tracked for every variant, but only the three known variants start a purchase,
	 * mapping 1, 2 and 3 to the 100, 300 and 1000 products.
	 */
	public void upgradeToPremium(View view) {
		Track.trackCounter("economy", Integer.toString(this.game.getBucket()), Integer.toString(this.game.getLastWordId()), "whatsapp_impulse", "click", "", "", "0", "");
		if (variant.equals("premium_1")) {
			this.billingObject.buyPackage("in.mellavo.guessup_emoji.whatsapp_100");
		} else if (variant.equals("premium_2")) {
			this.billingObject.buyPackage("in.mellavo.guessup_emoji.whatsapp_300");
		} else if (variant.equals("premium_3")) {
			this.billingObject.buyPackage("in.mellavo.guessup_emoji.whatsapp_1000");
		}
	}
	
	public void askFriends(View view) {
		Session fbSession = Session.getActiveSession();
        
        // Without an opened session, the connect prompt is shown with argument 1 and the activity
        // stays open.
        if (fbSession == null || !fbSession.isOpened()) {
        	this.game.showFbConnect(1);
        	return;
        }
        
        String screenshotPath = Util.commonScreenshotPath();
		File imageFile = new File(screenshotPath);
		
		Track.trackCounter("puzzle", Integer.toString(this.game.getBucket()), Integer.toString(this.game.getLastWordId()), "ask_friends", "whatsapp_impulse", "", "", "", "");
		
	    // The upload runs asynchronously, so finish() closes the activity without waiting; the
	    // callback uses the activity field captured in onCreate.
	    screenshotPublish(fbSession, imageFile, "ask_friends", "ask", "");
	    finish();
    }
	
	/**
	 * Builds a photo upload on the given session, sets its message parameter and executes it
	 * asynchronously. Any exception thrown while building the request is printed and nothing is
	 * sent.
	 */
	private void screenshotPublish(final Session fbSession, final File imageFile, final String track1, final String track2, final String message) {
		try {
			Request photoRequest = Request.newUploadPhotoRequest(fbSession, imageFile, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError fberror = response.getError();
					// Any request error triggers a request for publish permissions. The message
					// below is shown only when the upload succeeded.
					if (fberror != null) { 
		        		try {
		        			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, Constants.FB_PERMISSIONS);
		        			fbSession.requestNewPublishPermissions(newPermissionsRequest);
						} catch (Exception e) {
							e.printStackTrace();
						}
		        	} else {
						Util.showMessage(activity, getResources().getString(R.string.screenshot_uploaded));
		        	}
				}
			});
			// The message is set on the request's parameters after construction and before
			// execution; askFriends always passes "".
			Bundle params = photoRequest.getParameters();
			params.putString("message", message);
			photoRequest.executeAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
