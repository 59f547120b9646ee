/*
 * Provides the settings screen for a clock widget. Each control writes one key into a private
 * SharedPreferences file and then calls updateAllWidgets, which asks the host activity to redraw
 * its preview and raises an update_now flag in the same file. updateUI works in the opposite
 * direction: it reads every key, with its default, back into the controls. It runs from
 * onViewCreated and after each preset tap, and does nothing until onCreateView has bound the views
 * and set inflatedUI. Color rows pass a key to the host activity's color picker, which reports
 * back through onColorPicked so the swatches can be repainted. A native ad is loaded with each
 * view and reloaded on a Handler timer until onDestroyView cancels the timer and destroys the ad.
 */
package com.dalteno.kissmywidgetclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.Random;

/**
 * The activity calls back into this fragment through ActivityMain.FragmentClockInterface;
 * onColorPicked is the callback used here after a color has been picked.
 */
public class FragmentClock extends Fragment implements ActivityMain.FragmentClockInterface {

    /**
     * Set in onAttach and used for the preferences, the toast and the ad loader, so it is null
     * before the fragment is attached.
     */
    Context context;
    /**
     * Opened in onAttach. updateUI returns early while it is still null, and every listener below
     * assumes it is already set.
     */
    SharedPreferences pref;

    /**
     * Assigned in onCreateView by casting getActivity(). A host of another type would throw
     * ClassCastException there, so the null checks only cover a missing host.
     */
    ActivityMain activityMain;

    ImageView imageViewPreset01;
    ImageView imageViewPreset02;
    ImageView imageViewPreset03;
    ImageView imageViewPreset04;
    ImageView imageViewPresetRandom;

    RadioButton radioButtonStyleSolid;
    RadioButton radioButtonStyleSpotlight;
    LinearLayout containerFaceFillTexture;
    RadioButton radioButtonFaceFillColor;
    RadioButton radioButtonFaceFillTexture;
    ImageView imageViewFaceFillTexture01;
    ImageView imageViewFaceFillTexture02;
    ImageView imageViewFaceFillTexture03;
    ImageView imageViewFaceFillTexture04;
    ImageView imageViewFaceFillTexture05;
    ImageView imageViewFaceFillTexture06;
    ImageView imageViewFaceFillTexture07;
    ImageView imageViewFaceFillTexture08;
    ImageView imageViewFaceFillTexture09;
    ImageView imageViewFaceFillTexture10;
    ImageView imageViewFaceFillTexture11;
    ImageView imageViewFaceFillTexture12;
    ImageView imageViewFaceFillTexture13;
    ImageView imageViewFaceFillTexture14;
    ImageView imageViewFaceFillTexture15;
    ImageView imageViewFaceFillTexture16;
    ImageView imageViewFaceFillTexture17;
    ImageView imageViewFaceFillTexture18;
    ImageView imageViewFaceFillTexture19;
    ImageView imageViewFaceFillTexture20;
    TextView textViewFaceFillColor;
    Switch switchOutline;
    LinearLayout containerOutline;
    TextView textViewOutlineColor;
    SeekBar seekBarOutlineOpacity;
    Switch switchDate;
    LinearLayout containerDate;
    TextView textViewDateColor;
    SeekBar seekBarDateFormat;
    SeekBar seekBarDateFontSize;
    Switch switchShadow;
    LinearLayout containerShadow;
    TextView textViewShadowColor;
    SeekBar seekBarShadowBlurRadius;
    SeekBar seekBarShadowOpacity;
    SeekBar seekBarShadowDirection;
    SeekBar seekBarShadowDistance;
    Switch switchClock24Hour;
    RadioButton radioButtonTapNone;
    RadioButton radioButtonTapApp;
    RadioButton radioButtonTapAlarm;

    /**
     * These are millisecond values for Handler delays: ONE_MINUTE is 60000, THREE_MINUTES is
     * 180000 and FIFTEEN_MINUTES is 900000.
     */
    final int ONE_SECOND = 1000;
    final int ONE_MINUTE = 60 * ONE_SECOND;
    final int THREE_MINUTES = 3 * ONE_MINUTE;
    final int FIFTEEN_MINUTES = 15 * ONE_MINUTE;

