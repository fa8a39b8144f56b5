package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the welcome / registration / T&C pages. With the swipe restriction on, the user
 * cannot swipe away from the registration page (index 1) or beyond it; the code still moves on
 * with setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    private boolean swipeRestricted = false;

    public CustomViewPager(@NonNull Context context) {
        super(context);
    }

    public CustomViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPageSwipeRestriction() {
        swipeRestricted = true;
    }

    private boolean swipeBlocked() {
        return swipeRestricted && getCurrentItem() >= 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeBlocked() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeBlocked() && super.onTouchEvent(ev);
    }
}
