/*
 * Lets the user pick one of two live wallpapers and tune their settings, saving each control's
 * value to a private SharedPreferences store. onAttach opens the store, and onCreateView inflates
 * the layout, wires every listener and then sets inflatedUI. updateUI copies stored values back
 * into the controls; it runs from onViewCreated and again whenever the page becomes visible. Each
 * listener writes its own key with apply() and then calls notifySettingsChange. Tapping a preview
 * image asks the hosting activity to open the system live-wallpaper screen for that wallpaper.
 */
package com.dalteno.kissmywidgetclock;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class FragmentWallpaperLive extends Fragment {

    /**
     * Assigned in onAttach; updateUI treats null here as not yet attached and does nothing.
     */
    SharedPreferences pref;

    final int ONE_SECOND = 1000;
    final int ONE_MINUTE = 60 * ONE_SECOND;
    final int THREE_MINUTES = 3 * ONE_MINUTE;
    final int FIFTEEN_MINUTES = 15 * ONE_MINUTE;

    /**
     * Set only at the very end of onCreateView, after every control field is assigned, so updateUI
     * never touches a null control when setUserVisibleHint fires before the view exists.
     */
    boolean inflatedUI = false;
    /**
     * Labels for the keep-alive seek bar, indexed by its progress; a stored or dragged progress
     * beyond the array length makes updateUI or the listener throw ArrayIndexOutOfBoundsException.
     */
    String[] keepAliveStrings;

    SeekBar seekBarSpinningPatchSpeed;
    SeekBar seekBarFaceEyeResponse;
    SeekBar seekBarFaceTongueAction;
    Switch switchFaceInvertResponse;
    Switch switchSettingsResolutionHigh;
    Switch switchSettingsSmoothEdges;
    SeekBar seekBarKeepAlive;
    TextView textViewKeepAlive;

    /**
     * Filled by casting getActivity() in onCreateView; the cast throws ClassCastException if the
     * fragment is hosted by any other activity.
     */
    ActivityMain activityMain;
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // Same file name and mode as WidgetDraw uses, so values saved here are the ones the widget
        // renderer reads.
        pref = context.getSharedPreferences("kissmyclockwidgetv2.1", Context.MODE_PRIVATE);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateUI();

    }

    /**
     * This can be called before attach or view creation; the guard in updateUI makes those early
     * calls no-ops, and onViewCreated fills the controls later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            updateUI();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_wallpaper_live, container, false);
        activityMain = (ActivityMain) getActivity();

        ImageView imageViewSpinningPatch = (ImageView) fragmentView.findViewById(R.id.imageViewSpinningPatch);
        imageViewSpinningPatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Relative class name, joined to the app package in setLiveWallpaper, so the
                // wallpaper class must sit directly in this package.
                setLiveWallpaper(".AniSpinningPatch");
            }
        });
        seekBarSpinningPatchSpeed = (SeekBar) fragmentView.findViewById(R.id.seekbarSpinningPatchSpeed);
        seekBarSpinningPatchSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}
            // Saving only when the drag ends gives one preference write and one notification per
            // gesture rather than one per progress step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("wallpaper_live_spinningpatch_speed", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });



        ImageView imageViewFace = (ImageView) fragmentView.findViewById(R.id.imageViewFace);
        imageViewFace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setLiveWallpaper(".AniFace");
            }
        });
        seekBarFaceEyeResponse = (SeekBar) fragmentView.findViewById(R.id.seekbarFaceEyeResponse);
        seekBarFaceEyeResponse.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("wallpaper_live_face_eyeresponse", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });
        switchFaceInvertResponse = (Switch) fragmentView.findViewById(R.id.switchFaceInvertResponse);
        // When updateUI calls setChecked with a different value this listener fires too, writing
        // the same value back and notifying again.
        switchFaceInvertResponse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("wallpaper_live_face_invertresponse", isChecked).apply();
                notifySettingsChange();
            }
        });
        seekBarFaceTongueAction = (SeekBar) fragmentView.findViewById(R.id.seekbarFaceTongueAction);
        seekBarFaceTongueAction.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("wallpaper_live_face_tongueaction", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });


        switchSettingsResolutionHigh = (Switch) fragmentView.findViewById(R.id.switchSettingsResolutionHigh);
        switchSettingsResolutionHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as int 1 or 0 rather than a boolean; updateUI turns it back into a
                // checked state by comparing with 1.
                pref.edit().putInt("wallpaper_live_resolution", (isChecked ? 1 : 0)).apply();
                notifySettingsChange();
            }
        });
        switchSettingsSmoothEdges = (Switch) fragmentView.findViewById(R.id.switchSettingsSmoothEdges);
        switchSettingsSmoothEdges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("wallpaper_live_smooth_edges", isChecked).apply();
                notifySettingsChange();
            }
        });
        keepAliveStrings = getResources().getStringArray(R.array.wallpaper_live_keep_alive_strings);
        textViewKeepAlive = (TextView) fragmentView.findViewById(R.id.textViewKeepAlive);
        seekBarKeepAlive = (SeekBar) fragmentView.findViewById(R.id.seekBarKeepAlive);
        seekBarKeepAlive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags refresh the label here; after a programmatic setProgress,
                // updateUI sets the label itself.
                if(fromUser)
                    textViewKeepAlive.setText(keepAliveStrings[progress]);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                pref.edit().putInt("wallpaper_live_keep_alive", seekBar.getProgress()).apply();
                notifySettingsChange();
            }
        });

        inflatedUI = true;

        return fragmentView;

    }


    /**
     * Pushes stored values into the controls, using the same defaults every time; with nothing
     * saved, for example, keep-alive progress is 2 and the label shows keepAliveStrings[2].
     */
    private void updateUI() {

        if(pref == null || !inflatedUI) {
            return;
        }

        //seekBarSpinningPatchSpeed
        seekBarSpinningPatchSpeed.setProgress(pref.getInt("wallpaper_live_spinningpatch_speed", 1));
        //seekBarFaceEyeResponse
        seekBarFaceEyeResponse.setProgress(pref.getInt("wallpaper_live_face_eyeresponse", 2));
        //seekBarFaceTongueAction
        seekBarFaceTongueAction.setProgress(pref.getInt("wallpaper_live_face_tongueaction", 0));
        //switchFaceInvertResponse
        switchFaceInvertResponse.setChecked(pref.getBoolean("wallpaper_live_face_invertresponse", true));
        //switchSettingsResolutionHigh
        switchSettingsResolutionHigh.setChecked(pref.getInt("wallpaper_live_resolution", 0) == 1);
        //switchSettingsSmoothEdges
        switchSettingsSmoothEdges.setChecked(pref.getBoolean("wallpaper_live_smooth_edges", true));
        //seekBarKeepAlive and textViewKeepAlive
        int prefInt = pref.getInt("wallpaper_live_keep_alive", 2);
        seekBarKeepAlive.setProgress(prefInt);
        textViewKeepAlive.setText(keepAliveStrings[prefInt]);
    }

    /**
     * Called after every preference write so the change is reported at once, whichever control
     * caused it.
     */
    private void notifySettingsChange() {
        Constants.LiveWallpaperSettingsChanged();
    }

    /**
     * Builds the component from the app's own package plus the relative name, e.g. pkg +
     * ".AniFace". On Jelly Bean and later it asks the system to show that wallpaper directly;
     * older versions open the generic live-wallpaper chooser.
     */
    private void setLiveWallpaper(String className) {

        Intent intent = new Intent();
        String pkg = context.getPackageName();
        ComponentName cmp = new ComponentName(pkg, pkg + className);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cmp);

        } else {
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cmp);
        }
        // Nothing is launched if the activity reference was never set; request code 202 lets
        // ActivityMain recognise the result.
        if(activityMain != null)
            activityMain.startActivityForResult(intent, 202);

    }

}
