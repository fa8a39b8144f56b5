/*
 * Checks poll voting and question status from the post page. A vote is sent to the server and also
 * remembered on the device in two parallel JSON arrays in default preferences. "vpif" holds poll
 * post ids and "vpcf" the chosen option's position at the same index; the page uses them to tick
 * the choice and refuse another vote. Question status lives in postType (2 unanswered, 22
 * answered), is toggled from the owner's menu and shown in the page and feed banners.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.View.Poll_DisplayOption;

import diystub.AppDriver;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Vote in a poll and see the results; the owner marks a question answered and back. */
public class PollTest extends AppTestBase {

    private int me;
    private int other;

    @Before
    public void users() throws Exception {
        // ADMIN is a static flag, reset here so no earlier test's value leaks in.
        Constants.ADMIN = false;
        me = addUser("Maker", "pass1");
        other = addUser("Other", "pass2");
    }

    /** Starts the feed as me and opens the newest post's page from its card. */
    private Activity[] openNewestPost() {
        // The newest post is card 0. The feed is returned too, so a test can resume it after
        // leaving the page.
        Activity feed = startAs(me);
        RecyclerView list = feed.findViewById(R.id.post_feed_list);
        assertTrue(AppDriver.waitFor(() -> list.getChildCount() > 0));
        list.getChildAt(0).findViewById(R.id.post_card).performClick();
        Intent page = AppDriver.nextStarted();
        return new Activity[] {feed, AppDriver.start(page)};
    }

    private static Poll_DisplayOption option(Activity page, int i) {
        ViewGroup card = page.findViewById(R.id.vp_poll_card);
        // The options sit in the poll card's last child, one Poll_DisplayOption per option in
        // display order.
        return (Poll_DisplayOption) ((ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildAt(i);
    }

    /** A stored value as text, for waiting on what a background request changes. */
    private String value(String sql, Object... values) {
        // A failed query yields null, which never equals an awaited text, so waits keep polling.
        try {
            return String.valueOf(queryValue(sql, values));
        } catch (Exception e) {
            return null;
        }
    }

    private String votes() {
        // Joins every vote count in the table by option id, e.g. "3,1" for the poll as seeded.
        return value("SELECT GROUP_CONCAT(pollVotes ORDER BY id) FROM poll_options");
    }

    @Test
    public void aVoteIsSentRememberedAndShownAndASecondIsRefused() throws Exception {
        addPost(other, "Shelf", 1);
        // Type 4 makes this a poll. It is added after Shelf, so it is the newest post and the one
        // opened.
        int poll = addPost(other, "Which glue?", 4);
        insert("INSERT INTO poll_options (postID, pollOption, pollVotes) VALUES (?, 'Wood glue', 3)", poll);
        insert("INSERT INTO poll_options (postID, pollOption, pollVotes) VALUES (?, 'Hot glue', 1)", poll);
        // a vote remembered for another poll does not count for this one
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("vpif", "[99]").putString("vpcf", "[0]").commit();

        Activity page = openNewestPost()[1];
        assertTrue(AppDriver.visibleTexts(page).containsAll(java.util.List.of("Wood glue", "(3)", "Hot glue", "(1)")));
        // Bars are scaled to the largest count: 3 of 3 gives 100 and 1 of 3 gives 33. After the
        // vote, 2 of 3 gives 66, rounded down.
        assertEquals(100, ((ProgressBar) option(page, 0).findViewById(R.id.progressBar2)).getProgress());
        assertEquals(33, ((ProgressBar) option(page, 1).findViewById(R.id.progressBar2)).getProgress());

        // Voting for Hot glue raises it from 1 to 2, stored as "3,2", with no toast on success.
        option(page, 1).voteButton.performClick();
        assertTrue(AppDriver.waitFor(() -> "3,2".equals(votes())));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.visibleTexts(page).contains("(2)"));
        assertEquals(100, ((ProgressBar) option(page, 0).findViewById(R.id.progressBar2)).getProgress());
        assertEquals(66, ((ProgressBar) option(page, 1).findViewById(R.id.progressBar2)).getProgress());
        // The poll's id and option position 1 are appended after the earlier entry.
        assertEquals("[99," + poll + "]", prefs("vpif"));
        assertEquals("[0,1]", prefs("vpcf"));

        option(page, 0).voteButton.performClick();
        assertEquals("You have already voted", ShadowToast.getTextOfLatestToast());

        // opened again, the page ticks the stored choice and still refuses a vote
        ShadowToast.reset();
        // Reopening the same intent builds a fresh page, which reads the stored choice.
        Activity again = AppDriver.start(page.getIntent());
        assertEquals(R.mipmap._vote_tick, shadowOf(option(again, 1).voteButton.getBackground()).getCreatedFromResId());
        option(again, 0).voteButton.performClick();
        assertEquals("You have already voted", ShadowToast.getTextOfLatestToast());
        // Once pending requests finish, the counts are still "3,2", so the refused vote changed
        // nothing on the server.
        assertTrue(AppDriver.waitForBackgroundWork());
        assertEquals("3,2", votes());
    }

    private static String prefs(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    @Test
    public void theOwnerMarksAQuestionAnsweredAndBackAndTheBannersFollow() throws Exception {
        // Type 2 is an unanswered question owned by me.
        int question = addPost(me, "How to sand oak?", 2);
        String type = "SELECT postType FROM posts WHERE id=?";
        Activity[] screens = openNewestPost();
        Activity page = screens[1];
        assertTrue(AppDriver.visibleTexts(page).contains("Unanswered"));
        Menu menu = menu(page);

        // The banner changes before the server answers, while postType is polled: 2 becomes 22 and
        // back again.
        menu.performIdentifierAction(R.id.vp_change_status, 0);
        assertTrue(AppDriver.visibleTexts(page).contains("Answered"));
        assertTrue(AppDriver.waitFor(() -> "22".equals(value(type, question))));
        menu.performIdentifierAction(R.id.vp_change_status, 0);
        assertTrue(AppDriver.visibleTexts(page).contains("Unanswered"));
        assertTrue(AppDriver.waitFor(() -> "2".equals(value(type, question))));
        menu.performIdentifierAction(R.id.vp_change_status, 0);
        assertTrue(AppDriver.waitFor(() -> "22".equals(value(type, question))));

        // back on the feed, the card of the post is fetched again and shows the new status
        page.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screens[0]);
        RecyclerView list = screens[0].findViewById(R.id.post_feed_list);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(screens[0]).contains("Answered")));
        // Card 0 is this post; its status view now reads Answered.
        assertEquals("Answered", ((android.widget.TextView) list.getChildAt(0)
                .findViewById(R.id.post_question_status)).getText().toString());
    }

    @Test
    public void onlyTheQuestionsOwnerCanChangeItsStatus() throws Exception {
        // Type 22 is an already answered question, owned by the other user.
        addPost(other, "Which saw?", 22);
        Activity page = openNewestPost()[1];
        assertTrue(AppDriver.visibleTexts(page).contains("Answered"));
        Menu menu = menu(page);
        // A non-owner gets no change-status item but does get report.
        assertNull(menu.findItem(R.id.vp_change_status));
        assertNotNull(menu.findItem(R.id.action_report));
    }

    /** The post page's menu, once the frame that fills it has run. */
    private static Menu menu(Activity page) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) page.findViewById(R.id.view_toolbar)).getMenu();
    }
}
