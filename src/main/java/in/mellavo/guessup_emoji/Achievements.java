/*
 * Keeps an unlocked flag for each Play Games achievement id, saves the flags to a private JSON
 * file, and sends each unlock to the Games API at most once. setContext must be called before get.
 * The first get builds the single instance and loads the file. unlock is the only path that turns
 * a flag on, and checkAndGrantExisting works out which ids to unlock from the Game's level, share
 * flags and streak. Nothing in this class calls save, so callers decide when changed flags reach
 * the file.
 */
package in.mellavo.guessup_emoji;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class Achievements {
    /**
     * Each id is an opaque Play Games achievement identifier, passed unchanged to
     * Games.Achievements.unlock and also used as a key in achStatus.
     */
    public static final String SOCIAL_BUTTERFLY = "CgkI27fJpuoEEAIQAQ";
    public static final String FAST_FIVE = "CgkI27fJpuoEEAIQAg";
    public static final String PERFECT_TEN = "CgkI27fJpuoEEAIQAw";
    public static final String NEWBIE = "CgkI27fJpuoEEAIQBA";
    public static final String CLUED_IN = "CgkI27fJpuoEEAIQBQ";
    public static final String SHARED_FACEBOOK = "CgkI27fJpuoEEAIQBg";
    public static final String SHARED_TWITTER = "CgkI27fJpuoEEAIQBw";
    public static final String GUESSUP_GURU = "CgkI27fJpuoEEAIQCA";
    public static final String BIG_SPENDER = "CgkI27fJpuoEEAIQCQ";
    public static final String ELITE_CLUB = "CgkI27fJpuoEEAIQCg";
    public static final String GREAT_GUESSER = "CgkI27fJpuoEEAIQCw";
    public static final String SUPER_SOLVER = "CgkI27fJpuoEEAIQDA";
    public static final String MEGA_MIND = "CgkI27fJpuoEEAIQDQ";
    public static final String UBER_GUESSER = "CgkI27fJpuoEEAIQDg";
    public static final String GUESSUP_BOSS = "CgkI27fJpuoEEAIQDw";
    /**
     * Static and shared; get refuses to build the instance until setContext has supplied it, and
     * save and load open files through it.
     */
    private static Context context = null;
    private static Achievements achievements = null;

    /**
     * Maps each achievement id to whether its unlock has already been sent from this device; it is
     * stored under the "achStatus" key as a nested JSON string.
     */
    private HashMap<String, Boolean> achStatus = new HashMap<String, Boolean>();

    private Achievements() {
    }

    /**
     * Throws if setContext was never called. The first successful call creates and loads the
     * instance, and every later call returns that same object.
     */
    public static Achievements get() throws Exception {
        if (context == null) {
            throw new Exception("Achievements context must be initialized before asking for Achievements object.");
        }
        if (achievements == null) {
            achievements = new Achievements();
            achievements.load();
        }
        return achievements;
    }

    public static void setContext(Context context) {
        Achievements.context = context;
    }

    /**
     * Nests the map's JSON string inside an outer object and overwrites achievements.json in
     * private app storage; any failure is printed and not reported to the caller.
     */
    public void save() {
        JSONObject achObj = new JSONObject();
        try {
            achObj.put("achStatus", Util.getJsonObjectString(this.achStatus));

            FileOutputStream fOut = context.openFileOutput("achievements.json", Context.MODE_PRIVATE);
            fOut.write(achObj.toString().getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file means a first run, so all flags start as false. Any other failure is printed,
     * and all flags start as false too.
     */
    private void load() {
        try {
            FileInputStream fin = context.openFileInput("achievements.json");
            String achData = Util.getStringFromInputStream(fin);
            fin.close();
            JSONObject achObj = new JSONObject(achData);
            // Replaces the whole map, so only ids that are present in the stored file have entries
            // afterwards.
            achStatus = Util.setJsonObjectStringToHashmap(achObj.getString("achStatus"));
        } catch (FileNotFoundException e) {
            init();
        } catch (Exception e) {
            e.printStackTrace();
            init();
        }
    }


    /**
     * Sets all fifteen ids to false. reset reuses this, which clears the flags in memory only
     * until save is called.
     */
    private void init() {
        achStatus.put(SOCIAL_BUTTERFLY, false);
        achStatus.put(FAST_FIVE, false);
        achStatus.put(PERFECT_TEN, false);
        achStatus.put(NEWBIE, false);
        achStatus.put(CLUED_IN, false);
        achStatus.put(SHARED_FACEBOOK, false);
        achStatus.put(SHARED_TWITTER, false);
        achStatus.put(GUESSUP_GURU, false);
        achStatus.put(BIG_SPENDER, false);
        achStatus.put(ELITE_CLUB, false);
        achStatus.put(GREAT_GUESSER, false);
        achStatus.put(SUPER_SOLVER, false);
        achStatus.put(MEGA_MIND, false);
        achStatus.put(UBER_GUESSER, false);
        achStatus.put(GUESSUP_BOSS, false);
    }

    private boolean isAchieved(String id) {
        return achStatus.get(id);
    }

    private void markAchieved(String id) {
        achStatus.put(id, true);
    }

    /**
     * The flag is set only after the unlock call is made on a connected client. If the client is
     * null or disconnected, nothing is recorded and a later call tries again. Ids already marked
     * true skip the API call.
     */
    public void unlock(GoogleApiClient mGoogleApiClient, String id) {
        if (!isAchieved(id)) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Games.Achievements.unlock(mGoogleApiClient, id);
                markAchieved(id);
            }
        }
    }

    public void reset() {
        init();
    }

    /**
     * The nested thresholds make each tier imply the ones below it. At level 30, NEWBIE,
     * GREAT_GUESSER, SUPER_SOLVER and MEGA_MIND are unlocked, and UBER_GUESSER waits for level 50.
     * If Game.get throws, the remaining checks are skipped and the error is printed.
     */
    public void checkAndGrantExisting(GoogleApiClient mGoogleApiClient) {
        try {
            Game game = Game.get();
            int userLevel = game.getLevel();
            if (userLevel >= 1) {
                unlock(mGoogleApiClient, NEWBIE);
                if (userLevel >= 5) {
                    unlock(mGoogleApiClient, GREAT_GUESSER);
                    if (userLevel >= 10) {
                        unlock(mGoogleApiClient, SUPER_SOLVER);
                        if (userLevel >= 25) {
                            unlock(mGoogleApiClient, MEGA_MIND);
                            if (userLevel >= 50) {
                                unlock(mGoogleApiClient, UBER_GUESSER);
                                if (userLevel >= 200) {
                                    unlock(mGoogleApiClient, GUESSUP_BOSS);
                                }
                            }
                        }
                    }
                }
            }
            // The share achievements do not depend on level; each is unlocked once Game reports
            // that its share reward was collected.
            if (game.hasCollectedFbShareCash()) {
                unlock(mGoogleApiClient, SHARED_FACEBOOK);
            }
            if (game.hasCollectedTwtrShareCash()) {
                unlock(mGoogleApiClient, SHARED_TWITTER);
            }

            int streak = game.getStreak();
            // The streak tiers nest the same way: a streak of 12 unlocks FAST_FIVE and
            // PERFECT_TEN, while GUESSUP_GURU needs 15.
            if(streak >= 5){
                unlock(mGoogleApiClient, FAST_FIVE);
                if(streak >= 10){
                    unlock(mGoogleApiClient, PERFECT_TEN);
                    if(streak >= 15){
                        unlock(mGoogleApiClient, GUESSUP_GURU);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
