package in.mellavo.guessup_emoji;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * The game's notification alarms: sets them, and hands each one's type to CustomNotification
 * when it goes off. Type 4 is the spinner reminder the spin wheel sets; the others repeat daily.
 */
public class AlarmReceiver extends BroadcastReceiver {
    // Type and hour of each daily alarm, an hour its canSend check accepts: the lapser in the
    // morning, social at midday (11-12) and in the evening (19-22), sender and play-with-friends
    // in the evening (only one of them applies to a player).
    private static final int[][] DAILY = {{5, 10}, {7, 11}, {8, 19}, {9, 20}, {11, 20}};

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra("type", 0);
        try {
            CustomNotification.setContext(context.getApplicationContext());
            CustomNotification notification = CustomNotification.get();
            if (type == 4) {
                // the spins that came due while the game was closed
                Game.get().checkAndGrantSpins();
                notification.handleAlarmAfter(type);
            } else {
                notification.handleNotif(type, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets the alarm of the type for the time (ms), once or daily; it replaces that type's last one. */
    static void setAlarm(Context context, int type, long atMillis, boolean daily) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra("type", type);
        PendingIntent operation = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (daily) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atMillis, AlarmManager.INTERVAL_DAY, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, atMillis, operation);
        }
    }

    /** Sets each daily alarm from the next time its hour comes round. */
    static void setDailyAlarms(Context context) {
        for (int[] alarm : DAILY) {
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, alarm[1]);
            at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
            if (at.before(Calendar.getInstance())) {
                at.add(Calendar.DAY_OF_YEAR, 1);
            }
            setAlarm(context, alarm[0], at.getTimeInMillis(), true);
        }
    }
}
