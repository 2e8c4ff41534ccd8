package com.synezo.androidapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener when the soft keyboard appears or goes away, judged by the
 * layout's height: the window shrinks by more than a quarter when the keyboard shows.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    private SoftKeyboardVisibilityChangeListener listener;
    private boolean keyboardShown;

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener == null || oldh == 0 || w != oldw) {
            return;
        }
        if (!keyboardShown && h < oldh * 3 / 4) {
            keyboardShown = true;
            listener.onSoftKeyboardShow();
        } else if (keyboardShown && h > oldh * 4 / 3) {
            keyboardShown = false;
            listener.onSoftKeyboardHide();
        }
    }
}
