package com.torsabex.diyonabudget.Controller.Utils;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;

/**
 * Small view animations: fading option panels and overlays in and out, and sliding the post
 * card's options menu.
 */
public class ViewAnimator {

    private static final int DURATION = 300;

    /** Toggles the view: a visible view fades out and is then GONE, any other fades in. */
    public static void fadeViewVisibility(final View view) {
        view.animate().cancel();
        view.animate().setListener(null);
        if (view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }).start();
        } else {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(DURATION).start();
        }
    }

    /**
     * Slides the view in from the right (VISIBLE), or out to three widths right of its place and
     * then sets the given visibility.
     */
    public static void animateViewVisibility(final View view, final int visibility) {
        view.animate().cancel();
        view.animate().setListener(null);
        if (visibility == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.animate()
                    .translationX(0)
                    .setDuration(800)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .start();
        } else {
            view.animate()
                    .translationX(view.getWidth() * 3)
                    .setDuration(800)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(visibility);
                        }
                    })
                    .start();
        }
    }
}
