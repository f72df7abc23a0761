/*
 * Relays an ad-loaded event to an optional Handler as a message whose what is 123, the code that
 * handler checks. Every other ad callback is ignored.
 */
package com.Dalsanor.PhotoLabEffectPro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.AdListener;

public class AdLoadListener extends AdListener {

	private Context context;
	Handler adHandler;

	public AdLoadListener(Context context, Handler adHandler) {
		this.context = context;
		this.adHandler = adHandler;
	}

	@Override
	public void onAdLoaded() {
		Message message = new Message();
		message.what = 123;
		// A null handler makes a successful load a no-op.
		if (adHandler != null) {
			adHandler.sendMessage(message);
		}
	}

	@Override
	public void onAdOpened() {
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
	}

	@Override
	public void onAdClosed() {
	}

	@Override
	public void onAdLeftApplication() {
	}
}
