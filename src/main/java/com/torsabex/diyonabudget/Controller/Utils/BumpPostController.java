package com.torsabex.diyonabudget.Controller.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class BumpPostController {

    Context c;

    public BumpPostController(Context c) {
        this.c = c;
    }

    /**
     * Saved bumped post in phone so they can only be bumped once
     * @param id
     * @return
     */
    public boolean tryAndBump(int id){
        boolean result = false;
        try {
            int savedID = PreferenceManager.getDefaultSharedPreferences(c).getInt("bumpPostID"+id, 0);
            if (savedID == 0){
                // means post has not been bumped.
                PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("bumpPostID" + id, id).apply();
                result = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }
}
