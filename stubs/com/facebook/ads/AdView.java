// Stand-in for Facebook Audience Network's banner view: an empty View that never loads an ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    /**
     * placementId and adSize are ignored here; the real banner uses them.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0); // no ad is ever loaded, so it takes no room
    }

    public void loadAd() {}
}
