/*
 * Sets up the main screen: it picks a layout by screen aspect ratio, shows a preview of the widget
 * face drawn by WidgetDraw over a preview of the current wallpaper, and hosts four tabbed
 * fragments. Two self-rescheduling Handler loops run on the main thread: one redraws the preview
 * when the minute changes or the "update_now" preference is true, and the other polls for placed
 * ClockWidgetProvider widgets and shows a warning button while none exist. The public methods
 * setWallpaper, updateWidgetPreview and getColorFromPopupColorPicker let other code change the
 * wallpaper, refresh the preview and pick a color. The color picker writes the chosen color to
 * shared preferences, redraws the preview and notifies the listener set through
 * setFragmentClockListener. onDestroy cancels both loops.
 */
package com.dalteno.kissmywidgetclock;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ActivityMain extends AppCompatActivity {

    private Context context;

    private SharedPreferences pref;

    private Calendar calendar;

    private DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Set when the user taps the warning button and kept across recreation by onSaveInstanceState;
     * once true the warning stays hidden and the existence check stops rescheduling itself.
     */
    private boolean warningClosed = false;
    private Button buttonNoWidgetWarning;

    private ImageView imageViewWidget, imageViewWallpaper;

    private WidgetDraw widgetDraw;
    private AppWidgetManager appWidgetManager;

    private WallpaperManager wallpaperManager;

    /**
     * Called after every color tap in the picker without a null check, so setFragmentClockListener
     * must run before the picker is used.
     */
    FragmentClockInterface fragmentClockListener;

    private View popupColorPicker;
    private TextView textViewColorPickerTitle;
    private ImageView imageViewColorPicker;
    private Resources resources;

    private Handler handlerWidgetPreviewRefresh = new Handler();
    private Handler handlerWidgetExistenceChecker = new Handler();

    /**
     * Starts at -1, which never equals a real minute (0 to 59), so the first refresh run always
     * draws the preview.
     */
    private int previewOldMinute = -1;

    /**
     * Touch state of the color picker, shared between ACTION_DOWN, ACTION_MOVE and ACTION_UP so a
     * drag can be told apart from a tap.
     */
    private float colorPatchOldX, colorPatchOldY, colorPatchDeltaX, colorPatchDeltaY;
    private boolean colorPatchFingerMove = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Height over width decides the layout: a 1080x1920 screen gives about 1.78 and gets the
        // long layout, while 1080x1800 gives about 1.67 and gets the regular one; the static flag
        // is set before setContentView reads it.
        if ((float) displayMetrics.heightPixels / displayMetrics.widthPixels >= 1.75f) Constants.screenRatioLong = true;
        else Constants.screenRatioLong = false;

        setContentView(Constants.screenRatioLong ? R.layout.activity_main_long : R.layout.activity_main);

        context = getApplicationContext();
        resources = getResources();

        calendar = Calendar.getInstance();

        pref = context.getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);

        // Restores the dismissal so a rotated or recreated screen does not bring the warning back.
        if (savedInstanceState != null) warningClosed = savedInstanceState.getBoolean("warning_closed");
        buttonNoWidgetWarning = (Button) findViewById(R.id.buttonNoWidgetWarning);
        buttonNoWidgetWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonNoWidgetWarning.setVisibility(View.GONE);
                warningClosed = true;
            }
        });
        if (warningClosed) buttonNoWidgetWarning.setVisibility(View.GONE);

        appWidgetManager = AppWidgetManager.getInstance(context);
        imageViewWidget = (ImageView) findViewById(R.id.imageViewWidget);
        widgetDraw = new WidgetDraw(context);

        // Each runnable does its work once right away and then reschedules itself, so it must run
        // after imageViewWidget, widgetDraw, appWidgetManager and buttonNoWidgetWarning are
        // assigned above.
        runnableWidgetPreviewRefresh.run();
        runnableWidgetExistenceCheck.run();

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        // With four pages, a limit of 4 keeps every fragment alive, so switching tabs never
        // destroys a page's views.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Hides an open color picker on tab change so a picker opened for one tab is not left over
        // another; popupColorPicker is assigned later in onCreate, but this only runs on user tab
        // selections.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (popupColorPicker.getVisibility() == View.VISIBLE) popupColorPicker.setVisibility(View.GONE);
                super.onTabSelected(tab);
            }
        });

        wallpaperManager = WallpaperManager.getInstance(context);
        imageViewWallpaper = (ImageView) findViewById(R.id.imageViewWallpaper);
        setWallpaperPreview();

        popupColorPicker = findViewById(R.id.popupColorPicker);
        // Swallow clicks so they don't reach the views beneath the popup
        popupColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        textViewColorPickerTitle = (TextView) findViewById(R.id.textViewColorPickerTitle);
        imageViewColorPicker = (ImageView) findViewById(R.id.imageViewColorPicker);

        ImageView imageViewColorPickerCloseButton = (ImageView) findViewById(R.id.imageViewColorPickerCloseButton);
        imageViewColorPickerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupColorPicker.setVisibility(View.GONE);
            }
        });

        ClockWidgetStarter clockWidgetStarter = new ClockWidgetStarter(context);
        clockWidgetStarter.run();

        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(Constants.getAdRequest());
    }

    /**
     * Returns true only when the wallpaper may be read: always below Android M, otherwise only if
     * storage read access is already granted. When it is missing, the user gets either an
     * explanatory toast or a permission request, and false is returned either way; only the
     * request path leads back to onRequestPermissionsResult.
     */
    private boolean getReadWallpaperPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(context, R.string.permission_storage_explanation, Toast.LENGTH_LONG).show();
                }
                else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 12345);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 12345 is the request code passed to requestPermissions in getReadWallpaperPermission.
        if (requestCode == 12345) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperPreview();
            }
        }
    }

    /**
     * A live wallpaper is previewed by its thumbnail, which needs no permission; a static
     * wallpaper is read only with storage permission, and otherwise the image view is left
     * unchanged.
     */
    private void setWallpaperPreview() {
        WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        if (info != null) imageViewWallpaper.setImageDrawable(info.loadThumbnail(context.getPackageManager()));
        else if (getReadWallpaperPermission()){
            imageViewWallpaper.setImageDrawable(wallpaperManager.getDrawable());
            imageViewWallpaper.setAdjustViewBounds(false);
        }
    }

    /**
     * Builds a screen-sized bitmap from a drawable resource by scaling it to the screen height and
     * cropping the center slice of its width, then shows it and sets it as the system wallpaper.
     */
    public void setWallpaper(int resId) {

        final Bitmap bitmapWallpaper = Bitmap.createBitmap(
                displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvasWallpaper = new Canvas(bitmapWallpaper);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;
        Bitmap bitmapResource = BitmapFactory.decodeResource(getResources(), resId, opts);

        int bitmapResourceWidth = bitmapResource.getWidth();
        int bitmapResourceHeight = bitmapResource.getHeight();
        // Scales the resource so its height equals the screen height, keeping its aspect ratio.
        // Example: on a 1080x1920 screen, a 2000x1000 resource gives a 3840x1920 bitmap.
        int bitmapResizedHeight = displayMetrics.heightPixels;
        int bitmapResizedWidth = (int) ((float) bitmapResourceWidth / bitmapResourceHeight * bitmapResizedHeight);
        Bitmap bitmapWallpaperResized = Bitmap.createBitmap(bitmapResizedWidth, bitmapResizedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasWallpaperResized = new Canvas(bitmapWallpaperResized);
        Paint paintWallpaperResized = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintWallpaperResized.setFilterBitmap(true);

        canvasWallpaperResized.drawBitmap(
                bitmapResource,
                new Rect(0, 0, bitmapResourceWidth, bitmapResourceHeight),
                new Rect(0, 0, bitmapResizedWidth, bitmapResizedHeight),
                paintWallpaperResized
        );

        // Half the extra width, so the crop is centered: with a 3840-wide scaled bitmap on a
        // 1080-wide screen this gives (3840 - 1080) / 2 = 1380, and the source rect spans x 1380
        // to 2460.
        int overlap = (bitmapResizedWidth - bitmapWallpaper.getWidth()) / 2;

        canvasWallpaper.drawBitmap(
                bitmapWallpaperResized,
                new Rect(overlap, 0, bitmapWallpaper.getWidth() + overlap, bitmapResizedHeight),
                new Rect(0, 0, bitmapWallpaper.getWidth(), bitmapWallpaper.getHeight()),
                paintWallpaperResized
        );

        // Posts the view update and wallpaper change to the UI thread, so this method can also be
        // called from a background thread; the preview is set before setBitmap, so it still shows
        // the new image when setBitmap throws and the toast appears.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    imageViewWallpaper.setImageBitmap(bitmapWallpaper);
                    wallpaperManager.setBitmap(bitmapWallpaper);
                } catch (IOException e) {
                    Toast.makeText(context, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Draws the widget face inside a runnable posted to the view, which always runs on the UI
     * thread no matter which thread calls this.
     */
    public void updateWidgetPreview() {
        imageViewWidget.post(new Runnable() {
            @Override
            public void run() {
                imageViewWidget.setImageBitmap(widgetDraw.drawWidgetFace());
            }
        });
    }

    /**
     * Opens the picker with the given title and a swatch tinted with the stored color, or
     * defaultValue when the key is unset. Each call replaces the touch listener, so a tap always
     * writes to the prefName of the most recent call.
     */
    public void getColorFromPopupColorPicker(final String prefName, int defaultValue, int stringResId) {
        final int color = pref.getInt(prefName, defaultValue);
        popupColorPicker.setVisibility(View.VISIBLE);
        textViewColorPickerTitle.setText(resources.getString(stringResId));
        final Drawable swatch = resources.getDrawable(R.drawable.color_swatch_picker);
        swatch.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        textViewColorPickerTitle.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);
        imageViewColorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    colorPatchFingerMove = false;
                    colorPatchOldX = event.getX();
                    colorPatchOldY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    colorPatchDeltaX = Math.abs(colorPatchOldX - event.getX());
                    colorPatchDeltaY = Math.abs(colorPatchOldY - event.getY());
                    // Movement over 10 pixels on either axis marks the gesture as a drag, and its
                    // ACTION_UP then picks no color.
                    if (colorPatchDeltaX > 10 || colorPatchDeltaY > 10) {
                        colorPatchFingerMove = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    if (!colorPatchFingerMove) {
                        // Map the touch point from view coordinates into bitmap coordinates
                        float[] eventFloat = new float[] { event.getX(), event.getY() };
                        Matrix inverse = new Matrix();
                        imageViewColorPicker.getImageMatrix().invert(inverse);
                        inverse.mapPoints(eventFloat);
                        // Truncated bitmap coordinates can fall outside the bitmap when the tap
                        // lands beside the scaled image; the clamps below move them to the nearest
                        // edge pixel, so x = -5 becomes 0 and getPixel stays in range.
                        int[] colorCoordinates = { (int) eventFloat[0], (int) eventFloat[1] };
                        Bitmap bitmap = ((BitmapDrawable) imageViewColorPicker.getDrawable()).getBitmap();
                        if (colorCoordinates[0] < 0) colorCoordinates[0] = 0;
                        else if (colorCoordinates[0] > bitmap.getWidth() - 1) colorCoordinates[0] = bitmap.getWidth() - 1;
                        if (colorCoordinates[1] < 0) colorCoordinates[1] = 0;
                        else if (colorCoordinates[1] > bitmap.getHeight() - 1) colorCoordinates[1] = bitmap.getHeight() - 1;
                        int colorTemp = bitmap.getPixel(colorCoordinates[0], colorCoordinates[1]);
                        swatch.setColorFilter(colorTemp, PorterDuff.Mode.MULTIPLY);
                        textViewColorPickerTitle.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);
                        // Saves the color first so the preview redraw and the listener both read
                        // the new value, then sets "update_now" for the refresh loop.
                        pref.edit().putInt(prefName, colorTemp).apply();
                        updateWidgetPreview();
                        fragmentClockListener.onColorPicked();
                        pref.edit().putBoolean("update_now", true).apply();
                    }
                }
                // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this listener
                // after ACTION_DOWN.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 202 && resultCode == Activity.RESULT_OK) setWallpaperPreview();
    }

    /**
     * Maps the four tab positions to new fragment instances; getCount must match the number of
     * cases in getItem.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new FragmentClock();
                case 1: return new FragmentWallpaper();
                case 2: return new FragmentWallpaperLive();
                case 3: return new FragmentHelp();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("warning_closed", warningClosed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks every 5 seconds but redraws only when the minute has changed or "update_now" is true,
     * which is also the value used when it is unset; rescheduling in finally keeps the loop alive
     * if drawing throws.
     */
    Runnable runnableWidgetPreviewRefresh = new Runnable() {
        @Override
        public void run() {
            try{
                calendar.setTime(new Date());
                int minutesNow = calendar.get(Calendar.MINUTE);
                if (pref.getBoolean("update_now", true) || minutesNow != previewOldMinute) {
                    updateWidgetPreview();
                    previewOldMinute = minutesNow;
                }
            } finally {
                handlerWidgetPreviewRefresh.postDelayed(runnableWidgetPreviewRefresh, 5000);
            }
        }
    };

    /**
     * Counts placed instances of ClockWidgetProvider every 3 seconds and shows the warning while
     * there are none, unless the user has dismissed it; a missing AppWidgetManager counts as no
     * widgets.
     */
    Runnable runnableWidgetExistenceCheck = new Runnable() {
        @Override
        public void run() {
            try {
                boolean widgetExistence;
                if (appWidgetManager == null) widgetExistence = false;
                else {
                    int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));
                    if (appWidgetIds.length > 0) widgetExistence = true;
                    else widgetExistence = false;
                }
                if (!widgetExistence) {
                    if (!warningClosed) buttonNoWidgetWarning.setVisibility(View.VISIBLE);
                } else buttonNoWidgetWarning.setVisibility(View.GONE);
            } finally {
                // Reschedule even if the check throws an exception
                if (!warningClosed) handlerWidgetExistenceChecker.postDelayed(runnableWidgetExistenceCheck, 3000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending runnables stops both loops, which would otherwise keep rescheduling and
        // keep this activity referenced after it is destroyed.
        handlerWidgetPreviewRefresh.removeCallbacksAndMessages(null);
        handlerWidgetExistenceChecker.removeCallbacksAndMessages(null);
    }

    public interface FragmentClockInterface {
        void onColorPicked();
    }

    public void setFragmentClockListener(FragmentClockInterface fragmentClockListener) {
        this.fragmentClockListener = fragmentClockListener;
    }
}
