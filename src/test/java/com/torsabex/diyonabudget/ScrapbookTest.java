/*
 * Checks the scrapbook reached from the profile: listing scraps, opening a scrap's post, deleting
 * after a confirmation, and drawing over a scrap in Draw_Activity. seed writes a solid-blue image
 * as legs.jpg and lost.png into the server's image folder for the user. It then inserts two
 * scraps: one linked to a real post with text and size, and one linked to post 999 with empty
 * text. Helpers open the screens and wait for Picasso images through until, which advances the
 * main looper's clock on each check. count and legsUrl read the scraps table from inside wait
 * lambdas, relying on the seeded legs scrap having id 1.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.View.Draw_Activity;
import com.torsabex.diyonabudget.View.DrawingView;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import diystub.AppDriver;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scrapbook from the profile (load, open post, delete) and drawing on a scrap (Draw_Activity). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrapbookTest extends AppTestBase {

    /**
     * Colours are compared after masking with 0xFFFFFF, so alpha does not take part.
     */
    private static final int RED = 0xE53935; // R.color.unanswered_bg, the red swatch

    private int me;
    private int bench;
    /**
     * Set by openOwnScrapbook and reused to reopen the scrapbook after leaving the drawing screen.
     */
    private Activity profile;

    @Before
    public void seed() throws Exception {
        Constants.ADMIN = false;
        Constants.ADMIN_FULL_CONTROL = false;
        me = addUser("Maker", "secret1");
        bench = addPost(me, "Bench from pallets", 1);
        // A URL under publicImages/user<id>/ is served from imageRoot/user<id>, so the files
        // written here back the scrap URLs inserted below.
        Path dir = Files.createDirectories(server.imageRoot().resolve("user" + me));
        // A 120x80 image filled with 0x3366CC; the same pixels are saved once as JPEG and once as
        // PNG.
        BufferedImage blue = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 80; y++) {
                blue.setRGB(x, y, 0x3366CC);
            }
        }
        ImageIO.write(blue, "jpg", dir.resolve("legs.jpg").toFile());
        ImageIO.write(blue, "png", dir.resolve("lost.png").toFile());
        String url = "http://images.example/app/publicImages/user" + me + "/";
        // The first insert gets id 1 and the second id 2; legsUrl and the id = 3 lookup for the
        // saved scrap depend on this order.
        insert("INSERT INTO scraps (userID, postID, scrapURL, scrapText, width, height) VALUES (?, ?, ?, ?, 120, 80)",
                me, bench, url + "legs.jpg", "Legs idea");
        // Post 999 does not exist, so opening this scrap must fail; its empty text means no text
        // panel is shown.
        insert("INSERT INTO scraps (userID, postID, scrapURL, scrapText) VALUES (?, 999, ?, '')", me, url + "lost.png");
    }

    @Test
    public void ownScrapbookShowsScrapsOpensTheirPostsAndDeletesOnlyAfterYes() throws Exception {
        Activity book = openOwnScrapbook();
        // Position 0 holds the lost.png scrap (id 2) and position 1 the legs scrap, as the taps
        // below rely on.
        RecyclerView list = scraps(book, 2);
        assertEquals("[Scrapbook, ..., ..., Legs idea]", AppDriver.visibleTexts(book).toString());
        assertFalse(list.getChildAt(0).findViewById(R.id.scrap_text_layout).isShown()); // empty text: no panel

        list.getChildAt(1).findViewById(R.id.scrap_card).performClick();
        Intent opened = AppDriver.nextStarted();
        assertEquals(ViewPost_Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bench, ((Post) opened.getParcelableExtra("post"))._id);

        list.getChildAt(0).findViewById(R.id.scrap_card).performClick(); // its post 999 is gone
        assertEquals("This post has been deleted", ShadowToast.getTextOfLatestToast());
        // No activity starts within 500 ms of tapping the scrap whose post is gone.
        assertNull(AppDriver.nextStarted(500));

        View lost = list.getChildAt(0);
        lost.findViewById(R.id.scrap_options_btn).performClick();
        assertTrue(AppDriver.waitFor(() -> lost.findViewById(R.id.scrap_options).isShown()));
        lost.findViewById(R.id.scrap_delete).performClick();
        // The negative answer leaves both rows in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppDriver.waitForBackgroundWork());
        assertEquals(2L, queryValue("SELECT COUNT(*) FROM scraps"));
        lost.findViewById(R.id.scrap_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the positive answer the card leaves the grid first; the row is checked once the
        // background delete has finished.
        assertTrue(AppDriver.waitFor(() -> list.getChildCount() == 1));
        assertTrue("the delete is answered", AppDriver.waitForBackgroundWork());
        assertEquals("Legs idea", queryValue("SELECT scrapText FROM scraps"));
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM scraps"));
        assertEquals("[Scrapbook, ..., Legs idea]", AppDriver.visibleTexts(book).toString());
    }

    @Test
    public void editButtonDrawsInTheChosenColourAndSizeAndSavesANewScrapThatTheScrapbookShows() throws Exception {
        // Position 1 is the legs scrap, so legs.jpg becomes the drawing's background.
        Activity draw = openDrawing(openOwnScrapbook(), 1);
        DrawingView canvas = canvas(draw);
        // draw_cc opens the colour dialog and draw_sc the size dialog; cc_large gives a stroke
        // width of 50.
        draw.findViewById(R.id.draw_cc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cc_red).performClick();
        draw.findViewById(R.id.draw_sc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cc_large).performClick();
        assertEquals(RED, canvas.mPaint.getColor() & 0xFFFFFF);
        assertEquals(50f, canvas.mPaint.getStrokeWidth(), 0f);
        // (60, 60) lies on the segment from (20, 20) to (100, 100), so the 50-wide stroke covers
        // the pixel checked in the saved image.
        stroke(canvas, 20, 20, 100, 100, 200, 150);

        draw.findViewById(R.id.save_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // "Save new"
        // The new scrap (id 3) copies the post, user, text, width and height of the scrap it was
        // drawn from.
        assertTrue(AppDriver.waitFor(() -> count() == 3));
        assertEquals("Scrapbook image saved", ShadowToast.getTextOfLatestToast());
        String url = (String) queryValue("SELECT scrapURL FROM scraps WHERE id = 3 AND postID = ? AND userID = ?"
                + " AND scrapText = 'Legs idea' AND width = 120 AND height = 80", bench, me);
        String prefix = "http://images.example/app/publicImages/user" + me + "/";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(".jpg"));
        BufferedImage saved = ImageIO.read(server.imageRoot().resolve("user" + me + "/" + url.substring(prefix.length())).toFile());
        assertEquals(RED, saved.getRGB(60, 60) & 0xFFFFFF); // on the stroke
        // The expected colour is decoded from legs.jpg rather than taken as 0x3366CC, because JPEG
        // encoding can shift the stored colour.
        int blue = ImageIO.read(server.imageRoot().resolve("user" + me + "/legs.jpg").toFile()).getRGB(60, 40);
        // Reading (300, 300) requires the saved image to be at least 301 pixels on each side,
        // larger than the 120x80 source; that point is off the stroke and shows the background.
        assertEquals(blue, saved.getRGB(300, 300)); // the scrap image under it

        draw.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE); // "Exit"
        assertTrue(draw.isFinishing());
        Activity again = openScrapbookFrom(profile);
        // The new scrap is shown first, at position 0.
        Bitmap shown = loaded(scraps(again, 3).getChildAt(0));
        // Scales the saved point (60, 60) into the shown bitmap's size; for example, a bitmap half
        // the saved width gives x = 30. The check needs a high red channel and a low blue one
        // rather than an exact colour, which leaves room for scaling and compression.
        int pixel = shown.getPixel(60 * shown.getWidth() / saved.getWidth(), 60 * shown.getHeight() / saved.getHeight());
        assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xFF) > 0xC0 && (pixel & 0xFF) < 0x80);
    }

    @Test
    public void overwriteReplacesTheScrapImageAndAFailedUploadSavesNothing() throws Exception {
        Activity draw = openDrawing(openOwnScrapbook(), 1);
        stroke(canvas(draw), 10, 10, 60, 60);
        // The real port is kept so that it can be restored before the successful overwrite.
        String port = System.getProperty("diy.sftp.port");
        System.setProperty("diy.sftp.port", "1"); // the image store is unreachable
        draw.findViewById(R.id.save_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // "Save new"
        draw.findViewById(R.id.save_btn).performClick();
        answer(DialogInterface.BUTTON_NEUTRAL); // "Overwrite"
        // their uploads are refused before the image store is reachable again
        assertTrue(AppDriver.waitForBackgroundWork());
        // Both failed saves leave scrap 1 on its original URL.
        assertTrue(legsUrl().endsWith("/legs.jpg"));

        System.setProperty("diy.sftp.port", port);
        draw.findViewById(R.id.save_btn).performClick();
        answer(DialogInterface.BUTTON_NEUTRAL); // "Overwrite"
        // Overwrite changes scrap 1's URL in place instead of adding a row; String.valueOf keeps
        // the check from failing on a null URL.
        assertTrue(AppDriver.waitFor(() -> !String.valueOf(legsUrl()).endsWith("/legs.jpg")));
        assertEquals(2, count()); // nothing saved by the failed upload
        String url = legsUrl();
        // The uploaded file is named with digits only and a .jpg extension.
        assertTrue(url, url.matches("http://images\\.example/app/publicImages/user" + me + "/\\d+\\.jpg"));
        // The URL path from "user" onward resolves under imageRoot to the uploaded file.
        assertTrue(Files.isRegularFile(server.imageRoot().resolve(url.substring(url.indexOf("user")))));
        try (Stream<Path> files = Files.list(server.imageRoot().resolve("user" + me))) {
            assertEquals(3, files.count()); // legs.jpg, lost.png and the one upload
        }
        assertTrue("the upload's SFTP session is closed", AppDriver.waitFor(() -> server.sftpSessions() == 0));
    }

    @Test
    public void anotherUsersScrapbookHasNoOptions() throws Exception {
        int other = addUser("Other", "pw2222");
        // Moves existing posts five minutes back, so the post added next is strictly newer than
        // bench.
        server.db().createStatement().execute("UPDATE posts SET datePosted = DATEADD('MINUTE', -5, datePosted)");
        addPost(other, "Other lamp", 1); // the newest card
        // The other user's scrap points at my legs.jpg, so it has an image to load.
        insert("INSERT INTO scraps (userID, postID, scrapURL, scrapText) VALUES (?, ?, ?, 'Their idea')", other, bench,
                "http://images.example/app/publicImages/user" + me + "/legs.jpg");
        Activity feed = startAs(me);
        RecyclerView cards = feed.findViewById(R.id.post_feed_list);
        // The view holder for adapter position 0 is the newest card, the other user's post.
        assertTrue(AppDriver.waitFor(() -> cards.findViewHolderForAdapterPosition(0) != null));
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_username).performClick();
        Activity theirs = AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(theirs).contains("Other")));
        Activity book = openScrapbookFrom(theirs);
        View scrap = scraps(book, 1).getChildAt(0);
        assertEquals("[Scrapbook, Their idea]", AppDriver.visibleTexts(book).toString());
        // The options button is hidden on someone else's scrap.
        assertEquals(View.GONE, scrap.findViewById(R.id.scrap_options_btn).getVisibility());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        scrap.findViewById(R.id.scrap_edit).performClick();
        scrap.findViewById(R.id.scrap_delete).performClick();
        assertNull(AppDriver.nextStarted(500));
        // Tapping edit and delete directly starts no activity and opens no dialog.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    // ---- using the screens ----

    private Activity openOwnScrapbook() {
        // Opens the profile from the feed menu, stores it in profile, and waits for the user's
        // name before going on to the scrapbook.
        Activity feed = startAs(me);
        shadowOf(feed).clickMenuItem(R.id.profile);
        profile = AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(profile).contains("Maker")));
        return openScrapbookFrom(profile);
    }

    private static Activity openScrapbookFrom(Activity profile) {
        profile.findViewById(R.id.scrapbook_btn).performClick();
        return AppDriver.start(AppDriver.nextStarted());
    }

    /** The scrapbook grid once it shows count scraps with their images loaded. */
    private static RecyclerView scraps(Activity book, int count) {
        // Waits for exactly count cards, then for each card's image, so later pixel and text
        // checks see finished cards.
        RecyclerView list = book.findViewById(R.id.scrap_recycler);
        assertTrue(AppDriver.waitFor(() -> list.getChildCount() == count));
        for (int i = 0; i < count; i++) {
            loaded(list.getChildAt(i));
        }
        return list;
    }

    /**
     * Waits until Picasso has set a BitmapDrawable on the card's image and returns its bitmap.
     */
    private static Bitmap loaded(View scrap) {
        ImageView image = scrap.findViewById(R.id.scrap_image);
        assertTrue(until(() -> image.getDrawable() instanceof BitmapDrawable));
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Taps the scrap's options and edit; returns Draw_Activity once its image and canvas are there. */
    private static Activity openDrawing(Activity book, int position) {
        // Assumes the two seeded scraps are listed; position picks which one is edited.
        View scrap = scraps(book, 2).getChildAt(position);
        scrap.findViewById(R.id.scrap_options_btn).performClick();
        scrap.findViewById(R.id.scrap_edit).performClick();
        Intent intent = AppDriver.nextStarted();
        assertEquals(Draw_Activity.class.getName(), intent.getComponent().getClassName());
        Activity draw = AppDriver.start(intent);
        // Ready once the DrawingView has been added to canvas_layout and the background image has
        // loaded.
        assertTrue(until(() -> ((ViewGroup) draw.findViewById(R.id.canvas_layout)).getChildCount() > 0
                && ((ImageView) draw.findViewById(R.id.draw_bg)).getDrawable() instanceof BitmapDrawable));
        return draw;
    }

    /** Waits for the condition while the clock runs on (Picasso delivers its images in 200 ms batches). */
    private static boolean until(BooleanSupplier condition) {
        // Each check first advances the main looper's clock by 50 ms, so posted and delayed work
        // keeps running while the wait polls.
        return AppDriver.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /**
     * The DrawingView is the first child that Draw_Activity adds to canvas_layout.
     */
    private static DrawingView canvas(Activity draw) {
        return (DrawingView) ((ViewGroup) draw.findViewById(R.id.canvas_layout)).getChildAt(0);
    }

    /** A finger stroke through the points (x, y pairs). */
    private static void stroke(View canvas, float... xy) {
        // Every event shares one timestamp. The first pair is a DOWN, the rest are MOVEs, and an
        // UP repeats the last point; for example, (10, 10, 60, 60) gives DOWN at (10, 10), MOVE to
        // (60, 60) and UP at (60, 60). At least one pair is needed.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    /**
     * Clicks the button on the latest AlertDialog, then idles the main looper so the work the
     * click posted runs before the next step.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps queryValue's checked exception, so the count can be read inside waitFor lambdas.
     */
    private int count() {
        try {
            return ((Number) queryValue("SELECT COUNT(*) FROM scraps")).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Id 1 is the seeded legs scrap.
     */
    private String legsUrl() {
        try {
            return (String) queryValue("SELECT scrapURL FROM scraps WHERE id = 1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
