/*
 * Runs a prize-wheel screen where the player spends spins to win coins, more spins or puzzle
 * hints, in one of two modes picked by the spinner_bet experiment. In single mode, spinMechanic
 * uses one spin, picks the result at once and reveals it after a 3-second image-cycling animation.
 * In bet mode, spinMaxBet runs betOptions[betAmtIndex] wheel passes, totals their rewards and pays
 * them out when its own 3-second animation ends. onCreate and onResume call setup, which binds
 * views and rebuilds optionsArr through loadData, and then maxBetSetup, which picks the button.
 * onClick routes taps, and spinInProgress blocks clicks, closing and back presses while an
 * animation runs.
 */
package in.mellavo.guessup_emoji;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class BonusActivity extends FragmentActivity {
	/**
	 * Top-level wheel options, rebuilt by loadData on every setup() call in the fixed order free
	 * spin, love, fortune cookie, hint, cash. The indices returned by chooseOption and the frames
	 * shown by both animations are positions in this list.
	 */
	public ArrayList<SpinWheelOptions> optionsArr = null;
	private TextView luckySpinHeading = null;
	private ImageView rotatingImageView = null;
	private TextView bonus_win_label1 = null;
	private TextView freeSpinsInfo = null;
	private ImageView bonusImg1 = null;
	private ImageView bonusImg2 = null;
	private Button spinButton = null;
	/**
	 * Set when a spin starts and cleared in the animation timer's onFinish. While it is true,
	 * onClick, closeActivity and onBackPressed do nothing, and neither spin method starts another
	 * spin.
	 */
	private boolean spinInProgress = false;
	private RelativeLayout bonusHeadingContainer = null;
	private RelativeLayout bonusHeadingType1 = null;
	private TextView bonusHeadingType2 = null;
	private RelativeLayout bonusHeadingType3 = null;
	/**
	 * Set by the first handled click. After that, the pulse timer's later ticks no longer animate
	 * the spin button.
	 */
	private boolean clickActionPerformed = false;
	/**
	 * Spin count taken in onCreate and again at the start of each single spin. The tracking calls
	 * report it next to the current count.
	 */
	private int numSpinsLeftActionStart = -1;
	/**
	 * Limits setupSpinnerAlarm to one alarm per activity instance.
	 */
	private boolean spinAlarmSet = false;
	private Game game;
	private Runtime runtime;
	private ExperimentManager epm = null;
	/**
	 * True when the spinner_bet experiment's chosen variant is bet_on. It selects spinMaxBet and
	 * the spin_max button instead of single spins.
	 */
	private boolean spinnerBet = false;
	/**
	 * Becomes true after the first bet-mode result, so updateSpinInfo labels the button spin_again
	 * instead of spin.
	 */
	private boolean spinnedOnce = false;
	/**
	 * Static, so the word id recorded in spinMechanic outlives this activity instance.
	 */
	private static int lastWordId = -1;
	/**
	 * Index into betOptions. maxBetSetup resets it to 0, and so does updateBet when the player
	 * cannot cover the bet.
	 */
	private int betAmtIndex = 0;
	/**
	 * Allowed numbers of spins per bet. spinMaxBet runs one wheel pass for each spin in the chosen
	 * entry.
	 */
	private int[] betOptions = { 1, 5, 10, 25 };
	private TextView spinSubHeading = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_bonus);
		// Reports this screen view to the app tracker under the activity's local class name.
		Tracker t = ((Application) this.getApplication())
				.getTracker(Application.TrackerName.APP_TRACKER);
		Runtime.setContext(this);
		Game.setActivity(this);
		ExperimentManager.setContext(this);
		t.setScreenName(this.getLocalClassName());
		t.send(new HitBuilders.AppViewBuilder().build());
		Track.setContext(this);
		AssetManager am = getAssets();
		// Loads the words.json asset into Words. A failure here is only printed and the screen
		// still opens.
		try {
			InputStream inputStream = am.open("words.json");
			String words = Util.getStringFromInputStream(inputStream);
			Words.init(words);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			game = Game.get();
			game.updateDailyInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			runtime = Runtime.get();
			epm = ExperimentManager.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Starting spin count for tracking. This line and the calls below use game, so they rely
		// on Game.get() having succeeded above.
		numSpinsLeftActionStart = game.getNumSpinsLeft();
		// Order matters here. setup binds views and points spinButton at spin_now, maxBetSetup may
		// then rebind it to spin_max, and updateSpinInfo reads both spinnerBet and spinButton to
		// label the button.
		setup();
		maxBetSetup();
		updateSpinInfo();
		startPulseTimer();
		Track.trackCounter("spinner", "view", "hints", "",
				"" + game.getNumSpinsLeft(), "", "", "" + game.getNumSpinsLeft(), "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// re-acquire the game state if it is not initialised
		if (game == null || runtime == null) {
			Game.setActivity(this);
			Runtime.setContext(this);
			try {
				game = Game.get();
				runtime = Runtime.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Every resume rebinds the views and rebuilds optionsArr. In bet mode it also resets the
		// bet to betOptions[0].
		setup();
		maxBetSetup();
	}

	/**
	 * Reads the spinner_bet experiment. When the experiment is absent, spinnerBet keeps its
	 * previous value, which starts false. Bet mode shows the spinner_max_bet panel and the
	 * spin_max button and hides actionButton; the other mode does the reverse and uses spin_now.
	 */
	private void maxBetSetup() {
		Experiment exp = epm.getExperiment("spinner_bet");
		if (exp != null) {
			spinnerBet = (exp.getChosenVariant().equals("bet_on")) ? true
					: false;
		}
		if (spinnerBet) {
			spinButton = (Button) findViewById(R.id.spin_max);
			findViewById(R.id.actionButton).setVisibility(View.INVISIBLE);
			findViewById(R.id.spinner_max_bet).setVisibility(View.VISIBLE);
			betAmtIndex = 0;
			updateBet(betOptions[betAmtIndex]);
		} else {
			spinButton = (Button) findViewById(R.id.spin_now);
			findViewById(R.id.actionButton).setVisibility(View.VISIBLE);
			findViewById(R.id.spinner_max_bet).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows count in bet_count when the player can cover it; otherwise it falls back to the first
	 * option. With fewer than 5 spins, both arrows are greyed and the bet becomes 1. Example: with
	 * 12 spins left, count 10 shows 10; with 7 left, count 10 sets betAmtIndex to 0, greys only
	 * bet_inc and shows 1.
	 */
	private void updateBet(int count) {
		TextView betCount = (TextView) findViewById(R.id.bet_count);
		Button betInc = (Button) findViewById(R.id.bet_inc);
		Button betDec = (Button) findViewById(R.id.bet_dec);
		if (game.getNumSpinsLeft() < 5) {
			betAmtIndex = 0;
			betCount.setText("" + betOptions[betAmtIndex]);
			betInc.setBackgroundResource(R.drawable.grey_button);
			betDec.setBackgroundResource(R.drawable.grey_button);
		} else if (count > game.getNumSpinsLeft()) {
			betAmtIndex = 0;
			betInc.setBackgroundResource(R.drawable.grey_button);
			betCount.setText("" + betOptions[betAmtIndex]);
		} else
			betCount.setText("" + count);
	}

	/**
	 * Spends a whole bet at once. Each pass picks a top-level option and adds its reward to local
	 * tallies. The tallies are credited to game only when the animation timer below finishes.
	 */
	private void spinMaxBet() {
		if (!spinInProgress) {
			rotatingImageView.setVisibility(View.VISIBLE);
			luckySpinHeading.setVisibility(View.INVISIBLE);
			bonusHeadingContainer.setVisibility(View.INVISIBLE);
			spinSubHeading.setVisibility(View.INVISIBLE);
			spinInProgress = true;
			game.playSpinSound();
			// Only the first hint won is granted as a real hint, through grantProperHint.
			// firstHint stays -1 until then, and later hints are only counted in freeHints.
			int freeSpins = 0, coinsWon = 0, freeHints = 0, firstHint = -1;
			RelativeLayout maxBetRes = (RelativeLayout) findViewById(R.id.max_bet_result);
			maxBetRes.setVisibility(View.INVISIBLE);
			int optionIndex=0;
			int rewardOptionIndex=-1;
			// Runs once per spin in the bet, so a bet of 10 makes ten independent chooseOption
			// picks.
			for (int i = 0; i < betOptions[betAmtIndex]; i++) {
				optionIndex = SpinWheelOptions.chooseOption(optionsArr);
				int id = optionsArr.get(optionIndex).getIdentifier();
				switch (id) {
				case SpinWheelOptions.FREE_HINT: // free hint
					// choose option
					int subRes = optionsArr.get(optionIndex).getArr()
							.get(SpinWheelOptions.chooseOption(optionsArr.get(optionIndex).getArr())).getIdentifier();
					// singleBet is true only for a one-spin bet. That is the only case where
					// grantProperHint also shows the hint image.
					if (firstHint == -1) {
						// grant properly
						grantProperHint(subRes,
								betOptions[betAmtIndex] == 1);
						firstHint = subRes;
					} else
						freeHints++;
					// rewardOptionIndex records the last pass that landed on a reward option
					// (identifiers 1, 6 or 7). The love and fortune cookie options never set it, so the
					// single-result view prefers a rewarding option over whatever the final pass
					// landed on.
					rewardOptionIndex=optionIndex;
					break;
				case SpinWheelOptions.FREE_SPIN: // free spin
					freeSpins++;
					rewardOptionIndex=optionIndex;
					break;
				case SpinWheelOptions.FREE_COIN: // free cash
					// choose option
					subRes = optionsArr.get(optionIndex).getArr()
							.get(SpinWheelOptions.chooseOption(optionsArr.get(optionIndex).getArr())).getIdentifier();
					// The cash option takes a second roll among its coin sub-options, and
					// cashWonInSpin turns that sub-option into an amount.
					coinsWon += cashWonInSpin(subRes);
					rewardOptionIndex=optionIndex;
					break;
				}
				// Called once per pass whatever the pass landed on, so love and fortune cookie
				// passes still consume their spin.
				game.useSpin();
			}
			final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
			// Extra hints are paid as 25 coins each on top of coins won, and they are still listed
			// under hints for display. Example: a bet of 5 landing hint, hint, 10-coin, spin, love
			// grants the first hint directly and gives hints 1, coins 35, spins 1.
			if (freeHints != 0) {
				hashMap.put("hints", freeHints);
				coinsWon += freeHints * 25;
			}
			if (coinsWon != 0)
				hashMap.put("coins", coinsWon);
			if (freeSpins != 0)
				hashMap.put("spins", freeSpins);
			// Copied into final locals so the anonymous timer can read them after the loop.
			final int lastOptionIndex = optionIndex;
			final int lastRewardOptionIndex=rewardOptionIndex;
			new CountDownTimer(3000, 100) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Shows the option image for the number of tenths of a second elapsed. With
					// five options and 2650 ms remaining, (350 / 100) % 5 = 3, which shows the
					// hint image.
					int index = (int) (((3000 - millisUntilFinished) / 100)
							% optionsArr.size());
					rotatingImageView.setImageResource(optionsArr.get(index)
							.getImage());
				}

				@Override
				public void onFinish() {
					// spinInProgress is cleared only after the payout and labels are updated, so
					// no click can land in between.
					showResult();
					updateSpinInfo();
					spinInProgress = false;
				}

				// Walks the keys in the order coins, spins, hints. Coins and spins are credited to
				// game here. Hints are only labelled, because their coin value is already in
				// coins. After the loop, num and giftWon hold the values of the last key present.
				public synchronized void showResult() {
					String[] keys = { "coins", "spins", "hints" };
					int numResults = 0, num = 0;
					String giftWon = "";
					for (int k = 0; k < keys.length; k++) {
						if (hashMap.containsKey(keys[k])
								&& hashMap.get(keys[k]) > 0) {
							numResults++;
							num = hashMap.get(keys[k]);
							if (keys[k].equals("coins")) {
								giftWon = (num > 1) ? "Coins" : "Coin";
								game.addCash(num, "", "", "");
							} else if (keys[k].equals("spins")) {
								giftWon = (num > 1) ? "Spins" : "Spin";
								game.addSpin(num);
							} else
								giftWon = (num > 1) ? "Hints" : "Hint";
						}
					}
					luckySpinHeading.setVisibility(View.VISIBLE);
					updateBet(betOptions[betAmtIndex]);
					spinnedOnce = true;
					// Zero or one kind of reward shows a single option image. Zero happens when
					// every pass landed on love or fortune cookie, or when the only reward was the
					// first hint, which was granted directly.
					if (numResults <= 1) {
						// Falls back to the final pass's option when no pass hit a reward.
						int i = (lastRewardOptionIndex != -1) ? lastRewardOptionIndex : lastOptionIndex;
						rotatingImageView.setImageResource(optionsArr.get(i)
								.getImage());
						luckySpinHeading.setText(optionsArr.get(i).getTitle());
						String title=getResources().getString(optionsArr.get(i).getTitle());
						// Example: coins 35 alone gives num 35 and giftWon Coins, so the title
						// becomes 35 followed by max_bet_won with %GIFT% replaced by Coins.
						if (numResults == 1) {
							title=getResources().getString(R.string.max_bet_won);
							title=title.replace("%GIFT%", giftWon);
							if(num!=0)
								title=num+" "+title;
						}
						updateMaxBetView(title,true);
						// A pending solve-puzzle grant closes the screen right after the result is
						// shown.
						if (game.getSolvePuzzleGrant() > 0)
							finish();
					} else {
						// Two or three kinds of reward switch to the result panel, whose
						// background matches that count.
						rotatingImageView.setVisibility(View.INVISIBLE);
						RelativeLayout maxBetRes = (RelativeLayout) findViewById(R.id.max_bet_result);
						maxBetRes.setVisibility(View.VISIBLE);
						if (numResults == 2)
							maxBetRes.setBackgroundResource(R.drawable.bet_result_2);
						else
							maxBetRes.setBackgroundResource(R.drawable.bet_result_3);
						updateMaxBetView("",false);
						int[] resultView = new int[] { R.id.bet_res_1,
								R.id.bet_res_2, R.id.bet_res_3 }, resultImg = new int[] {
								R.id.res_1_img, R.id.res_2_img, R.id.res_3_img }, resultAmtView = new int[] {
								R.id.res_1_amt, R.id.res_2_amt, R.id.res_3_amt };
						// index walks the keys and i walks the three result slots, so slots fill
						// in key order and absent keys are skipped. For example, coins and hints
						// fill slots 1 and 2.
						int index = 0;
						int i = 0;
						while (i < resultView.length
								&& index < keys.length) {
							if (hashMap.containsKey(keys[index])
									&& hashMap.get(keys[index]) != 0) {
								int gifts = hashMap.get(keys[index]);
								RelativeLayout res = (RelativeLayout) findViewById(resultView[i]);
								res.setVisibility(View.VISIBLE);
								ImageView resImg = (ImageView) findViewById(resultImg[i]);
								if (keys[index].equals("coins"))
									resImg.setImageResource(R.drawable.coin_160);
								else if (keys[index].equals("spins"))
									resImg.setImageResource(R.drawable.free_spin);
								else
									resImg.setImageResource(R.drawable.u1f4a1);
								TextView amt = (TextView) findViewById(resultAmtView[i]);
								if (amt != null)
									amt.setText(gifts + "");
								index++;
								i++;
							} else
								index++;
						}
						// Slots left unused are removed from the layout with GONE.
						for (; i < resultView.length; i++) {
							RelativeLayout res = (RelativeLayout) findViewById(resultView[i]);
							res.setVisibility(View.GONE);
						}
						luckySpinHeading.setText(getResources().getString(
								R.string.congratulations));
						if (game.getSolvePuzzleGrant() > 0)
							finish();
					}

				}
			}.start();

		}
	}

	/**
	 * Maps a cash sub-option identifier to its coin amount. Any other identifier gives 0.
	 */
	private int cashWonInSpin(int id) {
		int cashChange = 0;
		switch (id) {
		case SpinWheelOptions.FREE_COIN_5:
			cashChange = 5;
			break;
		case SpinWheelOptions.FREE_COIN_10:
			cashChange = 10;
			break;
		case SpinWheelOptions.FREE_COIN_15:
			cashChange = 15;
			break;
		case SpinWheelOptions.FREE_COIN_20:
			cashChange = 20;
			break;
		case SpinWheelOptions.FREE_COIN_25:
			cashChange = 25;
			break;
		case SpinWheelOptions.FREE_COIN_1:
			cashChange = 1;
			break;
		case SpinWheelOptions.FREE_COIN_2:
			cashChange = 2;
			break;
		case SpinWheelOptions.FREE_COIN_3:
			cashChange = 3;
			break;
		case SpinWheelOptions.FREE_COIN_4:
			cashChange = 4;
			break;
		}
		return cashChange;
	}

	/**
	 * Sets the matching grant on game. The large image goes into bonusImg1 only for a one-spin bet
	 * with a known identifier. An unknown identifier grants nothing and leaves imageId at -1.
	 */
	private void grantProperHint(int id, boolean singleBet) {
		int imageId = -1;
		switch (id) {
		case SpinWheelOptions.EXPOSE_A_LETTER:
			game.setExposeLetterGrant(1);
			imageId = R.drawable.expose_1_large;
			break;
		case SpinWheelOptions.EXPOSE_TWO_LETTER:
			game.setExposeLetterGrant(2);
			imageId = R.drawable.expose_2_large;
			break;
		case SpinWheelOptions.SOLVE_PUZZLE:
			game.setSolvePuzzleGrant(1);
			imageId = R.drawable.solve_large;
			break;
		case SpinWheelOptions.REMOVE_LETTERS:
			game.setRemoveLetterGrant(1);
			imageId = R.drawable.remove_large;
			break;
		}
		if (singleBet && imageId != -1) {
			bonusImg1.setImageResource(imageId);
		}
	}

	/**
	 * With one gift, shows title in bonusHeadingType2 inside the heading container and hides the
	 * other heading variants. With several gifts, title is ignored and only the subheading is
	 * shown.
	 */
	private void updateMaxBetView(String title, boolean oneGift) {
		if (oneGift) {
			bonusHeadingType2.setVisibility(View.VISIBLE);
			bonusHeadingType1.setVisibility(View.INVISIBLE);
			bonusHeadingType3.setVisibility(View.INVISIBLE);
			bonusHeadingContainer.setVisibility(View.VISIBLE);
			bonusHeadingType2.setText(title);
			spinSubHeading.setVisibility(View.INVISIBLE);
		} else {
			spinSubHeading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * hours uses integer division. 5400 seconds gives 1, so hours + 2 = 3 is passed on with 10 as
	 * the second argument. A negative timeLeft such as -100 also gives 0.
	 */
	private void setupSpinnerAlarm(int timeLeft) {
		if (!spinAlarmSet) {
			int hours = timeLeft / 3600;

			Log.i("guessup_emoji", "alarm after setup  hours ::" + (hours + 2));
			// alarm goes off two hours past the whole hours still left
			game.setupAlarmAfter(hours + 2, 10);
			spinAlarmSet = true;
		}
	}

	/**
	 * Waits 10 ms, then for 5 seconds pulses the button about every 1.2 seconds until a click sets
	 * clickActionPerformed. Any exception from the animation cancels the inner timer.
	 */
	private void startPulseTimer() {
		long delay = 10;
		new CountDownTimer(delay, delay) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				// Looked up by id when the first timer finishes, and always the spin_now view
				// whichever mode is active.
				final View spinButton = (View) findViewById(R.id.spin_now);
				new CountDownTimer(5000, 1200) {
					@Override
					public void onTick(long millisUntilFinished) {
						try {
							if (!clickActionPerformed) {
								YoYo.with(Techniques.Pulse).duration(1200)
										.playOn(spinButton);
							}
						} catch (Exception e) {
							e.printStackTrace();
							cancel();
						}
					}

					@Override
					public void onFinish() {

					}

				}.start();
			}
		}.start();
	}

	/**
	 * Builds a fresh optionsArr on each call, replacing the old list. Hint and cash carry
	 * sub-option lists that a second chooseOption roll picks from, and their sub-options have
	 * image 0. The fortune cookie carries the cookie_messages array, which spinMechanic indexes at
	 * random. An exception is only printed and keeps the options added before it.
	 */
	private void loadData() {
		try {
			optionsArr = new ArrayList<SpinWheelOptions>();
			optionsArr.add(new SpinWheelOptions(R.drawable.free_spin,
					R.string.free_spin_heading, R.string.free_spin_message,
					SpinWheelOptions.FREE_SPIN));
			optionsArr.add(new SpinWheelOptions(R.drawable.u1f490,
					R.string.lots_of_love_heading, R.string.lots_of_love_message1,
					SpinWheelOptions.LOTS_OF_LOVE));
			SpinWheelOptions fortuneCookieOption = new SpinWheelOptions(
					R.drawable.u1f52e, R.string.fortune_cookie_heading,
					R.string.fortune_cookie_heading,
					SpinWheelOptions.FORTUNE_COOKIE);
			String[] cookieMessages = getResources().getStringArray(
					R.array.cookie_messages);
			fortuneCookieOption.setDesc(cookieMessages);
			optionsArr.add(fortuneCookieOption);

			SpinWheelOptions hintOption = new SpinWheelOptions(
					R.drawable.u1f4a1, R.string.free_hint_caps,
					R.string.free_hint_message,
					SpinWheelOptions.FREE_HINT);
			// setArr must come before getArr, because the sub-options are added to the list that
			// getArr hands back.
			hintOption.setArr(new ArrayList<SpinWheelOptions>());
			ArrayList<SpinWheelOptions> subOptions = hintOption.getArr();
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_hint_bonus_option1_heading,
					R.string.free_hint_bonus_option1_message,
					SpinWheelOptions.EXPOSE_A_LETTER));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_hint_bonus_option2_heading,
					R.string.free_hint_bonus_option2_message,
					SpinWheelOptions.EXPOSE_TWO_LETTER));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_hint_bonus_option3_heading,
					R.string.free_hint_bonus_option3_message,
					SpinWheelOptions.SOLVE_PUZZLE));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_hint_bonus_option4_heading,
					R.string.free_hint_bonus_option4_message,
					SpinWheelOptions.REMOVE_LETTERS));
			optionsArr.add(hintOption);

			SpinWheelOptions cashOption = new SpinWheelOptions(
					R.drawable.coin_large, R.string.free_cash,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN);
			cashOption.setArr(new ArrayList<SpinWheelOptions>());
			subOptions = cashOption.getArr();
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_5_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_5));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_10_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_10));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_15_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_15));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_20_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_20));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_25_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_25));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_1_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_1));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_2_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_2));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_3_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_3));
			subOptions.add(new SpinWheelOptions(0,
					R.string.free_coin_4_heading,
					R.string.free_coin_bonus_message,
					SpinWheelOptions.FREE_COIN_4));
			optionsArr.add(cashOption);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the views and resets the screen to its pre-spin state: spin_now shown, and use_hint,
	 * the subheading and the heading container hidden. Then it rebuilds the options. spinButton
	 * set here may be replaced by maxBetSetup.
	 */
	private void setup() {
		spinButton = (Button) findViewById(R.id.spin_now);
		bonusImg1 = (ImageView) findViewById(R.id.bonus_img1);
		bonusImg2 = (ImageView) findViewById(R.id.bonus_img2);
		freeSpinsInfo = (TextView) findViewById(R.id.spinsCount);
		rotatingImageView = (ImageView) findViewById(R.id.rotatingImage);
		bonus_win_label1 = (TextView) findViewById(R.id.bonus_win_label1);
		luckySpinHeading = (TextView) findViewById(R.id.lucky_spin_heading);
		bonusHeadingType2 = (TextView) findViewById(R.id.bonus_heading_type2);
		bonusHeadingType1 = (RelativeLayout) findViewById(R.id.bonus_heading_type1);
		bonusHeadingType3 = (RelativeLayout) findViewById(R.id.bonus_heading_type3);
		bonusHeadingContainer = (RelativeLayout) findViewById(R.id.bonus_heading_container);
		spinSubHeading = (TextView) findViewById(R.id.lucky_spin_subheading);

		spinSubHeading.setVisibility(View.INVISIBLE);
		findViewById(R.id.use_hint).setVisibility(View.INVISIBLE);
		spinButton.setVisibility(View.VISIBLE);
		bonusHeadingContainer.setVisibility(View.INVISIBLE);

		loadData();
	}

	/**
	 * Refreshes the button label and the spins line. With spins left, %COUNT% is filled in and (s)
	 * becomes s, or is dropped for exactly one spin: 3 gives spins, 1 gives spin.
	 */
	public void updateSpinInfo() {
		try {
			String message;
			if (game.getNumSpinsLeft() > 0) {
				if (spinnerBet) {
					if (!spinnedOnce)
						spinButton.setText(R.string.spin);
					else
						spinButton.setText(R.string.spin_again);
				} else
					spinButton.setText(R.string.spin_now);
				message = getResources().getString(R.string.free_spins_left);
				message = message.replace("%COUNT%", "" + game.getNumSpinsLeft());
				if (game.getNumSpinsLeft() == 1)
					message = message.replace("(s)", "");
				else
					message = message.replace("(s)", "s");
			} else {
				spinButton.setText(R.string.get_spins);
				message = getResources().getString(R.string.next_spin_time);
				long lastAwardedTime = game.getLastSpinAwarded();
				// Adds the spin-wheel interval times 60 to the last award time and subtracts now.
				// Example: an award at 1000, an interval of 120 and now at 4000 give 4200, which
				// setupSpinnerAlarm turns into 1 whole hour.
				int timeLeft = (int) ((lastAwardedTime + runtime
						.getSpinWheelProb().getSpinWheelInterval() * 60) - Util
						.getCurrentTimestamp());
				// The alarm and the %TIME% text both use the time computed before
				// checkAndGrantSpins runs.
				setupSpinnerAlarm(timeLeft);
				game.checkAndGrantSpins();
				message = message.replace("%TIME%",
						Util.getStringForTimeDiff(timeLeft, Application.getContext()));
			}
			freeSpinsInfo.setText(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Raising the bet needs the next option to be strictly below the spins left. With 5 spins at
	 * bet 1, the next option 5 is refused with not_enough_spins, so a bet never equals the whole
	 * balance. With no spins, it opens BuySpinsActivity instead.
	 */
	private void incBet() {
		int nextIndex = betAmtIndex + 1;
		if (game.getNumSpinsLeft() == 0) {
			Intent intent = new Intent(this, BuySpinsActivity.class);
			startActivity(intent);
		} else if (nextIndex < betOptions.length) {
			if (betOptions[nextIndex] < game.getNumSpinsLeft()) {
				betAmtIndex = nextIndex;
				updateBet(betOptions[betAmtIndex]);
			} else {
				Util.showMessage(this,
						getResources().getString(R.string.not_enough_spins));
			}
		} else
			Util.showMessage(this,
					getResources().getString(R.string.max_bet_reached));
	}

	/**
	 * Lowers the bet one option at a time down to index 0. Below that, it shows min_bet_spins.
	 * With no spins, it opens BuySpinsActivity.
	 */
	private void decBet() {
		int prevIndex = betAmtIndex - 1;
		if (game.getNumSpinsLeft() == 0) {
			Intent intent = new Intent(this, BuySpinsActivity.class);
			startActivity(intent);
		} else if (prevIndex >= 0) {
			betAmtIndex = prevIndex;
			updateBet(betOptions[betAmtIndex]);
		} else
			Util.showMessage(this,
					getResources().getString(R.string.min_bet_spins));
	}

	/**
	 * Every click is ignored while a spin is animating. spin_max and spin_now both go through
	 * checkForAction, which picks the mode from spinnerBet.
	 */
	public void onClick(View view) {
		if (!spinInProgress) {
			clickActionPerformed = true;
			switch (view.getId()) {
			case R.id.spin_max:
			case R.id.spin_now:
				checkForAction(view);
				break;
			case R.id.use_hint:
				Track.trackCounter("spinner", "use_hint", "", "", ""
						+ numSpinsLeftActionStart, "" + game.getNumSpinsLeft(), "",
						"", "");
				closeActivity(view);
				break;
			case R.id.bet_dec:
				decBet();
				break;
			case R.id.bet_inc:
				incBet();
				break;
			case R.id.back:
				Track.trackCounter("spinner", "back_to_puzzle", "", "", ""
						+ numSpinsLeftActionStart, "" + game.getNumSpinsLeft(), "",
						"", "");
				closeActivity(view);
			}
		}
	}

	/**
	 * With spins left, dispatches to bet mode or single mode. Otherwise it sends the player to
	 * BuySpinsActivity.
	 */
	public void checkForAction(View view) {
		int numberOfSpinsLeft = game.getNumSpinsLeft();
		if (numberOfSpinsLeft > 0) {
			if (spinnerBet)
				spinMaxBet();
			else
				spinMechanic(view);
		} else {
			Intent intent = new Intent(this, BuySpinsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Single-spin flow. It checks the count, uses one spin up front and picks the top-level result
	 * at once. It then animates for 3 seconds and reveals the chosen result near the end.
	 */
	public void spinMechanic(View view) {
		try {
			if (!spinInProgress) {
				numSpinsLeftActionStart = game.getNumSpinsLeft();
				if (game.getNumSpinsLeft() == 0) {
					Toast toast = Toast.makeText(this,
							R.string.no_free_spin_left, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// The spin is used before the animation starts, so the count has already
					// dropped when the result is shown and tracked.
					game.useSpin();
					spinInProgress = true;
					final int spinResult = SpinWheelOptions
							.chooseOption(optionsArr);
					luckySpinHeading.setVisibility(View.INVISIBLE);
					bonusHeadingContainer.setVisibility(View.INVISIBLE);
					game.playSpinSound();
					new CountDownTimer(3000, 100) {
						int subSpinResult = -1;
						boolean resultShow = false;

						@Override
						public void onTick(long millisUntilFinished) {
							int index = (int) (((3000 - millisUntilFinished) / 100) % optionsArr
									.size());
							// With five options, the result is revealed once less than 500 ms
							// remain. Later ticks call showResult again, and resultShow makes
							// those calls do nothing.
							if (millisUntilFinished < (optionsArr.size() * 100)) {
								// stopping the spin if show result has not been
								// called yet
								showResult();
							} else {
								rotatingImageView.setImageResource(optionsArr
										.get(index).getImage());
							}
						}

						@Override
						public void onFinish() {

							// Both branches set the green background. updateSpinInfo below sets
							// the label again from the current count.
							if (game.getNumSpinsLeft() > 0) {
								spinButton
										.setBackgroundResource(R.drawable.green_button);

							} else {
								spinButton.setBackgroundResource(R.drawable.green_button);
								spinButton.setText(R.string.get_spins);
							}
							updateSpinInfo();
							spinInProgress = false;
						}

						// synchronized together with resultShow makes the result apply once per
						// spin.
						public synchronized void showResult() {
							if (!resultShow) {
								resultShow = true;
								rotatingImageView.setImageResource(optionsArr
										.get(spinResult).getImage());
								luckySpinHeading.setText(optionsArr.get(
										spinResult).getTitle());
								if (optionsArr != null
										&& optionsArr.get(spinResult) != null) {
									int finalResultIdentifier;
									if (optionsArr.get(spinResult).getArr() != null) {
										// free hint
										if (optionsArr.get(spinResult)
												.getIdentifier() == SpinWheelOptions.FREE_HINT) {
											// Makes sure a next word exists, so its length can
											// limit the hint choice below.
											if (game.nextW == null)
												game.initNextWord();
											int totalChars = 0, numCharsChosen = 0;
											if (game.nextW != null
													&& game.nextW.wordWithoutSpace != null)
												totalChars = game.nextW.wordWithoutSpace
														.length();
											numCharsChosen = game
													.getChosenSoFar();
											boolean keepRolling = true;
											while (keepRolling) {
												subSpinResult = SpinWheelOptions
														.chooseOption(optionsArr.get(
																spinResult)
																.getArr());
												int subSelectIdentifier = optionsArr
														.get(spinResult)
														.getArr()
														.get(subSpinResult)
														.getIdentifier();
												// Example: a six-letter word with five letters
												// chosen leaves one, so EXPOSE_TWO_LETTER is rolled
												// again. Otherwise EXPOSE_TWO_LETTER falls through
												// into the REMOVE_LETTERS case, which records the
												// word id and ends the loop.
												switch (subSelectIdentifier) {
												case SpinWheelOptions.EXPOSE_TWO_LETTER:
													// re-roll when only one letter is left to reveal
													if (totalChars - numCharsChosen == 1)
														continue;
												case SpinWheelOptions.REMOVE_LETTERS:
													if (lastWordId != game.nextW.id) {
														lastWordId = game.nextW.id;
													}
													keepRolling = false;
													break;
												default:
													keepRolling = false;
												}
											}

										} else
											subSpinResult = SpinWheelOptions
													.chooseOption(optionsArr
															.get(spinResult)
															.getArr());
										// The rolled sub-option's description fills the heading.
										// Its title, when non-zero, fills and shows the win label.
										bonusHeadingType2
												.setText(optionsArr
														.get(spinResult)
														.getArr()
														.get(subSpinResult)
														.getDescription());
										int title = optionsArr.get(spinResult)
												.getArr().get(subSpinResult)
												.getTitle();
										if (title != 0) {
											bonus_win_label1
													.setText(title);
											bonus_win_label1
													.setVisibility(View.VISIBLE);
										}
										// For hint and cash, the sub-option's identifier is the
										// one acted on, not the top-level one.
										finalResultIdentifier = optionsArr
												.get(spinResult).getArr()
												.get(subSpinResult)
												.getIdentifier();
									} else {
										if (optionsArr.get(spinResult)
												.getDesc() != null) {
											// its a fortune cookie
											String[] desc = optionsArr.get(
													spinResult).getDesc();
											Random r = new Random();
											// nextDouble is in [0, 1), so the index stays inside
											// the array. For example, 8 messages and 0.93 give
											// index 7.
											subSpinResult = (int) (r
													.nextDouble() * desc.length);
											String description = optionsArr
													.get(spinResult).getDesc()[subSpinResult];
											if (optionsArr.get(spinResult)
													.getIdentifier() == SpinWheelOptions.FORTUNE_COOKIE)
												description = "\""
														+ description + "\"";
											bonusHeadingType2
													.setText(description);

										} else if (optionsArr.get(spinResult)
												.getIdentifier() == SpinWheelOptions.LOTS_OF_LOVE) {
											// Love has no description array, so it fills the two
											// extra labels shown in bonusHeadingType3.
											TextView labelView2 = (TextView) findViewById(R.id.bonus_win_label2);
											TextView labelView3 = (TextView) findViewById(R.id.bonus_win_label3);
											labelView2.setText(getResources()
													.getString(
															R.string.lots_of_love_message1));
											labelView3.setText(getResources()
													.getString(
															R.string.lots_of_love_message2));
										} else
											bonusHeadingType2
													.setText(optionsArr.get(
															spinResult)
															.getDescription());
										finalResultIdentifier = optionsArr
												.get(spinResult)
												.getIdentifier();
									}
									luckySpinHeading.setVisibility(View.VISIBLE);
									// Hands the final identifier, the sub-option's for hint and
									// cash, to SpinWheelOptions.performSpinAction.
									SpinWheelOptions
											.performSpinAction(finalResultIdentifier);
									// A hint result replaces the spin button with use_hint, and
									// clicking use_hint closes the screen through onClick.
									if (optionsArr.get(spinResult)
											.getIdentifier() == SpinWheelOptions.FREE_HINT) {
										findViewById(R.id.spin_now)
												.setVisibility(View.INVISIBLE);
										findViewById(R.id.use_hint)
												.setVisibility(View.VISIBLE);
									} else {
										findViewById(R.id.use_hint)
												.setVisibility(View.INVISIBLE);
										findViewById(R.id.spin_now)
												.setVisibility(View.VISIBLE);
									}

									bonusHeadingType2
											.setVisibility(View.VISIBLE);
									// category and detail only feed the tracking calls. cashChange
									// feeds the coin tracking and the publishing threshold.
									int cashChange = 0;
									String detail = "";
									String category = "null";
									switch (optionsArr.get(spinResult)
											.getIdentifier()) {
									case SpinWheelOptions.FREE_SPIN: // free spin
										category = "spin";
										detail = "1";
										bonusHeadingType1
												.setVisibility(View.INVISIBLE);
										bonusHeadingType2
												.setVisibility(View.VISIBLE);
										bonusHeadingType3
												.setVisibility(View.INVISIBLE);
										game.publishSpinnerCogs("Free spin");
										break;
									case SpinWheelOptions.LOTS_OF_LOVE: // lots of love
										category = "nothing";
										bonusHeadingType1
												.setVisibility(View.INVISIBLE);
										bonusHeadingType2
												.setVisibility(View.INVISIBLE);
										bonusHeadingType3
												.setVisibility(View.VISIBLE);
										break;
									case SpinWheelOptions.FORTUNE_COOKIE: // fortune cookie
										category = "fortune_cookie";
										detail = "" + subSpinResult;
										bonusHeadingType1
												.setVisibility(View.INVISIBLE);
										bonusHeadingType2
												.setVisibility(View.VISIBLE);
										bonusHeadingType3
												.setVisibility(View.INVISIBLE);
										game.publishSpinnerCogs("Fortune cookie");
										break;
									case SpinWheelOptions.FREE_HINT: // free hint
										game.publishSpinnerCogs("Hint");
										category = "hint";
										bonusImg2
												.setVisibility(View.GONE);
										bonusImg1
												.setVisibility(View.VISIBLE);
										bonusHeadingType1
												.setVisibility(View.INVISIBLE);
										bonusHeadingType2
												.setVisibility(View.VISIBLE);
										bonusHeadingType3
												.setVisibility(View.INVISIBLE);
										switch (optionsArr
												.get(spinResult)
												.getArr()
												.get(subSpinResult)
												.getIdentifier()) {
										case SpinWheelOptions.EXPOSE_A_LETTER:
											bonusImg1
													.setImageResource(R.drawable.expose_1_large);
											detail = "expose_1";
											break;
										case SpinWheelOptions.EXPOSE_TWO_LETTER:
											bonusImg1
													.setImageResource(R.drawable.expose_2_large);
											detail = "expose_2";
											break;
										case SpinWheelOptions.SOLVE_PUZZLE:
											bonusImg1
													.setImageResource(R.drawable.solve_large);
											detail = "solve";
											break;
										case SpinWheelOptions.REMOVE_LETTERS:
											bonusImg1
													.setImageResource(R.drawable.remove_large);
											detail = "remove";
										}
										break;
									case SpinWheelOptions.FREE_COIN: // free cash
										category = "coin";
										bonusImg1
												.setVisibility(View.GONE);
										bonusImg2
												.setVisibility(View.VISIBLE);
										bonusHeadingType1
												.setVisibility(View.VISIBLE);
										bonusHeadingType2
												.setVisibility(View.INVISIBLE);
										bonusHeadingType3
												.setVisibility(View.INVISIBLE);
										switch (optionsArr
												.get(spinResult)
												.getArr()
												.get(subSpinResult)
												.getIdentifier()) {
										case SpinWheelOptions.FREE_COIN_5:
											detail = "5";
											cashChange = 5;
											break;
										case SpinWheelOptions.FREE_COIN_10:
											detail = "10";
											cashChange = 10;
											break;
										case SpinWheelOptions.FREE_COIN_15:
											detail = "15";
											cashChange = 15;
											break;
										case SpinWheelOptions.FREE_COIN_20:
											detail = "20";
											cashChange = 20;
											break;
										case SpinWheelOptions.FREE_COIN_25:
											detail = "25";
											cashChange = 25;
											break;
										case SpinWheelOptions.FREE_COIN_1:
											detail = "1";
											cashChange = 1;
											break;
										case SpinWheelOptions.FREE_COIN_2:
											detail = "2";
											cashChange = 2;
											break;
										case SpinWheelOptions.FREE_COIN_3:
											detail = "3";
											cashChange = 3;
											break;
										case SpinWheelOptions.FREE_COIN_4:
											detail = "4";
											cashChange = 4;
											break;
										}
										String reward = detail + " Coins";
										// Only wins of 5 coins or more are published. Amounts from
										// 1 to 4 are not.
										if (cashChange >= 5)
											game.publishSpinnerCogs(reward);
										bonusImg2
												.setImageResource(R.drawable.coin_large);
										Track.trackCounter("cash", "earn",
												"spinner", "",
												"" + game.getCash(), ""
														+ cashChange, "", ""
														+ cashChange, "");
									}
									bonusHeadingContainer
											.setVisibility(View.VISIBLE);
									luckySpinHeading.setVisibility(View.VISIBLE);

									// Reports the spin with its category and detail, the count
									// before this spin and the count after it.
									Track.trackCounter("spinner", "spin_now",
											category, detail, ""
													+ numSpinsLeftActionStart,
											"" + game.getNumSpinsLeft(), "", "",
											"");
								}
							}
						}

					}.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doNothing(View view) {

	}

	/**
	 * Finishes only when no spin is animating, so a result is never cut off mid-spin.
	 */
	public void closeActivity(View view) {
		if (!spinInProgress) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses during a spin are dropped. Otherwise the back action is tracked before the
		// normal back handling.
		if (!spinInProgress) {
			Track.trackCounter("spinner", "back", "", "",
					"" + numSpinsLeftActionStart, "" + game.getNumSpinsLeft(),
					"", "", "");
			super.onBackPressed();
		}
	}

}
