package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: streams, JSON maps, time, images, intents and messages.
 */
public class Util {
    private static final Random random = new Random();
    // The coins each friend's gift of coins brings when accepted.
    private static final int GIFT_COINS = 10;
    private static final String SHARE_URL = "https://games.example/share_guess?ref=";
    private static final String IMAGES_URL = "https://static.example/guessup_emoji3/images/";
    private static final String[] NOTIF_IMAGES = {"social_levelup_small", "social_levelup_large",
            "social_crack_small", "social_crack_large", "social_jackpot_small", "social_jackpot_large",
            "play_with_friends_bg", "play_with_friends_text1", "play_with_friends_text2", "sender_large_bg",
            "sender_small_text", "sender_large_text", "spinner_notif_small", "spinner_notif_large"};

    public static String getStringFromInputStream(InputStream is) throws IOException {
        return new String(getByteArrayFromInputStream(is), "UTF-8");
    }

    public static byte[] getByteArrayFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static String getJsonObjectString(HashMap<String, Boolean> map) {
        return new JSONObject(map).toString();
    }

    public static HashMap<String, Boolean> setJsonObjectStringToHashmap(String jsonString) throws JSONException {
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        JSONObject json = new JSONObject(jsonString);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getBoolean(key));
        }
        return map;
    }

    /** Seconds since the epoch. */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /** A random int from min (inclusive) to max (exclusive). */
    public static int getRandomIntInRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /** The folder downloaded images are kept in, ending with the path separator. */
    public static String getImageDirPath() {
        return Application.getContext().getFilesDir().getAbsolutePath() + File.separator + "images" + File.separator;
    }

    public static void checkAndCreateImageDir() {
        File dir = new File(getImageDirPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static boolean imageExists(String fileName) {
        return new File(getImageDirPath(), fileName).exists();
    }

    /** A wait in seconds as "Hh Mm", or "Mm" under an hour. */
    public static String timediff(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        return (hours > 0 ? hours + "h " : "") + minutes + "m";
    }

    /** A wait in seconds in words: "2 hours 5 minutes". */
    public static String getStringForTimeDiff(int seconds, Context context) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        String text = "";
        if (hours > 0) {
            text = hours + (hours == 1 ? " hour " : " hours ");
        }
        return text + minutes + (minutes == 1 ? " minute" : " minutes");
    }

    /** Puts the player's referral code and the coins it earns into a share text, then the link. */
    public static String formatShareText(String message, String url, String refId, String cash) {
        return message.replace("%C%", refId).replace("%CASH%", cash) + " " + url;
    }

    public static boolean isCallable(Intent intent, Context context) {
        return !context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The bitmap cut to a circle of the given diameter; null for no bitmap. */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, size, size);
        canvas.drawBitmap(scaled, rect, rect, paint);
        return output;
    }

    /** Slides the view out to the right over the given milliseconds and leaves it hidden. */
    public static void slideOutToRight(Activity activity, View view, int duration) {
        if (view == null) {
            return;
        }
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        slide.setDuration(duration);
        view.startAnimation(slide);
        view.setVisibility(View.GONE);
    }

    /** A popup with the message and an OK button, over the given screen. */
    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }

    /** The parameters a sync carries: the player's ids, and the level once the game is loaded. */
    public static HashMap<String, String> getBasicParams(User user) {
        HashMap<String, String> map = User.getBaseMap();
        try {
            map.put("level", "" + Game.get().getLevel());
        } catch (Exception e) {
            // no game yet
        }
        return map;
    }

    /** Fetches the file at url into the image folder under fileName. */
    public static void downloadImage(String url, String fileName) {
        HashMap<String, String> files = new HashMap<String, String>();
        files.put(url, fileName);
        startDownloads(files, "{\"type\":0}");
    }

    /** Fetches the art the custom notifications draw (CustomNotification checks these names). */
    public static void downloadNotifImages() {
        HashMap<String, String> files = new HashMap<String, String>();
        for (String name : NOTIF_IMAGES) {
            files.put(IMAGES_URL + "notif/" + name + ".png", name + ".png");
        }
        startDownloads(files, "{\"type\":2}");
    }

    /** Fetches the images of a bucket's words (name.png); onDone runs when the batch has ended. */
    public static void downloadBucketImages(int bucket, final Runnable onDone) {
        final String info = "{\"type\":1,\"bucket\":" + bucket + "}";
        HashMap<String, String> files = new HashMap<String, String>();
        Iterator<String> names = Words.getImagesInBucket(bucket).keys();
        while (names.hasNext()) {
            String name = names.next() + ".png";
            files.put(IMAGES_URL + name, name);
        }
        Application.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (info.equals(intent.getStringExtra("info"))) {
                    context.unregisterReceiver(this);
                    onDone.run();
                }
            }
        }, new IntentFilter("in.mellavo.guessup_emoji.download"));
        startDownloads(files, info);
    }

    /** Hands DownloadService the files (named URL to file name), their URLs mapped to the server. */
    private static void startDownloads(HashMap<String, String> files, String info) {
        try {
            JSONObject downloads = new JSONObject();
            for (String url : files.keySet()) {
                downloads.put(Controller.mapUrl(url), files.get(url));
            }
            Context context = Application.getContext();
            context.startService(new Intent(context, DownloadService.class)
                    .putExtra("downloads", downloads.toString()).putExtra("info", info));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A friend who plays whose picture the game fetched, as [name, Facebook id]; null when none is known. */
    public static String[] getRandomFriend(Context context) {
        try {
            JSONArray friends = FbRequest.get().getFbPlayingFriends();
            if (friends.length() == 0) {
                return null;
            }
            JSONObject friend = friends.getJSONObject(random.nextInt(friends.length()));
            return new String[]{friend.getString("name"), friend.getString("id")};
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLoggedIntoFb() {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    /**
     * Logs the player into Facebook: once the session opens, fills User's profile from /me, grants
     * the connect reward (once) and fetches the friends and the open requests.
     */
    public static void fbLoginClick(final Activity activity, final String source) {
        Track.trackCounter("home", "fb_connect", source, "click", "", "", "", "0", "");
        FacebookUtil.setActivity((FragmentActivity) activity);
        Session.openActiveSession(activity, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (!session.isOpened()) {
                    return;
                }
                new Request(session, "/me", null, HttpMethod.GET, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if (response.getError() == null) {
                            onFbLogin(activity, source, response.getGraphObject().getInnerJSONObject());
                        }
                    }
                }).executeAsync();
            }
        });
    }

    private static void onFbLogin(Activity activity, String source, JSONObject me) {
        try {
            User.get().setFbProfile(me.optString("name"), me.optString("email"), me.optString("gender"), me.optString("id"));
            Game.get().checkAndGrantCash();
            Track.trackCounter("home", "fb_connect", source, "success", "", "", "", "0", "");
            FbRequest.setContext(activity);
            FbRequest.get().updatePlayingFriends();
            FbRequest.checkOpenRequests();
            Friends.setContext(activity);
            Friends.get().attemptUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a Facebook dialog (FacebookUtil's app requests). When the request went, it does what
     * the request code asked for and shows it on the screen, then runs onSuccess. False when
     * there is no open session to show it with.
     */
    public static boolean showFbDialog(final Activity activity, String action, Bundle params, final Game game,
            final int requestCode, final Runnable onSuccess, final String textForReq, final int instigator, String extra) {
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            return false;
        }
        new WebDialog.Builder(activity, session, action, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                if (error != null || values.getString("request") == null) {
                    Track.trackCounter("request", textForReq, "" + requestCode, "cancel", "" + instigator, "", "", "0", "");
                    return;
                }
                Track.trackCounter("request", textForReq, "" + requestCode, "sent", "" + instigator, "", "", "0", "");
                requestSent(game, requestCode);
                if (activity instanceof MessageActivity) {
                    ((MessageActivity) activity).setupView();
                } else if (activity instanceof ResetLettersActivity) {
                    ((ResetLettersActivity) activity).setupView(false);
                } else if (activity instanceof RewardMulActivity) {
                    ((RewardMulActivity) activity).updateButton();
                }
                onSuccess.run();
            }
        }).build().show();
        return true;
    }

    /**
     * A request went. An ask or a gift stamps the time its screen's cooldown reads, and a batch of
     * friends who play moves that kind's place on to the next batch. Accepting friends' gifts
     * (codes 7, 12, 16) collects them, one a sender: GIFT_COINS coins, a spin, a letter of the
     * puzzle. Answered messages (7, 9, 12, 13, 15, 16) are cleared.
     */
    private static void requestSent(Game game, int requestCode) {
        try {
            FbRequest fb = FbRequest.get();
            switch (requestCode) {
                case 3:
                    game.setLastRequest(Game.LAST_ASK_HINTS);
                    fb.lastAskHintsReqTo = fb.tempLastAskHintsReqTo;
                    break;
                case 5:
                    game.setLastFbRequest();
                    break;
                case 7:
                    game.addCash(GIFT_COINS * fb.getDistinctSendCoinsMessages(), "fb_gift", "coins", "");
                    FbRequest.clearRequests(FbRequest.SEND_COINS);
                    break;
                case 8:
                    game.setLastRequest(Game.LAST_ASK_COINS);
                    fb.lastAskCoinsReqTo = fb.tempLastAskCoinsReqTo;
                    break;
                case 9:
                    FbRequest.clearRequests(FbRequest.ASK_COINS);
                    break;
                case 10:
                    game.setLastRequest(Game.LAST_SEND_COINS);
                    fb.lastSendCoinsReqTo = fb.tempLastSendCoinsReqTo;
                    break;
                case 11:
                    game.setLastRequest(Game.LAST_ASK_SPINS);
                    fb.lastAskSpinsReqTo = fb.tempLastAskSpinsReqTo;
                    break;
                case 12:
                    game.addSpin(fb.getDistinctSendSpinsMessages());
                    FbRequest.clearRequests(FbRequest.SEND_SPINS);
                    break;
                case 13:
                    FbRequest.clearRequests(FbRequest.ASK_SPINS);
                    break;
                case 15:
                    FbRequest.clearRequests(FbRequest.ASK_HINT);
                    break;
                case 16:
                    game.setFreeLetterGrant(fb.getDistinctSendHintsMessages());
                    FbRequest.clearRequests(FbRequest.SEND_HINT);
                    break;
            }
            game.save();
            fb.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Invites the next batch of friends who do not play yet, with the player's referral code. */
    public static void inviteViaFb(Activity activity, Game game, User user, int requestCode, String from) {
        if (!isLoggedIntoFb()) {
            game.showFbConnect(3);
            return;
        }
        try {
            Friends.setContext(activity);
            String friends = Friends.get().getNextBatch();
            FacebookUtil.sendAppRequest(activity, activity.getResources().getString(R.string.invite_friends),
                    shareText(activity, "fb_invite", user.getRefId()), game, friends, requestCode, "non_app",
                    friends.split(",").length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Shares the game, with the player's referral code, through Facebook's share dialog. */
    public static boolean shareOnFb(Activity activity, UiLifecycleHelper uiHelper) {
        try {
            FacebookDialog share = new FacebookDialog.ShareDialogBuilder(activity).setLink(SHARE_URL + "fb_share")
                    .setDescription(shareText(activity, "fb_share", User.get().getRefId())).build();
            uiHelper.trackPendingDialogCall(share.present());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void shareOnWhatsapp(Activity activity, String refId, String from) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp")
                .putExtra(Intent.EXTRA_TEXT, shareText(activity, "whatsapp", refId));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(activity, activity.getResources().getString(R.string.error_generic));
        }
    }

    /** Opens a tweet of the share text; false when nothing can show it. */
    public static boolean shareTwitter(User user, Activity activity, String from) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
                    + Uri.encode(shareText(activity, "twitter", user.getRefId())))));
        } catch (ActivityNotFoundException e) {
            return false;
        }
        Track.trackCounter("home", "share", "twitter", from, "", "", "", "0", "");
        return true;
    }

    /** A mail to support, with what support needs to know about the player. */
    public static void askSupport(User user, Game game, Activity activity) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@games.example"))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name) + " support")
                .putExtra(Intent.EXTRA_TEXT, "\n\nPlayer " + user.getRefId() + ", level " + game.getLevel()
                        + ", Android " + Build.VERSION.RELEASE + " on " + Build.MODEL);
        try {
            activity.startActivity(mail);
        } catch (ActivityNotFoundException e) {
            showMessage(activity, activity.getResources().getString(R.string.error_generic));
        }
    }

    /** The invite text with the player's referral code and the link, tagged with where it is shared. */
    private static String shareText(Activity activity, String ref, String refId) {
        return formatShareText(activity.getResources().getString(R.string.ref_text), SHARE_URL + ref, refId, "100");
    }

    public static String commonScreenshotPath() {
        return getImageDirPath() + "screenshot.png";
    }

    /**
     * Plays a rewarded video when one is due (one each 12 hours) and AdColony's zone has one; the
     * screen's V4VC listener grants the reward.
     */
    public static void showVideoAd(Activity activity) {
        try {
            Game game = Game.get();
            if (!game.isEligibleWatchEarn()) {
                int hours = (int) (Game.WATCH_EARN_INTERVAL + game.getLastWatchEarn() - getCurrentTimestamp() + 3599) / 3600;
                showMessage(activity, activity.getResources().getString(R.string.next_video).replace("%H%", "" + hours));
            } else if (AdColony.statusForZone("YOUR_ADCOLONY_ZONE_ID").equals("active")) {
                new AdColonyV4VCAd("YOUR_ADCOLONY_ZONE_ID").show();
            } else {
                showMessage(activity, activity.getResources().getString(R.string.error_generic));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
