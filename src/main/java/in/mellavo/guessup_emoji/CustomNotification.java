/*
 * Decides whether a local notification may be shown now and, when it may, builds and posts it. A
 * single shared instance is reached through get(), which needs setContext() to have run first;
 * each get() reloads login and notification state through setup(). handleNotif() is the main
 * entry: it takes a type code (4 spinner, 5 or 6 lapser, 7 or 8 social, 9 sender, 11 play with
 * friends), runs the matching canSend check unless sendNow is set, then calls the matching send
 * method. The send methods draw RemoteViews from downloaded images and post under the one id 123,
 * record tracking, and stamp the game's last image notification time.
 */
package in.mellavo.guessup_emoji;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Day values in lastLogin and curDay are day-of-year numbers, so most day arithmetic here is
 * within a year, with numLapsedDays() wrapping across a year change.
 */
public class CustomNotification {
	
	/**
	 * Stands in for a lapsed-day count in test sends; sendSocialNotif and sendLapserNotif switch
	 * on it as a case label, so it must stay a compile-time constant.
	 */
	private static final int DEFAULT_TEST_NOTIF = -1;
	/**
	 * Static and shared by every caller; setContext() must set it before get(), and setup() passes
	 * it on to each collaborator.
	 */
	private static Context context;
	/**
	 * Lazily created in get() and then reused for the life of the process.
	 */
	private static CustomNotification customNotification = null;
	
	/**
	 * lastLogin, consLogins and curDay are copied from the game in setup(); typeOfUser(),
	 * numLapsedDays() and every canSend check read these cached copies rather than the game.
	 */
	private int lastLogin = 0;
	private int consLogins = 0;
	private int curDay = 0;
	/**
	 * Loaded in setup() but not read by any method here; lastImageNotif is the same.
	 */
	private long lastDailyNotif = 0;
	private long lastImageNotif = 0;
	private long curTimestamp = 0;
	
	private ExperimentManager epm;
	private Game game = null;
	private Runtime runtime;
	private FbRequest fbRequestObj;
	private User user = null;
	private Friends friends;
	/**
	 * Set as a side effect of getRandomFriend() and used by sendSocialNotif and by imageNotif
	 * below Jelly Bean; handleNotif and setup() clear it so a later notification does not reuse an
	 * old face.
	 */
	private Bitmap friendIcon = null;
	
	public static void setContext(Context context){
		CustomNotification.context = context;
	}

	/**
	 * Throws when setContext() was not called. The first call also starts the notification image
	 * download; every call runs setup() again, so state is current even when the instance is
	 * reused.
	 */
	public static CustomNotification get() throws Exception{
		if (context == null) {
			throw new Exception("CustomNotification context must be initialized before asking for CustomNotification object.");
		}
		if (customNotification == null){
			customNotification = new CustomNotification();
			Util.downloadNotifImages();
		}
		customNotification.setup();
		return customNotification;
	}
	
	/**
	 * Returns the random friend's first name for the message text, or an empty string when Util
	 * finds no friend. On success it also loads that friend's cached photo into friendIcon; if the
	 * photo file cannot be decoded, it asks FbRequest to refresh the playing friends and leaves
	 * friendIcon as it was.
	 */
	private String getRandomFriend(){
		String[] fbRandomFriend = Util.getRandomFriend(context);
		String firstName ="";
		if (fbRandomFriend != null) {
			String friendName = fbRandomFriend[0];
			
			// The photo file name is the full name with all whitespace removed and lower-cased,
			// plus ".png", inside the image directory; the same rule is used for friend photos in
			// the sender and play-with-friends notifications.
			String imageUrl = Util.getImageDirPath() + friendName.replaceAll("\\s+", "").toLowerCase() + ".png";
		    Log.i("guessup_emoji", friendName + " ::" + imageUrl);
		    firstName = fbRandomFriend[0].split(" ")[0];
			// Names longer than 12 characters are cut to 9 and given two dots, so a 15-character
			// first name becomes 11 characters.
			if(firstName.length() > 12)
				firstName = firstName.substring(0, 9) + "..";
			Bitmap imageBitmap = BitmapFactory.decodeFile(imageUrl);
			if(imageBitmap == null){
				Log.i("guessup_emoji", "Image Uri to bitmap failed");
				fbRequestObj.updatePlayingFriends();
			}else{
				friendIcon = imageBitmap;
			}
		}
		return firstName;
	}
	
