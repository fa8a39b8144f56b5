/*
 * Holds a post's poll options and the largest vote count among them. Options are loaded from the
 * server with a "getPoll" request, or options added locally are sent with one "submitPoll" request
 * per option. Options added through addOptionToPoll keep id -1 and 0 votes.
 */
package com.torsabex.diyonabudget.Model;

import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll {

    public int postID;
    public int highestVotes = 0;
    public ArrayList<PollOption> options;

    public Poll(int postID) {
        this.postID = postID;
        options = new ArrayList<>();
    }

    public void addOptionToPoll(String option){

        PollOption o = new PollOption(option);
        options.add(o);
    }

    public int getHighestVotes(){
        return highestVotes;
    }

    public void populateListFromDB(){
        BackgroundWorker b = new BackgroundWorker();
        String type = "getPoll";
        b.execute(type, String.valueOf(postID));

        try {

            // The worker's result is read with get() straight after execute and parsed as a JSON
            // array holding one object per option. A parse or wait failure stops the loop and
            // keeps the options read so far.
            JSONArray jArray = new JSONArray(b.get());
            for(int i=0; i<jArray.length(); i++){

                JSONObject jObject = new JSONObject(jArray.get(i).toString());
                PollOption op = new PollOption();
                op.decryptPollOption(jObject);

                // Options are appended to the current list and highestVotes is never reset. A
                // second call therefore adds the rows again and keeps an older, larger maximum.
                if(this.highestVotes < op.votes){
                    this.highestVotes = op.votes;
                }
                options.add(op);
            }
        }catch (InterruptedException | JSONException| ExecutionException e){
            e.printStackTrace();
        }
    }

    public void submitPollToDB(int postID){
        this.postID = postID;

        String type = "submitPoll";

        // Each option is sent as its own request with the post ID and the option text. An empty
        // list sends nothing.
        for(int i=0; i<options.size(); i++){
            BackgroundWorker submitPollToDatabase = new BackgroundWorker();
            submitPollToDatabase.execute(type, String.valueOf(postID), options.get(i).option);
        }

    }

}
