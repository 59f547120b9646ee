// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: a request carries
// nothing, since no ad is ever filled.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
