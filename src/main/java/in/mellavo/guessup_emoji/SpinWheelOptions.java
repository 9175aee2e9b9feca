/*
 * Models one spin-wheel reward slot: display resource ids plus a reward identifier, whose weight
 * is looked up in the shared runtime's SpinningWheelProb when the object is built. chooseOption
 * draws one random number and walks a list of options, adding up their weights until the draw is
 * passed, which picks an index. performSpinAction then applies the reward for a chosen identifier
 * to the shared Game. The static runtime and game references are fetched on first need and reused
 * by every instance and call.
 */
package in.mellavo.guessup_emoji;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

class SpinWheelOptions {
	private int image;
	private int title;
	private int description;
	private String[] desc;
	private int identifier;
	/**
	 * This option's weight on the wheel; chooseOption treats it as the width of this option's
	 * slice of [0, 1).
	 */
	private double prob;
	/**
	 * Stored and returned as given; nothing else in this class reads it.
	 */
	private ArrayList<SpinWheelOptions> arr;

	/**
	 * Reward codes; the switches in the constructor and in performSpinAction are keyed on these
	 * values.
	 */
	public static final int FORTUNE_COOKIE = 0;
	public static final int FREE_HINT = 1;
	public static final int EXPOSE_A_LETTER = 2;
	public static final int EXPOSE_TWO_LETTER = 3;
	public static final int SOLVE_PUZZLE = 4;
	public static final int LOTS_OF_LOVE = 5;
	public static final int FREE_SPIN = 6;
	public static final int FREE_COIN = 7;
	public static final int FREE_COIN_5 = 8;
	public static final int FREE_COIN_10 = 9;
	public static final int FREE_COIN_15 = 10;
	public static final int FREE_COIN_20 = 11;
	public static final int FREE_COIN_25 = 12;
	public static final int REMOVE_LETTERS = 13;
	public static final int FREE_COIN_1 = 14;
	public static final int FREE_COIN_2 = 15;
	public static final int FREE_COIN_3 = 16;
	public static final int FREE_COIN_4 = 17;
	/**
	 * Shared by all instances, so the context setup and lookup below run only while it is still
	 * null.
	 */
	public static Runtime runtime = null;
	public static Game game = null;

	public SpinWheelOptions(int image, int title, int description, int identifier) {
		this.image = image;
		this.title = title;
		this.description = description;
		this.identifier = identifier;
		if (runtime == null) {
			try {
				Context context = Application.getContext();
				Runtime.setContext(context);
				runtime = Runtime.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SpinningWheelProb wheelProb = runtime.getSpinWheelProb();
		// An identifier outside 0..17 matches no case and leaves prob at 0.0.
		switch (identifier) {
			case FORTUNE_COOKIE:
				this.prob = wheelProb.getFortuneCookie();
				break;
			case FREE_HINT:
				this.prob = wheelProb.getFreeHint();
				break;
			case EXPOSE_A_LETTER:
				this.prob = wheelProb.getExpose1();
				break;
			case EXPOSE_TWO_LETTER:
				this.prob = wheelProb.getExpose2();
				break;
			case SOLVE_PUZZLE:
				this.prob = wheelProb.getSolve();
				break;
			case LOTS_OF_LOVE:
				this.prob = wheelProb.getLotsLove();
				break;
			case FREE_SPIN:
				this.prob = wheelProb.getFreeSpin();
				break;
			case FREE_COIN:
				this.prob = wheelProb.getFreeCoin();
				break;
			case FREE_COIN_5:
				this.prob = wheelProb.getFree5();
				break;
			case FREE_COIN_10:
				this.prob = wheelProb.getFree10();
				break;
			case FREE_COIN_15:
				this.prob = wheelProb.getFree15();
				break;
			case FREE_COIN_20:
				this.prob = wheelProb.getFree20();
				break;
			case FREE_COIN_25:
				this.prob = wheelProb.getFree25();
				break;
			case REMOVE_LETTERS:
				this.prob = wheelProb.getRemove();
				break;
			case FREE_COIN_1:
				this.prob = wheelProb.getFree1();
				break;
			case FREE_COIN_2:
				this.prob = wheelProb.getFree2();
				break;
			case FREE_COIN_3:
				this.prob = wheelProb.getFree3();
				break;
			case FREE_COIN_4:
				this.prob = wheelProb.getFree4();
				break;
		}
	}

	public int getImage() {
		return this.image;
	}

	public int getTitle() {
		return this.title;
	}

	public int getDescription() {
		return this.description;
	}

	public double getProb() {
		return this.prob;
	}

	public ArrayList<SpinWheelOptions> getArr() {
		return this.arr;
	}

	public void setArr(ArrayList<SpinWheelOptions> arr) {
		this.arr = arr;
	}

	/**
	 * Returns the first index whose running weight total exceeds a uniform draw in [0, 1).
	 * Example: weights 0.2, 0.3, 0.5 and a draw of 0.45 give totals 0.2 (not above) then 0.5
	 * (above), so index 1 is returned. An empty list returns -1.
	 */
	public static int chooseOption(ArrayList<SpinWheelOptions> arr) {
		Random random = new Random();
		double spinProb = random.nextDouble();
		float cumValue = 0;
		int ix = 0;
		for (ix = 0; ix < arr.size(); ix++) {
			cumValue +=arr.get(ix).getProb();
			if (spinProb < cumValue) {
				break;
			}
		}
		// If the weights add up to no more than the draw, the loop runs off the end, and the last
		// option is taken instead of an out-of-range index.
		if (ix == arr.size()) {
			ix = arr.size() - 1;
		}
		return ix;
	}
	public String[] getDesc() {
		return desc;
	}

	public void setDesc(String[] desc) {
		this.desc = desc;
	}

	public int getIdentifier() {
		return identifier;
	}

	/**
	 * FORTUNE_COOKIE, FREE_HINT, LOTS_OF_LOVE and FREE_COIN reach the default branch and change
	 * nothing in Game here. Game is fetched on the first call that finds it null.
	 */
	public static void performSpinAction(int identifier) {
		if (game == null) {
			try {
				game = Game.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		switch(identifier) {
			case EXPOSE_A_LETTER:
				game.setExposeLetterGrant(1);
				break;
			case EXPOSE_TWO_LETTER:
				game.setExposeLetterGrant(2);
				break;
			case SOLVE_PUZZLE:
				game.setSolvePuzzleGrant(1);
				break;
			case FREE_SPIN:
				game.addSpin(1);
				break;
			// Each coin case adds the amount named in its constant, with empty strings for the
			// other three arguments.
			case FREE_COIN_5:
				game.addCash(5, "", "", "");
				break;
			case FREE_COIN_10:
				game.addCash(10, "", "", "");
				break;
			case FREE_COIN_15:
				game.addCash(15, "", "", "");
				break;
			case FREE_COIN_20:
				game.addCash(20, "", "", "");
				break;
			case FREE_COIN_25:
				game.addCash(25, "", "", "");
				break;
			case REMOVE_LETTERS:
				game.setRemoveLetterGrant(1);
				break;
			case FREE_COIN_1:
				game.addCash(1, "", "", "");
				break;
			case FREE_COIN_2:
				game.addCash(2, "", "", "");
				break;
			case FREE_COIN_3:
				game.addCash(3, "", "", "");
				break;
			case FREE_COIN_4:
				game.addCash(4, "", "", "");
				break;
			default:
				break;
		}
	}
}
