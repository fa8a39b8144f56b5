/*
 * Checks that the help item on the feed, post page and submit screen shows a chain of ShowcaseView
 * steps, one for each target view. walk waits for each new step, reads its title by reflection,
 * checks that its circle is centred on the target in window coordinates, and taps OK until the
 * last step closes. The setup resets static Constants and opens a feed for a user with two posts,
 * which the post-page test needs as a card to open. The fixed 360x640 dp screen gives the layout a
 * known size for the position checks.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.torsabex.diyonabudget.Controller.Utils.Constants;

import diystub.AppDriver;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The help item of the feed, post and submit menus walks DIY_Tutorial's showcase steps over their views. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TutorialTest extends AppTestBase {

    private Activity feed;

    @Before
    public void feedWithTwoPosts() throws Exception {
        // These statics outlive a single test, so they are reset before the feed starts.
        Constants.BANNED = false;
        Constants.CURRENT_POST = -1;
        Constants.USER_ID = -1;
        int ann = addUser("Ann", "secret1");
        addPost(ann, "Shelf", 1);
        addPost(ann, "Chair", 1);
        feed = startAs(ann);
        RecyclerView cards = feed.findViewById(R.id.post_feed_list);
        // Waits for both cards, so the first card's like and comments buttons exist as targets.
        assertTrue(AppDriver.waitFor(() -> cards.getChildCount() > 1));
    }

    /** The showcase added last to the screen's content. */
    private static ShowcaseView showcase(Activity screen) {
        // Scans every child and keeps the last match; returns null when no showcase has been
        // added.
        ViewGroup content = screen.findViewById(android.R.id.content);
        ShowcaseView last = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) {
                last = (ShowcaseView) content.getChildAt(i);
            }
        }
        return last;
    }

    private static String title(ShowcaseView step) throws Exception {
        // Reads the private titleString of the showcase's private textDrawer by reflection;
        // String.valueOf turns an unset title into "null".
        Field drawer = ShowcaseView.class.getDeclaredField("textDrawer");
        drawer.setAccessible(true);
        Field title = drawer.getType().getDeclaredField("titleString");
        title.setAccessible(true);
        return String.valueOf(title.get(drawer.get(step)));
    }

    /** Checks each step's title and that its circle sits on the target's centre, taps OK; the last step closes. */
    private static void walk(Activity screen, String[] titles, View[] targets) throws Exception {
        ShowcaseView previous = null;
        for (int i = 0; i < titles.length; i++) {
            // An effectively final copy, so the lambda can compare against the previous step.
            ShowcaseView before = previous;
            // Each step must be a new ShowcaseView, not the one just dismissed.
            assertTrue(titles[i], AppDriver.waitFor(() -> showcase(screen) != before && showcase(screen).isShowing()));
            ShowcaseView step = showcase(screen);
            assertEquals(titles[i], title(step));
            int[] at = new int[2];
            int[] origin = new int[2];
            targets[i].getLocationInWindow(at);
            step.getLocationInWindow(origin);
            // the circle moves to its target after a short delay
            View target = targets[i];
            // The expected centre is the target's window position plus half its size, minus the
            // showcase's origin; for example, a 48-wide target at x = 300 under an origin at 0
            // gives 324.
            assertTrue(titles[i], AppDriver.waitFor(() -> step.getShowcaseX() == at[0] + target.getWidth() / 2 - origin[0]
                    && step.getShowcaseY() == at[1] + target.getHeight() / 2 - origin[1]));
            // Repeats the check as assertEquals, so a failure reports both values.
            assertEquals(titles[i], at[0] + targets[i].getWidth() / 2 - origin[0], step.getShowcaseX());
            assertEquals(titles[i], at[1] + targets[i].getHeight() / 2 - origin[1], step.getShowcaseY());
            step.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
            previous = step;
        }
        ShowcaseView last = previous;
        assertTrue(AppDriver.waitFor(() -> !last.isShowing()));
        assertFalse(previous.isShowing());
        // No further showcase is added after the last OK.
        assertSame(previous, showcase(screen));
    }

    @Test
    public void feedHelpWalksTheMenuAndTheFirstCardAndATapBesideOkKeepsTheStep() throws Exception {
        shadowOf(feed).clickMenuItem(R.id.action_help);
        assertTrue(AppDriver.waitFor(() -> showcase(feed) != null && showcase(feed).isShowing()));
        ShowcaseView first = showcase(feed);
        long now = SystemClock.uptimeMillis();
        // A tap at (20, 600), away from the OK button, must not move past the first step.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 600, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 600, 0));
        // a second of the app's clock, longer than a close's fade-out, so that a wrong close would show
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(first.isShowing());
        assertSame(first, showcase(feed));

        Toolbar bar = feed.findViewById(R.id.diy_toolbar);
        // Keeps the last ActionMenuView child of the toolbar; its last child is the overflow
        // button, the target of the " More options" step.
        ActionMenuView menu = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                menu = (ActionMenuView) bar.getChildAt(i);
            }
        }
        View card = ((RecyclerView) feed.findViewById(R.id.post_feed_list)).getChildAt(0);
        // Seven steps: four toolbar targets, then three views on the first card.
        walk(feed, new String[]{"Profile", "Create new post", "Search", " More options", "View", "Like", "Comments"},
                new View[]{bar.findViewById(R.id.profile), bar.findViewById(R.id.new_post), bar.findViewById(R.id.search),
                        menu.getChildAt(menu.getChildCount() - 1), card.findViewById(R.id.post_card),
                        card.findViewById(R.id.post_like_button), card.findViewById(R.id.post_comments_button)});
    }

    @Test
    public void postAndSubmitHelpWalkTheirOwnViews() throws Exception {
        ((RecyclerView) feed.findViewById(R.id.post_feed_list)).getChildAt(0).performClick();
        Activity post = AppDriver.start(AppDriver.nextStarted());
        assertTrue("the post page's comments are loaded", AppDriver.waitForBackgroundWork());
        shadowOf(post).clickMenuItem(R.id.vp_help);
        walk(post, new String[]{"Full screen", "Like", "Love", "Watch", "Comment"},
                new View[]{post.findViewById(R.id.view_image_pager), post.findViewById(R.id.view_like_btn),
                        post.findViewById(R.id.view_love_btn), post.findViewById(R.id.post_watch_button),
                        post.findViewById(R.id.submit_comment_txt)});

        // The new-post item is clicked on the feed, which is still running under the post page.
        shadowOf(feed).clickMenuItem(R.id.new_post);
        Activity submit = AppDriver.start(AppDriver.nextStarted());
        shadowOf(submit).clickMenuItem(R.id.action_help);
        walk(submit, new String[]{"Post type", "Add media", "Add message", "Submit"},
                new View[]{submit.findViewById(R.id.typebg), submit.findViewById(R.id.sp_open_camera_btn),
                        submit.findViewById(R.id.sp_message_txt), submit.findViewById(R.id.sp_submit_btn)});
    }
}
