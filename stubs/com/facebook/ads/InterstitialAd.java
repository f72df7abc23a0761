// Stand-in for Facebook Audience Network's interstitial: it never loads, so nothing is shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {}

    public void setAdListener(InterstitialAdListener listener) {}
    public void loadAd() {}
    public void show() {}
}
