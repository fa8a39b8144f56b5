/*
 * Asks the server in the background whether a user is banned and reports the answer to an
 * onTaskCompleted listener on the main thread.
 */
package com.torsabex.diyonabudget.Controller.Utils;

import android.os.AsyncTask;

import com.torsabex.diyonabudget.Controller.Server.AppURL;
import com.torsabex.diyonabudget.Controller.Server.HttpURLConnection;
import com.torsabex.diyonabudget.Controller.Server.onTaskCompleted;
import com.torsabex.diyonabudget.Model.UserData;

public class bannedChecker extends AsyncTask<String, Integer, String> {

    private UserData userData;
    onTaskCompleted listener;

    public bannedChecker(UserData userData, onTaskCompleted listener) {
        this.userData = userData;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String s) {
        // Any response containing "BANNED" marks the user as banned in Constants; this code only
        // sets that flag to true, never back to false.
        if (s.contains("BANNED")){
            Constants.BANNED = true;
            // tell the listener the user is banned
            listener.onUserBanned();
        } else {
            // the user not not banned, and is clear ot post
            listener.onClearToPost();
        }
        super.onPostExecute(s);
    }

    @Override
    protected String doInBackground(String... params) {
        AppURL url = new AppURL();

        String temp[] = {"userID"};
        HttpURLConnection myHTTP = new HttpURLConnection();
        // The execute arguments become the values paired with the single key "userID", so the
        // caller passes the user ID as the first argument.
        String jsonString = myHTTP.openPOSTConnection(url.VALIDATE_USER,temp,params);

        return jsonString;
    }
}
