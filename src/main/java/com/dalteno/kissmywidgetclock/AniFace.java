/*
 * Runs a live wallpaper that draws an animated face: each engine composites background, tongue,
 * eye whites, pupils and upper face into an offscreen square bitmap, then crops that square to the
 * screen's aspect ratio. Drawing is a self-rescheduling Handler loop of about 33 ms per frame,
 * limited by a keep-alive frame countdown that a touch refills, or unlimited in preview.
 * Accelerometer readings are mapped to a learned min/max range, which sets where the pupils drift.
 * A second loop, every 200 ms, shrinks that range after long stillness. Settings are reloaded
 * whenever the shared settings-changed timestamp differs from the one last loaded.
 */
package com.dalteno.kissmywidgetclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * A Live Animated Wallpaper showing a face whose eyes follow the accelerometer
 * and which sticks out its tongue from time to time.
 */
public class AniFace extends WallpaperService {

    /**
     * Each call builds a separate engine with its own bitmaps, sensor registration and handlers,
     * so a preview and the installed wallpaper do not share animation state.
     */
    @Override
    public Engine onCreateEngine(){
        return new FaceEngine();
    }

    /**
     * The actual engine that runs the face animation.
     */
    private class FaceEngine extends Engine implements SensorEventListener{

        private Resources resources;
        private Handler handler;

        private SharedPreferences pref;
        /**
         * Index into Constants.KEEP_ALIVE_COUNTDOWN; the value 4 is never used as an index and
         * means the draw loop never counts down.
         */
        private int keepAliveTime;
        /**
         * Set in onSensorChanged only when a still stretch begins, so the idle check measures the
         * whole stretch rather than the time since the last event.
         */
        private long timeIdleStart = 0;
        private long timeIdleElapsed;
        /**
         * Compared with the shared timestamp on every frame so settings are reloaded only after
         * they change.
         */
        private long lastTimeSettingsUpdate;
        private SensorManager sensorManager;
        private Sensor sensor;
        private Handler handlerSensorIdleChecker;
        
        /**
         * Positions and lengths are in full-resolution (1280-pixel) base coordinates;
         * setConfiguration multiplies them by globalScale.
         */
        private final int _FACEUPPER_X_ORIGINAL = 350;
        private final int _FACEUPPER_Y_ORIGINAL = 290;
        private final int _EYES_BLACK_X_ORIGINAL = 490;
        private final int _EYES_BLACK_Y_ORIGINAL = 610;
        private final int _EYES_WHITE_X_ORIGINAL = 430;
        private final int _EYES_WHITE_Y_ORIGINAL = 600;
        private final int _TONGUE_INIT_Y = 640;
        private final int _TONGUE_FINAL_Y = 840;
        /**
         * The tongue cycles hidden, expand, peak, shrink and back to hidden, one step per
         * completed stage.
         */
        private final int _TONGUE_STAGE_HIDDEN = 0;
        private final int _TONGUE_STAGE_EXPAND = 1;
        private final int _TONGUE_STAGE_PEAK = 2;
        private final int _TONGUE_STAGE_SHRINK = 3;
        private final int _EYE_SHIFT_X_MAX = 50;
        /**
         * Canvas Y grows downward, so pupils may move 20 base pixels down but only 10 up.
         */
        private final int _EYE_SHIFT_Y_MAX = 20;
        private final int _EYE_SHIFT_Y_MIN = -10;
        private final int _EYE_MOVEMENT_RANDOM_BOUND = 10;
        private final int _ONE_SECOND = 1000;
        /**
         * Target frame interval in milliseconds; the time spent drawing is subtracted from it
         * before the next frame is posted.
         */
        private final int _FPS_DELAY = 33;
        private final float _TONGUE_SCALE_Y_INIT = 0.5f;
        private final float _TONGUE_SCALE_Y_FINAL = 1f;
        private final float _TONGUE_SCALE_Y_DIFFERENCE = 0.5f;
        /**
         * The learned sensor range is never narrower than plus or minus this value, which bounds
         * how far a small tilt can move the eyes.
         */
        private final float _SENSOR_MIN_VALUE = 3f;
        private final float _SENSOR_SENSITIVITY_REDUCER = 0.99f;
        /**
         * A per-event change on both axes at or below this counts as the device being still.
         */
        private final float _SENSOR_IDLE_THRESHOLD_VALUE = 0.3333f;
        private final int _IDLE_MAX_DURATION = 10; //in seconds

