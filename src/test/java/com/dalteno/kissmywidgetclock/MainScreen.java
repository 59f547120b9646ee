/*
 * Shared helpers for tests that open the main screen. open runs ActivityMain through start-up and
 * then the main-looper work it posts. pref opens the preferences file that the tests read and
 * write settings through. The other helpers find a page's fragment or pull bitmaps out of
 * ImageViews.
 */
package com.dalteno.kissmywidgetclock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens ActivityMain the way ActivityStartUp does and reaches what it shows. */
final class MainScreen {

    private MainScreen() {
    }

    static ActivityController<ActivityMain> open() {
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // the work those steps posted.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs only the tasks already due, without moving the simulated clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);
    }

    static <T extends Fragment> T fragment(ActivityMain activity, Class<T> type) {
        // Scans the fragments attached at this moment. A missing page fails the test with the
        // fragment's name rather than returning null.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " is not in the pager");
    }

    static Bitmap picture(ImageView view) {
        // Throws ClassCastException if the view's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static Bitmap preview(ActivityMain activity) {
        return picture((ImageView) activity.findViewById(R.id.imageViewWidget));
    }

    static Bitmap face() {
        // Draws a new face from the current preferences, so comparing it with the preview checks
        // that the screen shows the saved settings.
        return new WidgetDraw(RuntimeEnvironment.getApplication()).drawWidgetFace();
    }
}
