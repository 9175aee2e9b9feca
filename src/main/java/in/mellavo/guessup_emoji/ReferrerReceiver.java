/*
 * Handles install referrer broadcasts. It first forwards each one to the Analytics campaign
 * receiver, then parses the utm parameters from the "referrer" extra. It records an "install"
 * counter, or "react" when the user already has a ref id. When utm_term is "ref" and utm_content
 * is not empty, it schedules tryRefCode, which sends the code to the server or records that the
 * ref id is missing.
 */
package in.mellavo.guessup_emoji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.util.HashMap;

public class ReferrerReceiver extends BroadcastReceiver {

	private User user = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Pass any Play referrer intents to CampaignTrackingReceiver.
        (new CampaignTrackingReceiver()).onReceive(context, intent);
        
        String counter = "install";
        
        try {
            User.setContext(context);
            Track.setContext(context);
            this.user = User.get();
            Track.get();
            
            // The counter changes to "react" only after the User lookup succeeds and the ref id is
            // not empty.
            if (!user.getRefId().equals("")) {
            	counter = "react";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
        Bundle b = intent.getExtras();
        if (b != null) {
        	String referrer = b.getString("referrer");
        	// Only %3D and %26 are decoded, just enough to split the string into pairs; for
        	// example "utm_term%3Dref%26utm_content%3Dab" becomes "utm_term=ref&utm_content=ab".
        	referrer = referrer.replace("%3D", "=").replace("%26", "&");
        	String[] params = referrer.split("&");
        	HashMap<String, String> refInfo = new HashMap<String, String>();
        	for (int i=0; i<params.length; i++) {
        		String[] keyValue = params[i].split("=");
        		try {
        			// A pair without "=" has no second element, so the exception is caught and
        			// that pair is skipped; a repeated key keeps its last value.
        			refInfo.put(keyValue[0], keyValue[1]);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        	
        	String utm_source = refInfo.get("utm_source");
        	String utm_medium = refInfo.get("utm_medium");
        	String utm_term = refInfo.get("utm_term");
        	String utm_content = refInfo.get("utm_content");
        	String utm_campaign = refInfo.get("utm_campaign");
        	
        	// Keys missing from the referrer are passed to the counter as null.
        	Track.trackCounter(counter, utm_source, utm_medium, utm_term, utm_content, utm_campaign, "", "0", "");
        	
        	final String referralCode = utm_content;
        	if (utm_term != null && utm_term.equals("ref") && referralCode != null && !referralCode.equals("")) {
        		// Waits 10 ms when the user already has a ref id and 60 s when not. onFinish reads
        		// getRefId again, so an id set during the wait is the one used.
        		int delay = 10;
        		if (user.getRefId().equals("")) {
        			delay = 60000;
        		}
        		new CountDownTimer(delay, delay) {
    	            @Override
    			    public void onTick(long millisUntilFinished) {
    				}
    	            @Override
    	            public void onFinish() {
    	            	tryRefCode(user.getRefId(), referralCode);
    	            }

    	        }.start();
        	}
        } else {
        	Track.trackCounter(counter, "unknown", "", "", "", "", "", "0", "");
        }
    }
    
    private void tryRefCode(String refId, String referrer) {
		// With no ref id, the code is only tracked as missing and nothing is sent to the server.
		if (refId.equals("")) {
			Track.trackCounter("install", "code", "missing", "refid", referrer, "", "", "0", "");
		} else {
			Track.trackCounter("install", "code", "validating", "server", referrer, "", "", "0", "");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("refId", refId);
			map.put("referrer", referrer);
			// Each call creates a new Controller for its single request.
			Controller c = new Controller("ws://games.example:10002/ws");
			c.sendRequest("game", "useRefCode", map);
		}
	}
}
