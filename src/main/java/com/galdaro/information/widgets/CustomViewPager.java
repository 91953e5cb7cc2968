/*
 * A ViewPager subclass that only forwards its two constructors and behaves exactly like ViewPager.
 * The (Context, AttributeSet) constructor is the one layout inflation calls.
 */
package com.galdaro.information.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The vault's document pager, inflated from activity_vault.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
