package com.dalteno.kissmywidgetclock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page of the bundled static wallpapers. A tap sets the picture as the system wallpaper through
 * ActivityMain.setWallpaper, which fits it to the screen and shows it in the preview.
 */
public class FragmentWallpaper extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        setOnClick(view, R.id.imageViewWallpaper01, R.drawable.wallpaper_01);
        setOnClick(view, R.id.imageViewWallpaper02, R.drawable.wallpaper_02);
        setOnClick(view, R.id.imageViewWallpaper03, R.drawable.wallpaper_03);
        return view;
    }

    private void setOnClick(View view, int viewId, final int resId) {
        view.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActivityMain activityMain = (ActivityMain) getActivity();
                if (activityMain == null) return;
                // Scaling a full-screen bitmap takes a while, so it runs off the UI thread.
                // setWallpaper posts its own UI work with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activityMain.setWallpaper(resId);
                    }
                }).start();
            }
        });
    }
}
