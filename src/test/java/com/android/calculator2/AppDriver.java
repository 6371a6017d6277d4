/*
 * A test helper that drives the real app under Robolectric. start builds StartActivity from a
 * launcher intent and follows the intent it fires to reach the calculator; press clicks views
 * found by their resource id names. Each step runs the main looper for a fixed time, not until it
 * is idle, because the caret blink keeps posting work. view throws when an id name finds nothing,
 * so a mistyped key fails the test at once. screenshot renders the decor view for pixel checks.
 */
package com.android.calculator2;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app as Android does, from StartActivity, follows the calculator it starts and presses
 * its keys by their view id names.
 */
public class AppDriver {

    /** Runs StartActivity from the launcher intent and returns the calculator it starts. */
    public static Activity start() {
        // With native graphics, render-thread animations such as the circular reveal never finish
        // under Robolectric: run them as a device with animations turned off does.
        ValueAnimator.setDurationScale(
                ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE ? 0f : 1f);
        // setup drives create, start, resume and becoming visible, as a launch from the home
        // screen would.
        Activity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // StartActivity starts the calculator instead of showing it, so the driver follows the
        // intent it recorded.
        Intent next = shadowOf(start).getNextStartedActivity();
        return follow(next);
    }

    /** Creates, starts and shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        try {
            // The class is read from the intent's component, so only explicit intents can be
            // followed.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Gives posted work, such as layout and the first blink, time to run before the
            // activity is used.
            idle(50);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses keys by id name; "long:" before a name long-presses it. */
    public static void press(Activity activity, String... keys) {
        for (String key : keys) {
            boolean longPress = key.startsWith("long:");
            // Removes the five-character "long:" prefix, so "long:button2" long-presses button2.
            String name = longPress ? key.substring(5) : key;
            View view = view(activity, name);
            if (longPress) {
                view.performLongClick();
            } else {
                view.performClick();
            }
            // Each press gets 50 ms of looper time so that its posted updates land before the next
            // key.
            idle(50);
        }
    }

    public static View view(Activity activity, String idName) {
        // getIdentifier returns 0 for an unknown name, findViewById then finds nothing, and the
        // check below turns that into an error.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("No view " + idName);
        }
        return view;
    }

    public static String text(Activity activity, String idName) {
        return ((TextView) view(activity, idName)).getText().toString();
    }

    public static String output(Activity activity) {
        // Reads the output line by its compiled id instead of by name.
        return ((TextView) activity.findViewById(roviminteractive.materialcopy.R.id.output)).getText().toString();
    }

    /** Runs the main looper for a bounded time: the caret blink reposts itself for ever. */
    public static void idle(long millis) {
        // idleFor advances the clock and runs only the work that falls due in that span. It
        // therefore ends even while callbacks keep reposting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the activity's window into a PNG file. */
    public static Bitmap screenshot(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The window must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // With a null path, no file is written and only the bitmap is returned.
        if (path != null) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }
}
