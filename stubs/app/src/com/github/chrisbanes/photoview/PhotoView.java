// Stand-in for com.github.chrisbanes.photoview.PhotoView, which no repository reachable here
// serves. The vault only needs an ImageView that layouts can inflate and that Glide can load
// into; this one shows the image without pinch-zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
