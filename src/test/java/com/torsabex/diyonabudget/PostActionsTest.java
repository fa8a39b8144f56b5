/*
 * Tests a logged-in user's actions on a post, both on feed cards and on the post page: like, love
 * behind a rewarded-video prompt, watch, scrapbook saves and the watch hint after commenting. Ann
 * owns both seeded posts and has already loved Pallet shelf. Ben is the acting user, and every row
 * check counts Ben's rows for one post. Buttons are tapped through helpers that wait for each
 * request's answer. The server database is queried directly to confirm what was stored, or altered
 * to make a request fail.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torsabex.diyonabudget.Controller.Adapters_List.PostCard_List_Adapter3;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Post;

import diystub.AppDriver;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Like, love (rewarded video), watch (with the watch hint) and save to scrapbook, on feed cards and the post page. */
public class PostActionsTest extends AppTestBase {

    private int ann, ben, shelf, lamp;

    @Before
    public void seed() throws Exception {
        // CURRENT_POST is static; it is cleared before each test as well as after.
        Constants.CURRENT_POST = -1;
        ann = addUser("Ann", "pw1");
        ben = addUser("Ben", "pw2");
        shelf = addPost(ann, "Pallet shelf", 1);
        // Two images give the post page a pager; the scrap test uses the second one.
        image(shelf, "1519900000001");
        image(shelf, "1519900000002");
        // Lamp is added last, so it is the newer of the two posts.
        lamp = addPost(ann, "Jar lamp", 1);
        // Ann's love starts Pallet shelf at a love count of 1, so Ben's love makes it 2.
        insert("INSERT INTO loves (userID, postID) VALUES (?, ?)", ann, shelf);
    }

    @After
    public void forgetOpenedPost() {
        Constants.CURRENT_POST = -1; // a later feed start must not refresh a post of this test's server
    }

    private void image(int postId, String name) throws Exception {
        // Files go under the server's image root in Ann's folder, whatever postId is given, as Ann
        // owns every seeded post.
        Path dir = Files.createDirectories(server.imageRoot().resolve("user" + ann));
        // A blank 300 by 200 image is written twice, as the full file and a thumbnail ending in
        // "t". The row's width and height match, and both reappear in the saved scrap.
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", dir.resolve(name + ".jpg").toFile());
        ImageIO.write(img, "jpg", dir.resolve(name + "t.jpg").toFile());
        insert("INSERT INTO post_images (postID, userID, imageURL, fileExt, thumbnail, width, height, orientation)"
                + " VALUES (?, ?, ?, '.jpg', ?, 300, 200, 1)", postId, ann, name, name + "t");
    }

