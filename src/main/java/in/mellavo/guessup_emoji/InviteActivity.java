/*
 * Shows the player's referral code and acceptance count, and offers several ways to share an
 * invite message carrying that code. onCreate reads the "from" extra, which is passed on to the
 * tracking events and to the WhatsApp and Facebook helpers. It then calls setup, which fills the
 * views from the Game and User singletons. Each share handler tracks a click, builds a message
 * with Util.formatShareText from the ref_text resource, the player's code and a 100-coin reward,
 * and then hands it to an external app.
 */
package in.mellavo.guessup_emoji;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class InviteActivity extends FragmentActivity
{

    /**
     * Static, so a single Controller is created on the first onCreate and reused by every later
     * instance.
     */
    private static Controller gameController = null;

    private Game game;
    private User user;

    /**
     * Source of the visit used in tracking. It keeps this default only when the intent has no
     * extras.
     */
    String from = "free_coins";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_invite);
        // Obtain the shared Tracker instance.
        Application application = (Application) getApplication();
        Tracker t = application.getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(getLocalClassName());
        t.send(new HitBuilders.AppViewBuilder().build());
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            from = b.getString("from");
        }
        // The controller is built only once per process; later screens skip this because the
        // static field is already set.
        if(gameController == null) gameController = new Controller("ws://app.example:10002/ws");
        setup();
    }

    private void setup()
    {
        // The activity is set on both singletons before get(), which relies on it. If either get()
        // fails, setup returns and the views keep their layout defaults.
        User.setActivity(this);
        Game.setActivity(this);
        try{
            game = Game.get();
            user = User.get();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        String refId = user.getRefId();
        int refCount = game.getRefCount();
        TextView refCode  = (TextView) findViewById(R.id.ref_code_val);
        refCode.setText(refId);
        TextView refAccept  = (TextView) findViewById(R.id.ref_accept);
        refAccept.setText(refCount + "/100 friends have accepted");
        TextView refCashAmt  = (TextView) findViewById(R.id.ref_cash_amt);
        refCashAmt.setText("100");

        TextView shareDesc = (TextView) findViewById(R.id.share_desc);
        shareDesc.setText(getResources().getString(R.string.share_desc).replace("%COINS%", "100"));

        // Showing this screen clears the pending free-coin notification flag.
        if(game.showFreeCoinNotif())
        {
            game.setFreeCoinNotif();
        }

        // A player who already has a referrer cannot enter a code, so the entry block is hidden.
        if(!game.getReferrer().equals("")) findViewById(R.id.ref_code_container).setVisibility(View.GONE);

        // Downloads the image that Util.shareOnWhatsapp may use.
        Util.downloadImage("https://static.example/guessup_emoji3/images/wa_share.jpg", "wa_share.jpg");
    }

    public void shareOnWhatsapp(View view)
    {
        Track.trackCounter("request", "whatsapp", "invite", from, "click", "", "", "1", "");
        Util.shareOnWhatsapp(this, user.getRefId(),from);
    }

    public void shareOnWechat(View view)
    {
        Track.trackCounter("free_cash", "invite", "wechat", "", "", "", "", "1", "");
        Intent wcIntent = new Intent(Intent.ACTION_SEND);
        wcIntent.setType("text/plain");
        // Targets the WeChat app directly; isCallable checks that something can handle the intent
        // before starting it, so a missing app shows a message instead of failing.
        String destApp = "com.tencent.mm";
        wcIntent.setPackage(destApp);
        String message = getResources().getString(R.string.ref_text);
        message = Util.formatShareText(message, "https://app.example/guess/?a=wc", user.getRefId(), "100");
        wcIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (Util.isCallable(wcIntent, this))
        {
            startActivity(wcIntent);
        }
        else
        {
            Util.showMessage(this, getResources().getString(R.string.not_installed_wechat));
            Track.trackCounter("free_cash", "invite", "wechat", "not_installed", "", "", "", "0", "");
        }
    }

    public void shareOnSms(View view)
    {
        Track.trackCounter("request", "sms", "invite", from, "click", "", "", "1", "");
        try{
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The empty "sms:" URI opens the default messaging app with no recipient. The text goes in
        // both EXTRA_TEXT and "sms_body" because messaging apps read different keys.
        sendIntent.setData(Uri.parse("sms:"));
        String message = getResources().getString(R.string.ref_text);
        message = Util.formatShareText(message, "https://app.example/share_guess?ref=sms", user.getRefId(), "100");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra("sms_body", message);
        startActivity(sendIntent);
        }catch (Exception e){
            Util.showMessage(this, getResources().getString(R.string.error_generic));
        }
    }

    public void shareAnywhere(View view)
    {
        try {
            Track.trackCounter("request", "others", "invite", from, "click", "", "", "1", "");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String message = getResources().getString(R.string.ref_text);
            message = Util.formatShareText(message, "https://app.example/share_guess?ref=others", user.getRefId(), "100");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            // The chooser lets the player pick any app that accepts plain text; a failure to start
            // it shows the generic error.
            startActivity(Intent.createChooser(sendIntent, "Share with"));
        }catch (Exception e){
            Util.showMessage(this, getResources().getString(R.string.error_generic));
        }
    }

    public void confirmRefCode(View view)
    {
        // The code is only checked while online; Game.confirmRefCode does the check.
        if(!Util.isOnline(this))
        {
            Util.showMessage(this, getResources().getString(R.string.not_online));
        }
        else
        {
            game.confirmRefCode("free_cash");
        }
    }

    public void moreFreeCoins(View view)
    {
        Track.trackCounter("free_cash", "more", "", "", "click", "", "", "0", "");
        Track.trackCounter("dialog", "" + game.getBucket(), "" + game.getLastWordId(), "more_coins", "view", "", "", "0", "");
        Intent intent = new Intent(this, FreeCashActivity.class);
        startActivity(intent);
        // Finishing replaces this screen with the free-cash screen, so back does not return here.
        finish();
    }

    public void doNothing(View view){}

    public void inviteViaFb(View view)
    {
        Track.trackCounter("request", "non_app", "invite", from, "click", "", "", "1", "");
        Util.inviteViaFb(this, game, user,1, from);
    }

    public void closeMessagePopup(View view){
        game.closeMessagePopup();
    }

    public void closeActivity(View view)
    {
        finish();
    }
}
