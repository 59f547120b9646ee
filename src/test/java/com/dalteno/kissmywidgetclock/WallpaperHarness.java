/*
 * Hosts a live wallpaper engine as the system would, without a real window. The constructor binds
 * the service and attaches it through IWallpaperService, using a proxy connection that captures
 * the engine wrapper. It then gives the engine a proxy SurfaceHolder whose lockCanvas draws into
 * one 360x640 bitmap and whose unlockCanvasAndPost counts frames. Tests drive the engine with
 * visible, touch and idle, then read frames or locate a colour with find.
 */
package com.dalteno.kissmywidgetclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Looper;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Hosts a live wallpaper engine the way the system does, drawing into a 360x640 bitmap. */
final class WallpaperHarness {
    /**
     * Every lockCanvas wraps this same bitmap, so each frame draws over the previous one.
     */
    final Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    final WallpaperService.Engine engine;
    /**
     * Incremented on each unlockCanvasAndPost, so it counts posted frames.
     */
    int frames;

    WallpaperHarness(Class<? extends WallpaperService> type, boolean preview) throws Exception {
        WallpaperService service = Robolectric.setupService(type);
        // One-slot array so the lambda can store the wrapper that attachEngine delivers.
        Object[] wrapper = new Object[1];
        IWallpaperConnection connection = proxy(IWallpaperConnection.class, (p, m, a) -> {
            if (m.getName().equals("attachEngine")) wrapper[0] = a[0];
            // asBinder must return a real Binder; every other method is ignored and returns null.
            return m.getName().equals("asBinder") ? new Binder() : null;
        });
        // The preview flag and the 360x640 size given here match the bitmap the engine draws into.
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                        360, 640, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // Runs the engine creation that attach posted to the main looper; only after it is
        // wrapper[0] set.
        idle(0);
        // The wrapper keeps the engine in its private mEngine field.
        engine = ReflectionHelpers.getField(wrapper[0], "mEngine");
        engine.onCreate(proxy(SurfaceHolder.class, (p, m, a) -> {
            if (m.getName().equals("lockCanvas")) return new Canvas(bitmap);
            if (m.getName().equals("unlockCanvasAndPost")) frames++;
            // Methods returning primitive boolean get false, because returning null there would
            // fail on unboxing.
            return m.getReturnType() == boolean.class ? (Object) false : null;
        }));
    }

    void visible(boolean visible) {
        engine.onVisibilityChanged(visible);
        // Runs the main-looper work due now, so the change is handled before the caller continues.
        idle(0);
    }

    void touch() {
        // A single ACTION_DOWN at (100, 100).
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle(0);
    }

    static void idle(long ms) {
        // Runs every task due within ms of simulated time and moves the clock forward by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** {count, mean x, mean y} of the pixels within 24 per channel of rgb. */
    double[] find(int rgb) {
        int w = bitmap.getWidth();
        int[] px = new int[w * bitmap.getHeight()];
        // Pixels are read row by row, so index k lies at x = k % w, y = k / w: with w = 360, k =
        // 725 is (5, 2).
        bitmap.getPixels(px, 0, w, 0, 0, w, bitmap.getHeight());
        double n = 0, x = 0, y = 0;
        for (int k = 0; k < px.length; k++) {
            int c = px[k];
            // Alpha is ignored. The 24-per-channel tolerance still matches pixels whose colour is
            // slightly altered by drawing.
            if (Math.abs(Color.red(c) - Color.red(rgb)) < 24 && Math.abs(Color.green(c) - Color.green(rgb)) < 24
                    && Math.abs(Color.blue(c) - Color.blue(rgb)) < 24) {
                n++; x += k % w; y += k / w;
            }
        }
        // With no match n is 0 and both means are NaN.
        return new double[] {n, x / n, y / n};
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
