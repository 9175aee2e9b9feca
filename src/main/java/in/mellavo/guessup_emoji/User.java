package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

/**
 * The player's identity, one per process: set the activity or context, then get().
 */
public class User {
    private static User user = null;
    private static Context context = null;

    private String refId = "";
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
        }
        return user;
    }

    /** The parameters every request to the game server carries. */
    public static HashMap<String, String> getBaseMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (user != null) {
            map.put("refId", user.refId);
        }
        return map;
    }

    public void save() {
    }

    public void reset() {
        name = "";
        email = "";
        gender = "";
        fbid = "";
    }

    public void setLogoutClicked(boolean clicked) {
        logoutClicked = clicked;
    }

    public String getRefId() {
        return refId;
    }

    public String getDeviceHash() {
        return "";
    }

    public String getInfoHash() {
        return "";
    }

    public String getCurDevice() {
        return "";
    }

    public String getCreatedAt() {
        return "";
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
        return "";
    }
}
