/*
 * Fetches or changes comments on the server in the background and fills a CommentListAdapter with
 * the result. doInBackground picks the endpoint from params[0], and each fetching type parses the
 * JSON reply through populateComments into the comments field. onPostExecute then either appends
 * that list (isLoadMore) or replaces the adapter's list. It can also write the count into a
 * TextView registered by alsoUpdateCommentCount, which must be called before execute.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Adapters_List.CommentListAdapter;
import com.torsabex.diyonabudget.Model.Comment;
import com.torsabex.diyonabudget.View.Profile_List_Listener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment_Server_Task extends AsyncTask<String,Integer,ArrayList<Comment>> {

    CommentListAdapter listAdapter;
    /**
     * Filled by populateComments, which appends to it; a task instance serves a single execute, as
     * AsyncTask allows only one.
     */
    ArrayList<Comment> comments;
    Profile_List_Listener listener;

    TextView commentCount;
    boolean updateCommentCount = false;

    /**
     * Set by the caller before execute: true appends the loaded comments to the adapter, false
     * replaces its list.
     */
    public boolean isLoadMore = false;

    boolean isFromProfile = false;

    public Comment_Server_Task (CommentListAdapter profileAdapter) {
        listAdapter = profileAdapter;
        comments = new ArrayList<>();
    }

    public void alsoUpdateCommentCount(TextView commentCount){
        this.commentCount = commentCount;
        updateCommentCount = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<Comment> loadedComments) {
        if (isLoadMore) {
            listAdapter.updateList(loadedComments);
        } else {
            listAdapter.loadList(loadedComments);
        }
        if (updateCommentCount) {
            // The count is the size of the list just loaded, so three comments show "Comments
            // (3)"; after a load-more it counts only the new batch.
            commentCount.setText("Comments (" + String.valueOf(loadedComments.size()) + ")");
        }
        super.onPostExecute(loadedComments);
    }

    @Override
    protected ArrayList<Comment> doInBackground(String... params) {

        String type = params[0];

        AppURL url = new AppURL();

        // This local shadows the field. It stays null for DELETE_COMMENT and unknown types, and
        // otherwise receives the field's list from populateComments.
        ArrayList<Comment> comments = null;

        switch(type){
            case "SUBMIT_COMMENT":
                String[] temp = {"userID", "postID", "comment", "commentImage", "fileExt", "thumbnail","width","height","orientation"};

                HttpURLConnection myHTTP = new HttpURLConnection();
                myHTTP.openPOSTConnection(url.SUBMIT_COMMENT, temp, params);

                // Reloads the post's comments after submitting. For a submit, params[1] is the
                // user id and params[2] the post id, so they are swapped here to match the
                // postIDs, userID order of temp2.
                String[] params2 ={"GET_COMMENTS", params[2], params[1]};

                String[] temp2 = new String[]{"postIDs", "userID"};

                HttpURLConnection myHTTP2 = new HttpURLConnection();
                String jsonString2 = myHTTP2.openPOSTConnection(url.GET_COMMENT, temp2, params2);

                comments = populateComments(jsonString2);
                break;

            case "GET_COMMENTS":

                temp2 = new String[]{"postIDs", "userID"};

                HttpURLConnection myHTTP3 = new HttpURLConnection();
                String jsonString3 = myHTTP3.openPOSTConnection(url.GET_COMMENT, temp2, params);

                comments = populateComments(jsonString3);
                break;

            case "GET_MORE_COMMENTS":
                String[] temp1 = {"postIDs", "userID", "lastCount"};

                HttpURLConnection myHttp1 = new HttpURLConnection();

                String jsonString1 = myHttp1.openPOSTConnection(url.GET_MORE_COMMENT, temp1, params);

                comments = populateComments(jsonString1);

                break;
            case "DELETE_COMMENT":
                temp = new String[]{"commentID"};

                myHTTP = new HttpURLConnection();
                myHTTP.openPOSTConnection(url.DEL_COMMENT, temp, params);

                break;

            // Both profile types send the same fields to the same endpoint.
            case "GET_PROFILE_COMMENTS":
                String[] temp3 = new String[]{"userID", "itemCount"};

                HttpURLConnection myHTTP4 = new HttpURLConnection();
                String jsonString4 = myHTTP4.openPOSTConnection(url.GET_POSTS_COMMENTS_MORE, temp3, params);

                comments = populateComments(jsonString4);

                break;
            case "GET_PROFILE_COMMENTS_MORE":
                String[] temp4 = new String[]{"userID", "itemCount"};

                HttpURLConnection myHTTP5 = new HttpURLConnection();
                String jsonString5 = myHTTP5.openPOSTConnection(url.GET_POSTS_COMMENTS_MORE, temp4, params);

                comments = populateComments(jsonString5);

                break;
        }

        return comments;
    }



    private ArrayList<Comment> populateComments(String jsonString){
        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0 ; i < jsonArray.length() ; i++) {
                // Each array element is re-parsed from its string form into a JSONObject, which
                // Comment.decryptDBMessage reads.
                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());

                Comment c = new Comment();
                c.decryptDBMessage(jsonObject);

                comments.add(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // On a reply that is not a valid JSON array, the adapter is told the load failed and
            // the task is cancelled. AsyncTask then calls onCancelled instead of onPostExecute, so
            // a partly filled list is never shown.
            listAdapter.listLoadFailed();
            cancel(true);
        }

        return comments;
    }
}