    /**
     * A single generator is shared by the random preset and randomColor.
     */
    Random random = new Random();

    // Ad
    AdRequest adRequest;
    /**
     * Holds the ad currently shown. The previous ad is destroyed before it is replaced, and this
     * one is destroyed in onDestroyView, so at most one ad is held at a time.
     */
    UnifiedNativeAd myUnifiedNativeAd;
    /**
     * populateAndShowNativeAd makes this section visible once an ad has been filled in; nothing in
     * this class hides it again.
     */
    LinearLayout sectionAdNative;
    UnifiedNativeAdView myUnifiedNativeAdView;
    AdLoader adLoader;

    /**
     * Set only at the end of onCreateView. Before that, updateUI would reach control fields that
     * are still null, so it returns early.
     */
    boolean inflatedUI = false;
    /**
     * True only while updateUI is running, so a nested call to updateUI returns at once instead of
     * re-entering.
     */
    boolean onUpdateUI = false;

    /**
     * Taken from the attach context and used to load the swatch drawables.
     */
    Resources resources;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        resources = context.getResources();

        // Every key this screen reads or writes lives in this one private file, so any code that
        // reads the settings must open the same file name.
        pref = context.getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after onCreateView has returned, so inflatedUI is already true and
        // the controls are bound when updateUI runs.
        updateUI();
    }

    @Override
    public void onDestroyView() {
        // The refresh and the native ad belong to this view; onCreateView starts them again.
        handlerNativeAdRefresh.removeCallbacks(runnableNativeAdRefresh);
        if (myUnifiedNativeAd != null) {
            myUnifiedNativeAd.destroy();
            myUnifiedNativeAd = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_clock, container, false);

        activityMain = (ActivityMain)getActivity();

        imageViewPreset01 = (ImageView)view.findViewById(R.id.imageViewPreset01);
        imageViewPreset01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preset 1 overwrites only the keys listed here. date_show, date_format,
                // date_font_size, clock_24_hour, tap_action and face_fill_color keep their values.
                // It calls updateUI rather than updateAllWidgets so the controls show the new
                // values, and updateUI ends with updateAllWidgets.
                pref.edit()
                        .putInt("style", 0)
                        .putInt("face_fill", 1)
                        .putInt("face_fill_texture", 9)
                        .putBoolean("outline", true)
                        .putInt("outline_color", Color.WHITE)
                        .putInt("outline_opacity", 4)
                        .putInt("date_color", Color.WHITE)
                        .putBoolean("shadow", true)
                        .putInt("shadow_color", Color.BLACK)
                        .putInt("shadow_opacity", 2)
                        .putInt("shadow_blur", 2)
                        .putInt("shadow_direction", 5)
                        .putInt("shadow_distance", 2)
                        .apply();
                updateUI();
            }
        });

        imageViewPreset02 = (ImageView)view.findViewById(R.id.imageViewPreset02);
        imageViewPreset02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preset 2 picks a white color fill, turns the outline off and sets shadow
                // distance 0. face_fill_texture, outline_color and outline_opacity are not
                // written, so they keep whatever values were stored before.
                pref.edit()
                        .putInt("style", 1)
                        .putInt("face_fill", 0)
                        .putInt("face_fill_color", Color.WHITE)
                        .putBoolean("outline", false)
                        .putInt("date_color", Color.WHITE)
                        .putBoolean("shadow", true)
                        .putInt("shadow_color", Color.WHITE)
                        .putInt("shadow_opacity", 4)
                        .putInt("shadow_blur", 4)
                        .putInt("shadow_direction", 5)
                        .putInt("shadow_distance", 0)
                        .apply();
                updateUI();
            }
        });

        imageViewPreset03 = (ImageView)view.findViewById(R.id.imageViewPreset03);
        imageViewPreset03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This preset matches preset 1 except for texture 10 and outline opacity 2.
                pref.edit()
                        .putInt("style", 0)
                        .putInt("face_fill", 1)
                        .putInt("face_fill_texture", 10)
                        .putBoolean("outline", true)
                        .putInt("outline_color", Color.WHITE)
                        .putInt("outline_opacity", 2)
                        .putInt("date_color", Color.WHITE)
                        .putBoolean("shadow", true)
                        .putInt("shadow_color", Color.BLACK)
                        .putInt("shadow_opacity", 2)
                        .putInt("shadow_blur", 2)
                        .putInt("shadow_direction", 5)
                        .putInt("shadow_distance", 2)
                        .apply();
                updateUI();
            }
        });

        imageViewPreset04 = (ImageView)view.findViewById(R.id.imageViewPreset04);
        imageViewPreset04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This preset matches preset 1 except for texture 4.
                pref.edit()
                        .putInt("style", 0)
                        .putInt("face_fill", 1)
                        .putInt("face_fill_texture", 4)
                        .putBoolean("outline", true)
                        .putInt("outline_color", Color.WHITE)
                        .putInt("outline_opacity", 4)
                        .putInt("date_color", Color.WHITE)
                        .putBoolean("shadow", true)
                        .putInt("shadow_color", Color.BLACK)
                        .putInt("shadow_opacity", 2)
                        .putInt("shadow_blur", 2)
                        .putInt("shadow_direction", 5)
                        .putInt("shadow_distance", 2)
                        .apply();
                updateUI();
            }
        });

        imageViewPresetRandom = (ImageView)view.findViewById(R.id.imageViewPresetRandom);
        imageViewPresetRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ranges drawn are: style 0–1, face_fill 0–1, texture 1–15, opacities, blur
                // and distance 0–4, and direction 0–7. For example, nextInt(15) returning 14
                // stores texture 15. The display-only keys that preset 1 leaves alone are left
                // alone here too.
                pref.edit()
                        .putInt("style", random.nextInt(2))
                        .putInt("face_fill", random.nextInt(2))
                        .putInt("face_fill_texture", random.nextInt(15) + 1)
                        .putBoolean("outline", random.nextBoolean())
                        .putInt("outline_color", randomColor())
                        .putInt("outline_opacity", random.nextInt(5))
                        .putInt("date_color", randomColor())
                        .putBoolean("shadow", random.nextBoolean())
                        .putInt("shadow_color", randomColor())
                        .putInt("shadow_opacity", random.nextInt(5))
                        .putInt("shadow_blur", random.nextInt(5))
                        .putInt("shadow_direction", random.nextInt(8))
                        .putInt("shadow_distance", random.nextInt(5))
                        .apply();
                updateUI();
            }
        });

        radioButtonStyleSolid = (RadioButton)view.findViewById(R.id.radioButtonStyleSolid);
        radioButtonStyleSolid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio buttons use click listeners instead of check-change listeners, so the
                // setChecked calls in updateUI never write preferences back.
                pref.edit().putInt("style", 0).apply();
                updateAllWidgets();
            }
        });

        radioButtonStyleSpotlight = (RadioButton)view.findViewById(R.id.radioButtonStyleSpotlight);
        radioButtonStyleSpotlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("style", 1).apply();
                updateAllWidgets();
            }
        });

        containerFaceFillTexture = (LinearLayout)view.findViewById(R.id.containerFaceFillTexture);

        radioButtonFaceFillColor = (RadioButton)view.findViewById(R.id.radioButtonFaceFillColor);
        radioButtonFaceFillColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is switched here by hand because updateUI is not called. It mirrors
                // the face_fill branch in updateUI.
                pref.edit().putInt("face_fill", 0).apply();
                updateAllWidgets();
                textViewFaceFillColor.setVisibility(View.VISIBLE);
                containerFaceFillTexture.setVisibility(View.GONE);
            }
        });

        radioButtonFaceFillTexture = (RadioButton)view.findViewById(R.id.radioButtonFaceFillTexture);
        radioButtonFaceFillTexture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill", 1).apply();
                updateAllWidgets();
                containerFaceFillTexture.setVisibility(View.VISIBLE);
                textViewFaceFillColor.setVisibility(View.GONE);
            }
        });

        imageViewFaceFillTexture01 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture01);
        imageViewFaceFillTexture01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each texture tile stores its own number, from 1 to 20. updateUI never reads
                // face_fill_texture, so nothing else on this screen changes when a tile is tapped.
                pref.edit().putInt("face_fill_texture", 1).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture02 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture02);
        imageViewFaceFillTexture02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 2).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture03 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture03);
        imageViewFaceFillTexture03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 3).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture04 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture04);
        imageViewFaceFillTexture04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 4).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture05 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture05);
        imageViewFaceFillTexture05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 5).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture06 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture06);
        imageViewFaceFillTexture06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 6).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture07 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture07);
        imageViewFaceFillTexture07.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 7).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture08 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture08);
        imageViewFaceFillTexture08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 8).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture09 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture09);
        imageViewFaceFillTexture09.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 9).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture10 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture10);
        imageViewFaceFillTexture10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 10).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture11 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture11);
        imageViewFaceFillTexture11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 11).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture12 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture12);
        imageViewFaceFillTexture12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 12).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture13 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture13);
        imageViewFaceFillTexture13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 13).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture14 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture14);
        imageViewFaceFillTexture14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 14).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture15 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture15);
        imageViewFaceFillTexture15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 15).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture16 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture16);
        imageViewFaceFillTexture16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 16).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture17 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture17);
        imageViewFaceFillTexture17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 17).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture18 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture18);
        imageViewFaceFillTexture18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 18).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture19 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture19);
        imageViewFaceFillTexture19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 19).apply();
                updateAllWidgets();
            }
        });

        imageViewFaceFillTexture20 = (ImageView)view.findViewById(R.id.imageViewFaceFillTexture20);
        imageViewFaceFillTexture20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("face_fill_texture", 20).apply();
                updateAllWidgets();
            }
        });

        textViewFaceFillColor = (TextView)view.findViewById(R.id.textViewFaceFillColor);
        textViewFaceFillColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default passed here is white, which matches the default updateColorSwatches
                // reads for the same key, so the picker and the swatch start from the same color.
                popUpColorPicker("face_fill_color", Color.WHITE, R.string.clock_face_fill_color_picker);
            }
        });

        switchOutline = (Switch)view.findViewById(R.id.switchOutline);
        // CompoundButton notifies this listener on any change of state, including setChecked from
        // updateUI. In that case it writes the same value back and calls updateAllWidgets.
        // containerOutline is assigned a few lines below, which works because the field is read
        // only when the listener fires.
        switchOutline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("outline", isChecked).apply();
                updateAllWidgets();
                containerOutline.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        containerOutline = (LinearLayout)view.findViewById(R.id.containerOutline);

        textViewOutlineColor = (TextView)view.findViewById(R.id.textViewOutlineColor);
        textViewOutlineColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpColorPicker("outline_color", Color.WHITE, R.string.clock_outline_color_picker);
            }
        });

        seekBarOutlineOpacity = (SeekBar)view.findViewById(R.id.seekBarOutlineOpacity);
        seekBarOutlineOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateUI's setProgress calls arrive here with fromUser false, so restoring a
                // value does not write it back. The raw step index is what gets stored.
                if (fromUser) {
                    pref.edit().putInt("outline_opacity", progress).apply();
                    updateAllWidgets();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        switchDate = (Switch)view.findViewById(R.id.switchDate);
        switchDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The key is date_show, which updateUI reads with a default of true.
                pref.edit().putBoolean("date_show", isChecked).apply();
                updateAllWidgets();
                containerDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        containerDate = (LinearLayout)view.findViewById(R.id.containerDate);

        textViewDateColor = (TextView)view.findViewById(R.id.textViewDateColor);
        textViewDateColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpColorPicker("date_color", Color.WHITE, R.string.clock_date_color_picker);
            }
        });

        seekBarDateFormat = (SeekBar)view.findViewById(R.id.seekBarDateFormat);
        seekBarDateFormat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The raw step is stored here, and updateUI restores it with a default of 0.
                    pref.edit().putInt("date_format", progress).apply();
                    updateAllWidgets();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        seekBarDateFontSize = (SeekBar)view.findViewById(R.id.seekBarDateFontSize);
        seekBarDateFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The raw step is stored here, and updateUI restores it with a default of 2.
                    pref.edit().putInt("date_font_size", progress).apply();
                    updateAllWidgets();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        switchShadow = (Switch)view.findViewById(R.id.switchShadow);
        switchShadow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("shadow", isChecked).apply();
                updateAllWidgets();
                containerShadow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        containerShadow = (LinearLayout)view.findViewById(R.id.containerShadow);

        textViewShadowColor = (TextView)view.findViewById(R.id.textViewShadowColor);
        textViewShadowColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shadow is the only color row whose default is black; updateColorSwatches
                // uses the same default for this key.
                popUpColorPicker("shadow_color", Color.BLACK, R.string.clock_shadow_color_picker);
            }
        });

        seekBarShadowBlurRadius = (SeekBar)view.findViewById(R.id.seekBarShadowBlurRadius);
        seekBarShadowBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("shadow_blur", progress).apply();
                    updateAllWidgets();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        seekBarShadowOpacity = (SeekBar)view.findViewById(R.id.seekBarShadowOpacity);
        seekBarShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("shadow_opacity", progress).apply();
                    updateAllWidgets();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Direction is stored as a step index. The presets use 5, updateUI defaults to 5, and the
        // random preset draws from 0 to 7.
        seekBarShadowDirection = (SeekBar)view.findViewById(R.id.seekBarShadowBlurDirection);
        seekBarShadowDirection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("shadow_direction", progress).apply();
                    updateAllWidgets();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        seekBarShadowDistance = (SeekBar)view.findViewById(R.id.seekBarShadowDistance);
        seekBarShadowDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("shadow_distance", progress).apply();
                    updateAllWidgets();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        switchClock24Hour = (Switch)view.findViewById(R.id.switchTimeStyle24Hour);
        switchClock24Hour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This switch has no dependent container; updateUI reads the key with a default of
                // false.
                pref.edit().putBoolean("clock_24_hour", isChecked).apply();
                updateAllWidgets();
            }
        });

        radioButtonTapNone = (RadioButton)view.findViewById(R.id.radioButtonTapNone);
        radioButtonTapNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored codes are 0, 1 and 2 for the None, App and Alarm buttons. updateUI
                // treats a missing key as 1.
                pref.edit().putInt("tap_action", 0).apply();
                updateAllWidgets();
            }
        });

        radioButtonTapApp = (RadioButton)view.findViewById(R.id.radioButtonTapApp);
        radioButtonTapApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("tap_action", 1).apply();
                updateAllWidgets();
            }
        });

        radioButtonTapAlarm = (RadioButton)view.findViewById(R.id.radioButtonTapAlarm);
        radioButtonTapAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("tap_action", 2).apply();
                updateAllWidgets();
                // The toast is shown only when the alarm action is chosen, and it is shown after
                // the preference has been written.
                Toast.makeText(context, R.string.clock_tap_action_alarm_notification, Toast.LENGTH_LONG).show();
            }
        });
        // Below API 19 the alarm choice is hidden. On such devices updateUI also rewrites a stored
        // 2 to 0, so the hidden button is never left as the checked one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            radioButtonTapAlarm.setVisibility(View.GONE);
        }

        // Ad
        adRequest = Constants.getAdRequest();

        sectionAdNative = (LinearLayout) view.findViewById(R.id.sectionAdNative);
        myUnifiedNativeAdView = (UnifiedNativeAdView) view.findViewById(R.id.unifiedNativeAdView);
        // A new loader is built for each created view. Its callbacks read this fragment's fields
        // at the moment they run, so they always act on the current ad view and handler.
        adLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // The ad being replaced is destroyed before the field moves on to the new
                        // one, so it does not keep its resources.
                        if (myUnifiedNativeAd != null) {
                            myUnifiedNativeAd.destroy();
                        }
                        myUnifiedNativeAd = unifiedNativeAd;
                        populateAndShowNativeAd();

                        // Removing before posting keeps a single refresh pending. After a
                        // successful load, the next one comes 900000 ms later.
                        handlerNativeAdRefresh.removeCallbacks(runnableNativeAdRefresh);
                        handlerNativeAdRefresh.postDelayed(runnableNativeAdRefresh, FIFTEEN_MINUTES);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // After a failed load the retry comes sooner, at 180000 ms, and any
                        // earlier pending refresh is dropped first.
                        handlerNativeAdRefresh.removeCallbacks(runnableNativeAdRefresh);
                        handlerNativeAdRefresh.postDelayed(runnableNativeAdRefresh, THREE_MINUTES);
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build())
                .build();
        // This is the first request for this view; every later request goes through reloadNativeAd
        // from the timer.
        adLoader.loadAd(adRequest);

        if (activityMain != null) {
            // The activity receives this fragment as its listener only when the cast host is
            // present. Without it, onColorPicked is never called back.
            activityMain.setFragmentClockListener(this);
        }

        // This is set last so the updateUI call from onViewCreated finds every control already
        // bound.
        inflatedUI = true;
        return view;
    }

    /**
     * Passes the preference key, the default color and the title string resource to the host. With
     * no host, nothing opens.
     */
    private void popUpColorPicker(String key, int color, int resId) {
        if (activityMain != null) {
            activityMain.getColorFromPopupColorPicker(key, color, resId);
        }
    }

    /**
     * The preview is refreshed first, then update_now is set to true. The flag is set even when
     * there is no host, and nothing in this class clears it.
     */
    private void updateAllWidgets() {
        if (activityMain != null) {
            activityMain.updateWidgetPreview();
        }
        pref.edit().putBoolean("update_now", true).apply();
    }

    /**
     * Each swatch is a fresh drawable tinted with MULTIPLY by the stored color, then set as the
     * right-hand compound drawable of its row. This runs on each updateUI and on onColorPicked.
     */
    private void updateColorSwatches() {
        // The defaults match those passed to popUpColorPicker: white for face, outline and date,
        // black for shadow. With MULTIPLY, a white pixel of the drawable takes the stored color
        // exactly and a black pixel stays black.
        Drawable colorSwatchFaceFill = resources.getDrawable(R.drawable.color_swatch_face);
        colorSwatchFaceFill.setColorFilter(pref.getInt("face_fill_color", Color.WHITE),
                PorterDuff.Mode.MULTIPLY);
        textViewFaceFillColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatchFaceFill, null);

        Drawable colorSwatchOutline = resources.getDrawable(R.drawable.color_swatch_outline);
        colorSwatchOutline.setColorFilter(pref.getInt("outline_color", Color.WHITE),
                PorterDuff.Mode.MULTIPLY);
        textViewOutlineColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatchOutline, null);

        Drawable colorSwatchDate = resources.getDrawable(R.drawable.color_swatch_date);
        colorSwatchDate.setColorFilter(pref.getInt("date_color", Color.WHITE),
                PorterDuff.Mode.MULTIPLY);
        textViewDateColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatchDate, null);

        Drawable colorSwatchShadow = resources.getDrawable(R.drawable.color_swatch_shadow);
        colorSwatchShadow.setColorFilter(pref.getInt("shadow_color", Color.BLACK),
                PorterDuff.Mode.MULTIPLY);
        textViewShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatchShadow, null);
    }

    private void updateUI() {
        // The guards cover three cases: not yet attached, views not yet bound, or already inside
        // updateUI.
        if (pref == null || !inflatedUI || onUpdateUI) {
            return;
        }

        onUpdateUI = true;

        // A stored style other than 0 or 1 leaves both style buttons unchecked.
        int style = pref.getInt("style", 0);

        radioButtonStyleSolid.setChecked(style == 0);
        radioButtonStyleSpotlight.setChecked(style == 1);

        // face_fill defaults to 1 (texture), and any value other than 0 takes the texture branch.
        // For example, a stored 2 shows the texture grid.
        if (pref.getInt("face_fill", 1) == 0) {
            radioButtonFaceFillColor.setChecked(true);
            textViewFaceFillColor.setVisibility(View.VISIBLE);
            containerFaceFillTexture.setVisibility(View.GONE);
        } else {
            radioButtonFaceFillTexture.setChecked(true);
            textViewFaceFillColor.setVisibility(View.GONE);
            containerFaceFillTexture.setVisibility(View.VISIBLE);
        }

        boolean shouldShowOutline = pref.getBoolean("outline", true);
        // If the switch state differs, this fires the switch listener, which writes the same value
        // back and calls updateAllWidgets.
        switchOutline.setChecked(shouldShowOutline);
        containerOutline.setVisibility(shouldShowOutline ? View.VISIBLE : View.GONE);
        // SeekBar clamps the value to its range, and the listener sees fromUser false, so nothing
        // is written back.
        seekBarOutlineOpacity.setProgress(pref.getInt("outline_opacity", 2));

        boolean shouldShowDate = pref.getBoolean("date_show", true);
        switchDate.setChecked(shouldShowDate);
        containerDate.setVisibility(shouldShowDate ? View.VISIBLE : View.GONE);
        seekBarDateFormat.setProgress(pref.getInt("date_format", 0));
        seekBarDateFontSize.setProgress(pref.getInt("date_font_size", 2));

        boolean shouldShowShadow = pref.getBoolean("shadow", true);
        switchShadow.setChecked(shouldShowShadow);
        containerShadow.setVisibility(shouldShowShadow ? View.VISIBLE : View.GONE);
        seekBarShadowBlurRadius.setProgress(pref.getInt("shadow_blur", 2));
        seekBarShadowOpacity.setProgress(pref.getInt("shadow_opacity", 2));
        seekBarShadowDirection.setProgress(pref.getInt("shadow_direction", 5));
        seekBarShadowDistance.setProgress(pref.getInt("shadow_distance", 2));

        boolean clock24Hour = pref.getBoolean("clock_24_hour", false);
        switchClock24Hour.setChecked(clock24Hour);

        // tap_action defaults to 1. Below KitKat a stored 2 is rewritten to 0 both in the
        // preferences and locally.
        int tapAction = pref.getInt("tap_action", 1);
        if (tapAction == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            pref.edit().putInt("tap_action", 0).apply();
            tapAction = 0;
        }
        // A stored value outside 0–2 leaves all three tap buttons unchecked.
        radioButtonTapNone.setChecked(tapAction == 0);
        radioButtonTapApp.setChecked(tapAction == 1);
        radioButtonTapAlarm.setChecked(tapAction == 2);

        // The swatches are repainted from the stored colors, and then the preview and the
        // update_now flag are refreshed, so a preset takes effect everywhere.
        updateColorSwatches();
        updateAllWidgets();

        onUpdateUI = false;
    }

    // Ad
    Handler handlerNativeAdRefresh = new Handler();
    /**
     * The no-argument Handler field is bound to the looper of the thread that constructed the
     * fragment. This runnable is posted from the ad callbacks and removed in onDestroyView.
     */
    private final Runnable runnableNativeAdRefresh = new Runnable() {
        public void run() {
            // A load still in flight when the view went posts one more refresh, which ends here.
            if (getView() != null) {
                reloadNativeAd();
            }
        }
    };

    /**
     * Reuses the loader and request from onCreateView; its listeners schedule the next refresh
     * after the load succeeds or fails.
     */
    private void reloadNativeAd() {
        adLoader.loadAd(adRequest);
    }

    /**
     * Registers each asset view by id, then fills it from the current ad. The headline is always
     * set, and each optional asset that is null hides its view. setNativeAd comes after all the
     * views are registered, and the section is made visible last.
     */
    private void populateAndShowNativeAd() {
        myUnifiedNativeAdView.setHeadlineView(myUnifiedNativeAdView.findViewById(R.id.ad_headline));
        myUnifiedNativeAdView.setBodyView(myUnifiedNativeAdView.findViewById(R.id.ad_body));
        myUnifiedNativeAdView.setCallToActionView(myUnifiedNativeAdView.findViewById(R.id.ad_call_to_action));
        myUnifiedNativeAdView.setIconView(myUnifiedNativeAdView.findViewById(R.id.ad_app_icon));
        myUnifiedNativeAdView.setPriceView(myUnifiedNativeAdView.findViewById(R.id.ad_price));
        myUnifiedNativeAdView.setStarRatingView(myUnifiedNativeAdView.findViewById(R.id.ad_stars));
        myUnifiedNativeAdView.setStoreView(myUnifiedNativeAdView.findViewById(R.id.ad_store));
        myUnifiedNativeAdView.setAdvertiserView(myUnifiedNativeAdView.findViewById(R.id.ad_advertiser));

        ((TextView) myUnifiedNativeAdView.getHeadlineView()).setText(myUnifiedNativeAd.getHeadline());

        // Each field is switched both ways because the same views are reused on each refresh, so a
        // view hidden for one ad must be shown again for the next.
        if (myUnifiedNativeAd.getBody() == null) {
            myUnifiedNativeAdView.getBodyView().setVisibility(View.GONE);
        } else {
            myUnifiedNativeAdView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) myUnifiedNativeAdView.getBodyView()).setText(myUnifiedNativeAd.getBody());
        }

        if (myUnifiedNativeAd.getCallToAction() == null) {
            myUnifiedNativeAdView.getCallToActionView().setVisibility(View.GONE);
        } else {
            myUnifiedNativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) myUnifiedNativeAdView.getCallToActionView()).setText(myUnifiedNativeAd.getCallToAction());
        }

        // The icon is set from the ad image's drawable before the view is shown.
        if (myUnifiedNativeAd.getIcon() == null) {
            myUnifiedNativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) myUnifiedNativeAdView.getIconView()).setImageDrawable(
                    myUnifiedNativeAd.getIcon().getDrawable());
            myUnifiedNativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        if (myUnifiedNativeAd.getPrice() == null) {
            myUnifiedNativeAdView.getPriceView().setVisibility(View.GONE);
        } else {
            myUnifiedNativeAdView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) myUnifiedNativeAdView.getPriceView()).setText(myUnifiedNativeAd.getPrice());
        }

        if (myUnifiedNativeAd.getStore() == null) {
            myUnifiedNativeAdView.getStoreView().setVisibility(View.GONE);
        } else {
            myUnifiedNativeAdView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) myUnifiedNativeAdView.getStoreView()).setText(myUnifiedNativeAd.getStore());
        }

        // The rating arrives as a Double and is passed to RatingBar as a float.
        if (myUnifiedNativeAd.getStarRating() == null) {
            myUnifiedNativeAdView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) myUnifiedNativeAdView.getStarRatingView()).setRating(
                    myUnifiedNativeAd.getStarRating().floatValue());
            myUnifiedNativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (myUnifiedNativeAd.getAdvertiser() == null) {
            myUnifiedNativeAdView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) myUnifiedNativeAdView.getAdvertiserView()).setText(myUnifiedNativeAd.getAdvertiser());
            myUnifiedNativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This is called only after every asset view is registered, so the ad view can tie each
        // child view to its asset.
        myUnifiedNativeAdView.setNativeAd(myUnifiedNativeAd);

        // Video lifecycle callbacks are attached only when the ad carries video content.
        VideoController vc = myUnifiedNativeAd.getVideoController();

        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }

        // The section appears only once the first ad has been filled in.
        sectionAdNative.setVisibility(View.VISIBLE);
    }

    @Override
    public void onColorPicked() {
        // Only the swatches are repainted here; this method neither calls updateAllWidgets nor
        // touches other controls.
        updateColorSwatches();
    }

    /**
     * Color.rgb always sets alpha to 255, and each channel comes from nextInt(255), giving 0–254.
     * For example, 254, 0 and 10 give 0xFFFE000A.
     */
    private int randomColor() {
        return Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
    }
}
