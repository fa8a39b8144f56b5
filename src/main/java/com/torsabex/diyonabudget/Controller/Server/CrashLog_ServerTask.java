/*
 * Reports a crash to the server in the background, adding the device model and the current
 * activity to the caller's data.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.DeviceInfo;

public class CrashLog_ServerTask extends AsyncTask<String, Integer, Integer> {

    public CrashLog_ServerTask() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer id) {
        super.onPostExecute(id);
    }

    @Override
    protected Integer doInBackground(String... params) {
        AppURL url = new AppURL();
        String c_model = getModel();

        /*params [0] = TYPE
        * params [1] = userID
        * params [2] = log
        * params [3] = class
        * params [4] = line*/

        String c_log = params[2];
        String c_userID = params[1];
        String c_class = params[3];
        // The activity name is appended with no separator, so line "57" and activity "Main" are
        // sent as "57Main".
        String c_line = params[4] + Constants.CURRENT_ACTIVITY;

        // The model is inserted after the user id, so the five values after the type line up with
        // the five names in temp.
        String[] crashData = {"SUBMIT_CRASH", c_userID, c_model, c_log, c_class, c_line};
        String[] temp = new String[]{"userID", "deviceInfo", "logInfo", "className", "lineNo"};

        HttpURLConnection myHTTP = new HttpURLConnection();
        myHTTP.openPOSTConnection(url.SUBMIT_CRASH, temp, crashData);

        // Always returns 1; the server's reply is not checked.
        return 1;
    }

    private String getModel() {
        String c_model;

        try {
            c_model = DeviceInfo.getDeviceName();
        } catch (Exception e) {
            // Any failure reading the device name sends the text "null" as the model.
            c_model = "null";
        }

        return c_model;
    }
}
