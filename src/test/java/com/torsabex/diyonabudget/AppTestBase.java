package com.torsabex.diyonabudget;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.SeenNootList;
import com.torsabex.diyonabudget.Controller.Utils.Usage_Log;
import com.torsabex.diyonabudget.Model.Statistics_Holder;
import com.torsabex.diyonabudget.Model.UserData;

import diystub.AppDriver;
import diystub.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.simbio.encryption.Encryption;

/** Runs each test against a fresh stub server, with the data it seeds, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The app's classes with static state, which a new process starts afresh and Robolectric keeps. */
    private static final Class<?>[] STATEFUL = {Constants.class, UserData.class, SeenNootList.class,
            Usage_Log.class, Statistics_Holder.class};
    private static Map<Field, Object> freshState;

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        freshProcessState();
        server = StubServer.start();
    }

    /** Puts the app's static fields back to what they were before the first test ran any app code. */
    private static void freshProcessState() throws IllegalAccessException {
        boolean record = freshState == null;
        if (record) {
            freshState = new HashMap<>();
        }
        for (Class<?> type : STATEFUL) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    if (record) {
                        freshState.put(field, field.get(null));
                    } else {
                        field.set(null, freshState.get(field));
                    }
                }
            }
        }
    }

    @After
    public void stopServer() {
        try {
            // what the app still asks must reach this test's server, not the next one's
            assertTrue("the app's requests are answered", AppDriver.waitForBackgroundWork());
        } finally {
            server.close();
        }
    }

    /** Runs the step while the app's server can't be reached (its HTTPS proxy's port is closed), as with no network. */
    protected static void offline(Runnable step) {
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1");
        try {
            step.run();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    /** The password as the app's registration and login send it. */
    protected static String encrypted(String password) {
        return Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16])
                .encryptOrNull(password);
    }

    /** Runs an insert with parameters and returns the new row's id. */
    protected int insert(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = server.db().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        }
    }

    /** The first column of the first row of a query with parameters, or null. */
    protected Object queryValue(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = server.db().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            ResultSet rows = statement.executeQuery();
            return rows.next() ? rows.getObject(1) : null;
        }
    }

    protected int addUser(String username, String password) throws SQLException {
        return insert("INSERT INTO users (username, email, password) VALUES (?, ?, ?)",
                username, username.toLowerCase() + "@mail.example", encrypted(password));
    }

    protected int addPost(int userId, String message, int postType) throws SQLException {
        return insert("INSERT INTO posts (userID, title, message, postType) VALUES (?, 'Click to see message', ?, ?)",
                userId, message, postType);
    }

    /** Starts the app from its launcher as a user who logged in before, and returns the screen it shows. */
    protected Activity startAs(int userId) {
        saveLogin(userId);
        return AppDriver.follow(AppDriver.launcherIntent(), 2000);
    }

    /** Saves on the device what the app saved when the user logged in. */
    protected void saveLogin(int userId) {
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("id", userId)
                    .putString("username", (String) queryValue("SELECT username FROM users WHERE id = ?", userId))
                    .putString("email", (String) queryValue("SELECT email FROM users WHERE id = ?", userId))
                    .commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
