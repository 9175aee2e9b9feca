package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The player's game state, one per process: set the activity or context, then get().
 */
public class Game {
    private static Game game = null;
    private static Activity activity = null;
    private static Context context = null;

    // Views of the level-up screen that show the solved word's image hints.
    public static int[] levelUpImageHints = {R.id.level_up_hint_1, R.id.level_up_hint_2,
            R.id.level_up_hint_3, R.id.level_up_hint_4};

    public boolean gameLoadException = false;
    public Words.Word nextW = null;

    private int cash = 0;
    private int level = 1;
    private int bucket = 0;
    private int lastWordId = 0;
    private int wordsGuessed = 0;
    private int streak = 0;
    private int numSpinsLeft = 0;
    private long lastSpinAwarded = 0;
    private int numFreeResets = 0;
    private int solvePuzzleGrant = 0;
    private int lastLogin = 0;
    private int consecutiveLogins = 0;
    private String locale = "en";
    private boolean soundsEnabled = true;

    private Game() {
    }

    public static void setActivity(Activity act) {
        activity = act;
        context = act;
    }

    public static void setContext(Context con) {
        context = con;
    }

    public static Game get() throws Exception {
        if (context == null) {
            throw new Exception("Game context needs to be set before getting game object.");
        }
        if (game == null) {
            game = new Game();
        }
        return game;
    }

    public void save() {
    }

    public void reset() {
    }

    public int getCash() {
        return cash;
    }

    public void addCash(int amount, String source, String detail, String extra) {
        cash += amount;
    }

    public int getLevel() {
        return level;
    }

    public int getBucket() {
        return bucket;
    }

    public int getLastWordId() {
        return lastWordId;
    }

    public int getWordsGuessed() {
        return wordsGuessed;
    }

    public int getStreak() {
        return streak;
    }

    public Words.Word getNextW() {
        return nextW;
    }

    public void initNextWord() {
    }

    /** How many letters of the answer the player has placed. */
    public int getChosenSoFar() {
        return 0;
    }

    public void completeTurn() {
    }

    public void updateLevelProgress(View view) {
    }

    public String[] getImageHintNamesArray() {
        return new String[0];
    }

    public int getNumImageHints() {
        return 0;
    }

    public View getFtueChoice() {
        return null;
    }

    public void refetchBuckets() {
    }

    public void setExposeLetterGrant(int letters) {
    }

    public void setRemoveLetterGrant(int count) {
    }

    public void setSolvePuzzleGrant(int count) {
        solvePuzzleGrant = count;
    }

    public int getSolvePuzzleGrant() {
        return solvePuzzleGrant;
    }

    public void setFreeLetterGrant(int letters) {
    }

    public String getFreeLetter() {
        return "";
    }

    public int getNumFreeResets() {
        return numFreeResets;
    }

    public void resetLetters(String source) {
    }

    public int getNumSpinsLeft() {
        return numSpinsLeft;
    }

    public void useSpin() {
    }

    public void addSpin(int count) {
        numSpinsLeft += count;
    }

    public long getLastSpinAwarded() {
        return lastSpinAwarded;
    }

    public void checkAndGrantSpins() {
    }

    public void setupAlarmAfter(int hours, int minutes) {
    }

    public void playCoinSound() {
    }

    public void playCorrectSound() {
    }

    public void playLevelUpSound() {
    }

    public void playSpinSound() {
    }

    /** Turns the sounds on or off and says which they are now. */
    public boolean toggleSound() {
        soundsEnabled = !soundsEnabled;
        return soundsEnabled;
    }

    public boolean getSoundsEnabled() {
        return soundsEnabled;
    }

    public String getLocale() {
        return locale;
    }

    public void switchLocale(String loc) {
        locale = loc;
    }

    public void updateDailyInfo() {
    }

    public int getLastLogin() {
        return lastLogin;
    }

    public int getConsecutiveLogins() {
        return consecutiveLogins;
    }

    public void rateOnGPlay(boolean incentivized) {
    }

    public int getRefCount() {
        return 0;
    }

    public String getReferrer() {
        return "";
    }

    public void confirmRefCode(String source) {
    }

    public void closeMessagePopup() {
    }

    public void showFbConnect(int source) {
    }

    public long getLastAskCoinsRequest() {
        return 0;
    }

    public long getLastSendCoinsRequest() {
        return 0;
    }

    public long getLastAskHintsRequest() {
        return 0;
    }

    public long getLastAskSpinsRequest() {
        return 0;
    }

    public long getLastFbRequest() {
        return 0;
    }

    public void setLastFbRequest() {
    }

    public boolean checkAndGrantCash() {
        return false;
    }

    public boolean hasCollectedFbLikeCash() {
        return false;
    }

    public boolean hasCollectedFbShareCash() {
        return false;
    }

    public boolean hasCollectedGLikeCash() {
        return false;
    }

    public boolean hasCollectedGShareCash() {
        return false;
    }

    public boolean hasCollectedTwtrShareCash() {
        return false;
    }

    public void setFbLikeClicked() {
    }

    public void setFbShareClicked() {
    }

    public void setGLikeClicked() {
    }

    public void setGShareClicked() {
    }

    public void setTwtrShareClicked() {
    }

    public void grantGLoginCash() {
    }

    public boolean showShareNotif() {
        return false;
    }

    public void setShareNotif() {
    }

    public boolean showFreeCoinNotif() {
        return false;
    }

    public void setFreeCoinNotif() {
    }

    public int getFreeCoinNotifCount() {
        return 0;
    }

    public void publishSpinnerCogs(String reward) {
    }

    public void grantWatchEarn() {
    }

    public boolean isEligibleWatchEarn() {
        return false;
    }

    public long getLastWatchEarn() {
        return 0;
    }

    public void showOfferWall() {
    }

    public void grantOfferWallCoins() {
    }

    public long getLastInterstitialAd() {
        return 0;
    }

    public void setLastInterstitialAd() {
    }

    public RemoteViews drawImageNotification(int reveal) {
        return null;
    }

    public long getLastDailyNotif() {
        return 0;
    }

    public long getLastImageNotif() {
        return 0;
    }

    public void setLastImageNotif() {
    }

    public long getLastFbConnectNotif() {
        return 0;
    }

    public void setLastFbConnectNotif() {
    }
}
