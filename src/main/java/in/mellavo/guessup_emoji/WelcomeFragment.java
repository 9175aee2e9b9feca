/*
 * Shows the welcome overlay and, while no word has been guessed, pulses its "got it" button every
 * 1.2 seconds for up to a minute. Tapping the overlay or the button closes it. Closing records a
 * tracking counter, stops the pulse, and, while still no word has been guessed, starts a similar
 * pulse on the first-time choice view held by Game. It then removes the fragment, through
 * MainActivity.removeFragment when attached to MainActivity, or otherwise by a slide-out followed
 * by a back-stack pop 300 ms later.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class WelcomeFragment extends Fragment implements View.OnClickListener {
	private Game game;
	private CountDownTimer pulseGotIt = null;
	private Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_welcome, container, false);

		// If Game cannot be obtained, the bare view is returned with no listeners and no pulse,
		// and game stays null.
		try { 
			Game.setActivity(getActivity());
			game = Game.get();
		} catch (Exception e) { 
			e.printStackTrace();
			return view;
		}
		
		View welcomeOverlay = view.findViewById(R.id.welcome_overlay);
		welcomeOverlay.setOnClickListener(this);
		
		final View welcomeGotIt = view.findViewById(R.id.welcome_got_it);
		welcomeGotIt.setOnClickListener(this);
		
		View welcomeBg = view.findViewById(R.id.welcome_bg);
		// The background also gets the listener so taps on it are consumed; onClick has no case
		// for its id, so they do not close the overlay.
		welcomeBg.setOnClickListener(this);

		// 60000 ms at 1200 ms per tick gives up to 50 pulses, each lasting as long as one tick.
		pulseGotIt = new CountDownTimer(60000, 1200) {

			public void onTick(long millisUntilFinished) {
				// Checked on each tick, so pulsing stops once the first word is guessed, even
				// though the timer keeps running.
				if(game.getWordsGuessed() == 0) {
					YoYo.with(Techniques.Pulse)
							.duration(1200)
							.playOn(welcomeGotIt);
				}
			}

			public void onFinish() {  
			}
		}.start();
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.welcome_overlay: 
			case R.id.welcome_got_it: 
				closeWelcome(true);
				break;
		}
	}
	
	public void closeWelcome(boolean track) {
		if(track) {
			Track.trackCounter("dialog", Integer.toString(game.getBucket()), Integer.toString(game.getLastWordId()), "welcome", "close", "", "", "0", "");
		}

		if(pulseGotIt != null) {
			pulseGotIt.cancel();
		}

		if(game.getWordsGuessed() == 0) {
			final View ftueChoice = game.getFtueChoice();
			if(ftueChoice != null) {
				// The same 50-tick pulse, applied to the first-time choice view.
				new CountDownTimer(60000, 1200) {

					public void onTick(long millisUntilFinished) {
						if(game.getWordsGuessed() == 0)  {
							YoYo.with(Techniques.Pulse)
									.duration(1200)
									.playOn(ftueChoice);
						}
					}

					public void onFinish() {  
					}
				}.start();
			}
		}
		
		if(activity instanceof MainActivity) {
			((MainActivity)activity).removeFragment();
		}
		else {
			View wrapper = getActivity().findViewById(R.id.welcome_wrapper);
			// The pop below waits the same 300 ms that is passed to the slide-out.
			int delay = 300;
			Util.slideOutToRight(getActivity(), wrapper, delay);
			
			new CountDownTimer(delay, delay) {

				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {  
					try {
						// Wrapped because the fragment may no longer be attached when the timer
						// fires.
						getActivity().getSupportFragmentManager().popBackStack();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Kept for the MainActivity check in closeWelcome.
		this.activity = activity;
	}
	
}
