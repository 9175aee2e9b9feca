/*
 * An experiment is built from JSON, and toJson writes back the same keys, so a saved experiment
 * reloads with its chosen variant. allocateVariant draws a variant by weight, while assignVariant
 * sets one directly. The LinkedHashMap keeps the variants in the order they arrived, which both
 * the weighted walk and toJson follow.
 */
package in.mellavo.guessup_emoji;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One A/B experiment as the experiment server sends it and experiment.json keeps it:
 * {"expName", "version", "gaDim", "variants": [{"name", "weight"}], "chosenVariant"}.
 */
public class Experiment {
    private static final Random random = new Random();

    private String expName;
    private String version;
    // Analytics custom dimension the chosen variant is reported under; -1 sends none.
    public int gaDim = -1;
    public String chosenVariant = "";
    private final LinkedHashMap<String, Integer> variants = new LinkedHashMap<String, Integer>();

    public Experiment(JSONObject json) throws JSONException {
        expName = json.getString("expName");
        version = json.getString("version");
        gaDim = json.optInt("gaDim", -1);
        // A missing chosenVariant reads as the empty string.
        chosenVariant = json.optString("chosenVariant", "");
        JSONArray arr = json.optJSONArray("variants");
        // A missing variants array leaves the map empty. A repeated name keeps its first position
        // but takes the last weight.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject variant = arr.getJSONObject(i);
            variants.put(variant.getString("name"), variant.getInt("weight"));
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("expName", expName);
        json.put("version", version);
        json.put("gaDim", gaDim);
        json.put("chosenVariant", chosenVariant);
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, Integer> variant : variants.entrySet()) {
            arr.put(new JSONObject().put("name", variant.getKey()).put("weight", variant.getValue()));
        }
        json.put("variants", arr);
        return json;
    }

    /** Picks one of the variants at random, each as likely as its weight. */
    public void allocateVariant() {
        // For weights A=1 and B=3, total is 4: a pick of 0 chooses A, and a pick of 1 to 3 chooses
        // B. When total is zero or less, chosenVariant is left as it was.
        int total = 0;
        for (int weight : variants.values()) {
            total += weight;
        }
        if (total <= 0) {
            return;
        }
        int pick = random.nextInt(total);
        for (Map.Entry<String, Integer> variant : variants.entrySet()) {
            pick -= variant.getValue();
            if (pick < 0) {
                chosenVariant = variant.getKey();
                return;
            }
        }
    }

    public void assignVariant(String variant) {
        chosenVariant = variant;
    }

    public String getExpName() {
        return expName;
    }

    public String getVersion() {
        return version;
    }

    public String getChosenVariant() {
        return chosenVariant;
    }
}
