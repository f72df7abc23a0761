/*
 * Sets a view's alpha through a persistent ViewTransformAnimation below API 11, and through
 * View.setAlpha otherwise.
 */
package com.ixdedex.compat;

import android.view.View;

import com.ixdedex.compat.transform.ViewTransformAnimation;

public final class ViewAlphaCompat {

	private static final class HoneycombAlphaSetter {

		static void setAlpha(View view, float alpha) {
			//since honeyComb
			view.setAlpha(alpha);
		}
	}
	
	public static void setAlpha(View view, float alpha) {
		if (ViewTransformAnimation.legacyMode) {
			ViewTransformAnimation.attachTo(view).setAlpha(alpha);
		} else {
			HoneycombAlphaSetter.setAlpha(view, alpha);
		}
	}
	
}
