/*
 * Checks the pictures WidgetDraw.drawWidgetFace makes from saved settings: the hour shown in 12-
 * and 24-hour modes, the face size with date and shadow, the shadow's offset and blur, and the
 * texture fill. plain() saves a base of solid red digits with no outline, date or shadow, and each
 * test adds its own keys. setTime fixes the clock through the default time zone, which
 * restoreTimeZone resets after each test.
 */
package com.dalteno.kissmywidgetclock;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetDrawTest {
    /**
     * RED is the digit fill that plain() saves; BLUE is used as the shadow colour.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = MainScreen.pref();

    /**
     * The device clock reads h:m:00 now. SystemClock.setCurrentTimeMillis does not reach the
     * app's new Date() under Robolectric, so the device's time zone is set instead.
     */
    static void setTime(int h, int m) {
        // off is the target time of day minus the current UTC time of day. At 09:00:30 UTC with
        // target 10:08, off is 4,050,000 ms (67.5 minutes).
        long day = 86_400_000L, off = (h * 60 + m) * 60_000L - System.currentTimeMillis() % day;
        // The fold keeps the offset between -12 and +12 hours: an off of -23 hours becomes +1
        // hour, which still lands on the same clock time.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(off + day / 2, day) - day / 2), "host"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(null);
    }

    private SharedPreferences.Editor plain() {
        return pref.edit().putBoolean("outline", false).putBoolean("date_show", false)
                .putBoolean("shadow", false).putInt("face_fill", 0).putInt("face_fill_color", RED);
    }

    private Bitmap draw() {
        return new WidgetDraw(ctx).drawWidgetFace();
    }

    /** The digit in the slot starting at x: its bar reaches up to y = 230 - 20 * (d + 1). */
    private static int digit(Bitmap b, int x) {
        int y = 0;
        while (Color.alpha(b.getPixel(x + 82, y)) < 255) y++;
        // A bar top at y = 150 gives (230 - 150) / 20 - 1 = 3.
        return (230 - y) / 20 - 1;
    }

    /** Bounding box of the pixels of this colour, or of all non-transparent ones for 0. */
    private static Rect box(Bitmap b, int color) {
        int w = b.getWidth(), h = b.getHeight();
        int[] p = new int[w * h];
        b.getPixels(p, 0, w, 0, 0, w, h);
        // Starts inverted (left = w, right = -1) so the first match sets every side. With no match
        // it stays inverted, and right and bottom are inclusive pixel positions.
        Rect r = new Rect(w, h, -1, -1);
        for (int i = 0; i < p.length; i++) {
            if (color == 0 ? p[i] != 0 : p[i] == color) {
                r.set(Math.min(r.left, i % w), Math.min(r.top, i / w), Math.max(r.right, i % w), Math.max(r.bottom, i / w));
            }
        }
        return r;
    }

    @Test
    public void hoursFollowThe12Or24HourSetting() {
        // In 12-hour mode hour 0 shows 12, 13 shows 1 and 12 stays 12; in 24-hour mode 13 and 0
        // show as they are.
        int[][] cases = {{0, 0, 12}, {0, 13, 1}, {0, 12, 12}, {1, 13, 13}, {1, 0, 0}}; // 24h, hour, shown
        for (int[] c : cases) {
            plain().putBoolean("clock_24_hour", c[0] == 1).commit();
            setTime(c[1], 47);
            Bitmap b = draw();
            // The four digit slots start at x = 10, 175, 410 and 575, with the colon between the
            // second and third.
            assertEquals("24h=" + c[0] + " hour " + c[1], String.format("%02d:47", c[2]),
                    "" + digit(b, 10) + digit(b, 175) + ":" + digit(b, 410) + digit(b, 575));
        }
    }

    @Test
    public void faceGrowsWithDateAndShadow() {
        plain().commit();
        Bitmap b = draw();
        // The bare face is 750x240. Showing the date at font size 2 adds 64 rows, and a shadow at
        // distance 2 adds 20 to each side length.
        assertEquals("750x240", b.getWidth() + "x" + b.getHeight());
        pref.edit().putBoolean("date_show", true).putInt("date_font_size", 2).commit();
        b = draw();
        assertEquals("750x304", b.getWidth() + "x" + b.getHeight());
        pref.edit().putBoolean("shadow", true).putInt("shadow_distance", 2).commit();
        b = draw();
        assertEquals("770x324", b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void shadowIsShiftedTowardsItsDirection() {
        plain().putBoolean("shadow", true).putInt("shadow_color", BLUE).putInt("shadow_opacity", 4)
                .putInt("shadow_blur", 0).putInt("shadow_distance", 2).commit();
        // Direction 0 points up and each step turns 45 degrees anticlockwise: 2 is left, 4 is
        // down, 6 is right.
        int[][] step = {{0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, -1}};
        for (int dir = 0; dir < 8; dir++) {
            pref.edit().putInt("shadow_direction", dir).commit();
            Bitmap b = draw();
            // With no blur and full opacity, the non-transparent area must be exactly the red
            // face's box joined with that box moved 10 px along the direction; direction 2 moves
            // it 10 px left.
            Rect face = box(b, RED), expected = new Rect(face);
            face.offset(10 * step[dir][0], 10 * step[dir][1]);
            expected.union(face);
            assertEquals("direction " + dir, expected, box(b, 0));
        }
    }

    @Test
    public void blurSoftensTheShadowEdge() {
        plain().putBoolean("shadow", true).putInt("shadow_opacity", 4).putInt("shadow_blur", 0).commit();
        // Blur 0 leaves no partly transparent pixel at all, while blur 2 must give more than 1000.
        assertEquals(0, partlyTransparent(draw()));
        pref.edit().putInt("shadow_blur", 2).commit();
        assertTrue(partlyTransparent(draw()) > 1000);
    }

    private static int partlyTransparent(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int a = Color.alpha(b.getPixel(x, y));
                if (a > 0 && a < 255) n++;
            }
        return n;
    }

    @Test
    public void textureFillsTheDigitsOnly() {
        plain().putInt("face_fill", 1).putInt("face_fill_texture", 5).commit();
        Bitmap b = draw();
        // Texture 5 colours both a point inside the digits and the bottom row of the first digit,
        // while the corner stays fully transparent.
        assertEquals(0xFF9E9E9E, b.getPixel(375, 120));
        assertEquals(0xFF9E9E9E, b.getPixel(92, 229));
        assertEquals(0, b.getPixel(5, 5));
        pref.edit().putInt("face_fill_texture", 99).commit();
        // A texture index of 99 fills the digits with a different colour at the same point.
        assertEquals(0xFFC0C0FF, draw().getPixel(375, 120));
    }
}
