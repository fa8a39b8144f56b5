/*
 * Holds the buttons of a comment's options row and slides that row in from the right, or back out,
 * with an 800 ms eased animation. showOptions is a toggle kept in optionsShown: one call slides
 * the row in, and the next calls hideOptions and clears the flag. Calling hideOptions directly
 * does not clear the flag, so the following showOptions hides again instead of showing.
 */
package com.torsabex.diyonabudget.View;

import android.animation.Animator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsabex.diyonabudget.R;

public class CommentOptions {

    public LinearLayout opt_layout;
    public Button opt_like_button, opt_back_button, opt_delete_button, opt_profile_button, opt_report_button;
    private boolean optionsShown = false;

    public CommentOptions(View v){
        opt_layout = (LinearLayout) v.findViewById(R.id.com_options);
        opt_like_button = (Button) v.findViewById(R.id.com_opt_like_btn);
        opt_report_button = (Button) v.findViewById(R.id.com_opt_report_btn);
        opt_profile_button = (Button) v.findViewById(R.id.com_opt_profile_btn);
        opt_back_button = (Button) v.findViewById(R.id.com_opt_edit_btn);
        opt_delete_button= (Button) v.findViewById(R.id.com_opt_delete_btn);
    }

    public void showOptions(){
        if(optionsShown){
            hideOptions();
            optionsShown = false;
        } else{
            optionsShown = true;
            // Cancelling the running animation and clearing its listener stops a half-finished
            // hide, and its end listener, from acting on the row once it starts sliding in.
            opt_layout.animate().cancel();
            opt_layout.animate().setListener(null);
            // The work is posted so it runs after layout, when getWidth and getHeight return
            // measured sizes; before that both can be 0 and the row would not be moved off screen.
            opt_layout.post(new Runnable() {
                @Override
                public void run() {
                    //hide off screen
                    int x = opt_layout.getWidth(),
                            y = opt_layout.getHeight();
                    // Starting at twice the width puts the row fully past its right edge; a 300 px
                    // wide row starts at 600 and slides to 0.
                    opt_layout.setTranslationX(x*2);

                    //pivot at bottom-right corner
                    opt_layout.setPivotX(x);
                    opt_layout.setPivotY(y);

                    //animate
                    opt_layout.animate()
                            .translationX(0)
                            .setDuration(800)
                            .setInterpolator(new FastOutSlowInInterpolator())
                            .start();
                }
            });
        }
    }

    public void hideOptions(){
        opt_layout.animate().cancel();
        opt_layout.animate().setListener(null);
        opt_layout.post(new Runnable() {
            @Override
            public void run() {
                //get original size
                int x = opt_layout.getWidth(),
                        y = opt_layout.getHeight();

                //pivot at bottom-right corner
                opt_layout.setPivotX(x);
                opt_layout.setPivotY(y);

                //animate
                opt_layout.animate()
                        .translationX(x*2)
                        .setDuration(800)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                               // The row stays visible after sliding out, only translated off
                               // screen, so a later slide-in needs no visibility change.
                               opt_layout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .start();
            }
        });
    }
}
