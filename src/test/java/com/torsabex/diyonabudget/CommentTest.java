/*
 * Tests posting comments on someone else's post, as Ben: with text, with an image picked from the
 * gallery or taken with the camera, or both. Each test seeds three users, one post by Anna with
 * her first comment, and Carl as a watcher, then opens the post. The test plays the gallery and
 * camera apps by writing JPEG files into the fake media store and returning results to the screen.
 * It then checks the comment rows, the files uploaded under Ben's directory, the pushes the server
 * records and what the screen shows.
 */
package com.torsabex.diyonabudget;

import static com.torsabex.diyonabudget.ViewPostTest.click;
import static com.torsabex.diyonabudget.ViewPostTest.commentRow;
import static com.torsabex.diyonabudget.ViewPostTest.openFirstPost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;

import diystub.AppDriver;
import diystub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Comment on a post, with text, with a gallery or camera image uploaded over SFTP, or both.
 * The device's media store is Robolectric's FakeMediaProvider; the test plays the gallery and camera apps.
 */
public class CommentTest extends AppTestBase {

    /**
     * Row ids set by openAsBen, for use in queries.
     */
    private int anna;
    private int ben;
    private int post;

    @After
    public void forgetPost() {
        // Resets the static id of the post being viewed after each test.
        Constants.CURRENT_POST = -1;
    }

