package in.mellavo.guessup_emoji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mellavo.guessup_emoji.server.GameServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's host: launches the launcher activity under Robolectric, prints the texts the
 * screen shows and saves a PNG of it, then taps the views named in -Dtaps (id names, comma
 * separated; "back" presses back; "text:S" taps the last shown view whose text is S; "popup:S"
 * types S into the shown popup's field and presses its first button; "grant:N" has the game
 * server send a time-sensitive grant of type N), printing
 * and saving after each (another app's screen is printed, and the player comes back). Not a
 * test: README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ProgramStart {
    private final File outDir = new File("target/start");
    private int shot = 0;
    // the screens under the one shown, the last opened on top
    private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<ActivityController<? extends Activity>>();

    @Test
    public void start() throws Exception {
        outDir.mkdirs();
        // the game server stand-in on a free loopback port: every server address the game names goes there
        System.setProperty("guessup.server", "127.0.0.1:" + GameServerStandIn.start(0));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Activity activity = controller.get();
        show(activity);
        String taps = System.getProperty("taps", "");
        for (String name : taps.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            System.out.println("== tap " + name);
            if (name.equals("back")) {
                activity.onBackPressed();
            } else if (name.startsWith("popup:")) {
                // the popup shown: the text goes into its field, if it has one, and its first button is pressed
                AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
                if (shadowOf(popup).getView() instanceof TextView) {
                    ((TextView) shadowOf(popup).getView()).setText(name.substring(6));
                }
                popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (name.startsWith("grant:")) {
                // the game server sends the player a time-sensitive grant of TimeSensitive's type N
                GameServerStandIn.queueGrant(User.get().getRefId(), Integer.parseInt(name.substring(6)));
            } else {
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                View view = name.startsWith("text:")
                        ? findByText(activity.getWindow().getDecorView(), name.substring(5))
                        : id == 0 ? null : activity.findViewById(id);
                if (view == null) {
                    System.out.println("no view '" + name + "' on " + activity.getClass().getSimpleName());
                    continue;
                }
                view.performClick();
            }
            // lets the screen's animations and timers run their course
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // another app's screen (a web page, a share, a mail): the player goes there and comes back
                System.out.println("another app: " + next);
                controller.pause().resume();
            } else if (next != null) {
                shown.push(controller.pause());
                controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
            // a screen that finished gives its result to the one below it, which shows again
            while (controller.get().isFinishing() && !shown.isEmpty()) {
                Activity done = controller.get();
                controller.pause().stop().destroy();
                controller = shown.pop();
                ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
                if (asked != null) {
                    shadowOf(controller.get()).receiveResult(asked.intent, shadowOf(done).getResultCode(),
                            shadowOf(done).getResultIntent());
                }
                controller.resume();
            }
            activity = controller.get();
            show(activity);
        }
    }

    private void show(Activity activity) throws Exception {
        // runs the services the game started, and lets the server's replies reach the main looper
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(IntentService.class), service).create().handleIntent();
        }
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("== screen " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("popup: " + shadowOf((AlertDialog) dialog).getMessage());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File(outDir, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private View findByText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = findByText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = "";
            try {
                name = view.getResources().getResourceEntryName(view.getId()) + ": ";
            } catch (RuntimeException e) {
                // a view without a named id
            }
            System.out.println("  " + name + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
