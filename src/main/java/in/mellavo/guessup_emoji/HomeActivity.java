package in.mellavo.guessup_emoji;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: the home screen.
 */
public class HomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
