package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The player's identity, one per process: set the activity or context, then get(). It is kept in
 * user.json; on the first start the device gets an id and the game server a new player, whose
 * refId (also the player's referral code) the reply brings.
 */
public class User {
    private static User user = null;
    private static Context context = null;
    private static Controller userController = null;

    String refId = "";
    private String deviceId = "";
    private String createdAt = "";
    private String name = "";
    private String email = "";
    private String gender = "";
    private String fbid = "";
    private boolean logoutClicked = false;

    private User() {
    }

    public static void setActivity(Activity activity) {
        context = activity;
    }

    public static void setContext(Context con) {
        context = con;
    }

    public static User get() throws Exception {
        if (context == null) {
            throw new Exception("User context needs to be set before getting user object.");
        }
        if (user == null) {
            user = new User();
            user.load();
            if (user.refId.equals("")) {
                user.register();
            }
        }
        return user;
    }

    /** The parameters every request to the game server carries. */
    public static HashMap<String, String> getBaseMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (user != null) {
            map.put("refId", user.refId);
            map.put("deviceId", user.deviceId);
        }
        return map;
    }

    private void load() {
        try {
            FileInputStream fin = context.openFileInput("user.json");
            JSONObject json = new JSONObject(Util.getStringFromInputStream(fin));
            fin.close();
            refId = json.getString("refId");
            deviceId = json.getString("deviceId");
            createdAt = json.getString("createdAt");
            name = json.getString("name");
            email = json.getString("email");
            gender = json.getString("gender");
            fbid = json.getString("fbid");
            logoutClicked = json.getBoolean("logoutClicked");
        } catch (FileNotFoundException e) {
            // the first start on this device
            deviceId = UUID.randomUUID().toString();
            createdAt = "" + Util.getCurrentTimestamp();
            save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("refId", refId);
            json.put("deviceId", deviceId);
            json.put("createdAt", createdAt);
            json.put("name", name);
            json.put("email", email);
            json.put("gender", gender);
            json.put("fbid", fbid);
            json.put("logoutClicked", logoutClicked);
            FileOutputStream fOut = context.openFileOutput("user.json", Context.MODE_PRIVATE);
            fOut.write(json.toString().getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void register() {
        if (userController == null) {
            userController = new Controller("ws://games.example:10002/ws");
        }
        HashMap<String, String> map = getBaseMap();
        map.put("deviceHash", getDeviceHash());
        map.put("createdAt", createdAt);
        userController.sendRequest("user", "register", map);
    }

    /**
     * The reply to register: the new player's refId, kept unless one is known already. The
     * experiments, which wait for a refId, are synced then.
     */
    public static void respHandler(String action, JSONObject data, boolean success) {
        if (success && action.equals("register") && user != null && user.refId.equals("")) {
            user.refId = data.optString("refId");
            user.save();
            try {
                ExperimentManager.get().syncToServer();
            } catch (Exception e) {
                // no experiment manager yet: it syncs when it starts
            }
        }
    }

    /** Forgets the Facebook profile; the player keeps the refId. */
    public void reset() {
        name = "";
        email = "";
        gender = "";
        fbid = "";
    }

    public void setLogoutClicked(boolean clicked) {
        logoutClicked = clicked;
    }

    /** The Facebook profile the player logged in with; saved. */
    public void setFbProfile(String name, String email, String gender, String fbid) {
        this.name = name;
        this.email = email;
        this.gender = gender;
        this.fbid = fbid;
        save();
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public String getRefId() {
        return refId;
    }

    public String getDeviceHash() {
        return hash(deviceId);
    }

    /** Changes whenever the profile the server knows (name, email, gender) changes. */
    public String getInfoHash() {
        return hash(name + "|" + email + "|" + gender);
    }

    public String getCurDevice() {
        return deviceId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getFbid() {
        return fbid;
    }

    public String getFbHash() {
        return fbid.equals("") ? "" : hash(fbid);
    }
}