	/**
	 * Routes a type code to its check and sender. With sendNow true the check is skipped; the send
	 * methods still run their own image and day checks and may still decline. Unknown types return
	 * with no action.
	 */
	public void handleNotif(int type, boolean sendNow){
		switch(type){
		case 4 :
			if(sendNow || canSendSpinnerNotif())
				sendSpinnerNotif();
			else
				return;
			break;
		case 5 :
		case 6 :
			// Types 5 and 6 both go to the lapser path; the day count alone picks the variant and
			// the number of revealed letters. Day 1 or 9 sends the "bored" form with reveal 0, day
			// 2 sends a hint with reveal 2, and day 5 a hint with reveal 3. For example, lastLogin
			// 100 and curDay 103 give 2 lapsed days and a two-letter hint.
			if(sendNow || canSendLapsedNotif()){
				int lapsedDays = numLapsedDays();
				Log.i("guessup_emoji", "inside L"+lapsedDays);
				switch(lapsedDays){
				case 1:
				case 9:
					sendLapserNotif(lapsedDays, 0, false);
					friendIcon = null;
					break;
				case 2: 
					sendLapserNotif(lapsedDays, 2, false);
					friendIcon = null;
					break;
				case 5: 
						sendLapserNotif(lapsedDays, 3, false);
						friendIcon = null;
						break;
				default :
					// All other lapsed days change notification
					fireTracking("local", "not_sent", "other_lapser", "lapser", typeOfUser());
					Log.i("guessup_emoji", "inside Other lapsed morning notif L"+lapsedDays);
					return;
				}
			}else{
				Log.i("guessup_emoji", "CANNOT SEND LAPSED MORNING IMAGE NOTIF");
				return;
			}
			break;
		case 7:
		case 8:
			if(sendNow || canSendSocialNotif(type))
				sendSocialNotif(false, type);
			else{
				Log.i("guessup_emoji", "CANNOT SEND SOCIAL NOTIF");
				return;
			}
			break;
		// Unlike types 4, 5, 6, 7 and 8, a declined sender or play-with-friends check uses break
		// rather than return, so the friendIcon reset below still runs.
		case 9:
			if(sendNow || canSendSendersNotif())
				sendSendersNotif();
			else{
				Log.i("guessup_emoji", "CANNOT SEND SENDER NOTIF EVE");
				break;
			}
			break;
		case 11 :
			if(sendNow || canSendPlayWithFriendsNotif())
				sendPlayWithFriendsNotif();
			else{
				Log.i("guessup_emoji", "CANNOT SEND PLAY WITH FRIENDS NOTIF");
				break;
			}
			break;
		default:
			return;
		}
		//Reset friendIcon so that it is picked again for the next notification
		friendIcon = null;
	}
	
