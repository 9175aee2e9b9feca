/*
 * Congratulates the player after invites were accepted, using the "cash" and "friends" extras, and
 * states how many coins the next accepted invite will earn. The reward per invite is 100, unless
 * the "invitometer" experiment chose "invitometer_on". In that case the reward steps through four
 * tiers chosen by the current referral count against the Constants thresholds. The chosen variant
 * is kept in a field, so showFreeCashScreen opens the matching invite screen.
 */
package in.mellavo.guessup_emoji;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class InviteSuccessActivity extends FragmentActivity
{

    private Game game;
    private ExperimentManager epm;
    private String variant;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_invite_success);
        // Obtain the shared Tracker instance.
        Application application = (Application) getApplication();
        Tracker t = application.getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getLocalClassName());
        t.send(new HitBuilders.AppViewBuilder().build());
        // The context is set on both singletons before get(), which relies on it.
        Game.setContext(this);
        ExperimentManager.setContext(this);
        try {
            game = Game.get();
            epm=ExperimentManager.get();
        }catch (Exception e){
            e.printStackTrace();
        }
        int numReferrals= game.getRefCount();
        // The default reward per invite; it is used for any variant other than "invitometer_on",
        // including "control" when the experiment is absent.
        int cashPerRef= 100;
        //check invitometer experiment
        Experiment exp=epm.getExperiment("invitometer");
        variant="control";
        if (exp!=null){
            variant = exp.getChosenVariant();
        }
        // The tiers are checked from the lowest threshold up: a count below LEVEL2 gets the LEVEL1
        // reward, and a count at or above LEVEL4 gets the LEVEL4 reward.
        if (variant.equals("invitometer_on")){
            if (numReferrals < Constants.INVITOMETER_LEVEL2){
                cashPerRef=Constants.INVITOMETER_LEVEL1_REF;
            }
            else if (numReferrals<Constants.INVITOMETER_LEVEL3){
                cashPerRef=Constants.INVITOMETER_LEVEL2_REF;
            }
            else if (numReferrals < Constants.INVITOMETER_LEVEL4){
                cashPerRef=Constants.INVITOMETER_LEVEL3_REF;
            }
            else {
                cashPerRef=Constants.INVITOMETER_LEVEL4_REF;
            }
        }

        int cashEarned=0,friendsAccepted=0;
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            // getInt returns 0 for a missing key, so a missing extra shows "+0" and a count of
            // zero.
            cashEarned= b.getInt("cash");
            friendsAccepted= b.getInt("friends");
        }
        TextView acceptMsg = (TextView) findViewById(R.id.congrats_msg_head);
        String acceptMsgText = getResources().getString(R.string.invite_accept);
        acceptMsgText=acceptMsgText.replace("%COUNT%", "" + friendsAccepted);
        acceptMsg.setText(acceptMsgText);
        TextView congratsCash = (TextView) findViewById(R.id.congrats_cash_amt);
        congratsCash.setText("+"+ cashEarned);
        //next invite msg
        TextView inviteMsg = (TextView) findViewById(R.id.invite_msg);
        String inviteMsgText = getResources().getString(R.string.invite_msg);
        inviteMsgText=inviteMsgText.replace("%CASH%",""+cashPerRef);
        inviteMsg.setText(inviteMsgText);

    }

    public void closeActivity(View view)
    {
        finish();
    }

    public void doNothing(View view){}

    public void showFreeCashScreen(View view){
        Track.trackCounter("free_cash", "click", "invite_success", "", "", "", "", "0", "");
        Intent intent;
        // The variant chosen in onCreate decides which invite screen opens.
        if (variant.equals("invitometer_on")){
            intent = new Intent(this, InvitoMeterActivity.class);
        }
        else{
            intent = new Intent(this, InviteActivity.class);
        }
        startActivity(intent);
    }

}
