/*
 * Drives the feed's noot panel and the push-message service against seeded users, posts and noots.
 * It checks what the panel shows, what it saves in the default shared preferences under "noots"
 * and "lastNootSeen", and how the toolbar logo tint and panel title follow unseen noots. The
 * @Before method seeds three users, one post each for Ann and Bob, and a watch of Bob's post by
 * Ann. Each test then adds its own noots or saved state before starting the feed as Ann. Panel
 * contents are read from laid-out list rows, so most checks first wait for background fetches to
 * land.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.View.AppLaunch_Activity;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import diystub.AppDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The noot panel on the feed, and a push notification that opens it. */
public class NootTest extends AppTestBase {

    /**
     * Ids returned by addUser and addPost, assigned again in data() before every test.
     */
    private int ann;
    private int bob;
    private int cid;
    private int shelf;
    private int table;

    @Before
    public void data() throws Exception {
        Constants.USER_ID = -1; // as at the app's start, so the feed loads the saved user
        ann = addUser("Ann", "secret1");
        bob = addUser("Bob", "secret2");
        cid = addUser("Cid", "secret3");
        shelf = addPost(ann, "Ann's shelf", 1);
        table = addPost(bob, "Bob's table", 1);
        // Makes Ann a watcher of Bob's table, matching the "watching" noots the tests add on that
        // post.
        insert("INSERT INTO watches (userID, postID) VALUES (?, ?)", ann, table);
    }

    /**
     * Stores a noot row directly; userID is the commenter, so a noot whose userID is the logged-in
     * user is her own.
     */
    private void noot(int postID, int userID, String title, String message, String date) throws Exception {
        insert("INSERT INTO noots (postID, userID, postTitle, message, dateSubmitted) VALUES (?, ?, ?, ?, ?)",
                postID, userID, title, message, date);
    }

