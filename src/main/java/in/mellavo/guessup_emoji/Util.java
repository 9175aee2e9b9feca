package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.facebook.UiLifecycleHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: streams, JSON maps, time, images, intents and messages.
 */
public class Util {
    private static final Random random = new Random();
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

    /** A friend whose picture was downloaded, at random: {name, picture file}; null when there is none. */
    public static String[] getRandomFriend(Context context) {
        try {
            Friends.setContext(context);
            ArrayList<String[]> friends = Friends.get().friendsImages;
            return friends.isEmpty() ? null : friends.get(random.nextInt(friends.size()));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLoggedIntoFb() {
        return false;
    }

    public static void fbLoginClick(Activity activity, String source) {
    }

    public static boolean showFbDialog(Activity activity, String action, Bundle params, Game game,
            int requestCode, Runnable onSuccess, String textForReq, int instigator, String extra) {
        return false;
    }

    public static void inviteViaFb(Activity activity, Game game, User user, int requestCode, String from) {
    }

    public static boolean shareOnFb(Activity activity, UiLifecycleHelper uiHelper) {
        return false;
    }

    public static void shareOnWhatsapp(Activity activity, String refId, String from) {
    }

    public static boolean shareTwitter(User user, Activity activity, String from) {
        return false;
    }

    public static void askSupport(User user, Game game, Activity activity) {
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
                int hours = (int) (43200L + game.getLastWatchEarn() - getCurrentTimestamp() + 3599) / 3600;
                showMessage(activity, activity.getResources().getString(R.string.next_video).replace("%H%", "" + hours));
            } else if (com.jirbo.adcolony.AdColony.statusForZone("YOUR_ADCOLONY_ZONE_ID").equals("active")) {
                new com.jirbo.adcolony.AdColonyV4VCAd("YOUR_ADCOLONY_ZONE_ID").show();
            } else {
                showMessage(activity, activity.getResources().getString(R.string.error_generic));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
