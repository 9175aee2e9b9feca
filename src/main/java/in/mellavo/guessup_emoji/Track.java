package in.mellavo.guessup_emoji;

import android.content.Context;

/**
 * Usage counters queued for the game server, one queue per process.
 */
public class Track {
    private static Track track = null;
    private static Context context = null;

    private Track() {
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
        }
        return track;
    }

    public static void trackCounter(String counter, String kingdom, String phylum, String classField,
            String family, String genus, String species, String value, String extra) {
    }

    public void save() {
    }

    public void syncTracking() {
    }
}
