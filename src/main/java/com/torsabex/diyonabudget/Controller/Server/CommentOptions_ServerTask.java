/*
 * Likes or unlikes a comment in the background and returns the like id assigned by the server, or
 * 0.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;

import com.torsabex.diyonabudget.Model.Comment;

public class CommentOptions_ServerTask extends AsyncTask<String,Integer,Integer>{

    public CommentOptions_ServerTask (Comment comment){
        this.comment = comment;
    }

    Comment comment;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer id) {
        super.onPostExecute(id);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(String... params) {

        // 0 is the result for an unlike and whenever the like reply is not a plain integer.
        Integer likeID = 0;

        String type = params[0];

        AppURL url = new AppURL();

        switch (type){
            case "COMMENT_ACTION_LIKE":
                String[] temp = {"userGiv", "commentID"};

                HttpURLConnection myHTTP = new HttpURLConnection();
                String likeIDString = myHTTP.openPOSTConnection(url.COMMENT_ACTION_LIKE, temp, params);

                try {
                    // The like reply is read as bare digits, so "42" gives 42; a reply with any
                    // other text fails to parse and leaves 0.
                    likeID = Integer.parseInt(likeIDString);
                } catch (NumberFormatException e) {
                    // no like was stored: likeID stays 0
                }
                break;

            case "COMMENT_ACTION_UNLIKE":
                temp = new String[]{"likeID"};

                myHTTP = new HttpURLConnection();
                // The unlike reply is ignored, so callers cannot tell a failed unlike from a
                // successful one.
                myHTTP.openPOSTConnection(url.COMMENT_ACTION_UNLIKE, temp, params);
                break;
        }

        return likeID;
    }
}
