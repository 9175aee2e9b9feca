/*
 * Keeps one shared, lazily built holder for Facebook app requests and friend lists, saved as JSON
 * in the private file fb_requests.json. setContext must run before get(), which creates the
 * instance, loads the file and stores it in fbRequestObj, and the static callbacks read that field
 * directly. A request response reaches handleOpenRequests, which sorts each request into a
 * per-type array in openOfType by its message text, then derives each type's distinct senders,
 * first sender and counts. Friend responses fill fbPlayingFriends and fbAllPlayingFriends, and
 * getNextBatch pages through the latter 50 ids at a time.
 */
package in.mellavo.guessup_emoji;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FbRequest {
    /**
     * The type codes 0 to 6 are also indexes into openOfType, so they must stay contiguous and
     * below NUM_REQ_TYPES.
     */
    public static final int INVITE = 0;
    public static final int ASK_COINS = 1;
    public static final int SEND_COINS = 2;
    public static final int ASK_HINT = 3;
    public static final int SEND_HINT = 4;
    public static final int ASK_SPINS = 5;
    public static final int SEND_SPINS = 6;
    /**
     * Set through setContext and used by get, load and save to open the private file.
     */
    private static Context context = null;
    /**
     * The single instance; static methods such as checkOpenRequests and clearRequests dereference
     * it without checking, so get() must have succeeded first.
     */
    private static FbRequest fbRequestObj = null;
    /**
     * One more than the highest type code; populateReqTypes creates this many empty arrays, one
     * per type.
     */
    private static final int NUM_REQ_TYPES = 7;
    /**
     * Timestamps from Util.getCurrentTimestamp, compared in that unit against the 300 limit in
     * checkOpenRequests and the 24 * 3600 limit in updatePlayingFriends.
     */
    private long lastUpdate = 0, lastUpdateFriendsFetch = 0;

    /**
     * Indexed by type code, each element a JSONArray of raw request objects; readers catch the
     * exception thrown when an index has no array yet.
     */
    private JSONArray openOfType = new JSONArray();
    /**
     * The raw "data" array of the last request response, bucketed by populateReqTypes.
     */
    private JSONArray openReqs = null;
    private int numMessages = 0;
    /**
     * Each requester array keeps null entries until processedRecipients sees a sender of that
     * type, and downloadFriendImage returns early on a null name.
     */
    private String[] firstSendCoinsRequester = new String[3]; // name fbId type
    private String[] firstAskCoinsRequester = new String[3];
    private String[] firstAskHintsRequester = new String[3];
    private String[] firstSendHintsRequester = new String[3];
    private String[] firstAskSpinsRequester = new String[3];
    private String[] firstSendSpinsRequester = new String[3];
    /**
     * Distinct sender counts, set by processedRecipients, reset to 0 in clearRequests and summed
     * by setNumMessages.
     */
    private int distinctAskCoinsMessages = 0;
    private int distinctSendCoinsMessages = 0;
    private int distinctAskSpinsMessages = 0;
    private int distinctSendSpinsMessages = 0;
    private int distinctAskHintsMessages = 0;
    private int distinctSendHintsMessages = 0;
    private HashMap<String, ArrayList<String>> recipientsMap;
    /**
     * Friend objects with "name" and "id" from the first friends response, saved and loaded with
     * the file.
     */
    private JSONArray fbPlayingFriends = new JSONArray();
    /**
     * Plain id strings; saveAllAppFriends appends to it, and getNextBatch pages through it by
     * index.
     */
    private ArrayList<String> fbAllPlayingFriends = new ArrayList<String>();

    /**
     * Replaced by the result of processedRecipients, which is null when that call fails.
     */
    private ArrayList<String> askedCoinsRecipients = new ArrayList<String>();
    private ArrayList<String> sentCoinsRecipients = new ArrayList<String>();
    private ArrayList<String> askedHintsRecipients = new ArrayList<String>();
    private ArrayList<String> sentHintsRecipients = new ArrayList<String>();
    private ArrayList<String> askedSpinsRecipients = new ArrayList<String>();
    private ArrayList<String> sentSpinsRecipients = new ArrayList<String>();

    /**
     * Each pair is a cursor into fbAllPlayingFriends: getNextBatch starts at the last value for
     * the type and writes where the next batch would begin into the temp value.
     */
    int tempLastReqTo = 0, lastReqTo = 0;
    /**
     * Set by getNextBatch once a batch reaches the end of the list; canSendToAppFriends returns
     * its negation.
     */
    boolean sentToAllAppFriends = false;
    int numAppFriends = 0;

    int lastAskCoinsReqTo = 0, tempLastAskCoinsReqTo = 0;
    boolean sentAskCoinsReqToAll = false;

    int lastSendCoinsReqTo = 0, tempLastSendCoinsReqTo = 0;
    boolean sentSendCoinsReqToAll = false;

    int lastAskSpinsReqTo = 0, tempLastAskSpinsReqTo = 0;
    boolean sentAskSpinsReqToAll = false;

    int lastSendSpinsReqTo = 0, tempLastSendSpinsReqTo = 0;
    boolean sentSendSpinsReqToAll = false;

    int lastAskHintsReqTo = 0, tempLastAskHintsReqTo = 0;
    boolean sentAskHintsReqToAll = false;

    int lastSendHintsReqTo = 0, tempLastSendHintsReqTo = 0;
    boolean sentSendHintsReqToAll = false;

    /**
     * Private, so instances come only from get().
     */
    private FbRequest() {
    }

    /**
     * Throws until setContext has run; load's result is not checked, so on a parse error the
     * fields read before it keep the file's values and the rest keep their defaults. Later calls
     * return the same object.
     */
    public static FbRequest get() throws Exception {
        if (context == null) {
            throw new Exception("FbRequest context must be initialized before asking for fbRequestObj object.");
        }
        if (fbRequestObj == null) {
            fbRequestObj = new FbRequest();
            fbRequestObj.load();
            Util.downloadNotifImages();
        }
        return fbRequestObj;
    }

    public static void setContext(Context context) {
        FbRequest.context = context;
    }

    private boolean load() {
        try {
            // A missing file throws FileNotFoundException, caught below, which leaves every field
            // at its default and still returns true.
            FileInputStream fin = context.openFileInput("fb_requests.json");
            String fbRequestData = Util.getStringFromInputStream(fin);
            fin.close();
            // Each getter below throws when its key is absent, so the first missing key stops the
            // reads and makes load return false.
            JSONObject json = new JSONObject(fbRequestData);
            Log.i("guessup_emoji", "fbRequestObj data:" + fbRequestData);
            openOfType = json.getJSONArray("openOfType");
            lastUpdate = json.getLong("lastUpdate");
            this.fbPlayingFriends = json.getJSONArray("fbPlayingFriends");
            this.lastReqTo = json.getInt("lastReqTo");
            this.sentToAllAppFriends = json.getBoolean("sentToAllAppFriends");
            this.numAppFriends = json.getInt("numAppFriends");
            this.sentAskCoinsReqToAll = json.getBoolean("sentAskCoinsReqToAll");
            this.sentSendCoinsReqToAll = json.getBoolean("sentSendCoinsReqToAll");
            this.sentAskSpinsReqToAll = json.getBoolean("sentAskSpinsReqToAll");
            this.sentAskHintsReqToAll = json.getBoolean("sentAskHintsReqToAll");
            this.lastAskCoinsReqTo = json.getInt("lastAskCoinsReqTo");
            this.lastSendCoinsReqTo = json.getInt("lastSendCoinsReqTo");
            this.lastAskSpinsReqTo = json.getInt("lastAskSpinsReqTo");
            this.lastAskHintsReqTo = json.getInt("lastAskHintsReqTo");

        } catch (FileNotFoundException e) {
            Log.i("guessup_emoji", "fbrequest file not found");
            // default values will be used
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("guessup_emoji", "Exception when reading fbRequestObj data.");
            return false;
        }

        return true;
    }

    /**
     * Builds a fresh object from the current fields and replaces the whole file; any exception,
     * including a failed write, returns false.
     */
    public boolean save() {
        JSONObject json = new JSONObject();
        try {
            json.put("fbPlayingFriends", fbPlayingFriends);
            json.put("lastUpdate", lastUpdate);
            json.put("lastUpdateFriendsFetch", lastUpdateFriendsFetch);
            json.put("lastReqTo", lastReqTo);
            json.put("numAppFriends", numAppFriends);
            json.put("openOfType", openOfType);
            json.put("sentToAllAppFriends", sentToAllAppFriends);
            json.put("lastAskCoinsReqTo", lastAskCoinsReqTo);
            json.put("lastSendCoinsReqTo", lastSendCoinsReqTo);
            json.put("lastAskSpinsReqTo", lastAskSpinsReqTo);
            json.put("lastAskHintsReqTo", lastAskHintsReqTo);

            json.put("sentAskCoinsReqToAll", sentAskCoinsReqToAll);
            json.put("sentSendCoinsReqToAll", sentSendCoinsReqToAll);
            json.put("sentAskSpinsReqToAll", sentAskSpinsReqToAll);
            json.put("sentAskHintsReqToAll", sentAskHintsReqToAll);

            Log.i("guessup_emoji", "Saving FbRequest file");
            FileOutputStream fOut = context.openFileOutput("fb_requests.json", Context.MODE_PRIVATE);
            try {
                // getBytes uses the platform default charset; the finally block closes the stream
                // even when the write throws.
                fOut.write(json.toString().getBytes());
            } finally {
                fOut.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public int getNumAppFriends() {
        return numAppFriends;
    }

    /**
     * Returns the live array, so changes made by a caller change the shared state.
     */
    public JSONArray getFbPlayingFriends() {
        return fbPlayingFriends;
    }

    /**
     * Returns the live list that getNextBatch pages through.
     */
    public ArrayList<String> getFbAllPlayingFriends() {
        return fbAllPlayingFriends;
    }

    /**
     * Fetches again only after more than 300 units since the last handled response; with
     * lastUpdate 1000, time 1301 fetches and 1300 does not.
     */
    public static void checkOpenRequests() {
        Log.i("guessup_emoji", "Checking open requests in android");
        long currentTimeStamp = Util.getCurrentTimestamp();
        if (currentTimeStamp - fbRequestObj.lastUpdate > 300) {
            FacebookUtil.getAllRequests();
        }
    }

    /**
     * Counts raw entries of the type, duplicates from one sender included, unlike the distinct
     * counts; an index without an array gives 0.
     */
    public int getNumMessages(int type) {
        int count = 0;
        try {
            if (openOfType != null) {
                JSONArray openMessagesArray = openOfType.getJSONArray(type);
                if (openMessagesArray != null)
                    count = openMessagesArray.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Builds a comma-separated batch of at most 50 ids, starting at the type's saved cursor.
     * Example with 120 friends and cursor 0: ids 0..49 are taken, the loop breaks with j = 50 and
     * no trailing comma, and tempLastReqTo becomes 50. Type 0 or an unknown type starts at 0.
     */
    public String getNextBatch(int type) {
        // toSelect counts the slots left in the batch of 50; j is the cursor into
        // fbAllPlayingFriends.
        int j = 0, toSelect = 50;
        int numFriends = 0;
        boolean sentToAll = false;
        String s = "";
        switch (type) {
            case ASK_COINS:
                j = lastAskCoinsReqTo;
                break;
            case SEND_COINS:
                j = lastSendCoinsReqTo;
                break;
            case ASK_HINT:
                j = lastAskHintsReqTo;
                break;
            case SEND_HINT:
                j = lastSendHintsReqTo;
                break;
            case ASK_SPINS:
                j = lastAskSpinsReqTo;
                break;
            case SEND_SPINS:
                j = lastSendSpinsReqTo;
                break;
        }

        // With an empty list the loop does not run, j equals numFriends at 0, and the result is an
        // empty string with the type marked as sent to all.
        numFriends = fbAllPlayingFriends.size();

        // On the 50th id, j is moved past it before the break so it points at the next unsent id.
        // With exactly 50 friends and cursor 0, j ends at 50, equal to numFriends, so no comma is
        // left and the type is marked sent to all.
        for (; j < numFriends; j++) {
            s += fbAllPlayingFriends.get(j);
            if (--toSelect == 0) {
                j++;
                break;
            }
            s += ",";
        }

        // Reaching the end may leave a trailing comma, which is stripped here. Only the asked
        // type is marked as sent to all; once sentToAllAppFriends is true this method never
        // clears it.
        if (j == numFriends) {
            if (s.endsWith(","))
                s = s.substring(0, s.length() - 1);
            sentToAllAppFriends = true;
            sentToAll = true;
            tempLastReqTo = 0;
        } else {
            tempLastReqTo = j;
        }

        // Copies the shared result into the asked type's own cursor and flag; INVITE and unknown
        // types only change tempLastReqTo.
        switch (type) {
            case ASK_COINS:
                tempLastAskCoinsReqTo = tempLastReqTo;
                sentAskCoinsReqToAll = sentToAll;
                break;
            case SEND_COINS:
                tempLastSendCoinsReqTo = tempLastReqTo;
                sentSendCoinsReqToAll = sentToAll;
                break;
            case ASK_HINT:
                tempLastAskHintsReqTo = tempLastReqTo;
                sentAskHintsReqToAll = sentToAll;
                break;
            case SEND_HINT:
                tempLastSendHintsReqTo = tempLastReqTo;
                sentSendHintsReqToAll = sentToAll;
                break;
            case ASK_SPINS:
                tempLastAskSpinsReqTo = tempLastReqTo;
                sentAskSpinsReqToAll = sentToAll;
                break;
            case SEND_SPINS:
                tempLastSendSpinsReqTo = tempLastReqTo;
                sentSendSpinsReqToAll = sentToAll;
                break;
        }

        return s;
    }

    public boolean canSendToAppFriends() {
        return !sentToAllAppFriends;
    }

    /**
     * Takes at most the first 50 ids in list order, each followed by a comma, then drops the final
     * comma: ["a","b","c"] gives "a,b,c,", then "a,b,c". An empty list gives "".
     */
    private String commaSeparatedString(ArrayList<String> ids) {
        String s = "";
        int count = 50;
        for (String id : ids) {
            s += id;
            s += ",";
            if (--count == 0)
                break;
        }

        if (!s.isEmpty())
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Asks for at most 10 friends with photos, and only when more than 24 * 3600 units have passed
     * since saveAllAppFriends last stamped lastUpdateFriendsFetch.
     */
    public void updatePlayingFriends() {
        long currentTime = Util.getCurrentTimestamp();
        if (currentTime - lastUpdateFriendsFetch > 24 * 3600) {
            FacebookUtil.getPlayingFriends(10, FacebookUtil.REQ_FRIENDS_PHOTOS);
        }
    }

    /**
     * Asks for up to 5000 friends with FacebookUtil.REQ_FRIENDS.
     */
    private void updateAllPlayingFriends() {
        FacebookUtil.getPlayingFriends(5000, FacebookUtil.REQ_FRIENDS);
    }

    /**
     * Each of these getters returns at most 50 ids, formatted by commaSeparatedString.
     */
    public String getAskedCoinsRecipients() {
        return commaSeparatedString(askedCoinsRecipients);
    }

    public String getSentCoinsRecipients() {
        return commaSeparatedString(sentCoinsRecipients);
    }

    public String getAskedSpinsRecipients() {
        return commaSeparatedString(askedSpinsRecipients);
    }

    public String getSentSpinsRecipients() {
        return commaSeparatedString(sentSpinsRecipients);
    }

    public String getAskedHintsRecipients() {
        return commaSeparatedString(askedHintsRecipients);
    }

    public String getSentHintsRecipients() {
        return commaSeparatedString(sentHintsRecipients);
    }

    /**
     * Keeps an existing friend list and only fills an empty one, downloading each friend's profile
     * picture. A missing "data" key or field throws before the full-list request, so that request
     * is skipped too.
     */
    public static void processAppFriends(JSONObject resp) {
        try {
            if (fbRequestObj.fbPlayingFriends.length() == 0) {
                fbRequestObj.fbPlayingFriends = resp.getJSONArray("data");
                for (int i = 0; i < fbRequestObj.fbPlayingFriends.length(); i++) {
                    JSONObject friendObj = fbRequestObj.fbPlayingFriends.getJSONObject(i);
                    String[] fbFriend = new String[]{friendObj.getString("name"), friendObj.getString("id")};
                    FacebookUtil.downloadProfilePic(fbFriend[0], fbFriend[1]);
                }
            }

            fbRequestObj.updateAllPlayingFriends();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends ids from the response in order, skipping those already in the list. The set is built
     * only from the existing list and is not updated inside the loop, so an id repeated within one
     * response is added each time.
     */
    public static void saveAllAppFriends(JSONObject resp) {
        try {
            JSONArray friends = resp.getJSONArray("data");
            String fbFriend;
            HashSet<String> hashSet = new HashSet<String>();
            hashSet.addAll(fbRequestObj.fbAllPlayingFriends);

            for (int i = 0; i < friends.length(); i++) {
                JSONObject friendObj = friends.getJSONObject(i);
                fbFriend = friendObj.getString("id");
                if (!hashSet.contains(fbFriend))
                    fbRequestObj.fbAllPlayingFriends.add(fbFriend);
            }

            // The count follows the list size, the new timestamp starts the 24-hour wait in
            // updatePlayingFriends, and save persists the result.
            fbRequestObj.numAppFriends = fbRequestObj.fbAllPlayingFriends.size();
            fbRequestObj.lastUpdateFriendsFetch = Util.getCurrentTimestamp();
            fbRequestObj.save();
            hashSet.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the six distinct counts; invites are not part of the total.
     */
    public void setNumMessages() {
        numMessages = distinctAskCoinsMessages + distinctSendCoinsMessages + distinctAskSpinsMessages
                + distinctSendSpinsMessages + distinctAskHintsMessages + distinctSendHintsMessages;
    }

    /**
     * Returns false both when the invite array is empty and when it cannot be read, since len then
     * stays 0.
     */
    public boolean areInvitesOpen() {
        boolean areOpen = true;
        int len = 0;
        try {
            len = openOfType.getJSONArray(INVITE).length();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("guessup_emoji", "Exception while reading invites");
        }

        if (len == 0) {
            Log.i("guessup_emoji", "No open invites");
            areOpen = false;
        }

        return areOpen;
    }

    /**
     * Steps run in this order: store the response data, rebuild the per-type arrays and counts,
     * stamp lastUpdate, maybe clear invites, then save. If "data" is missing it returns before the
     * stamp, so the next checkOpenRequests fetches again.
     */
    public static void handleOpenRequests(JSONObject reqData) {
        try {
            fbRequestObj.openReqs = reqData.getJSONArray("data");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("guessup_emoji", "Exception while reading reqs");
            return;
        }

        if (fbRequestObj == null) return;
        if (fbRequestObj.openReqs == null) return;

        fbRequestObj.populateReqTypes();

        // update the time stamp
        fbRequestObj.lastUpdate = Util.getCurrentTimestamp();

        if (fbRequestObj.areInvitesOpen()) {
            Game game = null;
            try {
                game = Game.get();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("guessup_emoji", "Exception while loading game");
                return;
            }

            // Open invites are cleared only when no referrer is set
            if (!game.getReferrer().equals("")) {
                Log.i("guessup_emoji", "Referrer is not empty"+game.getReferrer());
            } else {
                Log.i("guessup_emoji", "Clearing open invites in Android");
                FbRequest.clearRequests(FbRequest.INVITE);
            }
        }
        fbRequestObj.save();
    }

    /**
     * Returns the sender ids of one type in first-seen order without repeats, skipping entries
     * that lack "from"; the array [A, B, A] gives [A, B], a count of 2 and A as first requester.
     * It returns null when the index or a field cannot be read.
     */
    public ArrayList<String> processedRecipients(int key) {
        ArrayList<String> recipients = null;
        try {
            String fbid = "";
            String name = "";
            JSONArray openRequestsArray = null;
            if (openOfType == null) return null;

            openRequestsArray = openOfType.getJSONArray(key);
            recipients = new ArrayList<String>();
            Set<String> uniqueIds = new HashSet<String>();
            for (int i = 0; i < openRequestsArray.length(); i++) {
                if (openRequestsArray.getJSONObject(i).has("from")) {
                    JSONObject fromObject = openRequestsArray.getJSONObject(i).getJSONObject("from");
                    name = fromObject.getString("name");
                    fbid = fromObject.getString("id");
                    // The first entry with "from" records the first requester.
                    if (recipients.isEmpty()) {
                        switch (key) {
                            case FbRequest.ASK_COINS:
                                firstAskCoinsRequester[0] = name;
                                firstAskCoinsRequester[1] = fbid;
                                firstAskCoinsRequester[2] = String.valueOf(key);
                                break;
                            case FbRequest.SEND_COINS:
                                firstSendCoinsRequester[0] = name;
                                firstSendCoinsRequester[1] = fbid;
                                firstSendCoinsRequester[2] = String.valueOf(key);
                                break;
                            case FbRequest.ASK_HINT:
                                firstAskHintsRequester[0] = name;
                                firstAskHintsRequester[1] = fbid;
                                firstAskHintsRequester[2] = String.valueOf(key);
                                break;
                            case FbRequest.SEND_HINT:
                                firstSendHintsRequester[0] = name;
                                firstSendHintsRequester[1] = fbid;
                                firstSendHintsRequester[2] = String.valueOf(key);
                                break;
                            case FbRequest.ASK_SPINS:
                                firstAskSpinsRequester[0] = name;
                                firstAskSpinsRequester[1] = fbid;
                                firstAskSpinsRequester[2] = String.valueOf(key);
                                break;
                            case FbRequest.SEND_SPINS:
                                firstSendSpinsRequester[0] = name;
                                firstSendSpinsRequester[1] = fbid;
                                firstSendSpinsRequester[2] = String.valueOf(key);
                                break;
                        }

                    }
                    // The set makes a repeated sender count once, while the list keeps arrival
                    // order.
                    if (!uniqueIds.contains(fbid)) {
                        recipients.add(fbid);
                        uniqueIds.add(fbid);
                    }
                }
            }
            // Tested on the raw entry count, so an empty type leaves its previous distinct count
            // and first requester as they were.
            if (openRequestsArray.length() > 0) {
                switch (key) {
                    case FbRequest.ASK_COINS:
                        distinctAskCoinsMessages = recipients.size();
                        downloadFriendImage(firstAskCoinsRequester);
                        break;
                    case FbRequest.SEND_COINS:
                        distinctSendCoinsMessages = recipients.size();
                        downloadFriendImage(firstSendCoinsRequester);
                        break;
                    case FbRequest.ASK_HINT:
                        distinctAskHintsMessages = recipients.size();
                        downloadFriendImage(firstAskHintsRequester);
                        break;
                    case FbRequest.SEND_HINT:
                        distinctSendHintsMessages = recipients.size();
                        downloadFriendImage(firstSendHintsRequester);
                        break;
                    case FbRequest.ASK_SPINS:
                        distinctAskSpinsMessages = recipients.size();
                        downloadFriendImage(firstAskSpinsRequester);
                        break;
                    case FbRequest.SEND_SPINS:
                        distinctSendSpinsMessages = recipients.size();
                        downloadFriendImage(firstSendSpinsRequester);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        return recipients;
    }

    public int getDistinctSendCoinsMessages() {
        return distinctSendCoinsMessages;
    }

    public int getDistinctAskCoinsMessages() {
        return distinctAskCoinsMessages;
    }

    public int getDistinctAskHintsMessages() {
        return distinctAskHintsMessages;
    }

    public int getDistinctSendHintsMessages() {
        return distinctSendHintsMessages;
    }

    public int getDistinctAskSpinsMessages() {
        return distinctAskSpinsMessages;
    }

    public int getDistinctSendSpinsMessages() {
        return distinctSendSpinsMessages;
    }

    /**
     * facebookFriend is [name, id, type]. The file name is the name with all whitespace removed,
     * lowercased: "Mary Ann" becomes "maryann.png". Nothing is downloaded when that file already
     * exists, or when no requester has been recorded.
     */
    private void downloadFriendImage(String[] facebookFriend) {
        // Example: id 42 and name "Mary Ann" give a request for the picture of id 42 at 200 by
        // 200, saved as maryann.png.
        if (facebookFriend[0] == null) return;
        String url = "https://graph.facebook.com/" + facebookFriend[1] + "/picture?type=normal&width=200&height=200";
        String fileName;
        int type = Integer.valueOf(facebookFriend[2]);
        fileName = facebookFriend[0].replaceAll("\\s+", "").toLowerCase() + ".png";

        if (!Util.imageExists(fileName)) {
            Util.downloadImage(url, fileName);
        }
    }

    public String[] getFirstSendCoinsRequester() {
        return firstSendCoinsRequester;
    }

    public String[] getFirstAskCoinsRequester() {
        return firstAskCoinsRequester;
    }

    public String[] getFirstAskHintsRequester() {
        return firstAskHintsRequester;
    }

    public String[] getFirstSendHintsRequester() {
        return firstSendHintsRequester;
    }

    public String[] getFirstAskSpinsRequester() {
        return firstAskSpinsRequester;
    }

    public String[] getFirstSendSpinsRequester() {
        return firstSendSpinsRequester;
    }

    public int getTotalNumMessages() {
        return numMessages;
    }

    /**
     * Deletes each stored request of the type through FacebookUtil by its "id", going on after a
     * single failure. It then zeroes the type's count, recomputes the total, empties the local
     * array and saves. Nothing changes when the array is empty or cannot be read.
     */
    public static void clearRequests(int reqType) {
        JSONArray reqs;
        int len;
        try {
            reqs = fbRequestObj.openOfType.getJSONArray(reqType);
            len = reqs.length();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("guessup_emoji", "Exception while clearing requests");
            return;
        }

        if (len == 0) {
            Log.i("guessup_emoji", "No requests to clear of type:" + reqType);
        } else {
            // send deletion requests to Facebook
            String reqId;
            for (int i = 0; i < len; i++) {
                try {
                    reqId = reqs.getJSONObject(i).getString("id");
                    FacebookUtil.deleteRequest(reqId);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("guessup_emoji", "Exception while deleting request");
                }
            }

            switch (reqType) {
                case FbRequest.ASK_COINS:
                    fbRequestObj.distinctAskCoinsMessages = 0;
                    break;
                case FbRequest.SEND_COINS:
                    fbRequestObj.distinctSendCoinsMessages = 0;
                    break;
                case FbRequest.ASK_HINT:
                    fbRequestObj.distinctAskHintsMessages = 0;
                    break;
                case FbRequest.SEND_HINT:
                    fbRequestObj.distinctSendHintsMessages = 0;
                    break;
                case FbRequest.ASK_SPINS:
                    fbRequestObj.distinctAskSpinsMessages = 0;
                    break;
                case FbRequest.SEND_SPINS:
                    fbRequestObj.distinctSendSpinsMessages = 0;
                    break;
            }

            fbRequestObj.setNumMessages();

            // clear it from local data
            try {
                // The array is emptied even if some deletions above failed.
                fbRequestObj.openOfType.put(reqType, new JSONArray());
                fbRequestObj.save();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("guessup_emoji", "Exception while saving cleared requests");
            }
        }
    }

    /**
     * Example: "123_456" gives "123"; an id without an underscore comes back whole.
     */
    public String getReqIdFromReqObjId(String reqObjId) {
        // The id has the form "<first>_<second>"; the part before the underscore is returned
        return reqObjId.split("_")[0];
    }

    /**
     * Matches the lowercased message in the order "coins", "hint", "spin", so text holding both
     * "coins" and "hint" is a coins type. Within a match, "send" picks the ASK type and anything
     * else the SEND type: "please send me coins" gives ASK_COINS, while "here are some coins"
     * gives SEND_COINS. "hint" also matches "hints".
     */
    public int determineReqType(JSONObject reqInfo) {
        String msg = "";
        int reqType = FbRequest.INVITE;
        try {
            // A missing message leaves msg empty, which falls through to INVITE.
            msg = reqInfo.getString("message").toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (msg.indexOf("coins") != -1) {
            // it is either send or ask coins
            if (msg.indexOf("send") != -1)
                reqType = FbRequest.ASK_COINS;
            else
                reqType = FbRequest.SEND_COINS;
        } else if (msg.indexOf("hint") != -1) {
            // Same "send" rule as for coins.
            if (msg.indexOf("send") != -1)
                reqType = FbRequest.ASK_HINT;
            else
                reqType = FbRequest.SEND_HINT;
        } else if (msg.indexOf("spin") != -1) {
            // "spin" also matches "spins"; this is the last check, so other text stays INVITE.
            if (msg.indexOf("send") != -1)
                reqType = FbRequest.ASK_SPINS;
            else
                reqType = FbRequest.SEND_SPINS;
        }
        return reqType;
    }

    /**
     * Resets all seven arrays first, which drops entries from a previous response or from the
     * file, then buckets each request and recomputes the six recipient lists and the total. An
     * exception stops every later step.
     */
    private void populateReqTypes() {
        if (openReqs == null) return;
        JSONObject reqObj = null;
        int reqType = FbRequest.INVITE;
        try {
            for (int i = 0; i < NUM_REQ_TYPES; i++)
                openOfType.put(i, new JSONArray());

            for (int i = 0; i < openReqs.length(); i++) {
                reqObj = openReqs.getJSONObject(i);
                reqType = determineReqType(reqObj);

                // determineReqType only returns 0 to 6, all of which the reset above has created.
                openOfType.getJSONArray(reqType).put(reqObj);
            }

            sentCoinsRecipients = processedRecipients(FbRequest.SEND_COINS);
            askedCoinsRecipients = processedRecipients(FbRequest.ASK_COINS);
            sentHintsRecipients = processedRecipients(FbRequest.SEND_HINT);
            askedHintsRecipients = processedRecipients(FbRequest.ASK_HINT);
            sentSpinsRecipients = processedRecipients(FbRequest.SEND_SPINS);
            askedSpinsRecipients = processedRecipients(FbRequest.ASK_SPINS);

            setNumMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
