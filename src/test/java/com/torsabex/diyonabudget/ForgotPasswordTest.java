/*
 * Drives the forgot-password dialog on the registration pages and checks the toast on screen, the
 * users table on the shared test server and the mail server's inbox. The success case reads the
 * six-digit password out of the mail body and waits until its encrypted form is stored for the
 * asking user, while another user's row keeps its old value. It then logs in with that password
 * through LoginTest's helper. The failure case checks that an unknown username leaves the
 * passwords and the inbox untouched.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import diystub.AppDriver;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password: a new password is stored, mailed, and logs in. */
public class ForgotPasswordTest extends AppTestBase {

    /**
     * Tapping stc_txt opens the log-in section, which is where the forgot_password link becomes
     * shown. The dialog appears later, so the helper waits until the latest dialog is the one
     * holding fp_username before typing into it.
     */
    private static Dialog askForNewPassword(Activity register, String username) {
        RegisterTest.page(register).findViewById(R.id.stc_txt).performClick();
        assertTrue(register.findViewById(R.id.forgot_password).isShown());
        register.findViewById(R.id.forgot_password).performClick();
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.fp_username) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fp_username)).setText(username);
        dialog.findViewById(R.id.fp_submit).performClick();
        return dialog;
    }

    @Test
    public void theMailedPasswordIsStoredAndLogsIn() throws Exception {
        int alice = addUser("Alice", "alice11");
        addUser("Bob", "bob999");
        Activity register = RegisterTest.registrationPage();

        Dialog dialog = askForNewPassword(register, "Alice");
        // success is told once the server holds the new password, and not before
        assertTrue(AppDriver.waitFor(
                () -> "Password changed, please check your email".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(encrypted("alice11").equals(queryValue("SELECT password FROM users WHERE id=?", alice)));
        assertTrue(AppDriver.waitFor(() -> server.mail().getReceivedMessages().length == 1));
        assertTrue("the mail task hands its result back", AppDriver.waitForBackgroundWork());
        assertFalse(dialog.isShowing());
        assertEquals("Password changed, please check your email", ShadowToast.getTextOfLatestToast());
        MimeMessage mail = server.mail().getReceivedMessages()[0];
        assertEquals("alice@mail.example", mail.getAllRecipients()[0].toString());
        assertEquals("Password Changed", mail.getSubject());
        String body = mail.getContent().toString();
        // 22 is the length of "Your new password is: ", so the substring starts right after that
        // label; trim drops trailing whitespace and line endings from the body.
        String mailed = body.substring(body.indexOf("Your new password is: ") + 22).trim();
        assertTrue(mailed.matches("[0-9]{6}"));
        // The query can throw while the value is being polled, so a failure counts as not stored
        // yet rather than ending the wait.
        assertTrue(AppDriver.waitFor(() -> {
            try {
                return encrypted(mailed).equals(queryValue("SELECT password FROM users WHERE id=?", alice));
            } catch (Exception e) {
                return false;
            }
        }));
        // The other user's password must be unchanged, which shows that only the matching row was
        // updated.
        assertEquals(encrypted("bob999"), queryValue("SELECT password FROM users WHERE username='Bob'"));

        LoginTest.logIn(register, "Alice", mailed);
        assertTrue(RegisterTest.reachesTerms(register));
        assertEquals(alice, RegisterTest.savedId());
    }

    @Test
    public void anUnknownUsernameIsRefusedAndNothingChanges() throws Exception {
        addUser("Alice", "alice11");
        Activity register = RegisterTest.registrationPage();

        Dialog dialog = askForNewPassword(register, "Nobody");
        assertTrue(AppDriver.waitFor(() -> "Incorrect Username".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(dialog.isShowing());
        // Waiting for background work before counting mails makes sure a late mail task cannot
        // still send one after this check.
        assertTrue(AppDriver.waitForBackgroundWork());
        assertEquals(0, server.mail().getReceivedMessages().length);
        assertEquals(encrypted("alice11"), queryValue("SELECT password FROM users WHERE username='Alice'"));
    }
}
