/*
 * Exercises MainActivity under Robolectric by driving it only through key presses, menu clicks and
 * main-looper time, then reading its public fields and the view shown in the content frame. Every
 * test starts from start(), which swaps in a counting Handler before the activity is set up, so
 * any tick of the timer raises ticks. The helpers press, choose and enterSettings chain together:
 * choose opens the menu with BACK before clicking, and enterSettings leaves the settings with
 * BACK, which saves them. Saved preferences outlive a test's activity, as the tests that build a
 * second activity rely on.
 */
package hdop.xengine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Incremented on the main thread for each message the activity's handler dispatches; tests
     * reset or compare it to count timer ticks.
     */
    int ticks;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class);
        // counts the timer's ticks; set before onCreate so that every post goes through it
        controller.get().handler = new Handler(getMainLooper()) {
            @Override public void dispatchMessage(Message message) {
                ticks++;
                super.dispatchMessage(message);
            }
        };
        // setup() runs create, start and resume, so the timer is already posted when a test
        // begins.
        activity = controller.setup().get();
    }

    /**
     * The activity swaps whole views into android.R.id.content, so its first child tells which
     * screen is up.
     */
    View shown() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Both events are always dispatched; the result is true only if down and up were both
     * consumed.
     */
    boolean press(int keyCode) {
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)) && down;
    }

    // opens the main menu with BACK and clicks an item of its list
    void choose(String item) {
        press(KeyEvent.KEYCODE_BACK);
        ListView list = activity.findViewById(R.id.menu);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(item))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /**
     * Texts that don't parse or fall out of range are left for the activity to handle, as the
     * range test checks.
     */
    void enterSettings(String gas, String averaging) {
        choose(activity.getString(R.string.settings));
        ((TextView) activity.findViewById(R.id.gas)).setText(gas);
        ((TextView) activity.findViewById(R.id.averaging)).setText(averaging);
        press(KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void startReadsDefaultsAndRunsTheEngine() {
        assertEquals(50, activity.gas);
        assertEquals(5, activity.averaging);
        assertSame(activity.engineView, shown());
        // A pending timer callback right after setup means the engine runs without any input.
        assertTrue(activity.handler.hasCallbacks(activity.timer));
    }

    @Test
    public void eachTickDrawsAFrameAndEachTurnGivesAnRpmSample() throws Exception {
        String[] text = new String[1];
        // The canvas keeps only the last string drawn, which is the info line once a frame is
        // done.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String drawn, float x, float y, Paint paint) {
                text[0] = drawn;
            }
        };
        long start = 0, from = 0, to = 0;
        for (int frame = 1; frame <= 21; frame++) {
            int before = ticks;
            // Advancing virtual time by 1 ms at a time stops exactly at the next tick, whatever
            // the timer's period.
            while (ticks == before)
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue(activity.engineView.isDirty());
            // The looper runs on virtual time but rpm is measured with the real clock, so the
            // sleep gives each frame measurable real time and keeps the turn's duration above
            // zero.
            Thread.sleep(5);
            from = System.nanoTime() / 1000;
            activity.getWindow().getDecorView().draw(canvas);
            to = System.nanoTime() / 1000;
            if (frame == 1)
                start = activity.start;
            // The crank advances 18 degrees per frame, wrapping to -180..180: frame 1 gives -162,
            // frame 10 gives 0, frame 20 gives -180 and frame 21 gives -162 again.
            assertEquals(frame * 18 % 360 - 180, activity.crankAngle, 0);
        }
        // the turn lasts from its first frame to the 21st, back at the start angle: 20 intervals
        int rpm = activity.mabuf[0];
        // rpm is 60,000,000 over the turn's length in microseconds, sampled somewhere inside the
        // 21st draw, so it lies between the bounds given by the draw's end and start; a 1,000,000
        // µs turn gives 60.
        assertTrue(rpm >= 60000000 / (to - start) && rpm <= 60000000 / (from - start));
        // With the default averaging of 5 and a single sample, the shown rpm is the sample divided
        // by 5.
        assertEquals(String.format(activity.getString(R.string.info), rpm / 5, 50), text[0]);
    }

    @Test
    public void volumeKeysChangeGasByOneAndAreConsumed() {
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(51, activity.gas);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(49, activity.gas);
    }

    @Test
    public void gasKeysStopAtTenAndAHundred() {
        // Setting the field directly reaches the limit without repeated presses.
        activity.gas = 100;
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(100, activity.gas);
        activity.gas = 10;
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(10, activity.gas);
    }

    @Test
    public void backOrMenuOpensTheMenuAndReturnsToTheEngine() {
        press(KeyEvent.KEYCODE_BACK);
        ListView list = activity.findViewById(R.id.menu);
        assertSame(list, shown());
        assertEquals(4, list.getCount());
        assertEquals(activity.getString(R.string.reset_settings), list.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.settings), list.getItemAtPosition(1));
        assertEquals(activity.getString(R.string.help), list.getItemAtPosition(2));
        assertEquals(activity.getString(R.string.exit), list.getItemAtPosition(3));
        press(KeyEvent.KEYCODE_BACK);
        assertSame(activity.engineView, shown());
        // MENU toggles between the engine and the menu just as BACK does.
        press(KeyEvent.KEYCODE_MENU);
        assertSame(activity.findViewById(R.id.menu), shown());
        press(KeyEvent.KEYCODE_MENU);
        assertSame(activity.engineView, shown());
    }

    @Test
    public void settingsShowsTheValuesAndBackSavesThemAndClearsTheAveraging() {
        // A sample taken before entering the settings shows that saving them clears the averaging.
        activity.addSample(60);
        choose(activity.getString(R.string.settings));
        TextView gas = activity.findViewById(R.id.gas);
        assertEquals("50", gas.getText().toString());
        assertEquals("5", ((TextView) activity.findViewById(R.id.averaging)).getText().toString());
        gas.setText("70");
        // MENU on the settings screen neither saves nor leaves it.
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(50, activity.gas);
        assertSame(gas.getParent(), shown());
        ((TextView) activity.findViewById(R.id.averaging)).setText("3");
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(70, activity.gas);
        assertEquals(3, activity.averaging);
        assertEquals(70, activity.getPreferences(Context.MODE_PRIVATE).getInt("gas", 0));
        // masum and the first slot of mabuf are both back at zero after the save.
        assertEquals(0, activity.masum);
        assertEquals(0, activity.mabuf[0]);
        assertSame(activity.engineView, shown());
    }

    @Test
    public void settingsKeepRangesAndOldValuesOfFieldsThatDoNotParse() {
        // Each row is gas, averaging and the expected "gas/averaging"; values carry over between
        // rows, so "" keeps gas at 100 and "x" keeps averaging at 4, while 5/0 and 500/11 are
        // clamped to 10/1 and 100/10.
        String[][] cases = {{"5", "0", "10/1"}, {"500", "11", "100/10"}, {"", "4", "100/4"}, {"60", "x", "60/4"}};
        for (String[] entered : cases) {
            enterSettings(entered[0], entered[1]);
            assertEquals(entered[2], activity.gas + "/" + activity.averaging);
        }
    }

    @Test
    public void rpmIsTheAverageOfTheLastSamples() {
        activity.averaging = 2;
        activity.addSample(10);
        activity.addSample(20);
        activity.addSample(30);
        // masum holds the sum, not the mean, of the last averaging samples: with 2 of them, 10
        // drops out and 20 + 30 gives 50.
        assertEquals(50, activity.masum);
    }

    @Test
    public void helpShowsHowToUseTheAppUntilBack() {
        choose(activity.getString(R.string.help));
        View help = shown();
        assertTrue(((TextView) ((ViewGroup) help).getChildAt(0)).getText().toString().contains("Volume up"));
        // MENU does nothing on the help screen; only BACK leaves it.
        press(KeyEvent.KEYCODE_MENU);
        assertSame(help, shown());
        press(KeyEvent.KEYCODE_BACK);
        assertSame(activity.engineView, shown());
    }

    @Test
    public void resetSettingsClearsThemAndClosesTheApp() {
        enterSettings("70", "3");
        choose(activity.getString(R.string.reset_settings));
        assertSame(activity.engineView, shown());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.set_defaults_and_exit), shadowOf(dialog).getMessage());
        // The dialog's neutral button confirms the reset; idling the looper lets its click handler
        // run.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A fresh activity reads the preferences again, proving the reset cleared the saved 70 and
        // 3.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(50, next.gas);
        assertEquals(5, next.averaging);
    }

    @Test
    public void exitClosesTheApp() {
        choose(activity.getString(R.string.exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsTheTimerAndResumeRunsOneChain() {
        controller.pause();
        ticks = 0;
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, ticks);
        controller.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // At 500 ms, 10 ticks mean a 50 ms period and a single posted chain after resume; a
        // doubled chain would give 20.
        assertEquals(10, ticks);
    }

    @Test
    public void savedSettingsAreReadAtTheNextStart() {
        enterSettings("70", "3");
        // Building a second activity reads the preferences saved by the first.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(70, next.gas);
        assertEquals(3, next.averaging);
    }
}
