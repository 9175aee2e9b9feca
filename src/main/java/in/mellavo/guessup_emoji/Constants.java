package in.mellavo.guessup_emoji;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed values shared by the screens: invitometer tiers, Facebook permissions, request codes.
 */
public class Constants {
    // Invitometer thresholds (friends referred) and the coins each referral earns in a tier.
    public static final int INVITOMETER_LEVEL2 = 5;
    public static final int INVITOMETER_LEVEL3 = 15;
    public static final int INVITOMETER_LEVEL4 = 40;
    public static final int INVITOMETER_LEVEL5 = 100;
    public static final int INVITOMETER_LEVEL1_REF = 100;
    public static final int INVITOMETER_LEVEL2_REF = 150;
    public static final int INVITOMETER_LEVEL3_REF = 200;
    public static final int INVITOMETER_LEVEL4_REF = 250;

    public static final List<String> FB_PERMISSIONS = Arrays.asList("publish_actions");

    // Consecutive days of login after which rating the game is rewarded.
    public static final int RATE_INCENTIVIZED_CONSECUTIVE_DAYS = 3;

    public static final int RC_SIGN_IN = 9001;
}
