/*
 * Posts a "NEW_ADMIN" record to the statistics server in the background, pairing the names appID,
 * username and createdBy with the params array, whose first entry is the type. Any other type
 * sends nothing and returns null.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;

public class AppStatsLogger extends AsyncTask<String, Integer, String> {


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    @Override
    protected String doInBackground(String... params) {

        StatAppURL url = new StatAppURL();
        String result = null;

        String type = params[0];

        switch (type){
            case "NEW_ADMIN":
                String[] temp = new String[3];
                temp[0] = "appID";
                temp[1] = "username";
                temp[2] = "createdBy";

                HttpURLConnection myHTTP = new HttpURLConnection();
                result = myHTTP.openPOSTConnection(url.newAdmin,temp,params);
                break;
        }

        return result;
    }
}
