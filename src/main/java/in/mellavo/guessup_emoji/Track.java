package in.mellavo.guessup_emoji;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage counters queued for the game server, one queue per process: trackCounter queues one,
 * save keeps the queue in track.json, syncTracking sends it and the reply drops the counters the
 * server took (by their ids). The file goes through the application's context: DownloadService
 * sets its own before it is attached.
 */
public class Track {
    private static final String[] FIELDS = {"counter", "kingdom", "phylum", "class", "family", "genus",
            "species", "value", "extra"};

    private static Track track = null;
    private static Context context = null;
    private static Controller trackController = null;
    // Counters the server has not taken yet, oldest first.
    static final ArrayList<JSONObject> counters = new ArrayList<JSONObject>();

    private Track() {
        if (trackController == null) {
            trackController = new Controller("ws://games.example:10002/ws");
        }
    }

    public static void setContext(Context con) {
        context = con;
    }

    public static Track get() throws Exception {
        if (context == null) {
            throw new Exception("Track context needs to be set before getting track object.");
        }
        if (track == null) {
            track = new Track();
            track.load();
        }
        return track;
    }

    public static void trackCounter(String counter, String kingdom, String phylum, String classField,
            String family, String genus, String species, String value, String extra) {
        String[] values = {counter, kingdom, phylum, classField, family, genus, species, value, extra};
        JSONObject entry = new JSONObject();
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                entry.put(FIELDS[i], values[i] == null ? "" : values[i]);
            }
            entry.put("ts", Util.getCurrentTimestamp());
            entry.put("id", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        synchronized (counters) {
            counters.add(entry);
        }
    }

    /** Counters kept by an earlier run go before those queued since. */
    private void load() {
        try {
            FileInputStream fin = Application.getContext().openFileInput("track.json");
            JSONArray saved = new JSONArray(Util.getStringFromInputStream(fin));
            fin.close();
            synchronized (counters) {
                for (int i = saved.length() - 1; i >= 0; i--) {
                    counters.add(0, saved.getJSONObject(i));
                }
            }
        } catch (FileNotFoundException e) {
            // nothing kept yet
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            String saved;
            synchronized (counters) {
                saved = new JSONArray(counters).toString();
            }
            FileOutputStream fOut = Application.getContext().openFileOutput("track.json", Context.MODE_PRIVATE);
            fOut.write(saved.getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void syncTracking() {
        HashMap<String, String> map = User.getBaseMap();
        synchronized (counters) {
            if (counters.isEmpty()) {
                return;
            }
            map.put("counters", new JSONArray(counters).toString());
        }
        trackController.sendRequest("track", "sync", map);
    }

    /** The reply to sync lists the ids of the counters the server took under "taken". */
    public static void respHandler(String action, JSONObject data, boolean success) {
        JSONArray taken = data.optJSONArray("taken");
        if (!success || taken == null) {
            return;
        }
        HashSet<String> ids = new HashSet<String>();
        for (int i = 0; i < taken.length(); i++) {
            ids.add(taken.optString(i));
        }
        synchronized (counters) {
            for (Iterator<JSONObject> it = counters.iterator(); it.hasNext(); ) {
                if (ids.contains(it.next().optString("id"))) {
                    it.remove();
                }
            }
        }
        if (track != null) {
            track.save();
        }
    }
}
