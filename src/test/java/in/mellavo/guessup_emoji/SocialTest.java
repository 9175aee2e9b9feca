/*
 * Robolectric tests that drive the game's Facebook, friend-request, sharing, Play Games and
 * leaderboard features through their real screens. Results are read back from the active Session's
 * graph, the Game and User singletons, the latest alert dialog and view state. Each test starts
 * from newPlayer, which builds a fresh application and points FbRequest and Friends at it before
 * Game and User are fetched. The login helpers finish the Facebook flow and drain the main looper,
 * so tests that read graph edges log in first. Ids such as 100002 to 100004 and the inv- friends
 * are values that come back from the graph after login.
 */
package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.google.android.gms.games.Games;



import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Facebook, friends, sharing and Play Games, with the Facebook stand-in's graph (graph.json). */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Prefix of the cooldown popup; the time left follows it, formatted as in
     * eachAskShowsTheTimeLeftOfItsCooldown, for example "3h 43m.".
     */
    private static final String NEXT_REQUEST = "You can send your next request in ";
    private Application app;
    private Game game;
    private User user;

    @Before
    public void newPlayer() throws Exception {
        // FbRequest and Friends are given this application before Game.get and User.get run.
        app = Fresh.withServer();
        FbRequest.setContext(app);
        Friends.setContext(app);
        game = Game.get();
        user = User.get();
        // Cleared so getUnlocked in the Play Games test lists only what that test unlocked.
        Games.Achievements.clearUnlocked();
    }

    /** Taps Connect on the screen: Facebook's login screen opens the session, and the replies come in. */
    private static void login(Activity screen) {
        Util.fbLoginClick(screen, "test");
        // The Connect tap only starts an activity; its intent is taken off the screen's started
        // list here and the login screen is built from it with setup.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // Runs the callbacks posted to the main looper so the session's replies have reached the
        // app before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void login() {
        // A throwaway connect screen, for tests that only need a logged-in session.
        login(Robolectric.buildActivity(FBLoginActivity.class).setup().get());
    }

    private static JSONArray graph(String edge) throws Exception {
        // org.json's getJSONArray throws if the edge is absent, so an edge must exist before it is
        // read.
        return Session.getActiveSession().getGraph().getJSONArray(edge);
    }

    /** Whom the i-th app request sent went to. */
    private static String sentTo(int i) throws Exception {
        // Quotes are stripped so ["100004","100003"] reads [100004,100003], the form the
        // assertions use.
        return graph("sent").getJSONObject(i).getJSONArray("to").toString().replace("\"", "");
    }

    private static String popup() {
        // Assumes a dialog was shown; tests that expect none check getLatestAlertDialog directly.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void facebookLoginFillsTheProfileRewardsOnceAndLogoutStartsOver() throws Exception {
        ActivityController<FBLoginActivity> connect = Robolectric.buildActivity(FBLoginActivity.class).setup();
        login(connect.get());
        // The pause and resume let the connect screen see the opened session, after which it
        // finishes itself.
        connect.pause().resume();
        assertTrue(connect.get().isFinishing());
        assertEquals("Sam Rivera|sam.rivera@example.com|female|100001",
                user.getName() + "|" + user.getEmail() + "|" + user.getGender() + "|" + user.getFbid());
        assertEquals(100, game.getCash());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(View.VISIBLE, visibility(settings.get(), R.id.fb_logout));
        login(settings.get());
        assertEquals(100, game.getCash());

        // Handlers are called directly with a null View, as a button would call them with itself.
        Robolectric.buildActivity(FBLogoutActivity.class).setup().get().fbLogout(null);
        assertFalse(Util.isLoggedIntoFb());
        assertEquals("", user.getName() + user.getEmail() + user.getFbid());
        assertEquals(50, game.getCash());
        settings.pause().resume();
        assertEquals(View.VISIBLE, visibility(settings.get(), R.id.fb_connect));
    }

    @Test
    public void messagesAreCountedBySenderAndAnswered() throws Exception {
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity messages = controller.get();
        login(messages);
        // Resuming makes the screen re-read the requests fetched at login.
        controller.pause().resume();
        assertEquals("Carla and 1 other friend sent you coins.",
                ((TextView) messages.findViewById(R.id.sentcoins_text)).getText().toString());
        assertEquals("Asha and 1 other friend asked you for coins.",
                ((TextView) messages.findViewById(R.id.askcoins_text)).getText().toString());
        int cash = game.getCash();
        int spins = game.getNumSpinsLeft();
        messages.acceptSentCoins(null);
        messages.sendRequestedCoins(null);
        messages.acceptSentSpins(null);
        // Lets the request sends queued by the three handlers complete before the graph is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cash + 20, game.getCash());
        assertEquals(spins + 1, game.getNumSpinsLeft());
        // All three sent entries are compared in one string, so the order the sends were recorded
        // in is checked too.
        assertEquals("[100004,100003] [100002,100003] [100004]", sentTo(0) + " " + sentTo(1) + " " + sentTo(2));
        assertEquals(View.GONE, visibility(messages, R.id.sentcoins_container));
        assertEquals(View.GONE, visibility(messages, R.id.askcoins_container));
        // the answered requests (and the invite, cleared when fetched) are gone from Facebook too
        assertEquals(3, graph("apprequests").length());
    }

    @Test
    public void eachKindOfMessageNamesItsFirstSenderAndCountsTheOthers() throws Exception {
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity messages = controller.get();
        login(messages);
        // Each row is a message resource followed by its senders, in order.
        Object[][] kinds = {{R.string.fb_send_coins_message, "Cher"}, {R.string.fb_ask_coins_message, "Dev Rao"},
                {R.string.fb_ask_spins_message, "Ann Lee", "Bo Kim", "Cy Day"},
                {R.string.fb_send_spins_message, "Di Fox", "Ed Gill", "Flo Hart"}};
        JSONArray requests = new JSONArray();
        for (Object[] kind : kinds) {
            for (int i = 1; i < kind.length; i++) {
                // Request and sender ids both take requests.length() before the put, giving r0/s0
                // for Cher up to r7/s7 for Flo Hart, all unique.
                requests.put(new JSONObject().put("id", "r" + requests.length()).put("message", app.getString((Integer) kind[0]))
                        .put("from", new JSONObject().put("id", "s" + requests.length()).put("name", kind[i])));
            }
        }
        // Takes the same {"data":[...]} shape the graph returns for app requests.
        FbRequest.handleOpenRequests(new JSONObject().put("data", requests));
        controller.pause().resume();
        // Only the first word of the first sender's name is shown: one sender gives no count,
        // three give "2 other friends".
        assertEquals("Cher sent you coins.|Ann and 2 other friends asked you for spins.|Di and 2 other friends sent you spins.",
                text(messages, R.id.sentcoins_text) + "|" + text(messages, R.id.askspins_text) + "|"
                        + text(messages, R.id.sentspins_text));
    }

    @Test
    public void anAskForSpinsWaitsFourHoursAfterTheLastOne() throws Exception {
        login();
        BuySpinsActivity buySpins = Robolectric.buildActivity(BuySpinsActivity.class).setup().get();
        buySpins.askFriends(null);
        assertEquals("[100002,100003,100004]", sentTo(0));
        long now = Util.getCurrentTimestamp();
        // The ask stamps its time in seconds, so it lies within a few seconds of now.
        assertTrue(now - game.getLastAskSpinsRequest() < 5);
        buySpins.askFriends(null);
        assertTrue(popup().startsWith(NEXT_REQUEST));
        // The refused ask adds no entry to sent.
        assertEquals(1, graph("sent").length());
        // Moving the stamp back exactly 4 × 60 × 60 = 14400 seconds ends the cooldown.
        game.state.put(Game.LAST_ASK_SPINS, now - 4 * 60 * 60);
        buySpins.askFriends(null);
        // all the friends who play were asked: now friends to invite are
        assertEquals("[inv-dana,inv-eli,inv-gia,inv-ivan,inv-kim,inv-max]", sentTo(1));
    }

    @Test
    public void aLikeOrShareIsRewardedOnce() throws Exception {
        ActivityController<FreeCashActivity> controller = Robolectric.buildActivity(FreeCashActivity.class).setup();
        FreeCashActivity freeCash = controller.get();
        int cash = game.getCash();
        // The like pays 10 the first time only, checked after the second like below.
        freeCash.likeOnFb(null);
        controller.pause().resume();
        assertEquals(cash + 10, game.getCash());
        freeCash.likeOnFb(null);
        // The Twitter share pays 10 once as well, so the total rises by 20.
        freeCash.shareOnTwitter(null);
        controller.pause().resume();
        freeCash.shareOnTwitter(null);
        controller.pause().resume();
        assertEquals(cash + 20, game.getCash());
        // sharing on Facebook asks to connect first
        shadowOf(freeCash).clearNextStartedActivities();
        freeCash.shareOnFb(null);
        // Without a session, sharing opens the connect flow with the extra src set to 2.
        assertEquals(2, shadowOf(freeCash).getNextStartedActivity().getIntExtra("src", 0));
        login(freeCash);
        freeCash.shareOnFb(null);
        controller.pause().resume();
        // 50 is the first-connect reward and 10 the Facebook share; one post lands in the feed
        // edge.
        assertEquals(cash + 20 + 50 + 10, game.getCash());
        assertEquals(1, graph("feed").length());
    }

    @Test
    public void invitableFriendsAreInvitedWithTheirPictures() throws Exception {
        login();
        Intent download;
        // Runs each service intent queued during login synchronously until none remain, so the
        // downloads are done before attemptUpdate.
        while ((download = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(DownloadService.class, download).handleIntent();
        }
        Friends friends = Friends.get();
        friends.attemptUpdate();
        // Each entry is an array whose first element is the friend's name.
        assertEquals(6, friends.friendsImages.size());
        assertEquals("Dana Evans", friends.friendsImages.get(0)[0]);
        Robolectric.buildActivity(InviteActivity.class).setup().get().inviteViaFb(null);
        assertEquals("[inv-dana,inv-eli,inv-gia,inv-ivan,inv-kim,inv-max]", sentTo(0));
        // The invite message carries the player's refId.
        assertTrue(graph("sent").getJSONObject(0).getString("message").contains(user.getRefId()));
    }

    @Test
    public void askingFriendsFromThePremiumOfferUploadsThePuzzlesPicture() throws Exception {
        ExperimentManager.setContext(app);
        // org.json accepts the single-quoted JSON used here.
        ExperimentManager.get().experimentsMap.put("whatsapp_premium", new Experiment(new JSONObject(
                "{'expName':'whatsapp_premium','version':'1','chosenVariant':'premium_1'}")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(main);
        // Adding minus the current cash brings it to zero, so tapping solve opens the premium
        // offer instead of spending.
        game.addCash(-game.getCash(), "", "", "");
        main.findViewById(R.id.hint_solve).performClick();
        Intent offer = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(PremiumWhatsappActivity.class, offer).setup().get().askFriends(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(graph("photos").getJSONObject(0).getInt("bytes") > 0);
        assertEquals(app.getString(R.string.screenshot_uploaded), popup());
        // an upload that fails is not told as posted
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(PremiumWhatsappActivity.class, offer).setup().get().askFriends(null);
        // Closing the session before the looper runs means the queued upload finds no session.
        Session.getActiveSession().closeAndClearTokenInformation();
        shadowOf(Looper.getMainLooper()).idle();
        // Dialogs were reset above, so any dialog here could only come from the failed upload.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playGamesConnectUnlocksTheAchievementsEarnedAndRewardsOnce() throws Exception {
        // a damaged achievements file counts as nothing unlocked yet
        try (FileOutputStream damaged = app.openFileOutput("achievements.json", 0)) {
            // Mode 0 is MODE_PRIVATE and truncates the file; a lone brace is not valid JSON.
            damaged.write("{".getBytes());
        }
        game.state.put("streak", 5);
        FreeCashActivity freeCash = Robolectric.buildActivity(FreeCashActivity.class).setup().get();
        int cash = game.getCash();
        freeCash.loginGPlay(null);
        // Connecting twice still pays the 10 once and unlocks each achievement once.
        freeCash.loginGPlay(null);
        assertEquals("[" + Achievements.NEWBIE + ", " + Achievements.FAST_FIVE + "]",
                Games.Achievements.getUnlocked().toString());
        assertEquals(cash + 10, game.getCash());
    }

    @Test
    public void theLeaderboardTargetIsTheNearestFriendAbove() throws Exception {
        LeaderBoard.setContext(app);
        LeaderBoard board = LeaderBoard.get();
        login();
        // the game server tells the friends' refIds, then their levels
        Fresh.waitFor(() -> board.getNextFriendName() != null);
        assertEquals("Asha Rao 100002 3", board.getNextFriendName() + " " + board.getNextFriendfbid() + " "
                + board.getNextFriendScore());
        // At level 5 the target moves past Asha to Ben Cole; at 12 no friend is above, so the name
        // is null.
        game.state.put("level", 5);
        board.setNextTarget();
        assertEquals("Ben Cole", board.getNextFriendName());
        game.state.put("level", 12);
        board.setNextTarget();
        assertNull(board.getNextFriendName());
    }

    // The rules

    @Test
    public void theRequestKindComesFromTheMessageText() throws Exception {
        // Pairs by index with kinds below.
        int[] messages = {R.string.fb_ask_coins_message, R.string.fb_send_coins_message, R.string.fb_ask_hints_message,
                R.string.fb_send_hints_message, R.string.fb_ask_spins_message, R.string.fb_send_spins_message};
        int[] kinds = {FbRequest.ASK_COINS, FbRequest.SEND_COINS, FbRequest.ASK_HINT, FbRequest.SEND_HINT,
                FbRequest.ASK_SPINS, FbRequest.SEND_SPINS};
        FbRequest fb = FbRequest.get();
        for (int i = 0; i < messages.length; i++) {
            assertEquals(kinds[i], fb.determineReqType(new JSONObject().put("message", app.getString(messages[i]))));
        }
        // Text that matches none of the six messages counts as an invite.
        assertEquals(FbRequest.INVITE, fb.determineReqType(new JSONObject().put("message", "Play with me!")));
    }

    @Test
    public void recipientsAreEachSenderOnce() throws Exception {
        FbRequest fb = FbRequest.get();
        JSONArray requests = new JSONArray();
        // Sender 1 appears twice; the result lists each sender once, in first-seen order.
        for (String sender : new String[]{"1", "2", "1", "3"}) {
            requests.put(new JSONObject().put("id", "r" + requests.length()).put("message", "Send me coins")
                    .put("from", new JSONObject().put("id", sender).put("name", "Friend " + sender)));
        }
        FbRequest.handleOpenRequests(new JSONObject().put("data", requests));
        assertEquals("1,2,3", fb.getAskedCoinsRecipients());
        assertEquals(3, fb.getDistinctAskCoinsMessages());
    }

    @Test
    public void friendsAreAskedAndInvitedFiftyAtATime() throws Exception {
        JSONArray many = new JSONArray();
        for (int i = 0; i < 120; i++) {
            // 120 invitable friends, f0 to f119.
            many.put(new JSONObject("{'id':'f" + i + "','name':'Friend " + i + "','picture':{'data':{'url':''}}}"));
        }
        Friends friends = Friends.get();
        friends.setInvitable(new JSONObject().put("data", many));
        // Batches of 50 run f0–f49, f50–f99 and f100–f119, and the fourth call starts again from
        // f0.
        String[] batches = {friends.getNextBatch(), friends.getNextBatch(), friends.getNextBatch(), friends.getNextBatch()};
        assertEquals(50, batches[0].split(",").length);
        assertTrue(batches[1].startsWith("f50,") && batches[2].startsWith("f100,") && batches[2].endsWith(",f119"));
        assertEquals(batches[0], batches[3]);
        FbRequest fb = FbRequest.get();
        FbRequest.saveAllAppFriends(new JSONObject().put("data", many));
        assertEquals(50, fb.getNextBatch(FbRequest.ASK_COINS).split(",").length);
        // the last friends asked for coins mark coins alone as asked of all
        fb.lastAskCoinsReqTo = 100;
        assertEquals(20, fb.getNextBatch(FbRequest.ASK_COINS).split(",").length);
        assertTrue(fb.sentAskCoinsReqToAll);
        // The spins batch keeps its own position and flag, so it still returns 50.
        assertEquals(50, fb.getNextBatch(FbRequest.ASK_SPINS).split(",").length);
        assertFalse(fb.sentAskSpinsReqToAll);
    }

    @Test
    public void eachAskShowsTheTimeLeftOfItsCooldown() throws Exception {
        login();
        long now = Util.getCurrentTimestamp();
        for (String stamp : new String[]{Game.LAST_ASK_COINS, Game.LAST_SEND_COINS, Game.LAST_ASK_HINTS,
                Game.LAST_ASK_SPINS, "lastFbRequest"}) {
            // Every cooldown stamp is 1000 seconds old: 14400 − 1000 = 13400 seconds left, which
            // is 3h 43m 20s, shown as "3h 43m.".
            game.state.put(stamp, now - 1000);
        }
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        messages.askFriends(null);
        assertEquals(NEXT_REQUEST + "3h 43m.", popup());
        messages.giftCoins(null);
        assertEquals(NEXT_REQUEST + "3h 43m.", popup());
        // The extra type 3 selects the reward screen whose invite button asks for a request.
        Robolectric.buildActivity(RewardMulActivity.class, new Intent(app, RewardMulActivity.class).putExtra("type", 3))
                .setup().get().findViewById(R.id.invite_friends).performClick();
        assertEquals(NEXT_REQUEST + "3h 43m.", popup());
        Robolectric.buildActivity(BuySpinsActivity.class).setup().get().askFriends(null);
        assertEquals(NEXT_REQUEST + "3h 43m.", popup());
        // Only lastFbRequest changes, to 14400 − 1830 seconds ago: 1830 seconds, 30m 30s, remain,
        // so "30m." shows the tiles ask reads this stamp.
        game.state.put("lastFbRequest", now - 4 * 60 * 60 + 1830);
        Robolectric.buildActivity(ResetLettersActivity.class).setup().get().askForTiles(null);
        assertEquals(NEXT_REQUEST + "30m.", popup());
    }
}
