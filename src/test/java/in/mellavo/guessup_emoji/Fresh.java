package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.facebook.Session;

import in.mellavo.guessup_emoji.server.GameServerStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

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

    /** A new player, with the game server stand-in on loopback and the game's contexts set. */
    static Application withServer() throws Exception {
        start();
        System.setProperty("guessup.server", "127.0.0.1:" + GameServerStandIn.start(0));
        Application app = RuntimeEnvironment.getApplication();
        Game.setContext(app);
        User.setContext(app);
        Track.setContext(app);
        Runtime.setContext(app);
        return app;
    }

    /** Runs the main looper (its clock too) until done, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }
}
