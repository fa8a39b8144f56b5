package com.torsabex.diyonabudget;

import android.app.Activity;
import android.preference.PreferenceManager;

import diystub.AppDriver;
import diystub.StubServer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.simbio.encryption.Encryption;

/** Runs each test against a fresh stub server, with the data it seeds, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.close();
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("id", userId).commit();
        return AppDriver.follow(AppDriver.launcherIntent(), 2000);
    }
}
