/*
 * Tests the admin tools through Robolectric against the stub server's database. Each test seeds an
 * admin user with a userCode and an ordinary "Maker", then inserts the posts and reports it needs
 * directly into the tables. The app is started from its launcher through helpers that save a login
 * on the device, reset the app's static state as a new process would, and wait for the login to be
 * answered after the feed resumes. Screens are then driven by clicks. Because the app answers
 * through background requests, AppDriver.waitFor polls for the database rows, texts and
 * preferences asserted afterwards.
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
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.View.AppLaunch_Activity;
import com.torsabex.diyonabudget.View.PostFeed_Activity;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import diystub.AppDriver;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Admin tools (admin tab, pending posts, change user, ban, reported posts, statistics). */
public class AdminTest extends AppTestBase {

    /**
     * Row ids from seed(), used both for logging in and in expected texts such as the ban note.
     */
    private int admin;
    private int maker;

    @Before
    public void seed() throws Exception {
        // Inserted by hand rather than through addUser so it carries the userCode the tests expect
        // to give admin status.
        admin = insert("INSERT INTO users (username, email, password, userCode) VALUES ('Avery', 'a@mail.example', ?, 1025)",
                encrypted("pw1234"));
        maker = addUser("Maker", "secret1");
    }

    @Test
    public void adminTabTogglesVerifyApprovesPendingKeepsReportedShowsStatsAndChangesUser() throws Exception {
        addPost(maker, "Live bench", 1);
        // Two posts moved to status 555 form the pending list. With "Live bench" and the chair,
        // which keep their default status, four posts exist; the statistics below count these four
        // as today's actions.
        for (String title : new String[] {"Pending shelf", "Pending lamp"}) {
            insert("UPDATE posts SET status=555 WHERE id=?", addPost(maker, title, 1));
        }
        int chair = addPost(maker, "Reported chair", 1);
        insert("INSERT INTO post_reports (postID, userID, type, message) VALUES (?, ?, 'Spam', 'ad link')", chair, maker);
        Activity profile = ownProfile(admin);
        // An admin's profile has 8 tabs. The other tests expect 6 for an ordinary user and for
        // another user's profile.
        assertEquals(8, ((ViewPager) profile.findViewById(R.id.container)).getAdapter().getCount());

        Button verify = profile.findViewById(R.id.admin_verify_btn);
        // The button's label mirrors the verify setting. Starting from "false", the first press
        // shows "Pending Approval" and stores "true", and the second press shows "Free" and stores
        // "false".
        assertEquals("false", verify.getText().toString());
        String[][] toggles = {{"Pending Approval", "true"}, {"Free", "false"}};
        for (String[] toggle : toggles) {
            verify.performClick();
            assertTrue(AppDriver.waitFor(() -> toggle[0].equals(verify.getText().toString())));
            assertEquals(toggle[1], queryValue("SELECT descr FROM app_settings WHERE name='verify'"));
        }

        // The button with this id opens a feed listing the two pending posts.
        profile.findViewById(R.id.admin_reported_posts).performClick();
        Activity pending = AppDriver.start(AppDriver.nextStarted());
        RecyclerView cards = pending.findViewById(R.id.post_feed_list);
        // the list gets its adapter with the first answer
        assertTrue(AppDriver.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 2));
        assertEquals(2, cards.getAdapter().getItemCount());
        View card = cards.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(card.findViewById(R.id.post_menu_approval_layout).isShown());
        card.findViewById(R.id.post_menu_accept_button).performClick();
        // Accepting sets the post's status to 0, so the count of status-0 posts goes from 2 (bench
        // and chair) to 3, and the card leaves the list.
        assertTrue(AppDriver.waitFor(() -> count("posts WHERE status=0") == 3));
        assertEquals(1, cards.getAdapter().getItemCount());

