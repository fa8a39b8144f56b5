/*
 * Drives the app's profile screen end to end against seeded users, posts, comments and marks. It
 * checks the figures shown, the six tabs and where their rows lead, the auto-watch toggle, the
 * report and change-password dialogs, the empty-tab messages and paging. Each test seeds rows
 * through the base class helpers, then opens a profile either through the app's own menus and taps
 * or through openProfile. The list helper selects a tab, lets the looper and background work
 * finish, and lays the list out at full height so that every row has a view holder to read or tap.
 * Started activities are mostly checked from the next started intent without running them.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Server.Register_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.View.Profile_Activity;
import com.torsabex.diyonabudget.View.Registration_Listener;
import com.torsabex.diyonabudget.View.Scrapbook_Activity;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import diystub.AppDriver;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Own and other users' profiles, their tabs, auto-watch, change password and report user. */
public class ProfileTest extends AppTestBase {

    /**
     * Ids of the two seeded users, set again before each test; me is the user the profiles are
     * opened as.
     */
    private int me;
    private int other;

    /**
     * Resets the static admin and end-of-list flags in Constants so each test starts from the same
     * values, then adds both users with the passwords the change-password test logs in with.
     */
    @Before
    public void seed() throws Exception {
        Constants.ADMIN = false;
        Constants.ADMIN_FULL_CONTROL = false;
        Constants.reachedEndOfList = false;
        me = addUser("Maker", "secret1");
        other = addUser("Other", "pw2222");
    }

