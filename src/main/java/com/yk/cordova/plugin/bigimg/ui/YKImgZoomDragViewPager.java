/*
 * Finds each page's YKImgZoomDragImgView through the ViewHolder stored in the page's tag. While
 * any attached page's image is zoomed, the pager never intercepts, so a swipe reaches the image as
 * a drag instead of turning the page. resetImageMatrix clears the zoom on every attached page.
 */
package com.yk.cordova.plugin.bigimg.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager of YKImgZoomDragImgView pages; it leaves a drag to an image that is zoomed.
 */
public class YKImgZoomDragViewPager extends ViewPager {

    public YKImgZoomDragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // All attached children are checked, not just the current page, so a zoomed neighbouring
        // page also blocks paging.
        for (int i = 0; i < getChildCount(); i++) {
            YKImgZoomDragImgView img = imageOf(getChildAt(i));
            if (img != null && img.dragAndZoomTouchListener != null && img.dragAndZoomTouchListener.isZoomed()) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Puts every page's image back unzoomed.
     */
    public void resetImageMatrix() {
        // Only pages the pager currently holds as children are reached.
        for (int i = 0; i < getChildCount(); i++) {
            YKImgZoomDragImgView img = imageOf(getChildAt(i));
            if (img != null && img.dragAndZoomTouchListener != null) {
                img.dragAndZoomTouchListener.reset();
            }
        }
    }

    /**
     * A page whose tag is not a ViewHolder yields null and is skipped by both loops.
     */
    private YKImgZoomDragImgView imageOf(View page) {
        Object holder = page.getTag();
        return holder instanceof YKBigimgShowActivity.ViewHolder ? ((YKBigimgShowActivity.ViewHolder) holder).ykImgView : null;
    }
}