        /**
         * Updated by draw from the canvas shape and read by onSensorChanged to choose which
         * accelerometer axes drive the eyes.
         */
        private boolean isPortrait = true;

        /**
         * True only between startSensorListening and stopSensorListening; the idle check does
         * nothing while false.
         */
        private boolean sensorIsAlive = true;
        private boolean sensorOnIdle = false;

        private boolean eyeInverse = false;
        private boolean visible;

        private int resolution;
        private int baseLength;
        private int baseLengthHalf;
        private float globalScale;
        private int tongueWidth;
        private int tongueWidthHalf;
        /**
         * Base number of frames a pupil move takes; the stored setting 2 gives (5 - 2) * 4 = 12,
         * so moves last 12 to 23 frames.
         */
        private int eyeResponse;
        /**
         * A hidden tongue starts with a 1-in-N chance per frame; setting 0 gives N = 162 and
         * setting 1 gives N = 122.
         */
        private int tongueActionProbability;
        private Random random = new Random();
        /**
         * Shared decode options: inMutable is set once, and inSampleSize is set per resolution in
         * setConfiguration.
         */
        private BitmapFactory.Options opt = new BitmapFactory.Options();

        private Bitmap bitmapBase;
        private Bitmap bitmapEyesBlack;
        private Bitmap bitmapEyesWhite;
        private Bitmap bitmapTongue;
        private Bitmap bitmapFaceUpper;
        private Bitmap bitmapBackground;

        /**
         * Draws into bitmapBase, which is then scaled onto the screen canvas.
         */
        private Canvas canvasBase;

        private int tongueStage = _TONGUE_STAGE_HIDDEN;
        private int tongueInitY;
        private int tongueFinalY;
        private int tongueY;
        private int tongueYDifference;
        private int tongueStageCounter = 0;
        /**
         * Number of frames the current tongue stage lasts, chosen randomly when the stage starts.
         */
        private int tongueStageCounterMax;

        private int faceUpperX;
        private int faceUpperY;
        private int eyesBlackX;
        private int eyesBlackY;
        private int eyesWhiteX;
        private int eyesWhiteY;
        /**
         * Current pupil offset from the eyes' resting position, in scaled base pixels.
         */
        private float eyeX;
        private float eyeY;
        private int eyeDelayCounter = 0;
        private int eyeDelayMax = 0;
        /**
         * Start point and total displacement of the current pupil move, which draw eases over
         * eyeDelayMax frames.
         */
        private float oldEyeX = 0;
        private float oldEyeY = 0;
        private float eyeDistanceX = 0;
        private float eyeDistanceY = 0;
        private float tongueScaleY = _TONGUE_SCALE_Y_INIT;

        private float sensorShiftX = 0, sensorShiftY = 0;
        private float oldSensorShiftX = 0, oldSensorShiftY = 0;
        /**
         * Learned sensor extremes: they start at plus or minus 3, widen to any larger reading, and
         * shrink back toward plus or minus 3 during long stillness.
         */
        private float sensorShiftXMax = _SENSOR_MIN_VALUE, sensorShiftXMin = -_SENSOR_MIN_VALUE;
        private float sensorShiftYMax = _SENSOR_MIN_VALUE, sensorShiftYMin = -_SENSOR_MIN_VALUE;
        private float eyeShiftXMax, eyeShiftXMin;
        private float eyeShiftYMax, eyeShiftYMin;
        private Matrix matrix = new Matrix();
        private Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);

