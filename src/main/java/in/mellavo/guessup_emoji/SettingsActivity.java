/*
 * Runs the settings screen: sound toggle, Facebook login and logout, language choice, rating,
 * support and the privacy page. onCreate makes sure a shared Controller exists, then setup fetches
 * the Game and User singletons and draws the current state with updateState. onResume fetches Game
 * again if it is still missing, grants any pending cash and redraws, while onPause and onDestroy
 * save the game. Layout buttons call the public methods that take a View, and those that change
 * state call updateState afterwards or, for language, rebuild the activity.
 */
package in.mellavo.guessup_emoji;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class SettingsActivity extends FragmentActivity{ 
	private Game game;
	private User user;
    /**
     * Starts false and nothing in this class changes it, so rateOnGPlay receives false from here.
     */
    boolean incentivized = false;
    /**
     * Static, so it is built once by the first onCreate and reused by later instances.
     */
    private static Controller gameController = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_settings);
        
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
          t.setScreenName(getLocalClassName());
          t.send(new HitBuilders.AppViewBuilder().build());
        
        if(SettingsActivity.gameController==null){
            SettingsActivity.gameController = new Controller("ws://games.example:10002/ws");
        }
        
        this.setup();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// Covers the case where setup failed to get the Game, retrying before the game is used
    	// below.
    	if(this.game==null){
    		Game.setActivity(this);        
	        try {            
	            this.game = Game.get();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    	}
    	
    	if(this.game!=null){
            //grant backlog cash to user
            this.game.checkAndGrantCash();
        }
    	this.updateState();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	this.game.save();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	this.game.save();
    }
    
    @Override	
    public void onActivityResult(int requestCode, int resultCode, Intent session_data){
    	super.onActivityResult(requestCode, resultCode, session_data);        
        final Session fbSession = Session.getActiveSession();
        if (fbSession != null) {
            fbSession.onActivityResult(this, requestCode, resultCode, session_data);
        }
    }
    
    public void fbLoginClick(View v){
    	Util.fbLoginClick(this, "settings");
    }

	public void fbLogout(View v){
		// Stops with a message when offline; otherwise opens the logout screen and records both a
		// click and a dialog event.
		if (!Util.isOnline(this)) {
            Util.showMessage(this, getResources().getString(R.string.not_online));
            return;
        }
        Intent intent = new Intent(this, FBLogoutActivity.class);
        startActivity(intent);
        Track.trackCounter("home", "settings", "logout", "click", "", "", "", "0", "");
        Track.trackCounter("home", "settings", "logout", "dialog", "", "", "", "0", "");
	}
	
    /**
     * Game and User receive this activity before their get() calls; if either throws, updateState
     * is skipped.
     */
    private void setup(){
        try {
            Game.setActivity(this);
            User.setActivity(this);
            this.game = Game.get();
            this.user = User.get();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        this.updateState();
    }
    
    private void updateState(){
        /**
         * Initialize GUI elements based on game state
         */
        Button soundButton = (Button) findViewById(R.id.sound_control);
        if(this.game.getSoundsEnabled()){
            Drawable img = getResources().getDrawable( R.drawable.sound_on);
            soundButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            soundButton.setText(getResources().getString(R.string.turn_sound_off));
        }else{
            Drawable img = getResources().getDrawable( R.drawable.sound_off);
            soundButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            soundButton.setText(getResources().getString(R.string.turn_sound_on));
        }
        
        View fbConnect = findViewById(R.id.fb_connect);
        View fbLogout = findViewById(R.id.fb_logout);
        if(Util.isLoggedIntoFb()){
        	fbLogout.setVisibility(View.VISIBLE);
        	fbConnect.setVisibility(View.INVISIBLE);
        }else{
        	fbLogout.setVisibility(View.INVISIBLE);
        	fbConnect.setVisibility(View.VISIBLE);
        }
        
        String locale = this.game.getLocale();
        View englishTick = findViewById(R.id.english_tick);
        View frenchTick = findViewById(R.id.french_tick);
        View germanTick = findViewById(R.id.german_tick);
        View spanishTick = findViewById(R.id.spanish_tick);
        View portugueseTick = findViewById(R.id.portuguese_tick);
        // All five ticks are hidden first so the tick of a previously chosen language does not
        // stay visible; then exactly one is shown, with English for any code other than fr, de, es
        // or pt, e.g. "en" or "it".
        englishTick.setVisibility(View.INVISIBLE);
        frenchTick.setVisibility(View.INVISIBLE);
        germanTick.setVisibility(View.INVISIBLE);
        spanishTick.setVisibility(View.INVISIBLE);
        portugueseTick.setVisibility(View.INVISIBLE);
        if (locale.equals("fr")){
        	frenchTick.setVisibility(View.VISIBLE);
        }else if(locale.equals("de")){
        	germanTick.setVisibility(View.VISIBLE);
        }else if(locale.equals("es")){
        	spanishTick.setVisibility(View.VISIBLE);
        }else if(locale.equals("pt")){
        	portugueseTick.setVisibility(View.VISIBLE);
        }else{
        	englishTick.setVisibility(View.VISIBLE);
        }
    }
    
    public void rateOnGPlay(View v){
        this.game.rateOnGPlay(this.incentivized);
    }
    
    public void askSupport(View v){
        Util.askSupport(this.user, this.game, this);
    }
    
    public void privacyPolicy(View v){
        if (!Util.isOnline(this)){
            Util.showMessage(this, getResources().getString(R.string.not_online));   
            return;
        }
        try{
            Uri uri = Uri.parse("https://games.example/privacy");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    public void closeActivity(View v){
        this.finish();
    }
    
    public void doNothing(View v){
        //do nothing
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void switchLocale(View v){
        // The language code comes from the tapped view's content description, e.g. "fr" from the
        // French row.
        String loc = v.getContentDescription().toString();
        this.game.switchLocale(loc);
        Track.trackCounter("home", "settings", "lang", loc, "", "", "", "0","");
        
        //restart activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            this.recreate();
        }else{
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        
    }
    
    public void toggleSound(View v){
        // toggleSound returns the new state, which picks the tracked event; updateState then swaps
        // the icon and label to match.
        boolean enabled = this.game.toggleSound();
        if(enabled){
        	Track.trackCounter("home", "sound", "on", "", "", "", "", "0", "");
        }else{
        	Track.trackCounter("home", "sound", "off", "", "", "", "", "0", "");
        }
        this.updateState();
    }
}