    private Activity openAsBen() throws Exception {
        anna = addUser("Anna", "pw1");
        ben = addUser("Ben", "pw2");
        int carl = addUser("Carl", "pw3");
        // Gives every user a push token so the server records a push for each recipient.
        server.db().createStatement().execute("UPDATE users SET token = 'x' || LOWER(username)");
        post = addPost(anna, "Paint the old shelf white", 1);
        // Carl only watches the post, so he should get the watcher push and Anna the owner push.
        insert("INSERT INTO watches (userID, postID) VALUES (?, ?)", carl, post);
        // Anna's existing comment makes the count read "Comments (2)" after Ben's first comment.
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'first')", post, anna);
        return openFirstPost(this, ben, "Ben");
    }

    /** Types the text into the comment box, which has the focus as after a tap, and presses Send. */
    private static void send(Activity view, String text) {
        EditText box = view.findViewById(R.id.submit_comment_txt);
        box.requestFocus();
        // The shadow is told the box has the focus as well, as after a real tap.
        shadowOf(view).setCurrentFocus(box);
        box.setText(text);
        click(view, "Send");
        assertTrue("the comment is answered", AppDriver.waitForBackgroundWork());
        // Idling the looper for 50 ms lets the screen apply the server's answer.
        ViewPostTest.idle(50);
    }

    private static String dataPath(ContentResolver media, Uri item) {
        // The DATA column gives the file path the fake provider assigned to the row, where image
        // bytes can be written.
        try (Cursor c = media.query(item, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** A photo in the media store, with the thumbnail row the camera app leaves. */
    private static Uri galleryPhoto(ContentResolver media, int w, int h) throws Exception {
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "shelf.jpg");
        Uri item = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        // The row exists first, then a real JPEG of the requested size is written at its path.
        ViewPostTest.jpeg(new File(dataPath(media, item)), w, h);
        ContentValues thumb = new ContentValues();
        thumb.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
        thumb.put(MediaStore.Images.Thumbnails.IMAGE_ID, ContentUris.parseId(item));
        media.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
        return item;
    }

    private static boolean uploaded(Activity view) {
        // The upload counts as finished once its message is gone, whether or not a file was sent.
        return AppDriver.waitFor(() -> view.findViewById(R.id.vp_uploading_message).getVisibility() == View.GONE);
    }

    private List<String> uploadedFiles() throws Exception {
        // Uploads land in a directory named after Ben's id, and the names are sorted for stable
        // comparison.
        try (var files = Files.list(server.imageRoot().resolve("user" + ben))) {
            return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    public void textCommentIsSentShownCountedAndWatchersNotified() throws Exception {
        Activity view = openAsBen();
        assertNull(view.getCurrentFocus());
        // Without focus and with nothing typed, Send posts nothing.
        click(view, "Send"); // no view has the focus, and nothing is typed
        // An empty text with no image is not sent either, so only Anna's comment exists and no
        // push is sent.
        send(view, "");
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM comments"));
        assertTrue(server.pushes().isEmpty());

        view.findViewById(R.id.view_username_txt).performClick(); // Anna's profile, seen before he comments
        AppDriver.start(AppDriver.nextStarted());
        send(view, "Nice work");
        // A text-only comment stores '0' as its image.
        assertEquals(ben, queryValue("SELECT userID FROM comments WHERE comment='Nice work' AND commentImage='0'"));
        assertNotNull(commentRow(view, "Nice work"));
        assertEquals("Comments (2)", ((TextView) view.findViewById(R.id.post_comments)).getText().toString());
        assertEquals("", ((EditText) view.findViewById(R.id.submit_comment_txt)).getText().toString());
        List<String> pushes = server.pushes().stream().map(StubServer.Push::toString).sorted().collect(Collectors.toList());
        // The post's owner and the watcher get one push each, and the commenter gets none.
        assertEquals(List.of("1 (anna): postop--Ben--Nice work--1--2", "3 (carl): watchcom--Ben--Nice work--1--2"), pushes);
        assertEquals("Ben commented on a post you are watching", queryValue("SELECT message FROM noots WHERE userID=?", ben));
        // commenting watches the post (autoWatch is on by default)
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM watches WHERE userID=? AND postID=?", ben, post));
    }

    @Test
    public void galleryImageIsUploadedOverSftpAndShownBack() throws Exception {
        Activity view = openAsBen();
        Uri photo = galleryPhoto(view.getContentResolver(), 300, 400);
        click(view, "Image");
        assertEquals(View.VISIBLE, view.findViewById(R.id.comm_im_popup).getVisibility());
        click(view, "Gallery");
        IntentForResult pick = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The picker answers with a documents-provider URI naming the media row, which the app
        // must map back to the photo.
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents",
                "image:" + ContentUris.parseId(photo));
        shadowOf(view).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(uploaded(view));
        // Two files are sent: the image and its thumbnail, whose names are matched against the
        // comment row below.
        assertEquals(2, uploadedFiles().size());
        assertTrue("the upload's SFTP session is closed", AppDriver.waitFor(() -> server.sftpSessions() == 0));

        send(view, "Mine came out like this");
        // The row records the extension and the photo's 300x400 size.
        String image = (String) queryValue("SELECT commentImage FROM comments WHERE comment='Mine came out like this'"
                + " AND fileExt='.jpg' AND width=300 AND height=400");
        String thumbnail = (String) queryValue("SELECT thumbnail FROM comments WHERE commentImage=?", image);
        assertEquals(List.of(thumbnail + ".jpg", image + ".jpg").stream().sorted().collect(Collectors.toList()), uploadedFiles());
        ImageView shown = commentRow(view, "Mine came out like this").findViewById(R.id.comment_image);
        assertTrue(shown.isShown());
        // Picasso hands its images on in batches as the clock runs
        assertTrue(AppDriver.waitFor(() -> {
            ViewPostTest.idle(50);
            return shown.getDrawable() != null;
        }));
        assertNotNull(shown.getDrawable());
        // The image card closes once the comment is sent.
        assertEquals(View.GONE, view.findViewById(R.id.comm_im_card).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a device does
    public void aGalleryFileThatIsNoImageIsNotUploaded() throws Exception {
        Activity view = openAsBen();
        Uri photo = galleryPhoto(view.getContentResolver(), 300, 400);
        // Three bytes replace the JPEG, so decoding fails and nothing is uploaded, although the
        // upload message still clears.
        Files.write(new File(dataPath(view.getContentResolver(), photo)).toPath(), new byte[] {1, 2, 3});
        click(view, "Image");
        click(view, "Gallery");
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.media.documents",
                        "image:" + ContentUris.parseId(photo))));
        assertTrue(uploaded(view));
        assertTrue(uploadedFiles().isEmpty());
    }

    @Test
    public void cameraImageAloneIsACommentAndARemovedImageIsNotSent() throws Exception {
        Activity view = openAsBen();
        ContentResolver media = view.getContentResolver();
        galleryPhoto(media, 100, 100);
        // In the first round the image is removed and only text is sent. In the second an image is
        // sent with empty text, which is accepted, unlike empty text alone. Together with Anna's
        // comment that makes three rows.
        for (String text : new String[] {"text only", ""}) {
            click(view, "Image");
            click(view, "Camera");
            IntentForResult shot = shadowOf(view).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
            // Plays the camera app by writing a 500x300 JPEG where EXTRA_OUTPUT points.
            ViewPostTest.jpeg(new File(dataPath(media, shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), 500, 300);
            // The camera writes to the output URI, so the result carries no data intent.
            shadowOf(view).receiveResult(shot.intent, Activity.RESULT_OK, null);
            assertTrue(uploaded(view));
            if (!text.isEmpty()) {
                click(view, "Remove");
            }
            send(view, text);
        }
        assertEquals("0", queryValue("SELECT commentImage FROM comments WHERE comment='text only'"));
        assertEquals("500x300", queryValue("SELECT width || 'x' || height FROM comments WHERE comment='' AND commentImage<>'0'"));
        assertEquals(3L, queryValue("SELECT COUNT(*) FROM comments"));
    }

    @Test
    public void bannedUserGetsTheSuspensionNoticeAndNoComment() throws Exception {
        Activity view = openAsBen();
        // The ban is set on the server after the post is open, so it is only discovered when the
        // comment is sent.
        server.db().createStatement().execute("UPDATE users SET note='BANNED-spam' WHERE username='Ben'");
        send(view, "Buy my stuff");
        assertTrue(Constants.BANNED);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM comments"));
        // Clears the static flag this test's ban set.
        Constants.BANNED = false;
    }
}
