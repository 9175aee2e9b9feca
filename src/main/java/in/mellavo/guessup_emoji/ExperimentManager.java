/*
 * A single shared manager of experiment assignments keyed by experiment name, saved to the private
 * file "experiment.json" and synced with a server through a Controller. setContext must be called
 * before get(); the first get() builds the instance and loads the file. syncToServer asks the
 * server for experiments at most once per 900 timestamp units and pushes the user's assignments at
 * most once per 86400. Replies come back through the static respHandler. On "sync" it assigns
 * variants, drops experiments the server no longer lists, forces a push when anything changed, and
 * saves.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentManager {
    
    private static ExperimentManager experimentManager;
	static Context context = null;
    /**
     * The Controller and User are static, so every instance shares one server connection and one
     * user object.
     */
    private static Controller experimentController = null;
	private static User user = null;
	HashMap<String, Experiment> experimentsMap = new HashMap<String,Experiment>();
    /**
     * Volatile because it is cleared from the timer thread and from the response handler, not only
     * from the caller of syncToServer.
     */
    private volatile boolean syncInProgress = false;
    private long lastSync = 0;
    private long lastUserExperimentsSync = 0;
    /**
     * Ref id of the user whose assignments were last synced; a different user on the next sync
     * makes every server experiment be reassigned.
     */
    private String lastSyncedUser = null;

	private ExperimentManager() {
        if (experimentController == null){
		    experimentController = new Controller("ws://exp-server.example:10002/ws");
        }
		if (user == null){
            try {
                user = User.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
    }
	
	 public static void setContext(Context con) {
	        context = con;
	 }
	 
	 public long getLastSync(){
		 return lastSync;
	 }
	 
	 public long getLastUserExperimentsSync(){
		 return lastUserExperimentsSync;
	 }
	 
	 public static ExperimentManager get() throws Exception {	       
		  if (context == null)
		        throw new Exception("Experiment Manager context needs to be set before getting experiment manager object.");	    
	        if (experimentManager == null) {
	        	experimentManager = new ExperimentManager();
	        	// load() runs only on first creation; later calls reuse the in-memory map.
	        	experimentManager.load();
	            Track.setContext(context);
	        }
	        return experimentManager;
	 }
	 
	 /**
	  * Any failure stops loading where it is. Experiments already read stay in the map, and
	  * timestamps not yet read stay 0, so the next syncToServer sends both requests at once.
	  */
	 private void load(){
		 try {
			 FileInputStream fin = context.openFileInput("experiment.json");
			 String experimentManagerString = Util.getStringFromInputStream(fin);
			 fin.close();
			 JSONObject expJson = new JSONObject(experimentManagerString);
			 JSONArray arr = expJson.getJSONArray("arr");
			 Experiment expObj;
			 for(int ix = 0; ix < arr.length(); ix++){
				 expObj = new Experiment((JSONObject) arr.get(ix));
				 experimentsMap.put(expObj.getExpName(),expObj);
			 }
			 lastSync = expJson.getLong("lastSync");
			 lastUserExperimentsSync = expJson.getLong("lastUserExperimentsSync");
			 lastSyncedUser = expJson.getString("lastSyncedUser");
		 } catch (FileNotFoundException e) {
			 e.printStackTrace();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	 /**
	  * Rewrites the whole file from the current map and sync fields, so it must run after every
	  * change that should survive a restart.
	  */
	 public void save(){
		try {             
             FileOutputStream fOut = context.openFileOutput("experiment.json",
            		 Context.MODE_PRIVATE);
             JSONObject expJson = new JSONObject();
             JSONArray arr = new JSONArray();
             for (String key : experimentsMap.keySet()){
					arr.put(experimentsMap.get(key).toJson());
             }
	         expJson.put("arr", arr);
	         expJson.put("lastSync", lastSync);
	         expJson.put("lastUserExperimentsSync", lastUserExperimentsSync);
	         expJson.put("lastSyncedUser", lastSyncedUser);
             fOut.write(expJson.toString().getBytes());
             fOut.close();
		 } catch (Exception e){
			 e.printStackTrace();
        }	
	 }
	 
	 public void syncToServer(){
		  // The flag blocks overlapping getExp requests until a response arrives or the 30000 ms
		  // timer below clears it.
		  if (!syncInProgress) {
			    // Nothing is sent while offline or before the user has a ref id.
			    if (Util.isOnline(context) && !user.getRefId().equals("")) {
			    	long curTimestamp = Util.getCurrentTimestamp();
			    	// For example, with lastSync 0 after a fresh load, any current timestamp above
			    	// 900 triggers the request.
			    	if (curTimestamp - experimentManager.getLastSync() > 900){
			    		HashMap<String,String> map = new HashMap<String,String>();
			    		map.put("refId", user.getRefId());
			    		map.put("deviceHash", user.getDeviceHash());
			    		map.put("infoHash", user.getInfoHash());
			    		map.put("name", user.getName());
			    		map.put("email", user.getEmail());
			    		map.put("gender", user.getGender());
			    		map.put("fbid", user.getFbid());
			    		map.put("fbHash", user.getFbHash());
			    		map.put("deviceId", user.getCurDevice());
			    		map.put("createdAt", user.getCreatedAt());
			    		syncInProgress = true;
			    		experimentController.sendRequest("exp", "getExp", map);
			    	}
			    	if (curTimestamp - experimentManager.getLastUserExperimentsSync() > 86400){
			    		updateUserObject(false);
			    	}
			    	// Scheduled whenever the device is online and the user has a ref id, even if
			    	// no request was sent; it clears the flag after 30000 ms so a lost reply
			    	// cannot block syncing for good.
			    	final Timer deadlockTimer = new Timer();
			    	deadlockTimer.schedule(new TimerTask() {
			    	  @Override
			    	  public void run() {
			    		  syncInProgress = false;
			    		  deadlockTimer.cancel();
			    	  }
			    	}, 30000);
			    }	
		  }
	 }
	 
	 /**
	  * Sends the user's profile plus an "expArr" JSON array of expName, version and chosenVariant
	  * for each stored experiment. forceUpdate skips the daily limit; an experiment that fails to
	  * serialise is left out of the array.
	  */
	 public void updateUserObject(boolean forceUpdate){
		 if (Util.isOnline(context) && !user.getRefId().equals("")) {
			 long curTimestamp = Util.getCurrentTimestamp();
			 if (forceUpdate || curTimestamp - experimentManager.getLastUserExperimentsSync() > 86400){
	    		HashMap<String,String> map = new HashMap<String,String>();
	    		map.put("refId", user.getRefId());
	    		map.put("deviceHash", user.getDeviceHash());
	    		map.put("infoHash", user.getInfoHash());
	    		map.put("name", user.getName());
	    		map.put("email", user.getEmail());
	    		map.put("gender", user.getGender());
	    		map.put("fbid", user.getFbid());
	    		map.put("fbHash", user.getFbHash());
	    		map.put("deviceId", user.getCurDevice());
	    		map.put("createdAt", user.getCreatedAt());
	    		JSONArray arr = new JSONArray();
				for (String key : experimentsMap.keySet()){
					try {
						Experiment exp = experimentsMap.get(key);
						JSONObject jObj = new JSONObject();
						jObj.put("expName", exp.getExpName());
						jObj.put("version", exp.getVersion());
						jObj.put("chosenVariant", exp.getChosenVariant());
						arr.put(jObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				map.put("expArr", arr.toString());
	    		experimentController.sendRequest("exp", "update", map);
	    	}
		}
	 }

    /**
     * Clears syncInProgress for any reply, and only "sync" replies with success change the stored
     * experiments.
     */
    public static void respHandler(String action, JSONObject data, boolean success){
    	experimentManager.syncInProgress = false;
 	    if (action.equals("sync")){
 		    if (success){
                try{
                    // Set in memory before parsing, so a parse failure still delays the next sync
                    // even though save() is not reached.
                    experimentManager.lastSync = Util.getCurrentTimestamp();
                    JSONObject userExpObj = new JSONObject(data.getString("userExp"));
                    String currentSyncedUser = userExpObj.getString("RefId");
                    JSONArray userExpArr = new JSONArray(userExpObj.getString("Experiment"));
                    HashMap<String,String> experimentsVariantsMap = new HashMap<String,String>();
                    JSONObject obj;
                    String key;
                    for (int i = 0; i < userExpArr.length(); i++){
                        obj = userExpArr.getJSONObject(i);
                        // Server assignments are keyed by name and version, e.g. "hint_2" maps to
                        // the variant chosen for version 2 of "hint".
                        key = obj.getString("expName") + "_" + obj.getString("version");
                        experimentsVariantsMap.put(key, obj.getString("chosenVariant"));
                    }
                    JSONObject experimentsJson = new JSONObject(data.getString("exp"));
                    JSONArray serverExperimentsArr = new JSONArray(experimentsJson.getString("ExperimentsArr"));
                    Experiment syncedExp;
                    String currDeployedVersion = "";
                    boolean massMigrationNeeded = false;
                    boolean updateOrCreateExperiment ;
                    Experiment currentExperiment;
                    Activity activity ;
                    Tracker tracker ;
                    HashSet<String> syncedExpNames = new HashSet<String>();
                    for (int i = 0; i < serverExperimentsArr.length(); i++){
                        syncedExp = new Experiment(serverExperimentsArr.getJSONObject(i));
                        syncedExpNames.add(syncedExp.getExpName());
                        updateOrCreateExperiment = true;
                        // An experiment is left alone only when the same user synced last time and
                        // the local version equals the server's; otherwise it is rebuilt.
                        if (currentSyncedUser.equals(experimentManager.lastSyncedUser) && experimentManager.experimentsMap.containsKey(syncedExp.getExpName())){
                            currDeployedVersion = experimentManager.experimentsMap.get(syncedExp.getExpName()).getVersion();
                            if(currDeployedVersion.equals(syncedExp.getVersion())){
                                updateOrCreateExperiment = false;
                            }
                        }
                        massMigrationNeeded = massMigrationNeeded || updateOrCreateExperiment;
                        if(updateOrCreateExperiment){
                            key = syncedExp.getExpName() + "_" + syncedExp.getVersion();
                            currentExperiment = experimentManager.getExperiment(syncedExp.getExpName());
                            // The variant comes from the server's assignment for this name and
                            // version, else the local variant if the version is unchanged, else a
                            // fresh allocation. For example, local "hint" v1 against server v2
                            // with no assignment is freshly allocated.
                            if (experimentsVariantsMap.containsKey(key)){
                                syncedExp.assignVariant(experimentsVariantsMap.get(key));
                            } else {
                                if (currentExperiment != null && currentExperiment.getVersion().equals(syncedExp.getVersion())){
                                    syncedExp.assignVariant(currentExperiment.getChosenVariant());
                                } else {
                                    syncedExp.allocateVariant();
                                }
                            }
                            if (context != null) {
                                activity = (Activity) context;
                                tracker = ((Application) activity.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
                                tracker.setScreenName("ExperimentManager");
                                // A gaDim of -1 means the experiment has no custom dimension, so
                                // no hit is sent for it.
                                if (syncedExp.gaDim != -1){
                                    tracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(syncedExp.gaDim, syncedExp.chosenVariant).build());
                                }
                            }
                            experimentManager.experimentsMap.put(syncedExp.getExpName(), syncedExp);
                        }
                    }
                    Set<String> localExpNames = experimentManager.experimentsMap.keySet();
                    // Names are collected first and removed in a second loop, because removing
                    // from the map while iterating its key set would throw.
                    List<String> keysToRemove = new ArrayList<String>();
                    for (String expName: localExpNames){
                        if(!syncedExpNames.contains(expName)){
                            keysToRemove.add(expName);
                        }
                    }
                    for (String expName: keysToRemove){
                        experimentManager.experimentsMap.remove(expName);
                    }
                    // Any rebuilt experiment forces a push of the new assignments, ignoring the
                    // daily limit.
                    if (massMigrationNeeded){
                        experimentManager.updateUserObject(true);
                    }
                    experimentManager.save();
                } catch (Exception e){
                    e.printStackTrace();
                    Log.i("guessup_emoji",data.toString());
                } finally {
                    // Recorded even when parsing failed, so the next sync compares against this
                    // user.
                    experimentManager.lastSyncedUser = user.getRefId();
                }
 		     } 	     
 	    } else if (action.equals("update")){
                   // The server acknowledged the push; recording the time restarts the daily limit
                   // used by syncToServer and updateUserObject.
                   experimentManager.lastUserExperimentsSync = Util.getCurrentTimestamp();
                   experimentManager.save();
 	    } else {
 	    	  Log.i("guessup_emoji","Unknown action received from experiment server.Action:" + action + ";Data:" + data);
        }

    }

    public Experiment getExperiment(String experiment){
    	return experimentsMap.get(experiment);
    }
	 
}
