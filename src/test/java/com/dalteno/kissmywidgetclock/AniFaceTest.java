/*
 * Tests the AniFace live wallpaper engine through WallpaperHarness, which runs one engine, counts
 * its frames and keeps the last drawn picture for colour searches. The engine's random source is
 * replaced so that every random choice returns a fixed answer, either the top of its range or 0,
 * which makes the drawn face repeatable. The tests cover the frame rate and stopping when hidden,
 * eyes that follow the accelerometer, the tongue animation, and the keep-alive countdown together
 * with the preview that ignores it.
 */
package com.dalteno.kissmywidgetclock;

import static com.dalteno.kissmywidgetclock.WallpaperHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Handler;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AniFaceTest {
    /**
     * Pupil and tongue colours, without alpha, that find looks for in the drawn bitmap.
     */
    private static final int PUPIL = 0x212121, TONGUE = 0xE53935;

    /** Visible face; every random.nextInt(bound) answers bound - 1 (high) or 0. */
    private static WallpaperHarness face(boolean preview, boolean high) throws Exception {
        WallpaperHarness h = new WallpaperHarness(AniFace.class, preview);
        // Replaces the engine's random field by reflection, so every choice the face makes with
        // nextInt comes out the same on every run.
        ReflectionHelpers.setField(h.engine, "random", new Random() {
            @Override public int nextInt(int bound) { return high ? bound - 1 : 0; }
        });
        h.visible(true);
        return h;
    }

    @Test
    public void drawsTheFaceAboutThirtyTimesASecondUntilHidden() throws Exception {
        WallpaperHarness h = face(false, true);
        idle(1000);
        // With a 33 ms frame delay one second gives about 30 frames; allowing 29 to 32 leaves room
        // for where the first and last frames fall.
        assertTrue("frames " + h.frames, h.frames >= 29 && h.frames <= 32);
        assertEquals(0xFF4FC3F7, h.bitmap.getPixel(2, 2));
        assertTrue(h.find(PUPIL)[0] > 2000);
        h.visible(false);
        int shown = h.frames;
        idle(1000);
        // Once the face is hidden no frame is drawn, so the count stays where it was while the
        // looper runs on.
        assertEquals(shown, h.frames);
        // Destroyed, the engine also ends its sensor idle check.
        h.engine.onDestroy();
        Runnable idleCheck = ReflectionHelpers.getField(h.engine, "runnableSensorIdleCheck");
        assertFalse(ReflectionHelpers.<Handler>getField(h.engine, "handlerSensorIdleChecker").hasCallbacks(idleCheck));
    }

    @Test
    public void eyesFollowTheAccelerometer() throws Exception {
        WallpaperHarness h = face(false, true);
        idle(500);
        double level = h.find(PUPIL)[1];
        // Tilted: x reading +3; inverted response (the default) moves the pupils left by their full 25 px.
        ((SensorEventListener) h.engine).onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {3, 0, 0}).setTimestamp(1).build());
        idle(2000);
        // The pupils end 25 pixels left of where they stood level, within 2 pixels, once two
        // seconds of frames have let them move.
        assertEquals(level - 25, h.find(PUPIL)[1], 2);
    }

    @Test
    public void tongueComesOut() throws Exception {
        WallpaperHarness h = face(false, false);
        double start = h.find(TONGUE)[0];
        // 66 ms is two frames at the 33 ms delay, enough for the tongue to move on from where it
        // started.
        idle(66);
        double mid = h.find(TONGUE)[0];
        idle(100);
        assertTrue(start + " < " + mid + " < " + h.find(TONGUE)[0], start < mid && mid < h.find(TONGUE)[0]);
    }

    @Test
    public void keepAliveTakenUpFromChangedSettingsAndRefilledByTouch() throws Exception {
        Constants.LiveWallpaperSettingsChanged(); // the settings time is static: give this test its own
        WallpaperHarness h = face(false, true);
        idle(1000);
        MainScreen.pref().edit().putInt("wallpaper_live_keep_alive", 0).commit();
        Constants.LiveWallpaperSettingsChanged();
        int before = h.frames;
        idle(12_000);
        // Keep-alive 0 allows 300 frames, about 10 seconds, so 12 seconds of looper time draw
        // exactly that many after the changed settings are read, and then the loop stops.
        assertEquals(Constants.KEEP_ALIVE_COUNTDOWN[0], h.frames - before);
        // A touch refills the countdown and restarts the stopped loop, giving exactly one more run
        // of 300 frames.
        h.touch();
        idle(12_000);
        assertEquals(2 * Constants.KEEP_ALIVE_COUNTDOWN[0], h.frames - before);

        WallpaperHarness preview = face(true, true);
        idle(12_000);
        int late = preview.frames;
        idle(100);
        // The preview goes on drawing past the 300-frame countdown and is still drawing after the
        // further 100 ms.
        assertTrue(late > Constants.KEEP_ALIVE_COUNTDOWN[0] && preview.frames > late);
    }
}
