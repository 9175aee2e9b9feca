// Stand-in for the offer-wall SDK that the free-coins screen opens (the game's code does not name
// its vendor): show() puts up a placeholder wall of offers; completing one (tapping it) credits
// its coins with the wall, kept on the device until collectCredits hands them over, once.
package com.offerwall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class OfferWall {
    private static final String[] OFFERS = {"Install a game", "Answer a survey"};
    private static final int[] COINS = {50, 20};

    public static void show(final Context context) {
        String[] items = new String[OFFERS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = OFFERS[i] + ": " + COINS[i] + " coins";
        }
        new AlertDialog.Builder(context).setTitle("Offer wall (stand-in)")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = prefs(context);
                        prefs.edit().putInt("credits", prefs.getInt("credits", 0) + COINS[which]).apply();
                    }
                })
                .setNegativeButton("Close", null).show();
    }

    /** The coins credited since the last call. */
    public static int collectCredits(Context context) {
        SharedPreferences prefs = prefs(context);
        int credits = prefs.getInt("credits", 0);
        prefs.edit().putInt("credits", 0).apply();
        return credits;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("offerwall", Context.MODE_PRIVATE);
    }
}
