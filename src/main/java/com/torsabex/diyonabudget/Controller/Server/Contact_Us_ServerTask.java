/*
 * Sends a message to the admins, fetches an admin reply or marks a message read, in the
 * background. Only when built with a Contact_Listener does it pass the first message of the reply,
 * as its id and text, to that listener.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;

import com.torsabex.diyonabudget.Model.Contact_Listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact_Us_ServerTask extends AsyncTask<String, Integer, String> {

    boolean isCheck = false;
    Contact_Listener listener;

    public Contact_Us_ServerTask (){
    }

    public Contact_Us_ServerTask (Contact_Listener listener) {
        isCheck = true;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String response) {
        // "[]" is an empty JSON array, so there is no message to report. The empty result of an
        // unknown type is not "[]"; it fails JSON parsing, and the catch below handles that.
        if (!response.equals("[]")) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                // Only the first element is used; its id arrives as a JSON string and is converted
                // with parseInt.
                JSONObject o = new JSONObject(jsonArray.get(0).toString());

                // The reply is parsed whatever the type, but only a task built with a listener
                // forwards it.
                if (isCheck){
                    listener.messageReceived(Integer.parseInt(o.getString("id")), o.getString("response"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onPostExecute(response);
    }

    @Override
    protected String doInBackground(String... params) {

        String type = params[0];

        AppURL url = new AppURL();

        String result = "";

        switch (type){
            case "SEND_ADMIN_MESSAGE":

                String[] temp = {"userID", "message"};

                HttpURLConnection myHTTP = new HttpURLConnection();
                result = myHTTP.openPOSTConnection(url.SEND_ADMIN_MESSAGE, temp, params);

                break;
            case "GET_ADMIN_RESPONSE":
                temp = new String[]{"userID"};

                myHTTP = new HttpURLConnection();
                result = myHTTP.openPOSTConnection(url.GET_ADMIN_RESPONSE, temp, params);
                break;
            case "MARK_MESSAGE_READ":
                temp = new String[]{"mesID"};

                myHTTP = new HttpURLConnection();
                result = myHTTP.openPOSTConnection(url.MARK_MESSAGE_READ, temp, params);
        }

        return result;
    }
}