        private SurfaceHolder holder;
        /**
         * Each draw reposts this same runnable, which keeps the animation going.
         */
        private Runnable drawAnimation = new Runnable() {
            public void run() {
                draw();
            }
        };

        private FaceEngine(){
            resources = getResources();
            handler = new Handler();
            opt.inMutable = true;
            // The preferences file is read on every setConfiguration call, so changed settings
            // take effect at the next reload.
            pref = AniFace.this.getApplicationContext().getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);

            sensorManager = (SensorManager)AniFace.this.getSystemService(Context.SENSOR_SERVICE);
            // Without a sensor manager no accelerometer is looked up and sensor stays null.
            if(sensorManager != null){
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            handlerSensorIdleChecker = new Handler();
            // Starts the idle check loop, which reposts itself every 200 ms until onDestroy.
            runnableSensorIdleCheck.run();
        }

        /**
         * Called from onCreate and again from draw whenever the settings timestamp changes; it
         * rebuilds every scaled position and allocates new bitmaps each time.
         */
        private void setConfiguration(){

            resolution = pref.getInt("wallpaper_live_resolution", 0);
            // Resolution 1 keeps full-size 1280 bitmaps; any other value decodes at half size with
            // inSampleSize 2, matching globalScale 0.5, so faceUpperX becomes 350 * 0.5 = 175.
            if(resolution == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
                globalScale = 1;
            }
            else{
                opt.inSampleSize = 2;
                baseLength = 640;
                globalScale = 0.5f;
            }
            baseLengthHalf = baseLength / 2;

            faceUpperX = (int)(_FACEUPPER_X_ORIGINAL * globalScale);
            faceUpperY = (int)(_FACEUPPER_Y_ORIGINAL * globalScale);
            eyesBlackX = (int)(_EYES_BLACK_X_ORIGINAL * globalScale);
            eyesBlackY = (int)(_EYES_BLACK_Y_ORIGINAL * globalScale);
            eyesWhiteX = (int)(_EYES_WHITE_X_ORIGINAL * globalScale);
            eyesWhiteY = (int)(_EYES_WHITE_Y_ORIGINAL * globalScale);
            tongueInitY = (int)(_TONGUE_INIT_Y * globalScale);
            tongueFinalY = (int)(_TONGUE_FINAL_Y * globalScale);
            // At half resolution this is 420 - 320 = 100 pixels of tongue travel.
            tongueYDifference = tongueFinalY - tongueInitY;
            tongueY = tongueInitY;
            eyeShiftXMax = (int)(_EYE_SHIFT_X_MAX * globalScale);
            eyeShiftXMin = -eyeShiftXMax;
            eyeShiftYMax = (int)(_EYE_SHIFT_Y_MAX * globalScale);
            // Truncation toward zero turns -10 * 0.5 into -5.
            eyeShiftYMin = (int)(_EYE_SHIFT_Y_MIN * globalScale);

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            bitmapEyesBlack = BitmapFactory.decodeResource(resources, R.drawable.animated_wallpaper_face_eyes_black, opt);
            bitmapEyesWhite = BitmapFactory.decodeResource(resources, R.drawable.animated_wallpaper_face_eyes_white, opt);
            bitmapTongue = BitmapFactory.decodeResource(resources, R.drawable.animated_wallpaper_face_tongue, opt);
            bitmapFaceUpper = BitmapFactory.decodeResource(resources, R.drawable.animated_wallpaper_face_upperface, opt);
            bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.animated_wallpaper_face_background, opt);

            canvasBase = new Canvas(bitmapBase);
            // The tongue width comes from the decoded bitmap so horizontal centering matches the
            // chosen sample size.
            tongueWidth = bitmapTongue.getWidth();
            tongueWidthHalf = tongueWidth / 2;

