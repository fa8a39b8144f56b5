/*
 * Runs a chain of ShowcaseView highlights, one step at a time, over toolbar items and views
 * supplied by the caller. Each show method stores the activity and fills three parallel arrays
 * (targets, titles and descriptions) indexed by step, then starts step 0 through toStep. Hiding a
 * step's showcase calls toStep for the next index from the same arrays. The chain ends when that
 * index falls outside an array: the access throws and the exception is swallowed. Because the
 * arrays are fields, starting another tutorial replaces them for any chain still running.
 */
package com.torsabex.diyonabudget.View.tutorialFragments;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.torsabex.diyonabudget.Controller.Utils.ShowcaseTarget;
import com.torsabex.diyonabudget.R;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

public class DIY_Tutorial {
    ShowcaseView.Builder showCaseBuilder;
    Activity act;
    private String[] titles;
    private String[] descriptions;
    private ShowcaseTarget[] targets;

    /**
     * The showcase points at targets[i]. Any "[i]" in the title or description is replaced with
     * the step number, so "Step [i]" at i = 2 becomes "Step 2".
     */
    private void toStep(final String title, final String description, final Target target, final int i) {
        showCaseBuilder = new ShowcaseView.Builder(act, true);
        showCaseBuilder.setTarget(targets[i]);
        showCaseBuilder.setContentTitle(title.replace("[i]", i + ""));
        showCaseBuilder.setContentText(description.replace("[i]", i +""));
        showCaseBuilder.setShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                //advance to the next step; stops once the arrays run out
                try {
                    // For example, after the last step (index 6) of the seven-step feed tutorial,
                    // index 7 is past the end of the arrays. The access throws, the empty catch
                    // ends the chain, and no further showcase appears.
                    toStep(titles[i + 1], descriptions[i + 1], targets[i + 1], (i + 1));
                } catch (Exception e) {
                }
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

            }
        });
        // build() puts this step's showcase on screen; its hide callback is what drives the next
        // step.
        showCaseBuilder.build();

    }

    /**
     * Needs at least four entries in views (indices 0 to 3), or it throws before any step shows.
     * The first three steps are targets made from the toolbar and a menu item id.
     */
    public void showPostFeedTutorial(Activity act, Toolbar myToolBar, View[] views) {
        this.act = act;

        ShowcaseTarget po1 = new ShowcaseTarget(myToolBar, R.id.profile);
        ShowcaseTarget po2 = new ShowcaseTarget(myToolBar, R.id.new_post);
        ShowcaseTarget po3 = new ShowcaseTarget(myToolBar, R.id.search);
        ShowcaseTarget po4 = new ShowcaseTarget(views[0]);
        ShowcaseTarget po5 = new ShowcaseTarget(views[1]);
        ShowcaseTarget po6 = new ShowcaseTarget(views[2]);
        ShowcaseTarget po7 = new ShowcaseTarget(views[3]);

        targets = new ShowcaseTarget[]{po1, po2, po3, po4, po5, po6, po7};
        titles = new String[]{"Profile", "Create new post", "Search", " More options", "View", "Like", "Comments"};
        descriptions = new String[]{"Find your scrapbook and all posts you have interacted with here", "Show off you amazing DIY or ask for some advice", "Look through our categories or search for keywords", "Find more options here, such as Sort, Shop, Share and Contact us", "Press on any post to see its contents and comments", "Like the post? Give it a thumbs up", "Get straight to the comments"};
        toStep(titles[0], descriptions[0], targets[0], 0);
    }

    /**
     * Needs at least four entries in views, which are highlighted in order as the four steps.
     */
    public void showSubmitTotorial(Activity act, View[] views) {
        this.act = act;

        ShowcaseTarget po1_ = new ShowcaseTarget(views[0]);
        ShowcaseTarget po2_ = new ShowcaseTarget(views[1]);
        ShowcaseTarget po4_ = new ShowcaseTarget(views[2]);
        ShowcaseTarget po5_ = new ShowcaseTarget(views[3]);

        targets = new ShowcaseTarget[]{po1_, po2_, po4_, po5_};
        titles = new String[]{"Post type", "Add media", "Add message", "Submit"};
        descriptions = new String[]{"Select the type of post.", "Add as many images as you want", "Add your message, Use this if you have a long post or need to add additional text", "Do your final checks and submit"};
        toStep(titles[0], descriptions[0], targets[0], 0);
    }

    /**
     * Needs at least five entries in views, one for each of the five steps in order.
     */
    public void showViewTutorial(Activity act, View[] views) {
        this.act = act;

        ShowcaseTarget s_1 = new ShowcaseTarget(views[0]);
        ShowcaseTarget s_2 = new ShowcaseTarget(views[1]);
        ShowcaseTarget s_3 = new ShowcaseTarget(views[2]);
        ShowcaseTarget s_4 = new ShowcaseTarget(views[3]);
        ShowcaseTarget s_5 = new ShowcaseTarget(views[4]);

        targets = new ShowcaseTarget[]{s_1, s_2, s_3, s_4, s_5};
        titles = new String[]{"Full screen", "Like", "Love", "Watch", "Comment"};
        descriptions = new String[]{"If the posts has image(s),  See the image in full screen and/or save it to your Scrapbook.", "Give the post a like", "Show some love and let post stand out on the feed", "Subscribe to a post and recieve notification when someone comments", "Start typing your comment"};
        toStep(titles[0], descriptions[0], targets[0], 0);
    }

    /**
     * Needs at least three entries in views, or it throws before the first step shows.
     */
    public void showFullScreenTutorial(Activity act, View[] views) {
        this.act = act;

        ShowcaseTarget s_1_ = new ShowcaseTarget(views[0]);
        ShowcaseTarget s_2_ = new ShowcaseTarget(views[1]);
        ShowcaseTarget s_3_ = new ShowcaseTarget(views[2]);

        targets = new ShowcaseTarget[]{s_1_, s_2_, s_3_};
        titles = new String[]{"Options", "Scrapbook"};
        descriptions = new String[]{"Press anywhere to show/hide the options", "Save this image to your Scrapbook"};
        toStep(titles[0], descriptions[0], targets[0], 0);
    }
}
