/*
 * Robolectric tests of the launcher path and the main screen: the start-up activity handing over
 * to ActivityMain, the clock preview redrawing, the no-widget warning, the colour picker popup,
 * and the storage request and live wallpaper thumbnail in the wallpaper preview. Each test builds
 * activities with the MainScreen helpers and moves the shared main looper forward with idle or
 * idleFor, since the screen's redraws, checks and ad callbacks run as posted looper work. Results
 * are read back through the views, the preferences and the shadows of the activity and the system
 * services.
 */
package com.dalteno.kissmywidgetclock;

import static com.dalteno.kissmywidgetclock.MainScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    @Test
    public void launcherShowsTheAdThenTheMainScreen() {
        // Built the way a launcher builds it, so the start-up activity runs with the intent it
        // would get from the home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityStartUp.class.getName());
        ActivityStartUp startUp = Robolectric.buildActivity(ActivityStartUp.class, launch).setup().get();
        // The hand-over to ActivityMain happens in posted work, so the next started activity is
        // only there after the looper has run.
        idle();
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(startUp.isFinishing());

        // Builds the main screen from the very intent the start-up activity sent, as the system
        // would.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        idle();
        assertNotNull(preview(main));
        assertNotNull(main.findViewById(R.id.imageViewWallpaper));
        // Four tabs are expected in the tab strip, one for each page of the pager.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        assertTrue(main.findViewById(R.id.adView) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void previewIsTheFaceRedrawnWhenTheMinuteChanges() {
        // Before any change the preview holds the same pixels as a face drawn now from the current
        // settings.
        ActivityMain main = open().get();
        assertTrue(preview(main).sameAs(face()));

        // A setting changed through the clock tab shows at once.
        fragment(main, FragmentClock.class).switchShadow.performClick();
        idle();
        // After the shadow switch is clicked, the preview is 750 pixels wide once the looper has
        // run, rather than waiting for the next minute.
        assertEquals(750, preview(main).getWidth());

        // One that skips the UI shows once the minute has moved on from the one last drawn.
        pref().edit().putBoolean("date_show", false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of ticks leave the height at 304, because the minute last drawn has not
        // changed and the preference alone does not trigger a redraw.
        assertEquals(304, preview(main).getHeight());
        // No minute of the clock is -1, so the next tick sees a changed minute and redraws;
        // without the date line the face is then 240 high.
        ReflectionHelpers.setField(main, "previewOldMinute", -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(240, preview(main).getHeight());
    }

    @Test
    public void warningClosesStaysClosedAndHidesOnceAWidgetIsPlaced() {
        ActivityController<ActivityMain> controller = open();
        View warning = controller.get().findViewById(R.id.buttonNoWidgetWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        assertEquals(View.GONE, warning.getVisibility());
        // Recreating the activity keeps the warning closed, so the close is remembered beyond the
        // view itself.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, controller.get().findViewById(R.id.buttonNoWidgetWarning).getVisibility());

        ActivityMain other = open().get();
        // A separately opened screen still shows the warning, since no clock widget has been
        // placed yet.
        assertEquals(View.VISIBLE, other.findViewById(R.id.buttonNoWidgetWarning).getVisibility());
        shadowOf(AppWidgetManager.getInstance(other)).bindAppWidgetId(1,
                new ComponentName(other, ClockWidgetProvider.class));
        // Binding widget id 1 to ClockWidgetProvider hides the warning within three seconds
        // without any further call, so the screen keeps checking the placed widgets on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, other.findViewById(R.id.buttonNoWidgetWarning).getVisibility());
    }

    /**
     * A fixed screen size gives the palette a laid-out width and height, so its middle and a point
     * 20 pixels to the right both fall on the picture.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void colorPickerSavesATappedColorButNotADrag() {
        ActivityMain main = open().get();
        FragmentClock clock = fragment(main, FragmentClock.class);
        // Unset, the shadow swatch shows the black that the widget draws.
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY),
                clock.textViewShadowColor.getCompoundDrawables()[2].getColorFilter());
        clock.textViewOutlineColor.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View popup = main.findViewById(R.id.popupColorPicker);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(main.getString(R.string.clock_outline_color_picker),
                ((TextView) main.findViewById(R.id.textViewColorPickerTitle)).getText().toString());

        ImageView palette = main.findViewById(R.id.imageViewColorPicker);
        float x = palette.getWidth() / 2f, y = palette.getHeight() / 2f;
        touch(palette, MotionEvent.ACTION_DOWN, x, y);
        touch(palette, MotionEvent.ACTION_MOVE, x + 20, y);
        // A finger that moves 20 pixels before lifting counts as a drag, so no colour is saved.
        touch(palette, MotionEvent.ACTION_UP, x + 20, y);
        assertFalse(pref().contains("outline_color"));

        touch(palette, MotionEvent.ACTION_DOWN, x, y);
        touch(palette, MotionEvent.ACTION_UP, x, y);
        Bitmap colors = picture(palette);
        // The colour saved on a tap is the palette picture's own pixel under the finger, here the
        // one at its centre.
        int picked = colors.getPixel(colors.getWidth() / 2, colors.getHeight() / 2);
        assertEquals(picked, pref().getInt("outline_color", Color.WHITE));
        assertEquals(new PorterDuffColorFilter(picked, PorterDuff.Mode.MULTIPLY),
                clock.textViewOutlineColor.getCompoundDrawables()[2].getColorFilter());
        idle();
        assertTrue(preview(main).sameAs(face()));

        main.findViewById(R.id.imageViewColorPickerCloseButton).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        // Opens the picker again, for the shadow colour this time, so the next touch lands on a
        // tab while the popup is showing.
        clock.textViewShadowColor.performClick();
        // A real tap on a tab reaches the tab strip past the open popup.
        View tab = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1);
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        View window = main.getWindow().getDecorView();
        float tabX = at[0] + tab.getWidth() / 2f, tabY = at[1] + tab.getHeight() / 2f;
        // Dispatched to the decor view rather than to the tab, so the touch passes through the
        // same window hierarchy that a finger's touch would.
        touch(window, MotionEvent.ACTION_DOWN, tabX, tabY);
        touch(window, MotionEvent.ACTION_UP, tabX, tabY);
        idle();
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0 and meta state is 0; the event goes straight into the
        // given view's dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void wallpaperPreviewAsksForStorageAndShowsTheLiveThumbnail() {
        ActivityController<ActivityMain> controller = open();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Opening the screen asks for read storage with request code 12345, which the preview
        // needs to read the current wallpaper.
        assertEquals(12345, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        open();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_storage_explanation),
                ShadowToast.getTextOfLatestToast());

        // The system sets the live wallpaper that the chooser (request 202) was asked for.
        ActivityMain main = controller.get();
        // Tapping the face thumbnail starts the live wallpaper chooser for a result; the test
        // plays the system's part, setting the component named in the chooser's extra and then
        // returning RESULT_OK.
        fragment(main, FragmentWallpaperLive.class).getView().findViewById(R.id.imageViewFace).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(main).setWallpaperComponent(
                (ComponentName) chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        Bitmap thumbnail = picture((ImageView) main.findViewById(R.id.imageViewWallpaper));
        // The preview then shows the live wallpaper's thumbnail, 320 pixels wide, with the
        // expected colour at (160, 20).
        assertEquals(320, thumbnail.getWidth());
        assertEquals(0xFFFFB74D, thumbnail.getPixel(160, 20));
    }
}
