/*
 * Shows an interstitial ad on launch and then opens ActivityMain and finishes. The ad is shown
 * from onAdLoaded if the activity is in the foreground, or from onResume if it loaded while the
 * activity was away. A failed load or closing the ad both lead to startMainActivity. Both flags
 * are saved in onSaveInstanceState, so a recreated instance that inherits an already shown ad goes
 * straight on.
 */
package com.dalteno.kissmywidgetclock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class ActivityStartUp extends AppCompatActivity {

    private Context context;

    /**
     * Becomes true as soon as show is called and stays true, so the ad is never shown twice.
     */
    private boolean alreadyShowing = false;
    /**
     * safeToOpenAd is false whenever the activity is not in the foreground, so an ad that loads
     * then is held until onResume shows it. alreadyShowing makes sure it is shown at most once.
     */
    private boolean safeToOpenAd = true;

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_up);

        context = getApplicationContext();

        // The ad-permission flag is stored under the key "save_to_open_ad", which must match the
        // key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            alreadyShowing = savedInstanceState.getBoolean("already_showing");
            safeToOpenAd = savedInstanceState.getBoolean("save_to_open_ad");
        }
        // The ad was shown by the instance before this one, whose close event never reaches this
        // one, so it moves on instead of waiting.
        if (alreadyShowing) {
            startMainActivity();
            return;
        }

        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setImmersiveMode(false);
        interstitialAd.loadAd(Constants.getAdRequest());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Both flags are updated before show, so onResume does not show the same ad again.
                if (!alreadyShowing && safeToOpenAd) {
                    alreadyShowing = true;
                    safeToOpenAd = false;
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                startMainActivity();
            }

            @Override
            public void onAdClosed() {
                startMainActivity();
            }

            @Override
            public void onAdOpened() {
            }

        });
    }

    /**
     * Finishing removes this screen from the back stack, so Back from ActivityMain does not return
     * to it.
     */
    private void startMainActivity () {
        interstitialAd = null;
        startActivity(new Intent(context, ActivityMain.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background and blocks a later load from showing the ad while the
        // app is hidden.
        moveTaskToBack(true);
        safeToOpenAd = false;
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        safeToOpenAd = false;
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        safeToOpenAd = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        safeToOpenAd = true;
        // Shows an ad that loaded while the activity was paused or left; this is the only place a
        // held ad is shown.
        if (!alreadyShowing && interstitialAd.isLoaded()) {
            alreadyShowing = true;
            interstitialAd.show();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("already_showing", alreadyShowing);
        outState.putBoolean("save_to_open_ad", safeToOpenAd);
        super.onSaveInstanceState(outState);
    }
}
