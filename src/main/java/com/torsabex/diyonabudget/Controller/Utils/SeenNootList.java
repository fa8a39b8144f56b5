/*
 * Keeps a static in-memory list of Noot objects and persists it as a JSON array string under the
 * "noots" key of the default SharedPreferences. loadNootList rebuilds the list from storage.
 * addToNootList and replaceNoots add to it, and removeNoot deletes by post ID. removeNoot and
 * replaceNoots write the whole list back through saveNootList, which needs the list to be non-null
 * first.
 */
package com.torsabex.diyonabudget.Controller.Utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torsabex.diyonabudget.Model.Noot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// save seen nooties to user's phone

public class SeenNootList {

    public static ArrayList<Noot> loadedNootList;

    public static void addToNootList(Noot noot){
        if (loadedNootList != null){
            loadedNootList.add(noot);
        } else {
            loadedNootList = new ArrayList<>();
            loadedNootList.add(noot);
        }
    }

    public static void saveNootList(Context c) throws JSONException {

        JSONArray array = new JSONArray();
        // loadNootList accepts an entry only if it has postTitle, so that key must stay among the
        // written fields.
        for (int i = 0; i < loadedNootList.size(); i++){
            JSONObject obj = new JSONObject();
            obj.put("id", loadedNootList.get(i).getId());
            obj.put("postID", loadedNootList.get(i).getPostID());
            obj.put("userID", loadedNootList.get(i).getUserID());
            obj.put("postTitle",loadedNootList.get(i).getPostTitle());
            obj.put("message", loadedNootList.get(i).getMessage());
            obj.put("dateSubmitted", loadedNootList.get(i).getDateSubmitted());
            obj.put("counter", loadedNootList.get(i).counter);
            array.put(obj);
        }

        // Both edits use the asynchronous apply; the put would overwrite the key on its own.
        PreferenceManager.getDefaultSharedPreferences(c).edit().remove("noots").apply();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("noots", array.toString()).apply();
    }

    /**
     * Remove a noot from list
     * @param c
     * @param id id of post for noot
     * @throws JSONException
     */
    public static void removeNoot(Context c, int id) throws JSONException {
        for (int i = 0; i < loadedNootList.size(); i++){
            if (loadedNootList.get(i).getPostID() == id){
                // i-- cancels the loop's i++, so the element that shifts into slot i is checked
                // too. For post IDs [5,5,7] and id 5, both 5s go and [7] remains.
                loadedNootList.remove(i--);
            }
        }

        saveNootList(c);

    }

    public static void loadNootList(Context c){
        loadedNootList = new ArrayList<Noot>();
        // A missing key yields "0", which skips parsing and leaves the list empty.
        String savedNoots = PreferenceManager.getDefaultSharedPreferences(c).getString("noots","0");
        if (savedNoots != "0") {
            try {
                JSONArray jsonArray = new JSONArray(savedNoots);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonNoot = jsonArray.getJSONObject(i);
                    // Entries without postTitle are skipped. A JSON error stops parsing but keeps
                    // the entries already added.
                    if (jsonNoot.has("postTitle")){
                        loadedNootList.add(new Noot(jsonNoot));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void replaceNoots(Context con, ArrayList<Noot> noots) {
        if (loadedNootList == null){
            loadedNootList = new ArrayList<>();
        }
            if (noots != null){

                for (int i = 0; i < noots.size(); i++){
                    boolean exsists = false;
                    Noot noot = noots.get(i);
                    // Matching is by Noot id, and each new entry joins loadedNootList before the
                    // next incoming one is checked, so a duplicate id within noots is also added
                    // only once.
                    for (int j = 0; j < loadedNootList.size(); j++){
                        if (loadedNootList.get(j).getId() == noot.getId()){
                            exsists = true;

                        }
                    }

                if (!exsists){
                    loadedNootList.add(noot);
                }
            }


            }

        try {
            saveNootList(con);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("--- ", "replaceNoots: error loading nooties" );
        }
    }
}
