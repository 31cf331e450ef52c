/*
 * Runs the app's launch activity inside a Robolectric test and drives it from standard input, one
 * command per line, until input ends or a line reads quit. Each line is split into at most three
 * words and dispatched by command. Each command is wrapped in two short App.pass calls so that
 * posted work settles around it. An exception is printed with a "!" prefix and the loop goes on,
 * echoing "ok" and the line either way. The controller and activity fields are shared by every
 * command; start sets them and restart replaces them, so each command acts on the current screen.
 */
package ralvatix.yuxip.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ralvatix.yuxip.com.tapper.LoadingActivity;

/**
 * Runs the app under Robolectric against the stand-in and takes commands on standard input (see
 * README). Started by start.sh, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Kept so that restart can take the current activity through pause, stop and destroy before
     * building a new one.
     */
    private ActivityController<LoadingActivity> mApp;
    /**
     * The activity that every command reads its views from; start replaces it.
     */
    private Activity mAct;

    @Test
    public void run() throws Exception {
        // Called before start, so the activity's launch happens after it.
        App.standIn();
        start();
        System.out.println("ready: tap ID | row N | scroll N | type ID TEXT | swipe | back | wait MS | restart | show | shot FILE | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // The limit of 3 leaves everything after the second space in word[2], so "type et_name
            // hello world" types "hello world" with its space.
            String[] word = line.trim().split(" ", 3);
            // Passing time before the command lets earlier posted work finish, so the command sees
            // settled views; the pass after it lets the command's own effects show before "ok" is
            // printed.
            App.pass(20);
            try {
                // A missing id, a number that doesn't parse or an absent list throws here; the
                // exception is caught below, so one bad command doesn't end the session.
                command(word);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            App.pass(20);
            System.out.println("ok " + line.trim());
        }
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before any command reads them.
        mApp = Robolectric.buildActivity(LoadingActivity.class).setup();
        mAct = mApp.get();
    }

    private void command(String[] word) throws Exception {
        switch (word[0]) {
            case "tap":
                App.find(mAct, word[1]).performClick();
                break;
            case "scroll":
            case "row": {
                RecyclerView found = null;
                // The walk is depth-first with parents first, and later matches overwrite earlier
                // ones, so the last shown RecyclerView in that order is used; if none is shown,
                // list is null and the next step throws, which run prints.
                for (View view : views(mAct.getWindow().getDecorView(), new java.util.ArrayList<>()))
                    if (view instanceof RecyclerView && view.isShown())
                        found = (RecyclerView) view;
                RecyclerView list = found;
                // Past the last row, to the last row, as far as a reader can scroll.
                int position = Math.min(Integer.parseInt(word[1]), list.getAdapter().getItemCount() - 1);
                // For example, "row 50" on an adapter with 21 items becomes position 20; an empty
                // adapter gives -1.
                list.scrollToPosition(position);
                // Gives the scroll's layout time to run before a holder is looked up.
                App.pass(200);
                // A list whose data just changed has no holders until its next layout.
                if (word[0].equals("row")) {
                    // The result of until is not checked; if no holder binds within 2000 ms, the
                    // next line throws and run prints the exception.
                    App.until(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
                    list.findViewHolderForAdapterPosition(position).itemView.performClick();
                }
                break;
            }
            case "type":
                ((TextView) App.find(mAct, word[1])).setText(word.length > 2 ? word[2] : "");
                break;
            case "back":
                // When a dialog is on top, it gets the back press instead of the activity, as on a
                // device.
                Dialog dialog = App.topDialog();
                if (dialog != null)
                    dialog.onBackPressed();
                else
                    mAct.onBackPressed();
                break;
            case "swipe": {
                View root = mAct.getWindow().getDecorView();
                // The drag runs along the vertical middle of the window.
                int y = root.getHeight() / 2;
                long now = android.os.SystemClock.uptimeMillis();
                // Each pair is an action and an x coordinate: down at 20, moves to 180 and 240, up
                // at 240, which is a 220-pixel drag to the right at one y. All four events share
                // one timestamp.
                int[][] moves = {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 180}, {MotionEvent.ACTION_MOVE, 240}, {MotionEvent.ACTION_UP, 240}};
                for (int[] move : moves)
                    root.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], move[1], y, 0));
                break;
            }
            case "restart": {
                // The app opened again in the same process: what it stored stays, its old screen goes.
                Dialog shown;
                // Loops because each dismiss can expose another dialog beneath; the old window's
                // dialogs are gone before its activity is destroyed.
                while ((shown = App.topDialog()) != null)
                    shown.dismiss();
                // Pause, stop and destroy are called in lifecycle order, and start then builds a
                // fresh activity.
                mApp.pause().stop().destroy();
                start();
                break;
            }
            case "wait":
                App.pass(Long.parseLong(word[1]));
                break;
            case "show":
                show();
                break;
            case "shot":
                shot(word[1]);
                break;
            default:
                System.out.println("! unknown command");
        }
    }

    private void show() {
        Dialog dialog = App.topDialog();
        // The activity's tree is printed first, then the top dialog's tree under its own heading.
        print(mAct.getWindow().getDecorView(), "");
        if (dialog != null) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        Intent intent;
        // getNextStartedActivity removes each intent as it returns it, so each started activity is
        // printed by only one show.
        while ((intent = shadowOf(mAct).getNextStartedActivity()) != null)
            System.out.println("-- started: " + intent.getAction() + " " + intent.getData());
    }

    /**
     * Prints each shown text with its view's id name, and where list rows start.
     */
    private void print(View view, String indent) {
        // isShown is false for a view inside a hidden parent as well, so a whole hidden subtree is
        // skipped here.
        if (!view.isShown())
            return;
        // Marks where a list row begins, using the adapter position the list reports for that
        // child.
        if (view.getParent() instanceof RecyclerView)
            System.out.println(indent + "[row " + ((RecyclerView) view.getParent()).getChildAdapterPosition(view) + "]");
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The text is printed if it isn't empty, else the hint in parentheses, else nothing;
            // newlines are replaced so that each view prints on one line.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty())
                System.out.println(indent + name(view) + shown.replace('\n', ' '));
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            // Views that aren't text but have an id are printed only when they are leaves, with
            // their class name and whether they are selected.
            System.out.println(indent + name(view) + view.getClass().getSimpleName() + (view.isSelected() ? " (selected)" : ""));
        }
        // Children are indented one space deeper than their parent.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + " ");
    }

    private String name(View view) {
        // Only ids whose top byte is 0x7f, the app package's own resources, are looked up; for
        // example, 0x7f0a0012 >>> 24 is 0x7f. Framework ids and ids with no resource behind them
        // print no name.
        return view.getId() > 0 && view.getId() >>> 24 == 0x7f ? mAct.getResources().getResourceEntryName(view.getId()) + ": " : "";
    }

    /**
     * Collects the view and all its descendants in preorder into the list it is given, and returns
     * that same list.
     */
    private static java.util.List<View> views(View view, java.util.List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), all);
        return all;
    }

    private void shot(String file) throws Exception {
        View decor = mAct.getWindow().getDecorView();
        // The bitmap matches the window's laid-out size; Bitmap.createBitmap throws for a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = App.topDialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            boolean bottom = (dialog.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
            // A bottom-gravity dialog is drawn flush with the bottom and any other is centred
            // vertically. For a window 1920 high and a dialog 600 high, the offset is 1320 at the
            // bottom or 660.0 when centred.
            canvas.translate(0, bottom ? decor.getHeight() - top.getHeight() : (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- saved " + file);
    }
}
