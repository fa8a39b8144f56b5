/*
 * Checks the two log-in routes of the registration pages. logIn, which other tests reuse, opens
 * the log-in fields if they are hidden and submits a username and password. A wrong password keeps
 * the pager on page 1 and the saved id at -5. A right one reaches the terms page and saves the
 * user's id, and the continue button then starts the feed. The Facebook button inserts a users row
 * built from LoginButton's local name and id on the first start and finds that same row on the
 * second. It fails with a toast when that name is already taken.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.facebook.login.widget.LoginButton;
import com.torsabex.diyonabudget.View.PostFeed_Activity;

import diystub.AppDriver;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Log in with username and password, or through the Facebook stand-in (FBLOGIN, else REGISTER). */
public class LoginTest extends AppTestBase {

    /** Opens the log-in fields under "Already registered? Log in" and logs in with them. */
    static void logIn(Activity register, String username, String password) {
        View page = RegisterTest.page(register);
        // After a first attempt the fields stay open and stc_txt itself is gone, as the first test
        // checks. The click is therefore made only while the layout is not yet visible, so the
        // helper also works for a second try on the same page.
        if (page.findViewById(R.id.register_login_layout).getVisibility() != View.VISIBLE) {
            page.findViewById(R.id.stc_txt).performClick();
        }
        ((EditText) page.findViewById(R.id.login_username_txt)).setText(username);
        ((EditText) page.findViewById(R.id.login_password_txt)).setText(password);
        page.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void logsInWithUsernameAndPasswordAndAWrongPasswordIsRefused() throws Exception {
        addUser("Alice", "alice11");
        int bob = addUser("Bob", "bob999");
        Activity register = RegisterTest.registrationPage();

        // The right username paired with another user's password must fail, so the check is tied
        // to the pair and not to either field alone.
        logIn(register, "Bob", "alice11");
        assertEquals(View.GONE, RegisterTest.page(register).findViewById(R.id.stc_txt).getVisibility());
        assertTrue(AppDriver.waitFor(() -> "Incorrect username or password".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, ((ViewPager) register.findViewById(R.id.container)).getCurrentItem());
        assertEquals(-5, RegisterTest.savedId());

        logIn(register, "Bob", "bob999");
        assertTrue(RegisterTest.reachesTerms(register));
        assertEquals(bob, RegisterTest.savedId());
        register.findViewById(R.id.tc_cont_btn).performClick();
        assertEquals(PostFeed_Activity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void facebookLoginMakesTheAccountOnceThenFindsIt() throws Exception {
        addUser("Alice", "alice11");
        // Two rounds on fresh registration pages: the first must insert the account and the second
        // must reuse it. The final count of 2, the preset user plus one Facebook row, confirms
        // that.
        for (int start = 0; start < 2; start++) {
            Activity register = RegisterTest.registrationPage();
            register.findViewById(R.id.fb_login_button).performClick();
            assertEquals("Logged in as: " + LoginButton.LOCAL_USER_NAME, ShadowToast.getTextOfLatestToast());
            assertTrue(RegisterTest.reachesTerms(register));
            // The Facebook row holds LOCAL_USER_ID in the email column and the fixed text
            // 'facebook, user' as its password, and the query matches on all three.
            Object id = queryValue("SELECT id FROM users WHERE username=? AND email=? AND password='facebook, user'",
                    LoginButton.LOCAL_USER_NAME, LoginButton.LOCAL_USER_ID);
            assertEquals(id, RegisterTest.savedId());
        }
        assertEquals(2L, ((Number) queryValue("SELECT COUNT(*) FROM users")).longValue());
    }

    @Test
    public void facebookUserWhoseNameIsTakenCannotRegister() throws Exception {
        // The preset user takes LOCAL_USER_NAME, so the button's attempt to create that account
        // must be refused and no id saved.
        addUser(LoginButton.LOCAL_USER_NAME, "pw1234");
        Activity register = RegisterTest.registrationPage();
        register.findViewById(R.id.fb_login_button).performClick();
        assertTrue(AppDriver.waitFor(() -> "Unable to register, please try again".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, ((ViewPager) register.findViewById(R.id.container)).getCurrentItem());
        assertEquals(-5, RegisterTest.savedId());
    }
}
