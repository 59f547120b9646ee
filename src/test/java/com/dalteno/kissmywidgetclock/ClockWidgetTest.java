/*
 * Tests the clock home-screen widget as Robolectric's ShadowAppWidgetManager hosts it. place()
 * fixes the clock and adds the widget, and shown() reads the bitmap in its ImageView. Each test
 * compares that bitmap, or the activity a tap starts, with what WidgetDraw and the saved
 * preferences predict. The clock is set through the default time zone, which restoreTimeZone puts
 * back after each test.
 */
package com.dalteno.kissmywidgetclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.AlarmClock;
import android.widget.ImageView;
import java.time.Duration;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = MainScreen.pref();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Widget id from place(); every test calls place() before shown() or getViewFor.
     */
    private int id;

    @After
    public void restoreTimeZone() {
        // null makes TimeZone fall back to the zone from the system properties, undoing setTime.
        TimeZone.setDefault(null);
    }

    /** Places the widget the way the system does: ENABLED, then APPWIDGET_UPDATE. */
    private void place() {
        // The time is fixed before the widget is created, so the face drawn on placement and the
        // face drawn in the test fall in the same minute.
        WidgetDrawTest.setTime(10, 8);
        id = widgets.createWidget(ClockWidgetProvider.class, R.layout.widget_clock);
    }

    private Bitmap shown() {
        // Assumes the widget layout's root view is an ImageView holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(id)).getDrawable()).getBitmap();
    }

    private static void idle() {
        // Two seconds of simulated time runs the widget's posted and delayed main-looper work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void showsTheFaceRedrawnOnSettingsChangeAndEachMinute() {
        place();
        assertTrue(shown().sameAs(new WidgetDraw(app).drawWidgetFace()));
        idle();
        // update_now asks the widget to redraw. The widget clears the flag once it has done so,
        // which is checked below.
        pref.edit().putBoolean("shadow", false).putBoolean("update_now", true).commit();
        idle();
        // 750x304 is the size WidgetDrawTest gets with the date shown and no shadow, so the saved
        // shadow setting took effect.
        assertEquals("750x304", shown().getWidth() + "x" + shown().getHeight());
        assertFalse(pref.getBoolean("update_now", true));

        Bitmap before = shown();
        // Moving the clock one minute, to 10:09, must produce a new face within the two seconds of
        // idling.
        WidgetDrawTest.setTime(10, 9);
        idle();
        assertFalse(shown().sameAs(before));
        assertTrue(shown().sameAs(new WidgetDraw(app).drawWidgetFace()));
    }

    @Test
    public void tapDoesWhatTapActionSays() {
        place();
        // getNextStartedActivity consumes each intent, so with action 0 last a null means this tap
        // started nothing.
        for (int action : new int[]{1, 2, 0}) {
            // update_now makes the widget rebuild its views with the new tap action before the
            // click.
            pref.edit().putInt("tap_action", action).putBoolean("update_now", true).commit();
            idle();
            widgets.getViewFor(id).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (action == 0) assertNull(started);
            if (action == 1) assertEquals(ActivityStartUp.class.getName(), started.getComponent().getClassName());
            if (action == 2) assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started.getAction());
        }
    }
}
