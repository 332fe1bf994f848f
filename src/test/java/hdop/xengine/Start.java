/*
 * Drives the main looper in step with the wall clock, sleeping until each task's scheduled uptime,
 * and draws the window into a bitmap whenever a task has invalidated it.
 */
package hdop.xengine;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a phone would, with Robolectric as the host: runs MainActivity for five turns of
 * the engine in real time, then saves its window to target/screen.png. Asserts nothing; the README
 * gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper looper = shadowOf(getMainLooper());
        View window = activity.getWindow().getDecorView();
        // The window already has its size here because setup() laid it out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // the screen: each task waits until its uptime comes in real time, and after it the window
        // is drawn once if it was invalidated; the fifth turn ends with frame 101, back at the start
        long offset = System.nanoTime() / 1000000 - SystemClock.uptimeMillis();
        for (int frames = 0; frames <= 5 * 20; ) {
            // offset maps looper uptime to real milliseconds, so wait is how long until the next
            // task is due; a late task runs at once.
            long wait = offset + looper.getNextScheduledTaskTime().toMillis() - System.nanoTime() / 1000000;
            if (wait > 0)
                Thread.sleep(wait);
            looper.runToNextTask();
            if (window.isDirty()) {
                window.draw(canvas);
                frames++;
            }
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The printed rpm is masum divided by averaging, the same mean the info line shows.
        System.out.println("Screen saved: " + png.getAbsolutePath() + ", " + String.format(
                activity.getString(R.string.info), activity.masum / activity.averaging, activity.gas));
    }
}
