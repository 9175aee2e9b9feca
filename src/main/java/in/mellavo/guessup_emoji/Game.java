package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.offerwall.OfferWall;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's game state, one per process: set the activity or context, then get(). The state
 * is kept in game.json; the puzzle on screen is the current word (nextW), its letter tiles and
 * the answer slots.
 */
public class Game {
    private static final String FILE_NAME = "game.json";
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";
    static final int MAX_TOP_UP_SPINS = 5;
    private static final int MIN_TILES = 12;
    public static final int HINT_LETTER_COST = 10;
    public static final int HINT_REMOVE_COST = 15;
    public static final int HINT_SOLVE_COST = 30;
    public static final int RESET_COST = 10;
    private static final int RATE_REWARD = 20;
    // The request times (seconds) each ask screen's four-hour cooldown reads.
    static final String LAST_ASK_COINS = "lastAskCoinsRequest";
    static final String LAST_SEND_COINS = "lastSendCoinsRequest";
    static final String LAST_ASK_HINTS = "lastAskHintsRequest";
    static final String LAST_ASK_SPINS = "lastAskSpinsRequest";
    // The one-off rewards: connecting Facebook (FBLoginActivity shows 50), each like or share
    // (FreeCashActivity shows +10), signing in to Play Games.
    private static final int FB_CONNECT_CASH = 50;
    private static final int SOCIAL_CASH = 10;
    private static final int G_LOGIN_CASH = 10;
    private static final String[] SOCIAL_ROWS = {"fbLike", "fbShare", "gLike", "gShare", "twtrShare"};
    // A watched video pays WATCH_EARN_REWARD coins, once each WATCH_EARN_INTERVAL seconds (12 hours).
    private static final int WATCH_EARN_REWARD = 10;
    static final int WATCH_EARN_INTERVAL = 12 * 60 * 60;
    private static final Random random = new Random();

    private static Game game = null;
    private static Activity activity = null;
    private static Context context = null;
    private static Controller gameController = null;
    // The screen that asked for a referral code, until the result shows on it, and that popup.
    private static Activity codeAsker = null;
    static AlertDialog popup = null;

    // Views of the level-up screen that show the solved word's image hints.
    public static int[] levelUpImageHints = {R.id.level_up_hint_1, R.id.level_up_hint_2,
            R.id.level_up_hint_3, R.id.level_up_hint_4};

    public boolean gameLoadException = false;
    public Words.Word nextW = null;

    JSONObject state;
    // The current puzzle: the letters on the tiles, the tile placed in each answer slot (-1 when
    // empty), the slots a hint filled, and the tiles a hint took away.
    private String tiles = "";
    private int[] slots = new int[0];
    private boolean[] locked = new boolean[0];
    private boolean[] removed = new boolean[0];
    // The bucket whose images are being fetched, -1 when none.
    private int fetchingBucket = -1;
    private SoundPool soundPool = null;
    private final int[] sounds = new int[4];

