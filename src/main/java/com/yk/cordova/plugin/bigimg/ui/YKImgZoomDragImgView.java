package com.yk.cordova.plugin.bigimg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image that can be dragged and pinch-zoomed by dragAndZoomTouchListener; a tap or a long
 * press still reaches its click listeners.
 */
public class YKImgZoomDragImgView extends ImageView {
    public YKImgDragAndZoomTouchListener dragAndZoomTouchListener;

    public YKImgZoomDragImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragAndZoomTouchListener != null && dragAndZoomTouchListener.onTouch(this, event)) {
            // A drag or a pinch is no tap: cancel the pending click and long press.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
