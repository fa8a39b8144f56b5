/*
 * Tests the post feed end to end against the base class's server and database. Seeding helpers
 * write posts, JPEG thumbnails under server.imageRoot with their post_images rows, and other rows;
 * startAs then opens the feed, and the tests read the cards off the RecyclerView. Loads finish
 * asynchronously, so checks go through until and shownWhen, which poll until the card count, the
 * first title and the swipe layout's refreshing flag match. Native graphics mode and a fixed
 * 360x640dp screen give the views real sizes, so pixel() can sample drawn colours and
 * scrollToBottom can use measured heights. swipe reaches the SwipeRefreshLayout's private listener
 * by reflection, and Created captures the activity that a retry recreates.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.NootList_Layout;
import com.torsabex.diyonabudget.Model.PostListScrollView;

import diystub.AppDriver;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The feed after login, its paging windows, sort, refresh, failure and the pop-ups after login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FeedTest extends AppTestBase {

    /**
     * Set by users() before each test; Bob is also the owner of every image written by images().
     */
    private int ann;
    private int bob;

    @Before
    public void users() throws Exception {
        // Clears the static state that the tip feed and ban tests change.
        Constants.CURRENT_POST = -1;
        Constants.BANNED = false;
        ann = addUser("Ann", "secret1");
        bob = addUser("Bob", "secret2");
    }

    @Test
    public void feedShowsStickyPostsImagesBannersAndOpensTheNootPanelFromTheLogo() throws Exception {
        // Arguments are user, title/message, postType and minutes ago. The sticky post is the
        // newest and is flagged afterwards.
        int sticky = post(ann, "Read the rules", 1, 0);
        sql("UPDATE posts SET sticky=TRUE WHERE id=?", sticky);
        // postType 1 shows no type layout. The assertions below tie types 2 and 22 to "Unanswered"
        // and "Answered", type 3 to the before-and-after block and type 4 to the poll layout.
        images(post(bob, "Shelf", 1, 1), 1, 0x2050E0);
        images(post(bob, "Kitchen", 1, 2), 5, 0xE03020);
        post(bob, "Which glue?", 2, 3);
        post(bob, "Glue found", 22, 4);
        images(post(bob, "Old chair", 3, 5), 2, 0x20C040);
        post(bob, "Paint colour?", 4, 6);
        insert("INSERT INTO noots (postID, userID, postTitle, message) VALUES (?, ?, 'Read the rules', 'Bob commented')",
                sticky, bob);

        Activity feed = startAs(ann);
        // The sticky post comes first, then the rest in order of age, newest first.
        assertEquals(Arrays.asList("Read the rules", "Shelf", "Kitchen", "Which glue?", "Glue found", "Old chair",
                "Paint colour?"), shownWhen(feed, 7));
        // A sticky card shows "STICKY" in place of its date.
        assertEquals("STICKY", text(card(feed, 0), R.id.post_dateposted));
        // each card's first image comes from the image server: left half of the picture in its own colour
        assertTrue(until(() -> near(pixel(card(feed, 1).findViewById(R.id.post_image1)), 0x2050E0)));
        assertTrue(until(() -> near(pixel(card(feed, 2).findViewById(R.id.post_image1)), 0xE03020)));
        assertEquals("+2 images", text(card(feed, 2), R.id.post_ex_images));
        assertEquals("Unanswered", text(card(feed, 3), R.id.post_question_status));
        assertEquals("Answered", text(card(feed, 4), R.id.post_question_status));
        assertTrue(card(feed, 5).findViewById(R.id.post_ba_a).isShown());
        assertTrue(card(feed, 6).findViewById(R.id.post_poll_layout).isShown());
        assertFalse(card(feed, 1).findViewById(R.id.postTypeLayout).isShown());
        // FontManager's fonts on the card
        assertNotEquals(((TextView) card(feed, 1).findViewById(R.id.post_username)).getTypeface(),
                new TextView(feed).getTypeface());
        assertTrue(feed.findViewById(R.id.adView).isShown());

        // the toolbar logo (its first child) toggles the noot panel, which fetches the noots on opening
        NootList_Layout noots = feed.findViewById(R.id.noot_layout);
        View logo = ((Toolbar) feed.findViewById(R.id.diy_toolbar)).getChildAt(0);
        logo.performClick();
        // The panel header counts the one seeded noot.
        assertTrue(until(() -> AppDriver.visibleTexts(feed).contains("Notifications (1)")));
        assertTrue(noots.isShown());
        logo.performClick();
        assertFalse(noots.isShown());
    }

    @Test
    public void pagingMovesTheWindowThroughTheCacheAndAsksTheServerOnlyPastIt() throws Exception {
        // One sticky post plus P1 to P24, with P1 the newest.
        int sticky = post(ann, "S", 1, 0);
        sql("UPDATE posts SET sticky=TRUE WHERE id=?", sticky);
        for (int i = 1; i <= 24; i++) {
            post(bob, "P" + i, 1, i);
        }
        Activity feed = startAs(ann);
        // The first window is S plus P1 to P10, so 11 cards.
        assertEquals(names("S", 1, 10), shownWhen(feed, 11));

        // past the cache: GET_POST_MORE with the cache size as offset (the sticky post counted)
        scrollToBottom(feed);
        // The window now holds 20 cards, P1 to P20, and the sticky post has dropped out.
        assertEquals(names(null, 1, 20), shownWhen(feed, 20, "P1"));
        scrollToBottom(feed);
        // The next window moves on to P5 to P24.
        assertEquals(names(null, 5, 24), shownWhen(feed, 20, "P5"));

        // back and forth within the cache, then past its end with nothing more on the server
        swipe(feed);
        // A swipe moves back through the cache to S plus P1 to P19, still 20 cards.
        assertEquals(names("S", 1, 19), shownWhen(feed, 20, "S"));
        scrollToBottom(feed);
        assertEquals(names(null, 5, 24), shownWhen(feed, 20, "P5"));
        // The server has nothing past P24, so once refreshing stops the cards stay the same.
        scrollToBottom(feed);
        assertTrue(until(() -> !((SwipeRefreshLayout) feed.findViewById(R.id.pf_swiperefresh)).isRefreshing()));
        assertEquals(names(null, 5, 24), shown(feed));

        // only at the cache's start does a swipe ask the server again
        post(bob, "New", 1, 0);
        // The first swipe only returns to the cache's start, so New is not shown yet.
        swipe(feed);
        assertEquals(names("S", 1, 19), shownWhen(feed, 20, "S"));
        swipe(feed);
        // At the cache's start the swipe reloads from the server: New plus P1 to P9, 10 cards,
        // with no sticky card.
        assertEquals(names("New", 1, 9), shownWhen(feed, 10, "New"));
    }

    @Test
    public void sortReloadsOnlyForANewChoiceAndRefreshKeepsIt() throws Exception {
        // P1 is the newest of the four. P3 gets the only comment.
        for (int i = 1; i <= 4; i++) {
            post(bob, "P" + i, 1, i);
        }
        int p3 = (Integer) queryValue("SELECT id FROM posts WHERE message='P3'");
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'a')", p3, ann);
        Activity feed = startAs(ann);
        assertEquals(names(null, 1, 4), shownWhen(feed, 4));
        // New is posted after the load, so any reload would show it, while a kept list would not.
        post(bob, "New", 1, 0);
        View sortBar = feed.findViewById(R.id.sort_layout);

        // the sort already chosen keeps the list as it is
        shadowOf(feed).clickMenuItem(R.id.action_sort);
        assertTrue(sortBar.isShown());
        // Newest is the current sort, so choosing it again only hides the bar.
        feed.findViewById(R.id.sort_newest_btn).performClick();
        assertFalse(sortBar.isShown());
        assertTrue("a reload would be answered by now", AppDriver.waitForBackgroundWork());
        assertEquals(names(null, 1, 4), shown(feed));
        // One love on P4, so the trending sort puts it first and the rest follow newest first.
        insert("INSERT INTO loves (userID, postID) VALUES (?, ?)", ann, queryValue("SELECT id FROM posts WHERE message='P4'"));
        shadowOf(feed).clickMenuItem(R.id.action_sort);
        feed.findViewById(R.id.sort_trending_btn).performClick();
        assertEquals(Arrays.asList("P4", "New", "P1", "P2", "P3"), shownWhen(feed, 5, "P4"));
        shadowOf(feed).clickMenuItem(R.id.action_sort);
        feed.findViewById(R.id.sort_comments_btn).performClick();
        // Sorting by comments puts P3, with the only comment, first.
        assertEquals(Arrays.asList("P3", "New", "P1", "P2", "P4"), shownWhen(feed, 5, "P3"));

        // P4 now has two comments against P3's one.
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'b')",
                queryValue("SELECT id FROM posts WHERE message='P4'"), ann);
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'c')",
                queryValue("SELECT id FROM posts WHERE message='P4'"), ann);
        // The refresh keeps the comment sort: P4 (2), P3 (1), then the rest newest first.
        shadowOf(feed).clickMenuItem(R.id.action_refresh);
        assertEquals(Arrays.asList("P4", "P3", "New", "P1", "P2"), shownWhen(feed, 5, "P4"));
    }

    @Test
    public void aFailedLoadShowsTheRetryTextWhoseTapLoadsAgain() throws Exception {
        post(bob, "P1", 1, 1);
        // With the table renamed, the feed's load fails and the retry text appears.
        sql("ALTER TABLE post_images RENAME TO post_images_off");
        Activity feed = startAs(ann);
        View retry = feed.findViewById(R.id.failed_retry_txt);
        assertTrue(until(retry::isShown));
        assertTrue(AppDriver.visibleTexts(feed).contains("Loading failed. Tap to retry."));

        sql("ALTER TABLE post_images_off RENAME TO post_images");
        Activity[] made = new Activity[1];
        // Tapping retry makes a new activity, which Created captures so the test can read its
        // cards.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Created(made));
        retry.performClick();
        assertTrue(until(() -> made[0] != null));
        assertEquals(Arrays.asList("P1"), shownWhen(made[0], 1));
        assertFalse(made[0].findViewById(R.id.failed_retry_txt).isShown());
    }

    @Test
    public void versionMessageAndAdminReplyPopUpOnceAfterLogin() throws Exception {
        // The app_settings row at pos 2 holds the announced version's name and description.
        sql("UPDATE app_settings SET name='2.5', descr='New tools' WHERE pos=2");
        int message = insert("INSERT INTO admin_messages (userID, message, response) VALUES (?, 'Hi', 'Fixed now')", ann);
        post(bob, "P1", 1, 1);
        Activity feed = startAs(ann);
        shownWhen(feed, 1);
        // Two dialogs are expected: the version notice first, then the reply.
        assertTrue(until(() -> ShadowDialog.getShownDialogs().size() == 2));
        assertEquals(Arrays.asList("What's new - version 2.5", "New tools"), dialogTexts(0).subList(0, 2));
        assertEquals(Arrays.asList("A reply from the DIY team", "Fixed now"), dialogTexts(1).subList(0, 2));
        ((AlertDialog) ShadowDialog.getShownDialogs().get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> Boolean.TRUE.equals(value("SELECT isRead FROM admin_messages WHERE id=?", message))));

        // logged in again (now banned, which still lets the user browse): nothing new to show
        sql("UPDATE users SET note='BANNED - spam(3)' WHERE id=?", ann);
        feed = startAs(ann);
        shownWhen(feed, 1);
        assertTrue("the login's checks are answered", AppDriver.waitForBackgroundWork());
        // Still two dialogs in total: neither the version notice nor the read reply is shown
        // again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The "BANNED" note on the user sets the static flag at login.
        assertTrue(Constants.BANNED);

        // a newer version is announced once more
        sql("UPDATE app_settings SET name='2.6', descr='Polls' WHERE pos=2");
        feed = startAs(ann);
        shownWhen(feed, 1);
        // Only the new version notice is added, making three dialogs.
        assertTrue(until(() -> ShadowDialog.getShownDialogs().size() == 3));
        assertEquals("What's new - version 2.6", dialogTexts(2).get(0));
    }

    @Test
    public void tipFeedOpenedAfterViewingAPostShowsOnlyTipsUnderItsTitle() throws Exception {
        images(post(bob, "Old chair", 3, 1), 2, 0x20C040);
        // A current post is set, as after viewing one. It is type 2 and does not appear in the tip
        // feed.
        Constants.CURRENT_POST = post(bob, "Which glue?", 2, 2);
        post(bob, "Lamp", 1, 3);
        // The launcher finds the user through this saved "id" preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("id", ann).commit();
        // With the "_TIP_" search extra, only the type-3 post is listed, under the "Before and
        // After" title.
        Activity feed = AppDriver.follow(AppDriver.launcherIntent().putExtra("search", "_TIP_"), 2000);
        assertEquals(Arrays.asList("Old chair"), shownWhen(feed, 1));
        assertTrue(AppDriver.visibleTexts(feed).contains("Before and After"));
        assertTrue(card(feed, 0).findViewById(R.id.post_image_after).isShown());
    }

    // ---- seeding ----

    private void sql(String sql, Object... values) throws Exception {
        // Binds values to placeholders 1, 2, … in order. Runs an update and returns nothing.
        try (PreparedStatement statement = server.db().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private Object value(String sql, Object... values) {
        try {
            // Rethrown unchecked so that it can be used inside the lambdas given to until.
            return queryValue(sql, values);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A post whose title is its message, minutesAgo old (so the newest sort is their order). */
    private int post(int userId, String message, int postType, int minutesAgo) throws Exception {
        // The date is the current time to the second, shifted back: minutesAgo 5 gives five
        // minutes ago. The message doubles as the title.
        return insert("INSERT INTO posts (userID, title, message, postType, datePosted)"
                + " VALUES (?, ?, ?, ?, DATEADD('MINUTE', ?, LOCALTIMESTAMP(0)))", userId, message, message, postType,
                -minutesAgo);
    }

    /** count pictures of the post on the image server, each with its left half in the given colour. */
    private void images(int postId, int count, int rgb) throws Exception {
        // The folder and the rows always use Bob's id, whatever user owns the post.
        Path folder = server.imageRoot().resolve("user" + bob);
        Files.createDirectories(folder);
        BufferedImage picture = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 120; y++) {
                // The left 100 of the 200 columns get the colour; the right half is white.
                picture.setRGB(x, y, x < 100 ? rgb : 0xFFFFFF);
            }
        }
        for (int i = 0; i < count; i++) {
            // Only the thumbnail file is written. For post 7's second image, imageURL is p7_1,
            // thumbnail is tp7_1 and the file is tp7_1.jpg.
            String name = "p" + postId + "_" + i;
            ImageIO.write(picture, "jpg", folder.resolve("t" + name + ".jpg").toFile());
            insert("INSERT INTO post_images (postID, userID, imageURL, fileExt, thumbnail, width, height)"
                    + " VALUES (?, ?, ?, '.jpg', ?, 200, 120)", postId, bob, name, "t" + name);
        }
    }

    // ---- reading and using the screen ----

    private static boolean until(BooleanSupplier condition) {
        return AppDriver.waitFor(condition);
    }

    private static View card(Activity feed, int position) {
        // An index among the laid-out children, not an adapter position.
        return ((RecyclerView) feed.findViewById(R.id.post_feed_list)).getChildAt(position);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The title shown on each card, top to bottom (the seeded posts' titles are their messages). */
    private static List<String> shown(Activity feed) {
        // Reads only the cards currently laid out.
        RecyclerView list = feed.findViewById(R.id.post_feed_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.post_message));
        }
        return titles;
    }

    /** The cards once there are count of them (starting with first, if given), after the loading ends. */
    private static List<String> shownWhen(Activity feed, int count, String... first) {
        // until's result is ignored, so on a timeout the current cards are returned and the
        // caller's equality check reports the mismatch.
        until(() -> {
            List<String> titles = shown(feed);
            return titles.size() == count && (first.length == 0 || titles.get(0).equals(first[0]))
                    && !((SwipeRefreshLayout) feed.findViewById(R.id.pf_swiperefresh)).isRefreshing();
        });
        return shown(feed);
    }

    /**
     * For example, names("S", 1, 3) gives S, P1, P2, P3.
     */
    private static List<String> names(String head, int from, int to) {
        List<String> names = new ArrayList<>();
        if (head != null) {
            names.add(head);
        }
        for (int i = from; i <= to; i++) {
            names.add("P" + i);
        }
        return names;
    }

    private static void scrollToBottom(Activity feed) {
        PostListScrollView scroll = feed.findViewById(R.id.pf_scroll_view);
        // Content height minus viewport height is the largest scroll offset: for 3000 and 640 it
        // scrolls to 2360.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    /** A pull-down on the list: what the swipe layout does when the gesture completes. */
    private static void swipe(Activity feed) throws Exception {
        // Calls the private listener's onRefresh directly, skipping the gesture and its animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.findViewById(R.id.pf_swiperefresh))).onRefresh();
    }

    private static int pixel(View image) {
        // Before layout the width is 0. Returning 0 (black) makes near fail, so until keeps
        // polling.
        if (image.getWidth() == 0) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        // One eighth of the width falls inside the left, coloured half; the sample is taken at
        // half height.
        return bitmap.getPixel(image.getWidth() / 8, image.getHeight() / 2);
    }

    private static boolean near(int color, int rgb) {
        // Each channel must be within 39 of the target, which allows for JPEG and scaling error.
        // 0x2050E0 splits into red 32, green 80 and blue 224.
        return Math.abs(Color.red(color) - (rgb >> 16 & 255)) < 40 && Math.abs(Color.green(color) - (rgb >> 8 & 255)) < 40
                && Math.abs(Color.blue(color) - (rgb & 255)) < 40;
    }

    private static List<String> dialogTexts(int index) {
        Dialog dialog = ShadowDialog.getShownDialogs().get(index);
        List<String> texts = new ArrayList<>();
        // Depth-first in view order, so the title comes before the message, which the subList(0,
        // 2) checks rely on.
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Catches the activity that a recreate() makes. */
    private static final class Created implements Application.ActivityLifecycleCallbacks {
        /**
         * A one-element array works as a mutable holder that the test polls. Only
         * onActivityCreated writes to it; every other callback does nothing.
         */
        private final Activity[] made;

        Created(Activity[] made) {
            this.made = made;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            made[0] = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