	/**
	 * Builds a plain support-library notification: it alerts only once for its id, clears itself
	 * when tapped, and is stamped with the current time.
	 */
	public Notification commonNotif (PendingIntent contentIntent, String title, String message, Bitmap largeIcon){
		return new NotificationCompat.Builder(context)
	        .setContentTitle(title)
	        .setContentText(message)
	        .setContentIntent(contentIntent)
	        .setLargeIcon(largeIcon)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setOnlyAlertOnce(true)
	        .setWhen(System.currentTimeMillis())
	        .setAutoCancel(true)
	        .build();
	}
	/**
	 * Below Jelly Bean (API 16) the custom layout is not used: a plain notification is built, with
	 * the friend's photo as large icon when one is loaded and the launcher icon otherwise. From
	 * API 16 the small layout becomes the content view, and message, not title, is set as the
	 * content title.
	 */
	private Notification imageNotif (PendingIntent contentIntent, String title, String message, RemoteViews smallLayout){
		Notification notif;
		Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			if(friendIcon != null)
				appIcon = friendIcon;
			notif = commonNotif(contentIntent, title, message, appIcon);
		} else {
			notif = new Notification.Builder(context)
				.setContent(smallLayout)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
			}
		return notif;
	}
	/**
	 * Each collaborator gets the context before its get() is called, in this order. Any exception
	 * stops the rest of the chain, is tracked as custom_init, and is not rethrown, so fields may
	 * keep values from an earlier run or stay null.
	 */
	private void setup(){
		try {
			User.setContext(context);
			Game.setContext(context);
			Track.setContext(context);
			FbRequest.setContext(context);
			ExperimentManager.setContext(context);
			Runtime.setContext(context);
			friendIcon = null;
			runtime = Runtime.get();
			epm = ExperimentManager.get();
			fbRequestObj = FbRequest.get();
			user = User.get();
			game = Game.get();
			Friends.setContext(context);
			friends = Friends.get();
			friends.attemptUpdate();
		} catch (Exception e) {
			fireTracking("local", "error", "", "custom_init", "");
			e.printStackTrace();
		}
		// Login and notification state is reloaded here on every get(), so the checks see the
		// current day. Without a game the checks decline.
		if (game == null)
			return;
		lastLogin = game.getLastLogin();
		consLogins = game.getConsecutiveLogins();
		curDay = Util.getDayOfYear();		
		
		lastDailyNotif = game.getLastDailyNotif();
		lastImageNotif = game.getLastImageNotif();
		curTimestamp = Util.getCurrentTimestamp();
	}
	
	/**
	 * Spinner gate. It needs a loaded game, the spinner experiment on its "Spinner_On" variant, an
	 * active spin wheel, and at least one spin left. A first-ever-streak login today (consLogins
	 * 1, lastLogin today) before 23:00 passes with no further checks. Every other case must fall
	 * between 18:00 and 22:59 and also match a streak or lapse pattern below.
	 */
	public boolean canSendSpinnerNotif(){

		if(game == null || game.gameLoadException){
			fireTracking("local", "not_sent", typeOfUser(), "game_load_failed", "spin");
			Log.i("guessup_emoji", "SPINNER NOTIF :: GAME LOAD EXCEPTION");
			return false;
		}else{
			Experiment exp = epm.getExperiment("spinner");
			if(exp == null){
				fireTracking("local", "not_sent", typeOfUser(), "exp_not_found", "spin");
				return false;
			}
			String chosenVariant = exp.getChosenVariant();
			// getActive() must be exactly 1; any other value, or a different variant, is tracked
			// as exp_false.
			if(runtime.getSpinWheelProb().getActive()==1 && chosenVariant.equals("Spinner_On")){
				if(game.getNumSpinsLeft() <= 0){
					fireTracking("local", "not_sent", typeOfUser(), "no_spins", "spin");
					return false;
				}
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// This guard decides whether the timing and pattern checks run at all; only the
				// consLogins 1, logged-in-today, before-23:00 case skips them.
				if(consLogins != 1 || lastLogin != curDay  || hour>=23){
				if(hour >= 23 || hour < 18){
					fireTracking("local", "not_sent", typeOfUser(), "wrong_timing", "spin", ""+hour, "");
					Log.i("guessup_emoji", "SPINNER NOTIF::Notif should go between 6pm and 11pm");
					return false;
				}
				// A login yesterday qualifies only at streak lengths 3, 6 or 9; for example
				// consLogins 4 is tracked as no_match and declined.
				if(lastLogin == curDay - 1){
					Log.i("guessup_emoji", "SPINNER NOTIF:: C"+consLogins);
					switch(consLogins){
					case 3 : 
					case 6 : 
					case 9 : break;
					default: 
						fireTracking("local", "not_sent", typeOfUser(), "no_match", "spin", ""+consLogins, "");
						return false;
					}
				}
				else if(lastLogin < curDay-1){
					int lapsedDays = numLapsedDays();
					Log.i("guessup_emoji", "SPINNER NOTIF:: L"+lapsedDays);
					// Lapses of 1, 2, 3, 7, 15, 19 and 27 days qualify, and from 27 on every
					// seventh day qualifies. For example, 34 lapsed days give a shift of 7, which
					// divides by 7 and passes, while 30 gives a shift of 3 and is declined.
					switch(lapsedDays){
					case 1 :
					case 2 :
					case 3 :
					case 7 :
					case 15 :
					case 19:
					case 27: break;
					default:
						if(lapsedDays < 27){
							fireTracking("local", "not_sent", typeOfUser(), "no_match", "spin");
							return false;
						} else{
							int shift = lapsedDays - 27;
							if(shift %7 == 0)
								break;
							fireTracking("local", "not_sent", typeOfUser(), "no_match", "spin");
							return false;
						}
					}
				}else{
					// Reached when lastLogin is today or lies above curDay, as happens when the
					// last login was late in the previous year; it declines without tracking.
					return false;
				}
				Log.i("guessup_emoji", "SPINNER NOTIF:: can send");
				}
			} else{
				fireTracking("local", "not_sent", typeOfUser(), "exp_false", "spin");
				return false;
			}
			return true;
		}
	}
	/**
	 * Sender gate: needs a Facebook connection, the "sender_image_notif_on" variant, at least
	 * seven days since the last Facebook-connect notification, and a user type of C1, or C2 with a
	 * login today.
	 */
	public boolean canSendSendersNotif(){
		if(!isFbConnected()){
			fireTracking("local", "not_sent", typeOfUser(), "fb_not_connected", "sender");		
			return false;
		}
		else {
			Experiment exp = epm.getExperiment("sender_image_notif");
			if(exp == null){
				fireTracking("local", "not_sent", typeOfUser(), "exp_not_found", "sender");
				Log.i("guessup_emoji","IMAGE NOTIF::Sender Notif experiment not found");
				return false;
			}
			String chosenVariant = exp.getChosenVariant();
			if(chosenVariant.equals("sender_image_notif_on")){
				Log.i("guessup_emoji","IMAGE NOTIF::Sender Notif experiment true");
				// 7*24*3600 is 604800, one week when these timestamps count seconds.
				// sendSendersNotif and sendPlayWithFriendsNotif both stamp the same
				// last-Facebook-connect time, so the two notifications share this one weekly
				// cooldown.
				if(curTimestamp - game.getLastFbConnectNotif() < (7*24*3600)){
					fireTracking("local", "not_sent", typeOfUser(), "lt_7_days", "sender");
					return false;
				}
				Log.i("guessup_emoji", "typeofuser ::"+typeOfUser());
				// C1 is assigned when the user logged in today or yesterday with a one-day streak;
				// see typeOfUser().
				if(typeOfUser().equals("C1") || (lastLogin == curDay && typeOfUser().equals("C2"))){
					return true;
					}else{
					fireTracking("local", "not_sent", typeOfUser(), "not_c1", "sender");
					return false;
				}
			}else{
				fireTracking("local", "not_sent", typeOfUser(), "exp_false", "sender");
				Log.i("guessup_emoji","IMAGE NOTIF::Sender Notif experiment false");
				return false;
			}
		}
	}
	/**
	 * Same gate as canSendSendersNotif with the Facebook condition reversed: it applies only to
	 * users who are not connected, and it reads the same experiment and the same cooldown stamp.
	 */
	public boolean canSendPlayWithFriendsNotif(){
		if(isFbConnected()){
			fireTracking("local", "not_sent", typeOfUser(), "fb_connected", "fb_connect");		
			return false;
		}
		else {
			Experiment exp = epm.getExperiment("sender_image_notif");
			if(exp == null){
				fireTracking("local", "not_sent", typeOfUser(), "exp_not_found", "fb_connect");
				Log.i("guessup_emoji","IMAGE NOTIF::Sender Notif experiment not found");
				return false;
			}
			String chosenVariant = exp.getChosenVariant();
			if(chosenVariant.equals("sender_image_notif_on")){
				Log.i("guessup_emoji","IMAGE NOTIF::Sender Notif experiment true");
				if(curTimestamp - game.getLastFbConnectNotif() < (7*24*3600)){
					fireTracking("local", "not_sent", typeOfUser(), "lt_7_days", "fb_connect");
					return false;
				}
				Log.i("guessup_emoji", "typeofuser ::"+typeOfUser());
				if(typeOfUser().equals("C1") || (lastLogin == curDay && typeOfUser().equals("C2"))){
					return true;
					}else{
					fireTracking("local", "not_sent", typeOfUser(), "not_c1", "fb_connect");
					return false;
				}
			}else{
				fireTracking("local", "not_sent", typeOfUser(), "exp_false", "fb_connect");
				Log.i("guessup_emoji","IMAGE NOTIF::Sender Notif experiment false");
				return false;
			}
		}
	}
	/**
	 * Lapser gate: needs a loaded game, no login yesterday, and the "lapser_image_notif_on"
	 * variant. A login today is not declined here; numLapsedDays() then gives 364, which
	 * handleNotif sends to its other_lapser branch.
	 */
	public boolean canSendLapsedNotif(){
		if(game == null || game.gameLoadException){
			fireTracking("local", "not_sent", typeOfUser(), "game_load_failed", "lapser");
			Log.i("guessup_emoji", "IMAGE NOTIF :: GAME LOAD EXCEPTION");
			return false;
		}else{
			if(lastLogin == curDay - 1){
				fireTracking("local", "not_sent", typeOfUser(), "yesterday_login", "lapser");		
				Log.i("guessup_emoji","IMAGE NOTIF::LAPSED Notif Login check");
				return false;
			}
			Experiment exp = epm.getExperiment("lapser_image_notif");
			if(exp == null){
				fireTracking("local", "not_sent", typeOfUser(), "exp_not_found", "lapser");
				Log.i("guessup_emoji","IMAGE NOTIF::Lapsed Notif experiment not found");
				return false;
			}
			String chosenVariant = exp.getChosenVariant();
			if(chosenVariant.equals("lapser_image_notif_on")){
				Log.i("guessup_emoji","IMAGE NOTIF::Lapsed Notif experiment true");
				return true;
			}else{
				fireTracking("local", "not_sent", typeOfUser(), "exp_false", "lapser");
				Log.i("guessup_emoji","IMAGE NOTIF::Lapsed Notif experiment false");
				return false;
			}
		}
	}
	/**
	 * Any fbid other than the empty string counts as connected; each call logs its result.
	 */
	public boolean isFbConnected(){
		if(user.getFbid().equals("")){
			Log.i("guessup_emoji","IMAGE NOTIF::FB NOT CONNECTED");
			return false;
		}
		Log.i("guessup_emoji","IMAGE NOTIF::FB CONNECTED");
		return true;
	}
	/**
	 * Social gate, checked in this order: Facebook connection, time window, loaded game, then the
	 * "social_notif_on" variant.
	 */
	public boolean canSendSocialNotif(int type){
		if(!isFbConnected()){
			fireTracking("local", "not_sent", typeOfUser(), "fb_not_connected", "social");		
			return false;
		}else{
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Type 7 allows hours 11 and 12, so 11:00 to 12:59. Type 8 allows hours 19 to 22, so
			// 19:00 to 22:59. Other types skip the time check.
			if(type == 7 && (hour<11 || hour >12)){
				fireTracking("local", "not_sent", typeOfUser(), "wrong_timing", "social", ""+hour, "");
				Log.i("guessup_emoji","SOCIAL NOTIF::Notif should go between 11am and 12pm");
				return false;
			} else if(type == 8 && (hour<19 || hour >= 23)){
				fireTracking("local", "not_sent", typeOfUser(), "wrong_timing", "social", ""+hour, "" );
				Log.i("guessup_emoji","SOCIAL NOTIF EVE::Notif should go between 7pm and 11pm");
				return false;
			} else if(game == null || game.gameLoadException){
				fireTracking("local", "not_sent", typeOfUser(), "game_load_failed", "social");
				Log.i("guessup_emoji", "IMAGE NOTIF :: GAME LOAD EXCEPTION");
				return false;
			}else{
				Experiment exp = epm.getExperiment("social_notif");
				if(exp == null){
					fireTracking("local", "not_sent", typeOfUser(), "exp_not_found", "social");
					Log.i("guessup_emoji","IMAGE NOTIF::Social Notif experiment not found");
					return false;
				}
				String chosenVariant = exp.getChosenVariant();
				if(chosenVariant.equals("social_notif_on")){
					Log.i("guessup_emoji","IMAGE NOTIF::Social Notif experiment true");
					return true;
				}
				else{
					fireTracking("local", "not_sent", typeOfUser(), "exp_false", "social");
					Log.i("guessup_emoji","IMAGE NOTIF::Social Notif experiment false");
					return false;
				}
			}
		}
		
	}
	/**
	 * Counts the whole days between the last login and today, not counting either one. For
	 * example, lastLogin 7 and curDay 10 give 2.
	 */
	private int numLapsedDays() {
		int lapsedDays = curDay - lastLogin - 1;
		// A negative count means the year changed since the last login. For example, lastLogin 360
		// and curDay 3 give -358, and adding 365 gives 7.
		if(lapsedDays < 0){
			Log.i("guessup_emoji", "YEAR CHANGE :: "+lapsedDays);
			//wrap around the year boundary
			lapsedDays = lapsedDays + 365;
		}
		return lapsedDays;
	}
	
	/**
	 * Maps a type code to the notif_type label put into the tap intent; codes without a case, such
	 * as 1 from sendTextNotif, give an empty string.
	 */
	private String notifType(int type){
		String notif_type = "";
		switch(type){
		case 4 :
			notif_type = "spin";
			break;
		case 5 :
			notif_type = "bored";
			break;
		case 6 :
			notif_type = "hint";
			break;
		case 7:
		case 8:
			notif_type = "social";
			break;
		case 9:
			notif_type = "sender";
			break;
		case 11 :
			notif_type = "fb_connect";
			break;
		}
		return notif_type;
	}
	/**
	 * Labels the user for tracking and for the intent extras: "C" plus the streak length when the
	 * last login was today or yesterday, otherwise "L" plus the lapsed days, for example "C3" or
	 * "L9".
	 */
	private String typeOfUser(){
		String type = "";
		if(lastLogin == curDay || lastLogin == (curDay - 1))
			type = "C"+consLogins;
		else {
			int lapsedDays = numLapsedDays();
			type = "L"+lapsedDays;	
		}
		return type;
	}
	/**
	 * Goes through the normal checks only when spins remain; with none left nothing is sent at
	 * all. This needs setup() to have loaded a game.
	 */
	public void handleAlarmAfter(int type) {
		if(game.getNumSpinsLeft() > 0)
			handleNotif(type, false);
	}
	
	/**
	 * Sends the requested notification directly, with no canSend checks. Lapser and social tests
	 * use DEFAULT_TEST_NOTIF in place of a day count, and any unlisted type falls back to the
	 * plain text notification.
	 */
	public void testNotif(int type) {
		switch(type){
		case 4:
			sendSpinnerNotif();
			break;
		case 5:
		case 6:
			// The test day selects the "bored" form; the reveal of 3 only affects the image drawn
			// by the game.
			sendLapserNotif(-1, 3, true);
			break;
		case 7:
		case 8:
			sendSocialNotif(true, type);
			break;
		case 9:
			sendSendersNotif();
			break; 
		case 11:
			sendPlayWithFriendsNotif();
			break;
			
			default: 
				sendTextNotif();
		
		}
	}
	
	/**
	 * Every tracking event here goes through Track.trackCounter, with the last two arguments fixed
	 * at "0" and "".
	 */
	public void fireTracking(String counter, String kingdom, String phylum, String classField, String family,String genus, String species){
		Track.trackCounter(counter, kingdom, phylum, classField, family, genus, species, "0", "");
	}
	/**
	 * Short form for events that have no genus or species; both are sent as empty strings.
	 */
	public void fireTracking(String counter, String kingdom, String phylum, String classField, String family){
		fireTracking(counter, kingdom, phylum, classField, family, "", "");
	}
	
	/**
	 * Builds the friend-themed image notification. The lapsed-day count picks the theme: 2 or 6 is
	 * level-up, 3 is cracked emoji, 4 or a test send is jackpot, and any other count is tracked as
	 * no_match and not sent. It needs both theme backgrounds and a cropped friend photo, and it
	 * fills %FRIEND_NAME% in the small message and in the first large line.
	 */
	public void sendSocialNotif(boolean sendNow, int type) {
		// "1" tags the midday type 7 send and "2" the evening type 8 send in the sent event.
		String notif_time;
		if(type == 7)
			notif_time = "1";
		else 
			notif_time = "2";
		String title = context.getResources().getString(R.string.app_name);
		String message = context.getResources().getString(R.string.reached_level);
		RemoteViews smallLayout = new RemoteViews(context.getPackageName(), R.layout.social_notif_small);
		RemoteViews biglayout = new RemoteViews(context.getPackageName(), R.layout.social_notif_large);
		Bitmap smallBg = null;
		Bitmap bigBg = null;
		PendingIntent contentIntent = contentIntent(5, type);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Must run before friendIcon is read below, because this call is what loads the friend's
		// photo.
		String firstName = getRandomFriend();
		
		String notifLargeMessage1 = context.getResources().getString(R.string.reached_level_large_1);
		String notifLargeMessage2 = context.getResources().getString(R.string.reached_level_large_2);
		
		int lapsedDays = numLapsedDays();
		if(sendNow)
			lapsedDays = DEFAULT_TEST_NOTIF;
		switch(lapsedDays){
		
		case 2: 
		case 6: 
			Log.i("guessup_emoji", "inside L"+lapsedDays);
			String smallLayoutBgUrl = Util.getImageDirPath() + "social_levelup_small.png";
			String bigLayoutBgUrl = Util.getImageDirPath() + "social_levelup_large.png";
			if(Util.imageExists("social_levelup_small.png") && Util.imageExists("social_levelup_large.png")){
				smallBg = BitmapFactory.decodeFile(smallLayoutBgUrl);
				bigBg = BitmapFactory.decodeFile(bigLayoutBgUrl);
			}
			biglayout.setInt(R.id.photo_container, "setBackgroundResource", R.drawable.round_bg_white);
			biglayout.setInt(R.id.play_button, "setBackgroundResource", R.drawable.white_button_shadow);
			smallLayout.setInt(R.id.play_button, "setBackgroundResource", R.drawable.white_button_shadow);
			break;
			
		case 3: 
			Log.i("guessup_emoji", "inside L"+lapsedDays);
			smallLayoutBgUrl = Util.getImageDirPath() + "social_crack_small.png";
			bigLayoutBgUrl = Util.getImageDirPath() + "social_crack_large.png";
			if(Util.imageExists("social_crack_small.png") && Util.imageExists("social_crack_large.png")){
				smallBg = BitmapFactory.decodeFile(smallLayoutBgUrl);
				bigBg = BitmapFactory.decodeFile(bigLayoutBgUrl);
			}
			
			notifLargeMessage1 = context.getResources().getString(R.string.cracked_emoji_large_1);
			notifLargeMessage2 = context.getResources().getString(R.string.cracked_emoji_large_2);
			message = context.getResources().getString(R.string.cracked_emoji_code);
			
			biglayout.setInt(R.id.photo_container, "setBackgroundResource", R.drawable.round_bg_white);
			biglayout.setInt(R.id.play_button, "setBackgroundResource", R.drawable.beige_button_normal_shadow);
			smallLayout.setInt(R.id.play_button, "setBackgroundResource", R.drawable.beige_button_normal_shadow);
			break;
			
			
			
		// Level-up keeps the default reached_level texts; crack and jackpot replace the small
		// message and both large lines.
		case 4: case DEFAULT_TEST_NOTIF :
			Log.i("guessup_emoji", "inside L"+ lapsedDays);
			smallLayoutBgUrl = Util.getImageDirPath() + "social_jackpot_small.png";
			bigLayoutBgUrl = Util.getImageDirPath() + "social_jackpot_large.png";
			if(Util.imageExists("social_jackpot_small.png") && Util.imageExists("social_jackpot_large.png")){
				smallBg = BitmapFactory.decodeFile(smallLayoutBgUrl);
				bigBg = BitmapFactory.decodeFile(bigLayoutBgUrl);
			}
			
			notifLargeMessage1 = context.getResources().getString(R.string.won_jackpot_large_1);
			notifLargeMessage2 = context.getResources().getString(R.string.won_jackpot_large_2);
			message = context.getResources().getString(R.string.won_jackpot);
			
			biglayout.setInt(R.id.photo_container, "setBackgroundResource", R.drawable.round_bg_brown);
			biglayout.setInt(R.id.play_button, "setBackgroundResource", R.drawable.bright_green_button);
			biglayout.setInt(R.id.play_button, "setTextColor", context.getResources().getColor(R.color.white));
			smallLayout.setViewVisibility(R.id.play_button, View.INVISIBLE);
			break;
			
			
		default :
			//All other lapsed days change notification
			fireTracking("local", "not_sent", typeOfUser(), "no_match", "social");
			return;
		}
		// A theme image that is missing or fails to decode stops the send; the decode step is
		// skipped when Util reports that either file is absent.
		if(smallBg == null || bigBg == null){
			fireTracking("local", "not_sent", typeOfUser(), "images_not_downloaded", "social");
			Log.i("guessup_emoji", "No bgFound");
			return;
		}
			
		smallLayout.setImageViewBitmap(R.id.social_notif_small_bg, smallBg);
		biglayout.setImageViewBitmap(R.id.social_notif_large_bg, bigBg);


		Bitmap roundImage;
		// The photo is cropped to a round bitmap, 118 on tablets and 198 elsewhere; with no friend
		// photo loaded the crop yields nothing and the send stops with no_round_image.
		if(Util.isTablet(context)) {
		      roundImage = Util.getCroppedBitmap(friendIcon, 118);
		   } else{
		      roundImage = Util.getCroppedBitmap(friendIcon, 198);
		  }

		if(roundImage == null){
			Log.i("guessup_emoji", "round image failed to load");
			fireTracking("local", "not_sent", typeOfUser(), "no_round_image", "social");
			return;
		}
		
		smallLayout.setImageViewBitmap(R.id.fb_photo, friendIcon);
		message = message.replace("%FRIEND_NAME%", firstName);
		smallLayout.setTextViewText(R.id.notif_message, message);	
		
		biglayout.setImageViewBitmap(R.id.fb_photo, roundImage);
		biglayout.setOnClickPendingIntent(R.id.play_button, contentIntent);
		smallLayout.setOnClickPendingIntent(R.id.play_button, contentIntent);
		
		notifLargeMessage1 = notifLargeMessage1.replace("%FRIEND_NAME%", firstName);
		
		biglayout.setTextViewText(R.id.notif_message_1, notifLargeMessage1);
		biglayout.setTextViewText(R.id.notif_message_2, notifLargeMessage2);
		
		
		
		// The expanded layout is attached only from Jelly Bean; older versions get the plain
		// notification built in imageNotif.
		Notification notif = imageNotif(contentIntent, title, message, smallLayout);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			notif.bigContentView = biglayout;
		}
		// Every notification here uses id 123, so a new one replaces whatever this code posted
		// before.
		nm.notify(123, notif);
		fireTracking("local", "sent", typeOfUser(), "social", notif_time);
		// Stamped only after a successful post; every early return above leaves the last image
		// time unchanged.
		game.setLastImageNotif();
	}

	/**
	 * Invites a user without a Facebook connection to play with friends, using three downloaded
	 * images and up to two friend photos in the expanded view. Below Jelly Bean no images are
	 * needed and the plain notification is posted.
	 */
	public void sendPlayWithFriendsNotif() {
		String title = context.getResources().getString(R.string.app_name);
		String message = context.getResources().getString(R.string.play_with_friends);

		RemoteViews smallLayout = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		RemoteViews biglayout = new RemoteViews(context.getPackageName(), R.layout.sender_notif_large);

		PendingIntent contentIntent = contentIntent(5, 11);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification is built before the layouts are filled; from Jelly Bean the same
		// smallLayout object is then changed and the expanded layout is attached.
		Notification notif = imageNotif(contentIntent, title, message, smallLayout);

		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN){
			String commonLayoutBgUrl = Util.getImageDirPath() + "play_with_friends_bg.png";
			String smallTexturl = Util.getImageDirPath() + "play_with_friends_text1.png";
			String largeTexturl = Util.getImageDirPath() + "play_with_friends_text2.png";
			Bitmap commonBg = null;
			Bitmap smallText = null;
			Bitmap largeText = null;

			if(Util.imageExists("play_with_friends_bg.png") && Util.imageExists("play_with_friends_text1.png") && Util.imageExists("play_with_friends_text2.png")){
				commonBg = BitmapFactory.decodeFile(commonLayoutBgUrl);
				smallText = BitmapFactory.decodeFile(smallTexturl);
				largeText = BitmapFactory.decodeFile(largeTexturl);
			}
			if(commonBg == null || largeText == null || smallText == null){
				fireTracking("local", "not_sent", typeOfUser(), "images_not_downloaded", "fb_connect");
				Log.i("guessup_emoji", "No bgFound");
				return;
			}

			//Small notification
			smallLayout.setImageViewBitmap(R.id.layout_image, commonBg);
			smallLayout.setImageViewBitmap(R.id.notif_heading, smallText);
			smallLayout.setViewVisibility(R.id.notif_heading, View.VISIBLE);

			//Big notification
			biglayout.setImageViewBitmap(R.id.sender_notif_large_bg, commonBg);
			biglayout.setImageViewBitmap(R.id.play_friends_notif_text1, smallText);
			biglayout.setImageViewBitmap(R.id.play_friends_notif_text2, largeText);
			biglayout.setViewVisibility(R.id.play_friends_notif, View.VISIBLE);

			//All other friends photos
			int[] profiles={R.id.playfriend_photo1,R.id.playfriend_photo2};
			// i counts the photo slots filled and j walks friendsImages. A friend whose photo file
			// will not decode is skipped without using a slot. For example, with three friends and
			// no photo for the first one, the slots get the second and third friends.
			int i=0,j=0;
			while(i<profiles.length && j<friends.friendsImages.size()){
				String[] fbImage = friends.friendsImages.get(j);
				Bitmap imageBitmap = BitmapFactory.decodeFile(Util.getImageDirPath() + fbImage[0].replaceAll("\\s+", "").toLowerCase() + ".png");
				if(imageBitmap!=null){
					biglayout.setImageViewBitmap(profiles[i], imageBitmap);
					i++;
				}
				j++;
			}
			notif.bigContentView = biglayout;
		}
		// Stamps the cooldown that both canSendPlayWithFriendsNotif and canSendSendersNotif check.
		game.setLastFbConnectNotif();
		nm.notify(123, notif);
		fireTracking("local", "sent", typeOfUser(), "fb_connect", "2");
		game.setLastImageNotif();
	}

	/**
	 * Encourages a connected user to invite friends. It follows sendPlayWithFriendsNotif but uses
	 * the sender images, four photo slots, and the social small layout with its text swapped for
	 * an image.
	 */
	public void sendSendersNotif() {
		String title = context.getResources().getString(R.string.app_name);
		String message = context.getResources().getString(R.string.invite_friends_notif);
		
		RemoteViews smallLayout = new RemoteViews(context.getPackageName(), R.layout.social_notif_small);
		RemoteViews biglayout = new RemoteViews(context.getPackageName(), R.layout.sender_notif_large);
			
		PendingIntent contentIntent = contentIntent(5, 9);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notif = imageNotif(contentIntent, title, message, smallLayout);

		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN){
			String commonLayoutBgUrl = Util.getImageDirPath() + "sender_large_bg.png";
			String smallTexturl = Util.getImageDirPath() + "sender_small_text.png";
			String largeTexturl = Util.getImageDirPath() + "sender_large_text.png";
			Bitmap commonBg = null;
			Bitmap smallText = null;
			Bitmap largeText = null;
			
			if(Util.imageExists("sender_large_bg.png") && Util.imageExists("sender_small_text.png") && Util.imageExists("sender_large_text.png")){
				commonBg = BitmapFactory.decodeFile(commonLayoutBgUrl);
				smallText = BitmapFactory.decodeFile(smallTexturl);
				largeText = BitmapFactory.decodeFile(largeTexturl);
			}
			if(commonBg == null || largeText == null || smallText == null){
				fireTracking("local", "not_sent", typeOfUser(), "images_not_downloaded", "sender");
				Log.i("guessup_emoji", "No bgFound");
				return;
			}
			
			smallLayout.setImageViewBitmap(R.id.social_notif_small_bg, commonBg);
			smallLayout.setViewVisibility(R.id.social_text, View.GONE);
			smallLayout.setImageViewBitmap(R.id.sender_notif_text, smallText);
			smallLayout.setViewVisibility(R.id.sender_notif_text, View.VISIBLE);
			
			biglayout.setImageViewBitmap(R.id.sender_notif_large_bg, commonBg);
			biglayout.setImageViewBitmap(R.id.sender_notif_text_large, largeText);
			biglayout.setViewVisibility(R.id.sender_notif, View.VISIBLE);
			
			int[] profiles={R.id.fb_friend_1, R.id.fb_friend_2, R.id.fb_friend_3, R.id.fb_friend_4};
			int i=0,j=0;
			// The first friend photo that decodes also goes into the collapsed layout, once.
			boolean smallImageSet = false;
			while(i<profiles.length && j<friends.friendsImages.size()){
				Log.i("guessup_emoji", "inside set photos");
				String[] fbImage = friends.friendsImages.get(j);
				Bitmap imageBitmap = BitmapFactory.decodeFile(Util.getImageDirPath() + fbImage[0].replaceAll("\\s+", "").toLowerCase() + ".png");
				if(imageBitmap!=null){
					if(!smallImageSet){
						Log.i("guessup_emoji", "Fb image set");
						smallLayout.setImageViewBitmap(R.id.fb_photo, imageBitmap);
						smallImageSet = true;
					}
					biglayout.setImageViewBitmap(profiles[i], imageBitmap);
					i++;
				}
				j++;
			}
			
			notif.bigContentView = biglayout;		
		}
		game.setLastFbConnectNotif();
		nm.notify(123, notif);
		fireTracking("local", "sent", typeOfUser(), "sender", "2");
		game.setLastImageNotif();
	}

	/**
	 * Shows a puzzle image notification drawn by the game with reveal letters filled in. Day 2 or
	 * 5 gives a hint and grants the revealed letters as free letters; day 1, 9 or a test gives the
	 * "bored" form with a play button. Other days are tracked as no_match.
	 */
	public void sendLapserNotif(int day,int reveal, boolean sendNow) {
		String type = "lapser";
		String title = context.getResources().getString(R.string.bored);
		String message = context.getResources().getString(R.string.solve_me_text);
		
		RemoteViews smallLayout = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		// A null layout means the puzzle images are not available, and the send stops before any
		// day logic or letter grant.
		RemoteViews biglayout = game.drawImageNotification(reveal);
		
		PendingIntent contentIntent = contentIntent(5, 5);
		
		if(biglayout == null){
			fireTracking("local", "not_sent", typeOfUser(), "images_not_downloaded", type);
			Log.i("guessup_emoji", "Puzzle images not downloaded");
			return;
		}
		
		if(sendNow)
			day = DEFAULT_TEST_NOTIF;
		switch(day){
		case 2: case 5: type = "hint";
		title = context.getResources().getString(R.string.stuck);
		message = context.getResources().getString(R.string.clue_text);
		smallLayout.setImageViewResource(R.id.layout_image, R.drawable.image_notif_l2);
		
		biglayout.setImageViewResource(R.id.notification_heading, R.drawable.here_is_a_clue);
		biglayout.setViewVisibility(R.id.play_button, View.INVISIBLE);
		biglayout.setViewVisibility(R.id.puzzle_tiles, View.VISIBLE);
		
		// Records the free-letter grant before the notification is posted, only on the hint path.
		game.setFreeLetterGrant(reveal);
		break;
		
		// Only this path wires the play button to the tap intent; the hint path hides the button
		// and shows the tiles.
		case 1: case 9: case DEFAULT_TEST_NOTIF:
			type = "bored";
			smallLayout.setImageViewResource(R.id.layout_image, R.drawable.image_notif_l1);
			
			biglayout.setImageViewResource(R.id.notification_heading, R.drawable.solve_me);
			biglayout.setViewVisibility(R.id.play_button, View.VISIBLE);
			biglayout.setOnClickPendingIntent(R.id.play_button, contentIntent);
			biglayout.setViewVisibility(R.id.puzzle_tiles, View.INVISIBLE);
			break;
		default :
			//All other lapsed days change notification
			fireTracking("local", "not_sent", typeOfUser(), "no_match", type);
			return;
				
		}
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = imageNotif(contentIntent, title, message, smallLayout);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			notif.bigContentView = biglayout;
		}
		nm.notify(123, notif);
		fireTracking("local", "sent", typeOfUser(), type, "1");
		game.setLastImageNotif();
	}

	/**
	 * Spinner notification. Unlike the other image sends, it checks for both background images
	 * before building anything, on every version, so a missing image stops even the plain
	 * notification below Jelly Bean.
	 */
	public void sendSpinnerNotif() {
		String title = context.getResources().getString(R.string.spin_notif_title);
		String message = context.getResources().getString(R.string.spin_now);

		RemoteViews smallLayout = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		RemoteViews biglayout = new RemoteViews(context.getPackageName(), R.layout.spinner_notif_layout);

		String smallLayoutBgUrl = Util.getImageDirPath() + "spinner_notif_small.png";
		String bigLayoutBgUrl = Util.getImageDirPath() + "spinner_notif_large.png";
		Bitmap smallBg = null;
		Bitmap bigBg = null;
		
		if(Util.imageExists("spinner_notif_small.png") && Util.imageExists("spinner_notif_large.png")){
			smallBg = BitmapFactory.decodeFile(smallLayoutBgUrl);
			bigBg = BitmapFactory.decodeFile(bigLayoutBgUrl);
		}
		
		if(smallBg == null || bigBg == null){
			fireTracking("local", "not_sent", typeOfUser(), "images_not_downloaded", "spin");
			Log.i("guessup_emoji", "No bgFound");
			return;
		}
		
		// Opens the home screen with open value 4, where the other image notifications pass 5.
		PendingIntent contentIntent = contentIntent(4, 4);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = imageNotif(contentIntent, title, message, smallLayout);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			smallLayout.setImageViewBitmap(R.id.layout_image, smallBg);
			biglayout.setImageViewBitmap(R.id.spinner_notif_large_bg, bigBg);
			notif.bigContentView = biglayout;		
		}
		nm.notify(123, notif);
		fireTracking("local", "sent", typeOfUser(), "spin", "2");
		game.setLastImageNotif();
	}

	/**
	 * Fallback for unknown test types: a plain app-name notification with the daily text. It
	 * records no tracking and does not stamp the last image time.
	 */
	private void sendTextNotif(){
		PendingIntent contentIntent = contentIntent(5, 1);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getResources().getString(R.string.app_name);
		String message = context.getResources().getString(R.string.daily_notif_text);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		Notification notif = commonNotif(contentIntent, title, message, largeIcon);
		nm.notify(123, notif);
	}
	
	/**
	 * Builds the tap intent to HomeActivity with extras naming the source, the screen to open, the
	 * user type and the notification label. Single-top reuses an activity already at the top of
	 * the stack.
	 */
	private PendingIntent contentIntent (int openActivity, int type){
		Intent intentOpen = new Intent(context, HomeActivity.class);
		intentOpen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle bOut = new Bundle();
		bOut.putString("from", "local");
		bOut.putInt("open", openActivity);
		bOut.putString("day", typeOfUser());
		bOut.putString("notif_type", notifType(type));
		intentOpen.putExtras(bOut);
		// The request code comes from the current timestamp cast to int. With flags 0, a second
		// call with the same timestamp matches the existing PendingIntent and reuses its extras.
		int iUniqueId = (int) Util.getCurrentTimestamp();
		return PendingIntent.getActivity(context, iUniqueId, intentOpen, 0);
	}
}
