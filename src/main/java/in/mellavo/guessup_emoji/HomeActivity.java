/*
 * Home screen that, when created, hands itself as context to each singleton, then checks the daily
 * login and starts three server syncs. It shows the reward multiplier screen when updateDailyInfo
 * changes the stored last-login value. Notification extras are handled both on first creation and
 * when a new intent arrives for the running activity. Back opens an exit confirmation screen, and
 * only a RESULT_OK answer closes the task.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The launcher: the home screen. It sets the game's singletons going and syncs them, offers the
 * day's reward multiplier on the day's first login, and opens the screen a notification names.
 */
public class HomeActivity extends FragmentActivity {
    private static final int EXIT_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Game.setActivity(this);
        User.setActivity(this);
        Track.setContext(this);
        Friends.setContext(this);
        Runtime.setContext(this);
        ExperimentManager.setContext(this);
        LeaderBoard.setContext(this);
        // One try covers all the game work, so a throw skips every later sync. Notification
        // handling still runs, because it sits outside the try.
        try {
            Game game = Game.get();
            int lastLogin = game.getLastLogin();
            game.updateDailyInfo();
            // A lastLogin of 0 means no earlier login was recorded, so no reward is offered.
            // Otherwise, if updateDailyInfo changed the value, the multiplier screen opens with
            // type 4.
            if (lastLogin != 0 && lastLogin != game.getLastLogin()) {
                startActivity(new Intent(this, RewardMulActivity.class).putExtra("type", 4));
            }
            Runtime.get().syncToServer();
            ExperimentManager.get().syncToServer();
            LeaderBoard.get().syncToServer(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        openFromNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromNotification(intent);
    }

    /** A notification's extra "open": 4 opens the spinner, 5 the puzzle. */
    private void openFromNotification(Intent intent) {
        // The default is 0 when the extra is absent. That matches neither branch, so an ordinary
        // launch opens nothing extra.
        int open = intent.getIntExtra("open", 0);
        if (open == 4) {
            startActivity(new Intent(this, BonusActivity.class));
        } else if (open == 5) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    public void play(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void openSpinner(View view) {
        startActivity(new Intent(this, BonusActivity.class));
    }

    public void openMessages(View view) {
        startActivity(new Intent(this, MessageActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back never closes this screen directly; the confirmation screen's answer arrives in
        // onActivityResult.
        startActivityForResult(new Intent(this, ExitConfirmActivity.class), EXIT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EXIT_REQUEST && resultCode == Activity.RESULT_OK) {
            // finishAffinity finishes this activity and the ones below it in the task.
            finishAffinity();
        }
    }
}