    private Game() {
        load();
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

    private static JSONObject newState() {
        JSONObject fresh = new JSONObject();
        try {
            fresh.put("cash", 50).put("level", 1).put("numSpinsLeft", MAX_TOP_UP_SPINS)
                    .put("numFreeResets", 2).put("lastSpinAwarded", Util.getCurrentTimestamp())
                    .put("lastTurnCompleted", true).put("locale", "en").put("soundsEnabled", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fresh;
    }

    /** A missing file starts a new game; an unreadable one too, with gameLoadException set. */
    private void load() {
        state = newState();
        try {
            FileInputStream fin = context.openFileInput(FILE_NAME);
            state = new JSONObject(Util.getStringFromInputStream(fin));
            fin.close();
            JSONObject puzzle = state.optJSONObject("puzzle");
            if (puzzle != null) {
                tiles = puzzle.getString("tiles");
                slots = new int[puzzle.getJSONArray("slots").length()];
                locked = new boolean[slots.length];
                removed = new boolean[tiles.length()];
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = puzzle.getJSONArray("slots").getInt(i);
                    locked[i] = puzzle.getJSONArray("locked").getBoolean(i);
                }
                for (int t = 0; t < tiles.length(); t++) {
                    removed[t] = puzzle.getJSONArray("removed").getBoolean(t);
                }
            }
        } catch (FileNotFoundException e) {
            // a new player
        } catch (Exception e) {
            e.printStackTrace();
            gameLoadException = true;
        }
    }

    public void save() {
        try {
            JSONObject puzzle = new JSONObject().put("tiles", tiles);
            JSONArray slotsArr = new JSONArray();
            JSONArray lockedArr = new JSONArray();
            JSONArray removedArr = new JSONArray();
            for (int i = 0; i < slots.length; i++) {
                slotsArr.put(slots[i]);
                lockedArr.put(locked[i]);
            }
            for (boolean gone : removed) {
                removedArr.put(gone);
            }
            state.put("puzzle", puzzle.put("slots", slotsArr).put("locked", lockedArr).put("removed", removedArr));
            FileOutputStream fOut = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            fOut.write(state.toString().getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Starts the player over as a new player. */
    public void reset() {
        state = newState();
        nextW = null;
        tiles = "";
        slots = new int[0];
        save();
    }

    private void put(String key, Object value) {
        try {
            state.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCash() {
        return state.optInt("cash");
    }

    public void addCash(int amount, String source, String detail, String extra) {
        put("cash", getCash() + amount);
        save();
        Track.trackCounter("cash", source, detail, extra, "" + amount, "", "", "" + getCash(), "");
    }

    /** Pays for something in coins; false, with nothing paid, when the player has too few. */
    public boolean spendCash(int amount, String item) {
        if (getCash() < amount) {
            return false;
        }
        addCash(-amount, "spend", item, "");
        return true;
    }

    public int getLevel() {
        return state.optInt("level", 1);
    }

    public int getBucket() {
        return state.optInt("bucket");
    }

    public int getLastWordId() {
        return state.optInt("lastWordId");
    }

    public int getWordsGuessed() {
        return state.optInt("wordsGuessed");
    }

    /** Words solved in a row without a hint. */
    public int getStreak() {
        return state.optInt("streak");
    }

    public Words.Word getNextW() {
        return nextW;
    }

    private void loadWords() {
        if (Words.wBank == null) {
            try {
                Words.init(Util.getStringFromInputStream(context.getAssets().open("words.json")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The word on the puzzle: the one in play, or a new one once the last turn was completed. */
    public void initNextWord() {
        loadWords();
        SparseIntArray shown = new SparseIntArray();
        JSONArray shownArr = state.optJSONArray("shown");
        for (int i = 0; shownArr != null && i < shownArr.length(); i++) {
            shown.put(shownArr.optInt(i), 1);
        }
        boolean newTurn = state.optBoolean("lastTurnCompleted", true);
        nextW = new Words().getNextWord(getBucket(), shown, newTurn, getLastWordId(), getLocale());
        if (nextW.id == -1) {
            nextW = null;
            return;
        }
        put("lastWordId", nextW.id);
        put("lastTurnCompleted", false);
        if (newTurn || slots.length != nextW.wordWithoutSpace.length()) {
            put("hintUsed", false);
            locked = new boolean[nextW.wordWithoutSpace.length()];
            dealTiles();
        }
        save();
    }

    /** New tiles: the answer's letters and others, shuffled; slots that a hint filled stay filled. */
    private void dealTiles() {
        String answer = nextW.wordWithoutSpace;
        ArrayList<Character> letters = new ArrayList<Character>();
        for (char c : answer.toCharArray()) {
            letters.add(c);
        }
        while (letters.size() < MIN_TILES || letters.size() < answer.length() + 4) {
            letters.add(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        Collections.shuffle(letters, random);
        StringBuilder dealt = new StringBuilder();
        for (char c : letters) {
            dealt.append(c);
        }
        tiles = dealt.toString();
        removed = new boolean[tiles.length()];
        slots = new int[answer.length()];
        Arrays.fill(slots, -1);
        for (int i = 0; i < slots.length; i++) {
            if (locked[i]) {
                slots[i] = freeTile(answer.charAt(i));
            }
        }
    }

    /** A tile with the letter that is neither placed nor taken away, or -1. */
    private int freeTile(char letter) {
        for (int t = 0; t < tiles.length(); t++) {
            if (tiles.charAt(t) == letter && !removed[t] && slotOf(t) == -1) {
                return t;
            }
        }
        return -1;
    }

    public int slotOf(int tile) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == tile) {
                return i;
            }
        }
        return -1;
    }

    public String getTiles() {
        return tiles;
    }

    public int[] getSlots() {
        return slots;
    }

    public boolean isTileRemoved(int tile) {
        return removed[tile];
    }

    public boolean isSlotLocked(int slot) {
        return locked[slot];
    }

    /** Places the tile in the first empty slot; false when it is placed already or none is empty. */
    public boolean placeTile(int tile) {
        int empty = slotOf(-1);
        if (empty == -1 || removed[tile] || slotOf(tile) != -1) {
            return false;
        }
        slots[empty] = tile;
        save();
        return true;
    }

    /** Gives the slot's tile back to the tiles, unless a hint placed it. */
    public void clearSlot(int slot) {
        if (!locked[slot]) {
            slots[slot] = -1;
            save();
        }
    }

    /** How many letters of the answer the player has placed. */
    public int getChosenSoFar() {
        int chosen = 0;
        for (int tile : slots) {
            if (tile != -1) {
                chosen++;
            }
        }
        return chosen;
    }

    /** The letters in the answer slots, with '_' for an empty one. */
    public String getChosenWord() {
        StringBuilder word = new StringBuilder();
        for (int tile : slots) {
            word.append(tile == -1 ? '_' : tiles.charAt(tile));
        }
        return word.toString();
    }

    public boolean isAnswerRight() {
        return nextW != null && getChosenWord().equals(nextW.wordWithoutSpace);
    }

    /**
     * Records the solved word: every fifth word is a level up; a word solved without a hint adds
     * to the streak. The coins and the next word come with completeTurn.
     */
    public void solveWord() {
        int guessed = getWordsGuessed() + 1;
        put("wordsGuessed", guessed);
        if (guessed % 5 == 0) {
            put("level", getLevel() + 1);
        }
        put("streak", state.optBoolean("hintUsed") ? 0 : getStreak() + 1);
        save();
    }

    /** Pays the solved word's coins (2, and 2 more on a level up) and moves on to the next word. */
    public void completeTurn() {
        addCash(getWordsGuessed() % 5 == 0 ? 4 : 2, "turn", "" + getBucket(), "" + getLastWordId());
        JSONArray shown = state.optJSONArray("shown");
        if (shown == null) {
            shown = new JSONArray();
        }
        shown.put(getLastWordId());
        loadWords();
        try {
            int wordsInBucket = Words.wBank.getJSONArray("all").getJSONObject(getBucket()).getJSONArray("bucket").length();
            if (shown.length() >= wordsInBucket && getBucket() + 1 < Words.maxBucketValue()) {
                put("bucket", getBucket() + 1);
                shown = new JSONArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        put("shown", shown);
        put("lastTurnCompleted", true);
        initNextWord();
    }

    /** Fills the level-up screen's progress bar with the words solved towards the next level. */
    public void updateLevelProgress(View view) {
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.level_progress);
        int towardsNext = getWordsGuessed() % 5;
        progress.setProgress((towardsNext == 0 ? 5 : towardsNext) * 20);
    }

    public String[] getImageHintNamesArray() {
        String[] names = new String[getNumImageHints()];
        for (int i = 0; i < names.length; i++) {
            names[i] = nextW.images.optString(i);
        }
        return names;
    }

    public int getNumImageHints() {
        return nextW == null ? 0 : Math.min(levelUpImageHints.length, nextW.images.length());
    }

    /** The tile a new player should tap first: the one holding the answer's first letter. */
    public View getFtueChoice() {
        if (!(activity instanceof MainActivity) || nextW == null) {
            return null;
        }
        int tile = tiles.indexOf(nextW.wordWithoutSpace.charAt(0));
        return tile == -1 ? null : ((MainActivity) activity).getTileView(tile);
    }

    /** Fetches the images of the player's bucket, one fetch at a time; the puzzle shows them when it next draws. */
    public void refetchBuckets() {
        if (fetchingBucket == getBucket()) {
            return;
        }
        fetchingBucket = getBucket();
        Util.downloadBucketImages(fetchingBucket, new Runnable() {
            @Override
            public void run() {
                fetchingBucket = -1;
            }
        });
    }

    /** Whether there is a word on the puzzle, dealing one when none is. */
    private boolean hasWord() {
        if (nextW == null) {
            initNextWord();
        }
        return nextW != null;
    }

    /** Reveals the next letters of the answer in their slots; the streak ends. */
    private void revealLetters(int count) {
        if (!hasWord()) {
            return;
        }
        String answer = nextW.wordWithoutSpace;
        for (int i = 0; i < slots.length && count > 0; i++) {
            if (locked[i]) {
                continue;
            }
            slots[i] = -1;
            int tile = freeTile(answer.charAt(i));
            if (tile == -1) {
                // the letter's tile sits in another slot
                for (int j = 0; j < slots.length && tile == -1; j++) {
                    if (!locked[j] && slots[j] != -1 && tiles.charAt(slots[j]) == answer.charAt(i)) {
                        tile = slots[j];
                        slots[j] = -1;
                    }
                }
            }
            slots[i] = tile;
            locked[i] = true;
            count--;
        }
        put("hintUsed", true);
        save();
    }

    /** A grant the server sent shows at once on the puzzle when the puzzle is the screen in front. */
    static void showGrant() {
        if (activity instanceof MainActivity && !activity.isFinishing()) {
            ((MainActivity) activity).showGame();
        }
    }

    public void setExposeLetterGrant(int letters) {
        revealLetters(letters);
    }

    /** Takes away the tiles the answer does not need. */
    public void setRemoveLetterGrant(int count) {
        if (!hasWord()) {
            return;
        }
        for (int t = 0; t < tiles.length(); t++) {
            char letter = tiles.charAt(t);
            int onTiles = 0;
            for (int u = 0; u < tiles.length(); u++) {
                if (tiles.charAt(u) == letter && !removed[u]) {
                    onTiles++;
                }
            }
            int needed = nextW.wordWithoutSpace.length() - nextW.wordWithoutSpace.replace("" + letter, "").length();
            if (!removed[t] && slotOf(t) == -1 && onTiles > needed) {
                removed[t] = true;
            }
        }
        put("hintUsed", true);
        save();
    }

    /** A solve grant is used when the player is back on the puzzle. */
    public void setSolvePuzzleGrant(int count) {
        put("solvePuzzleGrant", count);
        save();
    }

    public int getSolvePuzzleGrant() {
        return state.optInt("solvePuzzleGrant");
    }

    /** Uses a solve grant: every slot gets its letter. */
    public void useSolvePuzzleGrant() {
        setSolvePuzzleGrant(getSolvePuzzleGrant() - 1);
        revealLetters(slots.length);
    }

    public void setFreeLetterGrant(int letters) {
        revealLetters(letters);
    }

    /** The letter a free-letter grant reveals next; null when there is none left to give. */
    public String getFreeLetter() {
        if (!hasWord()) {
            return null;
        }
        for (int i = 0; i < locked.length; i++) {
            if (!locked[i]) {
                return "" + nextW.wordWithoutSpace.charAt(i);
            }
        }
        return null;
    }

    public int getNumFreeResets() {
        return state.optInt("numFreeResets");
    }

    /** New tiles for the puzzle: a free reset when one is left, else coins; short of both, ways to earn coins. */
    public void resetLetters(String source) {
        if (getNumFreeResets() > 0) {
            put("numFreeResets", getNumFreeResets() - 1);
        } else if (!spendCash(RESET_COST, "reset_letters")) {
            Intent intent = new Intent(context, RewardMulActivity.class).putExtra("type", 2);
            context.startActivity(activity == null ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent);
            return;
        }
        if (nextW == null) {
            initNextWord();
        }
        dealTiles();
        save();
    }

    public int getNumSpinsLeft() {
        return state.optInt("numSpinsLeft");
    }

    public void useSpin() {
        if (getNumSpinsLeft() >= MAX_TOP_UP_SPINS) {
            // the clock for the next free spin starts when the spins drop below the top-up cap
            put("lastSpinAwarded", Util.getCurrentTimestamp());
        }
        put("numSpinsLeft", getNumSpinsLeft() - 1);
        save();
    }

    public void addSpin(int count) {
        put("numSpinsLeft", getNumSpinsLeft() + count);
        save();
    }

    public long getLastSpinAwarded() {
        return state.optLong("lastSpinAwarded");
    }

    /** Tops the free spins up to five, one for each spin interval (runtime, minutes) that passed. */
    public void checkAndGrantSpins() {
        if (getNumSpinsLeft() >= MAX_TOP_UP_SPINS) {
            return;
        }
        try {
            Runtime.setContext(context);
            int interval = Runtime.get().getSpinWheelProb().getSpinWheelInterval();
            long minutes = (Util.getCurrentTimestamp() - getLastSpinAwarded()) / 60;
            int spins = (int) Math.min(minutes / (interval + 1), MAX_TOP_UP_SPINS - getNumSpinsLeft());
            if (spins > 0) {
                put("lastSpinAwarded", Util.getCurrentTimestamp());
                addSpin(spins);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The spinner reminder (notification type 4) in the given hours and minutes. */
    public void setupAlarmAfter(int hours, int minutes) {
        AlarmReceiver.setAlarm(context, 4, System.currentTimeMillis() + (hours * 60L + minutes) * 60000, false);
    }

    private void playSound(int index, int resId) {
        if (!getSoundsEnabled()) {
            return;
        }
        if (soundPool == null) {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        if (sounds[index] == 0) {
            sounds[index] = soundPool.load(context, resId, 1);
        }
        soundPool.play(sounds[index], 1, 1, 1, 0, 1);
    }

    public void playCoinSound() {
        playSound(0, R.raw.coin);
    }

    public void playCorrectSound() {
        playSound(1, R.raw.correct);
    }

    public void playLevelUpSound() {
        playSound(2, R.raw.level_up);
    }

    public void playSpinSound() {
        playSound(3, R.raw.spin);
    }

    /** Turns the sounds on or off and says which they are now. */
    public boolean toggleSound() {
        put("soundsEnabled", !getSoundsEnabled());
        save();
        return getSoundsEnabled();
    }

    public boolean getSoundsEnabled() {
        return state.optBoolean("soundsEnabled", true);
    }

    public String getLocale() {
        return state.optString("locale", "en");
    }

    /** Plays on in the given language, with a new word. */
    public void switchLocale(String loc) {
        put("locale", loc);
        put("lastTurnCompleted", true);
        initNextWord();
    }

    /** Records today's login: a login the day after the last one adds to the run of days. */
    public void updateDailyInfo() {
        int today = Util.getDayOfYear();
        if (getLastLogin() == today) {
            return;
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        boolean consecutive = getLastLogin() == yesterday.get(Calendar.DAY_OF_YEAR);
        put("consecutiveLogins", consecutive ? getConsecutiveLogins() + 1 : 1);
        put("lastLogin", today);
        AlarmReceiver.setDailyAlarms(context);
        checkAndGrantSpins();
        save();
    }

    public int getLastLogin() {
        return state.optInt("lastLogin");
    }

    public int getConsecutiveLogins() {
        return state.optInt("consecutiveLogins");
    }

    /** Whether the rate-us dialog is due: the runtime asks for it, and the player came back on 2 days running. */
    public boolean isRateUsDue() {
        try {
            Runtime.setContext(context);
            return Runtime.get().getRateUs() == 1 && getConsecutiveLogins() >= 2
                    && !state.optBoolean("rated") && state.optInt("lastRateAsk", -1) != Util.getDayOfYear();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setRateUsAsked() {
        put("lastRateAsk", Util.getDayOfYear());
        save();
    }

    /** Opens the game's store page; the first incentivized rating earns coins. */
    public void rateOnGPlay(boolean incentivized) {
        if (incentivized && !state.optBoolean("rated")) {
            addCash(RATE_REWARD, "rate", "", "");
        }
        put("rated", true);
        save();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(activity == null ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent);
    }

    public int getRefCount() {
        return state.optInt("refCount");
    }

    public String getReferrer() {
        return state.optString("referrer");
    }

    /** Asks for a friend's code in a popup over the screen; Redeem sends it to the game server. */
    public void confirmRefCode(final String source) {
        codeAsker = activity;
        final EditText code = new EditText(activity);
        code.setHint("Friend's code");
        popup = new AlertDialog.Builder(activity).setView(code)
                .setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, String> map = User.getBaseMap();
                        map.put("referrer", code.getText().toString().trim().toUpperCase(Locale.ENGLISH));
                        map.put("src", source);
                        if (gameController == null) {
                            gameController = new Controller("ws://games.example:10002/ws");
                        }
                        gameController.sendRequest("game", "useRefCode", map);
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /** Closes the popup the game showed: the referral code's result. */
    public void closeMessagePopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Replies of module "game". "useRefCode": the friend's code was taken ({"cash"}) or refused
     * ({"reason": "wrong", "own" or "used"}); "refAccepted": friends accepted the player's code
     * ({"cash", "friends"}). Both may carry the player's "referrer" and "refCount". A reply that
     * comes before any screen opened the game (the install referrer's code) goes to the saved game.
     */
    public static void respHandler(String action, JSONObject data, boolean success) throws Exception {
        if (context == null) {
            setContext(Application.getContext());
        }
        get();
        game.put("referrer", data.optString("referrer", game.getReferrer()));
        game.put("refCount", data.optInt("refCount", game.getRefCount()));
        int cash = data.optInt("cash");
        if (success) {
            game.addCash(cash, "referral", action, "");
        }
        game.save();
        if (action.equals("useRefCode") && codeAsker != null && !codeAsker.isFinishing()) {
            String reason = data.optString("reason");
            String message = success ? "Code accepted: +" + cash + " coins!"
                    : reason.equals("wrong") ? "That is not a player's code."
                    : reason.equals("own") ? "That is your own code: share it with your friends."
                    : reason.equals("used") ? "You have already used a friend's code."
                    : codeAsker.getResources().getString(R.string.error_generic);
            popup = new AlertDialog.Builder(codeAsker).setMessage(message).setPositiveButton("OK", null).show();
            codeAsker = null;
        } else if (action.equals("refAccepted")) {
            context.startActivity(new Intent(context, InviteSuccessActivity.class)
                    .putExtra("cash", cash).putExtra("friends", data.optInt("friends"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Opens the Facebook connect screen; src is the screen that asked (FBLoginActivity's trigger). */
    public void showFbConnect(int source) {
        Intent intent = new Intent(context, FBLoginActivity.class).putExtra("src", source);
        context.startActivity(activity == null ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent);
    }

    public long getLastAskCoinsRequest() {
        return state.optLong(LAST_ASK_COINS);
    }

    public long getLastSendCoinsRequest() {
        return state.optLong(LAST_SEND_COINS);
    }

    public long getLastAskHintsRequest() {
        return state.optLong(LAST_ASK_HINTS);
    }

    public long getLastAskSpinsRequest() {
        return state.optLong(LAST_ASK_SPINS);
    }

    /** Stamps now as the time of the request whose cooldown the key (LAST_ASK_COINS and the others) reads. */
    public void setLastRequest(String key) {
        put(key, Util.getCurrentTimestamp());
        save();
    }

    /** When friends were last asked for letter tiles. */
    public long getLastFbRequest() {
        return state.optLong("lastFbRequest");
    }

    public void setLastFbRequest() {
        put("lastFbRequest", Util.getCurrentTimestamp());
        save();
    }

    /**
     * Grants the one-off rewards now due, each once: connecting Facebook, and each like or share
     * the player clicked. Says whether any was granted.
     */
    public boolean checkAndGrantCash() {
        boolean granted = false;
        if (Util.isLoggedIntoFb() && !state.optBoolean("fbConnectCash")) {
            put("fbConnectCash", true);
            addCash(FB_CONNECT_CASH, "fb_connect", "", "");
            granted = true;
        }
        for (String row : SOCIAL_ROWS) {
            if (state.optBoolean(row + "Clicked") && !state.optBoolean(row + "Cash")) {
                put(row + "Cash", true);
                addCash(SOCIAL_CASH, "social", row, "");
                granted = true;
            }
        }
        return granted;
    }

    public boolean hasCollectedFbLikeCash() {
        return state.optBoolean("fbLikeCash");
    }

    public boolean hasCollectedFbShareCash() {
        return state.optBoolean("fbShareCash");
    }

    public boolean hasCollectedGLikeCash() {
        return state.optBoolean("gLikeCash");
    }

    public boolean hasCollectedGShareCash() {
        return state.optBoolean("gShareCash");
    }

    public boolean hasCollectedTwtrShareCash() {
        return state.optBoolean("twtrShareCash");
    }

    public void setFbLikeClicked() {
        put("fbLikeClicked", true);
        save();
    }

    public void setFbShareClicked() {
        put("fbShareClicked", true);
        save();
    }

    public void setGLikeClicked() {
        put("gLikeClicked", true);
        save();
    }

    public void setGShareClicked() {
        put("gShareClicked", true);
        save();
    }

    public void setTwtrShareClicked() {
        put("twtrShareClicked", true);
        save();
    }

    /** The Play Games sign-in reward, once. */
    public void grantGLoginCash() {
        if (!state.optBoolean("gLoginCash")) {
            put("gLoginCash", true);
            addCash(G_LOGIN_CASH, "gplay_login", "", "");
        }
    }

    /** Whether the free-cash screen still has its share notice to show. */
    public boolean showShareNotif() {
        return !state.optBoolean("shareNotifSeen");
    }

    public void setShareNotif() {
        put("shareNotifSeen", true);
        save();
    }

    /** The invite screen's free-coin notice shows on the first three visits. */
    public boolean showFreeCoinNotif() {
        return getFreeCoinNotifCount() < 3;
    }

    public void setFreeCoinNotif() {
        put("freeCoinNotifCount", getFreeCoinNotifCount() + 1);
        save();
    }

    public int getFreeCoinNotifCount() {
        return state.optInt("freeCoinNotifCount");
    }

    /** Posts a spinner win to the player's Facebook feed when logged in. */
    public void publishSpinnerCogs(String reward) {
        if (Util.isLoggedIntoFb()) {
            Bundle params = new Bundle();
            params.putString("message", "I won " + reward + " on the lucky wheel in Guess Up Emoji!");
            params.putString("link", "https://games.example/share_guess?ref=fb_spinner");
            new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, null).executeAsync();
        }
    }

    public void grantWatchEarn() {
        if (!isEligibleWatchEarn()) {
            return;
        }
        put("lastWatchEarn", Util.getCurrentTimestamp());
        addCash(WATCH_EARN_REWARD, "watch_earn", "", "");
    }

    public boolean isEligibleWatchEarn() {
        return Util.getCurrentTimestamp() - getLastWatchEarn() >= WATCH_EARN_INTERVAL;
    }

    public long getLastWatchEarn() {
        return state.optLong("lastWatchEarn");
    }

    /** Opens the offer wall; the coins its offers credit are collected by grantOfferWallCoins. */
    public void showOfferWall() {
        OfferWall.show(activity);
    }

    public void grantOfferWallCoins() {
        int coins = OfferWall.collectCredits(context);
        if (coins > 0) {
            addCash(coins, "offer_wall", "", "");
        }
    }

    public long getLastInterstitialAd() {
        return state.optLong("lastInterstitialAd");
    }

    public void setLastInterstitialAd() {
        put("lastInterstitialAd", Util.getCurrentTimestamp());
        save();
    }

    /**
     * The lapser's big card: the puzzle's images and, for a hint, the answer's tiles showing the
     * letters hints gave and the next reveal ones; null when an image of the puzzle is not there.
     */
    public RemoteViews drawImageNotification(int reveal) {
        if (!hasWord()) {
            return null;
        }
        String pkg = context.getPackageName();
        RemoteViews card = new RemoteViews(pkg, R.layout.social_notif_large);
        card.setViewVisibility(R.id.photo_container, View.GONE);
        for (int i = 0; i < nextW.images.length(); i++) {
            String name = nextW.images.optString(i);
            int id = context.getResources().getIdentifier(name, "drawable", pkg);
            RemoteViews image = new RemoteViews(pkg, R.layout.notif_puzzle_image);
            if (getBucket() <= 1 && id != 0) {
                image.setImageViewResource(R.id.puzzle_image, id);
            } else if (getBucket() > 1 && Util.imageExists(name + ".png")) {
                image.setImageViewBitmap(R.id.puzzle_image, BitmapFactory.decodeFile(Util.getImageDirPath() + name + ".png"));
            } else {
                return null;
            }
            card.addView(R.id.puzzle_images, image);
        }
        String answer = nextW.wordWithoutSpace;
        int left = reveal;
        for (int i = 0; reveal > 0 && i < answer.length(); i++) {
            RemoteViews tile = new RemoteViews(pkg, R.layout.notif_puzzle_tile);
            boolean shown = locked[i] || left-- > 0;
            tile.setTextViewText(R.id.puzzle_tile, shown ? answer.substring(i, i + 1).toUpperCase(Locale.ENGLISH) : "");
            card.addView(R.id.puzzle_tiles, tile);
        }
        return card;
    }

    public long getLastDailyNotif() {
        return state.optLong("lastDailyNotif");
    }

    public long getLastImageNotif() {
        return state.optLong("lastImageNotif");
    }

    public void setLastImageNotif() {
        put("lastImageNotif", Util.getCurrentTimestamp());
        save();
    }

    public long getLastFbConnectNotif() {
        return state.optLong("lastFbConnectNotif");
    }

    public void setLastFbConnectNotif() {
        put("lastFbConnectNotif", Util.getCurrentTimestamp());
        save();
    }
}