    /**
     * The same default preferences the app's saved noots and last-seen date are read back from
     * below.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static View panel(Activity feed) {
        return feed.findViewById(R.id.noot_layout);
    }

    private static Toolbar toolbar(Activity feed) {
        return feed.findViewById(R.id.diy_toolbar);
    }

    /** Title and message of each noot row shown. */
    private static List<String> rows(Activity feed) {
        // Only rows currently laid out as ListView children are read; each entry joins the header
        // and footer text with " / ".
        ListView list = feed.findViewById(R.id.noot_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.noot_header)).getText() + " / "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.noot_footer)).getText());
        }
        return rows;
    }

    private static String title(Activity feed) {
        return ((TextView) feed.findViewById(R.id.noot_list_title)).getText().toString();
    }

    /** The toolbar logo is tinted while there are unseen noots. */
    private static boolean logoTinted(Activity feed) {
        // A null color filter on the logo drawable counts as untinted.
        return toolbar(feed).getLogo().getColorFilter() != null;
    }

    @Test
    public void panelMergesSavedAndNewNootsAndANootOpensItsPostAndIsMarkedSeen() throws Exception {
        // saved on the device by an earlier fetch, which got the noots up to 09:30
        prefs().edit().putString("lastNootSeen", "2024-01-01 09:30:00").putString("noots", "[{\"id\":1,\"postID\":" + table
                + ",\"userID\":" + bob + ",\"postTitle\":\"Bob's table\",\"message\":\"Bob commented on a post you are"
                + " watching\",\"dateSubmitted\":\"2024-01-01 09:30:00\",\"counter\":1}]").commit();
        // Of these five rows only 10:00 to 12:00 count for Ann: 09:00 predates the saved
        // lastNootSeen of 09:30, and the 13:00 noot is Ann's own, which is why lastNootSeen later
        // becomes 12:00 rather than 13:00.
        noot(shelf, bob, "Ann's shelf", "Bob commented before the last fetch", "2024-01-01 09:00:00");
        noot(shelf, bob, "Ann's shelf", "Bob commented on your post", "2024-01-01 10:00:00");
        noot(table, cid, "Bob's table", "Cid commented on a post you are watching", "2024-01-01 11:00:00");
        noot(shelf, cid, "Ann's shelf", "Cid commented on your post", "2024-01-01 12:00:00");
        noot(table, ann, "Bob's table", "Ann commented on a post you are watching", "2024-01-01 13:00:00");

        // Before the panel is opened, the title counts the one saved noot, giving "Notifications
        // (1)", and the logo is tinted.
        Activity feed = startAs(ann);
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(feed).contains("Bob's table")));
        assertFalse(panel(feed).isShown());
        assertEquals("Notifications (1)", title(feed));
        assertTrue(logoTinted(feed));

        // the logo (toolbar child 0) opens the panel and fetches the noots since the last one
        View logo = toolbar(feed).getChildAt(0);
        logo.performClick();
        // The fetch is expected to give two rows, one per post, each with its earliest message:
        // the saved table noot first, then Bob's 10:00 shelf noot. The saved list is also expected
        // to gain a counter of 2.
        assertTrue(AppDriver.waitFor(() -> "Notifications (2)".equals(title(feed))));
        assertTrue(panel(feed).isShown());
        assertEquals(Arrays.asList("Bob's table / Bob commented on a post you are watching",
                "Ann's shelf / Bob commented on your post"), rows(feed));
        assertEquals("2024-01-01 12:00:00", prefs().getString("lastNootSeen", ""));
        assertTrue(prefs().getString("noots", "").contains("\"postID\":" + shelf + ",\"userID\":" + bob));
        assertTrue(prefs().getString("noots", "").contains("\"counter\":2"));
        // A second click closes the panel and a third reopens it with a fresh fetch. The row count
        // stays at 2 because lastNootSeen is already 12:00 and only Ann's own noot is newer.
        logo.performClick();
        assertFalse(panel(feed).isShown());
        logo.performClick();
        assertTrue("the panel's fetch is answered", AppDriver.waitForBackgroundWork());
        assertEquals(2, rows(feed).size());

        // tapping a noot opens its post; it is marked seen and leaves the saved list
        View row = ((ListView) feed.findViewById(R.id.noot_list_view)).getChildAt(1);
        // Row 1 is the shelf noot. Tapping it should start ViewPost_Activity for that post with
        // GO_TO_COMMENTS set, recolour the row to noot_seen and drop the shelf entry from the
        // saved noots.
        row.performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(ViewPost_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(shelf, ((Post) next.getParcelableExtra("post"))._id);
        assertTrue(next.getBooleanExtra("GO_TO_COMMENTS", false));
        assertEquals(feed.getColor(R.color.noot_seen),
                ((ColorDrawable) row.findViewById(R.id.noot_bg).getBackground()).getColor());
        assertFalse(prefs().getString("noots", "").contains("\"postID\":" + shelf));

        // back on the feed: one unseen noot left; back closes the panel
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(feed);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(feed);
        assertEquals("Notifications (1)", title(feed));
        assertTrue(logoTinted(feed));
        logo.performClick();
        assertTrue(AppDriver.waitFor(() -> rows(feed).size() == 1));
        assertEquals("Bob's table / Bob commented on a post you are watching", rows(feed).get(0));
        // Back with the panel open closes the panel instead of finishing the feed.
        feed.onBackPressed();
        assertFalse(panel(feed).isShown());
        assertFalse(feed.isFinishing());

        // clear empties the list, on the device too
        logo.performClick();
        assertTrue(AppDriver.waitFor(() -> panel(feed).isShown() && rows(feed).size() == 1));
        // Clear is checked straight after the click with no wait: the title loses its count, the
        // panel hides, the logo untints and the saved list becomes an empty JSON array.
        feed.findViewById(R.id.noot_clear_txt).performClick();
        assertEquals("Notifications", title(feed));
        assertFalse(panel(feed).isShown());
        assertFalse(logoTinted(feed));
        assertEquals("[]", prefs().getString("noots", ""));
    }

    @Test
    public void pushFromOthersShowsANotificationThatOpensTheFeedWithThePanelAndOwnPushesDoNot() throws Exception {
        // No lastNootSeen is saved here, so both noots are expected on the panel once the
        // notification is followed.
        noot(shelf, bob, "Ann's shelf", "Bob commented on your post", "2024-01-01 10:00:00");
        noot(table, cid, "Bob's table", "Cid commented on a post you are watching", "2024-01-01 11:00:00");
        startAs(ann); // logged in, then the app goes to the background
        // The service is built through Robolectric and called directly, so each push reaches
        // onMessageReceived without a real messaging connection.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        // Push data is one "message" string of fields joined by "--". This one ends with Ann's own
        // id, and no notification is expected for it.
        service.onMessageReceived(push("watchcom--Ann--Me too--" + table + "--" + ann));
        assertEquals(0, notifications.size());
        service.onMessageReceived(push("postop--Bob--Nice shelf--" + shelf + "--" + bob));
        service.onMessageReceived(push("watchcom--Cid--Which wood?--" + table + "--" + cid));
        assertEquals(1, notifications.size()); // the newest replaces the one shown
        // The one notification left carries the text of the last push, the one from Cid.
        android.app.Notification shown = notifications.getNotification(0);
        assertEquals("DIY on a Budget", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("Cid commented on a post you are watching",
                shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        // The tap target is read from the PendingIntent. It relaunches AppLaunch_Activity with
        // "search" set to "-1", and following it is expected to reach the feed with the panel
        // already open.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppLaunch_Activity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("-1", tapped.getStringExtra("search"));
        Activity feed = AppDriver.follow(tapped, 2000);
        // The title counts both database noots, as nothing was saved before.
        assertTrue(AppDriver.waitFor(() -> "Notifications (2)".equals(title(feed))));
        assertTrue(panel(feed).isShown());
        assertEquals(Arrays.asList("Ann's shelf / Bob commented on your post",
                "Bob's table / Cid commented on a post you are watching"), rows(feed));
    }

    @Test
    public void aFailedFetchKeepsTheSavedNootsAndANootOfADeletedPostOnlySaysSo() throws Exception {
        // The only saved noot names post 999 and has a dateSubmitted of "x"; no lastNootSeen is
        // saved.
        prefs().edit().putString("noots", "[{\"id\":1,\"postID\":999,\"userID\":" + bob
                + ",\"postTitle\":\"Gone\",\"message\":\"Bob commented\",\"dateSubmitted\":\"x\"}]").commit();
        Activity feed = startAs(ann);
        assertTrue("the start's own fetches are answered", AppDriver.waitForBackgroundWork());
        // Dropping the noots table makes the panel's fetch fail on the server, so only the saved
        // noot can appear.
        try (java.sql.Statement sql = server.db().createStatement()) {
            sql.execute("DROP TABLE noots");
        }
        toolbar(feed).getChildAt(0).performClick();
        assertTrue("the panel's fetch is answered", AppDriver.waitForBackgroundWork());
        assertTrue(panel(feed).isShown());
        assertEquals(Arrays.asList("Gone / Bob commented"), rows(feed));
        // The failed fetch leaves lastNootSeen unset, read back as the empty default.
        assertEquals("", prefs().getString("lastNootSeen", ""));

        ((ListView) feed.findViewById(R.id.noot_list_view)).getChildAt(0).performClick();
        // Tapping the saved noot only shows a toast. No activity starts within the wait given to
        // nextStarted, and the noot is still removed from the saved list.
        assertEquals("This post has been deleted", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.nextStarted(500));
        assertEquals("[]", prefs().getString("noots", ""));
    }

    /**
     * Builds a RemoteMessage whose data map holds just the "message" key these tests send.
     */
    private static RemoteMessage push(String message) {
        return new RemoteMessage.Builder("device").addData("message", message).build();
    }
}
