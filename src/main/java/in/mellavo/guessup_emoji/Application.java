/*
 * On creation it stores the application context in a static field and registers lifecycle
 * callbacks, so each activity that resumes becomes Game's activity. Trackers are built on first
 * request and then reused from the map. getContext returns null until onCreate has run.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The game's Application: keeps one analytics tracker per TrackerName, hands out the
 * application context to classes that have no activity, and points the game's popups and
 * screens at the screen in front.
 */
public class Application extends android.app.Application {

    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }

    private static Context context;
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept static so classes without an activity can reach a context through getContext.
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Game.setActivity also sets Game's context, so after any resume Game.get() no
                // longer throws for a missing context. The other callbacks are empty and exist
                // only because the interface requires them.
                Game.setActivity(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Synchronized so two threads asking for the same TrackerName at once cannot both create a
     * tracker. The tracker is created with the enum constant's name, such as APP_TRACKER, as its
     * argument.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return trackers.get(trackerId);
    }
}
