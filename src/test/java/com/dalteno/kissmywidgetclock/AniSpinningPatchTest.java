/*
 * Tests the spinning-patch live wallpaper through WallpaperHarness. Each test builds an engine
 * that draws into the harness bitmap and advances the main looper by simulated time. It then
 * checks how many frames were posted and the angle of the purple bar found in the picture. The
 * speed and keep-alive settings are saved in MainScreen.pref, either before the engine is built or
 * through the settings page while it runs.
 */
package com.dalteno.kissmywidgetclock;

import static com.dalteno.kissmywidgetclock.WallpaperHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AniSpinningPatchTest {

    /**
     * Creates an engine hosted on the home screen (preview false) or in the preview, and makes it
     * visible before returning.
     */
    private static WallpaperHarness patch(boolean preview) throws Exception {
        WallpaperHarness h = new WallpaperHarness(AniSpinningPatch.class, preview);
        h.visible(true);
        return h;
    }

    /** Clockwise angle in degrees of the purple bar's centroid about the picture's centre. */
    private static double angle(WallpaperHarness h) {
        // find gives {count, mean x, mean y}. With no purple pixel the means are NaN, so the angle
        // is NaN and the assertion fails.
        double[] c = h.find(0xAB47BC);
        // (180, 320) is the centre of the 360x640 bitmap. Because y grows downward, atan2(dy, dx)
        // turns clockwise: a centroid at (190, 330) gives 45 degrees.
        return Math.toDegrees(Math.atan2(c[2] - 320, c[1] - 180));
    }

    @Test
    public void turnsOneToFiveDegreesAFrameBySavedSpeed() throws Exception {
        // Expected angle after ten frames is 10 * (speed + 1): 10 degrees for speed 0 and 50 for
        // speed 4, within 2 degrees.
        for (int speed : new int[] {0, 4}) {
            MainScreen.pref().edit().putInt("wallpaper_live_spinningpatch_speed", speed).commit();
            WallpaperHarness h = patch(false);
            // 297 ms of simulated time. Ten frames fits one frame at the start and one every 33 ms
            // after it.
            idle(33 * 9);
            assertEquals(10, h.frames);
            assertEquals(10 * (speed + 1), angle(h), 2);
        }
    }

    @Test
    public void speedSavedByTheSettingsPageIsTakenUpWhileRunning() throws Exception {
        // Opening the main screen builds the live-wallpaper settings page whose seek bar is used
        // below.
        ActivityMain main = MainScreen.open().get();
        Constants.LiveWallpaperSettingsChanged(); // the settings time is static: give this test its own
        WallpaperHarness h = patch(false);
        idle(33 * 9);
        // 20 degrees over ten frames is 2 degrees a frame, the rate the rule above gives for a
        // saved speed of 1.
        assertEquals(20, angle(h), 2);
        SeekBar bar = MainScreen.fragment(main, FragmentWallpaperLive.class).seekBarSpinningPatchSpeed;
        bar.setProgress(4);
        // Calling setProgress from code does not end a touch, so the lift of the finger is
        // reported by hand; this is when the page saves the speed.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(33 * 10);
        // The next ten frames turn 5 degrees each at speed 4, adding 50 to the earlier 20.
        assertEquals(20 + 50, angle(h), 2);
    }

    @Test
    public void keepAliveStopsOutsidePreviewUntilATouch() throws Exception {
        // Keep-alive setting 0 pairs with KEEP_ALIVE_COUNTDOWN[0], the number of frames the
        // home-screen engine draws before it stops.
        MainScreen.pref().edit().putInt("wallpaper_live_keep_alive", 0).commit();
        WallpaperHarness h = patch(false), preview = patch(true);
        idle(12_000);
        // Twelve seconds is well past the countdown. The home-screen engine has stopped at exactly
        // that count, while the preview engine kept drawing.
        assertEquals(Constants.KEEP_ALIVE_COUNTDOWN[0], h.frames);
        assertTrue(preview.frames > Constants.KEEP_ALIVE_COUNTDOWN[0]);
        preview.visible(false);
        // A touch starts a fresh countdown, so after another twelve seconds the total is exactly
        // twice the count.
        h.touch();
        idle(12_000);
        assertEquals(2 * Constants.KEEP_ALIVE_COUNTDOWN[0], h.frames);
    }
}
