/*
 * Holds process-wide tuning values for the game in one lazily created instance: hint word-length
 * thresholds, pulse counts, ad and prompt switches, spin-wheel odds and the spin prompt interval.
 * setContext must be called before get(), which builds the instance, creates the shared Controller
 * on first use, caches the User and loads values saved in runtime.json in private app storage.
 * syncToServer asks the server for new values over the Controller. The static respHandler applies
 * the reply, stamps lastSync and calls save, which writes every field back under the same keys
 * that load reads.
 */
package in.mellavo.guessup_emoji;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class Runtime {
    private static Runtime runtime = null;
    private static Context context = null;
    private static User user = null;
    /**
     * Static, so the one Controller built by the first constructor is reused for every sync
     * request.
     */
    private static Controller runtimeController = null;

    private int askFriends = 0;
    private int rateUs = 0;
    private int chartBoostAds = 0;
    
    /**
     * Defaults in effect until runtime.json or a server reply supplies values.
     */
    private int wLenNoHint = 0;
    private int wLenOneHint = 5;
    private int hintLvlLimit = 5;
    private int hintPulseAfter = 10; 
    private int askPulseAfter = 20;
    /**
     * Stored in minutes; getSpinAskInterval scales it by 60 when read.
     */
    private int spinAskInterval = 720;
    public SpinningWheelProb spinWheelProb = new SpinningWheelProb();
    
    private boolean friendBeatenPopup = false;
    
    /**
     * Set when a sync request goes out and cleared by respHandler on any reply, so only one
     * request is pending at a time.
     */
    private boolean syncInProgress = false;
    private long lastSync = 0;

    private Runtime() {
        if(Runtime.runtimeController == null){
            Runtime.runtimeController = new Controller("ws://games.example:10002/ws");
        }
        if(Runtime.user == null){
            try {
                Runtime.user = User.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws if setContext has not run, since load and save open files through that context. The
     * first successful call creates and loads the instance; later calls return the same one
     * without reloading.
     */
    public static Runtime get() throws Exception {
        if (Runtime.context == null) {
            throw new Exception(
                    "Runtime context needs to be set before getting runtime object.");
        }
        if (Runtime.runtime == null) {
            Runtime.runtime = new Runtime();
            Runtime.runtime.load();
        }
        return Runtime.runtime;
    }

    public static void setContext(Context context) {
        Runtime.context = context;
    }
    
    private long getLastSync(){
        return this.lastSync;
    }
    
    public int getAskFriends() {
        return this.askFriends;
    }
    
    public int getRateUs() {
        return this.rateUs;
    }
    
    public int getChartBoostAds() {
        return this.chartBoostAds;
    }
    
    public int getWLenNoHint() {
        return this.wLenNoHint;
    }
    
    public int getWLenOneHint() {
        return this.wLenOneHint;
    }
    
    public int getHintPulseAfter() {
        return this.hintPulseAfter;
    }
    
    public int getAskPulseAfter() {
        return this.askPulseAfter;
    }
    
    public int getHintLvlLimit() {
        return this.hintLvlLimit;
    }
    
    public SpinningWheelProb getSpinWheelProb(){
    	return this.spinWheelProb;
    }
    
    public int getSpinAskInterval(){
    	// The default 720 becomes 720*60 = 43200.
    	return this.spinAskInterval*60;
    }
    
    public boolean isFriendBeatenPopup(){
    	return this.friendBeatenPopup;
    }
    
    /**
     * A missing file keeps every default. Keys are read in order, so a missing or mistyped key
     * throws and leaves that field and all later ones at their defaults, while earlier ones keep
     * the loaded values.
     */
    private void load(){
        try {
            FileInputStream fin = Runtime.context.openFileInput("runtime.json");
            String runtimeString = Util.getStringFromInputStream(fin);
            fin.close();
            JSONObject runtimeJson = new JSONObject(runtimeString);
            this.askFriends =  runtimeJson.getInt("askFriends");            
            this.rateUs =  runtimeJson.getInt("rateUs");     
            this.chartBoostAds = runtimeJson.getInt("chartBoostAds");
            this.wLenNoHint = runtimeJson.getInt("wLenNoHint");
            this.wLenOneHint = runtimeJson.getInt("wLenOneHint");
            this.hintLvlLimit = runtimeJson.getInt("hintLvlLimit");
            this.hintPulseAfter = runtimeJson.getInt("hintPulseAfter");
            this.askPulseAfter = runtimeJson.getInt("askPulseAfter");
            this.lastSync = runtimeJson.getLong("lastSync");
            
            // The spin odds are stored as a JSON string inside the object and rebuilt by the
            // SpinningWheelProb constructor, matching toJsonString in save.
            this.spinWheelProb = new SpinningWheelProb(runtimeJson.getString("spinWheelProb"));
            this.spinAskInterval = runtimeJson.getInt("spinAskInterval");
            
            this.friendBeatenPopup = runtimeJson.getBoolean("friendBeatenPopup");
        } catch (FileNotFoundException e) {
            // no saved runtime yet, keep defaults
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean save(){
        boolean ret = false;
        try {
            // MODE_PRIVATE replaces any earlier file content; the method returns true only if
            // building, writing and closing all finish without an exception.
            FileOutputStream fOut = Runtime.context.openFileOutput(
                    "runtime.json", Context.MODE_PRIVATE);
            JSONObject runtimeJson = new JSONObject();
            runtimeJson.put("askFriends", this.askFriends);
            runtimeJson.put("rateUs", this.rateUs);
            runtimeJson.put("chartBoostAds", this.chartBoostAds);
            runtimeJson.put("wLenNoHint", this.wLenNoHint);
            runtimeJson.put("wLenOneHint", this.wLenOneHint);
            runtimeJson.put("hintLvlLimit", this.hintLvlLimit);
            runtimeJson.put("hintPulseAfter", this.hintPulseAfter);
            runtimeJson.put("askPulseAfter", this.askPulseAfter);
            runtimeJson.put("lastSync", this.lastSync);
            
            runtimeJson.put("spinWheelProb", this.spinWheelProb.toJsonString());
            runtimeJson.put("spinAskInterval", this.spinAskInterval);
            
            runtimeJson.put("friendBeatenPopup", this.friendBeatenPopup);
            
            fOut.write(runtimeJson.toString().getBytes());
            fOut.close();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public void syncToServer(){
        if(!this.syncInProgress){
            if(Util.isOnline(Runtime.context)){
                long curTimestamp = Util.getCurrentTimestamp();
                // Sends at most once per 15*60 = 900 since the last successful sync; e.g. lastSync
                // 10000 and now 10500 gives 500, which is not over 900, so nothing is sent. The
                // flag is set before sending so repeated calls skip until respHandler runs.
                if(curTimestamp - Runtime.runtime.getLastSync() > 15*60){
                    HashMap<String, String> map = Util.getBasicParams(Runtime.user);
                    this.syncInProgress = true;
                    Runtime.runtimeController.sendRequest("runtime", "getRuntime", map);
                }
            }
        }
    }
    
    /**
     * Static because the Controller delivers replies here; it reaches the instance through
     * Runtime.runtime, so get() must have created it first. The in-progress flag clears for every
     * action and status, so a failed reply allows the next sync.
     */
    public static void respHandler(String action, JSONObject data, boolean status){
        Runtime.runtime.syncInProgress = false;
        if(action.equals("sync")){
            if(status){
                try {
                    // lastSync is stamped before parsing, so a reply missing a key still blocks
                    // another sync for 900; fields read before the failing key change in memory,
                    // but save is not reached.
                    Runtime.runtime.lastSync = Util.getCurrentTimestamp();
                    JSONObject runtimeJson = new JSONObject(data.getString("runtime"));
                    // Server keys start with a capital letter, unlike the keys in runtime.json.
                    Runtime.runtime.askFriends =  runtimeJson.getInt("AskFriends");
                    Runtime.runtime.rateUs =  runtimeJson.getInt("RateUs");
                    Runtime.runtime.chartBoostAds = runtimeJson.getInt("ChartBoostAds");
                    Runtime.runtime.wLenNoHint = runtimeJson.getInt("WLenNoHint");
                    Runtime.runtime.wLenOneHint = runtimeJson.getInt("WLenOneHint");
                    Runtime.runtime.hintLvlLimit = runtimeJson.getInt("HintLvlLimit");
                    Runtime.runtime.hintPulseAfter = runtimeJson.getInt("HintPulseAfter");
                    Runtime.runtime.askPulseAfter = runtimeJson.getInt("AskPulseAfter");
                    Runtime.runtime.spinWheelProb = new SpinningWheelProb(runtimeJson.getString("SpinWheelProb"));
                    Runtime.runtime.spinAskInterval = runtimeJson.getInt("SpinAskInterval");
                    Runtime.runtime.friendBeatenPopup = runtimeJson.getBoolean("FriendBeatenPopup");                
                    Runtime.runtime.save();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("guessup_emoji", data.toString());
                }
            }
        }else{
            Log.i("guessup_emoji", "Unknown action received from server." + "Action:" + action + ";Data:" + data);
        }
    }
}
