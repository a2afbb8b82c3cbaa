/*
 * Runs the app as one JUnit test under Robolectric with native graphics, so views draw real
 * pixels. It starts the local radio server, launches the screen through Host, waits for the
 * playlist to settle, then carries out each step from the "steps" property and prints a text
 * snapshot of the screen after it. The activity field is set once at launch and the helpers read
 * it, so they work only inside run. After the last step the whole window is saved as a PNG.
 */
package com.dalvito.simonandgarfunkel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvito.simonandgarfunkel.Audio235156;
import com.dalvito.simonandgarfunkel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import radio.RadioServer;

/**
 * The app on the Robolectric host, driven by the steps of the system property "steps":
 * tap:ROW (tap a track row), click:VIEW_ID (a control, e.g. pause, next, indicator_repeat),
 * menu:ITEM_ID (an options menu item, e.g. stop, refresh, share), context:ROW:WORD (long press a
 * row and choose the context menu entry whose text holds that word), seek:MS (drag the seek bar),
 * wait:MS (let device time pass), ok (close the open dialog with OK), allow (the user allows the
 * permissions that the screen asked for last).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    private Audio235156 activity;

    @Test
    public void run() throws Exception {
        // Started before the launch so the stream on localhost can be reached while the app loads
        // its playlist; the finally block stops it even when a step throws.
        RadioServer radio = RadioServer.start(RadioServer.DEFAULT_PORT);
        try {
            activity = Host.launch().get();
            // Waits up to 15 s of real time for a first track row and for the playlist status to
            // leave LOADING and EXPANDING; the result is ignored, so a timeout still prints the
            // screen as it is.
            Host.runUntil(() -> rows().getChildCount() > 0 && !refreshing(), 15000);
            print("start");
            String steps = System.getProperty("steps", "");
            // An unset property gives "", which splits into one empty step that the next line
            // skips; empty pieces from doubled commas are skipped the same way.
            for (String step : steps.split(",")) {
                if (step.isEmpty()) continue;
                // Fields are cut at every colon, so "context:2:play" gives ["context", "2",
                // "play"]; a step missing its argument throws ArrayIndexOutOfBoundsException.
                String[] part = step.split(":");
                switch (part[0]) {
                    case "tap": rows().getChildAt(Integer.parseInt(part[1])).performClick(); break;
                    case "click": activity.findViewById(id(part[1])).performClick(); break;
                    case "menu": shadowOf(activity).clickMenuItem(id(part[1])); break;
                    case "context": chooseContextItem(Integer.parseInt(part[1]), part[2]); break;
                    case "seek": seek(Integer.parseInt(part[1])); break;
                    case "wait": Host.advance(Long.parseLong(part[1])); break;
                    case "allow": allow(); break;
                    case "ok": ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
                // The condition never holds, so every step is followed by about 1.5 s of real time
                // in which started services and main looper work run before the snapshot.
                Host.runUntil(() -> false, 1500);
                print(step);
            }
            screenshot(System.getProperty("screenshot"));
        } finally {
            radio.stop();
        }
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Whether the playlist manager is still loading or expanding (its stored status). */
    private boolean refreshing() {
        // The playlist manager's preferences file; a missing STATUS reads as "", which counts as
        // settled.
        String status = activity.getSharedPreferences("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "");
        return status.equals("LOADING") || status.equals("EXPANDING");
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void seek(int ms) {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        bar.setProgress(ms);
        // A drag from the user: the framework's listener call with fromUser set.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
    }

    private void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    private void chooseContextItem(int row, String label) {
        // The long press opens the context menu, read below as an AlertDialog; 200 ms of looper
        // time lets it appear first.
        rows().getChildAt(row).performLongClick();
        Host.runUntil(() -> false, 200);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching ignores case and tests containment, and the first entry in adapter order
            // wins: label "share" picks "Share track".
            if (String.valueOf(list.getAdapter().getItem(i)).toLowerCase().contains(label.toLowerCase())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new IllegalArgumentException("no context menu entry " + label);
    }

    private void print(String step) {
        StringBuilder out = new StringBuilder("== " + step + " ==\n");
        out.append("title: ").append(activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()).append('\n');
        describe(activity.findViewById(android.R.id.content), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        // This is the latest toast of the whole run, so one toast is printed again after later
        // steps until another replaces it.
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            out.append("started: ").append(started.getAction()).append(' ').append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        System.out.print(out);
    }

    /** The visible texts, buttons and the seek bar, in screen order. */
    private void describe(View view, StringBuilder out) {
        // Hidden views and their whole subtree are left out. Branch order matters: a Button is a
        // TextView and prints as text, an ImageView prints its content description in brackets,
        // and a ViewGroup is walked child by child unless it is an AdapterView, of which only a
        // ListView is printed, from its adapter.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' '));
            out.append(view.isSelected() || view.isActivated() ? "  <current>\n" : "\n");
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append("  [").append(view.getContentDescription()).append("]\n");
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append("  seek ").append(bar.getProgress()).append('/').append(bar.getMax()).append('\n');
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof ListView) {
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
                out.append("  - ").append(((ListView) view).getAdapter().getItem(i)).append('\n');
            }
        }
    }

    private void screenshot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
