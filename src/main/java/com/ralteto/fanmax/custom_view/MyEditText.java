package com.ralteto.fanmax.custom_view;

import android.content.Context;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * EditText that tells whether a touch falls outside the focused field, so the screen can hide the
 * soft keyboard.
 */
public class MyEditText extends EditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when an EditText has focus and the touch lies outside its bounds on screen.
     */
    public boolean isShouldHideInput(View focusedView, MotionEvent event) {
        if (!(focusedView instanceof EditText)) {
            return false;
        }
        int[] location = {0, 0};
        focusedView.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int right = left + focusedView.getWidth();
        int bottom = top + focusedView.getHeight();
        return !(event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom);
    }

    public void hideSoftInput(Context context, IBinder windowToken) {
        if (windowToken != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
