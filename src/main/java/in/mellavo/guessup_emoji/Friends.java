package in.mellavo.guessup_emoji;

import android.content.Context;

import java.util.ArrayList;

/**
 * The player's Facebook friends: those who play and those who can be invited.
 */
public class Friends {
    private static Friends friends = null;
    private static Context context = null;

    // Name and picture file of friends whose pictures were downloaded.
    public ArrayList<String[]> friendsImages = new ArrayList<String[]>();

    private Friends() {
    }

    public static void setContext(Context con) {
        context = con;
    }

    public static Friends get() throws Exception {
        if (context == null) {
            throw new Exception("Friends context needs to be set before getting friends object.");
        }
        if (friends == null) {
            friends = new Friends();
        }
        return friends;
    }

    public void attemptUpdate() {
    }

    /** Comma separated ids of the next friends to invite. */
    public String getNextBatch() {
        return "";
    }

    /** Comma separated refIds of the friends who play. */
    public String getPSFriendsIds() {
        return "";
    }

    public String getFriendsName(String refId) {
        return "";
    }

    public String getFriendsFbid(String refId) {
        return "";
    }
}
