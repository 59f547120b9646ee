// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
