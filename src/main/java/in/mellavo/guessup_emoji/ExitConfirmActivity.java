/*
 * A confirmation screen shown before leaving the game. It logs a screen view and pulses the "back
 * to game" view for up to a minute. It finishes with RESULT_OK only through closeGame; the back
 * key and closeActivity finish without a result, so the caller sees RESULT_CANCELED. Every exit
 * path cancels the pulse timer.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class ExitConfirmActivity extends FragmentActivity {

    private CountDownTimer pulseButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_confirm);
        Fabric.with(this, new Crashlytics());
        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName(this.getLocalClassName());
        t.send(new HitBuilders.AppViewBuilder().build());

        setup();
    }

    private void setup() {
        final View backToGame = findViewById(R.id.back_to_game);
        // Each tick lasts as long as one 1200 ms pulse, so the animations run back to back, about
        // 50 of them in 60 seconds.
        pulseButton = new CountDownTimer(60 * 1000, 1200) {
            @Override
            public void onTick(long millisUntilFinished) {
                YoYo.with(Techniques.Pulse)
                        .duration(1200)
                        .playOn(backToGame);
            }

            @Override
            public void onFinish() {
            }


        }.start();
    }

    public void closeActivity(View v){
        pulseButton.cancel();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels here as well, so the timer stops pulsing a view whose screen is gone even when
        // the activity ends some other way.
        pulseButton.cancel();
    }

    /**
     * Presumably bound to the dialog body so taps on it are swallowed instead of reaching the
     * views behind.
     */
    public void doNothing(View v){
        //dead end
    }

    public void closeGame(View v){
        closeGame();
    }

    @Override
    public void onBackPressed() {
        pulseButton.cancel();
        finish();
    }

    private void closeGame() {
        pulseButton.cancel();
        setResult(Activity.RESULT_OK,null);
        finish();
    }
}
