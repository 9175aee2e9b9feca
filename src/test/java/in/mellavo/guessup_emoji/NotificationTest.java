/*
 * Tests local notifications under Robolectric on a device from Fresh.withServer. Helpers set the
 * clock, the user file, experiments, Facebook friends and the login history, which they write
 * straight into Game's state. Notifications are either brought on by firing the AlarmManager alarm
 * whose intent carries a given type, or by calling CustomNotification's handleNotif and its
 * canSend checks directly. posted, bigView, tap and kind read the notification with id 123, and
 * posted and kind cancel it so that the next step starts with none.
 */
package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.mellavo.guessup_emoji.server.GameServerStandIn;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local notifications: alarms set, each kind posted when its alarm goes off, taps, and the rules of when. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * This is the zone before any test ran; zoneBack puts it back, because clockAt changes the
     * default for the whole process.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private Application app;
    private NotificationManager nm;
    private Game game;

    @Before
    public void newDevice() throws Exception {
        app = Fresh.withServer();
        nm = app.getSystemService(NotificationManager.class);
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(ZONE);
    }

    /** The device's clock shows hour:30: its time zone is moved, the time is not. */
    private static void clockAt(int hour) {
        long day = 86400000L;
        // The offset is how far the zone must shift the UTC time of day so that it reads hour:30,
        // kept in [0, day). For example, at 14:00 UTC with hour 20 it is 20.5 h - 14 h = 6.5 h.
        long offset = Math.floorMod(hour * 3600000L + 1800000L - System.currentTimeMillis() % day, day);
        // Offsets over half a day are made negative, so the zone stays within ±12 h: 6.5 h stays
        // +6.5 h, but 18 h becomes -6 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    /** A player (Facebook id or "") who logs in today at hour:30, with the notifications' experiments on and their art fetched. */
    private void player(int hour, String fbid) throws Exception {
        clockAt(hour);
        // The JSON is written with single quotes, which org.json's parser accepts.
        write("user.json", "{'refId':'R1','deviceId':'d','createdAt':'0','name':'Pat','email':'','gender':'','fbid':'"
                + fbid + "','logoutClicked':false}");
        ExperimentManager.setContext(app);
        // Each pair is an experiment name and its chosen variant, put straight into
        // ExperimentManager's map.
        String[][] on = {{"spinner", "Spinner_On"}, {"lapser_image_notif", "lapser_image_notif_on"},
                {"social_notif", "social_notif_on"}, {"sender_image_notif", "sender_image_notif_on"}};
        for (String[] exp : on) {
            ExperimentManager.get().experimentsMap.put(exp[0], new Experiment(new JSONObject(
                    "{'expName':'" + exp[0] + "','version':'1','chosenVariant':'" + exp[1] + "'}")));
        }
        Runtime.setContext(app);
        // The default SpinningWheelProb is written out, its active flag is changed from 0 to 1 in
        // the text, and it is parsed back.
        Runtime.get().spinWheelProb = new SpinningWheelProb(new SpinningWheelProb().toJsonString().replace("\"active\":0", "\"active\":1"));
        Game.setContext(app);
        game = Game.get();
        game.initNextWord();
        game.updateDailyInfo();
        CustomNotification.setContext(app);
        // Getting CustomNotification here builds the singleton. runDownloads then handles the
        // services it started, since Robolectric only records started services and does not run
        // them.
        CustomNotification.get();
        runDownloads();
    }

    /** The player's last login was daysAgo days ago, after a run of logins in a row. */
    private CustomNotification seen(int daysAgo, int logins) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Only the stored day number and run change; the clock stays where clockAt put it. The
        // returned singleton is what the tests query.
        game.state.put("lastLogin", day.get(Calendar.DAY_OF_YEAR)).put("consecutiveLogins", logins);
        return CustomNotification.get();
    }

    /** A Facebook friend who plays, whose picture was fetched. */
    private void friend(String name, String fbid) throws Exception {
        String picture = "https://graph.facebook.com/" + fbid + "/picture";
        Friends.setContext(app);
        // The same friend goes into the invitable list, with a picture URL, and into the playing
        // friends list under the id.
        Friends.get().setInvitable(new JSONObject().put("data", new org.json.JSONArray().put(new JSONObject()
                .put("name", name).put("picture", new JSONObject().put("data", new JSONObject().put("url", picture))))));
        FbRequest.setContext(app);
        FbRequest.get().getFbPlayingFriends().put(new JSONObject().put("name", name).put("id", fbid));
        runDownloads();
    }

    private void write(String file, String text) throws Exception {
        FileOutputStream out = app.openFileOutput(file, 0);
        out.write(text.getBytes());
        out.close();
    }

    private void runDownloads() {
        Intent intent;
        // Each intent recorded by startService is handled in the test thread, in order, until none
        // is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(DownloadService.class, intent).handleIntent();
        }
    }

    /** Fires the alarm set for the notification type and returns it. */
    private ScheduledAlarm fire(int type) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the int extra type in the saved intent of their
            // PendingIntent; a missing extra reads as 0, which no test asks for.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("type", 0) == type) {
                alarms.fireAlarm(alarm);
                // The main looper is idled so that work posted while the alarm is handled runs
                // before the test checks.
                shadowOf(Looper.getMainLooper()).idle();
                return alarm;
            }
        }
        throw new AssertionError("no alarm of type " + type);
    }

    private static int hourOf(ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return at.get(Calendar.HOUR_OF_DAY);
    }

    /** The notification posted (its text), then taken away; "-" when none. */
    private String posted() {
        // Cancelling everything lets the next check start with no notification posted.
        Notification notif = shadowOf(nm).getNotification(123);
        nm.cancelAll();
        return notif == null ? "-" : notif.extras.getString(Notification.EXTRA_TITLE);
    }

    private View bigView() {
        return shadowOf(nm).getNotification(123).bigContentView.apply(app, new FrameLayout(app));
    }

    /** Taps the notification: the home screen opens; returns the screen it opened last, or "-". */
    private String tap() {
        Intent intent = shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // HomeActivity is built from the notification's intent; the next activity it starts shows
        // which screen the tap leads to.
        Intent next = shadowOf(Robolectric.buildActivity(HomeActivity.class, intent).setup().get()).getNextStartedActivity();
        return next == null ? "-" : next.getComponent().getShortClassName();
    }

    private static boolean hasPicture(View view, int id) {
        return ((ImageView) view.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void theSpinnerReminderComesWhenTheAlarmSetOnTheLastSpinGoesOff() throws Exception {
        player(20, "");
        // the last spin is used half an hour after a free one came: the next comes in 23.5 hours
        long now = Util.getCurrentTimestamp();
        game.state.put("numSpinsLeft", 0).put("lastSpinAwarded", now - 1800);
        // Building BonusActivity with no spins left is what sets the type 4 alarm fired below.
        Robolectric.buildActivity(BonusActivity.class).setup();
        // the reminder is set for the whole hours left plus 2 h 10 min; it goes off on the next
        // evening, the fourth day in a row, and the spin due has come
        seen(1, 3);
        // lastSpinAwarded goes back by the same 25 h 10 min the alarm waits. That puts the last
        // grant 25 h 40 min back, more than the 1440-minute interval, so a spin is due.
        game.state.put("lastSpinAwarded", now - 1800 - (25 * 60 + 10) * 60);
        ScheduledAlarm alarm = fire(4);
        // The alarm time is in milliseconds and is compared in seconds within 5 s: 23 whole hours
        // of the 23.5 left, plus 2 h 10 min, is 25 h 10 min.
        assertEquals(now + (25 * 60 + 10) * 60, alarm.triggerAtTime / 1000, 5);
        // Handling the alarm granted the spin that was due, taking the count from 0 to 1.
        assertEquals(1, game.getNumSpinsLeft());
        assertNotNull(shadowOf(nm).getNotification(123));
        assertTrue(hasPicture(bigView(), R.id.spinner_notif_large_bg));
        assertEquals(".BonusActivity", tap());
    }

    @Test
    public void aLapserSeesThePuzzleAndOnAHintDayItsLetters() throws Exception {
        player(10, "");
        String answer = game.nextW.wordWithoutSpace.toUpperCase();
        seen(2, 4);
        // A player gone two days, with a run of 4, gets the type 5 alarm within hour 10, the hour
        // the clock was set to.
        assertEquals(10, hourOf(fire(5)));
        ViewGroup images = bigView().findViewById(R.id.puzzle_images);
        // There is one image view for each image of the puzzle, each showing its fetched picture.
        assertEquals(game.nextW.images.length(), images.getChildCount());
        assertNotNull(((ImageView) images.getChildAt(0)).getDrawable());
        assertEquals(app.getString(R.string.solve_me_text), posted());

        // At three days gone the big view shows the tiles instead, with the first two letters
        // filled in and slot 1 locked.
        seen(3, 4);
        fire(5);
        ViewGroup tiles = bigView().findViewById(R.id.puzzle_tiles);
        assertEquals(View.VISIBLE, tiles.getVisibility());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            CharSequence letter = ((TextView) tiles.getChildAt(i)).getText();
            shown.append(letter.length() == 0 ? "_" : letter);
        }
        // For an answer CAT, for example, the tiles read CA_.
        assertEquals(answer.substring(0, 2) + answer.substring(2).replaceAll(".", "_"), shown.toString());
        assertTrue(game.isSlotLocked(1));
        assertEquals(app.getString(R.string.clue_text), posted());
    }

    @Test
    public void socialAndSenderNotificationsShowAFriendsPicture() throws Exception {
        player(19, "1001");
        friend("Ann Lee", "2002");
        seen(3, 2);
        assertEquals(19, hourOf(fire(8)));
        View big = bigView();
        assertEquals(198, ((BitmapDrawable) ((ImageView) big.findViewById(R.id.fb_photo)).getDrawable()).getBitmap().getWidth());
        // The big view names the friend by first name, Ann from Ann Lee, while the posted title
        // below says "just reached".
        assertEquals("Ann reached a new level!", ((TextView) big.findViewById(R.id.notif_message_1)).getText().toString());
        assertEquals(".MainActivity", tap());
        assertEquals("Ann just reached a new level!", posted());

        // A login today with a run of 1 allows the sender notification, type 9, which shows a
        // friend's picture.
        seen(0, 1);
        fire(9);
        big = bigView();
        assertTrue(hasPicture(big, R.id.fb_friend_1));
        assertEquals(View.VISIBLE, big.findViewById(R.id.sender_notif).getVisibility());
        assertEquals(app.getString(R.string.invite_friends_notif), posted());
    }

    @Test
    public void aTimeSensitiveFreeLetterIsPostedAndItsTapOpensHome() throws Exception {
        User.setContext(app);
        Game.setContext(app);
        Track.setContext(app);
        game = Game.get();
        game.initNextWord();
        final User user = User.get();
        // refId starts empty and is filled in while the looper runs, so the grant can only be
        // queued after waitFor sees it.
        Fresh.waitFor(() -> !user.getRefId().isEmpty());
        GameServerStandIn.queueGrant(user.getRefId(), TimeSensitive.ONE_LETTER);
        Track.trackCounter("test", "grant", "", "", "", "", "", "0", "");
        // The tracking sync talks to the local server, whose reply carries the queued grant; the
        // notification is posted once that reply is handled.
        Track.get().syncTracking();
        Fresh.waitFor(() -> shadowOf(nm).getNotification(123) != null);
        // The free letter given is the first one, so slot 0 is locked and that letter is named in
        // the text.
        assertTrue(game.isSlotLocked(0));
        assertEquals("-", tap());
        assertEquals("Here is a free letter: " + game.nextW.wordWithoutSpace.substring(0, 1).toUpperCase()
                + ". Use it on your puzzle!", shadowOf(nm).getNotification(123).extras.getString(Notification.EXTRA_TEXT));
        // with every letter shown there is none left to give, and nothing is posted
        nm.cancelAll();
        game.setFreeLetterGrant(game.nextW.wordWithoutSpace.length());
        // handleResponse is called directly, with the current time passed as an int timestamp.
        TimeSensitive.handleResponse(TimeSensitive.ONE_LETTER, (int) Util.getCurrentTimestamp());
        assertNull(shadowOf(nm).getNotification(123));
    }

    @Test
    public void theSpinnerGoesOutFrom6To11pmOnRunsOf3_6_9OnTheFirstDayAndOnTheLapsedSchedule() throws Exception {
        // hour, days since the last login, logins in a row, 1 when it may go out
        int[][] cases = {{20, 1, 3, 1}, {17, 1, 3, 0}, {23, 1, 3, 0}, {18, 1, 6, 1}, {22, 1, 9, 1}, {20, 1, 4, 0},
                {20, 0, 3, 0}, {10, 0, 1, 1}, {23, 0, 1, 0}};
        for (int[] c : cases) {
            player(c[0], "");
            // A new player is made for each case, and the message names the hour, the days and the
            // run of a case that fails.
            assertEquals(c[0] + "h " + c[1] + " " + c[2], c[3] == 1, seen(c[1], c[2]).canSendSpinnerNotif());
        }
        clockAt(20);
        List<Integer> lapsed = new ArrayList<Integer>();
        for (int days = 1; days <= 41; days++) {
            // Lapsed day n means a last login n + 1 days ago, so lapsed day 1 is a last login two
            // days ago, all at 20:30.
            if (seen(days + 1, 1).canSendSpinnerNotif()) {
                lapsed.add(days);
            }
        }
        assertEquals(List.of(1, 2, 3, 7, 15, 19, 27, 34, 41), lapsed);
        game.state.put("numSpinsLeft", 0);
        // With no spins left, even lapsed day 1, which is on the schedule, sends nothing.
        assertFalse(seen(2, 1).canSendSpinnerNotif());
    }

    /** The kind of notification posted, then taken away; "-" when none. */
    private String kind() {
        String text = posted();
        int[] texts = {R.string.solve_me_text, R.string.clue_text, R.string.reached_level, R.string.cracked_emoji_code, R.string.won_jackpot};
        String[] kinds = {"bored", "hint", "levelup", "crack", "jackpot"};
        for (int i = 0; i < texts.length; i++) {
            // Texts are compared after %FRIEND_NAME% is replaced by Ann; any other text, and "-",
            // is returned unchanged.
            if (app.getString(texts[i]).replace("%FRIEND_NAME%", "Ann").equals(text)) {
                return kinds[i];
            }
        }
        return text;
    }

    @Test
    public void lapsedDaysPickTheLapserAndSocialCardsAndSocialGoesAtMiddayAndInTheEvening() throws Exception {
        player(20, "1001");
        friend("Ann Lee", "2002");
        List<String> lapser = new ArrayList<String>();
        List<String> social = new ArrayList<String>();
        for (int days = 0; days <= 9; days++) {
            // Each lapsed day is tried with type 5 and then type 8, and each try is read and
            // cancelled by kind, so the two never mix.
            seen(days + 1, 1).handleNotif(5, false);
            lapser.add(kind());
            seen(days + 1, 1).handleNotif(8, false);
            social.add(kind());
        }
        // Lapsed days 1 and 9 give bored and days 2 and 5 give hint. The social card goes levelup,
        // crack, jackpot on days 2 to 4, and levelup again on day 6.
        assertEquals(List.of("-", "bored", "hint", "-", "-", "hint", "-", "-", "-", "bored"), lapser);
        assertEquals(List.of("-", "-", "levelup", "crack", "jackpot", "-", "levelup", "-", "-", "-"), social);

        List<String> hours = new ArrayList<String>();
        for (int hour = 0; hour < 24; hour++) {
            clockAt(hour);
            CustomNotification notif = CustomNotification.get();
            // Each entry is the hour with 7 and/or 8 put in front when that type may go out: type
            // 7 at 11 and 12, type 8 from 19 to 22.
            hours.add((notif.canSendSocialNotif(7) ? "7" : "") + (notif.canSendSocialNotif(8) ? "8" : "") + hour);
        }
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 711, 712, 13, 14, 15, 16, 17, 18, 819, 820, 821, 822, 23]", hours.toString());

        // a puzzle whose images are not fetched yet sends nothing
        game.state.put("bucket", 2).put("lastTurnCompleted", true);
        // Bucket 2, with the last turn completed, deals a new puzzle whose images were never
        // downloaded.
        game.initNextWord();
        seen(2, 1).handleNotif(5, false);
        assertEquals("-", kind());
    }

    @Test
    public void senderAndPlayWithFriendsWaitAWeekAfterEither() throws Exception {
        player(20, "1001");
        friend("Ann Lee", "2002");
        // Logging in today with a run of 1 or 2 allows the sender notice, but a login yesterday
        // with a run of 2 does not.
        assertTrue(seen(0, 1).canSendSendersNotif());
        assertFalse(seen(1, 2).canSendSendersNotif());
        assertTrue(seen(0, 2).canSendSendersNotif());
        CustomNotification.get().handleNotif(9, false);
        assertEquals(app.getString(R.string.invite_friends_notif), posted());
        // Once the sender notice is posted, a second one is held back.
        assertFalse(CustomNotification.get().canSendSendersNotif());

        User.get().reset();
        // Play-with-friends is also held back just after the sender notice.
        assertFalse(CustomNotification.get().canSendPlayWithFriendsNotif());
        // A lastFbConnectNotif put exactly 7 days back lets it through again.
        game.state.put("lastFbConnectNotif", Util.getCurrentTimestamp() - 7 * 86400);
        assertTrue(CustomNotification.get().canSendPlayWithFriendsNotif());
        fire(11);
        assertTrue(hasPicture(bigView(), R.id.playfriend_photo1));
        assertEquals(app.getString(R.string.play_with_friends), posted());
        assertFalse(CustomNotification.get().canSendPlayWithFriendsNotif());
    }

    @Test
    public void lapsedDaysCountOnAcrossTheYearEnd() throws Exception {
        player(20, "1001");
        friend("Ann Lee", "2002");
        // a last login numbered past today was last year's: the lapsed days count on across 365
        int today = Util.getDayOfYear();
        List<String> sent = new ArrayList<String>();
        for (int days : new int[] {1, 2, 3}) {
            // The number is past today, so it counts as last year's. Less 365 it is today - days -
            // 1, days + 1 back: for today 10 and days 1 it is 374, which less 365 is day 9, two
            // days ago.
            game.state.put("lastLogin", today + 365 - days - 1);
            CustomNotification.get().handleNotif(5, false);
            sent.add(kind());
            CustomNotification.get().handleNotif(8, false);
            sent.add(kind());
        }
        // These match lapsed days 1 to 3 of the earlier test: bored and none, hint and levelup,
        // none and crack.
        assertEquals(List.of("bored", "-", "hint", "levelup", "-", "crack"), sent);
    }
}
