/*
 * Covers making posts on the submit screen, reached from the feed's menu or by sharing images to
 * the app. MediaStore serves the "media" content authority from a static list of temporary image
 * files that image() writes. The gallery and camera helpers hand the screen result intents that
 * point at those rows. Each test waits until every attachment reports uploaded, submits, then
 * checks the posts, post_images and poll_options tables and the files under the server's image
 * root. The @Before method resets the list and three static Constants fields, which would
 * otherwise carry over between tests.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.View.PostFeed_Activity;
import com.torsabex.diyonabudget.View.Submit_Activity;

import diystub.AppDriver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new post from the feed's menu or from images shared to the app. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class NewPostTest extends AppTestBase {

    /** The device's media store as the gallery and camera fill it: row n (from 1) is the n-th image file. */
    public static class MediaStore extends ContentProvider {
        /**
         * Index n-1 holds the path of the row with id n, so ids follow the order in which images
         * were written.
         */
        static final List<String> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String last = uri.getLastPathSegment();
            // A numeric last segment is the id, so ".../media/3" gives 3. Otherwise the first
            // selection argument is parsed as the id. With neither, the newest file is used: with
            // two files written, that gives 2.
            int id = last.matches("\\d+") ? Integer.parseInt(last) : args != null ? Integer.parseInt(args[0]) : files.size();
            MatrixCursor rows = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // "_data" gets the file path, "kind" always gets 1, and every other requested
                // column gets the id itself; exactly one row is returned.
                row[i] = projection[i].equals("_data") ? files.get(id - 1) : projection[i].equals("kind") ? 1 : id;
            }
            rows.addRow(row);
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new entry's id is one past the current count, the same id image() returns for
            // the next file it writes, so a file written after this insert lands on this id.
            return Uri.withAppendedPath(uri, String.valueOf(files.size() + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void mediaStore() {
        MediaStore.files.clear();
        Robolectric.setupContentProvider(MediaStore.class, "media");
        Constants.BANNED = false;
        Constants.VERIFY_POSTS = false;
        Constants.CURRENT_POST = 0;
    }

    /** Writes a real image file into the media store and returns its id there. */
    private static int image(String format, int w, int h, int rgb) throws Exception {
        // Fills every pixel with one colour and encodes it as a real file, so the app has
        // something to decode and measure; the 800 pixel width is checked later.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        File f = File.createTempFile("img", "." + format);
        f.deleteOnExit();
        ImageIO.write(img, format, f);
        MediaStore.files.add(f.getAbsolutePath());
        // The list size after the add is the new file's id, matching query's one-based lookup: the
        // first call returns 1, the second 2.
        return MediaStore.files.size();
    }

    private Submit_Activity openFromFeed(int user) {
        Activity feed = startAs(user);
        // The first activity reached may not be the feed, so each started intent is followed until
        // the feed is the current activity.
        while (!(feed instanceof PostFeed_Activity)) {
            feed = AppDriver.start(AppDriver.nextStarted());
        }
        // the feed's login and its pop-ups come first, not over the submit screen
        assertTrue(AppDriver.waitForBackgroundWork());
        shadowOf(feed).clickMenuItem(R.id.new_post);
        return (Submit_Activity) AppDriver.start(AppDriver.nextStarted());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps Gallery and has the picker hand back these media store images. */
    private static void pickFromGallery(Submit_Activity submit, int... ids) {
        ((ViewGroup) submit.findViewById(R.id.sp_open_camera_btn).getParent()).getChildAt(1).performClick();
        // The first id becomes the clip's raw URI item and the rest are appended in order. Each
        // URI's last segment decodes to "image:<id>", which is not numeric, so MediaStore.query
        // falls to its selection-argument branch for the id.
        ShadowActivity.IntentForResult pick = shadowOf(submit).getNextStartedActivityForResult();
        ClipData clip = null;
        for (int id : ids) {
            Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id);
            if (clip == null) {
                clip = ClipData.newRawUri("", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // Delivers RESULT_OK with the clip to the pending request, running the screen's result
        // handling as if the picker had returned.
        shadowOf(submit).receiveResult(pick.intent, Activity.RESULT_OK, data);
    }

    /** Taps Camera, "takes" a photo into the media store entry the app made, and returns. */
    private static void takePhoto(Submit_Activity submit, int rgb) throws Exception {
        submit.findViewById(R.id.sp_open_camera_btn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(submit).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Written only after the camera intent is started, so the photo takes the id handed out by
        // a preceding insert. The result then carries null data, as no picture travels in the
        // intent.
        image("jpg", 640, 480, rgb);
        shadowOf(submit).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private static void awaitUploaded(Submit_Activity submit, int count) {
        // Upload counts as done only when the count matches, every attachment is flagged uploaded
        // and the uploading view is gone, so the test never acts between the last flag and the
        // view update.
        assertTrue(AppDriver.waitFor(() -> submit.attachments.size() == count
                && submit.attachments.stream().allMatch(a -> a.isUploaded)
                && submit.findViewById(R.id.sp_uploading_view).getVisibility() == View.GONE));
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Walks the latest dialog's whole view tree, keeping only texts that are shown, so dialog
        // messages can be matched regardless of their layout.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView && v.isShown()) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private static void tapDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppDriver.waitFor(() -> true, 0);
    }

    private static Activity submitAndFollow(Submit_Activity submit) {
        // Clearing earlier started intents makes nextStarted return the one this submit caused,
        // not a leftover from opening the screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        submit.findViewById(R.id.sp_submit_btn).performClick();
        Intent feed = AppDriver.nextStarted();
        assertEquals(PostFeed_Activity.class.getName(), feed.getComponent().getClassName());
        assertTrue(submit.isFinishing());
        return AppDriver.start(feed);
    }

    private int newestPost() throws Exception {
        // The highest id is taken to be the post the test just made, which holds because each test
        // submits its posts one at a time.
        return ((Number) queryValue("SELECT MAX(id) FROM posts")).intValue();
    }

    @Test
    public void regularPostWithTwoGalleryImagesIsUploadedStoredAndShownInTheFeed() throws Exception {
        int ann = addUser("Ann", "secret1");
        Submit_Activity submit = openFromFeed(ann);
        assertTrue(AppDriver.visibleTexts(submit).containsAll(List.of("New Post", "Regular", "Poll", "Submit")));
        type(submit, R.id.sp_message_txt, "My shelf from pallets");
        // Records every text the percentage label takes, so the check after upload sees whether
        // "100%" was ever shown, not only the final text.
        List<String> progress = new ArrayList<>();
        ((TextView) submit.findViewById(R.id.sp_upload_percentage)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                progress.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        pickFromGallery(submit, image("jpg", 800, 600, 0x3366cc), image("png", 300, 400, 0xcc6633));
        awaitUploaded(submit, 2);
        assertTrue("progress shown: " + progress, progress.contains("100%"));
        RecyclerView strip = submit.findViewById(R.id.images_recycler);
        assertEquals(View.VISIBLE, submit.findViewById(R.id.imagelist_layout).getVisibility());
        assertEquals(2, strip.getAdapter().getItemCount());

        Activity feed = submitAndFollow(submit);
        int post = newestPost();
        assertEquals("My shelf from pallets", queryValue("SELECT message FROM posts WHERE id=?", post));
        // Joins userID, postType and status with spaces into one string, e.g. user 3 gives "3 1
        // 0".
        assertEquals(ann + " 1 0", queryValue("SELECT userID || ' ' || postType || ' ' || status FROM posts WHERE id=?", post));
        // Extensions concatenated in row order show both images were stored, the jpg first as it
        // was picked first.
        assertEquals(".jpg.png", queryValue("SELECT LISTAGG(fileExt, '') WITHIN GROUP (ORDER BY id) FROM post_images WHERE postID=?", post));
        for (String column : new String[] {"imageURL", "thumbnail"}) {
            for (String ext : new String[] {".jpg", ".png"}) {
                // Each post_images row names a full image and a thumbnail, and both must exist as
                // files under user<id>/ with the row's extension appended.
                Object name = queryValue("SELECT " + column + " FROM post_images WHERE postID=? AND fileExt=?", post, ext);
                assertTrue(column + ext, server.imageRoot().resolve("user" + ann + "/" + name + ext).toFile().isFile());
            }
        }
        assertEquals(800, queryValue("SELECT width FROM post_images WHERE postID=? AND fileExt='.jpg'", post));
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(feed).contains("Ann")));
    }

    @Test
    public void beforeAfterTipFromSharedImagesNeedsTwoImagesAndTakesACameraPhoto() throws Exception {
        int ann = addUser("Ann", "secret1");
        startAs(ann);
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(
                Uri.parse("content://media/external/images/media/" + image("jpg", 320, 240, 0x111111)),
                Uri.parse("content://media/external/images/media/" + image("jpg", 320, 240, 0x222222)))));
        // Resolving through the package manager tests that the manifest sends multi-image shares
        // to the submit screen; the cast below fails if it does not.
        Intent handler = new Intent(share).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.getComponentName());
        Submit_Activity submit = (Submit_Activity) AppDriver.start(handler);
        awaitUploaded(submit, 2);

        // the user removes one of the shared images, then asks for a before/after tip
        View row = ((RecyclerView) submit.findViewById(R.id.images_recycler)).getChildAt(1);
        // Deleting the second row and confirming leaves one attachment, fewer than the
        // before/after tip accepts.
        row.findViewById(R.id.scrap_options_btn).performClick();
        row.findViewById(R.id.scrap_delete).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, submit.attachments.size());
        submit.findViewById(R.id.sp_t_tip_btn).performClick();
        assertEquals(View.VISIBLE, submit.findViewById(R.id.sp_befre_after_txt).getVisibility());
        type(submit, R.id.sp_message_txt, "Old door, new door");
        submit.findViewById(R.id.sp_submit_btn).performClick();
        // Submit is refused with this dialog; after the camera photo the count is back to 2 and
        // the same submit goes through.
        assertTrue(dialogTexts().contains("Before and After posts needs 2 images!"));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);

        takePhoto(submit, 0x33cc66);
        awaitUploaded(submit, 2);
        Activity feed = submitAndFollow(submit);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(feed).contains("Ann")));
        int post = newestPost();
        assertEquals(3, queryValue("SELECT postType FROM posts WHERE id=?", post));
        // the shared image kept, then the camera photo
        assertEquals("320,640", queryValue("SELECT LISTAGG(width, ',') WITHIN GROUP (ORDER BY id) FROM post_images WHERE postID=?", post));
    }

    @Test
    public void pollNeedsAMessageAndTwoOptionsAndWaitsForApprovalWhenPostsAreVerified() throws Exception {
        // The verification setting is changed on the server before the feed opens, so the whole
        // session runs with posts needing approval.
        insert("UPDATE app_settings SET descr='true' WHERE name='verify'");
        int ann = addUser("Ann", "secret1");
        Submit_Activity submit = openFromFeed(ann);
        submit.findViewById(R.id.sp_t_poll_btn).performClick();
        assertEquals(View.VISIBLE, submit.findViewById(R.id.poll_card).getVisibility());
        // The add button is the option field's sibling at index 1 in the same parent.
        View add = ((ViewGroup) submit.findViewById(R.id.poll_option_txt).getParent()).getChildAt(1);
        type(submit, R.id.poll_option_txt, "Paint");
        add.performClick();
        add.performClick(); // an empty option adds nothing

        submit.findViewById(R.id.sp_submit_btn).performClick();
        assertTrue(dialogTexts().contains("Message is empty!"));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        type(submit, R.id.sp_message_txt, "Which finish?");
        submit.findViewById(R.id.sp_submit_btn).performClick();
        assertTrue(dialogTexts().contains("Not enough options!"));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);

        // an option typed but not added is offered before submitting
        type(submit, R.id.poll_option_txt, "Stain");
        submit.findViewById(R.id.sp_submit_btn).performClick();
        assertTrue(dialogTexts().contains("Did you mean to add 'Stain'? "));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The options label shows each added option between bars, so "Stain" was appended after
        // the dialog was accepted, and the toast asks for a review rather than submitting right
        // away.
        assertEquals("| Paint | Stain | ", ((TextView) submit.findViewById(R.id.all_options_txt)).getText().toString());
        assertEquals("please review and submit", ShadowToast.getTextOfLatestToast());

        submit.findViewById(R.id.sp_submit_btn).performClick();
        // With verification on, the first press only shows this notice. Once it is dismissed, the
        // press made by submitAndFollow sends the post.
        assertTrue(dialogTexts().contains("Your post will be available when approved by admin"));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        Activity feed = submitAndFollow(submit);
        int post = newestPost();
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM posts"));
        assertEquals(555, queryValue("SELECT status FROM posts WHERE id=? AND postType=4 AND message='Which finish?'", post));
        // Poll options are stored apart from the post row, so the test polls until both rows for
        // this post exist.
        assertTrue(AppDriver.waitFor(() -> queryCount("SELECT COUNT(*) FROM poll_options WHERE postID=" + post) == 2));
        assertEquals("PaintStain", queryValue("SELECT LISTAGG(pollOption, '') WITHIN GROUP (ORDER BY id) FROM poll_options"));
        assertTrue("the feed's posts are answered", AppDriver.waitForBackgroundWork());
        // Once the feed's posts have loaded, the author's name must not appear, because the post
        // still awaits approval.
        assertFalse(AppDriver.visibleTexts(feed).contains("Ann"));
    }

    @Test
    public void questionWithoutImagesGetsABackdropUnlessTheUserIsBanned() throws Exception {
        int ann = addUser("Ann", "secret1");
        Submit_Activity submit = openFromFeed(ann);
        submit.findViewById(R.id.sp_t_question_btn).performClick();
        type(submit, R.id.sp_message_txt, "How do I fix a squeaky hinge?");
        Submit_Activity unsent = submit;
        // The failed submit must leave the form open with its text, so the later press made by
        // submitAndFollow sends the same question.
        offline(() -> { // the server takes no post: the form stays
            unsent.findViewById(R.id.sp_submit_btn).performClick();
            assertTrue(AppDriver.waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast())));
        });
        assertFalse(submit.isFinishing());
        Activity feed = submitAndFollow(submit);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(feed).contains("How do I fix a squeaky hinge?")));
        int post = newestPost();
        assertEquals(2, queryValue("SELECT postType FROM posts WHERE id=?", post));
        int backdrop = (Integer) queryValue("SELECT backdrop FROM posts WHERE id=?", post);
        assertTrue(backdrop >= 0 && backdrop <= 8);
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM post_images"));

        // The user's note now starts with BANNED. The next session's submit must bring the
        // suspension dialog, set Constants.BANNED and finish the screen after dismissal, while the
        // post count stays at 1.
        insert("UPDATE users SET note='BANNED-spam' WHERE id=?", ann);
        submit = openFromFeed(ann);
        type(submit, R.id.sp_message_txt, "Buy my stuff");
        submit.findViewById(R.id.sp_submit_btn).performClick();
        Submit_Activity banned = submit;
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(dialogTexts().get(0).startsWith("Your Account has been suspended!"));
        assertTrue(Constants.BANNED);
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(banned.isFinishing());
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM posts"));
    }

    private long queryCount(String sql) {
        // queryValue throws a checked exception that the waitFor lambda cannot pass on, so it is
        // wrapped in an unchecked one here.
        try {
            return ((Number) queryValue(sql)).longValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
