package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A stand-in for com.wang.avi's AVLoadingIndicatorView, because that library is not served
 * anywhere here. It is the platform's indeterminate spinner; the app only inflates it from layouts
 * and shows or hides it.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
