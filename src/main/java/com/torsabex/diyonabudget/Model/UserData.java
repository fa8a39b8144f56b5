/*
 * Holds the current user's profile, activity counters and post-vote history. It loads them either
 * from the server's user-data JSON or from the default shared preferences, and writes them back to
 * those preferences. Server loads run either through the LOGIN_TASK AsyncTask, which reports to a
 * LoggedInListener, or through a BackgroundWorker whose result is awaited with get(). Both paths
 * parse the first element of a JSON array into the fields, rebuild the vote lists from
 * preferences, and then re-check privileges, which also saves. The static username, _id and
 * layoutPreference, together with Constants.USER_ID, are shared beyond one instance, and saveData
 * persists nothing unless Constants.USER_ID is above zero.
 */
package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.torsabex.diyonabudget.Controller.Server.AppURL;
import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Controller.Server.HttpURLConnection;
import com.torsabex.diyonabudget.Controller.Server.LoggedInListener;
import com.torsabex.diyonabudget.Controller.Utils.AdminController;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.Usage_Log;
import com.torsabex.diyonabudget.View.AppLaunch_Activity;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {


    //Class Data
    public String dateJoined;
    public String emailAdd;
    public String lastLoggedIn;
    /**
     * Passed to AdminController.isAdmin to decide admin status, and stored under the "usercode"
     * key.
     */
    public int userCode = 0;
    /**
     * Static, so every instance sees the same value; populateExternalUserDataFromDB writes
     * viewedUsername instead, so viewing another profile leaves this untouched.
     */
    public static String username;
    public boolean isAdmin = false;
    /**
     * loadUserData overwrites this from key "lp" with a fallback of 2, so the initial 1 holds only
     * until that runs.
     */
    public static int layoutPreference = 1;
    /**
     * Kept equal to Constants.USER_ID by loadUserData and changeUser.
     */
    public static int _id;
    /**
     * setPrivalidgeStatus looks for "BANNED" in this text, and showBannedDialog shows whatever
     * follows its last '-'.
     */
    public String note;
    public String token;
    public String viewedUsername;
    public int totalPosts;
    public int totalHearts;
    public int totalHeartGiven;
    public int totalPostLikes;
    public int totalCommentLikes;
    public int totalComments;
    public int totalWatching;
    public boolean hasAppPermissions = false;
    public WatchHint userHints;

    //Database ids (Saved data)
    public ArrayList<Integer> votedPostIDS;
    /**
     * Parallel to votedPostIDS: the entry at index i is the choice for the post at index i there,
     * which getVotedOption relies on, so both lists must change together.
     */
    public ArrayList<Integer> votedPostChoices;
    /**
     * Holds the last value read by getSavedID.
     */
    private int savedID;


    //Local
    Context context;

    /**
     * The context is used for every preference read and write and for the banned dialog.
     */
    public UserData(Context context) {
        this.context = context;
        userHints = new WatchHint();
    }

    /**
     * Returns at once; isLogin selects which success callback the listener gets once the task
     * finishes.
     */
    public void logUserIn(LoggedInListener inListener, boolean isLogin) {
        new LOGIN_TASK(isLogin).execute(inListener);
    }

    //Auth user function
    private class LOGIN_TASK extends AsyncTask<LoggedInListener, Integer, Boolean> {

        /**
         * Taken from the first vararg in doInBackground and used later in onPostExecute.
         */
        LoggedInListener listener;
        public boolean isLogin = true;

        private LOGIN_TASK(boolean isLogin) {
            this.isLogin = isLogin;
        }


        /**
         * Runs off the main thread and posts the saved id under "userID"; with nothing saved,
         * getSavedID yields -5 and that value is sent as is.
         */
        @Override
        protected Boolean doInBackground(LoggedInListener... inListener) {


            AppURL url = new AppURL();

            listener = inListener[0];

            String[] temp = {"userID"};
            String[] param = {"", "" + getSavedID()};
            HttpURLConnection myHTTP = new HttpURLConnection();
            String jsonResult = myHTTP.openPOSTConnection(url.GET_USER_DATA, temp, param);
            return loadDBData(jsonResult);
        }


        /**
         * Only element 0 of the array is read. A malformed response or any missing key throws,
         * which returns false and leads to onLoginFailed, and fields assigned before the throw
         * keep their new values.
         */
        private Boolean loadDBData(String jsonResult) {
            try {
                JSONArray jsonArray = new JSONArray(jsonResult);
                String currentJSON = jsonArray.get(0).toString();

                JSONObject rs = new JSONObject(currentJSON);
                emailAdd = rs.getString("email");
                username = rs.getString("username");
                dateJoined = rs.getString("dateJoined");
                totalPosts = rs.getInt("postCount");
                totalComments = rs.getInt("commentCount");
                totalPostLikes = rs.getInt("postLikes");
                totalCommentLikes = rs.getInt("commentLikes");
                userCode = rs.getInt("userCode");
                token = rs.getString("Token");
                totalHearts = rs.getInt("heartRecieved");
                totalHeartGiven = rs.getInt("heartGiven");
                totalWatching = rs.getInt("totalWatching");
                note = rs.getString("note");
                lastLoggedIn = rs.getString("lastLoggedIn");

                //Load extras
                loadUserVotes();
                // Must come after note and userCode are set, because it reads both; it also calls
                // saveData.
                setPrivalidgeStatus();


                return true;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return false;

        }

        /**
         * Runs on the main thread, so listener callbacks may update the UI.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (isLogin) {
                    //run on successful on login method
                    listener.onLoginSuccessful();
                } else {
                    //run on successful on refresh user method
                    listener.onUserRefreshed();
                }

            } else {
                listener.onLoginFailed();
            }
        }


    }//End login Check


    /**
     * Falls back to -5 when no "id" is stored; refreshUser treats any negative id as no user
     * loaded.
     */
    public int getSavedID() {
        savedID = PreferenceManager.getDefaultSharedPreferences(context).getInt("id", -5);
        return savedID;
    }

    /**
     * Acts only for an admin whose viewed profile is their own. Constants.USER_ID is switched
     * first because populateDataFromDB fetches by it.
     */
    public void changeUser(int newID) {
        if (Constants.ADMIN) {
            if (Constants.PROFILE_OF_USER == Constants.USER_ID) {
                int prevID = Constants.USER_ID;
                _id = newID;
                Constants.USER_ID = newID;

                String prevUsers;

                // Each entry is written as "name(id)" followed by a newline. For example,
                // switching to 42 with ADMIN_NEW_USERNAME "bob" appends "bob(42)" unless "(42)" is
                // already present. This list is written before the load is tried, so the entry
                // stays even if the load fails.
                prevUsers = PreferenceManager.getDefaultSharedPreferences(context).getString("prevUsers_", "Previous users\n");
                if (!prevUsers.contains("(" + Constants.USER_ID + ")")) {
                    prevUsers = prevUsers + Constants.ADMIN_NEW_USERNAME + "(" + Constants.USER_ID + ")";

                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prevUsers_", prevUsers + "\n").apply();
                }


                //load the current user so we can have them saved
                if (!populateDataFromDB()) {
                    //the new user could not be loaded: the previous one stays
                    _id = prevID;
                    // Fields that populateDataFromDB assigned before failing are not reverted, and
                    // no activity is launched.
                    Constants.USER_ID = prevID;
                    return;
                }
                //save data
                saveData();

                // Starts AppLaunch_Activity only after saveData has stored the new id under "id",
                // so the next getSavedID returns it.
                Intent i = new Intent(context, AppLaunch_Activity.class);
                context.startActivity(i);
            }
        }
    }

    /**
     * Waits on get() for the worker's JSON response. It returns false on interruption, worker
     * failure or any JSON error, and true only after votes and privileges are reloaded.
     */
    public boolean populateDataFromDB() {
        BackgroundWorker backgroundWorker = new BackgroundWorker();
        backgroundWorker.execute("GET_USER_DATA", "" + Constants.USER_ID);
        String jsonResult, currentJSON;


        try {

            jsonResult = backgroundWorker.get();
            //put the json results into an Array
            JSONArray jsonArray = new JSONArray(jsonResult);
            currentJSON = jsonArray.get(0).toString();
            JSONObject rs = new JSONObject(currentJSON);
            emailAdd = rs.getString("email");
            UserData.username = rs.getString("username");
            dateJoined = rs.getString("dateJoined");
            totalPosts = rs.getInt("postCount");
            totalComments = rs.getInt("commentCount");
            totalPostLikes = rs.getInt("postLikes");
            totalCommentLikes = rs.getInt("commentLikes");
            userCode = rs.getInt("userCode");
            token = rs.getString("Token");
            totalHearts = rs.getInt("heartRecieved");
            totalHeartGiven = rs.getInt("heartGiven");
            totalWatching = rs.getInt("totalWatching");
            note = rs.getString("note");
            lastLoggedIn = rs.getString("lastLoggedIn");

            //Load extras
            loadUserVotes();
            setPrivalidgeStatus();
            return true;

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Fills the instance fields for another user without touching the static username, note, votes
     * or privileges, and saves nothing. Failures are only printed, so fields keep whatever they
     * held before.
     */
    public void populateExternalUserDataFromDB(int userIDData) {
        BackgroundWorker backgroundWorker = new BackgroundWorker();
        backgroundWorker.execute("GET_USER_DATA", "" + userIDData);
        String jsonResult, currentJSON;


        try {

            jsonResult = backgroundWorker.get();
            //put the json results into an Array
            JSONArray jsonArray = new JSONArray(jsonResult);
            currentJSON = jsonArray.get(0).toString();
            JSONObject rs = new JSONObject(currentJSON);
            emailAdd = rs.getString("email");
            viewedUsername = rs.getString("username");
            dateJoined = rs.getString("dateJoined");
            totalPosts = rs.getInt("postCount");
            totalComments = rs.getInt("commentCount");
            totalPostLikes = rs.getInt("postLikes");
            totalCommentLikes = rs.getInt("commentLikes");
            userCode = rs.getInt("userCode");
            token = rs.getString("Token");
            totalHearts = rs.getInt("heartRecieved");
            totalHeartGiven = rs.getInt("heartGiven");
            totalWatching = rs.getInt("totalWatching");
            lastLoggedIn = rs.getString("lastLoggedIn");


        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads from preferences only while Constants.USER_ID is negative, then tells the server the
     * user was online. For example, with no stored id, USER_ID stays -5 and the method returns
     * false; with 12 stored, it returns true. An id of 0 already set also returns true without any
     * reload.
     */
    public boolean refreshUser() {
        boolean userLoaded = false;
        if (Constants.USER_ID < 0) {
            loadUserData();
            BackgroundWorker backgroundWorker = new BackgroundWorker();
            backgroundWorker.execute("UPDATE_LASTONLINE", "" + Constants.USER_ID);

        }
        if (Constants.USER_ID >= 0) {
            userLoaded = true;
        }
        return userLoaded;
    }


    /**
     * Reads every field from preferences, using "na" for missing strings, and sets the related
     * Constants flags.
     */
    public void loadUserData() {
        Usage_Log.addLog("Loading user data");

        _id = getSavedID();
        Constants.USER_ID = _id;
        Constants. showWatchHint = userHints.getCommentWatchHint(context);

        Constants.showSubmitHelp = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showSubmitTut", true);
        Constants.autoWatch = Constants.getAutoWatch(context);

        username = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "na");
        emailAdd = PreferenceManager.getDefaultSharedPreferences(context).getString("email", "na");
        note = PreferenceManager.getDefaultSharedPreferences(context).getString("note", "na");
        dateJoined = PreferenceManager.getDefaultSharedPreferences(context).getString("datejoined", "na");
        layoutPreference = PreferenceManager.getDefaultSharedPreferences(context).getInt("lp", 2);
        lastLoggedIn = PreferenceManager.getDefaultSharedPreferences(context).getString("lastLoggedIn", "0");
        loadUserVotes();
        userCode = PreferenceManager.getDefaultSharedPreferences(context).getInt("usercode", 0);
        isAdmin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isa", false);
        // The fallback is the field's current value, so an unsaved in-memory token survives.
        token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", token);
        hasAppPermissions = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("appPer", false);
        // A stored admin flag skips the privilege re-check entirely and also sets Constants.ADMIN;
        // otherwise the re-check may flip isAdmin and then saves.
        if (!isAdmin)
            setPrivalidgeStatus();

        if (isAdmin)
            Constants.ADMIN = true;

        Usage_Log.addLog("Loading user data complete");
    }

    /**
     * The fallback "0" is not a JSON array, so parsing throws and the list stays empty. Exceptions
     * are swallowed, so a bad element keeps the ids parsed before it.
     */
    private void loadUserVotes() {
        //Voted post ID's
        votedPostIDS = new ArrayList<>();
        String temp;
        temp = PreferenceManager.getDefaultSharedPreferences(context).getString("vpif", "0");
        try {
            JSONArray jArray = new JSONArray(temp);


            for (int i = 0; i < jArray.length(); i++) {

                int postId = jArray.getInt(i);
                votedPostIDS.add(postId);

            }

        } catch (JSONException e) {

        }

        votedPostChoices = new ArrayList<>();
        temp = PreferenceManager.getDefaultSharedPreferences(context).getString("vpcf", "0");
        try {
            JSONArray jArray = new JSONArray(temp);



            for (int i = 0; i < jArray.length(); i++) {

                int choiceId = jArray.getInt(i);
                votedPostChoices.add(choiceId);

            }

        } catch (JSONException e) {

        }
    }

    /**
     * Needs note to be non-null. In the banned branch isAdmin is not recomputed; both branches
     * save.
     */
    private void setPrivalidgeStatus() {

        if (note.contains("BANNED")) {

            Constants.BANNED = true;
            saveData();

        } else {

            //LOADING USER DATA
            AdminController adminController = new AdminController();
            isAdmin = adminController.isAdmin(userCode);
            saveData();

        }
    }

    public boolean showBannedDialog() {
        boolean isBanned = false;
        if (Constants.BANNED) {
            // lastIndexOf gives -1 when there is no '-', so the whole note is shown; for "BANNED -
            // spam" the title ends with " spam".
            String errorMessage = (note.substring(note.lastIndexOf("-") + 1));


            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title and message
            alertDialogBuilder.setTitle("Your Account has been suspended! - " + errorMessage)
                    .setMessage("Our team are looking into this,\nYou can still browse like and save posts, but you currently can not create posts or comments")
                    .setNeutralButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            dialog.dismiss();

                        }
                    });

            // The dialog cannot be cancelled with Back, so it closes only through the ok button.
            alertDialogBuilder.setCancelable(false);

            // create dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            isBanned = true;
        }
        return isBanned;
    }


    /**
     * Returns the stored version string, or the code's fallback when nothing has been stored yet.
     */
    public String getLastSeenVersionMessage() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lastAppVer", "2.1");
    }

    public void saveLastSeenVersionMessage(String versionSeen) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastAppVer", versionSeen).apply();
    }


    /**
     * Paired with updateMessageSeen, which writes the same "seenUpdateMessage" key.
     */
    public boolean hasSeenUpdateMessage() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("seenUpdateMessage", false);
    }

    public void updateMessageSeen(boolean userSawMessage) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("seenUpdateMessage", userSawMessage).apply();
    }

    /**
     * Scans the whole list, so the last match wins, and returns -1 when the post has no vote. For
     * example, with ids [5, 9] and choices [2, 3], post 9 gives 3 and post 7 gives -1.
     */
    public int getVotedOption(int postID) {
        int votedOptionID = -1;
        for (int position = 0; position < votedPostIDS.size(); ++position) {
            if (votedPostIDS.get(position) == postID) {
                votedOptionID = votedPostChoices.get(position);
            }
        }

        return votedOptionID;
    }


    /**
     * Writes only the two vote lists under the same keys saveData uses, without saveData's user-id
     * check.
     */
    public void saveVotes() {
        JSONArray jArray = new JSONArray(votedPostIDS);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vpif", jArray.toString()).apply();
        jArray = new JSONArray(votedPostChoices);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vpcf", jArray.toString()).apply();
    }

    /**
     * Returns true once the writes are queued; each key goes through its own edit and apply, which
     * commits asynchronously.
     */
    public boolean saveData() {
        boolean saved = false;

        // The -5 fallback from getSavedID is also blocked by this check, so nothing is written for
        // an unknown user.
        if (Constants.USER_ID > 0) {
            //Ensure we have a valid user logged in
            //id of zero means no user
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("id", Constants.USER_ID).apply();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", username).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email", emailAdd).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("datejoined", dateJoined).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lp", layoutPreference).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("usercode", userCode).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", token).apply();

            JSONArray jArray = new JSONArray(votedPostIDS);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vpif", jArray.toString()).apply();
            jArray = new JSONArray(votedPostChoices);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vpcf", jArray.toString()).apply();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("note", note).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastLoggedIn", lastLoggedIn).apply();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isa", isAdmin).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("appPer", hasAppPermissions).apply();

            //User hints

           userHints.saveCommentWatchHint(context, Constants.showWatchHint);


            // Only reached for a positive user id, so false means that nothing at all was written.
            saved = true;
        }
        return saved;
    }
}
