// Stand-in for Google Mobile Ads' banner sizes; the app asks only for the smart banner.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
