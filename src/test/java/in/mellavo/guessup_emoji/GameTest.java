/*
 * Runs Game's rules under Robolectric, each test starting from statics cleared by Fresh.start,
 * with Game's context set to the test application and a first word dealt by initNextWord. The
 * tests drive Game's public calls (solving, spinning, logging in, placing tiles) and check the
 * counters and the JSON state they leave. The last test clears the statics again and reloads Game,
 * so that what it checks must come from the saved file.
 */
package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Game's rules: turns, buckets, spins, logins and its saved state. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private Context context;
    private Game game;

    /**
     * Fresh.start must come before setContext and get, since it nulls Game's static fields;
     * otherwise get could hand back the previous test's instance.
     */
    @Before
    public void newPlayer() throws Exception {
        Fresh.start();
        context = RuntimeEnvironment.getApplication();
        Game.setContext(context);
        game = Game.get();
        game.initNextWord();
    }

    /**
     * One turn is a solve and then a completion; cash, level, streak and bucket are counted in
     * these turns.
     */
    private void solveAndComplete() {
        game.solveWord();
        game.completeTurn();
    }

    @Test
    public void everyFifthWordLevelsUpAndPaysDouble() {
        int[] cash = new int[5];
        for (int i = 0; i < 5; i++) {
            solveAndComplete();
            cash[i] = game.getCash();
        }
        // A new player has 50, as the restart test shows (57 after adding 7), so each of the first
        // four turns adds 2 and the fifth adds 4 (58 to 62), with the level then at 2.
        assertEquals("[52, 54, 56, 58, 62]", Arrays.toString(cash));
        assertEquals(2, game.getLevel());
        assertEquals(5, game.getStreak());
    }

    @Test
    public void aBucketDoneMovesOnToTheNextWithNoRepeats() {
        // Two turns stay in bucket 0 and the third moves to bucket 1, after which the state's
        // shown list is empty.
        String first = game.nextW.word;
        solveAndComplete();
        String second = game.nextW.word;
        solveAndComplete();
        assertEquals(0, game.getBucket());
        assertFalse(game.nextW.word.equals(first) || game.nextW.word.equals(second));
        solveAndComplete();
        assertEquals(1, game.getBucket());
        assertEquals(0, game.state.optJSONArray("shown").length());
    }

    @Test
    public void freeSpinsTopUpToFiveByTheRuntimeInterval() throws Exception {
        game.useSpin();
        game.useSpin();
        game.useSpin();
        // Five spins less three used leaves 2, and a grant check straight away adds none.
        game.checkAndGrantSpins();
        assertEquals(2, game.getNumSpinsLeft());
        // the default interval is 1440 minutes: a day and a half makes one spin, four days fill up
        game.state.put("lastSpinAwarded", Util.getCurrentTimestamp() - 36 * 3600);
        game.checkAndGrantSpins();
        assertEquals(3, game.getNumSpinsLeft());
        // Four days is 5760 minutes, four 1440-minute intervals, which would take 3 to 7, but the
        // count stops at 5.
        game.state.put("lastSpinAwarded", Util.getCurrentTimestamp() - 4 * 86400);
        game.checkAndGrantSpins();
        assertEquals(5, game.getNumSpinsLeft());
    }

    @Test
    public void loginsOnConsecutiveDaysMakeARun() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        // lastLogin holds a day-of-year number, so yesterday's number with a run of 3 makes today
        // the fourth day in a row.
        game.state.put("lastLogin", day.get(Calendar.DAY_OF_YEAR)).put("consecutiveLogins", 3);
        game.updateDailyInfo();
        assertEquals(4, game.getConsecutiveLogins());
        // A second call on the same day leaves the run as it is.
        game.updateDailyInfo();
        assertEquals(4, game.getConsecutiveLogins());
        // The calendar goes back one more day, so the last login is two days ago: the run restarts
        // at 1 and lastLogin becomes today.
        day.add(Calendar.DAY_OF_YEAR, -1);
        game.state.put("lastLogin", day.get(Calendar.DAY_OF_YEAR));
        game.updateDailyInfo();
        assertEquals(1, game.getConsecutiveLogins());
        assertEquals(Util.getDayOfYear(), game.getLastLogin());
    }

    @Test
    public void thePuzzleAndStateSurviveARestartAndABadFileIsTold() throws Exception {
        // With an expose-letter grant of 1, slot 0 is locked, as checked after the reload; the
        // tile placed is the word's second letter.
        game.setExposeLetterGrant(1);
        game.placeTile(game.getTiles().indexOf(game.nextW.wordWithoutSpace.charAt(1)));
        game.addCash(7, "", "", "");
        String tiles = game.getTiles();
        String chosen = game.getChosenWord();

        // Clearing the statics drops the Game in memory, so the next get has to read the state
        // back from the app's files.
        Fresh.start();
        Game.setContext(context);
        Game loaded = Game.get();
        loaded.initNextWord();
        assertEquals(57, loaded.getCash());
        assertEquals(tiles, loaded.getTiles());
        assertEquals(chosen, loaded.getChosenWord());
        assertTrue(loaded.isSlotLocked(0));
        assertFalse(loaded.gameLoadException);

        // After game.json is overwritten with text that is not JSON, loading it sets
        // gameLoadException.
        FileOutputStream out = context.openFileOutput("game.json", Context.MODE_PRIVATE);
        out.write("{not json".getBytes());
        out.close();
        Fresh.start();
        Game.setContext(context);
        assertTrue(Game.get().gameLoadException);
    }
}
