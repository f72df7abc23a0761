// Stand-in for Google Mobile Ads' interstitial: it never loads, so isLoaded() stays false and
// show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {}

    public boolean isLoaded() {
        return false;
    }

    public void show() {}
    public void setAdUnitId(String adUnitId) {}
    public void loadAd(AdRequest request) {}
}