        // Tab 1 of the admin's profile lists reported posts, here only the chair.
        RecyclerView reported = tabList(profile, 1);
        assertEquals(1, reported.getAdapter().getItemCount());
        reported.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        Activity post = AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.waitFor(() -> post.findViewById(R.id.report_action_layout).isShown()));
        post.findViewById(R.id.report_ok_button).performClick();
        // Confirming the report sets its status to 1 and closes the post screen.
        assertTrue(AppDriver.waitFor(() -> count("post_reports WHERE status=1") == 1));
        assertTrue(post.isFinishing());

        profile.findViewById(R.id.stat_btn).performClick();
        Activity stats = AppDriver.start(AppDriver.nextStarted());
        // the totals come first, then the user figures that set the title
        assertTrue(AppDriver.waitFor(() -> "USER".equals(text(stats, R.id.stat_title))));
        // two users (the admin online now) and today's four posts as actions
        String[] figures = {"2", "4", "1", "1"};
        // Paired by index with figures above. The ids are used exactly as the layout names them.
        int[] ids = {R.id.stat_tot_user, R.id.stat_tot_action, R.id.stat_tot_hour, R.id.stst_tot_today};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(figures[i], text(stats, ids[i]));
        }
        stats.findViewById(R.id.stat_post).performClick();
        assertTrue(AppDriver.waitFor(() -> "POST".equals(text(stats, R.id.stat_title))));
        // The post statistics show the same four posts, with their label on a second line.
        assertEquals("4\nToday", text(stats, R.id.stat_today));

        // Typing a new name creates a second user with the admin's userCode, switches the app to
        // it, logs the switch, and restarts from the launcher.
        changeUser(profile, "AveryAlt");
        assertTrue(AppDriver.waitFor(() -> Constants.USER_ID != admin));
        int alias = (Integer) queryValue("SELECT id FROM users WHERE username='AveryAlt' AND userCode=1025");
        assertEquals(alias, Constants.USER_ID);
        // SQLite's || joins appID and createdBy. For an alias with id 3 made by Avery, the
        // expected value is "3:Avery".
        assertEquals(alias + ":Avery", queryValue("SELECT appID || ':' || createdBy FROM admin_log WHERE username='AveryAlt'"));
        assertEquals(AppLaunch_Activity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertEquals(alias, PreferenceManager.getDefaultSharedPreferences(profile).getInt("id", 0));
        // The prevUsers_ preference holds entries of the form name(id), and both the admin and the
        // alias must be listed.
        assertTrue(prevUsers().contains("Avery(" + admin + ")") && prevUsers().contains("AveryAlt(" + alias + ")"));
    }

    @Test
    public void aUserWhoIsNotAnAdminSeesNoAdminTabsNoBanButtonAndNoApproveButtons() throws Exception {
        // The pending post belongs to the admin, so the maker sees it only as a listed post, never
        // as something to approve.
        insert("UPDATE posts SET status=555 WHERE id=?", addPost(admin, "Pending shelf", 1));
        Activity profile = ownProfile(maker);
        assertFalse(Constants.ADMIN);
        assertEquals(6, ((ViewPager) profile.findViewById(R.id.container)).getAdapter().getCount());
        assertNull(profile.findViewById(R.id.admin_verify_btn));
        assertFalse(profile.findViewById(R.id.profile_ban_user_btn).isShown());

        // The pending feed is opened directly with its search extra, because a non-admin has no
        // button that leads to it.
        Activity pending = AppDriver.start(new Intent(profile, PostFeed_Activity.class)
                .putExtra("search", "PENDING POSTS"));
        RecyclerView cards = pending.findViewById(R.id.post_feed_list);
        assertTrue(AppDriver.waitFor(() -> cards.findViewHolderForAdapterPosition(0) != null));
        assertFalse(cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_menu_approval_layout).isShown());
    }

    @Test
    public void banNeedsAReasonAndTheBannedUserIsThenSuspended() throws Exception {
        addPost(maker, "Bench", 1);
        Activity feed = startLaterAs(admin);
        RecyclerView cards = feed.findViewById(R.id.post_feed_list);
        assertTrue(AppDriver.waitFor(() -> cards.findViewHolderForAdapterPosition(0) != null));
        // Tapping the author's name opens that user's profile.
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_username).performClick();
        Activity profile = AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(profile).contains("Maker")));
        assertEquals(6, ((ViewPager) profile.findViewById(R.id.container)).getAdapter().getCount());
        // The empty reason is tried first. Both rounds open the ban dialog anew, and the neutral
        // button submits the reason.
        for (String reason : new String[] {"", "spam"}) {
            profile.findViewById(R.id.profile_ban_user_btn).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's custom view is searched for its EditText, because the box has no id of
            // its own.
            editText(dialog.findViewById(R.id.custom)).setText(reason);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }
        // an empty reason sends nothing, so the ban stored is the second one
        assertTrue(AppDriver.waitFor(() -> count("users WHERE note<>''") == 1));
        // The stored note records the reason and the banning admin's id in brackets.
        assertEquals("BANNED - spam(" + admin + ")", queryValue("SELECT note FROM users WHERE id=?", maker));
        assertEquals(1L, count("users WHERE note<>''"));

        // the banned user starts the app on his own device
        restartProcess();
        // Clearing the preferences stands for the banned user's own device, which holds nothing
        // the admin's session saved.
        PreferenceManager.getDefaultSharedPreferences(profile).edit().clear().commit();
        RecyclerView own = startLoggingInAfterResumeAs(maker).findViewById(R.id.post_feed_list);
        // the login's answer saves the ban on the device, where the post page reads its reason
        assertTrue(AppDriver.waitFor(() -> Constants.BANNED && own.getChildCount() > 0
                && PreferenceManager.getDefaultSharedPreferences(profile).getString("note", "").contains("BANNED")));
        assertFalse(Constants.ADMIN);
        own.getChildAt(0).performClick();
        // the post page closes its comment box to a banned user as it opens
        Activity post = AppDriver.start(AppDriver.nextStarted());
        post.findViewById(R.id.submit_comment_txt).performClick();
        // The suspension notice is built from the note saved on the device.
        assertEquals("Your Account has been suspended! -  spam(" + admin + ")",
                text(ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)));
    }

    @Test
    public void changeUserRefusesAnUnknownIdIgnoresAShortNameAndDeleteRemovesAReportedPost() throws Exception {
        int chair = addPost(maker, "Reported chair", 1);
        insert("INSERT INTO post_reports (postID, userID, type, message) VALUES (?, ?, 'Spam', 'ad link')", chair, maker);
        Activity profile = ownProfile(admin);
        // The maker's id is typed, but the maker is not an admin, so the switch is refused with a
        // dialog.
        changeUser(profile, String.valueOf(maker));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().contains("do not have access"));
        // A two-letter name triggers no switch and creates no user. Waiting for background work
        // first makes sure any request would already have landed.
        changeUser(profile, "Al");
        assertTrue(AppDriver.waitForBackgroundWork());
        assertEquals(admin, Constants.USER_ID);
        assertEquals(2L, count("users"));

        RecyclerView reported = tabList(profile, 1);
        reported.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        Intent open = AppDriver.nextStarted();
        assertEquals(ViewPost_Activity.class.getName(), open.getComponent().getClassName());
        Activity post = AppDriver.start(open);
        // Deleting from the report view removes the post and its reports.
        post.findViewById(R.id.report_delete_button).performClick();
        // the post goes with its reports, so the reported tab has nothing left to review
        assertTrue(AppDriver.waitFor(() -> count("posts") == 0 && count("post_reports") == 0));

        // Typing the admin's own id is accepted and restarts the app from the launcher.
        changeUser(profile, String.valueOf(admin));
        assertEquals(AppLaunch_Activity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theReportedTabLoadsMoreReportedPostsAtItsBottom() throws Exception {
        // Eleven reported posts against a first page of 10, so one is left for loading at the
        // bottom.
        for (int i = 1; i <= 11; i++) {
            insert("INSERT INTO post_reports (postID, userID, type, message) VALUES (?, ?, 'Spam', 'ad link')",
                    addPost(maker, "Reported " + i, 1), maker);
        }
        RecyclerView reported = tabList(ownProfile(admin), 1);
        assertEquals(10, reported.getAdapter().getItemCount());
        // The cast depends on the layout nesting the list two levels inside a NestedScrollView.
        NestedScrollView scroll = (NestedScrollView) reported.getParent().getParent();
        // Robolectric does not lay views out by itself, so the scroll view gets an explicit
        // 320x400 size before it can scroll.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 320, 400);
        // Content height minus viewport height is the lowest scroll position. For content 1000
        // high in a 400 viewport, that is 600.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertTrue(AppDriver.waitFor(() -> reported.getAdapter().getItemCount() == 11));
    }

    /**
     * Starts the app as the user on a later day: the first start stores his data (the app reads
     * admin status from it at start), then a new process starts the app again.
     */
    private Activity startLaterAs(int userId) throws Exception {
        startLoggingInAfterResumeAs(userId);
        // the login's answer is saved with the user's code; before it, the start saves "isa" false already
        assertTrue(AppDriver.waitForBackgroundWork());
        // Static state goes back to that of a fresh process, while the saved preferences stay, as
        // after a real restart.
        restartProcess();
        return startAs(userId);
    }

    /**
     * Starts the app from its launcher as the user, as on a device: the login's answer comes after the feed has
     * resumed and read what the device saved; a queued wait holds the login there, however loaded the machine.
     */
    private Activity startLoggingInAfterResumeAs(int userId) {
        saveLogin(userId);
        AppDriver.start(AppDriver.launcherIntent());
        // Takes the feed intent the launcher started, without starting it yet.
        Intent feedStart = AppDriver.nextStarted();
        CountDownLatch resumed = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs AsyncTasks one at a time in order. Any task the feed queues while
        // it starts therefore waits behind this blocker until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                resumed.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await() cleared.
                Thread.currentThread().interrupt();
            }
        });
        Activity feed = AppDriver.start(feedStart);
        // Opened only after the feed has started and resumed, which releases the queued login
        // request.
        resumed.countDown();
        return feed;
    }

    /** Starts the app as the user and opens his profile from the feed menu. */
    private Activity ownProfile(int userId) throws Exception {
        Activity feed = startLaterAs(userId);
        // The feed's menu entry opens the user's own profile.
        shadowOf(feed).clickMenuItem(R.id.profile);
        Activity profile = AppDriver.start(AppDriver.nextStarted());
        assertTrue("the profile's tabs are filled", AppDriver.waitForBackgroundWork());
        return profile;
    }

    /** Opens the change-user box of the admin tab, types the text and presses its button. */
    private static void changeUser(Activity profile, String typed) {
        // On the profile, findViewById returns the first view with this id, the admin tab's
        // button. The same id is also used for the button inside the box this click adds.
        profile.findViewById(R.id.cahnge_user_btn).performClick();
        LinearLayout boxes = profile.findViewById(R.id.chus_parent);
        // The last child of chus_parent is the box the click just added.
        View box = boxes.getChildAt(boxes.getChildCount() - 1);
        ((EditText) box.findViewById(R.id.uhcange_user_text)).setText(typed);
        box.findViewById(R.id.cahnge_user_btn).performClick();
    }

    private static RecyclerView tabList(Activity profile, int tab) {
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Idling the main looper for a second lets the pager build the selected page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = profile.findViewById(R.id.container);
        View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab).getView();
        RecyclerView list = page.findViewById(R.id.postListView);
        assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        // An unspecified height lets the list size itself to its content, so its rows are laid out
        // and their view holders can be found by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 320, list.getMeasuredHeight());
        return list;
    }

    /** The reason box the ban dialog holds. */
    private static EditText editText(View view) {
        // Depth-first search through the view tree. It returns the first EditText found, or null
        // when there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private long count(String from) {
        try {
            // The argument is appended as-is, so callers pass a table optionally followed by a
            // WHERE clause. SQLException is wrapped so the method can be called inside waitFor
            // lambdas.
            return ((Number) queryValue("SELECT COUNT(*) FROM " + from)).longValue();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String prevUsers() {
        // Read from the application's default preferences. It is empty when no user has been
        // recorded.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("prevUsers_", "");
    }

    /** A later start of the app in a new process: the base's reset of the app's static state. */
    private static void restartProcess() throws Exception {
        // freshProcessState is private in the base class, so it is reached by reflection and
        // invoked as a static method.
        Method reset = AppTestBase.class.getDeclaredMethod("freshProcessState");
        reset.setAccessible(true);
        reset.invoke(null);
    }
}
