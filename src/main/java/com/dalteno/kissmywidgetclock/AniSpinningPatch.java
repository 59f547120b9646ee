package com.dalteno.kissmywidgetclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * A Live Animated Wallpaper showing a patch spinning about the middle of the screen.
 */
public class AniSpinningPatch extends WallpaperService {

    @Override
    public Engine onCreateEngine(){
        return new SpinningPatchEngine();
    }

    /**
     * The actual engine that runs the spinning animation.
     */
    private class SpinningPatchEngine extends Engine{

        private Resources resources;
        private Handler handler;

        private SharedPreferences pref;
        private int keepAliveTime;
        private int remainingFrame;
        private long lastTimeSettingsUpdate;

        private final int _FPS_DELAY = 33;

        private boolean visible;

        private int baseLength;
        private int baseLengthHalf;
        private float degreesPerFrame;
        private float angle = 0;
        private BitmapFactory.Options opt = new BitmapFactory.Options();

        private Bitmap bitmapBase;
        private Bitmap bitmapPatch;
        private Canvas canvasBase;

        private Matrix matrix = new Matrix();
        private Rect rectSource = new Rect();
        private Rect rectDestination = new Rect();
        private Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);

        private SurfaceHolder holder;
        private Runnable drawAnimation = new Runnable() {
            public void run() {
                draw();
            }
        };

        private SpinningPatchEngine(){
            resources = getResources();
            handler = new Handler();
            pref = AniSpinningPatch.this.getApplicationContext().getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);
        }

        private void setConfiguration(){

            // The same resolution rule as AniFace: 1 draws on a 1280 square, anything else on a
            // 640 square from a half-size decode.
            if(pref.getInt("wallpaper_live_resolution", 0) == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            }
            else{
                opt.inSampleSize = 2;
                baseLength = 640;
            }
            baseLengthHalf = baseLength / 2;

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            bitmapPatch = BitmapFactory.decodeResource(resources, R.drawable.animated_wallpaper_spinning_patch, opt);
            canvasBase = new Canvas(bitmapBase);

            // Speed 0 to 4 turns the patch 1 to 5 degrees a frame, 30 to 150 degrees a second.
            degreesPerFrame = pref.getInt("wallpaper_live_spinningpatch_speed", 1) + 1;

            paintBase.setFilterBitmap(pref.getBoolean("wallpaper_live_smooth_edges", true));

            //4 means keep alive forever (always used for preview)
            keepAliveTime = isPreview() ? 4 : pref.getInt("wallpaper_live_keep_alive", 2);
            if(keepAliveTime != 4)
                remainingFrame = Constants.KEEP_ALIVE_COUNTDOWN[keepAliveTime];

            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw(){

            if(!visible)
                return;

            long timeDrawingStart = SystemClock.elapsedRealtime();

            if(Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate){
                setConfiguration();
            }

            Canvas canvas = holder.lockCanvas();

            if(canvas != null){

                angle = (angle + degreesPerFrame) % 360;
                matrix.reset();
                matrix.postRotate(angle, baseLengthHalf, baseLengthHalf);
                canvasBase.drawColor(Color.BLACK);
                canvasBase.drawBitmap(bitmapPatch, matrix, paintBase);

                // Fills the surface with the centre of the square base, cropping the longer side
                // of the surface's aspect instead of stretching.
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                int srcWidth = width < height ? (int) ((width / (float)height) * baseLength) : baseLength;
                int srcHeight = width < height ? baseLength : (int) ((height / (float)width) * baseLength);
                rectSource.set((baseLength - srcWidth) / 2, (baseLength - srcHeight) / 2,
                        (baseLength + srcWidth) / 2, (baseLength + srcHeight) / 2);
                rectDestination.set(0, 0, width, height);
                canvas.drawBitmap(bitmapBase, rectSource, rectDestination, paintBase);

                try{
                    holder.unlockCanvasAndPost(canvas);
                }
                //some rare cases surface not ready to receive call to unlockCanvasAndPost
                catch (Exception e){}

                // Aim for one frame every 33 ms; a slower frame posts the next with no delay.
                long timeForFPS = Math.max(0, _FPS_DELAY - (SystemClock.elapsedRealtime() - timeDrawingStart));

                handler.removeCallbacks(drawAnimation);
                // With a keep-alive countdown, the loop stops when it runs out, until a touch.
                if(keepAliveTime == 4 || --remainingFrame > 0)
                    handler.postDelayed(drawAnimation, timeForFPS);
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {

            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);

            holder = surfaceHolder;
            setConfiguration();
        }

        @Override
        public void onDestroy() {

            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {

            super.onVisibilityChanged(visible);
            this.visible = visible;
            if(visible)
                handler.post(drawAnimation);
            else
                handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder){

            super.onSurfaceDestroyed(surfaceHolder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event){

            // Touch refills the frame countdown and restarts a loop that has stopped.
            if(keepAliveTime != 4){

                if(remainingFrame <= 0)
                    handler.post(drawAnimation);
                remainingFrame = Constants.KEEP_ALIVE_COUNTDOWN[keepAliveTime];
            }

            super.onTouchEvent(event);
        }
    }

}
