/*
 * Sends login, Facebook login and registration requests in the background and reports the
 * resulting user id to a Registration_Listener. doInBackground records the request kind from
 * params[0] in the type field and returns the raw server reply. onPostExecute then decodes that
 * reply into an int and uses the stored type to pick which listener callback runs, with both
 * registration kinds sharing onRegistrationComplete.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;

import com.torsabex.diyonabudget.View.Registration_Listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register_Task extends AsyncTask<String, Integer, String> {

    Registration_Listener listener;
    //type of request being made
    String type;

    public Register_Task(  Registration_Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String response) {
        //goes through and coverts it to an int
        int id = decodeResult(response);
        // The type field was set in doInBackground before this runs; a kind not listed here calls
        // no listener at all.
        if(type.equals("FBLOGIN")){   listener.onFBUserLogin(id); }
        else if (type.equals("LOGIN")) {listener.onLoggedOn(id);}
        else if (type.equals("REGISTER")){ listener.onRegistrationComplete(id);}
        else if (type.equals("REGISTER_ADMIN")){ listener.onRegistrationComplete(id); }


        super.onPostExecute(response);
    }

    /**
     * Decodes the result which can come back in two types
     */
    private int decodeResult(String response) {
        int id;
        // A plain integer reply is used as is, e.g. "42" gives 42; otherwise the reply is read as
        // a JSON array whose first object's id is used, e.g. [{"id":7}] gives 7; a reply that fits
        // neither form yields -1.
        try {
            id = Integer.parseInt(response);
        } catch (Exception e) {
            JSONArray jsonArray = null;
            try { jsonArray = new JSONArray(response);
                JSONObject temp = jsonArray.getJSONObject(0);
                id = temp.getInt("id");

            } catch (JSONException e1) {
                id = -1;
            }
        }
        return id;
    }

    @Override
    protected String doInBackground(String... params) {
        //Assumes param 0 is server to go to
        type = params[0];
        AppURL url = new AppURL();
        String result = null;
        // Each handled case returns the reply straight away; an unknown kind breaks out and
        // returns null.
        switch (type) {
            //Logs in with a created account
            case "LOGIN":
                String[] temp = {"username", "userpassword"};
                HttpURLConnection myHTTP = new HttpURLConnection();
                result = myHTTP.openPOSTConnection(url.LOGIN, temp, params);
                return result;

            case "FBLOGIN":
                String[] temp2 = {"fbID"};
                HttpURLConnection myHTTP2 = new HttpURLConnection();
                result = myHTTP2.openPOSTConnection(url.FBLOGIN, temp2, params);
                return result;

            case "REGISTER" :
                String[] temp3 = {"username", "email", "password", "token", "dID", "note"};
                HttpURLConnection myHTTP3 = new HttpURLConnection();
                result = myHTTP3.openPOSTConnection(url.REGISTER_USER, temp3, params);
                return result;

            case "REGISTER_ADMIN" :
                String[] temp4 = {"username", "email", "password", "userCode", "token", "dID", "note"};
                HttpURLConnection myHTTP4 = new HttpURLConnection();
                result = myHTTP4.openPOSTConnection(url.REGISTER_USER_A, temp4, params);
                return result;


            default:
                break;
        }
        return result;
    }
}
