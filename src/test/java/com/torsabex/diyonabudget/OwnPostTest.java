/*
 * Exercises the post owner's actions through the UI: editing a post from its page menu, deleting
 * it from the page menu or a feed card's options, and bumping it once. Each test seeds posts for
 * one user, starts the feed as that user and opens pages from the intents the feed starts. It then
 * polls the database until the background request lands, since the UI returns before the server
 * answers.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.View.PostFeed_Activity;
import com.torsabex.diyonabudget.View.Submit_Activity;

import diystub.AppDriver;

import java.time.Duration;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner's post menu edits, deletes and bumps (once) the post. */
public class OwnPostTest extends AppTestBase {

    private int me;

    @Before
    public void user() throws Exception {
        // ADMIN is static, so it is set before each test to keep an earlier test's value from
        // carrying over.
        Constants.ADMIN = false;
        me = addUser("Maker", "pass1");
    }

    /**
     * Waits until at least the given number of cards are attached; the adapter may hold more items
     * than are laid out.
     */
    private RecyclerView feedList(Activity feed, int cards) {
        RecyclerView list = feed.findViewById(R.id.post_feed_list);
        assertTrue(AppDriver.waitFor(() -> list.getChildCount() >= cards));
        return list;
    }

    /** Opens the newest post's page from its card in the feed. */
    private Activity openNewest(Activity feed) {
        // Child 0 is the top card, which is the newest post.
        feedList(feed, 1).getChildAt(0).findViewById(R.id.post_card).performClick();
        return AppDriver.start(AppDriver.nextStarted());
    }

