/*
 * Runs one puzzle screen over the shared Game object. onCreate fetches Game and onResume calls
 * showGame. showPuzzle then rebuilds the image row, the answer slots and the two tile rows from
 * Game's state. Taps never edit views directly: they change Game through placeTile, clearSlot or a
 * hint grant, redraw the whole puzzle, and then checkAnswer judges a full answer. Overlays
 * (welcome, rate-us, level-up) go into fragment_container, and the back-stack listener redraws the
 * puzzle whenever that stack changes.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The puzzle screen: the word's images, the answer slots and the letter tiles. A tapped tile goes
 * to the next empty slot, a tapped slot gives its tile back; a full right answer levels up.
 */
public class MainActivity extends FragmentActivity implements FragmentListener {
    /**
     * Request code that onActivityResult matches; a RESULT_OK from the exit confirm screen ends
     * the whole task.
     */
    private static final int EXIT_REQUEST = 1;
    /**
     * Tile t goes in row t / 8, so tiles 0 to 7 fill the first row and 8 to 15 the second.
     */
    private static final int TILES_PER_ROW = 8;
    private Game game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // Game needs the activity before get(). If get() throws, the screen closes, since
            // every other method here reads game.
            Game.setActivity(this);
            game = Game.get();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        // The level-up screen pops itself once the turn is complete: then the next word shows.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showPuzzle();
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // the turn is complete: an interstitial, when its experiment allows one
                    AdmobInterstitial.setActivity(MainActivity.this);
                    AdmobInterstitial.get().showAd();
                }
            }
        });
        // The welcome and rate-us overlays are not put on the back stack, so back does not pop
        // them; removeFragment takes them away. Rate-us is marked as asked before it shows.
        if (game.getWordsGuessed() == 0) {
            showFragment(new WelcomeFragment(), false);
        } else if (game.isRateUsDue()) {
            game.setRateUsAsked();
            showFragment(new RateUsFragment(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showGame();
    }

    /** Shows the puzzle, solving it first when a solve grant waits: on resume, and when the server grants a hint. */
    void showGame() {
        // Picks a word when none is chosen, so showPuzzle has one to draw.
        if (game.nextW == null) {
            game.initNextWord();
        }
        // A waiting solve grant is spent here. checkAnswer runs after the redraw, so the level-up
        // screen can show at once.
        if (game.getSolvePuzzleGrant() > 0) {
            game.useSolvePuzzleGrant();
            showPuzzle();
            checkAnswer();
        } else {
            showPuzzle();
        }
    }

    private void showFragment(Fragment fragment, boolean backStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (backStack) {
            transaction.addToBackStack(null);
        }
        // Lets the transaction run from callbacks that come after the state was saved; such a
        // change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /** Takes the shown overlay fragment away. */
    @Override
    public void removeFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Looks up views by the names tile_0, tile_1 and so on. It only finds one when a resource id
     * of that name exists, which is also how letterButton assigns ids.
     */
    public View getTileView(int tile) {
        return findViewById(getResources().getIdentifier("tile_" + tile, "id", getPackageName()));
    }

    private void showPuzzle() {
        ((HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header_fragment)).refresh();
        Words.Word word = game.nextW;
        if (word == null) {
            return;
        }
        LinearLayout images = (LinearLayout) findViewById(R.id.puzzle_images);
        images.removeAllViews();
        boolean missing = false;
        for (int i = 0; i < word.images.length(); i++) {
            String name = word.images.optString(i);
            ImageView image = new ImageView(this);
            // Buckets up to 1 use drawables bundled with the app; higher buckets read name.png
            // from the downloaded image folder.
            if (game.getBucket() <= 1) {
                image.setImageResource(getResources().getIdentifier(name, "drawable", getPackageName()));
            } else {
                File file = new File(Util.getImageDirPath(), name + ".png");
                // One missing file flags the whole word. decodeFile then yields no bitmap, and
                // that ImageView stays empty.
                missing |= !file.exists();
                image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
            images.addView(image, new LinearLayout.LayoutParams(0, 160, 1));
        }
        if (missing) {
            // After refetchBuckets the loading screen starts, yet the rest of the puzzle is still
            // drawn below.
            game.refetchBuckets();
            startActivity(new Intent(this, LoadingActivity.class));
        }

        String tiles = game.getTiles();
        int[] slots = game.getSlots();
        LinearLayout answer = (LinearLayout) findViewById(R.id.answer_slots);
        answer.removeAllViews();
        for (int i = 0; i < slots.length; i++) {
            final int slot = i;
            // slots[i] is an index into tiles, or -1 for an empty slot. For example, tiles "abcd"
            // with slots {2, -1} show "C" and then a blank slot.
            Button button = letterButton("slot_" + i, slots[i] == -1 ? "" : "" + tiles.charAt(slots[i]), answer);
            button.setBackgroundResource(game.isSlotLocked(i) ? R.drawable.blue_button : R.drawable.white_button_shadow);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing a slot hands its tile back, because a tile shows only while slotOf
                    // returns -1.
                    game.clearSlot(slot);
                    showPuzzle();
                }
            });
        }
        LinearLayout[] rows = {(LinearLayout) findViewById(R.id.tiles_row_1), (LinearLayout) findViewById(R.id.tiles_row_2)};
        rows[0].removeAllViews();
        rows[1].removeAllViews();
        for (int t = 0; t < tiles.length(); t++) {
            final int tile = t;
            // A used or removed tile stays as an INVISIBLE button, which keeps its layout space,
            // so the other letters do not shift.
            boolean shown = !game.isTileRemoved(t) && game.slotOf(t) == -1;
            Button button = letterButton("tile_" + t, "" + tiles.charAt(t), rows[t / TILES_PER_ROW]);
            button.setBackgroundResource(R.drawable.beige_button_normal_shadow);
            button.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When placeTile returns false, the redraw and the answer check are skipped.
                    if (game.placeTile(tile)) {
                        showPuzzle();
                        checkAnswer();
                    }
                }
            });
        }
    }

    private Button letterButton(String idName, String letter, LinearLayout parent) {
        Button button = new Button(this);
        button.setId(getResources().getIdentifier(idName, "id", getPackageName()));
        button.setText(letter.toUpperCase());
        // Zero minimum widths and padding let each button shrink to its weight-1 share of the row.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /** A full answer: right, the level-up screen shows; wrong, the player is told so. */
    private void checkAnswer() {
        TextView status = (TextView) findViewById(R.id.answer_status);
        status.setText("");
        // The status is cleared first, so an old "wrong" message disappears once a tile moves. The
        // answer is judged only when every slot is filled.
        if (game.getChosenSoFar() < game.getSlots().length) {
            return;
        }
        if (game.isAnswerRight()) {
            // The word is solved before the level-up screen goes on the back stack. Popping that
            // screen fires the listener, which shows the next word and the interstitial.
            game.solveWord();
            showFragment(new LevelUpFragment(), true);
        } else {
            status.setText(R.string.answer_wrong);
        }
    }

    /**
     * A hint paid in coins; short of coins, the player is offered to ask friends for hints, or the
     * premium offer (the WhatsApp impulse) when the whatsapp_premium experiment gives it a variant.
     */
    private void buyHint(int cost, String item) {
        // spendCash returning false grants nothing and opens an offer screen instead.
        if (!game.spendCash(cost, item)) {
            String premium = "";
            try {
                ExperimentManager.setContext(this);
                Experiment exp = ExperimentManager.get().getExperiment("whatsapp_premium");
                premium = exp != null ? exp.getChosenVariant() : "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a variant found in VARIANT_PRICE leads to the premium screen. An empty variant
            // or a failed lookup falls through to RewardMulActivity with type 3.
            if (PremiumWhatsappActivity.VARIANT_PRICE.containsKey(premium)) {
                // The picture is taken before the premium screen starts, so it shows the puzzle
                // rather than the offer.
                saveScreenshot();
                startActivity(new Intent(this, PremiumWhatsappActivity.class));
            } else {
                startActivity(new Intent(this, RewardMulActivity.class).putExtra("type", 3));
            }
            return;
        }
        if (item.equals("hint_letter")) {
            game.setExposeLetterGrant(1);
        } else if (item.equals("hint_remove")) {
            game.setRemoveLetterGrant(1);
        } else {
            // A bought solve raises the grant and spends it at once, through the same path
            // showGame uses.
            game.setSolvePuzzleGrant(game.getSolvePuzzleGrant() + 1);
            game.useSolvePuzzleGrant();
        }
        showPuzzle();
        checkAnswer();
    }

    /** Saves the puzzle's picture where the premium offer's Ask Friends uploads it from. */
    private void saveScreenshot() {
        View screen = getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        Util.checkAndCreateImageDir();
        try {
            FileOutputStream out = new FileOutputStream(Util.commonScreenshotPath());
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler named from the layout, so it needs the View parameter even though it does not
     * use it.
     */
    public void hintLetter(View view) {
        buyHint(Game.HINT_LETTER_COST, "hint_letter");
    }

    public void hintRemove(View view) {
        buyHint(Game.HINT_REMOVE_COST, "hint_remove");
    }

    public void hintSolve(View view) {
        buyHint(Game.HINT_SOLVE_COST, "hint_solve");
    }

    public void resetLetters(View view) {
        startActivity(new Intent(this, ResetLettersActivity.class).putExtra("source", "puzzle"));
    }

    public void openSpinner(View view) {
        startActivity(new Intent(this, BonusActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back first pops an overlay from the back stack; only with an empty stack does it ask
        // whether to exit.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            startActivityForResult(new Intent(this, ExitConfirmActivity.class), EXIT_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EXIT_REQUEST && resultCode == Activity.RESULT_OK) {
            // finishAffinity closes this activity and those below it in the task.
            finishAffinity();
        }
    }
}
