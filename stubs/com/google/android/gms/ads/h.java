// Stand-in for Google Mobile Ads' interstitial (named h in the app's build): it never loads,
// so a() (is loaded) stays false and b() (show) shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class h {
    public h(Context context) {}

    public boolean a() {
        return false;
    }

    public void b() {}
    public void a(String adUnitId) {}
    public void a(AdRequest request) {}
}
