/*
 * Holds the weight of each spin-wheel reward, plus the spin top-up interval and an active flag.
 * The no-argument constructor sets built-in defaults. The JSON constructor starts from those
 * defaults and overwrites them from a JSON object, and toJsonString writes the same keys back, so
 * a saved string can be parsed again. SpinWheelOptions reads one weight per reward identifier
 * through the getters.
 */
package in.mellavo.guessup_emoji;

import org.json.JSONException;
import org.json.JSONObject;

class SpinningWheelProb {

	private double fortuneCookie;
	private double freeHint;
	private double lotsLove;
	private double freeSpin;
	private double freeCoin;
	private double expose1;
	private double expose2;
	private double solve;
	private double remove;
	private double free5;
	private double free10;
	private double free15;
	private double free20;
	private double free25;
	/**
	 * Minutes per spin top-up step; TimeSensitive divides elapsed minutes by this value plus one.
	 */
	private int spinWheelInterval;
	private double free1;
	private double free2;
	private double free3;
	private double free4;
	private int active;

	public SpinningWheelProb() {
		// The 0.2f literals are floats widened to double, so these fields hold the float value
		// nearest 0.2 rather than the double 0.2.
		fortuneCookie = 0.2f;
		freeHint = 0.2f;
		lotsLove = 0.2f;
		freeSpin = 0.2f;
		freeCoin = 0.2f;
		expose1 = 0.25;
		expose2 = 0.25;
		solve = 0.25;
		remove = 0.25;
		// The 1 to 4 coin rewards default to zero weight, so with defaults they never win a draw
		// unless they are the last option in the list.
		free1 = 0;
		free2 = 0;
		free3 = 0;
		free4 = 0;
		free5 = 0.2f;
		free10 = 0.2f;
		free15 = 0.2f;
		free20 = 0.2f;
		free25 = 0.2f;
		// 1440 minutes is 24 hours.
		spinWheelInterval = 1440;
		active = 0;
	}
	public SpinningWheelProb(String jsonString) {
		// Defaults are applied first because getDouble and getInt throw on a missing or
		// non-numeric key. Fields read before the failing key keep their parsed values, and all
		// later fields keep their defaults.
		this();
		try {
			JSONObject spinningWheelObj = new JSONObject(jsonString);
			fortuneCookie = spinningWheelObj.getDouble("fortuneCookie");
			freeHint = spinningWheelObj.getDouble("freeHint");
			lotsLove = spinningWheelObj.getDouble("lotsLove");
			freeSpin = spinningWheelObj.getDouble("freeSpin");
			freeCoin = spinningWheelObj.getDouble("freeCoin");
			expose1 = spinningWheelObj.getDouble("expose1");
			expose2 = spinningWheelObj.getDouble("expose2");
			solve = spinningWheelObj.getDouble("solve");
			remove = spinningWheelObj.getDouble("remove");
			free5 = spinningWheelObj.getDouble("free5");
			free10 = spinningWheelObj.getDouble("free10");
			free15 = spinningWheelObj.getDouble("free15");
			free20 = spinningWheelObj.getDouble("free20");
			free25 = spinningWheelObj.getDouble("free25");
			spinWheelInterval = spinningWheelObj.getInt("spinWheelInterval");
			free1 = spinningWheelObj.getDouble("free1");
			free2 = spinningWheelObj.getDouble("free2");
			free3 = spinningWheelObj.getDouble("free3");
			free4 = spinningWheelObj.getDouble("free4");
			active = spinningWheelObj.getInt("active");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getFortuneCookie() {
		return fortuneCookie;
	}

	public double getFreeHint() {
		return freeHint;
	}

	public double getLotsLove() {
		return lotsLove;
	}

	public double getFreeSpin() {
		return freeSpin;
	}

	public double getFreeCoin() {
		return freeCoin;
	}

	public double getExpose1() {
		return expose1;
	}

	public double getExpose2() {
		return expose2;
	}

	public double getSolve() {
		return solve;
	}

	public double getRemove() {
		return remove;
	}

	public double getFree5() {
		return free5;
	}

	public double getFree10() {
		return free10;
	}

	public double getFree15() {
		return free15;
	}

	public double getFree20() {
		return free20;
	}

	public double getFree25() {
		return free25;
	}

	public double getFree1() {
		return free1;
	}

	public double getFree2() {
		return free2;
	}

	public double getFree3() {
		return free3;
	}

	public double getFree4() {
		return free4;
	}

	public int getSpinWheelInterval() {
		return spinWheelInterval;
	}

	public int getActive() {
		return active;
	}

	/**
	 * Uses exactly the keys the JSON constructor reads, so the output can be passed back to it.
	 */
	public String toJsonString()throws JSONException {
		JSONObject json = new JSONObject();
		json.put("fortuneCookie", fortuneCookie);
		json.put("freeHint", freeHint);
		json.put("lotsLove", lotsLove);
		json.put("freeSpin", freeSpin);
		json.put("freeCoin", freeCoin);
		json.put("expose1", expose1);
		json.put("expose2", expose2);
		json.put("solve", solve);
		json.put("remove", remove);
		json.put("free5", free5);
		json.put("free10", free10);
		json.put("free15", free15);
		json.put("free20", free20);
		json.put("free25", free25);
		json.put("spinWheelInterval", spinWheelInterval);
		json.put("free1", free1);
		json.put("free2", free2);
		json.put("free3", free3);
		json.put("free4", free4);
		json.put("active", active);
		return json.toString();
	}
}
