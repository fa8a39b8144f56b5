/*
 * Robolectric tests for the post screen, run against the stub server. Each test fills the database
 * through the base class's addUser, addPost and insert, with image files where a post or comment
 * needs them. It then starts the app as a saved user with openFirstPost, taps the first feed card
 * and checks the post screen's collage, full-screen viewer, comment paging, comment likes and
 * deletes, and refresh against those rows. openFirstPost resets the static Constants before each
 * start, and forgetPost clears the open post afterwards, so no test inherits another's state in
 * the shared JVM. Between taps and database checks, the tests wait on AppDriver or advance the
 * main looper with idle.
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
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.View.FullScreenImage_Activity;

import diystub.AppDriver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** View a post from a feed card: its image collage, the full screen viewer, and its comments. */
public class ViewPostTest extends AppTestBase {

    /**
     * Writes a w by h gradient JPEG, creating missing folders first. Red rises with x, green with
     * y, and blue stays at 0x60, so for w=400 the pixel at x=200 has red 200*255/400 = 127.
     */
    static void jpeg(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x60);
            }
        }
        ImageIO.write(img, "jpg", file);
    }

    /** An uploaded post image (and its thumbnail "<name>t") as the submit screen leaves them. */
    void postImage(int userId, int postId, String name) throws Exception {
        // The files go under user<userId> in the server's image root. The row stores the names
        // without extension and the thumbnail as name plus "t", and always records 400x300, the
        // size of the main file written just above.
        Path dir = server.imageRoot().resolve("user" + userId);
        jpeg(dir.resolve(name + ".jpg").toFile(), 400, 300);
        jpeg(dir.resolve(name + "t.jpg").toFile(), 200, 150);
        insert("INSERT INTO post_images (postID, userID, imageURL, thumbnail, width, height) VALUES (?, ?, ?, ?, 400, 300)",
                postId, userId, name, name + "t");
    }

    /** The post opened last stays in Constants, which a later feed start in this JVM would refresh. */
    @After
    public void forgetPost() {
        Constants.CURRENT_POST = -1;
    }

    /**
     * Runs every main-looper task that falls due within the next ms milliseconds of the paused
     * clock, such as posted UI updates and delayed animations.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * text, or null when none does.
     */
    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(Activity a, String text) {
        // If no view shows the text, byText gives null and the click throws a
        // NullPointerException, which fails the test.
        byText(a.getWindow().getDecorView(), text).performClick();
    }

    /** Starts the app as the saved user, taps the first feed card and returns the post screen with its comments. */
    static Activity openFirstPost(AppTestBase test, int userId, String username) {
        // All four statics are reset so that this start does not depend on what an earlier test
        // left behind.
        Constants.BANNED = false;
        Constants.ADMIN = false;
        Constants.CURRENT_POST = -1;
        Constants.USER_ID = -1; // as in a fresh app process, so the saved user is loaded
        // commit() writes synchronously, so the saved username is in place before startAs launches
        // the app.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("username", username).commit();
        Activity feed = test.startAs(userId);
        RecyclerView cards = feed.findViewById(R.id.post_feed_list);
        assertTrue(AppDriver.waitFor(() -> cards.getChildCount() > 0));
        // The first attached card is the top one, which is the only post in most of these tests.
        cards.getChildAt(0).performClick();
        // The post screen is built from the intent that the card click left behind.
        Activity post = AppDriver.start(AppDriver.nextStarted());
        assertTrue("the post's comments are loaded", AppDriver.waitForBackgroundWork());
        // Lets UI work that was posted after the background loads finish run before the caller
        // inspects views.
        idle(50);
        return post;
    }

    /**
     * Searches only the rows that the RecyclerView has attached, so a comment that is scrolled out
     * of view, or deleted, gives null.
     */
    static View commentRow(Activity post, String message) {
        RecyclerView list = post.findViewById(R.id.view_comment_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (message.equals(((TextView) row.findViewById(R.id.comment_message_txt)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void postFromAFeedCardShowsItsImagesFullScreenAndItsComments() throws Exception {
        int anna = addUser("Anna", "pw1");
        int ben = addUser("Ben", "pw2");
        int post = addPost(anna, "Paint the old shelf white", 1);
        for (int i = 0; i < 4; i++) {
            // Creates four post images, from 1519900000000 to 1519900000003, each with its
            // thumbnail.
            postImage(anna, post, "151990000000" + i);
        }
        // Creates 22 comments, tip 1 to tip 22. Even i goes to Anna and odd i to Ben, and each is
        // inserted after the last, so tip 22 is the newest of these.
        for (int i = 1; i <= 22; i++) {
            insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, ?)", post, i % 2 == 0 ? anna : ben, "tip " + i);
        }
        // Post id 0 only puts the comment image's files on disk, plus a row that belongs to no
        // post, so the comment below can point at it.
        postImage(anna, 0, "1519900000009");
        insert("INSERT INTO comments (postID, userID, comment, commentImage, fileExt, thumbnail, width, height, orientation)"
                + " VALUES (?, ?, 'see mine', '1519900000009', '.jpg', '1519900000009t', 400, 300, 1)", post, anna);

        Activity view = openFirstPost(this, ben, "Ben");
        List<String> texts = AppDriver.visibleTexts(view);
        assertTrue(texts.toString(), texts.containsAll(List.of("Anna's Post", "Anna", "Paint the old shelf white", "Page 1 of 2", "see mine")));
        view.findViewById(R.id.vp_next_btn).performClick();
        assertEquals("Page 2 of 2", ((TextView) view.findViewById(R.id.vp_imagecount_text)).getText().toString());
        view.findViewById(R.id.vp_previous_btn).performClick();
        idle(500);

        // first page of 20 comments, newest first; the footer loads the other 3
        RecyclerView comments = view.findViewById(R.id.view_comment_list_view);
        // There are 23 comments in all: "see mine" is the newest, followed by tip 22 down to tip
        // 4, which fills a page of 20. The load-more footer row makes 21.
        assertEquals(21, comments.getAdapter().getItemCount());
        comments.scrollToPosition(20);
        idle(50);
        View more = comments.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.com_more_btn);
        assertTrue(more.isShown());
        more.performClick();
        // The remaining 3 comments are added, and with the footer row still counted the total
        // becomes 23 + 1 = 24.
        assertTrue(AppDriver.waitFor(() -> comments.getAdapter().getItemCount() == 24));
        assertEquals(24, comments.getAdapter().getItemCount());

        // the second image of the collage opens the viewer on that image; a tap toggles the overlay
        ViewPager collage = view.findViewById(R.id.view_image_pager);
        // The collage's second image (f_image_view2) should open the viewer at index 1 of the
        // post's 4 images.
        collage.getChildAt(0).findViewById(R.id.f_image_view2).performClick();
        Intent full = AppDriver.nextStarted();
        assertEquals("post", full.getStringExtra("LIST_TYPE"));
        Activity viewer = AppDriver.start(full);
        ViewPager pages = viewer.findViewById(R.id.imageslide_pager);
        assertEquals(4, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        View header = viewer.findViewById(R.id.fs_header);
        ImageView image = pages.getChildAt(0).findViewById(R.id.fs_page_image);
        // Picasso hands its images on in batches as the clock runs
        assertTrue(AppDriver.waitFor(() -> {
            idle(50);
            return image.getDrawable() != null;
        }));
        assertNotNull(image.getDrawable());
        // The first tap hides the header and the second shows it again. The 400 ms idle lets the
        // toggle finish before visibility is read.
        image.performClick();
        idle(400);
        assertEquals(View.GONE, header.getVisibility());
        image.performClick();
        idle(400);
        assertEquals(View.VISIBLE, header.getVisibility());
        viewer.findViewById(R.id.fs_like_btn).performClick();
        assertTrue("the like is answered", AppDriver.waitForBackgroundWork());
        // The like from the viewer is stored under the viewing user, Ben, not under the post's
        // author.
        assertEquals(ben, queryValue("SELECT userID FROM post_likes WHERE postID=?", post));

        // a comment's image opens the viewer on the comment images, with its author and text
        commentRow(view, "see mine").findViewById(R.id.comment_image).performClick();
        Intent commentImages = AppDriver.nextStarted();
        assertEquals(FullScreenImage_Activity.class.getName(), commentImages.getComponent().getClassName());
        Activity commentViewer = AppDriver.start(commentImages);
        assertEquals(1, ((ViewPager) commentViewer.findViewById(R.id.imageslide_pager)).getAdapter().getCount());
        assertTrue(AppDriver.visibleTexts(commentViewer).containsAll(List.of("Anna", "see mine")));
    }

    @Test
    public void commentsAreLikedUnlikedAndOnlyOwnOnesDeleted() throws Exception {
        int anna = addUser("Anna", "pw1");
        int ben = addUser("Ben", "pw2");
        int post = addPost(anna, "Tile the bathroom", 1);
        // insert returns the new row's id, which the later database checks use.
        int annas = insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'use spacers')", post, anna);
        int bens = insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'thanks')", post, ben);

        Activity view = openFirstPost(this, ben, "Ben");
        View row = commentRow(view, "use spacers");
        // With the server unreachable, the like gets no like id back. The count must stay at 0
        // and, as checked below, no crash screen may open.
        offline(() -> row.findViewById(R.id.comment_like_btn).performClick()); // no like id comes back
        assertEquals("0", ((TextView) row.findViewById(R.id.comment_like_count)).getText().toString());
        // Back online, the like goes through. The count shows 1, and the stored row carries Ben's
        // id.
        row.findViewById(R.id.comment_like_btn).performClick();
        assertEquals("1", ((TextView) row.findViewById(R.id.comment_like_count)).getText().toString());
        assertEquals(ben, queryValue("SELECT userGiv FROM comment_likes WHERE commentID=?", annas));
        assertNull("no crash report", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Tapping again unlikes at once in the UI. The server then deletes the row, leaving
        // comment_likes empty.
        row.findViewById(R.id.comment_like_btn).performClick();
        assertEquals("0", ((TextView) row.findViewById(R.id.comment_like_count)).getText().toString());
        assertTrue("the unlike is answered", AppDriver.waitForBackgroundWork());
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM comment_likes"));

        // Ben is not the author of Anna's comment, so its delete option stays hidden.
        assertEquals(View.GONE, row.findViewById(R.id.com_opt_delete_btn).getVisibility());
        View own = commentRow(view, "thanks");
        // Tapping the text of his own comment reveals the delete option.
        own.findViewById(R.id.comment_message_txt).performClick();
        View delete = own.findViewById(R.id.com_opt_delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Gives the row's removal time to run on the looper before the list is checked.
        idle(1000);
        assertTrue(AppDriver.waitFor(() -> commentRow(view, "thanks") == null));
        assertTrue("the delete is answered", AppDriver.waitForBackgroundWork());
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM comments WHERE id=?", bens));
        // Only Anna's "use spacers" comment remains.
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM comments"));
    }

    @Test
    public void aPostWithoutImagesOrCommentsSaysSoAndRefreshShowsNewComments() throws Exception {
        int anna = addUser("Anna", "pw1");
        int ben = addUser("Ben", "pw2");
        int post = addPost(anna, "Fix a dripping tap", 1);

        Activity view = openFirstPost(this, ben, "Ben");
        // With no images, the collage pager is hidden rather than shown empty.
        assertEquals(View.GONE, view.findViewById(R.id.view_image_pager).getVisibility());
        assertTrue(AppDriver.visibleTexts(view).contains("No comments yet"));

        // This comment is inserted after the screen has loaded, so it can only appear if Refresh
        // fetches the comments again.
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'new washer')", post, anna);
        click(view, "Refresh");
        assertTrue(AppDriver.waitFor(() -> commentRow(view, "new washer") != null));
        idle(50);
        assertNotNull(commentRow(view, "new washer"));
    }
}
