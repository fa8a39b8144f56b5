/*
 * Tests the app's uncaught-error path. When DEV_MODE is "php", a DIY_Exception_Handler is the
 * default handler. It turns an error into an intent for CrashReport_Activity that carries place,
 * line and trace extras. That screen's button stores a crash_logs row, schedules an alarm that
 * relaunches the app, and asks to exit with status 0. crash() plays the runtime by calling the
 * default handler directly, and clickTrappingExit installs a SecurityManager that records and
 * refuses System.exit. The @Before/@After pair saves and restores the JVM-wide default handler and
 * resets the static Constants that the handler and the feed read.
 */
package com.torsabex.diyonabudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.View.AppLaunch_Activity;
import com.torsabex.diyonabudget.View.CrashReport_Activity;
import com.torsabex.diyonabudget.View.PostFeed_Activity;

import diystub.AppDriver;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * An uncaught error opens the crash report, whose button sends it with the usage log and restarts the app.
 * The runtime's part is played by handing the error to the default handler; System.exit is trapped so the test JVM
 * lives (Robolectric does not intercept it).
 */
public class CrashReportTest extends AppTestBase {

    /**
     * The default handler as it was before the test. It is put back afterwards because the app
     * replaces this JVM-wide setting.
     */
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void keepHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // "php" is the mode whose launch installs the crash handler, as the second test's "live"
        // case shows by contrast.
        Constants.DEV_MODE = "php";
        Constants.CURRENT_POST = -1;
        Constants.BANNED = false;
        Constants.USER_ID = -1; // as in a fresh app process, so the saved user is loaded
    }

    @After
    public void restoreHandler() {
        // The second test switches to "live", so the mode is reset here as well.
        Constants.DEV_MODE = "php";
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** What the runtime does with an error no code caught on the main thread; returns the screen it starts. */
    private static Intent crash(Throwable error) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Fails unless something has already installed DIY_Exception_Handler, so startAs or a
        // launcher run must come first.
        assertTrue(handler instanceof DIY_Exception_Handler);
        handler.uncaughtException(Thread.currentThread(), error);
        // The handler must start the crash screen, so the next started intent is expected to name
        // CrashReport_Activity.
        Intent report = AppDriver.nextStarted();
        assertEquals(CrashReport_Activity.class.getName(), report.getComponent().getClassName());
        return report;
    }

    /** Clicks the view with exits trapped; returns the exit statuses the app asked for. */
    @SuppressWarnings("removal")
    private static List<Integer> clickTrappingExit(android.view.View button) {
        List<Integer> exits = new ArrayList<>();
        try {
            // Every other permission check is allowed, including the one needed to remove this
            // manager again in the finally block. Only exits are refused.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission permission) {
                }

                @Override
                public void checkExit(int status) {
                    exits.add(status);
                    // The status is recorded before throwing, so the caller can see which exit was
                    // requested even though it never happens.
                    throw new SecurityException("exit " + status + " trapped by the test");
                }
            });
        } catch (UnsupportedOperationException e) {
            // On JVMs that forbid installing a security manager, this marks the test as skipped
            // rather than failed.
            assumeTrue("this JVM cannot trap System.exit", false);
        }
        try {
            button.performClick();
        } finally {
            // Removed in a finally block so that a failing click does not leave exits refused for
            // later tests.
            System.setSecurityManager(null);
        }
        return exits;
    }

    @Test
    public void anErrorOnTheFeedCrashesIntoTheReportWhichIsSentAndRestartsTheApp() throws Exception {
        int ann = addUser("Ann", "secret1");
        Activity feed = startAs(ann);
        assertTrue(feed instanceof PostFeed_Activity);
        shadowOf(feed).clickMenuItem(R.id.action_help); // the tutorial needs a card; on an empty feed it waits

        Throwable error = new NullPointerException("a null view");
        // A single fixed stack frame makes the expected place and line text exact: class, file and
        // method joined by " --- ", then the message, then the current activity name.
        error.setStackTrace(new StackTraceElement[] {new StackTraceElement(PostFeed_Activity.class.getName(),
                "showTutorial", "PostFeed_Activity.java", 160)});
        Intent report = crash(error);
        // The trailing "feed" sits where the second test expects Constants.CURRENT_ACTIVITY, which
        // the open feed has set.
        String place = "com.torsabex.diyonabudget.View.PostFeed_Activity --- PostFeed_Activity.java --- showTutorial---"
                + error.getMessage() + "---feed";
        assertEquals(place, report.getStringExtra("cl"));
        assertEquals("line " + error.getStackTrace()[0].getLineNumber(), report.getStringExtra("l"));
        assertTrue(report.getStringExtra("stackTrace").contains("at com.torsabex.diyonabudget.View.PostFeed_Activity"));

        Activity crashScreen = AppDriver.start(report);
        assertTrue(AppDriver.visibleTexts(crashScreen).contains("Send report and restart"));
        // The click must request exactly one exit, with status 0.
        assertEquals(List.of(0), clickTrappingExit(crashScreen.findViewById(R.id.btnclose)));

        // The user id is stored as text, for example "5" for user 5.
        assertEquals(String.valueOf(ann), queryValue("SELECT userID FROM crash_logs"));
        String log = (String) queryValue("SELECT logInfo FROM crash_logs");
        // The stored log begins with the localized message, "__\n", the message and a blank line.
        // For this NullPointerException both messages are "a null view".
        assertTrue(log, log.startsWith(error.getLocalizedMessage() + "__\n" + error.getMessage() + "\n\n"));
        assertTrue(log, log.contains("\nLoading PostFeed_Activity\n")); // the usage log follows the error
        assertEquals(place, queryValue("SELECT className FROM crash_logs"));
        // The stored lineNo is the "l" extra followed by the fixed suffix " - 2.1feed".
        assertEquals(report.getStringExtra("l") + " - 2.1feed", queryValue("SELECT lineNo FROM crash_logs"));
        assertEquals("Robolectric", queryValue("SELECT deviceInfo FROM crash_logs"));

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The restart is an RTC alarm with request code 223344. Its PendingIntent wraps a launcher
        // intent for AppLaunch_Activity that has the CLEAR_TOP flag set.
        ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        assertEquals(223344, shadowOf(restart.operation).getRequestCode());
        Intent launch = shadowOf(restart.operation).getSavedIntent();
        assertEquals(AppLaunch_Activity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // USER_ID was reset, but Ann is the saved user, so the relaunch goes through to her feed.
        restart.operation.send(); // the alarm goes off
        Activity again = AppDriver.follow(AppDriver.nextStarted(), 2000);
        assertTrue(again instanceof PostFeed_Activity);
    }

    @Test
    public void aWrappedErrorReportsItsCauseAndOnlyThePhpModeInstallsTheHandler() {
        AppDriver.follow(AppDriver.launcherIntent(), 2000); // the launcher deploys the handler, then registration
        Exception cause = new NumberFormatException("For input string: \"x\"");
        // For a wrapped error, "cl" and "l" describe the cause's top frame and message, not the
        // wrapper's. The "log" extra, by contrast, repeats the wrapper's own message in the same
        // "__\n" form as the stored log.
        Intent report = crash(new RuntimeException("wrapper", cause));
        StackTraceElement top = cause.getStackTrace()[0];
        assertEquals(top.getClassName() + " --- " + top.getFileName() + " --- " + top.getMethodName()
                + "---For input string: \"x\"---" + Constants.CURRENT_ACTIVITY, report.getStringExtra("cl"));
        assertEquals("line " + top.getLineNumber(), report.getStringExtra("l"));
        assertEquals("wrapper__\nwrapper", report.getStringExtra("log"));

        // A no-op handler that the launch in "live" mode must leave in place.
        Thread.UncaughtExceptionHandler other = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(other);
        Constants.DEV_MODE = "live";
        assertNotNull(AppDriver.start(AppDriver.launcherIntent()));
        assertSame(other, Thread.getDefaultUncaughtExceptionHandler());
    }
}