    /** The post page's menu, once the frame that fills it has run. */
    private static Menu menu(Activity page) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) page.findViewById(R.id.view_toolbar)).getMenu();
    }

    private BooleanSupplier row(String sql, Object expected, Object... values) {
        return () -> {
            // Both sides are compared as text, so an expected int 0 matches a COUNT(*) returned as
            // 0L. A query that throws counts as "not yet", so waitFor keeps polling.
            try {
                return String.valueOf(expected).equals(String.valueOf(queryValue(sql, values)));
            } catch (Exception e) {
                return false;
            }
        };
    }

    @Test
    public void theOwnerEditsThePostAndItKeepsItsTypeAndBackdrop() throws Exception {
        addPost(me, "Old shelf", 1);
        int post = addPost(me, "How to sand?", 2);
        // Backdrop 5 and postType 2 are the values the edit must keep unchanged.
        insert("UPDATE posts SET backdrop=5 WHERE id=?", post);
        Activity page = openNewest(startAs(me));
        // The change-status item is present for this type-2 post, while the delete test shows it
        // absent for a type-1 post.
        assertNotNull(menu(page).findItem(R.id.vp_change_status));

        menu(page).performIdentifierAction(R.id.vp_edit_post, 0);
        Intent edit = AppDriver.nextStarted();
        assertEquals(Submit_Activity.class.getName(), edit.getComponent().getClassName());
        Activity submit = AppDriver.start(edit);
        EditText message = submit.findViewById(R.id.sp_message_txt);
        assertEquals("How to sand?", message.getText().toString());

        // an empty text is refused and nothing is sent
        message.setText("");
        submit.findViewById(R.id.sp_submit_btn).performClick();
        Dialog empty = ShadowDialog.getLatestDialog();
        assertEquals("Message can not be left empty",
                ((TextView) empty.findViewById(android.R.id.message)).getText().toString());
        empty.dismiss();
        assertEquals("How to sand?", queryValue("SELECT message FROM posts WHERE id=?", post));

        message.setText("How to sand oak?");
        submit.findViewById(R.id.sp_submit_btn).performClick();
        // Intents without a component are skipped until the feed intent that follows a successful
        // submit.
        Intent next;
        do {
            next = AppDriver.nextStarted();
        } while (next != null && next.getComponent() == null); // the permission request
        assertEquals(PostFeed_Activity.class.getName(), next.getComponent().getClassName());
        // The row must read "How to sand oak?/2/5": the new text with the original postType and
        // backdrop.
        assertTrue(AppDriver.waitFor(row("SELECT message||'/'||postType||'/'||backdrop FROM posts WHERE id=?",
                "How to sand oak?/2/5", post)));
        Activity feed = AppDriver.start(next);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(feed).contains("How to sand oak?")));
    }

    @Test
    public void theOwnerDeletesAPostFromItsPageOrItsCardAndItLeavesTheFeed() throws Exception {
        // Posts are added oldest first. Table, the newest, gets another user's comment so the
        // delete can be seen to remove comments too.
        int fromPage = addPost(me, "Bench", 1);
        int fromCard = addPost(me, "Stool", 1);
        int other = addUser("Other", "pass2");
        addPost(other, "Lamp", 1);
        int mine = addPost(me, "Table", 1);
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'Nice')", mine, other);
        Activity feed = startAs(me);
        Activity page = openNewest(feed);
        // A type-1 post's owner menu offers bump but not change status.
        assertNotNull(menu(page).findItem(R.id.action_bump));
        assertNull(menu(page).findItem(R.id.vp_change_status));

        menu(page).performIdentifierAction(R.id.vp_delete_post, 0);
        // The page finishes at once on delete, while the row's removal is waited for.
        assertTrue(page.isFinishing());
        assertTrue(AppDriver.waitFor(row("SELECT COUNT(*) FROM posts WHERE id=?", 0, mine)));
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM comments WHERE postID=?", mine));

        // the card's own delete takes the card off the feed at once
        Activity again = startAs(me);
        // After the delete, Lamp is the newest post. As another user's card its extra options stay
        // GONE, and card 1 is Stool.
        RecyclerView list = feedList(again, 2);
        assertEquals("Lamp", ((TextView) list.getChildAt(0).findViewById(R.id.post_message)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.post_extra_options_layout).getVisibility());
        // Three items remain: Bench, Stool and Lamp. Deleting Stool from its card drops the
        // adapter to 2 and leaves Bench stored.
        assertEquals(3, list.getAdapter().getItemCount());
        list.getChildAt(1).findViewById(R.id.post_menu_button).performClick();
        list.getChildAt(1).findViewById(R.id.post_menu_delete_button).performClick();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.waitFor(row("SELECT COUNT(*) FROM posts WHERE id=?", 0, fromCard)));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM posts WHERE id=?", fromPage));
    }

    @Test
    public void theOwnerBumpsAPostToTheTopOnce() throws Exception {
        int post = addPost(me, "Crate", 1);
        // Crate gets an old datePosted and no originalDate, and Newer is added after it, so Crate
        // starts as card 1.
        insert("UPDATE posts SET datePosted='2020-01-02 03:04:05', originalDate=NULL WHERE id=?", post);
        addPost(me, "Newer", 1);
        Activity feed = startAs(me);
        RecyclerView list = feedList(feed, 2);
        list.getChildAt(1).findViewById(R.id.post_card).performClick();
        Activity page = AppDriver.start(AppDriver.nextStarted());

        menu(page).performIdentifierAction(R.id.action_bump, 0);
        assertEquals("Your post has been bumped to the top of the feed", ShadowToast.getTextOfLatestToast());
        // Bumping keeps the old datePosted in originalDate; the expected text is that timestamp as
        // queryValue prints it.
        assertTrue(AppDriver.waitFor(row("SELECT originalDate FROM posts WHERE id=?", "2020-01-02 03:04:05.0",
                post)));
        // A second bump of the same post is refused with a toast.
        menu(page).performIdentifierAction(R.id.action_bump, 0);
        assertEquals("Unable to bump post", ShadowToast.getTextOfLatestToast());

        // A fresh feed now lists Crate first.
        Activity again = startAs(me);
        assertEquals("Crate", ((TextView) feedList(again, 1).getChildAt(0).findViewById(R.id.post_message))
                .getText().toString());
    }
}
