/*
 * Drives the first-run flow: with saved preferences cleared, the launcher starts the paged
 * tutorial, a swipe moves it from the welcome page to the registration page, and a registration
 * that succeeds moves it on to the terms page, whose button opens the feed. The success test
 * checks the stored user row, the saved id and the username preference. The mistakes test checks
 * each validation toast and that nothing was stored or saved.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.DeviceInfo;
import com.torsabex.diyonabudget.View.PostFeed_Activity;
import com.torsabex.diyonabudget.View.tutorialFragments.Tutorial_B_Registration;

import diystub.AppDriver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register on the registration page, log in, T&C, feed; mistakes show their messages. */
public class RegisterTest extends AppTestBase {

    /** A user's swipe to the next page: drags the pager from right to left. */
    static void swipe(ViewPager pager) {
        // Drags from 90% to 10% of the width at mid-height in ten moves of 8% each, one every 20
        // ms, then lifts at 220 ms; on a 480 wide pager x goes 432, 393.6 and so on down to 48.
        long t = SystemClock.uptimeMillis();
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
    }

    /** Starts the app as a new user and swipes from the welcome page to the registration page. */
    static Activity registrationPage() {
        // Clearing all saved preferences, including any saved id, makes the app start as for a new
        // user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().clear().commit();
        AppDriver.start(AppDriver.launcherIntent());
        // The launcher activity starts another activity, the one holding the pages, which is
        // started here.
        Activity register = AppDriver.start(AppDriver.nextStarted());
        ViewPager pages = register.findViewById(R.id.container);
        swipe(pages);
        // A single swipe must land on the registration page at index 1.
        assertEquals(1, pages.getCurrentItem());
        return register;
    }

    /** The registration page's own views (the welcome page has a view with the same id as its log-in link). */
    static View page(Activity register) {
        // Searches the activity's fragments for the Tutorial_B_Registration one and returns its
        // view, or null if there is none.
        for (Fragment fragment : ((FragmentActivity) register).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Tutorial_B_Registration) {
                return fragment.getView();
            }
        }
        return null;
    }

    /**
     * Index 2 is the terms page, which the pager reaches only after a registration succeeds.
     */
    static boolean reachesTerms(Activity register) {
        ViewPager pages = register.findViewById(R.id.container);
        return AppDriver.waitFor(() -> pages.getCurrentItem() == 2);
    }

    /**
     * -5 is returned when no id is saved, which the mistakes test expects.
     */
    static int savedId() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("id", -5);
    }

    private static void type(Activity register, String username, String email, String password) {
        ((EditText) register.findViewById(R.id.reg_username_txt)).setText(username);
        ((EditText) register.findViewById(R.id.reg_email_txt)).setText(email);
        ((EditText) register.findViewById(R.id.reg_password_txt)).setText(password);
    }

    @Test
    public void registersLogsInAndOpensTheFeedAfterTheTerms() throws Exception {
        // Seeds a username that is already taken.
        addUser("Taken", "pw1234");
        Activity register = registrationPage();
        ViewPager pages = register.findViewById(R.id.container);
        // A second swipe must leave the pager on the registration page.
        swipe(pages);
        assertEquals("the registration page can't be skipped", 1, pages.getCurrentItem());

        TextView hints = register.findViewById(R.id.txt_hints);
        EditText username = register.findViewById(R.id.reg_username_txt);
        EditText email = register.findViewById(R.id.reg_email_txt);
        EditText password = register.findViewById(R.id.reg_password_txt);
        assertEquals("Create your profile", hints.getText().toString());
        // The hint text follows focus, one text for each field.
        username.requestFocus();
        assertEquals(register.getString(R.string.usename_hint), hints.getText().toString());
        username.setText("Taken");
        // Moving focus off the username field checks it, so the taken name toasts at this point.
        email.requestFocus();
        assertEquals("Username already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(register.getString(R.string.email_usage_info), hints.getText().toString());
        username.setText("NewMaker2");
        email.setText("maker@mail.example");
        password.requestFocus();
        assertEquals(register.getString(R.string.password_hint), hints.getText().toString());
        password.setText("abc12");
        register.findViewById(R.id.register_btn).performClick();

        assertTrue(reachesTerms(register));
        // Finds the row only if every stored field matches: the encrypted password, a token of "x"
        // plus the Firebase token, and the device name.
        Object id = queryValue("SELECT id FROM users WHERE username='NewMaker2' AND email='maker@mail.example'"
                + " AND password=? AND token=? AND dID=?", encrypted("abc12"),
                "x" + FirebaseInstanceId.getInstance().getToken(), DeviceInfo.getDeviceName());
        assertEquals(id, savedId());
        assertEquals(id, Constants.USER_ID);
        assertEquals("NewMaker2", PreferenceManager.getDefaultSharedPreferences(register).getString("username", null));

        // The terms page's continue button opens the feed and finishes the registration activity.
        register.findViewById(R.id.tc_cont_btn).performClick();
        Intent feed = AppDriver.nextStarted();
        assertEquals(PostFeed_Activity.class.getName(), feed.getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    @Test
    public void eachMistakeShowsItsMessageAndNothingIsRegistered() throws Exception {
        addUser("Taken", "pw1234");
        Activity register = registrationPage();
        // Each row holds username, email, password and the expected toast: a taken name, a
        // three-letter name, an email with no dot after the @, a three-character password and a
        // password with a space.
        String[][] mistakes = {
                {"Taken", "a@mail.example", "abc12", "Username already exists"},
                {"Abc", "a@mail.example", "abc12", "Username not long enough"},
                {"NewMaker", "a@mail", "abc12", "Incorrect email format"},
                {"NewMaker", "a@mail.example", "abc", "Password too short"},
                {"NewMaker", "a@mail.example", "abc 12", "Incorrect format"}};
        for (String[] mistake : mistakes) {
            type(register, mistake[0], mistake[1], mistake[2]);
            register.findViewById(R.id.register_btn).performClick();
            assertTrue(mistake[3], AppDriver.waitFor(() -> mistake[3].equals(ShadowToast.getTextOfLatestToast())));
        }
        // Only the seeded Taken user exists, the pager stays on the registration page and no id
        // was saved.
        assertEquals(1L, ((Number) queryValue("SELECT COUNT(*) FROM users")).longValue());
        assertEquals(1, ((ViewPager) register.findViewById(R.id.container)).getCurrentItem());
        assertEquals(-5, savedId());
    }
}