            eyeResponse = (5 - pref.getInt("wallpaper_live_face_eyeresponse", 2)) * 4;
            eyeInverse = pref.getBoolean("wallpaper_live_face_invertresponse", true);
            tongueActionProbability = 162 - (pref.getInt("wallpaper_live_face_tongueaction", 0) * 40);

            boolean wallpaperSmoothEdge = pref.getBoolean("wallpaper_live_smooth_edges", true);
            paintBase.setFilterBitmap(wallpaperSmoothEdge);

            //4 means keep alive forever (always used for preview)
            keepAliveTime = isPreview() ? 4 : pref.getInt("wallpaper_live_keep_alive", 2);
            // A non-preview reload restarts the frame countdown from the configured length.
            if(keepAliveTime != 4)
                remainingFrame = Constants.KEEP_ALIVE_COUNTDOWN[keepAliveTime];

            // Storing the timestamp here stops draw from reloading again until the value changes.
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Returning while not visible skips the repost, so the loop stays stopped until
         * onVisibilityChanged posts it again.
         */
        private void draw(){

            if(!visible)
                return;

            long timeDrawingStart = SystemClock.elapsedRealtime();
            long timeDrawingEnd;
            long timeElapsedDrawing;
            long timeForFPS;
            int width, height;
            int srcSize, srcDelta;

            if(Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate){
                setConfiguration();
            }

            // When lockCanvas returns null nothing is drawn and no next frame is posted, so the
            // loop stops until something posts drawAnimation again.
            Canvas canvas = holder.lockCanvas();

            if(canvas != null){

                canvas.save();
                // The background goes down first so each later layer paints over the previous
                // frame's content.
                canvasBase.drawBitmap(bitmapBackground, 0, 0, null);

                //Draw tongue
                //init
                if(tongueStage == _TONGUE_STAGE_HIDDEN){

                    //tongue will be activated by chance
                    if(random.nextInt(tongueActionProbability) == 0){
                        tongueStageCounter = 0;
                        tongueY = tongueInitY;
                        tongueScaleY = _TONGUE_SCALE_Y_INIT;
                        // Expansion lasts 5, 10, 15, 20 or 25 frames.
                        tongueStageCounterMax = (random.nextInt(5) + 1) * 5;
                        tongueStage = _TONGUE_STAGE_EXPAND;
                    }
                }
                //expanding
                else if(tongueStage == _TONGUE_STAGE_EXPAND){

                    // Progress is counter / max eased by easeInOut; at 5 of 10 frames
                    // easeInOut(0.5) = 0.5, giving scale 0.75 and the tongue halfway to its final
                    // Y.
                    tongueScaleY = _TONGUE_SCALE_Y_INIT + (easeInOut((float)tongueStageCounter / tongueStageCounterMax) * _TONGUE_SCALE_Y_DIFFERENCE);
                    tongueY = tongueInitY + (int)(easeInOut((float)tongueStageCounter / tongueStageCounterMax) * tongueYDifference);

                    //expand done
                    if(tongueStageCounter >= tongueStageCounterMax){

                        tongueStageCounter = 0;
                        // The peak lasts 0 to 45 frames; with 0 the tongue starts shrinking on the
                        // next frame because the counter is already incremented to 1.
                        tongueStageCounterMax = random.nextInt(10) * 5;
                        tongueStage = _TONGUE_STAGE_PEAK;
                    }
                }
                //full expanded
                else if(tongueStage == _TONGUE_STAGE_PEAK){

                    // tongueY is not touched here and keeps the final value reached at the end of
                    // expansion.
                    tongueScaleY = _TONGUE_SCALE_Y_FINAL;

                    //tongue shrink
                    if(tongueStageCounter >= tongueStageCounterMax){

                        tongueStageCounter = 0;
                        tongueStageCounterMax = (random.nextInt(5) + 1) * 5;
                        tongueStage = _TONGUE_STAGE_SHRINK;
                    }
                }
                //shrinking
                else if(tongueStage == _TONGUE_STAGE_SHRINK){

                    // Mirrors the expansion from the final values back toward the initial ones,
                    // with a new random length of 5 to 25 frames.
                    tongueScaleY = _TONGUE_SCALE_Y_FINAL - (easeInOut((float)tongueStageCounter / tongueStageCounterMax) * _TONGUE_SCALE_Y_DIFFERENCE);
                    tongueY = tongueFinalY - (int)(easeInOut((float)tongueStageCounter / tongueStageCounterMax) * tongueYDifference);

                    //shrink done
                    if(tongueStageCounter >= tongueStageCounterMax){

                        // tongueY was already brought back to tongueInitY by the last shrink
                        // frame, where progress is 1.
                        tongueStage = _TONGUE_STAGE_HIDDEN;
                        tongueScaleY = _TONGUE_SCALE_Y_INIT;
                    }
                }

                // The tongue's center is moved onto the origin, then only Y is scaled, so its top
                // edge stays put, then it is placed at the base's horizontal center at tongueY;
                // the tongue therefore grows downward from its top.
                matrix.reset();
                matrix.postTranslate(-tongueWidthHalf, 0); //dont touch Y, obviously
                matrix.postScale(1, tongueScaleY);
                matrix.postTranslate(baseLengthHalf, tongueY);
                canvasBase.drawBitmap(bitmapTongue, matrix, paintBase);
                // The counter advances after the stage logic on every frame, so each stage sees
                // values 0 through max.
                tongueStageCounter += 1;

                //Eye white
                canvasBase.drawBitmap(bitmapEyesWhite, eyesWhiteX, eyesWhiteY, null);

                //Calculate next eye position
                if(eyeDelayCounter >= eyeDelayMax){

                    //reset eye position
                    oldEyeX = eyeX;
                    oldEyeY = eyeY;
                    // Out of 10 outcomes, 1 centers the eyes, 1 picks a random spot and the other
                    // 8 follow the sensor.
                    int randResult = random.nextInt(_EYE_MOVEMENT_RANDOM_BOUND);
                    float eyeXNew, eyeYNew;
                    //centered
                    if(randResult == 0){
                        eyeXNew = 0;
                        eyeYNew = 0;
                    }
                    //random
                    else if(randResult == 1){
                        eyeXNew = (random.nextFloat() * (eyeShiftXMax * 2)) - eyeShiftXMax;
                        // X is uniform across the full horizontal range; Y goes up or down with
                        // equal chance, each scaled to its own bound.
                        eyeYNew = random.nextBoolean() ? (random.nextFloat() * eyeShiftYMin) : (random.nextFloat() * eyeShiftYMax);
                    }
                    //follow sensor
                    else{
                        eyeXNew = getEyeX();
                        eyeYNew = getEyeY();
                    }
                    eyeDistanceX = eyeXNew - oldEyeX;
                    eyeDistanceY = eyeYNew - oldEyeY;
                    eyeDelayCounter = 0;
                    // With eyeResponse 12 the next move lasts 12 to 23 frames.
                    eyeDelayMax = random.nextInt(eyeResponse) + eyeResponse;
                }
                else{

                    eyeDelayCounter += 1;
                }

                // The eased fraction of the distance is truncated to whole pixels before being
                // added to the start; for a 20-pixel move at 6 of 12 frames, easeOutCubic(0.5) =
                // 0.875 gives 17.
                eyeX = (int) (easeOutCubic((float) eyeDelayCounter / eyeDelayMax) * eyeDistanceX) + oldEyeX;
                eyeY = (int) (easeOutCubic((float) eyeDelayCounter / eyeDelayMax) * eyeDistanceY) + oldEyeY;

                //Eye black
                canvasBase.drawBitmap(bitmapEyesBlack, eyesBlackX + eyeX, eyesBlackY + eyeY, null);

                //Face upper
                canvasBase.drawBitmap(bitmapFaceUpper, faceUpperX, faceUpperY, null);

                width = canvas.getWidth();
                height = canvas.getHeight();
                // Recorded here for onSensorChanged, which runs between frames.
                isPortrait = width < height;

                //position and scale the face smartly in the center without distorting the image. there will be some cropping
                //in portrait mode
                if(width < height){
                    // The full base height is kept and a centered column strip matching the
                    // screen's ratio is cut out; for 1080x1920 with base 640, srcSize = 360 and
                    // srcDelta = 140, so columns 140 to 500 fill the screen.
                    srcSize = (int) ((width / (float)height) * baseLength);
                    srcDelta = (baseLength - srcSize) / 2;
                    canvas.drawBitmap(bitmapBase, new Rect(srcDelta, 0, srcDelta + srcSize, baseLength),
                            new Rect(0, 0, width, height), paintBase);
                }
                //in landscape mode
                else{
                    // Landscape keeps the full width and cuts a centered row strip instead,
                    // cropping top and bottom.
                    srcSize = (int) ((height / (float)width) * baseLength);
                    srcDelta = (baseLength - srcSize) / 2;
                    canvas.drawBitmap(bitmapBase, new Rect(0, srcDelta, baseLength, srcDelta + srcSize),
                            new Rect(0, 0, width, height), paintBase);
                }

                canvas.restore();

                // A failed post is ignored and the timing and rescheduling below still run.
                try{
                    holder.unlockCanvasAndPost(canvas);
                }
                //some rare cases surface not ready to receive call to unlockCanvasAndPost
                catch (Exception e){}

                timeDrawingEnd = SystemClock.elapsedRealtime();
                timeElapsedDrawing = timeDrawingEnd - timeDrawingStart;

                // A negative elapsed time is treated as no time left to wait.
                if(timeElapsedDrawing < 0){
                    timeForFPS = 0;
                }
                else{
                    // Drawing that took 10 ms leaves a 23 ms wait; drawing slower than 33 ms posts
                    // the next frame at once.
                    timeForFPS = _FPS_DELAY - timeElapsedDrawing;
                    if(timeForFPS < 0)
                        timeForFPS = 0;
                }

                // Clearing any pending copy, such as one posted by a touch, keeps a single
                // scheduled frame.
                handler.removeCallbacks(drawAnimation);

                //keepalive stuff
                if(keepAliveTime != 4){

                    // When the countdown reaches zero the loop is not rescheduled; a touch refills
                    // it and posts a frame.
                    remainingFrame -= 1;
                    if(remainingFrame > 0)
                        handler.postDelayed(drawAnimation, timeForFPS);
                }
                else{
                    //paint for preview
                    handler.postDelayed(drawAnimation, timeForFPS);
                }
            }
        }

