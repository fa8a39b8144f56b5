/*
 * Fetches user statistics in the background and writes them as lines of text into a TextView. The
 * constructor's int type decides how the reply is formatted, while params[0] separately picks
 * which endpoint is called, so the caller must choose the two to match. The counts come from the
 * first JSON object of the reply.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsLoader_Task extends AsyncTask<String, Integer, String> {

    /**
     * Values for the constructor's type argument: ONLINE_STATS shows totals and recent activity,
     * NEW_STATS shows new sign-ups.
     */
    final public int ONLINE_STATS = 1;
    final public int NEW_STATS = 2;

    int type;
    TextView statsTxt;

    /**
     * Constructor. Tells it what textview to populate
     *
     * @param statsTxt the textview to tell it to populate
     */
    public StatisticsLoader_Task(TextView statsTxt, int type) {
        this.statsTxt = statsTxt;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        // This placeholder stays if the reply can't be parsed, since the catch in onPostExecute
        // leaves the text unchanged.
        statsTxt.setText("loading stats");
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String stats) {
        //produces the stats info

        try {
            JSONArray jsonArray = new JSONArray(stats);
            JSONObject result = new JSONObject(jsonArray.get(0).toString());

            // For example, with ONLINE_STATS and usersTotal 120, usersDay 15, usersHour 3, the
            // view shows three lines: Total Users = 120, Online Today = 15, Online Last Hour = 3.
            // Any other type value leaves the placeholder in place.
            if (type == ONLINE_STATS) {
                String res = "Total Users = " + result.getString("usersTotal");
                res += "\nOnline Today = " + result.getString("usersDay");
                res += "\nOnline Last Hour = " + result.getString("usersHour");
                statsTxt.setText(res);
            } else if (type == NEW_STATS) {
                String res = "New Users\nThis month = " + result.getString("usersMonth");
                res += "\nThis Week = " + result.getString("usersWeek");
                res += "\nToday = " + result.getString("usersDay");
                statsTxt.setText(res);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onPostExecute(stats);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(String... params) {
        //Assumes param 0 is server to go to
        String type = params[0];
        AppURL url = new AppURL();
        String serverResult = null;
        // This switch uses the local type string, which shadows the int field and holds the
        // endpoint name rather than the display mode.
        switch (type) {
            //Gets the latest stats
            case "STATISTICS":
                String[] temp = {""};
                HttpURLConnection myHTTP = new HttpURLConnection();
                serverResult = myHTTP.openPOSTConnection(url.STATISTICS, temp, params);
                break;
            //get new stats
            case "NEW_STATISTICS":
                String[] temp2 = {""};
                HttpURLConnection myHTTP2 = new HttpURLConnection();
                serverResult = myHTTP2.openPOSTConnection(url.NEW_STATISTICS, temp2, params);
                break;

            default:
                break;
        }
        return serverResult;
    }
}
