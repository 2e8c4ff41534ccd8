package com.synezo.androidapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal strip of full-height views (the drawer, then the content) that only moves under the
 * app's control: touches do not scroll it. The SizeCallback gives each view its width once the
 * strip is measured, and the strip then shows the chosen view.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    public interface SizeCallback {
        void onGlobalLayout();

        /**
         * Writes the width and height of the view at idx into dims, given the strip's size.
         */
        void getViewSize(int idx, int w, int h, int[] dims);
    }

    private final LinearLayout strip;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addViews(View[] children) {
        for (View child : children) {
            strip.addView(child);
        }
    }

    /**
     * Sizes the children through sizeCallback at the first layout and scrolls to the child at
     * scrollToViewIdx.
     */
    public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sizeCallback.onGlobalLayout();

                int[] dims = new int[2];
                int scrollX = 0;
                for (int i = 0; i < children.length; i++) {
                    sizeCallback.getViewSize(i, getMeasuredWidth(), getMeasuredHeight(), dims);
                    children[i].setLayoutParams(new LinearLayout.LayoutParams(dims[0], dims[1]));
                    if (i < scrollToViewIdx) {
                        scrollX += dims[0];
                    }
                }

                final int x = scrollX;
                // Scroll once the new sizes are laid out.
                post(new Runnable() {
                    @Override
                    public void run() {
                        scrollTo(x, 0);
                    }
                });
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