        /**
         * A change in sensor accuracy drops the learned range back to plus or minus 3.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

            resetSensorSensitivity();
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent){

            // Portrait drives the eyes from values[0] and values[2]; landscape uses values[1] and
            // the negated values[0] so tilting matches the rotated screen.
            if(isPortrait){
                sensorShiftX = sensorEvent.values[0];
                sensorShiftY = sensorEvent.values[2];
            }
            else{
                sensorShiftX = sensorEvent.values[1];
                sensorShiftY = -sensorEvent.values[0];
            }

            // The stored setting defaults to true, which flips both directions.
            if(eyeInverse){
                sensorShiftX = -sensorShiftX;
                sensorShiftY = -sensorShiftY;
            }

            //keep min max
            if(sensorShiftX < sensorShiftXMin)
                sensorShiftXMin = sensorShiftX;
            // The range only widens here; narrowing happens solely through reduceSensorSensitivity
            // and resetSensorSensitivity.
            if(sensorShiftX > sensorShiftXMax)
                sensorShiftXMax= sensorShiftX;
            if(sensorShiftY < sensorShiftYMin)
                sensorShiftYMin = sensorShiftY;
            if(sensorShiftY > sensorShiftYMax)
                sensorShiftYMax= sensorShiftY;

            //calculate the idle
            if(sensorIsAlive){

                //if this phone too sensitive?
                if(Math.abs(oldSensorShiftX - sensorShiftX) <= _SENSOR_IDLE_THRESHOLD_VALUE
                        && Math.abs(oldSensorShiftY - sensorShiftY) <= _SENSOR_IDLE_THRESHOLD_VALUE){

                    // Only the transition into stillness records a start time, so continued still
                    // readings do not restart the idle clock.
                    if(!sensorOnIdle){

                        timeIdleStart = SystemClock.elapsedRealtime();
                        sensorOnIdle = true;
                    }
                }
                else
                    sensorOnIdle = false;
            }
            else{

                // While the listener is stopped the idle flag is forced on; the idle check ignores
                // it because sensorIsAlive is false.
                sensorOnIdle = true;
            }

            // Kept for the next event's stillness comparison.
            oldSensorShiftX = sensorShiftX;
            oldSensorShiftY = sensorShiftY;
        }

        private void stopSensorListening(){

            // Clearing sensorIsAlive also halts range shrinking in the idle check.
            sensorManager.unregisterListener(this);
            sensorIsAlive = false;
        }

        private void startSensorListening(){

            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorIsAlive = true;
        }

        private void resetSensorSensitivity(){

            sensorShiftXMax = _SENSOR_MIN_VALUE;
            sensorShiftXMin = -_SENSOR_MIN_VALUE;
            sensorShiftYMax = _SENSOR_MIN_VALUE;
            sensorShiftYMin = -_SENSOR_MIN_VALUE;
        }

        /**
         * Each call moves every extreme 1% toward zero but not inside plus or minus 3; from 10 it
         * takes about 120 calls, roughly 24 seconds at the 200 ms check rate, to reach 3.
         */
        private void reduceSensorSensitivity(){

            sensorShiftXMax *= _SENSOR_SENSITIVITY_REDUCER;
            if(sensorShiftXMax < _SENSOR_MIN_VALUE)
                sensorShiftXMax = _SENSOR_MIN_VALUE;
            sensorShiftXMin  *= _SENSOR_SENSITIVITY_REDUCER;
            if(sensorShiftXMin > -_SENSOR_MIN_VALUE)
                sensorShiftXMin = -_SENSOR_MIN_VALUE;
            sensorShiftYMax *= _SENSOR_SENSITIVITY_REDUCER;
            if(sensorShiftYMax < _SENSOR_MIN_VALUE)
                sensorShiftYMax = _SENSOR_MIN_VALUE;
            sensorShiftYMin  *= _SENSOR_SENSITIVITY_REDUCER;
            if(sensorShiftYMin > -_SENSOR_MIN_VALUE)
                sensorShiftYMin = -_SENSOR_MIN_VALUE;
        }

