/*
 * Keeps the friends leaderboard as a lazily created singleton, together with the time it was last
 * synced, and persists both to leaderboard.json in app-private storage. setContext must be called
 * before get, and get loads the saved file on first use. syncToServer sends a request through the
 * shared Controller when forced or once a day has passed. The static respHandler receives the
 * reply, replaces the stored board, picks the next friend to overtake and saves.
 */
package in.mellavo.guessup_emoji;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoard {	
	/**
	 * The single instance; get creates it on first call.
	 */
	private static LeaderBoard leaderBoard = null;
	/**
	 * Static and created only once, even if the singleton is rebuilt.
	 */
	private static Controller lbController = null;
	public static Context context = null;
	
	private boolean syncInProgress = false;
	private JSONArray friendLb = new JSONArray();
	private JSONArray globalLb = new JSONArray();
	private int lastSync = 0;
	private Friends friends = null;
	private String nextFriendName = null;
	private String nextFriendfbid = null;
	/**
	 * 1000 is the sentinel meaning no target was found.
	 */
	private int nextFriendScore = 1000;
	private Game game;
		
	private LeaderBoard(){
		if(lbController == null){
            lbController = new Controller("ws://game-server.example:10002/ws");
		}
		if(game == null){
			try {
				game = Game.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(friends == null){
			try {
				friends = Friends.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static LeaderBoard get() throws Exception{
		if(context == null){
			throw new Exception("LeaderBoard context must be initialized before getting LeaderBoard object.");
		}
		if(leaderBoard == null){
			leaderBoard = new LeaderBoard();
			leaderBoard.load();
		}
		return leaderBoard;
	}
	
	public static void setContext(Context con){
		context = con;
	}
	
	public String getNextFriendName(){
		return nextFriendName;
	}
	
	public String getNextFriendfbid(){
		return nextFriendfbid;
	}
	
	public int getNextFriendScore(){
		return nextFriendScore;
	}
	
	/**
	 * A missing or unreadable file leaves friendLb empty and lastSync at 0, so the first
	 * syncToServer passes the one-day check.
	 */
	private void load(){
		try {
			FileInputStream fin = context.openFileInput("leaderboard.json");
			String lbData = Util.getStringFromInputStream(fin);
			fin.close();
			JSONObject lbObject = new JSONObject(lbData);
			
			friendLb = lbObject.getJSONArray("friendLb");
			setNextTarget();
			Log.i("guessup_emoji", "leaderboard friendlb:: "+friendLb);
			// lastSync is read after friendLb is set and the target chosen, so a file without
			// lastSync still keeps the board.
			lastSync = lbObject.getInt("lastSync");
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void syncToServer(boolean syncNow){				
		if(!syncInProgress && Util.isOnline(context)){
			long curTimestamp = Util.getCurrentTimestamp();
			// 86400 is one day in seconds, so the current timestamp and lastSync are compared in
			// seconds.
			if(syncNow || ((curTimestamp - lastSync) > 86400L)){
				try {
					String psFriends = friends.getPSFriendsIds();
					Log.i("guessup_emoji", "map psfriends ::"+psFriends);
					
					// With no friends to look up nothing is sent, and syncInProgress stays false.
					if(!psFriends.isEmpty()){
						HashMap<String, String> map = User.getBaseMap();
						Log.i("guessup_emoji", "map lb ::"+map);
						map.put("lbKeyInfo", psFriends);
						// The flag is set before sending and blocks further syncs until
						// respHandler clears it.
						syncInProgress = true;
						lbController.checkAndSendRequest("lb", "getFriendLevelBoard", map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else{
			Log.i("guessup_emoji", "leaderboard sync failed");
		}
	}
	
	/**
	 * The flag is cleared before parsing, so a malformed reply still allows the next sync to try
	 * again.
	 */
	public static void respHandler(String action, JSONObject resp, boolean syncRespStatus) {
		if(action.equals("getFriendLevelBoard")){
			leaderBoard.syncInProgress = false;
			try {
				Log.i("guessup_emoji", "resp leaderboard :: "+resp);
				String friendLb = resp.getString("friendLevelBoard");				
				leaderBoard.friendLb = new JSONArray(friendLb);
				leaderBoard.setNextTarget();
				// The timestamp is stored narrowed to int, matching the int field and the saved
				// JSON.
				leaderBoard.lastSync = (int) Util.getCurrentTimestamp();
				leaderBoard.save();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only friendLb and lastSync are written, not the global board. Returns true only if the write
	 * and close both succeeded.
	 */
	public boolean save(){
		boolean saved = false;
		JSONObject lbObject = new JSONObject();
		try {
			lbObject.put("friendLb", friendLb);
			lbObject.put("lastSync", lastSync);
			FileOutputStream fOut = context.openFileOutput("leaderboard.json", Context.MODE_PRIVATE);
			try {
				fOut.write(lbObject.toString().getBytes());
			} finally {
				fOut.close();
			}
			saved = true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
	}
	
	public void setNextTarget(){
		if(friendLb == null || friends == null)
			return;
		
		// Scans from the last index backward and takes the first entry whose Score is above the
		// player's level and whose Member maps to a non-empty friend name. It starts that friend's
		// profile picture download and returns.
		for(int i = friendLb.length() - 1; i>=0; i--){
			try{
				JSONObject friendObj = friendLb.getJSONObject(i);
				int score = friendObj.getInt("Score");
				String fRefId = friendObj.getString("Member");
				if(game.getLevel() < score){
					String friendName = friends.getFriendsName(fRefId);
					String friendFbid = friends.getFriendsFbid(fRefId);
					if(friendName != null && friendName.length() > 0){
						nextFriendName = friendName;
						nextFriendfbid = friendFbid;
						nextFriendScore = score;
						Log.i("guessup_emoji", "Next Target ::"+nextFriendName + " score ::"+nextFriendScore);
						
						FacebookUtil.downloadProfilePic(nextFriendName, nextFriendfbid);
						return;
					}
				}
			}
			catch(JSONException e){
				// A bad entry resets the target but the loop carries on with the next index, so a
				// later match can still set it.
				nextFriendName = null;
				nextFriendfbid = null;
				nextFriendScore = 1000; //not a feasible level
				Log.i("guessup_emoji", "Json exception ::next target null");
				e.printStackTrace();
			} catch (Exception e) {
				nextFriendName = null;
				nextFriendfbid = null;
				nextFriendScore = 1000; //not a feasible level
				Log.i("guessup_emoji", "Exception ::next target null");
				e.printStackTrace();
			}
		}
		// Reached when no entry qualifies, so any earlier target is cleared.
		nextFriendName = null;
		nextFriendfbid = null;
		nextFriendScore = 1000; //not a feasible level
	}
}
