/*
 * Holds one poll option's server ID, text and vote count. id stays -1 until decryptPollOption
 * reads it.
 */
package com.torsabex.diyonabudget.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class PollOption {

    public int id;
    public String option;
    public int votes;

    public PollOption() {
        this.option = "";
        this.votes = 0;
        this.id = -1;
    }

    public PollOption(String s) {
        this.option = s;
        this.votes = 0;
        this.id = -1;
    }

    public void decryptPollOption(JSONObject j){
        // A missing key stops reading at that point. Fields before it take the new values and
        // later ones keep their old values.
        try {
            this.id = j.getInt("id");
            this.option = j.getString("pollOption");
            this.votes = j.getInt("pollVotes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