        /**
         * Positive and negative readings are normalized by their own learned extremes, so an
         * uneven range still maps each side onto the eye bounds; with max 6 and a reading of 3 at
         * half resolution the result is 0.5 * 25 = 12.5.
         */
        private float getEyeX(){

            if(sensorShiftX > 0){

                return (sensorShiftX / sensorShiftXMax) * eyeShiftXMax;
            }
            else if(sensorShiftX < 0){

                return (sensorShiftX / sensorShiftXMin) * eyeShiftXMin;
            }else{

                return 0;
            }
        }

        /**
         * Same mapping as getEyeX, but the bounds differ, so a negative reading moves the pupils
         * up at most half as far as a positive one moves them down.
         */
        private float getEyeY(){

            if(sensorShiftY > 0){

                return (sensorShiftY / sensorShiftYMax) * eyeShiftYMax;
            }
            else if(sensorShiftY < 0){

                return (sensorShiftY / sensorShiftYMin) * eyeShiftYMin;
            }else{

                return 0;
            }
        }

        /**
         * Called when an engine is created. Loads the configuration and bitmaps.
         */
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {

            super.onCreate(surfaceHolder);
            // Touches are delivered only when asked for; a touch refills the keep-alive countdown.
            setTouchEventsEnabled(true);

            // The holder must be stored before any draw, since draw locks its canvas.
            holder = surfaceHolder;
            setConfiguration();
        }

