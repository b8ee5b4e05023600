/*
 * Turns touches on one ImageView into matrix transforms. ACTION_DOWN snapshots the matrix the view
 * currently shows. Each later MOVE rebuilds matrix from savedMatrix plus the whole translation or
 * scale since that snapshot, then apply pushes it to the view. A single finger becomes a drag only
 * after passing the touch slop. A second finger switches to zoom around the midpoint between the
 * two fingers. zoomed stays true until reset, and YKImgZoomDragViewPager reads it through isZoomed
 * to stop paging.
 */
package com.yk.cordova.plugin.bigimg.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Moves the image's matrix with one finger and scales it with two; reset puts the image back.
 */
public class YKImgDragAndZoomTouchListener implements View.OnTouchListener {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    /**
     * The transform at the start of the current drag or pinch. Moves are applied to a copy of it
     * rather than accumulated, so every MOVE is measured from the gesture's start.
     */
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    /**
     * Distance in pixels a finger may travel before a press counts as a drag rather than a tap.
     */
    private final int touchSlop;
    private float oldDist;
    private int mode = NONE;
    /**
     * Set once the gesture is a drag or pinch and cleared only on ACTION_DOWN, so it stays true
     * through the final UP of that gesture.
     */
    private boolean moved;
    private boolean zoomed;

    public YKImgDragAndZoomTouchListener(ImageView imageView) {
        this.imageView = imageView;
        touchSlop = ViewConfiguration.get(imageView.getContext()).getScaledTouchSlop();
    }

    /**
     * Returns true while the gesture is a drag or a pinch, false while it may still be a tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starting from the view's current image matrix lets a new drag continue where the
                // last one left the image.
                matrix.set(imageView.getImageMatrix());
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Two fingers on the same point give 0; the MOVE branch checks oldDist > 0 so the
                // scale never divides by zero.
                oldDist = spacing(event);
                savedMatrix.set(matrix);
                // Fingers at (100,100) and (140,140) give a pivot of (120,120).
                mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                mode = ZOOM;
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - start.x;
                float dy = event.getY() - start.y;
                // dx and dy come from pointer index 0. With a slop of 8, a move of (5,5) is about
                // 7.07 and is still a possible tap. Once past the slop, moved stays true, so later
                // small moves keep dragging.
                if (mode == DRAG && (moved || Math.hypot(dx, dy) > touchSlop)) {
                    moved = true;
                    matrix.set(savedMatrix);
                    matrix.postTranslate(dx, dy);
                    apply();
                } else if (mode == ZOOM && event.getPointerCount() > 1 && oldDist > 0) {
                    matrix.set(savedMatrix);
                    // Fingers 56.6 px apart that spread to 169.7 px give a scale of 3, applied
                    // around mid.
                    float scale = spacing(event) / oldDist;
                    matrix.postScale(scale, scale, mid.x, mid.y);
                    zoomed = true;
                    apply();
                }
                break;
            // Lifting either finger ends the gesture, so the remaining finger does nothing until a
            // new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        return moved;
    }

    public boolean isZoomed() {
        return zoomed;
    }

    /**
     * Clears the zoom flag and the stored matrix, and hands layout back to FIT_CENTER. The cleared
     * matrix is not pushed to the view.
     */
    public void reset() {
        mode = NONE;
        zoomed = false;
        matrix.reset();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void apply() {
        // setImageMatrix only takes effect while the scale type is MATRIX.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
