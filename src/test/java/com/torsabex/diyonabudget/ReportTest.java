/*
 * Drives the app under Robolectric against a seeded server database to check that a post can be
 * reported from its page or its feed card, and a user from their profile. The setup adds three
 * users and turns the third into an admin through its userCode and token. postWithReports
 * pre-loads reports so each test's report lands at a known count. Each test opens the report
 * dialog through shownDialog and submits it through send, then checks the toast, the stored report
 * row, the post's status and the pushes the server recorded.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;

import com.torsabex.diyonabudget.Controller.Utils.Constants;

import diystub.AppDriver;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Report a post (from its page or card) and a user (from the profile); admins are told. */
public class ReportTest extends AppTestBase {

    /**
     * Ids returned by addUser; the post under test belongs to other, while me files the reports.
     */
    private int me;
    private int other;
    private int admin;

    @Before
    public void users() throws Exception {
        // Constants.ADMIN is a static that outlives a single test, so it is cleared before each
        // one.
        Constants.ADMIN = false;
        me = addUser("Maker", "pass1");
        other = addUser("Seller", "pass2");
        admin = addUser("Boss", "pass3");
        // The push assertion in the fourth-report test expects this user as the recipient of the
        // admin push.
        insert("UPDATE users SET userCode=1025, token='xadmintoken' WHERE id=?", admin);
    }

    /**
     * Seeds the given number of reports from the admin, each with an empty type and the message
     * 'spam', so the next report from me is report number reports + 1; for example, 3 makes it the
     * fourth.
     */
    private int postWithReports(int reports) throws Exception {
        int post = addPost(other, "Buy my stuff", 1);
        for (int i = 0; i < reports; i++) {
            insert("INSERT INTO post_reports (postID, userID, type, message) VALUES (?, ?, '', 'spam')", post, admin);
        }
        return post;
    }

    private RecyclerView feedList(Activity feed) {
        RecyclerView list = feed.findViewById(R.id.post_feed_list);
        assertTrue(AppDriver.waitFor(() -> list.getChildCount() > 0));
        return list;
    }

    /**
     * The latest dialog is captured before the tap, so the wait ends only when a new dialog
     * appears and not on one left over from an earlier step.
     */
    private static Dialog shownDialog(Runnable tap) {
        Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != before));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills in the message, submits, waits for the dialog to hide and then for the background work
     * the submit started.
     */
    private static void send(Dialog dialog, String message) {
        ((EditText) dialog.findViewById(R.id.report_message_txt)).setText(message);
        dialog.findViewById(R.id.report_submit_btn).performClick();
        assertTrue(AppDriver.waitFor(() -> !dialog.isShowing()));
        // the dialog closes at once; the report and what follows it are answered after
        assertTrue(AppDriver.waitForBackgroundWork());
    }

    @Test
    public void aFourthReportFromThePostMenuSendsThePostToApproval() throws Exception {
        int post = postWithReports(3);
        Activity feed = startAs(me);
        feedList(feed).getChildAt(0).findViewById(R.id.post_card).performClick();
        Activity page = AppDriver.start(AppDriver.nextStarted());
        Menu menu = toolbarMenu(page, R.id.view_toolbar);
        // The post belongs to other, so the page opened by me has no bump item.
        assertNull(menu.findItem(R.id.action_bump));

        Dialog report = shownDialog(() -> menu.performIdentifierAction(R.id.action_report, 0));
        // Spam is tapped before offensive, yet the stored type asserted below lists OFFENSIVE
        // first.
        report.findViewById(R.id.report_spam_btn).performClick();
        report.findViewById(R.id.report_offensive_btn).performClick();
        // without a message the report is not sent
        report.findViewById(R.id.report_submit_btn).performClick();
        assertEquals("Please add a message", ShadowToast.getTextOfLatestToast());
        // Still 3 rows: the refused submit stored nothing.
        assertEquals(3L, queryValue("SELECT COUNT(*) FROM post_reports"));

        send(report, "Selling things");
        assertEquals("Post Reported!", ShadowToast.getTextOfLatestToast());
        assertEquals("OFFENSIVE. SPAM ADVERTISING. |Selling things", queryValue(
                "SELECT type||'|'||message FROM post_reports WHERE userID=? AND postID=?", me, post));
        // After the fourth report the post's status is 555, and the admin gets one push carrying
        // the reporter's name, the message, the post id and the reporter's id.
        assertEquals(555, queryValue("SELECT status FROM posts WHERE id=?", post));
        assertEquals("[" + admin + " (admintoken): report--Maker--Selling things--" + post + "--" + me + "]",
                server.pushes().toString());

        // A fresh feed for me lists nothing, because the only post is now in status 555.
        Activity again = startAs(me);
        assertTrue("the feed's posts are answered", AppDriver.waitForBackgroundWork());
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.post_feed_list)).getAdapter().getItemCount());
    }

    @Test
    public void aThirdReportFromTheCardLeavesThePostInTheFeed() throws Exception {
        // Two seeded reports make this the third; the status stays 0, and the stored type is empty
        // because no type button was tapped.
        int post = postWithReports(2);
        Activity feed = startAs(me);
        RecyclerView list = feedList(feed);
        // Opening the card's menu first shows the report button that the next line taps.
        list.getChildAt(0).findViewById(R.id.post_menu_button).performClick();
        Dialog report = shownDialog(() -> list.getChildAt(0).findViewById(R.id.post_menu_report_button).performClick());
        send(report, "Just ads");
        assertEquals("|Just ads", queryValue("SELECT type||'|'||message FROM post_reports WHERE userID=?", me));
        assertEquals(0, queryValue("SELECT status FROM posts WHERE id=?", post));
    }

    @Test
    public void aUserIsReportedFromTheirProfileWithAMessage() throws Exception {
        addPost(other, "Buy my stuff", 1);
        Activity feed = startAs(me);
        // Tapping the poster's name on the card opens that user's profile.
        feedList(feed).getChildAt(0).findViewById(R.id.post_username).performClick();
        Activity profile = AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.visibleTexts(profile).contains("Seller"));
        Menu menu = toolbarMenu(profile, R.id.profile_toolbar);
        assertNotNull(menu.findItem(R.id.action_report));

        Dialog report = shownDialog(() -> menu.performIdentifierAction(R.id.action_report, 0));
        report.findViewById(R.id.report_submit_btn).performClick();
        assertEquals("Please add a message", ShadowToast.getTextOfLatestToast());
        send(report, "Spams every post");
        assertEquals("User Reported!", ShadowToast.getTextOfLatestToast());
        // The stored row has an empty username column and keeps the message as the reason.
        assertEquals(me + "|" + other + "||Spams every post", queryValue(
                "SELECT userID||'|'||reportedUserID||'|'||username||'|'||reason FROM user_reports"));
    }

    /** The toolbar's menu, once the frame that fills it has run. */
    private static Menu toolbarMenu(Activity screen, int toolbar) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) screen.findViewById(toolbar)).getMenu();
    }
}
