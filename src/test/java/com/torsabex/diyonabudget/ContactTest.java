/*
 * Tests the contact screen and the admin-reply pop-ups by driving the app under Robolectric and
 * checking the results in the backing database through the base class's helpers. Each test seeds
 * users, posts and admin_messages rows, then opens the feed as a saved user through feedOf. From
 * there it either opens the contact page from the menu and submits text, or logs in repeatedly and
 * closes the reply dialogs. Database checks are polled with AppDriver.waitFor rather than read
 * once, because the rows may change after the click returns.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.View.Contact_Activity;

import diystub.AppDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contact us from the feed menu; the admin's reply pops up once at the next login. */
public class ContactTest extends AppTestBase {

    @Before
    public void freshProcess() {
        Constants.USER_ID = -1; // as at the app's start, so the feed loads the saved user
    }

    /**
     * COUNT(*) comes back as some Number subtype, so it is widened with longValue. The checked
     * SQLException is rethrown unchecked so this helper can be called inside the BooleanSupplier
     * lambdas passed to waitFor.
     */
    private long count(String sql, Object... values) {
        try {
            return ((Number) queryValue(sql, values)).longValue();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The feed of a saved user, with its posts loaded (login done). */
    private Activity feedOf(int user) {
        Activity feed = startAs(user);
        // Waits for the seeded "Hello" post to appear, which marks the login as done. Every caller
        // must therefore seed a post titled Hello for that user, or this assertion fails once
        // waitFor gives up.
        assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(feed).contains("Hello")));
        return feed;
    }

    private Activity contactPage(Activity feed) {
        // The menu click goes through the activity's options-menu handling. The intent it starts
        // must name Contact_Activity before AppDriver is allowed to start it.
        shadowOf(feed).clickMenuItem(R.id.action_contact);
        Intent next = AppDriver.nextStarted();
        assertEquals(Contact_Activity.class.getName(), next.getComponent().getClassName());
        return AppDriver.start(next);
    }

    @Test
    public void messagesAreSentFromTheFeedMenuAndAnEmptyOneIsNot() throws Exception {
        int ann = addUser("Ann", "secret1");
        addPost(ann, "Hello", 1);
        Activity feed = feedOf(ann);

        Activity contact = contactPage(feed);
        assertTrue(AppDriver.visibleTexts(contact).contains("Contact us"));
        // Submitting an empty message must leave the page open and show no toast.
        contact.findViewById(R.id.con_submit).performClick();
        assertFalse(contact.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        for (String text : new String[] {"The app crashes when I add a photo", "Found it: old phone, sorry"}) {
            // A successful send finishes the contact page, so the second message needs a new page
            // opened from the same feed.
            if (contact.isFinishing()) {
                contact = contactPage(feed);
            }
            ((EditText) contact.findViewById(R.id.con_message)).setText(text);
            contact.findViewById(R.id.con_submit).performClick();
            assertTrue(contact.isFinishing());
            assertEquals("Thank you for your message, A pop up will appear when/if we respond",
                    ShadowToast.getTextOfLatestToast());
            // Each text must land exactly once as a row for Ann.
            assertTrue(AppDriver.waitFor(() -> count("SELECT COUNT(*) FROM admin_messages WHERE userID=? AND message=?",
                    ann, text) == 1));
        }
        // A total of two rows proves that the empty submit inserted nothing.
        assertEquals(2, count("SELECT COUNT(*) FROM admin_messages"));
    }

    @Test
    public void eachReplyPopsUpOnceAtTheNextLoginAndIsMarkedRead() throws Exception {
        int ann = addUser("Ann", "secret1");
        int bob = addUser("Bob", "secret2");
        addPost(ann, "Hello", 1);
        // Ann has one answered and one unanswered message. Bob's answered message must never show
        // up in Ann's pop-ups.
        insert("INSERT INTO admin_messages (userID, message, response) VALUES (?, 'Crash', 'Fixed in 2.1')", ann);
        int later = insert("INSERT INTO admin_messages (userID, message) VALUES (?, 'Colours?')", ann);
        insert("INSERT INTO admin_messages (userID, message, response) VALUES (?, 'Hi', 'Not for Ann')", bob);

        loginAndClose(ann, Arrays.asList("Fixed in 2.1"));
        // The reply is added between logins, so only the second login can show it.
        update("UPDATE admin_messages SET response='Blue and grey' WHERE id=?", later);
        loginAndClose(ann, Arrays.asList("Fixed in 2.1", "Blue and grey"));
        // A third login must show no new reply: the count of reply dialogs stays at 2.
        feedOf(ann);
        assertTrue("the login's check for replies is answered", AppDriver.waitForBackgroundWork());
        assertEquals(2, replies().size());
        // Bob never logs in, so his reply is never marked read.
        assertEquals(0, count("SELECT COUNT(*) FROM admin_messages WHERE isRead AND userID=?", bob));
    }

    /** Logs in, sees the reply pop-ups so far, closes the newest; it is then marked read. */
    private void loginAndClose(int user, List<String> shownSoFar) {
        feedOf(user);
        assertTrue("the login's check for replies is answered", AppDriver.waitForBackgroundWork());
        // The shown-dialog list accumulates over the whole test, so shownSoFar includes replies
        // from earlier logins. Only the last dialog is new.
        List<Dialog> replies = replies();
        assertEquals(shownSoFar, texts(replies));
        Dialog dialog = replies.get(replies.size() - 1);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> !dialog.isShowing()));
        String reply = shownSoFar.get(shownSoFar.size() - 1);
        // The row whose response matches the newest shown reply must now have isRead set.
        assertTrue(AppDriver.waitFor(() -> count("SELECT COUNT(*) FROM admin_messages WHERE isRead AND response=?",
                reply) == 1));
    }

    /** The reply pop-ups shown so far (the first login also shows the version message). */
    private static List<Dialog> replies() {
        List<Dialog> replies = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Filtering on the title drops other dialogs, such as the version message shown at the
            // first login.
            if ("A reply from the DIY team".equals(((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString())) {
                replies.add(dialog);
            }
        }
        return replies;
    }

    private static List<String> texts(List<Dialog> dialogs) {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : dialogs) {
            // android.R.id.message is the AlertDialog's body text view.
            texts.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        return texts;
    }

    private void update(String sql, Object... values) throws Exception {
        // Binds the values to placeholders 1, 2, … in order. The statement is closed by
        // try-with-resources.
        try (java.sql.PreparedStatement statement = server.db().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
