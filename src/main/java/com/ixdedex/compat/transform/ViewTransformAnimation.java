/*
 * Emulates View alpha, translation, scale and rotation on old platforms by attaching a
 * zero-length, fill-after Animation to the view and applying the stored values through the
 * Transformation on every draw. attachTo keeps one instance per view in a weak-keyed cache and
 * rebuilds it when the view's current animation is a different one. setAlpha stores a value and
 * invalidates the view. applyTransformation then copies the alpha and builds the matrix in
 * applyMatrix: rotation about the pivot, then scale about the pivot, then translation.
 */
package com.ixdedex.compat.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {

	// true on API levels below 11, where View has no native alpha/transform properties
	public static final boolean legacyMode;
	
	static {
		// Build.VERSION.SDK is a string, so it is parsed before comparing against API level 11.
		// The result is fixed for the process.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() < 11) {
			legacyMode = true;
		} else {
			legacyMode = false;
		}
	}
	
	/**
	 * Weak keys let views be collected. Each animator holds its view only through a WeakReference,
	 * so the cached value does not keep its key alive.
	 */
	private static final WeakHashMap<View, ViewTransformAnimation> animatorCache = new WeakHashMap<View, ViewTransformAnimation>();
	
	private float alpha = 1;
	private float translationX;
	private float translationY;
	private float scaleX = 1;
	private float scaleY = 1;
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	private boolean hasPivot;
	private float pivotX;
	private float pivotY;
	
	private final Camera camera = new Camera();
	private final WeakReference<View> viewRef;
	private final RectF rectA = new RectF(), rectB = new RectF();
	private final Matrix matrix = new Matrix();
	
	public static ViewTransformAnimation attachTo(View view) {
		ViewTransformAnimation animator = animatorCache.get(view);
		// A cached animator is reused only while it is still the view's animation. After that
		// animation is replaced or cleared, a new animator is built, and its constructor
		// reattaches it to the view.
		if (null == animator || animator != view.getAnimation()) {
			animator = new ViewTransformAnimation(view);
			animatorCache.put(view, animator);
		}
		return animator;
	}
	
	private ViewTransformAnimation(View view) {
		// Zero duration with fill-after keeps the transformation applied after the animation ends,
		// so the stored values stay in effect.
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		viewRef = new WeakReference<View>(view);
	}
	
	public void setAlpha(float alpha) {
		// Skips the redraw when the value is unchanged.
		if (this.alpha != alpha) {
			this.alpha = alpha;
			final View view = viewRef.get();
			if (null != view) {
				view.invalidate();
			}
		}
	}
	
	private void applyMatrix(Matrix matrix, View view) {
		final float currentWidth = view.getWidth();
		final float currentHeight = view.getHeight();
		// Without an explicit pivot the view's centre is used; for a 200×100 view that is (100,
		// 50).
		final float pivotX = hasPivot ? this.pivotX : currentWidth / 2;
		final float pivotY = hasPivot ? this.pivotY : currentHeight / 2;
		final float rotateX = rotationX;
		final float rotateY = rotationY;
		final float rotateZ = rotationZ;
		
		if (rotateX != 0 || rotateY != 0 || rotateZ != 0) {
			final Camera camera = this.camera;
			camera.save();
			camera.rotateX(rotateX);
			camera.rotateY(rotateY);
			camera.rotateZ(-rotateZ); //matrix相反
			camera.getMatrix(matrix);
			camera.restore();
			// Shifting the pivot to the origin before the camera rotation and back afterwards
			// makes the rotation turn around the pivot.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
		
		final float scaleXDelta = scaleX;
		final float scaleYDelta = scaleY;
		
		if (scaleXDelta != 1 || scaleYDelta != 1) {
			// Scaling is about the origin, so the following shift moves the pivot back. With width
			// 100, pivotX 50 and scaleX 2, the shift is -(0.5)*(200-100) = -50, so point 50 goes
			// to 100 and back to 50.
			matrix.postScale(scaleXDelta, scaleYDelta);
			matrix.postTranslate(
					-(pivotX / currentWidth) * (scaleXDelta * currentWidth - currentWidth),
					-(pivotY / currentHeight) * (scaleYDelta * currentHeight - currentHeight)
			);
		}
		
		final float translateX = this.translationX;
		final float translateY = this.translationY;
		matrix.postTranslate(translateX, translateY);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// interpolatedTime is not used; the stored absolute values are applied unchanged, and
		// nothing is applied once the view has been collected.
		final View view = viewRef.get();
		if (null != view) {
			t.setAlpha(alpha);
			applyMatrix(t.getMatrix(), view);
		}
	}

}
