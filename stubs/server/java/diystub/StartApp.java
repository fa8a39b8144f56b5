package diystub;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts Robolectric, in it the stub server, then the app from its launcher intent,
 * follows the activities it starts, prints the screen left shown and saves a screenshot under target/.
 */
public final class StartApp {

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app inside a JUnit runner; this is the one "test" that the start command runs. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void launch() throws Exception {
            // started inside the sandbox, so that its HTTPS server uses the security providers the app has
            try (StubServer server = StubServer.start()) {
                Activity shown = AppDriver.follow(AppDriver.launcherIntent(), 5000);
                System.out.println("Screen: " + shown.getClass().getName());
                for (String text : AppDriver.visibleTexts(shown)) {
                    System.out.println("  " + text);
                }
                File png = new File("target", "start-" + shown.getClass().getSimpleName() + ".png");
                try {
                    AppDriver.screenshot(shown, png);
                    System.out.println("Screenshot: " + png.getPath());
                } catch (Throwable e) {
                    System.out.println("No screenshot (native graphics not available here): " + e);
                }
            }
        }
    }
}
