// Stand-in for the Facebook SDK 3 LoginActivity, Facebook's login screen: signs the local
// player in at once, opening the session that started it, and returns to the caller.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.open();
        }
        setResult(RESULT_OK);
        finish();
    }
}