    private long rows(String table, int postId) {
        try {
            // The table name is joined into the SQL, so only fixed names are passed in. Checked
            // exceptions are rethrown unchecked so the count can run inside a lambda.
            return ((Number) queryValue("SELECT COUNT(*) FROM " + table + " WHERE postID=? AND userID=?", postId, ben))
                    .longValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitRows(PostActionsTest t, String table, int postId, long n) {
        // The failure message includes the latest toast, which shows why a request did not land.
        assertTrue(table + " rows, last toast " + ShadowToast.getTextOfLatestToast(),
                AppDriver.waitFor(() -> t.rows(table, postId) == n));
    }

    private static View card(RecyclerView list, int postId) {
        // More than one attached card is awaited, as both seeded posts are looked up. A post
        // without an attached card fails the test.
        assertTrue(AppDriver.waitFor(() -> list.getChildCount() > 1));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holder(list, list.getChildAt(i)).post2._id == postId) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card for post " + postId);
    }

    private static PostCard_List_Adapter3.PostHolder holder(RecyclerView list, View card) {
        return (PostCard_List_Adapter3.PostHolder) list.getChildViewHolder(card);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the last dialog shown and waits for what the answer asks of the server. */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        assertTrue(AppDriver.waitForBackgroundWork());
    }

    /** Taps a like, love or watch button and waits until its request is answered (it is disabled till then). */
    private static void tap(View button) {
        // The first wait lets an earlier request finish before the click; the second waits for
        // this click's answer.
        assertTrue(AppDriver.waitFor(button::isEnabled));
        button.performClick();
        assertTrue(AppDriver.waitFor(button::isEnabled));
    }

    private static void toast(String text) {
        assertTrue(text, AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private static Activity openFromCard(View card) {
        card.findViewById(R.id.post_comments_button).performClick();
        Activity post = AppDriver.start(AppDriver.nextStarted());
        assertTrue("the post's comments are loaded", AppDriver.waitForBackgroundWork());
        return post;
    }

    /** Types a comment into the post page's field and taps Send. */
    private static void comment(Activity post, String words) {
        EditText field = post.findViewById(R.id.submit_comment_txt);
        field.requestFocus();
        shadowOf(post).setCurrentFocus(field);
        field.setText(words);
        // The Send button is found by its label anywhere inside the comment card.
        find((ViewGroup) post.findViewById(R.id.view_comment_card), "Send").performClick();
        assertTrue("the comment is answered", AppDriver.waitForBackgroundWork());
    }

    private static View find(ViewGroup group, String label) {
        // Depth-first search for the first Button whose text equals the label exactly; returns
        // null when none matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                return v;
            }
            View inner = v instanceof ViewGroup ? find((ViewGroup) v, label) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void feedCardLikeWatchAndLoveAreStoredAndShownAgainAfterAReload() {
        // Cards are found by the post bound to their holder, not by position.
        RecyclerView list = startAs(ben).findViewById(R.id.post_feed_list);
        View card = card(list, shelf);

        offline(() -> tap(card.findViewById(R.id.post_like_button))); // unanswered: the post stays unliked
        toast("Something went wrong");
        assertEquals(R.mipmap._like_unselected,
                shadowOf(card.findViewById(R.id.post_like_button).getBackground()).getCreatedFromResId());
        // Online, the like is stored as one row for Ben and the card's count shows 1.
        tap(card.findViewById(R.id.post_like_button));
        assertEquals(1, rows("post_likes", shelf));
        toast("Liked");
        assertEquals("1", text(card, R.id.post_likes));

        // the options menu's like button undoes it, and both like buttons follow
        card.findViewById(R.id.post_menu_button).performClick();
        // The menu's like undoes the card's like: the row is gone, the count is back to 0 and the
        // card's own like icon is unselected.
        tap(card.findViewById(R.id.post_menu_like_button));
        assertEquals(0, rows("post_likes", shelf));
        assertEquals("0", text(card, R.id.post_likes));
        assertEquals(R.mipmap._like_unselected,
                shadowOf(card.findViewById(R.id.post_like_button).getBackground()).getCreatedFromResId());
        // Liking again and watching set up the state the reload below checks.
        tap(card.findViewById(R.id.post_like_button));
        tap(card.findViewById(R.id.post_menu_watch_button));
        assertEquals(1, rows("watches", shelf));
        toast("Watching");

        // Love is not sent at once: a dialog comes first, and only the positive answer stores a
        // love row.
        card.findViewById(R.id.post_menu_love_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // watch the video
        waitRows(this, "loves", shelf, 1);

        // declining the video on the other card gives no love; the ad was loaded again for it
        View other = card(list, lamp);
        other.findViewById(R.id.post_menu_button).performClick();
        other.findViewById(R.id.post_menu_love_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves no love row for Lamp.
        assertEquals(0, rows("loves", lamp));

        // A fresh feed start reads the state back from the server: Pallet shelf is liked, watched
        // and loved, with loveCount 2 from Ann's and Ben's loves.
        RecyclerView again = startAs(ben).findViewById(R.id.post_feed_list);
        Post shown = holder(again, card(again, shelf)).post2;
        assertTrue(shown.liked && shown.watched && shown.loved);
        assertEquals("1", text(card(again, shelf), R.id.post_likes));
        assertEquals(2, shown.loveCount);
        assertFalse(holder(again, card(again, lamp)).post2.loved);
    }

    @Test
    public void postPageLikeLoveAndScrapFollowAndTheFeedCardShowsThemOnReturn() throws Exception {
        Activity feed = startAs(ben);
        RecyclerView list = feed.findViewById(R.id.post_feed_list);
        Activity post = openFromCard(card(list, shelf));

        // The page's like is stored the same way as a card's.
        tap(post.findViewById(R.id.view_like_btn));
        assertEquals(1, rows("post_likes", shelf));
        assertEquals("1", text(post.getWindow().getDecorView(), R.id.view_like_count));

        // As on the card, the page's love needs the positive answer; the count text then reads
        // "Love: 2".
        post.findViewById(R.id.view_love_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitRows(this, "loves", shelf, 1);
        assertEquals("Love: 2", text(post.getWindow().getDecorView(), R.id.view_love_count));
        // Tapping love on a loved post removes Ben's love directly, with no dialog, leaving Ann's:
        // "Love: 1".
        tap(post.findViewById(R.id.view_love_btn));
        assertEquals(0, rows("loves", shelf));
        assertEquals("Love: 1", text(post.getWindow().getDecorView(), R.id.view_love_count));
        // loving again needs the video again, and one is ready
        post.findViewById(R.id.view_love_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Showing some love", title());
        answer(DialogInterface.BUTTON_NEGATIVE);

        // the scrap button over the second image: cancel saves nothing, save stores the text
        ViewGroup pager = post.findViewById(R.id.view_image_pager);
        // f_play_btn2 sits over the second image; cancel removes the scrap dialog's text field
        // from the pager.
        pager.findViewById(R.id.f_play_btn2).performClick();
        pager.findViewById(R.id.scrap_sub_cancel).performClick();
        assertNull(pager.findViewById(R.id.dialog_scrap_text));
        pager.findViewById(R.id.f_play_btn2).performClick();
        ((EditText) pager.findViewById(R.id.dialog_scrap_text)).setText("Use in the garage");
        server.db().createStatement().execute("ALTER TABLE scraps RENAME TO scraps_off"); // the server fails the save
        pager.findViewById(R.id.scrap_sub_btn).performClick();
        toast("Could not save to your Scrapbook");
        // After the failure the dialog stays open with its text, so the same save can be sent
        // again.
        assertTrue(pager.findViewById(R.id.dialog_scrap_text).isShown());
        // Restoring the table name lets the retry succeed.
        server.db().createStatement().execute("ALTER TABLE scraps_off RENAME TO scraps");
        pager.findViewById(R.id.scrap_sub_btn).performClick();
        pager.findViewById(R.id.scrap_sub_cancel).performClick(); // closed while the save is on its way
        waitRows(this, "scraps", shelf, 1);
        // The row holds the typed text, the second image's thumbnail URL under Ann's folder, and
        // the 300 by 200 size set in image().
        assertEquals("Use in the garage|http://images.example/app/publicImages/user" + ann + "/1519900000002t.jpg|300|200",
                queryValue("SELECT scrapText || '|' || scrapURL || '|' || width || '|' || height FROM scraps"));
        // Closing the dialog early does not stop the save: the row still lands, the field stays
        // gone and the success toast still shows.
        assertTrue(AppDriver.waitFor(() -> pager.findViewById(R.id.dialog_scrap_text) == null));
        toast("Saved to your Scrapbook");

        post.onBackPressed();
        // The card read after the resume matches the page: liked and saved, no longer loved, one
        // like.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(feed);
        assertTrue("the feed's card is refreshed", AppDriver.waitForBackgroundWork());
        Post shown = holder(list, card(list, shelf)).post2;
        assertTrue(shown.liked && shown.saved && !shown.loved);
        assertEquals("1", text(card(list, shelf), R.id.post_likes));
    }

    @Test
    public void commentingOnAnUnwatchedPostOffersToWatchItUnlessAutoWatchIsOn() {
        // With auto-watch off and the hint on, commenting on an unwatched post asks whether to
        // watch it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("autoWatch", false).putBoolean("commentWatchHint", true).commit();
        Activity feed = startAs(ben);
        RecyclerView list = feed.findViewById(R.id.post_feed_list);
        Activity post = openFromCard(card(list, shelf));
        // Dialogs shown so far are counted, so each check measures only the new ones.
        int shown = ShadowDialog.getShownDialogs().size();

        comment(post, ""); // nothing to send: no comment and no hint
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        comment(post, "Nice shelf");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Watch this post?", title());
        // Accepting the hint stores a watch row beside Ben's single comment; the empty attempt
        // sent none.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitRows(this, "watches", shelf, 1);
        assertEquals(1, rows("comments", shelf));

        tap(post.findViewById(R.id.post_watch_button)); // unwatch
        assertEquals(0, rows("watches", shelf));
        toast("Stopped watching");
        comment(post, "Which wood?");
        answer(DialogInterface.BUTTON_NEGATIVE); // don't show again
        comment(post, "Thanks");
        // After the negative answer, the Thanks comment shows no dialog. Only two hints appear in
        // all, no watch is added, and commentWatchHint is saved as false.
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertEquals(0, rows("watches", shelf));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(post).getBoolean("commentWatchHint", true));

        // with auto-watch on, a comment watches the post at once
        post.onBackPressed();
        // Auto-watch is turned on in the same preferences before Lamp's page opens. A comment
        // there stores a watch row with no dialog.
        PreferenceManager.getDefaultSharedPreferences(post).edit().putBoolean("autoWatch", true).commit();
        Activity lampPage = openFromCard(card(list, lamp));
        comment(lampPage, "Bright idea");
        waitRows(this, "watches", lamp, 1);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }
}
