/*
 * Fetches the app's status flags from the server in the background, stores them in Constants, and
 * reports the outcome on the UI thread. doInBackground reads the first parameter as a request
 * type. Each toggle type first posts to its own toggle endpoint, and all types then fetch the
 * stats through refreshAppStats and loadAppStats. onPostExecute sets Constants.SERVER_DOWN, can
 * relabel a button, and calls the listener. Call updateButtons(Button) before execute for the
 * relabel to happen.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;

import com.torsabex.diyonabudget.Controller.Utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStatsLoader_Task extends AsyncTask<String, Integer, Boolean> {

    boolean updateButtons = false;
    private Button verifyPost_btn;

    /**
     * Starts true and is cleared only when loadAppStats sees "ERROR" in a reply. onPostExecute
     * uses it to choose between onNotConnected and onFailedConnection.
     */
    private boolean isConnected = true;

    private ConnectionListener listener = null;


    public AppStatsLoader_Task() {

    }

    public AppStatsLoader_Task(ConnectionListener listener){
        this.listener = listener;

    }


    public void updateButtons(Button btns){
        updateButtons = true;
        verifyPost_btn = btns;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        super.onPostExecute(successful);

        if(successful){
            // if user passed in buttons ask them to update
            if(updateButtons){
                // The label reflects the VERIFY_POSTS value just loaded in the background: false
                // gives "Free", true gives "Pending Approval".
                if(!Constants.VERIFY_POSTS) {
                    verifyPost_btn.setText("Free");

                } else {
                    verifyPost_btn.setText("Pending Approval");

                }
            }

            Constants.SERVER_DOWN = false;

            if(listener != null)
                listener.onConnectionSucceded();

        } else {
            Log.i("--- ", "onPostExecute: FAILED !!");

            if(listener != null){
                // For example, a "Failed to connect" reply or malformed JSON leaves isConnected
                // true, so onFailedConnection fires. Only a reply containing "ERROR" reaches
                // onNotConnected.
                if(!isConnected){
                    listener.onNotConnected();
                }else{
                    listener.onFailedConnection();
                }
            }
            Constants.SERVER_DOWN = true;
        }

    }

    @Override
    protected Boolean doInBackground(String... params) {

        String type = params[0];

        AppURL url = new AppURL();

        Boolean result = false;


        // A type that matches no case leaves result false and takes the failure path. Each toggle
        // case posts first, so the refresh that follows reads the new values, and the toggle reply
        // is discarded. Labels must match exactly as written, including "VERFIFY_POST_TOGGLE".
        switch (type){
            case "APP_STATS":
                result = refreshAppStats(url,params);
                break;
            case "BANNER_TOGGLE":
                String[] temp = new String[1];
                temp[0] = "bannerShow";

                HttpURLConnection myHTTP = new HttpURLConnection();
                myHTTP.openPOSTConnection(url.BANNER_TOGGLE,temp,params);


                result = refreshAppStats(url,params);
                break;
            case "VERFIFY_POST_TOGGLE":

                String[] temp2 = new String[1];
                temp2[0] = "verifyApproval";

                HttpURLConnection myHTTP2 = new HttpURLConnection();
                myHTTP2.openPOSTConnection(url.VERIFY_TOGGLE,temp2,params);
                result = refreshAppStats(url,params);
                break;
        }


        return result;
    }

    private Boolean refreshAppStats(AppURL url, String[] params){
        String[] temp = new String[1];
        temp[0] = "default";

        HttpURLConnection myHTTP = new HttpURLConnection();
        // The full params array is passed along, with the type still at index 0.
        String jsonString = myHTTP.openPOSTConnection(url.APP_STATS,temp,params);

        return loadAppStats(jsonString);
    }

    /**
     * Loads the app stats (banner, post verification, latest version) into Constants
     * @param jsonString string contained in a json format to be handles
     */
    public Boolean loadAppStats(String jsonString) {
        Boolean result = false;
        try {
            // json decode the response from server
            if(jsonString.contains("ERROR")){
                result = false;
                this.isConnected = false;
            } else {
                if(jsonString.contains("Failed to connect")){
                    // failed to connect to server
                    result = false;
                    Log.i("--- ", "loadAppStats: FAILE TO CONNECT");
                } else {

                    // The reply must be an array of at least three elements. If it is shorter,
                    // JSONException is thrown, and SHOW_BANNER or VERIFY_POSTS may already have
                    // been written before the method returns false.
                    JSONArray resultArray = new JSONArray(jsonString);

                    Constants.SHOW_BANNER = new JSONObject(resultArray.get(0).toString()).getBoolean("desc");

                    Constants.VERIFY_POSTS = new JSONObject(resultArray.get(1).toString()).getBoolean("desc");

                    JSONObject resultObejct3 = new JSONObject(resultArray.get(2).toString());
                    Constants.versionMessage = resultObejct3.getString("desc");
                    Constants.LATEST_VERSION = resultObejct3.getString("name");

                    result = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }



}
