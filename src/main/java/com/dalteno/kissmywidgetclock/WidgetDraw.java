/*
 * Renders the clock widget face into a bitmap. The current hour and minute are cut from a digit
 * strip onto a template, and the digits are filled with a plain colour or a cropped texture. A
 * tinted outline, a date line and a blurred, offset drop shadow can then be added. Options come
 * from the same preferences file the settings screens write; most are stored as small indices that
 * this code maps to pixel sizes and alpha values. drawWidgetFace is the only entry point. It calls
 * the private helpers, which draw into bitmaps in place or return new ones, and it reuses the
 * Paint objects and the RenderScript blur made once in the constructor.
 */
package com.dalteno.kissmywidgetclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Extending BitmapFactory lets drawWidgetFace call the static decodeResource without a class
 * prefix.
 */
class WidgetDraw extends BitmapFactory {


    private Paint paintCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintToColor = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * inMutable makes decoded templates mutable, which makeDigits needs because it draws straight
     * onto the template through a Canvas.
     */
    private BitmapFactory.Options opt = new BitmapFactory.Options();
    private Calendar calendar;
    private Resources resources;
    private SharedPreferences pref;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur scriptIntrinsicBlur;

    WidgetDraw(Context context) {
        this.resources = context.getResources();
        renderScript = RenderScript.create(context);
        // U8_4 matches the four 8-bit channels of the ARGB_8888 bitmaps that blurBitmap receives.
        scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        this.pref = context.getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);
        calendar = Calendar.getInstance();

