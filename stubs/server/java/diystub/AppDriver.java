package diystub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app under Robolectric as Android would: starts activities, runs its looper, reads the screen. */
public final class AppDriver {

    /**
     * How long a wait for a state that the app reaches may take on a slow, shared machine: the wait ends as
     * soon as the state comes, so only a failing wait lasts this long.
     */
    public static final long PATIENCE = 60000;

    private AppDriver() {
    }

    /** Runs the main looper until the condition holds, for as long as a slow machine may need. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, PATIENCE);
    }

    /**
     * Runs the main looper until every request the app has started is answered and its result handled: the
     * app runs its server tasks one at a time on AsyncTask's serial executor, so none is left running or queued
     * there, and the results they posted started no new one.
     */
    public static boolean waitForBackgroundWork() {
        return waitFor(() -> {
            if (!backgroundIdle()) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            return backgroundIdle();
        });
    }

    private static boolean backgroundIdle() {
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        try {
            Field tasks = serial.getClass().getDeclaredField("mTasks");
            Field active = serial.getClass().getDeclaredField("mActive");
            tasks.setAccessible(true);
            active.setAccessible(true);
            synchronized (serial) {
                return active.get(serial) == null && ((Collection<?>) tasks.get(serial)).isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The intent Android's launcher sends for this app, installed as a signed package like on a device. */
    public static Intent launcherIntent() {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).getInternalMutablePackageInfo(name).signatures =
                new Signature[] {new Signature("3082" + "d1a9".repeat(8))};
        return packages.getLaunchIntentForPackage(name);
    }

    /** Starts the activity that the intent names, up to resumed and visible. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity intent the app started, waiting for it as long as a slow machine may need; null if none. */
    public static Intent nextStarted() {
        return nextStarted(PATIENCE);
    }

    /** The next activity intent the app started, waiting for it up to the given time; null if none. */
    public static Intent nextStarted(long millis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                millis);
        return next[0];
    }

    /**
     * Starts the intent and follows each activity it starts in turn; returns the one left on screen. A screen
     * that shows nothing (the launcher) always hands on, so its next activity is awaited however long it takes;
     * after a screen with content, one that comes within the given time is followed.
     */
    public static Activity follow(Intent intent, long millis) {
        Activity shown = start(intent);
        Intent next;
        while ((next = nextStarted(showsNothing(shown) ? PATIENCE : millis)) != null) {
            shown = start(next);
        }
        return shown;
    }

    private static boolean showsNothing(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 0;
    }

    /** The texts a person sees on the activity's window, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
