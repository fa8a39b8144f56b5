/*
 * Loads a user's saved posts as scrapbook items in the background and gives them to a
 * Scrapbook_Adapter. params[0] picks the request, and only PROFILE_SAVED_POSTS is handled, sending
 * a userID field. populateScraps turns the JSON array reply into Scrapbook_Item objects, each
 * decoding its own fields, and onPostExecute passes the list to updateList on the UI thread.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;

import com.torsabex.diyonabudget.Controller.Adapters_List.Scrapbook_Adapter;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class ScrapLoader_Task extends AsyncTask<String, Integer, ArrayList<Scrapbook_Item>> {

    Scrapbook_Adapter scrap_adapter;

    ArrayList<Scrapbook_Item> scraps;

    /**
     *
     * @param adapter Scrapbook adapter once the task has finished update the adapter
     */
    public ScrapLoader_Task(Scrapbook_Adapter adapter) {
        this.scrap_adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<Scrapbook_Item> scrapItem) {
        scrap_adapter.updateList(scrapItem);
        super.onPostExecute(scrapItem);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected ArrayList<Scrapbook_Item> doInBackground(String... params) {
        //Assumes param 0 is server to go to
        String type = params[0];
        HttpURLConnection myHTTP;
        AppURL url = new AppURL();
        String serverResult;
        ArrayList<Scrapbook_Item> scraps = null;

        // Any other request kind leaves scraps null, and that null is what the adapter receives.
        switch (type) {
            case "PROFILE_SAVED_POSTS":
                String[] tempPostsPI = {"userID"};
                //set up connection
                myHTTP = new HttpURLConnection();
                serverResult = myHTTP.openPOSTConnection(url.GET_POSTS_SAVED, tempPostsPI, params);
                //populates scraps
                scraps = populateScraps(serverResult);
                break;

            default:
                break;
        }
        return scraps;
    }

    private ArrayList<Scrapbook_Item> populateScraps(String serverResult) {
        //holds all scrapbook items
        scraps = new ArrayList<Scrapbook_Item>();
        try {
            //causes an issue afterwards
            if (serverResult.startsWith(".")) {
                serverResult = serverResult.substring(1);
            }

            JSONArray jsonArray = new JSONArray(serverResult);

            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                //creates the scrapbook item
                jsonObject = new JSONObject(jsonArray.get(i).toString());
                Scrapbook_Item p = new Scrapbook_Item();
               p.decodeScrapItem(jsonObject);


                //adds it to the array
                scraps.add(p);
            }
        } catch (JSONException e) {

            // A parse error is only logged: items decoded before it are still returned and passed
            // to the adapter, and if the reply is not an array at all the list is empty.
            e.printStackTrace();
        }

        return scraps;
    }


}
