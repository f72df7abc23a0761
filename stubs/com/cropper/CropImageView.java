// Replacement for the cropper library's view, written from the app's calls: an ImageView that
// draws a crop frame over its bitmap, starting on the whole picture; dragging a corner resizes
// the frame, and getCroppedBitmap() returns the part of the bitmap inside it.
package com.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropMode { FREE }

    private static final float MIN_SIZE = 16f; // smallest frame side, in bitmap pixels
    private static final float TOUCH_RADIUS = 48f; // how near a corner a touch must land, in view pixels

    private Bitmap bitmap;
    private final RectF frame = new RectF(); // the crop frame, in the bitmap's own pixels
    private int corner = -1; // 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.WHITE);
    }

    /** FREE is the only mode: each corner moves on its own, with no fixed aspect. */
    public void setCropMode(CropMode mode) {
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) frame.set(0, 0, bm.getWidth(), bm.getHeight());
    }

    /** Maps bitmap pixels to this view's pixels. */
    private Matrix bitmapToView() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF shown = new RectF();
        bitmapToView().mapRect(shown, frame);
        canvas.drawRect(shown, paint);
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(i == 0 || i == 3 ? shown.left : shown.right,
                    i < 2 ? shown.top : shown.bottom, 12f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        Matrix toView = bitmapToView();
        Matrix toBitmap = new Matrix();
        toView.invert(toBitmap);
        float[] p = {event.getX(), event.getY()};
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                corner = -1;
                float best = TOUCH_RADIUS;
                float[] c = {frame.left, frame.top, frame.right, frame.top,
                        frame.right, frame.bottom, frame.left, frame.bottom};
                toView.mapPoints(c);
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(c[2 * i] - p[0], c[2 * i + 1] - p[1]);
                    if (d < best) {
                        best = d;
                        corner = i;
                    }
                }
                return corner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (corner < 0) return false;
                toBitmap.mapPoints(p);
                float x = Math.max(0, Math.min(bitmap.getWidth(), p[0]));
                float y = Math.max(0, Math.min(bitmap.getHeight(), p[1]));
                if (corner == 0 || corner == 3) frame.left = Math.min(x, frame.right - MIN_SIZE);
                else frame.right = Math.max(x, frame.left + MIN_SIZE);
                if (corner < 2) frame.top = Math.min(y, frame.bottom - MIN_SIZE);
                else frame.bottom = Math.max(y, frame.top + MIN_SIZE);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                corner = -1;
                return true;
        }
        return false;
    }

    /** The part of the bitmap inside the frame, or null when no bitmap is shown. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) return null;
        int left = Math.round(frame.left), top = Math.round(frame.top);
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(frame.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(frame.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }
}
