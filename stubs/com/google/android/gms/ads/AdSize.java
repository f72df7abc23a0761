// Stand-in for Google Mobile Ads' banner sizes; g is the smart banner the app asks for.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize g = new AdSize();
}