    @Test
    public void ownProfileFromTheFeedMenuShowsFiguresAndTabsThatOpenTheirPosts() throws Exception {
        // Seeds the figures: me has two posts and two comments, other likes bench so me's posts
        // have one like, and me likes, loves and watches lamp, giving Showed Love 1 and Watching
        // 1; nobody loves me's posts, so Recieved Love stays 0.
        int bench = addPost(me, "Bench from pallets", 1);
        addPost(me, "Shelf question", 2);
        int lamp = addPost(other, "Other lamp", 1);
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'Nice lamp')", lamp, me);
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'Thanks all')", bench, me);
        insert("INSERT INTO post_likes (userID, postID) VALUES (?, ?)", other, bench);
        for (String table : new String[] {"post_likes", "loves", "watches"}) {
            insert("INSERT INTO " + table + " (userID, postID) VALUES (?, ?)", me, lamp);
        }
        // the device's zone has summer time, not in effect now: times are read without its shift
        TimeZone zone = TimeZone.getDefault();
        // For example, in March (month 2) this gives 8, and the zone below keeps summer time only
        // from the start of the 1st to the start of the 2nd of that month.
        int away = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
        TimeZone.setDefault(new SimpleTimeZone(0, "Summer time away", away, 1, 0, 0, away, 2, 0, 0));
        Activity feed = startAs(me);
        shadowOf(feed).clickMenuItem(R.id.profile);
        Activity profile = AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(profile).contains("Maker")));
        assertTrue("the profile's figures are loaded", AppDriver.waitForBackgroundWork());
        // Restored only after the figures are loaded, so the join time is formatted under the
        // changed zone and the change does not carry into later tests.
        TimeZone.setDefault(zone);

        // The two arrays are matched by index, so they must keep the same order and length.
        int[] ids = {R.id.up_dateJoined, R.id.up_reptutation_txt, R.id.up_totalPostCount, R.id.up_totalPostLikeCount,
                R.id.up_totalCommentCount, R.id.up_lovegiven, R.id.up_love_recieved, R.id.up_watching};
        String[] shown = {"Member since: Just now", "Reputation = Novice", "Posts submitted: 2", "likes from posts: 1",
                "Comments made: 2", "Showed Love: 1", "Recieved Love: 0", "Watching: 1"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) profile.findViewById(ids[i])).getText().toString());
        }
        // The auto-watch card shows here on the user's own profile, and the ban button stays
        // hidden with ADMIN cleared in seed.
        assertTrue(profile.findViewById(R.id.autowatch_card).isShown());
        assertFalse(profile.findViewById(R.id.profile_ban_user_btn).isShown());
        assertEquals(6, ((ViewPager) profile.findViewById(R.id.container)).getAdapter().getCount());

        // Stores auto-watch as on first, so the single click must turn it off both in the static
        // flag and in what getAutoWatch reads back.
        Constants.setAutoWatch(profile, true);
        profile.findViewById(R.id.autowatch_btn).performClick();
        assertFalse(Constants.autoWatch);
        assertFalse(Constants.getAutoWatch(profile));
        profile.findViewById(R.id.scrapbook_btn).performClick();
        assertStarted(Scrapbook_Activity.class);

        // Tab 2 holds the user's comments; position 1 is the comment on other's lamp, so tapping
        // it must open the lamp, not one of me's posts.
        RecyclerView comments = list(profile, 2, R.id.comment_list_view);
        assertEquals(3, comments.getAdapter().getItemCount()); // two comments and the footer
        assertEquals("Nice lamp", rowText(comments, 1, R.id.comment_message_txt));
        comments.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(lamp, openedPost()._id);

        // Tab 1 lists me's own posts, with bench, the first one added, at position 1; the click
        // goes to the row's card view.
        RecyclerView posts = list(profile, 1, R.id.postListView);
        assertEquals(2, posts.getAdapter().getItemCount());
        assertEquals("Bench from pallets", rowText(posts, 1, R.id.pf_title_txt));
        posts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView).performClick();
        assertEquals(bench, openedPost()._id);
        // Tabs 3 to 5 each hold exactly one post, the lamp that me liked, loved and watched.
        for (int tab = 3; tab <= 5; tab++) {
            RecyclerView marked = list(profile, tab, R.id.postListView);
            assertEquals(1, marked.getAdapter().getItemCount());
            assertEquals("Other lamp", rowText(marked, 0, R.id.pf_title_txt));
        }
    }

    @Test
    public void anotherUsersProfileOpensFromCardPostAndCommentWithoutOwnToolsAndCanBeReported() throws Exception {
        // Only other has posts, so card 0 in the feed is other's and tapping its username opens
        // other's profile.
        int lamp = addPost(other, "Other lamp", 1);
        addPost(other, "Other chair", 1);
        insert("INSERT INTO comments (postID, userID, comment) VALUES (?, ?, 'Own note')", lamp, other);
        Activity feed = startAs(me);
        RecyclerView cards = feed.findViewById(R.id.post_feed_list);
        assertTrue(AppDriver.waitFor(() -> cards.findViewHolderForAdapterPosition(0) != null));
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_username).performClick();
        Activity profile = AppDriver.start(AppDriver.nextStarted());
        // PROFILE_OF_USER is the static value set before Profile_Activity starts to say whose
        // profile it shows.
        assertEquals(other, Constants.PROFILE_OF_USER);

        List<String> texts = AppDriver.visibleTexts(profile);
        assertTrue(texts.toString(), texts.contains("Other") && texts.contains("Posts submitted: 2"));
        // The auto-watch card is hidden on someone else's profile.
        assertFalse(profile.findViewById(R.id.autowatch_card).isShown());
        assertEquals(2, list(profile, 1, R.id.postListView).getAdapter().getItemCount());

        shadowOf(profile).clickMenuItem(R.id.action_report);
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.report_message_txt) != null));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.report_message_txt));

        // Other's only comment is on lamp; tapping it opens that post, which this test runs so it
        // can tap names inside it.
        RecyclerView comments = list(profile, 2, R.id.comment_list_view);
        comments.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity post = AppDriver.start(AppDriver.nextStarted());
        // Cleared before each tap so the assertion after it proves this tap set the id, not an
        // earlier step.
        Constants.PROFILE_OF_USER = -1;
        post.findViewById(R.id.view_username_txt).performClick();
        assertStarted(Profile_Activity.class);
        assertEquals(other, Constants.PROFILE_OF_USER);

        Constants.PROFILE_OF_USER = -1;
        assertTrue(AppDriver.waitFor(() -> ViewPostTest.commentRow(post, "Own note") != null));
        View row = ViewPostTest.commentRow(post, "Own note");
        // Tapping the message shows the comment's options, whose profile button opens the
        // commenter's profile.
        row.findViewById(R.id.comment_message_txt).performClick();
        row.findViewById(R.id.com_opt_profile_btn).performClick();
        assertStarted(Profile_Activity.class);
        assertEquals(other, Constants.PROFILE_OF_USER);
    }

    @Test
    public void changePasswordRefusesShortOrMismatchedAndTheNewPasswordThenLogsIn() throws Exception {
        Activity profile = openProfile(me);
        shadowOf(profile).clickMenuItem(R.id.action_change_password);
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cpass_warning_txt) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView warning = dialog.findViewById(R.id.cpass_warning_txt);

        // Each row holds the new password, its confirmation and the expected warning; after each
        // refusal the dialog must stay open.
        String[][] refused = {{"abc", "abc", "Password too small"}, {"newpass9", "newpass8", "Passwords do not match"}};
        for (String[] typed : refused) {
            ((EditText) dialog.findViewById(R.id.cpass_newpass_txt)).setText(typed[0]);
            ((EditText) dialog.findViewById(R.id.cpass_c_newpass_txt)).setText(typed[1]);
            dialog.findViewById(R.id.cpass_submit_btn).performClick();
            assertEquals(typed[2], warning.getText().toString());
            assertTrue(dialog.isShowing());
        }
        // Refused submits leave the stored password as the encrypted secret1.
        assertEquals(encrypted("secret1"), queryValue("SELECT password FROM users WHERE id=?", me));

        ((EditText) dialog.findViewById(R.id.cpass_c_newpass_txt)).setText("newpass9");
        // The new-password field still holds newpass9 from the last refused row, so retyping the
        // confirmation is enough for the submit to go through, close the dialog and toast.
        dialog.findViewById(R.id.cpass_submit_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppDriver.waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast())));
        // Once the password has changed, the old one gets 0 from the login task.
        assertEquals(0, logIn("Maker", "secret1"));
        assertEquals(me, logIn("Maker", "newpass9"));

        // The same dialog again, this time submitted inside offline: the app toasts the failure
        // and newpass9 still logs in afterwards.
        shadowOf(profile).clickMenuItem(R.id.action_change_password);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.cpass_newpass_txt)).setText("lost1234");
        ((EditText) again.findViewById(R.id.cpass_c_newpass_txt)).setText("lost1234");
        offline(() -> {
            again.findViewById(R.id.cpass_submit_btn).performClick();
            assertTrue(AppDriver.waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast())));
        });
        assertEquals(me, logIn("Maker", "newpass9"));
    }

    @Test
    public void emptyTabsSaySoMorePostsLoadAtTheBottomAndACommentOfADeletedPostIsNotOpened() throws Exception {
        // A comment on post id 999, for which no post row is seeded, so its post can't be found
        // when tapped.
        insert("INSERT INTO comments (postID, userID, comment) VALUES (999, ?, 'Lost one')", other);
        // Twelve posts by other, two more than the first page of 10 that the profile list loads.
        for (int i = 1; i <= 12; i++) {
            addPost(other, "Project " + i, 1);
        }
        // me has no posts and no likes, so tabs 1 and 3 show their empty-list texts; list is still
        // called so each tab is selected and loaded first.
        Activity mine = openProfile(me);
        list(mine, 1, R.id.postListView);
        assertEquals("You haven't made any Posts yet", tabText(mine, 1));
        list(mine, 3, R.id.postListView);
        assertEquals("You haven't Liked any posts yet", tabText(mine, 3));

        Activity theirs = openProfile(other);
        RecyclerView posts = list(theirs, 1, R.id.postListView);
        assertEquals(10, posts.getAdapter().getItemCount());
        // Gives the tab's scroll view a 320 by 400 viewport and scrolls to content height minus
        // viewport height, its bottom, which makes the list load the remaining 2 posts.
        NestedScrollView scroll = fragmentView(theirs, 1).findViewById(R.id.p_scroll_view);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 320, 400);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertTrue(AppDriver.waitFor(() -> posts.getAdapter().getItemCount() == 12));

        RecyclerView comments = list(theirs, 2, R.id.comment_list_view);
        // Position 0 is the only comment, Lost one; tapping it toasts instead of opening a post,
        // so no activity is started.
        comments.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("This post has been deleted", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Opens the profile as the app does before starting Profile_Activity, for the user saved as logged in. */
    private Activity openProfile(int userId) {
        // Always saves me as the logged-in user, whatever userId is, so openProfile(other) shows
        // other's profile as seen by me.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("id", me).commit();
        Constants.USER_ID = me;
        Constants.PROFILE_OF_USER = userId;
        Activity profile = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), Profile_Activity.class));
        assertTrue("the profile's figures are loaded", AppDriver.waitForBackgroundWork());
        return profile;
    }

    /** Taps the tab and returns its list once the server has answered for it. */
    private RecyclerView list(Activity profile, int tab, int listId) {
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Runs the main looper's work posted by the tab change for a second of looper time before
        // waiting on background loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppDriver.waitForBackgroundWork());
        RecyclerView list = fragmentView(profile, tab).findViewById(listId);
        // Width 320 with unspecified height lets the list measure all its rows, so after layout at
        // that height each position has a view holder to find and tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 320, list.getMeasuredHeight());
        return list;
    }

    /**
     * Returns the root view of the fragment that the pager's adapter gives for the tab index.
     */
    private View fragmentView(Activity profile, int tab) {
        ViewPager pager = profile.findViewById(R.id.container);
        return ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    private String tabText(Activity profile, int tab) {
        return ((TextView) fragmentView(profile, tab).findViewById(R.id.p_emptylist_txt)).getText().toString();
    }

    /**
     * Reads a text view inside the row at that adapter position; the row must already be laid out,
     * which list does.
     */
    private static String rowText(RecyclerView list, int position, int textId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId))
                .getText().toString();
    }

    /**
     * Consumes the next started intent and checks which activity it targets, without running that
     * activity.
     */
    private static void assertStarted(Class<?> activity) {
        Intent next = AppDriver.nextStarted();
        assertEquals(activity.getName(), next.getComponent().getClassName());
    }

    /**
     * Checks that the next started intent opens ViewPost_Activity and returns the Post it carries
     * under "post", whose _id shows which post was tapped.
     */
    private static Post openedPost() {
        Intent next = AppDriver.nextStarted();
        assertEquals(ViewPost_Activity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra("post");
    }

    /** The user id that the app's login task gets for the name and password. */
    private int logIn(String username, String password) {
        // Starts at -1 and waits until onLoggedOn sets it; the tests expect 0 for a wrong password
        // and the user's id for the right one. The password is sent encrypted, the form the users
        // table stores.
        int[] id = {-1};
        new Register_Task(new Registration_Listener() {
            public void onRegistrationComplete(int userID) {
            }

            public void onFBUserLogin(int userID) {
            }

            public void onLoggedOn(int userID) {
                id[0] = userID;
            }
        }).execute("LOGIN", username, encrypted(password));
        assertTrue(AppDriver.waitFor(() -> id[0] >= 0));
        return id[0];
    }
}
