/*
 * Loading screen that starts Crashlytics, reports a screen view to the app tracker, and shows an
 * offline message when there is no connection. It closes itself after ten seconds.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class LoadingActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_loading);

		Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		t.setScreenName(getLocalClassName());
		t.send(new HitBuilders.AppViewBuilder().build());

		final Activity activity = this;
		// 10000 ms total with a 1000 ms tick; only onFinish acts, finishing the activity.
		new CountDownTimer(10000, 1000)
		{
			@Override
			public void onFinish()
			{
				activity.finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
		
		View notOnline = findViewById(R.id.not_online_msg);
		
		// The online check runs once at creation, so the message does not update if connectivity
		// changes.
		if (!Util.isOnline(this))
		{
			notOnline.setVisibility(View.VISIBLE);
		}
		else
		{
			notOnline.setVisibility(View.GONE);
		}
	}

	public void closeActivity(View view) {
		finish();
	}
	
	/**
	 * Click target that deliberately does nothing.
	 */
	public void doNothing(View view) {

	}
}
