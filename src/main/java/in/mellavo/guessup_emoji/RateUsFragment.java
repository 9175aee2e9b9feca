/*
 * Shows a rate-us dialog, pulses a heart image for up to a minute, and routes clicks either to
 * closing the dialog or to rating. Whether rating is rewarded is decided once in setup from the
 * game's consecutive-login count and passed on to Game.rateOnGPlay. Closing either asks
 * MainActivity to remove the fragment, or slides the wrapper out and pops the back stack once the
 * slide delay has passed.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class RateUsFragment extends Fragment implements View.OnClickListener {

	private CountDownTimer pulseButton = null;
	private Game game;
	private Activity activity;
	private boolean incentivized = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate_us, container, false);
        
        // If the Game singleton cannot be obtained, the bare view is returned with no click
        // listeners and no pulse timer.
        try {
        	Game.setActivity(getActivity());
        	this.game = Game.get();
        } catch (Exception e) {
        	e.printStackTrace();
        	return view;
        }
        
		View rateOverlay = view.findViewById(R.id.rate_overlay);
        rateOverlay.setOnClickListener(this);
        View closeRate = view.findViewById(R.id.close_rate);
        closeRate.setOnClickListener(this);
        View rateBg = view.findViewById(R.id.rate_bg);
        rateBg.setOnClickListener(this);
        View rateAndWin = view.findViewById(R.id.rate_and_win);
        rateAndWin.setOnClickListener(this);
        View aLittle = view.findViewById(R.id.a_little);
        aLittle.setOnClickListener(this);
        
        this.setup(view);
        
		return view;
    }
	
	void setup(View rootView) {
		int consecutiveLogin = this.game.getConsecutiveLogins();
		// Counts equal to the constant qualify, so the reward starts on the day the streak reaches
		// it.
		this.incentivized = (consecutiveLogin >= Constants.RATE_INCENTIVIZED_CONSECUTIVE_DAYS);
		
		final ImageView heart = (ImageView) rootView.findViewById(R.id.heart);
		// A 60 s timer ticks every 1200 ms and plays a 1200 ms pulse each time, which gives
		// roughly 50 back-to-back pulses; onDestroyView cancels it.
		this.pulseButton = new CountDownTimer(60000, 1200) {
			@Override
		    public void onTick(long millisUntilFinished) {
		    	YoYo.with(Techniques.Pulse).duration(1200).playOn(heart);
		    }
            
            @Override
            public void onFinish() {
            }
        }.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The overlay, "a little" and close buttons all close with tracking. rate_bg has a
			// listener but falls to default, so its clicks are consumed and do nothing.
			case R.id.rate_overlay:
			case R.id.a_little:
			case R.id.close_rate: closeRate(true); break;
			case R.id.rate_and_win: rateAndWin(); break;
			default: break;
		}
	}
	
	public void rateAndWin() {
		Track.trackCounter("dialog", Integer.toString(this.game.getBucket()), Integer.toString(this.game.getLastWordId()), "rate_us", "click", "", "", "0", "");
		// Passes false because rateAndWin has already tracked the click, so no second "close"
		// counter is sent.
		closeRate(false);
		this.game.rateOnGPlay(this.incentivized);
    }
	
	public void closeRate(boolean track) {
		if (track) {
			Track.trackCounter("dialog", Integer.toString(this.game.getBucket()), Integer.toString(this.game.getLastWordId()), "rate_us", "close", "", "", "0", "");
		}
		
		// Looked up in the host activity's views, not in this fragment's view.
		final View wrapper = getActivity().findViewById(R.id.rate_wrapper);
		
		// The same 300 ms is used for the slide animation and for the timer that pops the back
		// stack.
		int delay = 300;
		
		// activity is the reference stored in onAttach.
		if (activity instanceof MainActivity) {
			((MainActivity)this.activity).removeFragment();
		} else {
			Util.slideOutToRight(getActivity(), wrapper, delay);
			new CountDownTimer(delay, delay) {
				@Override
			    public void onTick(long millisUntilFinished) {
				}
	            @Override
	            public void onFinish() {
	            	try {
	            		// The pop waits for the slide to finish; any exception at that point, such
	            		// as one from a fragment that is already detached, is printed.
	            		getActivity().getSupportFragmentManager().popBackStack();
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }

	        }.start();
		}
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.pulseButton != null) {
			this.pulseButton.cancel();
		}
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
