package in.mellavo.guessup_emoji;

import android.content.Context;

import com.facebook.Session;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static fields from one test to the next: this drops the game's singletons
 * (and the contexts they hold) and the Facebook session, so that each test starts as a new
 * player on a new device.
 */
final class Fresh {
    private static final Class<?>[] SINGLETONS = {Game.class, User.class, Track.class, Friends.class,
            Runtime.class, ExperimentManager.class, LeaderBoard.class, FbRequest.class, Achievements.class,
            CustomNotification.class, TimeSensitive.class, SpinWheelOptions.class, AdmobInterstitial.class,
            CommonBilling.class, FacebookUtil.class};

    static void start() throws Exception {
        Session.setActiveSession(null);
        for (Class<?> singleton : SINGLETONS) {
            for (Field field : singleton.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && (type.getName().startsWith("in.mellavo.") || Context.class.isAssignableFrom(type))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
