// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: never fills an ad,
// so isLoaded() stays false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private final NoFillReporter reporter = new NoFillReporter();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void setAdListener(AdListener listener) {
        reporter.setListener(listener);
    }

    public void loadAd(AdRequest request) {
        reporter.postNoFill();
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
