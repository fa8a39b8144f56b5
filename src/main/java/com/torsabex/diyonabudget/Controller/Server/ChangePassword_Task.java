/*
 * Sends a password change to the server in the background and reports the outcome to a
 * PasswordChange_Listener on the main thread.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;
import android.util.Log;

import com.torsabex.diyonabudget.View.PasswordChange_Listener;

public class ChangePassword_Task extends AsyncTask<String, Integer, Boolean> {

    private final PasswordChange_Listener listener;

    public ChangePassword_Task(PasswordChange_Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        Log.i("--- ", "POST REPORTED " + aBoolean);
        if (aBoolean) {
            listener.onPasswordChangeSuccessful();
        } else {
            listener.onPasswordChangeFailed();
        }
        super.onPostExecute(aBoolean);
    }

    @Override
    protected Boolean doInBackground(String... params) {

        AppURL url = new AppURL();
        String[] temp = {"newPass", "userID"};

        HttpURLConnection myHTTP = new HttpURLConnection();
        String jsonString = myHTTP.openPOSTConnection(url.changePassword, temp, params);
        Log.i("--- ", "CHANGE PASSWORD RESULT = " + jsonString);

        // The reply is checked only against the exact text "ERROR"; any other reply, including an
        // empty one, counts as success and leads to onPasswordChangeSuccessful.
        return !jsonString.equals("ERROR");
    }
}
