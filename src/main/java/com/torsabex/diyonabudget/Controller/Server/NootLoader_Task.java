/*
 * Fetches noots from the server on a background thread and merges new ones into the shared
 * SeenNootList. doInBackground posts the userID and from values, and populateNoot parses the JSON
 * array reply. For a noot already held, alreaadyInList bumps its counter instead of adding it
 * again. onPostExecute stores the resulting list through SeenNootList.replaceNoots and, when the
 * task was built with an adapter, refreshes that adapter.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torsabex.diyonabudget.Controller.Adapters_List.NootifyList_Adapter;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.SeenNootList;
import com.torsabex.diyonabudget.Model.Noot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NootLoader_Task extends AsyncTask<String, Integer, ArrayList<Noot>> {

    Context con;
    boolean showResults = true;
    NootifyList_Adapter adapter;
    ArrayList<Noot> noots;

    public NootLoader_Task(Context con) {
        this.con = con;
        // With no adapter, showResults is false, so onPostExecute never touches the null adapter
        // field.
        showResults = false;
    }

    public NootLoader_Task(Context con, NootifyList_Adapter adapter) {
        this.con = con;
        this.adapter = adapter;
        noots = new ArrayList<>();
        showResults = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<Noot> noots) {

        if (con != null) {
            SeenNootList.replaceNoots(con, noots);
            // Saving happens before the adapter refresh, so the adapter sees the replaced list.
            if (showResults) adapter.updateList();

            Log.i("--- ", "onPostExecute: save noot");
        } else Log.i("--- ", "onPostExecute: Couldn not save noot2");

        super.onPostExecute(noots);
    }

    @Override
    protected ArrayList<Noot> doInBackground(String... params) {
        // fetch the noots from the server, or fall back to the loaded list
        String type = params[0];
        AppURL url = new AppURL();
        switch (type) {

            case "getNoots":
                String[] temp = {"userID", "from"};
                HttpURLConnection myHTTP = new HttpURLConnection();
                // params[1] is sent as userID and params[2] as from.
                String jsonString = myHTTP.openPOSTConnection(url.getNoots_url, temp, params);
                return populateNoot(jsonString);


            default:
                // Any other action returns the list already held, unchanged.
                return SeenNootList.loadedNootList;
        }
    }

    private ArrayList<Noot> populateNoot(String jsonString) {
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                Noot c = new Noot(jsonObject);
                // the last date submitted is saved as the last seen noot date
                if (i + 1 == jsonArray.length()) {
                    // Only the last element's date is kept, both in Constants.LAST_NOOT_DATE and
                    // in default shared preferences under lastNootSeen. This write uses the
                    // context from the background thread.
                    Constants.LAST_NOOT_DATE = c.getDateSubmitted();
                    PreferenceManager.getDefaultSharedPreferences(con).edit().putString("lastNootSeen", Constants.LAST_NOOT_DATE).apply();
                }

                // dont add my notes or notes seen already

                if ((c.getUserID() != Constants.USER_ID) && (!alreaadyInList(c.getPostID()))){
                    // Because && short-circuits, noots by the current user are dropped without
                    // calling alreaadyInList, so they never bump a counter.
                    SeenNootList.addToNootList(c);
                }
            }


        } catch (JSONException e) {
            // A reply that is not a JSON array, such as "ERROR", ends up here; the held list is
            // then returned unchanged, or with only the entries merged before the failure.
            e.printStackTrace();
        }
        return SeenNootList.loadedNootList;
    }

    /**
     * A linear scan by postID; the first match gets its counter incremented and ends the scan, so
     * one incoming noot raises at most one counter.
     */
    private boolean alreaadyInList(int _postID) {
        // goes through each item in the SEEN NOOT LIST
        if (SeenNootList.loadedNootList != null)
            for (int i = 0; i < SeenNootList.loadedNootList.size(); i++) {
                // to see if the post id of the noot being check matches a seen noot

               if (SeenNootList.loadedNootList.get(i).getPostID() == _postID){

                   SeenNootList.loadedNootList.get(i).addToCounter();
                   return true;

               }

            }
        return false;
    }

}
