/*
 * Drives a player's path through the puzzle, home, letter-reset, settings and bonus screens under
 * Robolectric, and checks the coins, slots, tiles and started screens that follow. Fresh.start()
 * runs before every test. Most tests then open MainActivity through openPuzzle(), which also fills
 * the game field that spell() and the assertions read, so game must be set before spell() is
 * called. Taps go through performClick, and the main looper is idled so that posted work lands
 * before the assertions. Two tests add Fresh.withServer() and poll with Fresh.waitFor until
 * replies from GameServerStandIn arrive.
 */
package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import in.mellavo.guessup_emoji.server.GameServerStandIn;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game's jobs on the puzzle and home screens, as a player reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    /**
     * Set by openPuzzle or right after a test builds its screen; spell() walks its tiles, so using
     * it before then fails.
     */
    private Game game;

    @Before
    public void newPlayer() throws Exception {
        Fresh.start();
    }

    /**
     * Game.get() is read only after setup() has created and resumed the screen.
     */
    private MainActivity openPuzzle() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        game = Game.get();
        return main;
    }

    /**
     * Resolves the view id from its resource name at run time, so tests can name slots such as
     * slot_0 as plain strings.
     */
    private static String text(MainActivity main, String idName) {
        return ((TextView) main.findViewById(main.getResources().getIdentifier(idName, "id", main.getPackageName())))
                .getText().toString();
    }

    /** Taps the tiles of the answer in order, as a player would. */
    private void spell(MainActivity main, String word) {
        // For each letter, only the first visible tile showing it (case ignored) is tapped, and
        // break stops the scan there. A letter with no visible tile is skipped silently, so a
        // wrong spelling only shows up in the later assertions.
        for (char letter : word.toCharArray()) {
            for (int t = 0; t < game.getTiles().length(); t++) {
                View tile = main.getTileView(t);
                if (tile.getVisibility() == View.VISIBLE && ((TextView) tile).getText().toString().equalsIgnoreCase("" + letter)) {
                    tile.performClick();
                    break;
                }
            }
        }
        // Runs the work the taps posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWordIsPlayedFromHomeThroughTheLevelUpToTheNextWord() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_play).performClick();
        Intent puzzle = shadowOf(home).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, puzzle).setup().get();
        game = Game.get();
        assertEquals("sunflower", game.nextW.word);

        // "sunflowre" swaps the last two letters, so all nine slots are filled and the answer is
        // wrong.
        spell(main, "sunflowre");
        assertEquals("Not quite! Tap a letter in the answer to take it back.", text(main, "answer_status"));
        // Slots 7 and 8 hold the wrong "r" and "e"; tapping them takes both back, and spelling
        // "er" then completes SUNFLOWER.
        main.findViewById(R.id.slot_7).performClick();
        main.findViewById(R.id.slot_8).performClick();
        spell(main, "er");
        assertEquals("PUZZLE SOLVED!", text(main, "level_up_heading"));
        assertEquals("SUNFLOWER", text(main, "solved_word"));

        main.findViewById(R.id.continue_to_next).performClick();
        // Three seconds of looper time let the timed move to the next word finish before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Two more than the 50 coins the hint and reset tests start from.
        assertEquals(52, game.getCash());
        assertEquals("52", text(main, "cash"));
        assertNotEquals("sunflower", game.nextW.word);
        // The slot count follows the next word with its spaces removed.
        assertEquals(game.nextW.wordWithoutSpace.length(), game.getSlots().length);
        assertTrue(main.getTileView(0).isShown());
    }

    @Test
    public void grantsWonOnTheWheelChangeThePuzzle() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        game = Game.get();
        // Both grants are applied while the screen is paused; the checks after resume show what
        // the resumed screen displays.
        controller.pause();
        SpinWheelOptions.performSpinAction(SpinWheelOptions.EXPOSE_TWO_LETTER);
        game.setRemoveLetterGrant(1);
        controller.resume();
        // Exposing two letters fills the first two slots, S and U, and leaves the third empty.
        assertEquals("S", text(main, "slot_0"));
        assertEquals("U", text(main, "slot_1"));
        assertEquals("", text(main, "slot_2"));
        // With the remove-letter grant, every tile still visible must hold a letter of the answer.
        for (int t = 0; t < game.getTiles().length(); t++) {
            if (main.getTileView(t).getVisibility() == View.VISIBLE) {
                assertTrue("sunflower".indexOf(game.getTiles().charAt(t)) >= 0);
            }
        }

        controller.pause();
        SpinWheelOptions.performSpinAction(SpinWheelOptions.SOLVE_PUZZLE);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SUNFLOWER", text(main, "solved_word"));
        // Solving through the wheel grant uses that grant up and leaves the streak at 0.
        assertEquals(0, game.getSolvePuzzleGrant());
        assertEquals(0, game.getStreak());
    }

    @Test
    public void aServerGrantShowsOnTheOpenPuzzle() throws Exception {
        Fresh.withServer();
        final User user = User.get();
        // The player must be registered first, because queueGrant is keyed by the refId the server
        // assigned.
        Fresh.waitFor(() -> !user.getRefId().isEmpty());
        MainActivity main = openPuzzle();
        GameServerStandIn.queueGrant(user.getRefId(), TimeSensitive.TWO_LETTERS);
        // Recording a counter and syncing it makes a server request, and the grant queued above
        // comes back in that reply.
        Track.trackCounter("test", "grant", "", "", "", "", "", "0", "");
        Track.get().syncTracking();
        // Polls until the grant's second letter shows on the open puzzle.
        Fresh.waitFor(() -> text(main, "slot_1").equals("U"));
        assertEquals("S", text(main, "slot_0"));
    }

    @Test
    public void theRateUsDialogShowsOnTheSecondDayInARowWhenTheServerAsksAndAnIncentivizedRatePaysOnce() throws Exception {
        Fresh.withServer();
        game = Game.get();
        final Runtime runtime = Runtime.get();
        runtime.syncToServer();
        Fresh.waitFor(() -> runtime.getRateUs() == 1);
        game.state.put("wordsGuessed", 1).put("consecutiveLogins", 1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        MainActivity main = null;
        // Each pass sets lastLogin to yesterday's day of year, so updateDailyInfo adds one day:
        // consecutive logins go 1 to 2 on the first pass and 2 to 3 on the second.
        for (int day = 2; day <= 3; day++) {
            game.state.put("lastLogin", yesterday.get(Calendar.DAY_OF_YEAR));
            game.updateDailyInfo();
            assertEquals(day, game.getConsecutiveLogins());
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // closed on the second day; rated, with the reward, on the third
            main.findViewById(day == 2 ? R.id.close_rate : R.id.rate_and_win).performClick();
            // Marks the last ask as yesterday so that the next pass can ask again.
            game.state.put("lastRateAsk", yesterday.get(Calendar.DAY_OF_YEAR));
        }
        // The paid tap on the third day opens an ACTION_VIEW intent for the rating page.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(70, game.getCash());
        // A second incentivized rating adds nothing, so the cash stays at 70.
        game.rateOnGPlay(true);
        assertEquals(70, game.getCash());
    }

    @Test
    public void newLettersAreFreeFirstThenPaidThenOfferedForInvites() throws Exception {
        openPuzzle();
        ResetLettersActivity reset = Robolectric.buildActivity(ResetLettersActivity.class).setup().get();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.free_resets_wrapper).getVisibility());
        // Both free resets are used up without costing coins.
        reset.useFreeResets(null);
        reset.useFreeResets(null);
        assertEquals(0, game.getNumFreeResets());
        assertEquals(50, game.getCash());

        // A freshly opened reset screen now offers the paid reset instead of the free one.
        reset = Robolectric.buildActivity(ResetLettersActivity.class).setup().get();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.reset_letters_wrapper).getVisibility());
        String before = game.getTiles();
        reset.resetLetters(null);
        assertEquals(50 - Game.RESET_COST, game.getCash());
        assertEquals(before.length(), game.getTiles().length());

        // Adds the difference so that cash is exactly 5; the reset is then not paid, and the
        // invite offer of type 2 opens instead.
        game.addCash(5 - game.getCash(), "", "", "");
        reset = Robolectric.buildActivity(ResetLettersActivity.class).setup().get();
        reset.resetLetters(null);
        assertEquals(5, game.getCash());
        Intent offer = shadowOf(reset).getNextStartedActivity();
        assertEquals(RewardMulActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(2, offer.getIntExtra("type", 0));
    }

    @Test
    public void aHintWithoutCoinsAsksFriendsForHints() throws Exception {
        MainActivity main = openPuzzle();
        main.findViewById(R.id.hint_letter).performClick();
        assertEquals(50 - Game.HINT_LETTER_COST, game.getCash());
        assertEquals("S", text(main, "slot_0"));
        // Adding minus the balance leaves 0 coins, so the solve hint cannot be paid and the
        // friends offer of type 3 opens.
        game.addCash(-game.getCash(), "", "", "");
        main.findViewById(R.id.hint_solve).performClick();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(RewardMulActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(3, ask.getIntExtra("type", 0));
    }

    @Test
    public void settingsSwitchSoundAndLanguage() throws Exception {
        openPuzzle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.sound_control).performClick();
        assertFalse(game.getSoundsEnabled());
        View french = null;
        // Language buttons are found among the touchables by their content description; if several
        // match, the last one wins.
        for (View view : settings.findViewById(android.R.id.content).getTouchables()) {
            if ("fr".contentEquals(String.valueOf(view.getContentDescription()))) {
                french = view;
            }
        }
        french.performClick();
        assertEquals("fr", game.getLocale());
        // Switching the locale also switches the word that comes next.
        assertEquals("tournesol", game.nextW.word);
    }

    @Test
    public void theSpinnerBetsWhenItsExperimentSaysSo() throws Exception {
        ExperimentManager.setContext(org.robolectric.RuntimeEnvironment.getApplication());
        // The variant goes straight into experimentsMap, so no server sync is needed; setContext
        // must run before get().
        ExperimentManager.get().experimentsMap.put("spinner_bet", new Experiment(new JSONObject(
                "{\"expName\":\"spinner_bet\",\"version\":\"1\",\"chosenVariant\":\"bet_on\"}")));
        BonusActivity bonus = Robolectric.buildActivity(BonusActivity.class).setup().get();
        assertEquals(View.VISIBLE, bonus.findViewById(R.id.spinner_max_bet).getVisibility());
        assertEquals(View.INVISIBLE, bonus.findViewById(R.id.actionButton).getVisibility());
    }
}
