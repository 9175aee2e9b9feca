package in.mellavo.guessup_emoji;

import android.content.Context;

import com.facebook.Session;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's Facebook friends: those who play and those who can be invited. Kept in
 * friends.json; attemptUpdate fetches both lists again once a day while logged into Facebook, and
 * the game server tells the refIds of the friends who play.
 */
public class Friends {
    private static final String FILE_NAME = "friends.json";
    private static Friends friends = null;
    private static Context context = null;
    private static Controller friendsController = null;

    // Name and picture file of friends whose pictures were downloaded.
    public ArrayList<String[]> friendsImages = new ArrayList<String[]>();
    // Friends to invite ({"id", "name", "picture"}) and the place of the next batch among them.
    private JSONArray invitable = new JSONArray();
    private int nextInvite = 0;
    // Friends who play ({"id", "name"}, and "refId" once the game server has told it).
    private JSONArray playing = new JSONArray();
    private long lastUpdate = 0;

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
            friends.load();
        }
        return friends;
    }

    private void load() {
        try {
            FileInputStream fin = context.openFileInput(FILE_NAME);
            JSONObject json = new JSONObject(Util.getStringFromInputStream(fin));
            fin.close();
            invitable = json.getJSONArray("invitable");
            nextInvite = json.getInt("nextInvite");
            playing = json.getJSONArray("playing");
            lastUpdate = json.getLong("lastUpdate");
        } catch (FileNotFoundException e) {
            // no friends fetched yet
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save() {
        try {
            JSONObject json = new JSONObject().put("invitable", invitable).put("nextInvite", nextInvite)
                    .put("playing", playing).put("lastUpdate", lastUpdate);
            FileOutputStream fOut = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            fOut.write(json.toString().getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Lists the pictures downloaded so far; fetches both lists when a day has passed. */
    public void attemptUpdate() {
        friendsImages.clear();
        for (int i = 0; i < invitable.length(); i++) {
            JSONObject friend = invitable.optJSONObject(i);
            String name = friend.optString("name");
            if (Util.imageExists(name.replaceAll("\\s+", "").toLowerCase() + ".png")) {
                friendsImages.add(new String[]{name, picture(friend)});
            }
        }
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened() || Util.getCurrentTimestamp() - lastUpdate < 24 * 3600) {
            return;
        }
        lastUpdate = Util.getCurrentTimestamp();
        FacebookUtil.getInvitableFriends();
        FacebookUtil.getPlayingFriends(5000, FacebookUtil.REQ_FRIENDS);
    }

    /** Facebook's reply to FacebookUtil's request of the friends to invite or of the friends who play. */
    static void fbResponse(int reqType, JSONObject resp) {
        if (friends == null) {
            return;
        }
        if (reqType == FacebookUtil.REQ_INVITABLE_FRIENDS) {
            friends.setInvitable(resp);
        } else {
            friends.setPlaying(resp);
        }
    }

    private static String picture(JSONObject friend) {
        return friend.optJSONObject("picture").optJSONObject("data").optString("url");
    }

    /** Facebook's invitable friends ({"data": [...]}); their pictures are fetched. */
    void setInvitable(JSONObject resp) {
        invitable = resp.optJSONArray("data");
        if (nextInvite >= invitable.length()) {
            nextInvite = 0;
        }
        for (int i = 0; i < invitable.length(); i++) {
            JSONObject friend = invitable.optJSONObject(i);
            String fileName = friend.optString("name").replaceAll("\\s+", "").toLowerCase() + ".png";
            if (!Util.imageExists(fileName)) {
                Util.downloadImage(picture(friend), fileName);
            }
        }
        save();
    }

    /** Facebook's friends who play ({"data": [...]}); the game server is asked for their refIds. */
    private void setPlaying(JSONObject resp) {
        playing = resp.optJSONArray("data");
        String ids = "";
        for (int i = 0; i < playing.length(); i++) {
            ids += (i == 0 ? "" : ",") + playing.optJSONObject(i).optString("id");
        }
        save();
        HashMap<String, String> map = User.getBaseMap();
        map.put("fbIds", ids);
        if (friendsController == null) {
            friendsController = new Controller("ws://games.example:10002/ws");
        }
        friendsController.sendRequest("friends", "getRefIds", map);
    }

    /**
     * The reply to getRefIds: {"refIds": {fbid: refId}} for the friends the server knows as
     * players. The friends' leaderboard is synced with them.
     */
    public static void respHandler(String action, JSONObject data, boolean success) {
        if (!success || friends == null) {
            return;
        }
        JSONObject refIds = data.optJSONObject("refIds");
        try {
            for (int i = 0; i < friends.playing.length(); i++) {
                JSONObject friend = friends.playing.getJSONObject(i);
                friend.put("refId", refIds.optString(friend.getString("id")));
            }
            friends.save();
            LeaderBoard.get().syncToServer(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Comma separated ids of the next friends to invite, fifty at most; after the last, the first again. */
    public String getNextBatch() {
        String batch = "";
        for (int i = 0; i < 50 && nextInvite < invitable.length(); i++, nextInvite++) {
            batch += (i == 0 ? "" : ",") + invitable.optJSONObject(nextInvite).optString("id");
        }
        if (nextInvite >= invitable.length()) {
            nextInvite = 0;
        }
        save();
        return batch;
    }

    /** Comma separated refIds of the friends who play. */
    public String getPSFriendsIds() {
        String ids = "";
        for (int i = 0; i < playing.length(); i++) {
            String refId = playing.optJSONObject(i).optString("refId");
            if (!refId.isEmpty()) {
                ids += (ids.isEmpty() ? "" : ",") + refId;
            }
        }
        return ids;
    }

    public String getFriendsName(String refId) {
        return friendWith(refId).optString("name");
    }

    public String getFriendsFbid(String refId) {
        return friendWith(refId).optString("id");
    }

    private JSONObject friendWith(String refId) {
        for (int i = 0; i < playing.length(); i++) {
            if (playing.optJSONObject(i).optString("refId").equals(refId)) {
                return playing.optJSONObject(i);
            }
        }
        return new JSONObject();
    }
}
