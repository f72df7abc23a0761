// Stand-in for Google Mobile Ads' rewarded video: no video is ever delivered, isLoaded() stays
// false and nothing rewards; only a test's own call to the listener may.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {}
    public void loadAd(String adUnitId, AdRequest request) {}

    public boolean isLoaded() {
        return false;
    }

    public void show() {}
}
