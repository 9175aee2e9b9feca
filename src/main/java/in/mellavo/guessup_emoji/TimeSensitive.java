/*
 * Applies a server-timed reward. handleResponse drops any event whose server timestamp is more
 * than 15 minutes away from the device clock. It then loads the shared Game and Runtime and grants
 * by type: a solved puzzle, one free letter, two free letters, or top-up spins. It saves the game
 * afterwards. The puzzle and letter grants also post a local notification that opens HomeActivity
 * and carries a login-streak or lapsed-days tag, which is also sent as a tracking counter. The
 * static game, context and runtime are filled in by setup on each call, and every private helper
 * depends on it having succeeded.
 */
package in.mellavo.guessup_emoji;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Locale;

public class TimeSensitive {
	
	public final static int ONE_LETTER = 1;
	public final static int TWO_LETTERS = 2;
	public final static int SOLVE_PUZZLE = 3;
	public final static int SPINS = 4;
	/**
	 * Counted in seconds, the same unit as Util.getCurrentTimestamp and serverTime.
	 */
	public final static int TIMESTAMP_TOLERANCE = 15*60; // 15 minutes

	private static Game game = null;
	private static Context context = null;
	private static Runtime runtime = null;
	
	/**
	 * The band is inclusive on both sides. Example: with the clock at 1000, a server time of 100
	 * gives a diff of 900, which is accepted; 99 gives 901, which is rejected.
	 */
	public static boolean isDiffTolerable(int serverTime) {
		long curTimestamp = Util.getCurrentTimestamp();
		long diff = curTimestamp - serverTime;
		
		if(diff <= TIMESTAMP_TOLERANCE && diff >= (-TIMESTAMP_TOLERANCE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Game and Runtime each need their context set before get(). If either throws, this returns
	 * false and handleResponse does nothing.
	 */
	private static boolean setup() {
		boolean success = false;
		
		context = Application.getContext();
		try {
			Game.setContext(context);
			game = Game.get();
			Runtime.setContext(context);
			runtime = Runtime.get();
			success = true;
		} 
		catch (Exception e) { 
			e.printStackTrace();
			Log.i("guessup_emoji", "Couldn't get game");
		}
		
		return success;
	}
	
	public static void handleResponse(int type, int serverTime) {
		if(!isDiffTolerable(serverTime)) {
			return;
		}
		
		if(!setup()) {
			return;
		}
		
		if(type == SOLVE_PUZZLE) {
			sendPuzzleSolvedNotif();
		}
		else if(type == ONE_LETTER) {
			sendOneLetterNotif();
		}
		else if(type == TWO_LETTERS) {
			sendTwoLettersNotif();
		}
		else if (type == SPINS) {
			awardSpin();
		}
		
		// Runs for any type that passed both checks, including a type that matches no branch.
		game.save();
	}

	/**
	 * Grants one spin per full (interval + 1) minutes since the last award, capped so spins left
	 * do not rise above MAX_TOP_UP_SPINS. Example: with an interval of 1440 and 3000 minutes
	 * elapsed, 3000 / 1441 gives 2 spins; with 5 spins left and a cap of 6, only 1 is added.
	 */
	private static void awardSpin() {
		if(game.getNumSpinsLeft()<Game.MAX_TOP_UP_SPINS) {
			long lastSpinAwarded = game.getLastSpinAwarded();
			int delta;
			int nSpins = 0;
			int spinWheelInterval = 0;
			// Seconds divided by 60 gives minutes; integer division drops any partial minute.
			delta = (int) ((Util.getCurrentTimestamp() - lastSpinAwarded)/60);       //minutes
			spinWheelInterval = runtime.getSpinWheelProb().getSpinWheelInterval();
			nSpins = delta/(spinWheelInterval+1);
			if (game.getNumSpinsLeft()+nSpins>Game.MAX_TOP_UP_SPINS) {
				nSpins = Game.MAX_TOP_UP_SPINS - game.getNumSpinsLeft();
			}
			if (nSpins > 0) {
				game.addSpin(nSpins);
			}
		}
	}

	private static void sendPuzzleSolvedNotif() {
		game.setSolvePuzzleGrant(1);
		String title = context.getResources().getString(R.string.app_name);
		String message = context.getResources().getString(R.string.notif_puzzle_solved);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		
		sendNotif(title, message, largeIcon);
	}
	
	private static void sendOneLetterNotif() {
		String letter = game.getFreeLetter();
		
		// With no free letter available, nothing is granted and no notification is sent.
		if(letter != null) {
			letter = letter.toUpperCase(Locale.ENGLISH);
			game.setFreeLetterGrant(1);
			String title = context.getResources().getString(R.string.app_name);
			String message = context.getResources().getString(R.string.notif_free_letter);
	
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			// The %C% placeholder in the message template is replaced by the uppercased letter.
			message = message.replace("%C%", letter);
	
			sendNotif(title, message, largeIcon);
		}
	}
	
	private static void sendTwoLettersNotif() {
		game.setFreeLetterGrant(2);
		String title = context.getResources().getString(R.string.app_name);
		String message = context.getResources().getString(R.string.notif_free_letters);
		
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

		sendNotif(title, message, largeIcon);
	}
	
	private static void sendNotif(String title, String message, Bitmap largeIcon) {
		Context context = Application.getContext();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intentOpen = new Intent(context, HomeActivity.class);
		intentOpen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		Bundle bOut = new Bundle();
		bOut.putString("from", "local");
		bOut.putString("notif_type", "hint");

		int lastLogin = game.getLastLogin();
		int consLogins = game.getConsecutiveLogins();
		int curDay = Util.getDayOfYear();

		// The tag is "C" plus the streak when the last login was today or yesterday, and "L" plus
		// the days missed otherwise. It goes into the intent extras and into the tracking counter
		// below.
		String trackDay = "";
		// TODO: Funky @ year end
		if(lastLogin == curDay || lastLogin == curDay-1) {
			Log.i("guessup_emoji", "DAILY NOTIF :: C" + consLogins);
			trackDay = "C" + consLogins;
		}
		else {
			// Example: day 10 with a last login on day 5 gives L4. On day 2 with a last login on
			// day 364, -363 + 365 gives L2.
			int lapsedDays = curDay - lastLogin - 1;
			if(lapsedDays < 0) {
				lapsedDays = lapsedDays + 365; // wrap around the year end
			}
			Log.i("guessup_emoji", "DAILY NOTIF :: L" + lapsedDays);
			trackDay = "L"+lapsedDays;
		}
		
		bOut.putString("day", trackDay);
		intentOpen.putExtras(bOut);

		
		// The current timestamp is used as the request code, so a notification sent at a different
		// second gets a distinct PendingIntent.
		int iUniqueId = (int) Util.getCurrentTimestamp();
		PendingIntent contentIntent = PendingIntent.getActivity(context, iUniqueId, intentOpen, 0);
		
		Notification notif = new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(contentIntent)
			.setLargeIcon(largeIcon)
			.setSmallIcon(R.drawable.ic_launcher)
			.setOnlyAlertOnce(true)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.build();

		// A fixed id, so each new notification from here replaces the one shown before.
		nm.notify(123, notif);
		
		// Tracking runs after the notification is posted; a failure here is only logged.
		try {
			Track.setContext(Application.getContext());
			Track track = Track.get();
			Track.trackCounter("local", "sent", trackDay, "hint", "1", "", "", "0", "");
			track.save();
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.i("guessup_emoji", "Tracking failed for local notif send");
		}
	}
}
