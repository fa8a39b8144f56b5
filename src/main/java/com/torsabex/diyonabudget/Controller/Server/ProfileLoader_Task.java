/*
 * Loads a page of posts for a profile screen in the background and hands them to a list adapter.
 * The caller passes a request kind as params[0], which picks the server endpoint, and the
 * remaining params go with the field names userID and itemCount. The JSON reply is turned into
 * Post objects, each with at most one PostAttachment built from the row's image fields, and
 * onPostExecute gives the list to the adapter on the UI thread. A parse failure instead tells the
 * adapter that loading failed and cancels the task, so onPostExecute does not run.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.content.Context;
import android.os.AsyncTask;

import com.torsabex.diyonabudget.Controller.Adapters_List.Post_List_Adapter;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.PostAttachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class ProfileLoader_Task extends AsyncTask<String, Integer, ArrayList<Post>> {

    /**
     * Receives the finished list in onPostExecute, or a loadingFailed call when the reply can't be
     * parsed as JSON.
     */
    Post_List_Adapter adapter;
    /**
     * Passed to each Post built from the reply.
     */
    Context con;

    ArrayList<Post> posts;

    /**
     *
     * @param adapter Posts adapter once the task has finished update the adapter
     */
    public ProfileLoader_Task(Context con, Post_List_Adapter adapter) {
        this.con = con;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<Post> posts) {
        adapter.updateList(posts);
        super.onPostExecute(posts);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Every handled kind sends the same two field names and parses the reply the same way; only
     * the endpoint differs. An unknown kind leaves posts null, and that null is what onPostExecute
     * hands to updateList.
     */
    @Override
    protected ArrayList<Post> doInBackground(String... params) {
        //Assumes param 0 is server to go to
        String type = params[0];
        HttpURLConnection myHTTP;
        AppURL url = new AppURL();
        String serverResult;
        ArrayList<Post> posts = null;

        switch (type) {
            case "PROFILE_POSTS_FOR_USER":
                //set up connection
                String[] tempPI = {"userID", "itemCount"};
                myHTTP = new HttpURLConnection();
                serverResult = myHTTP.openPOSTConnection(url.GET_POSTS_FOR_USER_MORE, tempPI, params);
                //populates posts
                posts = populatePosts(serverResult);
                break;

            case "PROFILE_POSTS_FOR_USER_MORE":
                String[] tempPostsPI = {"userID", "itemCount"};
                //set up connection
                myHTTP = new HttpURLConnection();
                serverResult = myHTTP.openPOSTConnection(url.GET_POSTS_FOR_USER_MORE, tempPostsPI, params);
                //populates posts
                posts = populatePosts(serverResult);
                break;

            case "PROFILE_LIKE_POSTS":
                String[] temp = {"userID", "itemCount"};
                //set up connection
                myHTTP = new HttpURLConnection();
                serverResult = myHTTP.openPOSTConnection(url.GET_POSTS_LIKED, temp, params);
                //populates posts
                posts = populatePosts(serverResult);
                break;

            case "PROFILE_WATCHING_POSTS":
                String[] temp2 = {"userID", "itemCount"};
                //set up connection
                myHTTP = new HttpURLConnection();
                serverResult = myHTTP.openPOSTConnection(url.GET_POSTS_WATCHING, temp2, params);
                //populates posts
                posts = populatePosts(serverResult);
                break;

            case "PROFILE_LOVE_POSTS" :
                String[] temp3 = {"userID", "itemCount"};
                //set up connection
                myHTTP = new HttpURLConnection();
                serverResult = myHTTP.openPOSTConnection(url.GET_POST_LOVED, temp3, params);
                //populates posts
                posts = populatePosts(serverResult);
                break;

            case "REPORTED_POSTS" :
                String[] temp4 = {"userID", "itemCount"};
                //set up connection
                myHTTP = new HttpURLConnection();
                serverResult = myHTTP.openPOSTConnection(url.GET_POSTS_REPORTED, temp4, params);
                //populates posts
                posts = populatePosts(serverResult);
                break;


            default:
                break;
        }
        return posts;
    }

    private ArrayList<Post> populatePosts(String serverResult) {
        //holds all post messages
        posts = new ArrayList<Post>();
        try {
            //causes an issue afterwards
            if (serverResult.startsWith(".")) {
                serverResult = serverResult.substring(1);
            }

            JSONArray jsonArray = new JSONArray(serverResult);

            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                //creates the post
                jsonObject = new JSONObject(jsonArray.get(i).toString());
                Post p = new Post(con);
                p.decryptDBMessage(jsonObject);

                // A thumbnail value of the literal text null marks a row with no attachment, so
                // only rows with a real thumbnail get a PostAttachment.
                if (!jsonObject.getString("thumbnail").equals("null")) {
                    //builds the attachement object
                    PostAttachment pa = new PostAttachment();

                    //basic info
                    String fileUrl = jsonObject.getString("imageURL");
                    String fileExt = jsonObject.getString("fileExt");
                    String thnl = jsonObject.getString("thumbnail");

                    //full url created
                    String fullPath = "http://app-host.example/app/publicImages/user" + p.op_Id + "/" + fileUrl + fileExt;
                    String thnlURL = "http://app-host.example/app/publicImages/user" + p.op_Id + "/" + thnl;

                    //other data
                    int width = jsonObject.getInt("width");
                    int height = jsonObject.getInt("height");
                    int orientation = jsonObject.getInt("orientation");

                    pa.filePath = fileUrl;
                    pa.fileExt = fileExt;
                    pa.fullURL = fullPath;
                    pa.width = width;
                    pa.height = height;
                    pa.orientation = orientation;
                    // If isImage() is false, a thumbnail named xyz becomes xyz.jpg whatever the
                    // file's own extension; if true and fileExt is .png, it becomes xyz.png.
                    if(!pa.isImage()){
                        pa.thumnail = thnlURL + ".jpg";
                    }else{
                        pa.thumnail = thnlURL + fileExt;
                    }


                    //adds it to the post
                    p.attachments.add(pa);
                }

                //adds it to the array
                posts.add(p);
            }
        } catch (JSONException e) {
            //tells the adapter that loading failed
           adapter.loadingFailed();
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so updateList
            // is not called and any posts parsed before the error are dropped.
            this.cancel(true);
            e.printStackTrace();
        }

        return posts;
    }


}
