// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: holds an ad
// listener and reports every load as unfilled, shared by InterstitialAd and AdLoader.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFillReporter {

    private AdListener listener;

    void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Posts the no-fill report on the main looper, so it runs after the load call has returned.
     * The listener is read when the report runs, so one set after loadAd still receives it.
     */
    void postNoFill() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener;
                if (current != null) {
                    current.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
