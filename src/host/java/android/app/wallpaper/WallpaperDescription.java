// Host fix, not part of the app: Robolectric 4.18.1's ShadowWallpaperManager refers to this API 36
// class, which android-all 15 lacks, so any use of WallpaperManager on SDK 35 would fail with
// NoClassDefFoundError. An empty class of that name lets it run.
package android.app.wallpaper;

public class WallpaperDescription {
}
