/*
 * Shows pending Facebook gift messages in six kinds (coins, spins and hints, each either sent to
 * the player or asked of the player), lets the player answer them with app requests, and lets the
 * player ask for or gift coins. onCreate starts crash reporting and analytics. setup() then loads
 * the Game, User, FbRequest and Friends singletons, and setupView() draws one card for each kind
 * that has senders. onResume saves state, rechecks open requests and redraws. setupView stores its
 * counts in fields, and the click handlers and closeActivity read those fields for their analytics
 * and branching. Asking for or gifting coins is blocked for 4 * 60 * 60 after the matching
 * timestamp stored on the Game.
 */
package in.mellavo.guessup_emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class MessageActivity extends FragmentActivity {
    /**
     * Set to this activity in onCreate and passed to Util.isTablet when choosing photo crop sizes.
     */
    private Context context;
    private User user;
    private Game game;
    private Friends friends; 
    /**
     * Facebook SDK lifecycle helper, created with a null callback and given the saved state in
     * onCreate.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Distinct-sender counts for each of the six message kinds. setupView overwrites them on each
     * draw that is online and logged into Facebook; on other draws they keep their previous
     * values, zero until first set. totalNumMessages is their sum, and the handlers below use it
     * to decide whether to log a "msg" dialog event with that count.
     */
    int numCoinsAsk=0, numCoinsSend=0, numSpinsAsk=0, numSpinsSend=0, numHintsAsk=0, numHintsSend=0, totalNumMessages=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is initialised before the layout and the singletons are loaded, so it is
        // active while the rest of onCreate runs.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_messages);
        this.context = this;

        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);

        // Sends a screen-view hit named after this activity's local class name.
        Tracker mTracker = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        mTracker.setScreenName(getLocalClassName());
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        // setup must run before setupView, because setupView reads game, fbRequestObj and friends,
        // which only setup assigns. Any of them stays null if setup caught an exception before
        // reaching its assignment.
        setup();
        setupView();
    }

    /**
     * Assigned in setup from FbRequest.get(). setupView, onResume and every request handler read
     * message counts, first requesters and recipient lists from it.
     */
    private FbRequest fbRequestObj;


    /**
     * Chooses one of three states: the Facebook connect panel (offline or not logged in), the
     * message cards, or the no-messages panel with invitable friends' photos. It logs one dialog
     * "view" or "fb_connect" event for the state shown.
     */
    public void setupView(){
    	RelativeLayout fbLoginContainer = (RelativeLayout) findViewById(R.id.facebook_connect);
    	RelativeLayout messagesContainer = (RelativeLayout) findViewById(R.id.messages_container);
        RelativeLayout noMessageText = (RelativeLayout) findViewById(R.id.no_messages); 
        
        
        // updateButtons does its own Facebook login check, so calling it before the online check
        // is harmless on the connect-panel branch.
        updateButtons();
        
        
    	if(Util.isOnline(this) && Util.isLoggedIntoFb()){
    		boolean atleastOneMessage = false;
    		
    		fbLoginContainer.setVisibility(View.GONE);
    		messagesContainer.setVisibility(View.VISIBLE);

            // Counts how many of the six cards are shown, from 0 to 6. The shrink step below uses
            // it.
            int numMessages=0;
	            

            // Counts are read fresh on every draw, so a redraw from onResume picks up requests
            // found by checkOpenRequests.
            numCoinsAsk = fbRequestObj.getDistinctAskCoinsMessages();
            numCoinsSend = fbRequestObj.getDistinctSendCoinsMessages();
            numHintsAsk = fbRequestObj.getDistinctAskHintsMessages();
            numHintsSend = fbRequestObj.getDistinctSendHintsMessages();  
            numSpinsAsk = fbRequestObj.getDistinctAskSpinsMessages();
            numSpinsSend = fbRequestObj.getDistinctSendSpinsMessages(); 
            totalNumMessages = numCoinsAsk + numCoinsSend + numSpinsAsk + numSpinsSend + numHintsAsk + numHintsSend; 

    		RelativeLayout sendMessageContainer = (RelativeLayout) findViewById(R.id.sentcoins_container);  
    		RelativeLayout askMessageContainer = (RelativeLayout) findViewById(R.id.askcoins_container);
    		RelativeLayout askSpinsMessageContainer = (RelativeLayout) findViewById(R.id.askspins_container);
            RelativeLayout sendSpinsMessageContainer = (RelativeLayout) findViewById(R.id.sentspins_container);            
            RelativeLayout askHintsMessageContainer = (RelativeLayout) findViewById(R.id.askhints_container);
            RelativeLayout sendHintsmessageContainer = (RelativeLayout) findViewById(R.id.senthints_container);

    		// The two templates are loaded once here. The two coin cards may rewrite them, which
    		// is why the spin and hint cards reload them before use.
    		String sendMessage = getResources().getString(R.string.gift_message);
    		String askMessage = getResources().getString(R.string.gift_ask_message);

            // Each of the six sections follows the same steps. If its count is positive, it
            // fetches the first sender, puts a round photo and a templated sentence on its card,
            // and shows the card. Otherwise it hides the card.
            if(numCoinsSend > 0){
                numMessages++;
                atleastOneMessage = true;
                String[] firstSendCoinRequester =  fbRequestObj.getFirstSendCoinsRequester();
                // A null first sender ends setupView at once. The later sections, the
                // empty/non-empty handling and the analytics event are then skipped for this draw,
                // so their views keep whatever state they had.
                if(firstSendCoinRequester == null)
                    return;
                // The first name is everything before the first space; "First Last" gives "First",
                // and a one-word name is used whole. The same rule is repeated in the other five
                // sections.
                String name = firstSendCoinRequester[0].split(" ")[0];
                // The cached picture is found by the full name with all whitespace removed and
                // lower-cased. For example, "Ann Lee" gives the image directory plus "annlee.png".
                String profilePictureUrl = Util.getImageDirPath() + firstSendCoinRequester[0].replaceAll("\\s+","").toLowerCase() + ".png";
                
                // decodeFile returns null when the file is missing or cannot be decoded. In that
                // case the ImageView keeps its layout image.
                Bitmap imageBitmap = BitmapFactory.decodeFile(profilePictureUrl);
                if(imageBitmap != null){
                    Bitmap roundImage = null;
                    // The size argument to Util.getCroppedBitmap is 70 on tablets and 200
                    // otherwise. The same pair is used in all six sections.
                    if(Util.isTablet(context))
                        roundImage = Util.getCroppedBitmap(imageBitmap, 70);
                    else 
                        roundImage = Util.getCroppedBitmap(imageBitmap, 200);
                    if(roundImage != null){
                        ImageView profilePhoto = (ImageView) findViewById(R.id.profile_photo_sender);
                        profilePhoto.setImageBitmap(roundImage);
                    }
                }

                // One sender uses the "_one" template. With two senders, "%NUM%" becomes 1, so
                // "friends" is made singular. With three senders, "%NUM%" becomes 2 and the plural
                // template stays.
                if(numCoinsSend == 1){
                    sendMessage = getResources().getString(R.string.gift_message_one);
                }
                else if(numCoinsSend == 2)
                    sendMessage = sendMessage.replace("friends","friend");

                // The gift word is a literal ("coins", "spins" or "hints") and is not taken from
                // resources.
                String modifiedMessage = sendMessage.replace("%FRIEND_NAME%",name).replace("%NUM%",String.valueOf(numCoinsSend-1)).replace("%GIFT%","coins");

                TextView sentMessageView = (TextView) findViewById(R.id.sentcoins_text);
                sentMessageView.setText(modifiedMessage);
                sendMessageContainer.setVisibility(View.VISIBLE);
            }
            else{
                sendMessageContainer.setVisibility(View.GONE);
            }

            // Mirrors the sent-coins card, but uses the ask template and the requester's photo and
            // text views.
            if(numCoinsAsk > 0){
                numMessages++;
                atleastOneMessage = true;
                // The name rule, photo path and null early return are the same as in the
                // sent-coins section.
                String[] firstCoinRequester =  fbRequestObj.getFirstAskCoinsRequester();
                if(firstCoinRequester == null)
                    return;
                String name = firstCoinRequester[0].split(" ")[0];
                String profilePictureUrl = Util.getImageDirPath() + firstCoinRequester[0].replaceAll("\\s+","").toLowerCase() + ".png";
                
                Bitmap imageBitmap = BitmapFactory.decodeFile(profilePictureUrl);
                if(imageBitmap != null){
                	Bitmap roundImage = null;
                	if(Util.isTablet(context))
                		roundImage = Util.getCroppedBitmap(imageBitmap, 70);
                	else
                		roundImage = Util.getCroppedBitmap(imageBitmap, 200);
                    if(roundImage != null){
                        ImageView profilePhoto = (ImageView) findViewById(R.id.profile_photo_requester);
                        profilePhoto.setImageBitmap(roundImage);
                    }
                }

                if(numCoinsAsk == 1){
                    askMessage = getResources().getString(R.string.gift_ask_message_one);
                }
                else if(numCoinsAsk == 2)
                    askMessage = askMessage.replace("friends","friend");

                String modifiedMessage = askMessage.replace("%FRIEND_NAME%",name).replace("%NUM%",String.valueOf(numCoinsAsk-1)).replace("%GIFT%","coins");

                TextView askMessageView = (TextView) findViewById(R.id.askcoins_text);
                askMessageView.setText(modifiedMessage);
                askMessageContainer.setVisibility(View.VISIBLE);
            }
            else{
                askMessageContainer.setVisibility(View.GONE);
            }


            // The spin and hint sections repeat the coin logic with their own views and literal
            // gift words.
            if(numSpinsAsk > 0){
                numMessages++;
                atleastOneMessage = true;
                String[] firstSpinsRequester =  fbRequestObj.getFirstAskSpinsRequester();
                if(firstSpinsRequester == null)
                    return;
                String name = firstSpinsRequester[0].split(" ")[0];
                String profilePictureUrl = Util.getImageDirPath() + firstSpinsRequester[0].replaceAll("\\s+","").toLowerCase() + ".png";
                
                Bitmap imageBitmap = BitmapFactory.decodeFile(profilePictureUrl);
                if(imageBitmap != null){
                	Bitmap roundImage = null;
                	if(Util.isTablet(context))
                		roundImage = Util.getCroppedBitmap(imageBitmap, 70);
                	else
                		roundImage = Util.getCroppedBitmap(imageBitmap, 200);
                    if(roundImage != null){
                        ImageView profilePhoto = (ImageView) findViewById(R.id.profile_photo_requester_spins);
                        profilePhoto.setImageBitmap(roundImage);
                    }
                }

                // Reloaded because the asked-coins section may already have replaced askMessage
                // with the singular template or the "friend" wording.
                askMessage = getResources().getString(R.string.gift_ask_message);
                if(numSpinsAsk == 1){
                    askMessage = getResources().getString(R.string.gift_ask_message_one);
                }
                else if(numSpinsAsk == 2)
                    askMessage = askMessage.replace("friends","friend");

                String modifiedMessage = askMessage.replace("%FRIEND_NAME%",name).replace("%NUM%",String.valueOf(numSpinsAsk-1)).replace("%GIFT%","spins");

                TextView askMessageView = (TextView) findViewById(R.id.askspins_text);
                askMessageView.setText(modifiedMessage);
                askSpinsMessageContainer.setVisibility(View.VISIBLE);
            }
            else{
                askSpinsMessageContainer.setVisibility(View.GONE);
            }

            if(numSpinsSend > 0){
                numMessages++;
                atleastOneMessage = true;
                String[] firstSendSpinsRequester =  fbRequestObj.getFirstSendSpinsRequester();
                if(firstSendSpinsRequester == null)
                    return;
                String name = firstSendSpinsRequester[0].split(" ")[0];
                String profilePictureUrl = Util.getImageDirPath() + firstSendSpinsRequester[0].replaceAll("\\s+","").toLowerCase() + ".png";
                
                Bitmap imageBitmap = BitmapFactory.decodeFile(profilePictureUrl);
                if(imageBitmap != null){
                	Bitmap roundImage = null;
                	if(Util.isTablet(context))
                		roundImage = Util.getCroppedBitmap(imageBitmap, 70);
                	else
                		roundImage = Util.getCroppedBitmap(imageBitmap, 200);
                    if(roundImage != null){
                        ImageView profilePhoto = (ImageView) findViewById(R.id.profile_photo_sender_spins);
                        profilePhoto.setImageBitmap(roundImage);
                    }
                }

                // Reloaded for the same reason. The sent-coins section may have changed
                // sendMessage.
                sendMessage = getResources().getString(R.string.gift_message);
                if(numSpinsSend == 1){
                    sendMessage = getResources().getString(R.string.gift_message_one);
                }
                else if(numSpinsSend == 2)
                    sendMessage = sendMessage.replace("friends","friend");

                String modifiedMessage = sendMessage.replace("%FRIEND_NAME%",name).replace("%NUM%",String.valueOf(numSpinsSend-1)).replace("%GIFT%","spins");

                TextView sentMessageView = (TextView) findViewById(R.id.sentspins_text);
                sentMessageView.setText(modifiedMessage);
                sendSpinsMessageContainer.setVisibility(View.VISIBLE);
            }
            else{
                sendSpinsMessageContainer.setVisibility(View.GONE);
            }

            if(numHintsAsk > 0){
                numMessages++;
                atleastOneMessage = true;
                String[] firstHintsRequester =  fbRequestObj.getFirstAskHintsRequester();
                if(firstHintsRequester == null)
                    return;
                String name = firstHintsRequester[0].split(" ")[0];
                String profilePictureUrl = Util.getImageDirPath() + firstHintsRequester[0].replaceAll("\\s+","").toLowerCase() + ".png";
                
                Bitmap imageBitmap = BitmapFactory.decodeFile(profilePictureUrl);
                if(imageBitmap != null){
                	Bitmap roundImage = null;
                	if(Util.isTablet(context))
                		roundImage = Util.getCroppedBitmap(imageBitmap, 70);
                	else
                		roundImage = Util.getCroppedBitmap(imageBitmap, 200);
                    if(roundImage != null){
                        ImageView profilePhoto = (ImageView) findViewById(R.id.profile_photo_requester_hints);
                        profilePhoto.setImageBitmap(roundImage);
                    }
                }

                // Reloaded because an earlier asked section may have changed askMessage.
                askMessage = getResources().getString(R.string.gift_ask_message);
                if(numHintsAsk == 1){
                    askMessage = getResources().getString(R.string.gift_ask_message_one);
                }
                else if(numHintsAsk == 2)
                    askMessage = askMessage.replace("friends","friend");

                String modifiedMessage = askMessage.replace("%FRIEND_NAME%",name).replace("%NUM%",String.valueOf(numHintsAsk-1)).replace("%GIFT%","hints");

                TextView askMessageView = (TextView) findViewById(R.id.askhints_text);
                askMessageView.setText(modifiedMessage);
                askHintsMessageContainer.setVisibility(View.VISIBLE);
            }
            else{
                askHintsMessageContainer.setVisibility(View.GONE);
            }

            if(numHintsSend > 0){
                numMessages++;
                atleastOneMessage = true;
                String[] firstSendHintsRequester =  fbRequestObj.getFirstSendHintsRequester();
                if(firstSendHintsRequester == null)
                    return;
                String name = firstSendHintsRequester[0].split(" ")[0];
                String profilePictureUrl = Util.getImageDirPath() + firstSendHintsRequester[0].replaceAll("\\s+","").toLowerCase() + ".png";
                
                Bitmap imageBitmap = BitmapFactory.decodeFile(profilePictureUrl);
                if(imageBitmap != null){
                	Bitmap roundImage = null;
                	if(Util.isTablet(context))
                		roundImage = Util.getCroppedBitmap(imageBitmap, 70);
                	else
                		roundImage = Util.getCroppedBitmap(imageBitmap, 200);
                    
                    if(roundImage != null){
                        ImageView profilePhoto = (ImageView) findViewById(R.id.profile_photo_sender_hints);
                        profilePhoto.setImageBitmap(roundImage);
                    }
                }

                // Reloaded because an earlier sent section may have changed sendMessage.
                sendMessage = getResources().getString(R.string.gift_message);
                if(numHintsSend == 1){
                    sendMessage = getResources().getString(R.string.gift_message_one);
                }
                else if(numHintsSend == 2)
                    sendMessage = sendMessage.replace("friends","friend");

                String modifiedMessage = sendMessage.replace("%FRIEND_NAME%",name).replace("%NUM%",String.valueOf(numHintsSend-1)).replace("%GIFT%","hints");

                TextView sentMessageView = (TextView) findViewById(R.id.senthints_text);
                sentMessageView.setText(modifiedMessage);
                sendHintsmessageContainer.setVisibility(View.VISIBLE);
            }
            else{
                sendHintsmessageContainer.setVisibility(View.GONE);
            }

    		// With no cards, the message list and the gift panel are hidden. Up to four invitable
    		// friends' photos are shown instead, with the no-messages text.
    		if(!atleastOneMessage){
                showInvitableFriendsImages();

    			RelativeLayout sendGiftContainer = (RelativeLayout) findViewById(R.id.send_a_gift);
                sendGiftContainer.setVisibility(View.GONE);
    			messagesContainer.setVisibility(View.GONE);
                noMessageText.setVisibility(View.VISIBLE);

                Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"no_msg","view","","","0","");  
    		}
    		else{
                // Inside this branch at least one card exists, so this test means exactly one
                // card. The container height is then fixed at 480 on tablets or 300 otherwise;
                // LayoutParams heights are in pixels.
                if(numMessages <= 1){
                    if(Util.isTablet(this))
                        messagesContainer.getLayoutParams().height = 480;
                    else
                        messagesContainer.getLayoutParams().height = 300;
                }
                        
                noMessageText.setVisibility(View.GONE);
                // The count logged with this view event covers coin messages only; spin and hint
                // counts are left out.
                Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","view",""+(numCoinsAsk + numCoinsSend),"","0","");
            }
        }
        else{
            // Offline or not logged into Facebook: only the connect panel is shown.
            fbLoginContainer.setVisibility(View.VISIBLE);
            messagesContainer.setVisibility(View.GONE);
            noMessageText.setVisibility(View.GONE);
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","fb_connect","","","0","");  
        }
    }

    /**
     * Fills up to four photo slots from friends.friendsImages in list order. A friend whose
     * picture file is missing, fails to decode or fails to crop is skipped without using a slot.
     * For example, if only entries 0 and 2 have pictures, they fill profile_photo_1 and
     * profile_photo_2, and slots 3 and 4 keep their layout images.
     */
    private void showInvitableFriendsImages() {
        friends.attemptUpdate();
        int[] profilePhotos = {R.id.profile_photo_1, R.id.profile_photo_2, R.id.profile_photo_3, R.id.profile_photo_4};
        int photoIndex = 0;

        // The loop stops when all four slots are filled or the list runs out, whichever comes
        // first.
        for (int friendIndex = 0 ; photoIndex < profilePhotos.length && friendIndex < friends.friendsImages.size() ; friendIndex++) {
            String[] fbImage = friends.friendsImages.get(friendIndex); 
            // Uses the same file-naming rule as the message cards: full name, whitespace removed,
            // lower-cased, plus ".png".
            String imageUrl = Util.getImageDirPath() + fbImage[0].replaceAll("\\s+","").toLowerCase() + ".png";

            Bitmap imageBitmap = BitmapFactory.decodeFile(imageUrl);

            if (imageBitmap != null) {
                Bitmap roundImage = null;
                // Crop size 118 on tablets, 198 otherwise; these differ from the message-card
                // sizes.
                if(Util.isTablet(context))
                    roundImage = Util.getCroppedBitmap(imageBitmap, 118);
                else
                    roundImage = Util.getCroppedBitmap(imageBitmap, 198);
                if(roundImage != null){
                    ImageView profilePic = (ImageView) findViewById(profilePhotos[photoIndex]);
                    profilePic.setImageBitmap(roundImage);
                    photoIndex++;
                }
            }
        }
    }

    /**
     * Greys the ask button, and both gift and send buttons, while their cooldown is running. This
     * method only ever sets the grey background. Buttons outside the window keep the background
     * they already have.
     */
    public void updateButtons(){
        Button askFriendsBtn = (Button) findViewById(R.id.ask_friends_btn);
        Button giftCoinsBtn = (Button) findViewById(R.id.gift_coins_btn);
        Button sendCoinsBtn = (Button) findViewById(R.id.send_coins_button);

        long currentTimestamp = Util.getCurrentTimestamp();
        if(Util.isLoggedIntoFb()){
            // The window is 4 * 60 * 60 = 14400 added to the stored timestamp. For example, a last
            // request at 1000 with now at 10000 gives 1000 + 14400 - 10000 = 5400 > 0, so the
            // button is greyed.
            if(game.getLastAskCoinsRequest()+ 4 * 60 * 60 - currentTimestamp > 0){
                askFriendsBtn.setBackgroundResource(R.drawable.grey_button);
            }
            if(game.getLastSendCoinsRequest() + 4 * 60 * 60 - currentTimestamp > 0){
                giftCoinsBtn.setBackgroundResource(R.drawable.grey_button);
                sendCoinsBtn.setBackgroundResource(R.drawable.grey_button);
            }
        }
    }


    /**
     * Each singleton gets this activity as its activity or context before its get() is called. Any
     * exception is printed and swallowed, and fields assigned after the failing call stay null.
     */
    private void setup() {
        try {
            Game.setActivity(this);
            game = Game.get();

            User.setActivity(this);
            user = User.get();

            FbRequest.setContext(this);
            Friends.setContext(this);
            fbRequestObj = FbRequest.get();
            // Open requests are checked before updatePlayingFriends and before Friends.get(),
            // following the order of these calls.
            FbRequest.checkOpenRequests();

            fbRequestObj.updatePlayingFriends();
            friends =  Friends.get();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Android calls onResume after onCreate as well, so setupView runs twice on first start.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The game is saved only when setup managed to load it.
        if(game != null)
            game.save();

        // Requests are rechecked and the request state saved before redrawing, so the counts
        // setupView reads reflect this check.
        FbRequest.checkOpenRequests();
        fbRequestObj.save();
        setupView();
    }

    /**
     * The "msg"/"no_msg" choice uses only the coin counts, so a player with only spin or hint
     * messages logs "no_msg" on close.
     */
    public void closeActivity(View button){
        if(numCoinsAsk + numCoinsSend > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","close","","","0","");
        }
        else{
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"no_msg","close","","","0","");  
        }      
        finish();
    }

    /**
     * Empty handler; calling it has no effect.
     */
    public void doNothing(View button){
        
    }
    
    /**
     * If there are messages, logs a dialog event with the total count. It then refuses when
     * offline; otherwise it sends a coin app request to everyone who sent coins. The request
     * integer is 7 here, and each handler passes its own.
     */
    public void acceptSentCoins(View view){
        if(totalNumMessages > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","accept_coins",""+totalNumMessages,"","0","");
        }
        if(!Util.isOnline(this)){
                Util.showMessage(this, getResources().getString(R.string.not_online));
        }
        else{
            String commaSeperatedRecipients = fbRequestObj.getSentCoinsRecipients();
            // The recipient count comes from splitting on commas. "a,b,c" gives 3, and an empty
            // string also gives 1, because split returns one empty element.
            int num = commaSeperatedRecipients.split(",").length;
            Track.trackCounter("request","app","gift_coins","msg_response","click",""+num,"","0","");                    
            String message =getResources().getString(R.string.fb_send_coins_message); 
            String title =getResources().getString(R.string.send_coins); 
            FacebookUtil.sendAppRequest(this,title,message,game,commaSeperatedRecipients,7,"app",num);
        }
    }
    
    /**
     * Same as acceptSentCoins, but the recipients are those who asked for coins and the request
     * integer is 9.
     */
    public void sendRequestedCoins(View view){
        if(totalNumMessages > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","send_coins",""+totalNumMessages,"","0","");
        }
        if(!Util.isOnline(this)){
                Util.showMessage(this, getResources().getString(R.string.not_online));
        }
        else{
            String commaSeperatedRecipients = fbRequestObj.getAskedCoinsRecipients();
            int num = commaSeperatedRecipients.split(",").length;
            Track.trackCounter("request","app","gift_coins","msg_response","click",""+num,"","0","");                    
            String message =getResources().getString(R.string.fb_send_coins_message); 
             String title =getResources().getString(R.string.send_coins); 
            FacebookUtil.sendAppRequest(this,title,message,game,commaSeperatedRecipients,9,"app",num);
        }
    }

    /**
     * Spin version of acceptSentCoins: sent-spins recipients, spin message, literal title and
     * request integer 12.
     */
    public void acceptSentSpins(View view){
        if(totalNumMessages > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","accept_spins",""+totalNumMessages,"","0","");
        }
        if(!Util.isOnline(this)){
            Util.showMessage(this, getResources().getString(R.string.not_online));
        }
        else{
            String commaSeperatedRecipients = fbRequestObj.getSentSpinsRecipients();
            int num = commaSeperatedRecipients.split(",").length;
            Track.trackCounter("request","app","gift_spins","msg_response","click",""+num,"","0","");                    
            String message =getResources().getString(R.string.fb_send_spins_message); 
            String title ="Send Spins"; 
            FacebookUtil.sendAppRequest(this,title,message,game,commaSeperatedRecipients,12,"app",num);
        }
    } 

    /**
     * Answers spin requests: asked-spins recipients and request integer 13, otherwise as
     * acceptSentSpins.
     */
    public void sendRequestedSpins(View view){
        if(totalNumMessages > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","send_spins",""+totalNumMessages,"","0","");
        }
        if(!Util.isOnline(this)){
            Util.showMessage(this, getResources().getString(R.string.not_online));
        }
        else{
            String commaSeperatedRecipients = fbRequestObj.getAskedSpinsRecipients();
            int num = commaSeperatedRecipients.split(",").length;
            Track.trackCounter("request","app","gift_spins","msg_response","click",""+num,"","0","");                    
            String message =getResources().getString(R.string.fb_send_spins_message); 
            String title ="Send Spins"; 
            FacebookUtil.sendAppRequest(this,title,message,game,commaSeperatedRecipients,13,"app",num);
        }
    } 

    /**
     * Hint version: sent-hints recipients, analytics tag "free_hint" and request integer 16.
     */
    public void acceptSentHints(View view){
        if(totalNumMessages > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","accept_hints",""+totalNumMessages,"","0","");
        }
        if(!Util.isOnline(this)){
            Util.showMessage(this, getResources().getString(R.string.not_online));
        }
        else{
            String commaSeperatedRecipients = fbRequestObj.getSentHintsRecipients();
            int num = commaSeperatedRecipients.split(",").length;
            Track.trackCounter("request","app","free_hint","msg_response","click",""+num,"","0","");                    
            String message =getResources().getString(R.string.fb_send_hints_message); 
            String title ="Send Hints"; 
            FacebookUtil.sendAppRequest(this,title,message,game,commaSeperatedRecipients,16,"app",num);
        }
    }

    /**
     * Answers hint requests: asked-hints recipients and request integer 15, otherwise as
     * acceptSentHints.
     */
    public void sendRequestedHints(View view){
        if(totalNumMessages > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","send_hints",""+totalNumMessages,"","0","");
        }
        if(!Util.isOnline(this)){
            Util.showMessage(this, getResources().getString(R.string.not_online));
        }
        else{
            String commaSeperatedRecipients = fbRequestObj.getAskedHintsRecipients();
            int num = commaSeperatedRecipients.split(",").length;
            Track.trackCounter("request","app","free_hint","msg_response","click",""+num,"","0","");                    
            String message =getResources().getString(R.string.fb_send_hints_message); 
            String title ="Send Hints"; 
            FacebookUtil.sendAppRequest(this,title,message,game,commaSeperatedRecipients,15,"app",num);
        }
    }

    /**
     * Starts the Facebook login through Util with the tag "login".
     */
    public void fbLoginClick(View view){
        Util.fbLoginClick(this,"login");
    }

    /**
     * The dialog event is logged before any check, so it is recorded even when the request is then
     * refused. The checks run in order: cooldown, then online, then Facebook login.
     */
    public void askFriends(View view){
        if(totalNumMessages > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","ask_coins",""+totalNumMessages,"","0","");
        }
        else{
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"no_msg","ask_coins","","","0","");  
        }        
        long currentTimestamp = Util.getCurrentTimestamp();
    	// For example, with the last ask at 0 and now at 3600, 3600 < 14400 holds, so the player
    	// is told to wait. Util.timediff receives 0 + 14400 - 3600 = 10800.
    	if((currentTimestamp - game.getLastAskCoinsRequest()) < 4 * 60 * 60){
            String nextReqMessage = getResources().getString(R.string.next_request_message);
            nextReqMessage = nextReqMessage.replace("%TIME%",    Util.timediff(game.getLastAskCoinsRequest()+ 4 * 60 * 60 - currentTimestamp));
            Util.showMessage(this, nextReqMessage);         
    	}
        else if(!Util.isOnline(this))
            Util.showMessage(this, getResources().getString(R.string.not_online));
    	else if(!Util.isLoggedIntoFb())
    		Util.showMessage(this, getResources().getString(R.string.not_logged_in_fb));
    	else{
         
            String commaSeperatedFriendList;
            String message;
    		String title="Ask for Coins";  
    		int num;     
            String typeOfFriends="";
            // While sentAskCoinsReqToAll is false, requests go to the next FbRequest.ASK_COINS
            // batch of app friends. Once it is true, they go to the next batch from Friends as an
            // invitation with the referral text and invite title.
            if(!fbRequestObj.sentAskCoinsReqToAll){
                commaSeperatedFriendList= fbRequestObj.getNextBatch(FbRequest.ASK_COINS);
                num = commaSeperatedFriendList.split(",").length;  
                message = getResources().getString(R.string.fb_ask_coins_message); 
                typeOfFriends="app";   
             } 
            else{
                commaSeperatedFriendList= this.friends.getNextBatch();
                num = commaSeperatedFriendList.split(",").length;  
                typeOfFriends="non_app"; 
                message = getResources().getString(R.string.ref_text);    
                // Fills the referral text with a share link, the user's referral id and "100"
                // through Util.formatShareText.
                message = Util.formatShareText(message,"https://games.example/share_guess?ref=fb_share",user.getRefId(),"100");  
                title =getResources().getString(R.string.invite_friends);      
            }
            Track.trackCounter("request",typeOfFriends,"ask_coins","msg","click",""+num,"","0","");                                                 
           	// Request integer 8. typeOfFriends ("app" or "non_app") and the batch size go both to
           	// analytics and to the request.
           	FacebookUtil.sendAppRequest(this,title,message,game,commaSeperatedFriendList,8,typeOfFriends,num);
    	}
    }    

    /**
     * Same flow as askFriends, but uses the last send-coins timestamp, the SEND_COINS batch and
     * the sentSendCoinsReqToAll flag. Its request integer is 10.
     */
    public void giftCoins(View view){
        if(totalNumMessages > 0){
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"msg","gift_coins",""+totalNumMessages,"","0","");
        }
        else{
            Track.trackCounter("dialog",""+game.getBucket(),""+game.getLastWordId(),"no_msg","gift_coins","","","0","");  
        }
    	long currentTimestamp = Util.getCurrentTimestamp();
    	// The same 14400 window as askFriends, measured from the last gift request rather than the
    	// last ask.
    	if((currentTimestamp - game.getLastSendCoinsRequest()) < 4 * 60 * 60){
            String nextReqMessage = getResources().getString(R.string.next_request_message);
            nextReqMessage = nextReqMessage.replace("%TIME%",    Util.timediff(game.getLastSendCoinsRequest() + 4 * 60 * 60 - currentTimestamp));
            Util.showMessage(this, nextReqMessage);
        }
        else if(!Util.isOnline(this))
            Util.showMessage(this, getResources().getString(R.string.not_online));
    	else if(!Util.isLoggedIntoFb())
    		Util.showMessage(this, getResources().getString(R.string.not_logged_in_fb));
    	else{    
            String commaSeperatedFriendList;
            String message;
    		String title="Gift Coins"; 
    		int num;        
            String typeOfFriends="";
            if(!fbRequestObj.sentSendCoinsReqToAll){
                commaSeperatedFriendList= fbRequestObj.getNextBatch(FbRequest.SEND_COINS);
                num = commaSeperatedFriendList.split(",").length;             
                message = getResources().getString(R.string.fb_send_coins_message); 
                typeOfFriends="app";   
             } 
            else{
                commaSeperatedFriendList= this.friends.getNextBatch();
                num = commaSeperatedFriendList.split(",").length;    
                typeOfFriends="non_app";   
                message = getResources().getString(R.string.ref_text);    
                message = Util.formatShareText(message,"https://games.example/share_guess?ref=fb_share",user.getRefId(),"100");  
                title =getResources().getString(R.string.invite_friends);    
            }        
            Track.trackCounter("request",typeOfFriends,"gift_coins","msg_gift","click",""+num,"","0","");           
        	FacebookUtil.sendAppRequest(this,title,message,game,commaSeperatedFriendList,10,typeOfFriends,num);
    	}
    }  
}
