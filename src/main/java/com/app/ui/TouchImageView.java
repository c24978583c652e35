/*
 * Draws its picture through one image matrix. setZoom rebuilds that matrix from nothing, fitting
 * and centring the picture and then scaling it about the view's centre; it runs on each new
 * drawable and each size change. Pinches and drags then change the same matrix step by step, with
 * zoom holding the total pinch scale between 1 and MAX_ZOOM.
 */
package com.app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture, zooms by pinching (1x to 4x) and pans by dragging while
 * zoomed.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private Matrix matrix = new Matrix();
    private float zoom = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped before use, and the matrix scales by the ratio of new to old zoom: at
                // zoom 3.5 a factor of 1.5 gives 4, so the post-scale is 4/3.5.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * Fits the picture again and zooms it by scale around the view's centre; 1 shows it whole.
     */
    public void setZoom(float scale) {
        zoom = scale;
        Drawable drawable = getDrawable();
        // zoom is stored before this check, so a call made before layout takes effect when
        // onSizeChanged calls again. matrix is null while the ImageView constructor runs, before
        // this class's fields are set.
        if (matrix == null || drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) return;
        // For a 400x300 picture in a 200x200 view, fit is min(0.5, 0.67) = 0.5, the picture
        // becomes 200x150 and the translate moves it 25 down to centre it.
        float fit = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        matrix.setScale(fit, fit);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2, (getHeight() - drawable.getIntrinsicHeight() * fit) / 2);
        matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setZoom(1f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setZoom(zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && zoom > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // Stored on every event, down included, so the first move of a drag measures from where
        // the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * A zoomed picture keeps horizontal drags for panning instead of handing them to the pager.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return zoom > 1f;
    }
}
