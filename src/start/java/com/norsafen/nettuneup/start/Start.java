/*
 * The start: Robolectric is this app's host here. It launches the activity that the manifest
 * marks as launcher, runs the main looper past the splash delay, prints the activity then on top
 * and saves a PNG of its screen under the folder given as the first argument.
 */
package com.norsafen.nettuneup.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * A command-line entry that runs the Launch test through JUnit, prints each failure's trace and
 * exits with 0 on success, 1 otherwise.
 */
public class Start {

    public static void main(String[] args) {
        // JUnit creates Launch itself, so the output folder reaches it through a system property;
        // with no argument it is "target".
        System.setProperty("start.out", args.length > 0 ? args[0] : "target");
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, so the saved PNG shows the laid-out
     * screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // The launcher intent names the component the manifest marks with MAIN and LAUNCHER,
            // which start() loads by class name.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = start(launcher);
            // Advancing the paused main looper by three seconds runs the delayed posts due in that
            // time, such as the splash screen's hand-off.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Only one hop is followed: the first activity the launcher started, if any.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
            }
            System.out.println("On top: " + activity.getClass().getName());

            View screen = activity.getWindow().getDecorView();
            // The decor view's size comes from setup(); a zero width or height makes createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.out"), "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getPath());
        }

        private Activity start(Intent intent) throws ClassNotFoundException {
            // asSubclass throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }
    }
}
