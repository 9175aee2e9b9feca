/*
 * Robolectric tests of the store, spin packs, rewarded videos, the offer wall and interstitials.
 * Each test clicks a real screen, then advances the main looper by simulated seconds so delayed
 * billing and ad callbacks run, and reads Game cash and spins, text views and the latest dialog.
 * Before each test the game state is reset and Game and ExperimentManager are bound to the
 * application. The experiment helper forces a variant into the experiments map before the screen
 * is built. Whether a purchase succeeds follows the static IabHelper.paid flag, which is cleared
 * after each test.
 */
package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store, bought packs, rewarded videos, the offer wall and interstitials. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Game game;

    @Before
    public void newPlayer() throws Exception {
        Fresh.start();
        Context context = RuntimeEnvironment.getApplication();
        Game.setContext(context);
        game = Game.get();
        ExperimentManager.setContext(context);
    }

    @After
    public void unpaid() {
        // Cleared so a paid flag set by one test cannot make the next test's purchase succeed.
        IabHelper.paid = false;
    }

    private static void experiment(String name, String variant) throws Exception {
        // The JSON is built by concatenation, so name and variant must contain no quotes.
        ExperimentManager.get().experimentsMap.put(name, new Experiment(new JSONObject(
                "{\"expName\":\"" + name + "\",\"version\":\"1\",\"chosenVariant\":\"" + variant + "\"}")));
    }

    private static void idle(int seconds) {
        // Advances the looper clock and runs every task due within that span, so callbacks delayed
        // up to that many seconds fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String popup() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string instead of failing when no dialog was shown.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String text(Activity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    @Test
    public void aCoinPackAddsItsCoinsOnlyWhenPaid() {
        InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        store.findViewById(R.id.buy_option_1).performClick();
        idle(3);
        // Unpaid, cash stays at its starting 50; paid, option 1 adds 200, giving 250.
        assertEquals(50, game.getCash());
        assertTrue(popup().startsWith("Purchase not completed"));

        IabHelper.paid = true;
        store.findViewById(R.id.buy_option_1).performClick();
        idle(3);
        assertEquals(250, game.getCash());
    }

    @Test
    public void theCoinAndSpinCapsRefuseAPack() {
        IabHelper.paid = true;
        // Adding the difference sets cash to exactly 29000, at which the pack is refused.
        game.addCash(29000 - game.getCash(), "", "", "");
        InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        store.findViewById(R.id.buy_option_3).performClick();
        idle(3);
        assertEquals(29000, game.getCash());
        assertEquals(store.getString(R.string.cash_limit_reached), popup());

        // Sets spins to exactly 260.
        game.addSpin(260 - game.getNumSpinsLeft());
        BuySpinsActivity spins = Robolectric.buildActivity(BuySpinsActivity.class).setup().get();
        View fifty = null;
        // Picks the touchable whose content description is "50"; if several match, the last one
        // wins.
        for (View view : spins.findViewById(android.R.id.content).getTouchables()) {
            if ("50".contentEquals(String.valueOf(view.getContentDescription()))) {
                fifty = view;
            }
        }
        // From 260 the pack would reach 310 and is refused; from 250 it reaches 300 and is
        // granted.
        fifty.performClick();
        idle(3);
        assertEquals(260, game.getNumSpinsLeft());
        assertEquals(spins.getString(R.string.spins_limit_reached), popup());
        game.addSpin(-10);
        fifty.performClick();
        idle(3);
        assertEquals(300, game.getNumSpinsLeft());
    }

    @Test
    public void theWhatsappImpulseOffersPremiumWhoseCoinsArePaid() throws Exception {
        experiment("whatsapp_premium", "premium_2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With zero cash, tapping solve opens the offer screen checked below.
        game.addCash(-game.getCash(), "", "", "");
        main.findViewById(R.id.hint_solve).performClick();
        Intent offer = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumWhatsappActivity.class.getName(), offer.getComponent().getClassName());

        IabHelper.paid = true;
        PremiumWhatsappActivity premium = Robolectric.buildActivity(PremiumWhatsappActivity.class, offer).setup().get();
        premium.findViewById(R.id.upgrade_button).performClick();
        idle(3);
        // From zero, the paid upgrade adds 300.
        assertEquals(300, game.getCash());
    }

    @Test
    public void aVideoPaysOncePerTwelveHours() {
        FreeCoinsActivity coins = Robolectric.buildActivity(FreeCoinsActivity.class).setup().get();
        coins.findViewById(R.id.watch_a_video3).performClick();
        idle(3);
        // The first video pays 10, from 50 to 60; the second is refused with the wait popup.
        assertEquals(60, game.getCash());
        coins.findViewById(R.id.watch_a_video3).performClick();
        idle(3);
        assertEquals(60, game.getCash());
        assertTrue(popup().startsWith("Your next video will be ready in"));

        // Removing the stamp makes the next video count as the first again.
        game.state.remove("lastWatchEarn");
        coins.findViewById(R.id.watch_a_video3).performClick();
        idle(3);
        assertEquals(70, game.getCash());
    }

    @Test
    public void theNextSpinsCountdownEndsAtOnceWhenLongDueAndStopsWithItsScreen() throws Exception {
        Runtime.setContext(RuntimeEnvironment.getApplication());
        // The interval is multiplied by 60 to match timestamps, which are in seconds.
        long interval = Runtime.get().getSpinWheelProb().getSpinWheelInterval() * 60L;
        // An award far past the interval shows "available" right away.
        game.state.put("lastSpinAwarded", Util.getCurrentTimestamp() - interval - 3000000);
        BuySpinsActivity due = Robolectric.buildActivity(BuySpinsActivity.class).setup().get();
        idle(1);
        assertEquals("available", text(due, R.id.spinHours));

        // This award falls due 10 seconds from now, so its countdown is still running.
        game.state.put("lastSpinAwarded", Util.getCurrentTimestamp() - interval + 10);
        ActivityController<BuySpinsActivity> counting = Robolectric.buildActivity(BuySpinsActivity.class).setup();
        idle(1);
        String shown = text(counting.get(), R.id.spinHours);
        counting.pause().stop().destroy();
        idle(3);
        // After the screen is destroyed, three more seconds pass with the text unchanged, so its
        // countdown no longer updates it.
        assertEquals(shown, text(counting.get(), R.id.spinHours));
    }

    @Test
    public void offerWallCoinsAreCollectedOnce() {
        ActivityController<FreeCoinsActivity> controller = Robolectric.buildActivity(FreeCoinsActivity.class).setup();
        controller.get().showOfferWall(null);
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        // Taking the first offer-wall item pays on the next resume: 50 to 100.
        shadowOf(wall).clickOnItem(0);
        controller.pause().resume();
        assertEquals(100, game.getCash());
        // A second resume finds nothing new to collect.
        controller.pause().resume();
        assertEquals(100, game.getCash());
    }

    @Test
    public void anInterstitialFollowsATurnOnlyPastTheVariantsGap() throws Exception {
        experiment("admob_fullscreen", "fullscreen_option_2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Extra cash is added so the solve hint can be paid for every turn.
        game.addCash(1000, "", "", "");
        long now = Util.getCurrentTimestamp();
        // At 100 seconds since the last ad, none is shown and the stamp stays; at 200 one is shown
        // and stamped now or later, so this variant's gap is over 100 and at most 200 seconds.
        game.state.put("lastInterstitialAd", now - 100);
        playTurn(main);
        assertEquals(now - 100, game.getLastInterstitialAd());
        game.state.put("lastInterstitialAd", now - 200);
        playTurn(main);
        assertTrue(game.getLastInterstitialAd() >= now);
    }

    private static void playTurn(MainActivity main) {
        // A turn solves by hint, waits a second, continues, then waits for the ad.
        main.findViewById(R.id.hint_solve).performClick();
        idle(1);
        main.findViewById(R.id.continue_to_next).performClick();
        idle(3);
    }

    @Test
    public void flexiPricingChangesPricesOnlyInEgypt() throws Exception {
        experiment("flexi_pricing", "flexi");
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The network country code decides whether flexi prices apply.
        shadowOf(phone).setNetworkCountryIso("us");
        InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        assertEquals("$0.99", text(store, R.id.buy_option_1));
        assertEquals("USD", store.currency);

        shadowOf(phone).setNetworkCountryIso("eg");
        store = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        assertEquals("EGP 7", text(store, R.id.buy_option_1));
        assertEquals("EGP 90", text(store, R.id.buy_option_5));
        assertEquals("EGP", store.currency);
        // The price table is keyed by coin amount; the 200-coin pack costs 7 here, compared with
        // zero tolerance.
        assertEquals(7.0, InAppBillingActivity.PRICE_INFO.get(200), 0);
    }

    @Test
    public void theBigPackVariantDropsThe500PackForTheBiggest() throws Exception {
        experiment("pricing_bigpack", "pricing_bigpack_on");
        InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        int[] amounts = {R.id.buy_1_coins, R.id.buy_2_coins, R.id.buy_3_coins, R.id.buy_4_coins, R.id.buy_5_coins};
        StringBuilder shown = new StringBuilder();
        // Reads the coin amount shown on each of the five packs, in order.
        for (int id : amounts) {
            shown.append(text(store, id)).append(' ');
        }
        assertEquals("200 1600 4100 10000 25000 ", shown.toString());
        assertEquals("$49.99", text(store, R.id.buy_option_5));
        // Each buy option's content description holds its coin amount.
        assertEquals("1600", store.findViewById(R.id.buy_option_2).getContentDescription());
        assertTrue(store.findViewById(R.id.buy_2_no_ads).isShown());
    }

    @Test
    public void closingTheStoreWaitsForAPaidPurchaseToBeGranted() {
        IabHelper.paid = true;
        InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        store.findViewById(R.id.buy_option_2).performClick();
        // idle without a duration runs only tasks already due, so the purchase is still being
        // granted when back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        store.onBackPressed();
        // Back is refused while the grant is pending, and the updating popup shows instead.
        assertFalse(store.isFinishing());
        assertEquals(store.getString(R.string.updating_cash), popup());
        idle(3);
        assertTrue(store.isFinishing());
        // Once the grant lands, the store closes; option 2 adds 500, from 50 to 550.
        assertEquals(550, game.getCash());
    }
}