        opt.inMutable = true;
        // SRC_ATOP keeps the destination's alpha, so bitmapToColor recolours only the opaque parts
        // of a shape and leaves transparent pixels alone.
        paintToColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        paintText.setTextAlign(Paint.Align.CENTER);
    }


    /**
     * Returns a newly built bitmap on each call, with the digits for the time at the moment of the
     * call.
     */
    Bitmap drawWidgetFace() {
        calendar.setTime(new Date());
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        int styleNum = pref.getInt("style",0);
        int mainBackground = pref.getInt("face_fill",1);
        int mainColor = pref.getInt("face_fill_color", Color.WHITE);
        int mainTexture = pref.getInt("face_fill_texture", 4);
        int outlineColor = pref.getInt("outline_color",Color.WHITE);
        int outlineAlphaI = pref.getInt("outline_opacity",2);
        int dateColor = pref.getInt("date_color",Color.WHITE);
        int faceDateFormatI = pref.getInt("date_format", 0);
        int faceDateSizeI = pref.getInt("date_font_size", 2);
        int shadowColor = pref.getInt("shadow_color", Color.BLACK);
        int shadowAlphaI = pref.getInt("shadow_opacity",2);
        int shadowRadiusI = pref.getInt("shadow_blur",2);
        int shadowDirectionI = pref.getInt("shadow_direction",5);
        int shadowDistanceI = pref.getInt("shadow_distance",2);


        boolean faceShowOutline = pref.getBoolean("outline",true);
        boolean faceShowDate = pref.getBoolean("date_show",true);
        boolean faceShowShadow = pref.getBoolean("shadow",true);
        boolean face24hour = pref.getBoolean("clock_24_hour",false);

        //Draw digits
        Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 240 px for the digits, plus room for the date when it is shown: size index 2 gives 48 +
        // 16 = 64, for a height of 304.
        int height = faceShowDate ? (int) (32 * 1.5f) + ((faceDateSizeI) * 8) : 0;
        height += 240;
        Bitmap bm = Bitmap.createBitmap(750, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Bitmap bitmapCombined;
        int displayHours;

        // 12-hour mode maps 0 to 12 and 13..23 to 1..11, leaving 1..12 unchanged; for example,
        // 15:07 shows 3 and 07, and 00:30 shows 12 and 30.
        if(!face24hour) {
            if (hours < 1) {
                displayHours = hours + 12;
            } else if (hours > 12) {
                displayHours =  hours - 12;
            } else {
                displayHours = hours;
            }
        } else {
            displayHours = hours;
        }

        // Style 0 selects the solid digit set; every other value selects the spotlight set.
        if(styleNum == 0) {

            bitmapCombined = makeDigits(decodeResource(resources, R.drawable.digits_solid, opt), BitmapFactory.decodeResource(resources, R.drawable.template_solid, opt), displayHours, minutes);

        } else {
            bitmapCombined = makeDigits(decodeResource(resources, R.drawable.digits_spotlights, opt), BitmapFactory.decodeResource(resources, R.drawable.template_spotlights, opt), displayHours, minutes);
        }
        // face_fill 0 means a plain colour; any other value crops a texture to the digit shapes.
        if (mainBackground == 0) {
            bitmapToColor(bitmapCombined, mainColor);
        } else {
            int texture;

            switch (mainTexture) {
                case 0:
                    texture = R.drawable.texture_glitters;
                    break;
                case 1:
                    texture = R.drawable.texture_gradient;
                    break;
                case 2:
                    texture = R.drawable.texture_faces;
                    break;
                case 3:
                    texture = R.drawable.texture_flag;
                    break;
                case 4:
                    texture = R.drawable.texture_glitters;
                    break;
                case 5:
                    texture = R.drawable.texture_metal;
                    break;
                case 6:
                    texture = R.drawable.texture_skin;
                    break;
                case 7:
                    texture = R.drawable.texture_metal_chain;
                    break;
                case 8:
                    texture = R.drawable.texture_gold;
                    break;
                case 9:
                    texture = R.drawable.texture_flame;
                    break;
                case 10:
                    texture = R.drawable.texture_metal_corrugated;
                    break;
                case 11:
                    texture = R.drawable.texture_metal_perforated;
                    break;
                case 12:
                    texture = R.drawable.texture_glitters_gold;
                    break;
                case 13:
                    texture = R.drawable.texture_chrome;
                    break;
                case 14:
                    texture = R.drawable.texture_leather;
                    break;
                case 15:
                    texture = R.drawable.texture_metal_corrugated3;
                    break;
                case 16:
                    texture = R.drawable.texture_glitters_black;
                    break;
                case 17:
                    texture = R.drawable.texture_flame2;
                    break;
                case 18:
                    texture = R.drawable.texture_metal_corrugated2;
                    break;
                case 19:
                    texture = R.drawable.texture_metal_diagonal;
                    break;
                case 20:
                    texture = R.drawable.texture_bronze;
                    break;
                // Indices outside 0..20 fall back to the glitter texture rather than failing.
                default:
                    texture = R.drawable.texture_glitters;
                    break;
            }
            bitmapCombined = bitmapToTexture(bitmapCombined, BitmapFactory.decodeResource(resources, texture, opt));
        }
        // The fill layer is drawn at the origin, and the outline and date below are painted over
        // it on the same bitmap.
        canvas.drawBitmap(bitmapCombined, 0, 0, null);
        if (faceShowOutline) {
            bitmapCombined = makeDigits(BitmapFactory.decodeResource(resources, R.drawable.digits_outline, opt), BitmapFactory.decodeResource(resources, R.drawable.template_outline, opt), displayHours, minutes);
            bitmapToColor(bitmapCombined, outlineColor);
            // Opacity indices 0..4 map to alpha 51..255 in steps of 51; the default index 2 gives
            // 153.
            myPaint.setAlpha((outlineAlphaI + 1) * 51);
            canvas = new Canvas(bm);
            canvas.drawBitmap(bitmapCombined, 0, 0, myPaint);
        }
        if (faceShowDate) {
            SimpleDateFormat simpleDateFormat;
            Date now = new Date();

            Locale locale;
            // From Android N the first entry of the locale list is used; earlier versions read the
            // single configuration locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = resources.getConfiguration().getLocales().get(0);
            } else {
                locale = resources.getConfiguration().locale;
            }
            // faceDateFormatI indexes Constants._DATE_FORMAT directly, so it must stay within that
            // array's bounds.
            simpleDateFormat = new SimpleDateFormat(Constants._DATE_FORMAT[faceDateFormatI], locale);

            String newDate = simpleDateFormat.format(now);

            Rect textBounds = new Rect();
            // Text grows 8 px per size step from 32; index 2 gives 48, drawn inside the 64 px
            // reserved above.
            paintText.setTextSize(32 + ((faceDateSizeI) * 8));
            paintText.setColor(dateColor);
            paintText.getTextBounds(newDate, 0, newDate.length(), textBounds);
            // paintText is centre-aligned, so x is the middle of the bitmap; the baseline sits
            // half the text height above the bottom edge.
            canvas.drawText(newDate, bm.getWidth() >> 1, bm.getHeight() - (textBounds.height() >> 1), paintText);
        }

        if (faceShowShadow) {

            // Radius grows 6 px per step and distance 5 px per step; the defaults (alpha 2, blur
            // 2, distance 2) give alpha 153, radius 12 and distance 10.
            int shadowAlpha = (shadowAlphaI + 1) * 51;
            int shadowRadius = (shadowRadiusI) * 6;
            int shadowDistance = (shadowDistanceI) * 5;
            int shadowDirectionX = 0;
            int shadowDirectionY = 0;

            // Index 0 is up, and the index then steps through up-left, left, down-left, down,
            // down-right and right to 7, up-right; other values leave the shadow unshifted.
            switch (shadowDirectionI) {
                case 0:
                    shadowDirectionY = -shadowDistance;
                    break;
                case 1:
                    shadowDirectionY = -shadowDistance;
                    shadowDirectionX = -shadowDistance;
                    break;
                case 2:
                    shadowDirectionX = -shadowDistance;
                    break;
                case 3:
                    shadowDirectionX = -shadowDistance;
                    shadowDirectionY = shadowDistance;
                    break;
                case 4:
                    shadowDirectionY = shadowDistance;
                    break;
                case 5:
                    shadowDirectionX = shadowDistance;
                    shadowDirectionY = shadowDistance;
                    break;
                case 6:
                    shadowDirectionX = shadowDistance;
                    break;
                case 7:
                    shadowDirectionX = shadowDistance;
                    shadowDirectionY = -shadowDistance;
                    break;
                default:
                    break;
            }

            myPaint.setAlpha(shadowAlpha);
            // The shadow canvas is grown by the distance on every side so a shifted shadow is
            // never clipped; with distance 10 and direction 5 it is 770 wide, and the copy lands
            // at (20, 20).
            Bitmap shadowBitmap = Bitmap.createBitmap(bm.getWidth() + (2 * shadowDistance), bm.getHeight() + (2 * shadowDistance), Bitmap.Config.ARGB_8888);
            Canvas shadowCanvas = new Canvas(shadowBitmap);
            shadowCanvas.drawBitmap(bm, shadowDistance + shadowDirectionX, shadowDistance + shadowDirectionY, myPaint);
            // Tinting after the alpha-weighted copy gives the shadow shadowColor while keeping the
            // face's shape and the chosen opacity.
            bitmapToColor(shadowBitmap, shadowColor);

            // A zero blur index skips RenderScript, whose blur only accepts radii greater than 0
            // and up to 25.
            if (shadowRadius > 0) {
                shadowBitmap = blurBitmap(shadowBitmap, shadowRadius);
            }

            Canvas cs = new Canvas(shadowBitmap);

            // The face is redrawn unshifted on top, centred in the grown canvas, so only the
            // offset part of the shadow shows.
            cs.drawBitmap(bm, shadowDistance, shadowDistance, null);
            return shadowBitmap;
        } else {
            return bm;
        }

    }



    /**
     * The strip holds digit n in a 165x220 cell at x = 165n, and the template is drawn on and
     * returned, so the caller's template is changed. Hours land at x 10 and 175, then there is a
     * 70 px gap, and minutes land at 410 and 575, ending at 740 within the 750 px face. For hour 9
     * the first cell is 0 and the second spans x 1485..1650.
     */
    private Bitmap makeDigits(Bitmap digitsBitmap, Bitmap templateBitmap, int hr, int min) {

        int digitHours1;
        int digitHours2;
        int digitMins1;
        int digitMins2;
        int digitCellWidth = 165;
        int digitHeight = 220;
        int digitWidth = 165;
        int xOffset = 10;
        int xSpace = 10;
        int yOffset = 10;

        Canvas canvas = new Canvas(templateBitmap);
        // For the non-negative hour and minute values, floor of a division by 10 equals plain
        // integer division, e.g. 47 gives 4 and 7.
        digitHours1 = (int)Math.floor(hr / 10f);
        digitHours2 = hr % 10;
        digitMins1 = (int)Math.floor(min / 10f);
        digitMins2 = min % 10;
        canvas.drawBitmap(digitsBitmap, new Rect(digitCellWidth * digitHours1, 0, digitCellWidth * (digitHours1 + 1), digitHeight), new Rect(xOffset, yOffset, xOffset+digitWidth, yOffset+digitHeight), null);
        xOffset += digitWidth;
        canvas.drawBitmap(digitsBitmap, new Rect(digitCellWidth * digitHours2, 0, digitCellWidth * (digitHours2 + 1), digitHeight), new Rect(xOffset, yOffset, xOffset+digitWidth, yOffset+digitHeight), null);
        xOffset += digitWidth;
        xOffset += xSpace * 7;
        canvas.drawBitmap(digitsBitmap, new Rect(digitCellWidth * digitMins1, 0, digitCellWidth * (digitMins1 + 1), digitHeight), new Rect(xOffset, yOffset, xOffset+digitWidth, yOffset+digitHeight), null);
        xOffset += digitWidth;
        canvas.drawBitmap(digitsBitmap, new Rect(digitCellWidth * digitMins2, 0, digitCellWidth * (digitMins2 + 1), digitHeight), new Rect(xOffset, yOffset, xOffset+digitWidth, yOffset+digitHeight), null);
        return templateBitmap;
    }


    //Paints the given colour over the bitmap's non-transparent pixels.
    private void bitmapToColor(Bitmap bitmap, int color) {
        paintToColor.setColor(color);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paintToColor);
    }


    //Crop the texture to the shape of the source bitmap
    private Bitmap bitmapToTexture(Bitmap bitmapSource, Bitmap bitmapTexture) {
        // The texture is drawn first at its natural size; DST_IN then keeps it only where the
        // source is opaque, scaled by the source's alpha. Any area the texture does not cover
        // stays transparent.
        Bitmap bitmapDest = Bitmap.createBitmap(
                bitmapSource.getWidth(), bitmapSource.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapDest);

        paintCrop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(bitmapTexture, 0, 0, null);
        canvas.drawBitmap(bitmapSource, 0, 0, paintCrop);
        return bitmapDest;
    }


    //Blurs a copy of the bitmap with RenderScript; the radius is capped at 25
    private Bitmap blurBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null)
            return null;
        // Gives a bitmap of the same size and config to back the output allocation, which copyTo
        // fills after the blur.
        Bitmap destBitmap = Bitmap.createBitmap(bitmap);
        Allocation tempIn = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation tempOut = Allocation.createFromBitmap(renderScript, destBitmap);

        // The shadow blur index maps to 6 px per step, so index 5 would ask for 30 and is clamped
        // to 25 here.
        if (radius > 25) radius = 25;

        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.setInput(tempIn);
        scriptIntrinsicBlur.forEach(tempOut);
        tempOut.copyTo(destBitmap);
        // Both allocations are released after each blur so repeated redraws do not keep
        // RenderScript memory alive.
        tempIn.destroy();
        tempOut.destroy();
        return destBitmap;
    }





}
