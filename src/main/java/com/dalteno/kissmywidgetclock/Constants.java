package com.dalteno.kissmywidgetclock;

import com.google.android.gms.ads.AdRequest;

/**
 * Values shared by the activities, the widget drawing and the live wallpapers.
 */
class Constants {

    /**
     * Set by ActivityMain when the screen is at least 1.75 times as tall as it is wide.
     */
    static boolean screenRatioLong = false;

    /**
     * Date line patterns for WidgetDraw, indexed by the date format seek bar (0 to 4).
     */
    static final String[] _DATE_FORMAT = {
            "EEE, d MMM",
            "EEEE, d MMMM",
            "d MMM yyyy",
            "dd/MM/yyyy",
            "MMM d, yyyy"
    };

    /**
     * Frames a live wallpaper goes on drawing for keep-alive 0 to 3, at about 30 frames a second:
     * 10 seconds, 30 seconds, 1 minute and 5 minutes. Keep-alive 4 draws forever.
     */
    static final int[] KEEP_ALIVE_COUNTDOWN = {300, 900, 1800, 9000};

    private static long timeLiveWallpaperSettingsChanged = 0;

    static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Moves the settings time, which a running live wallpaper compares with the one it loaded. It
     * moves on even for two changes within the same millisecond.
     */
    static void LiveWallpaperSettingsChanged() {
        timeLiveWallpaperSettingsChanged = Math.max(System.currentTimeMillis(), timeLiveWallpaperSettingsChanged + 1);
    }

    static long getTimeLiveWallpaperSettingsChanged() {
        return timeLiveWallpaperSettingsChanged;
    }
}
