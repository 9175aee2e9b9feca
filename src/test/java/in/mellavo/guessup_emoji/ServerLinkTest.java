package in.mellavo.guessup_emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import in.mellavo.guessup_emoji.server.GameServerStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The server link against the game server stand-in on loopback: syncs, referrals, grants, downloads. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private Application app;
    private User user;
    private Game game;

    @Before
    public void newPlayer() throws Exception {
        // Fresh.withServer() also returns the Application, and the tests read started activities,
        // services and broadcasts from it.
        app = Fresh.withServer();
        game = Game.get();
        // a new device registers its player with the server
        user = User.get();
        Fresh.waitFor(() -> !user.getRefId().isEmpty());
    }

    @Test
    public void runtimeSyncChangesARuntimeValue() throws Exception {
        final Runtime runtime = Runtime.get();
        runtime.syncToServer();
        Fresh.waitFor(() -> runtime.getHintLvlLimit() == 8);
        assertEquals(720, runtime.getSpinWheelProb().getSpinWheelInterval());
    }

    @Test
    public void experimentsSyncAssignsVariantsAndAScreenFollowsItsVariant() throws Exception {
        ExperimentManager.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        final ExperimentManager epm = ExperimentManager.get();
        epm.syncToServer();
        Fresh.waitFor(() -> epm.getExperiment("invitometer") != null);
        String variant = epm.getExperiment("invitometer").getChosenVariant();
        // Either variant is accepted, since the test does not fix how the server allocates it.
        assertTrue(variant.equals("control") || variant.equals("invitometer_on"));
        assertFalse(epm.getExperiment("whatsapp_premium").getChosenVariant().isEmpty());

        InviteSuccessActivity success = Robolectric.buildActivity(InviteSuccessActivity.class).setup().get();
        success.showFreeCashScreen(null);
        // The expected next screen follows whichever variant was allocated.
        assertEquals(variant.equals("invitometer_on") ? InvitoMeterActivity.class.getName()
                : InviteActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVariantIsKeptWithinAVersionAndReallocatedAcrossVersionsAndADroppedExperimentGoes() throws Exception {
        ExperimentManager.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        ExperimentManager epm = ExperimentManager.get();
        String refId = user.getRefId();
        // Weights 1 and 0 force the allocation: onlyA can only pick a, onlyB only b.
        String onlyA = "[{'expName':'colors','version':'1','variants':[{'name':'a','weight':1},{'name':'b','weight':0}]}]";
        String onlyB = "[{'expName':'colors','version':'1','variants':[{'name':'a','weight':0},{'name':'b','weight':1}]}]";
        ExperimentManager.respHandler("sync", syncReply(refId, onlyA), true);
        assertEquals("a", epm.getExperiment("colors").getChosenVariant());
        // Same version, new weights: the variant already chosen is kept.
        ExperimentManager.respHandler("sync", syncReply(refId, onlyB), true);
        assertEquals("a", epm.getExperiment("colors").getChosenVariant());
        // the chosen variant is kept across a restart too
        Fresh.withServer();
        ExperimentManager.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        epm = ExperimentManager.get();
        assertEquals("a", epm.getExperiment("colors").getChosenVariant());
        // Bumping the version from 1 to 2 makes the experiment be allocated anew, and onlyB yields
        // b.
        ExperimentManager.respHandler("sync", syncReply(refId, onlyB.replace("'1'", "'2'")), true);
        assertEquals("b", epm.getExperiment("colors").getChosenVariant());
        // An empty experiment list from the server removes the experiment.
        ExperimentManager.respHandler("sync", syncReply(refId, "[]"), true);
        assertNull(epm.getExperiment("colors"));
    }

    /**
     * Builds a sync reply in which userExp and exp are JSON objects serialized to strings, and
     * ExperimentsArr is itself a string; the single-quoted arrays rely on org.json's lenient
     * parsing.
     */
    private static JSONObject syncReply(String refId, String experiments) throws Exception {
        return new JSONObject().put("userExp", new JSONObject().put("RefId", refId).put("Experiment", "[]").toString())
                .put("exp", new JSONObject().put("ExperimentsArr", experiments).toString());
    }

    /** Types the code into the popup the game shows, redeems it and returns the result shown. */
    private String redeem(String code) throws Exception {
        // confirmRefCode leaves its code-entry dialog in Game.popup, and the field is typed into
        // through the dialog's view.
        game.confirmRefCode("free_cash");
        final AlertDialog ask = Game.popup;
        ((EditText) shadowOf(ask).getView()).setText(code);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result arrives as a new dialog, so the wait ends once Game.popup is a different
        // object.
        Fresh.waitFor(() -> Game.popup != ask);
        return shadowOf(Game.popup).getMessage().toString();
    }

    @Test
    public void aFriendsCodeIsRedeemedOnceAndAWrongOrOwnCodeIsRefused() throws Exception {
        Robolectric.buildActivity(InviteActivity.class).setup();
        String owner = GameServerStandIn.newPlayer();
        int cash = game.getCash();

        assertEquals("That is not a player's code.", redeem("NOSUCH"));
        assertEquals("That is your own code: share it with your friends.", redeem(user.getRefId()));
        assertEquals(cash, game.getCash());
        // The code is matched without regard to case.
        assertEquals("Code accepted: +100 coins!", redeem(owner.toLowerCase()));
        assertEquals(cash + 100, game.getCash());
        assertEquals("You have already used a friend's code.", redeem(owner));
        assertEquals(owner, game.getReferrer());
        AlertDialog result = Game.popup;
        game.closeMessagePopup();
        assertFalse(result.isShowing());

        // The owner hears of the friend at the next request: coins and the invite success screen.
        user.refId = owner;
        Track.trackCounter("test", "owner", "", "", "", "", "", "0", "");
        Track.get().syncTracking();
        // The owner gets 100 coins on top of the 100 from redeeming, making cash plus 200.
        Fresh.waitFor(() -> game.getCash() == cash + 200);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteSuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(100, next.getIntExtra("cash", 0));
        assertEquals(1, next.getIntExtra("friends", 0));
    }

    @Test
    public void aCodeRedeemedAfterConnectingFacebookShowsItsResultOnTheInviteScreen() throws Exception {
        String owner = GameServerStandIn.newPlayer();
        ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class).setup();
        // Asks for Facebook login, then closes that screen and resumes the invite screen, as a
        // player returning would.
        invite.get().inviteViaFb(null);
        invite.pause();
        ActivityController<FBLoginActivity> connect = Robolectric.buildActivity(FBLoginActivity.class,
                shadowOf(invite.get()).getNextStartedActivity()).setup();
        connect.get().closeActivity(null);
        connect.pause().stop().destroy();
        invite.resume();
        assertEquals("Code accepted: +100 coins!", redeem(owner));
        // The result popup must be attached to the resumed invite screen, not to the destroyed
        // login screen.
        assertSame(invite.get(), ((ContextWrapper) Game.popup.getContext()).getBaseContext());
    }

    @Test
    public void anInstallReferrerWithUtmTermRefBeforeTheFirstOpenRedeemsTheCode() throws Exception {
        String owner = GameServerStandIn.newPlayer();
        // the broadcast comes before the game is first opened: no Game in the process yet
        Fresh.start();
        User.setContext(app);
        Track.setContext(app);
        // The referrer extra is URL-encoded, so %3D stands for = and %26 for &, giving
        // utm_source=friend, utm_term=ref and utm_content set to the owner's code.
        new ReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dfriend%26utm_term%3Dref%26utm_content%3D" + owner));
        // Redeeming before the first open writes game.json, so the test waits for that file before
        // reading the Game.
        Fresh.waitFor(() -> app.getFileStreamPath("game.json").exists());
        Game.setContext(app);
        // 50 starting coins plus 100 for the friend's code.
        assertEquals(150, Game.get().getCash());
        assertEquals(owner, Game.get().getReferrer());
    }

    @Test
    public void trackingIsSyncedAndWhatTheServerTookIsDropped() throws Exception {
        Track.trackCounter("test", "tracking", null, "", "", "", "", "1", "");
        // The counter just added is the last one in the list.
        final JSONObject counter = Track.counters.get(Track.counters.size() - 1);
        Track track = Track.get();
        track.save();
        track.syncTracking();
        // Ends once the counters the server accepted are dropped from the list.
        Fresh.waitFor(() -> !Track.counters.contains(counter));
        assertTrue(GameServerStandIn.tracked.stream().anyMatch(received ->
                received.optString("id").equals(counter.optString("id")) && received.optString("kingdom").equals("tracking")));
    }

    /** Runs the downloads asked for so far and returns the result each batch broadcast. */
    private String runDownloads() {
        // Runs every queued service intent synchronously through DownloadService; if nothing was
        // broadcast, get(-1) throws.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(DownloadService.class, intent).handleIntent();
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra("result");
    }

    @Test
    public void aLaterBucketsImagesAreDownloaded() throws Exception {
        // Swaps in a three-bucket bank where only bucket 2 has images, then restores the saved
        // bank once the downloads are queued.
        JSONObject bank = Words.wBank;
        Words.init("{'all':[{'bucket':[]},{'bucket':[]},{'bucket':[{'w':'kite','img':['kite_a','kite_b']}]}]}");
        final boolean[] done = {false};
        Util.downloadBucketImages(2, () -> done[0] = true);
        Words.wBank = bank;
        assertEquals("" + Activity.RESULT_OK, runDownloads());
        // The callback fires only after the downloaded files are in place.
        Fresh.waitFor(() -> done[0]);
        assertTrue(new File(Util.getImageDirPath(), "kite_a.png").length() > 0);
        assertTrue(Util.imageExists("kite_b.png"));
    }

    @Test
    public void aNameOutsideTheImageFolderIsRefused() throws Exception {
        // The name climbs out of the image folder with ../; the check below shows that no file is
        // written there.
        Util.downloadImage("https://static.example/guessup_emoji3/images/x.png", "../outside.png");
        runDownloads();
        assertFalse(new File(Util.getImageDirPath(), "../outside.png").exists());
    }

    @Test
    public void aFailedDownloadOrABatchWithNothingToFetchIsNotReportedAsDone() throws Exception {
        String first = Controller.mapUrl("https://static.example/guessup_emoji3/images/first.png");
        // Binding a socket and then closing it gives a port with nothing listening, so fetching
        // from it fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, new Intent()).create().get();
        // One good URL yields OK; an empty batch and a batch whose second URL fails both yield
        // CANCELED.
        String[][] batches = {{first}, {}, {first, "http://localhost:" + closed.getLocalPort() + "/x.png"}};
        String[] results = new String[batches.length];
        for (int i = 0; i < batches.length; i++) {
            JSONObject downloads = new JSONObject();
            for (String url : batches[i]) {
                downloads.put(url, url.substring(url.lastIndexOf('/') + 1));
            }
            // Calls onHandleIntent directly on one created service, batch after batch.
            service.onHandleIntent(new Intent().putExtra("downloads", downloads.toString()).putExtra("info", "{\"type\":0}"));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            results[i] = sent.get(sent.size() - 1).getStringExtra("result");
        }
        assertEquals(Activity.RESULT_OK + " " + Activity.RESULT_CANCELED + " " + Activity.RESULT_CANCELED,
                String.join(" ", results));
    }

    @Test
    public void aNon200ReplyEndsTheBatch() throws Exception {
        String images = "https://static.example/guessup_emoji3/images/";
        // The test expects first.png written and last.png not, so it relies on the batch visiting
        // the entries in the order they were put, with missing.txt getting a non-200 reply in
        // between.
        JSONObject downloads = new JSONObject().put(Controller.mapUrl(images + "first.png"), "first.png")
                .put(Controller.mapUrl(images + "missing.txt"), "missing.png")
                .put(Controller.mapUrl(images + "last.png"), "last.png");
        app.startService(new Intent(app, DownloadService.class).putExtra("downloads", downloads.toString())
                .putExtra("info", "{\"type\":0}"));
        assertEquals("" + Activity.RESULT_CANCELED, runDownloads());
        assertTrue(Util.imageExists("first.png"));
        assertFalse(Util.imageExists("last.png"));
    }
}
