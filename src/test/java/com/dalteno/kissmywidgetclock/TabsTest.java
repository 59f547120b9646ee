/*
 * Drives the main screen's pages as a user would, clicking buttons and moving seek bars on the
 * clock, wallpaper, live-wallpaper and help pages. It checks what was saved in the preferences,
 * what the screen shows, and what the system was asked to do. Several tests also recreate the
 * activity to check that the controls come back from the saved values. Every test starts from
 * MainScreen.open.
 */
package com.dalteno.kissmywidgetclock;

import static com.dalteno.kissmywidgetclock.MainScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabsTest {

    /**
     * A programmatic setProgress reports fromUser false. The listener is therefore also called as
     * for a finger, then told the touch ended, so a page that acts on either call sees the move.
     */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void clockControlsSaveRedrawAndComeBack() {
        ActivityController<ActivityMain> controller = open();
        ActivityMain main = controller.get();
        FragmentClock clock = fragment(main, FragmentClock.class);
        // Cleared first so the later check proves the controls set it.
        pref().edit().putBoolean("update_now", false).commit();

        clock.radioButtonStyleSpotlight.performClick();
        clock.radioButtonFaceFillColor.performClick();
        // Choosing a colour fill shows the colour row and hides the texture choices.
        assertEquals(View.VISIBLE, clock.textViewFaceFillColor.getVisibility());
        assertEquals(View.GONE, clock.containerFaceFillTexture.getVisibility());
        clock.radioButtonFaceFillTexture.performClick();
        clock.imageViewFaceFillTexture05.performClick();
        clock.switchOutline.performClick();
        // Turning the outline switch off hides the outline controls.
        assertEquals(View.GONE, clock.containerOutline.getVisibility());
        SeekBar[] bars = {clock.seekBarOutlineOpacity, clock.seekBarDateFormat, clock.seekBarDateFontSize,
                clock.seekBarShadowBlurRadius, clock.seekBarShadowOpacity, clock.seekBarShadowDirection,
                clock.seekBarShadowDistance};
        String[] keys = {"outline_opacity", "date_format", "date_font_size", "shadow_blur", "shadow_opacity",
                "shadow_direction", "shadow_distance"};
        // Progress i % 4 gives 0, 1, 2, 3, 0, 1, 2, so neighbouring bars get different values and
        // a bar saved under the wrong key shows up.
        for (int i = 0; i < bars.length; i++) drag(bars[i], i % 4);
        clock.switchClock24Hour.performClick();
        clock.radioButtonTapAlarm.performClick();
        // Choosing the alarm tap action shows a toast.
        assertEquals(main.getString(R.string.clock_tap_action_alarm_notification), ShadowToast.getTextOfLatestToast());

        assertEquals(1, pref().getInt("style", 0));
        assertEquals(1, pref().getInt("face_fill", 0));
        assertEquals(5, pref().getInt("face_fill_texture", 0));
        assertFalse(pref().getBoolean("outline", true));
        for (int i = 0; i < bars.length; i++) assertEquals(keys[i], i % 4, pref().getInt(keys[i], -1));
        assertTrue(pref().getBoolean("clock_24_hour", false));
        // The alarm choice saves tap_action 2, the value ClockWidgetTest shows opening the alarms
        // screen.
        assertEquals(2, pref().getInt("tap_action", 0));
        assertTrue(pref().getBoolean("update_now", false));
        idle();
        assertTrue(preview(main).sameAs(face()));

        // recreate destroys the activity and builds a new one, so every control must be read back
        // from the saved preferences.
        controller.recreate();
        idle();
        clock = fragment(controller.get(), FragmentClock.class);
        assertTrue(clock.radioButtonStyleSpotlight.isChecked());
        assertTrue(clock.radioButtonFaceFillTexture.isChecked());
        assertFalse(clock.switchOutline.isChecked());
        // The bars array holds views from the destroyed activity, so each bar is looked up by id
        // in the new fragment's view.
        for (int i = 0; i < bars.length; i++) assertEquals(i % 4, ((SeekBar) clock.getView().findViewById(bars[i].getId())).getProgress());
        assertTrue(clock.switchClock24Hour.isChecked());
        assertTrue(clock.radioButtonTapAlarm.isChecked());
    }

    @Test
    public void clockTabAdRefreshEndsWithTheScreen() {
        ActivityController<ActivityMain> controller = open();
        FragmentClock clock = fragment(controller.get(), FragmentClock.class);
        // Reads the private refresh runnable so the handler can be asked whether it is queued.
        Runnable refresh = ReflectionHelpers.getField(clock, "runnableNativeAdRefresh");
        // The unfilled first load set a retry; a second load is still out when the screen goes.
        assertTrue(clock.handlerNativeAdRefresh.hasCallbacks(refresh));
        clock.adLoader.loadAd(clock.adRequest);
        // Destroying the screen must remove the queued refresh.
        controller.pause().stop().destroy();
        assertFalse(clock.handlerNativeAdRefresh.hasCallbacks(refresh));
        // Four minutes later nothing has been queued again, even after the second load reports
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(clock.handlerNativeAdRefresh.hasCallbacks(refresh));
    }

    @Test
    public void presetWritesOnlyItsKeys() {
        // Keys outside the preset get values the preset would not write, so any overwrite shows
        // up.
        pref().edit().putBoolean("date_show", false).putInt("date_format", 3).putInt("date_font_size", 4)
                .putBoolean("clock_24_hour", true).putInt("tap_action", 0).putInt("face_fill_texture", 7)
                .putInt("outline_opacity", 1).commit();
        FragmentClock clock = fragment(open().get(), FragmentClock.class);
        clock.imageViewPreset02.performClick();

        // style, face_fill, outline and shadow_blur are the preset's own keys; the checks after
        // them confirm the other keys kept their values.
        assertEquals(1, pref().getInt("style", 0));
        assertEquals(0, pref().getInt("face_fill", 1));
        assertFalse(pref().getBoolean("outline", true));
        assertEquals(4, pref().getInt("shadow_blur", 0));
        assertFalse(pref().getBoolean("date_show", true));
        assertEquals(3, pref().getInt("date_format", 0));
        assertEquals(4, pref().getInt("date_font_size", 0));
        assertTrue(pref().getBoolean("clock_24_hour", false));
        assertEquals(0, pref().getInt("tap_action", 1));
        assertEquals(7, pref().getInt("face_fill_texture", 0));
        assertEquals(1, pref().getInt("outline_opacity", 0));
        assertTrue(clock.radioButtonStyleSpotlight.isChecked());
        assertFalse(clock.switchOutline.isChecked());
    }

    @Test
    public void bundledWallpaperBecomesTheScreenSizedSystemWallpaper() throws InterruptedException {
        ActivityMain main = open().get();
        // Clicking the first bundled picture starts setting the system wallpaper.
        fragment(main, FragmentWallpaper.class).getView().findViewById(R.id.imageViewWallpaper01).performClick();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(main);
        Bitmap wallpaper = null;
        // The wallpaper appears only after real time passes. The loop sleeps 50 ms and runs
        // main-looper work, up to 100 times (about 5 s), until a system wallpaper is set.
        for (int i = 0; i < 100 && wallpaper == null; i++) {
            Thread.sleep(50);
            idle();
            wallpaper = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        }
        assertNotNull(wallpaper);
        // The wallpaper is scaled to the full display, width and height.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, wallpaper.getWidth());
        assertEquals(main.getResources().getDisplayMetrics().heightPixels, wallpaper.getHeight());
        assertEquals(0xFF1E88E5, wallpaper.getPixel(2, 2));
        // The page's preview shows the very same Bitmap object that was set as the wallpaper.
        assertSame(wallpaper, picture((ImageView) main.findViewById(R.id.imageViewWallpaper)));
    }

    @Test
    public void liveWallpaperControlsSaveAndTellTheWallpaper() {
        ActivityController<ActivityMain> controller = open();
        FragmentWallpaperLive live = fragment(controller.get(), FragmentWallpaperLive.class);
        String[] labels = controller.get().getResources().getStringArray(R.array.wallpaper_live_keep_alive_strings);
        // Before any change the keep-alive label is the third entry.
        assertEquals(labels[2], live.textViewKeepAlive.getText().toString());

        SeekBar[] bars = {live.seekBarSpinningPatchSpeed, live.seekBarFaceEyeResponse, live.seekBarFaceTongueAction,
                live.seekBarKeepAlive};
        String[] keys = {"wallpaper_live_spinningpatch_speed", "wallpaper_live_face_eyeresponse",
                "wallpaper_live_face_tongueaction", "wallpaper_live_keep_alive"};
        // Bars get 4, 3, 2, 1. Each save must also move the settings-changed time, which
        // AniSpinningPatchTest shows a running engine picks up.
        for (int i = 0; i < bars.length; i++) {
            long before = Constants.getTimeLiveWallpaperSettingsChanged();
            drag(bars[i], 4 - i);
            assertEquals(keys[i], 4 - i, pref().getInt(keys[i], -1));
            assertNotEquals(before, Constants.getTimeLiveWallpaperSettingsChanged());
        }
        // The keep-alive bar ended at 1, so the label is entry 1.
        assertEquals(labels[1], live.textViewKeepAlive.getText().toString());
        CompoundButton[] switches = {live.switchFaceInvertResponse, live.switchSettingsResolutionHigh,
                live.switchSettingsSmoothEdges};
        // One click flips each switch from its default: invert response and smooth edges go to
        // false, and high resolution saves resolution 1.
        for (CompoundButton button : switches) button.performClick();
        assertFalse(pref().getBoolean("wallpaper_live_face_invertresponse", true));
        assertEquals(1, pref().getInt("wallpaper_live_resolution", 0));
        assertFalse(pref().getBoolean("wallpaper_live_smooth_edges", true));

        controller.recreate();
        idle();
        live = fragment(controller.get(), FragmentWallpaperLive.class);
        assertEquals(4, live.seekBarSpinningPatchSpeed.getProgress());
        assertTrue(live.switchSettingsResolutionHigh.isChecked());
        assertEquals(labels[1], live.textViewKeepAlive.getText().toString());
    }

    @Test
    public void livePicturesAskTheSystemToSetTheirWallpaper() {
        ActivityMain main = open().get();
        View page = fragment(main, FragmentWallpaperLive.class).getView();
        String pkg = main.getPackageName();
        // Pictures and service names pair by index.
        int[] pictures = {R.id.imageViewFace, R.id.imageViewSpinningPatch};
        String[] services = {".AniFace", ".AniSpinningPatch"};
        for (int i = 0; i < pictures.length; i++) {
            page.findViewById(pictures[i]).performClick();
            // Each click must start the system's live-wallpaper chooser for result with request
            // code 202, naming the matching service.
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(202, started.requestCode);
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.getAction());
            assertEquals(new ComponentName(pkg, pkg + services[i]),
                    started.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
            // resolveService confirms the named service is declared for the package.
            assertNotNull(main.getPackageManager().resolveService(
                    new Intent().setComponent(new ComponentName(pkg, pkg + services[i])), 0));
        }
    }

    @Test
    public void helpTabShowsTheHelpText() {
        ActivityMain main = open().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        View help = fragment(main, FragmentHelp.class).getView();
        assertTrue(help.isShown());
        // Assumes the help page's root is a ViewGroup whose first child is the TextView.
        TextView text = (TextView) ((android.view.ViewGroup) help).getChildAt(0);
        assertEquals(main.getString(R.string.help_text), text.getText().toString());
    }
}
