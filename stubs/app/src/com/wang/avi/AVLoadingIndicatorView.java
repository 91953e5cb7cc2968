// Stand-in for com.wang.avi's AVLoadingIndicatorView, which no repository reachable here serves.
// It is the platform's indeterminate spinner; the app only inflates it from layouts and shows or
// hides it.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