        /**
         * Called when the engine is destroyed. Stops the sensor, the drawing loop and the idle check.
         */
        @Override
        public void onDestroy() {

            super.onDestroy();
            stopSensorListening();
            handler.removeCallbacks(drawAnimation);
            // The idle check is removed only here, so it keeps running while the wallpaper is
            // hidden.
            handlerSensorIdleChecker.removeCallbacks(runnableSensorIdleCheck);
        }

        /**
         * The visible flag gates draw. If the keep-alive countdown has already run out, the posted
         * frame draws once and does not reschedule itself.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {

            super.onVisibilityChanged(visible);
            this.visible = visible;
            if(visible){

                // The sensor is registered only while the wallpaper is visible, which stops
                // accelerometer events while it is hidden.
                handler.post(drawAnimation);
                startSensorListening();
            }
            else{

                handler.removeCallbacks(drawAnimation);
                stopSensorListening();
            }
        }

        /**
         * This is called immediately before a surface is being destroyed. Stops the sensor and the drawing loop.
         */
        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder){

            // The visible flag is left as is, so a later visibility change still restarts drawing.
            super.onSurfaceDestroyed(surfaceHolder);
            stopSensorListening();
            handler.removeCallbacks(drawAnimation);
        }

        /**
         * All the keep alive stuff
         */
        private int remainingFrame;
        /**
         * remainingFrame counts the frames left before the loop stops; a touch when it is zero or
         * below refills it and restarts the loop, while a touch during running frames only refills
         * it.
         */
        @Override
        public void onTouchEvent(MotionEvent event){

            if(keepAliveTime != 4){

                if(remainingFrame <= 0){

                    remainingFrame = Constants.KEEP_ALIVE_COUNTDOWN[keepAliveTime];
                    handler.post(drawAnimation);
                }
                else
                    remainingFrame = Constants.KEEP_ALIVE_COUNTDOWN[keepAliveTime];
            }

            super.onTouchEvent(event);
        }

        /**
         * The finally block reposts the check every 200 ms even if an exception escapes.
         */
        Runnable runnableSensorIdleCheck = new Runnable() {
            @Override
            public void run() {

                //when the sensor has been idle for too long, slowly shrink the learned min/max range
                try{

                    if(sensorIsAlive){

                        if(sensorOnIdle){

                            timeIdleElapsed = SystemClock.elapsedRealtime() - timeIdleStart;
                            // Shrinking starts only after more than 1000 * 10 = 10000 ms of
                            // continuous stillness and then runs on every later tick.
                            if (timeIdleElapsed > _ONE_SECOND * _IDLE_MAX_DURATION)
                                reduceSensorSensitivity();
                        }
                    }
                }
                finally {

                    handlerSensorIdleChecker.postDelayed(runnableSensorIdleCheck, _ONE_SECOND / 5);
                }
            }
        };

        //easing functions, the input is expected to be in the range 0 to 1
        private double easeOutCubic(float t){

            // Computes 1 - (1 - t)^3, fast at first and slow near the end; t = 0.5 gives 0.875.
            return 1 - easeInCubic(1 - t);
        }

        private double easeInCubic(float t){

            return Math.pow(t, 3);
        }

        /**
         * Equal to t² / (t² + (1 - t)²), so the denominator stays at or above 0.5; it maps 0 to 0,
         * 0.5 to 0.5 and 1 to 1, and t = 0.25 gives 0.1.
         */
        private float easeInOut(float t){

            return (t * t) / (((t * t) - t) * 2 + 1);
        }
    }

}
