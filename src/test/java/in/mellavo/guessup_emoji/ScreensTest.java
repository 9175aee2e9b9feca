/*
 * Opens each activity listed in SCREENS with Robolectric's full lifecycle setup and checks two
 * things. The screen must have put a layout under android.R.id.content. Every android:onClick
 * named in that layout must resolve to a public method taking a View on the activity. The onClick
 * check reads framework internals of View by reflection.
 */
package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the game opens with its layout, and each onClick its layout names exists. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * All of these open one after another inside one test, so each screen sees whatever state the
     * earlier ones left.
     */
    private static final Class<?>[] SCREENS = {BonusActivity.class, BuySpinsActivity.class,
            ExitConfirmActivity.class, FBLoginActivity.class, FBLogoutActivity.class,
            FreeCashActivity.class, FreeCoinsActivity.class, InAppBillingActivity.class,
            InviteActivity.class, InviteSuccessActivity.class, InvitoMeterActivity.class,
            LoadingActivity.class, MessageActivity.class, PremiumWhatsappActivity.class,
            ResetLettersActivity.class, RewardMulActivity.class, SettingsActivity.class,
            HomeActivity.class, MainActivity.class};

    @Before
    public void newPlayer() throws Exception {
        Fresh.start();
    }

    @Test
    public void everyScreenOpensWithItsLayoutAndHandlers() throws Exception {
        // The premium offer is opened with the variant its experiment gives.
        ExperimentManager.setContext(RuntimeEnvironment.getApplication());
        // Put directly into experimentsMap, so no server sync is needed.
        ExperimentManager.get().experimentsMap.put("whatsapp_premium", new Experiment(new org.json.JSONObject(
                "{\"expName\":\"whatsapp_premium\",\"version\":\"1\",\"chosenVariant\":\"premium_2\"}")));
        for (Class<?> screen : SCREENS) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // An empty content view means the screen never set its layout.
            assertTrue(screen.getSimpleName() + " shows its layout", content.getChildCount() > 0);
            checkClickHandlers(activity, content);
        }
    }

    /** Each view whose layout names an android:onClick method finds that method on its screen. */
    private static void checkClickHandlers(Activity activity, View view) throws Exception {
        // getListenerInfo is not public, so it is called through reflection; the click listener is
        // then read from its mOnClickListener field.
        Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
        getListenerInfo.setAccessible(true);
        Object info = getListenerInfo.invoke(view);
        Field listenerField = info.getClass().getDeclaredField("mOnClickListener");
        listenerField.setAccessible(true);
        Object listener = listenerField.get(info);
        // A listener created from an android:onClick attribute is recognized by its class name
        // suffix and keeps the method name in mMethodName.
        if (listener != null && listener.getClass().getName().endsWith("DeclaredOnClickListener")) {
            Field nameField = listener.getClass().getDeclaredField("mMethodName");
            nameField.setAccessible(true);
            String name = (String) nameField.get(listener);
            // getMethod finds only public methods and throws NoSuchMethodException when none
            // matches, so a missing handler fails the test with that exception rather than with
            // the assertion.
            assertNotNull(activity.getClass().getSimpleName() + "." + name,
                    activity.getClass().getMethod(name, View.class));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkClickHandlers(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
