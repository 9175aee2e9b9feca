/*
 * Fragment shown after a puzzle is solved. It fills up to four image hints, either from packaged
 * drawables or from PNGs downloaded to the image directory. It shows the coins earned and then
 * either a progress panel or a level-up panel with confetti. A tap flies the reward view toward
 * the cash icon. When that animation ends the turn is completed, the welcome view slides out and
 * the fragment is popped. completedTurn lets onDestroy complete the turn only if that animation
 * never finished.
 */
package in.mellavo.guessup_emoji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;

import in.mellavo.guessup_emoji.ui.ArcTranslateAnimation;

import java.io.File;
import java.util.Locale;

public class LevelUpFragment extends Fragment implements View.OnClickListener{
	/**
	 * Guards against repeated taps starting several coin animations.
	 */
	private boolean coinAnimating = false;
	private boolean completedTurn = false;
	private Game game;
	private FragmentActivity activity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_level_up, container,
				false);
		activity = getActivity();
		try {
			Game.setActivity(activity);
			game = Game.get();
		} catch (Exception e) {
			e.printStackTrace();
			// Without a Game the bare layout is returned, with no listeners or content set.
			return view;
		}
		
		final View levelUpOverlay = view.findViewById(R.id.level_up_overlay);
		levelUpOverlay.setOnClickListener(this);
		final View continueTo = view.findViewById(R.id.continue_to_next);
		continueTo.setOnClickListener(this);
		final View closeLevelUp = view.findViewById(R.id.close_levelup);
		closeLevelUp.setOnClickListener(this);
		View levelUpBg = view.findViewById(R.id.level_up_bg);
		// Background taps reach onClick but match no case, so they are absorbed without action.
		levelUpBg.setOnClickListener(this);
		
		String[] imageHintNames = game.getImageHintNamesArray();
		int numImageHints = game.getNumImageHints();
		
		for(int i=0; i<4; i++){
			ImageView image = (ImageView)view.findViewById(Game.levelUpImageHints[i]);
			// Slots beyond the number of hints are removed from the layout rather than left blank.
			if(i>=numImageHints){
				image.setVisibility(View.GONE);
				continue;
			}
			try{
				String imgHint = imageHintNames[i];
				// Buckets 0 and 1 use drawables bundled by name; later buckets load PNGs from the
				// image directory.
				if(game.getBucket() <= 1){
					int resourceId = activity.getResources().getIdentifier(imgHint, "drawable", activity.getPackageName());
					Drawable resImage = activity.getResources().getDrawable(resourceId);
					image.setImageDrawable(resImage);
				}
				else {
					File imageFile = new File (Util.getImageDirPath(), imgHint + ".png");
					if(imageFile.exists()){
						Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
						if(b == null){
							Log.i("guessup_emoji", "Image bitmap is null");
							// A missing or undecodable image asks Game to refetch buckets and
							// leaves this slot without an image.
							game.refetchBuckets();
						}
						else{
							image.setImageBitmap(b);
						}
					}
					else{
						Log.i("guessup_emoji", "Image doesn't exist:"+imageFile.getAbsolutePath());
						game.refetchBuckets();
					}
				}				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		boolean levelUp = false;
		int wordsGuessed = game.getWordsGuessed();
		int level = game.getLevel();
		
		int cashToAdd = 0;
		// Every fifth guessed word is a level-up worth 2 extra coins. For example, 10 words gives
		// 4 coins and 7 words gives 2.
		if((wordsGuessed % 5) == 0){
			levelUp = true;
			cashToAdd += 2;
			// On odd levels the continue button is hidden, so the overlay or close button must be
			// used.
			if((level%2)==1)
				continueTo.setVisibility(View.GONE);
		}
		cashToAdd+=2;		
		
		TextView headingText = (TextView)view.findViewById(R.id.level_up_heading);
		View noLevelUpView = view.findViewById(R.id.no_level_up_wrapper);
		View levelledUpView = view.findViewById(R.id.levelled_up_wrapper);
		if(!levelUp){
			headingText.setText(view.getResources().getString(R.string.puzzle_solved));
			noLevelUpView.setVisibility(View.VISIBLE);
			levelledUpView.setVisibility(View.INVISIBLE);
			
			TextView guessesRemainingText = (TextView)view.findViewById(R.id.next_level_guesses);
			// Here wordsGuessed % 5 is never 0, so this is 1 to 4; for example, 7 words leaves 3
			// guesses to reach level+1.
			int guessesRemaining = 5 - wordsGuessed % 5;
			// Chooses the singular string when exactly one guess remains.
			if(guessesRemaining > 1)
				guessesRemainingText.setText(guessesRemaining + " " + activity.getResources().getString(R.string.level_up_guesses) + " " + (level+1));
			else
				guessesRemainingText.setText(guessesRemaining + " " + activity.getResources().getString(R.string.level_up_guesses_one) + " " + (level+1));
			
			TextView coinsEarned = (TextView)view.findViewById(R.id.coins_earned);
			coinsEarned.setText("+"+cashToAdd);
			
			RelativeLayout shareWrapper = (RelativeLayout)view.findViewById(R.id.share_level_wrapper);
			shareWrapper.setVisibility(View.GONE);
			
			game.playCorrectSound();
		}
		else{
			headingText.setText(activity.getResources().getString(R.string.level_up));
			noLevelUpView.setVisibility(View.INVISIBLE);
			levelledUpView.setVisibility(View.VISIBLE);
			TextView coinsEarned = (TextView)view.findViewById(R.id.coins_earned_levelup);
			coinsEarned.setText("+"+cashToAdd);
			
			TextView levelupLevel = (TextView)view.findViewById(R.id.levelup_level);
			levelupLevel.setText(""+level);
			
			RelativeLayout shareWrapper = (RelativeLayout)view.findViewById(R.id.share_level_wrapper);
			shareWrapper.setVisibility(View.INVISIBLE);
			
			game.playLevelUpSound();
			playLevelUpAnimation();
		}
		
		TextView solvedWord = (TextView)view.findViewById(R.id.solved_word);
		Words.Word w = game.getNextW();
		if(solvedWord != null && w != null && w.word != null){						
			solvedWord.setText(w.word.toUpperCase(Locale.ENGLISH));
		}
		
		game.updateLevelProgress(view);
		return view;
	}

	@Override
	public void onClick(View v) {
		// All three ids lead to the next word; other registered views fall through.
		switch(v.getId()){
			case R.id.level_up_overlay:
			case R.id.continue_to_next:
			case R.id.close_levelup:
				goToNextWord();
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(!completedTurn) {
			game.completeTurn();
		}
	}
	
	private void goToNextWord(){
		if(!coinAnimating){
			coinAnimating = true;
			View toAnimate = null;
			View levelUpParent = getActivity().findViewById(R.id.levelled_up_wrapper);
			// The reward view to animate is the one in whichever panel is currently visible.
			if(levelUpParent.getVisibility() == View.VISIBLE){
				toAnimate = getActivity().findViewById(R.id.levelup_reward_wrapper);
			} else{
				toAnimate = getActivity().findViewById(R.id.no_levelup_reward_wrapper);
			}
			
			game.playCoinSound();
			moveCoin(toAnimate);
		}
	}
	
	private void moveCoin(final View v)
	{
		int[] location = new int[2];
		v.getLocationInWindow(location);
		
		View cashIcon = getActivity().findViewById(R.id.cash_icon);
		int[] cashIconLocation = new int[2];
		cashIcon.getLocationInWindow(cashIconLocation);
		
		// Offsets place the view's centre on the cash icon's top-left corner. For example, an icon
		// at (300,40) and a 100x60 view at (120,400) give a target of (250,10), so the translation
		// is (130,-390).
		int x = cashIconLocation[0] - v.getMeasuredWidth()/2;
		int y = cashIconLocation[1] - v.getMeasuredHeight()/2;
		
		ArcTranslateAnimation anim = new ArcTranslateAnimation(0, x-location[0], 0, y-location[1], 200, -50);
		anim.setDuration(800);
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// completedTurn is set before completeTurn so that onDestroy will not complete the
				// same turn again.
				completedTurn = true;
				game.completeTurn();
				coinAnimating = false;
								
				View welcomeWrapper = getActivity().findViewById(R.id.welcome_wrapper);
				int toTime = 300;
				Util.slideOutToRight(getActivity(), welcomeWrapper, toTime);
				
				// The timer runs for the same 300 ms as the slide-out, so the fragment is popped
				// only after the slide finishes.
				new CountDownTimer(toTime, toTime)
				{
					@Override
					public void onFinish()
					{
						try{
							getActivity().getSupportFragmentManager().popBackStack();
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void onTick(long millisUntilFinished) {
					}
				}.start();										
			}

		});
		v.startAnimation(anim);
	}
	
	private void playLevelUpAnimation(){		
		// The particle effect runs only on Honeycomb and later; older devices skip the confetti.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			try{
				// Red and green confetti come from the drawer button aimed at 180 degrees, and
				// blue and yellow from the back arrow aimed at 0 degrees, all accelerating at 90
				// degrees.
				ParticleSystem ps = new ParticleSystem(activity, 80, R.drawable.red_confetti, 2100);
		        ps.setSpeedModuleAndAngleRange(0f, 0.3f, 180, 180)
		        .setRotationSpeed(144)
		        .setAcceleration(0.0002f, 90)
		        .emit(activity.findViewById(R.id.drawer_button), 8, 1500);
		        
		        ps = new ParticleSystem(activity, 80, R.drawable.green_confetti, 2100);
		        ps.setSpeedModuleAndAngleRange(0f, 0.3f, 180, 180)
		        .setRotationSpeed(144)
		        .setAcceleration(0.0002f, 90)
		        .emit(activity.findViewById(R.id.drawer_button), 8, 1500);
		        
		        ps = new ParticleSystem(activity, 80, R.drawable.blue_confetti, 2100);
		        ps.setSpeedModuleAndAngleRange(0f, 0.3f, 0, 0)
		        .setRotationSpeed(144)
		        .setAcceleration(0.0002f, 90)
		        .emit(activity.findViewById(R.id.arrow_back), 8, 1500);
		        
		        ps = new ParticleSystem(activity, 80, R.drawable.yellow_confetti, 2100);
		        ps.setSpeedModuleAndAngleRange(0f, 0.3f, 0, 0)
		        .setRotationSpeed(144)
		        .setAcceleration(0.0002f, 90)
		        .emit(activity.findViewById(R.id.arrow_back), 8, 1500);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
