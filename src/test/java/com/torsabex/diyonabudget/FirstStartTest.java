/*
 * Launches the app as the launcher does and follows the first intent it starts, checking both
 * entry routes. With no saved id, the launcher opens the registration activity with the showReg
 * flag, and its pager opens on the first of three pages. With an id in default shared preferences
 * and an edited app_settings row on the shared test server, it opens the feed instead. It passes
 * the search extra through unchanged and copies that settings row into the version fields of
 * Constants.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.View.PostFeed_Activity;
import com.torsabex.diyonabudget.View.Register_Activity;

import diystub.AppDriver;

import java.sql.Statement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The launcher sends a new user to the registration pages and a saved user to the feed. */
public class FirstStartTest extends AppTestBase {

    @Test
    public void newUserGetsTheWelcomeRegistrationAndTermsPages() {
        AppDriver.start(AppDriver.launcherIntent());
        Intent next = AppDriver.nextStarted();
        assertEquals(Register_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showReg", false));

        Activity register = AppDriver.start(next);
        ViewPager pages = register.findViewById(R.id.container);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());
        assertTrue(AppDriver.visibleTexts(register).contains("Welcome"));
    }

    @Test
    public void savedUserGetsTheFeedWithTheSearchExtraAfterTheAppStatsLoad() throws Exception {
        // The row at pos 2 is changed before launch, so the values later seen in Constants can
        // only have come from the server; try-with-resources closes the statement.
        try (Statement sql = server.db().createStatement()) {
            sql.execute("UPDATE app_settings SET name = '2.5', descr = 'New tools' WHERE pos = 2");
        }
        // commit writes synchronously, unlike apply, so the launcher started next already finds a
        // saved user id of 7.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("id", 7).commit();

        AppDriver.start(AppDriver.launcherIntent().putExtra("search", "-1"));
        Intent next = AppDriver.nextStarted();
        assertEquals(PostFeed_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("-1", next.getStringExtra("search"));
        assertEquals("2.5", Constants.LATEST_VERSION);
        assertEquals("New tools", Constants.versionMessage);
    }
}
