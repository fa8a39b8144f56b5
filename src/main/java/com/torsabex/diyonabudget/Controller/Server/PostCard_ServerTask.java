/*
 * Runs one post-feed request off the main thread and hands the decoded posts to the list adapter.
 * doInBackground picks a request from params[0] and sends the params to the server. decodePosts
 * then turns the JSON array it gets back into Post objects, making a second request per post to
 * fetch that post's image records. For feed and pending loads, getStickyPosts first adds sticky
 * posts to the shared posts list, so they come ahead of the regular ones. The list_addition field
 * is set during the background step and tells onPostExecute, on the main thread, whether to
 * replace the adapter's list, append to it, or update one post.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torsabex.diyonabudget.Controller.Adapters_List.PostCard_List_Adapter3;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.PostAttachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCard_ServerTask extends AsyncTask<String, Integer, ArrayList<Post>> {

    /**
     * Receives the decoded posts in onPostExecute, and is told directly when the sticky request
     * fails.
     */
    PostCard_List_Adapter3 adapter;
    /**
     * Shared by doInBackground, getStickyPosts and decodePosts, which both append to it, so a case
     * must create it before calling getStickyPosts.
     */
    ArrayList<Post> posts;

    Context con;
    /**
     * Set in doInBackground and read in onPostExecute. Cases that don't set it keep this "top"
     * default, since an AsyncTask instance can run only once.
     */
    String list_addition = "top";

    public PostCard_ServerTask(Context con, PostCard_List_Adapter3 adapter) {
        this.con = con;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected void onPostExecute(ArrayList<Post> posts) {
        // "top" and "refresh" both replace the adapter's list, "bottom" appends to its cache, and
        // "position" updates a single post.
        if (list_addition.equals("top")) {
            adapter.loadInitList(posts);
        } else if (list_addition.equals("refresh")) {
            adapter.loadInitList(posts);
        } else if (list_addition.equals("bottom")) {
            adapter.addToCache(posts);
        } else if (list_addition.equals("position")) {
            adapter.updatePostInList(posts);
        }
        super.onPostExecute(posts);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    @Override
    protected ArrayList<Post> doInBackground(String... params) {
        // The request type tag comes first in params. Each case passes the whole array together
        // with its own key list, the same way the image requests put "FETCH_IMAGES" ahead of their
        // values.
        String type = params[0];
        AppURL url = new AppURL();

        HttpURLConnection myHTTP;
        String connectionResponse;

        switch (type) {
            case "GET_POST_ALL":
                list_addition = "top";
                posts = new ArrayList<>();
                // Sticky posts are fetched before the feed so they sit at the head of posts. The
                // same params are passed, but the sticky request names only the userID key.
                getStickyPosts(url, params);

                String[] keys = {"userID", "postFeedType", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.GET_POST_ALL, keys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            case "GET_POST_REFRESH":
                list_addition = "refresh";
                posts = new ArrayList<>();

                String[] refreshKeys = {"userID", "postFeedType", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.GET_POST_ALL, refreshKeys, params);
                Log.i("--- ", "doInBackground:  starting decode post" + System.currentTimeMillis());

                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);
                Log.i("--- ", "doInBackground:  finish decode post" + System.currentTimeMillis());

                return posts;
            case "GET_POST_MORE":
                // posts is not reset in this case, so decodePosts appends to whatever list the
                // field holds, or creates one when it is null.
                list_addition = "bottom";
                String[] keyTemp = {"userID", "postFeedType", "numberOfItems", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.GET_POST_MORE, keyTemp, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            case "GET_POST_SINGLE":
                // Like GET_POST_MORE, this case keeps the existing posts field. onPostExecute
                // passes the result to updatePostInList.
                list_addition = "position";
                String[] singleKeys = {"userID", "postID"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.GET_POST_SINGLE_UPDATE, singleKeys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            // The questions, polls and tips cases set no list_addition, so their results replace
            // the adapter's list. All three use the GET_POST_ALL address with the same keys and
            // differ only in the values the caller passes.
            case "GET_POSTS_QUESTIONS":
                posts = new ArrayList<>();

                String[] questionKeys = {"userID", "postFeedType", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.GET_POST_ALL, questionKeys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            case "GET_POSTS_POLLS":
                posts = new ArrayList<>();

                String[] pollKeys = {"userID", "postFeedType", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.GET_POST_ALL, pollKeys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            case "GET_POSTS_TIPS":
                posts = new ArrayList<>();

                String[] tipsKeys = {"userID", "postFeedType", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.GET_POST_ALL, tipsKeys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            // Leaves list_addition at "top", so search results replace the list.
            case "search":
                posts = new ArrayList<>();
                String[] searchKeys = {"userID", "searchQuery", "numberOfItems", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.SEARCH_POSTS, searchKeys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            case "SEARCH_REFRESH":
                posts = new ArrayList<>();
                // A refresh of search results replaces the list, while SEARCH_MORE below appends
                // with "bottom".
                list_addition = "refresh";
                String[] searchRefreshKeys = {"userID", "searchQuery", "numberOfItems", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.SEARCH_MORE, searchRefreshKeys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            case "SEARCH_MORE":
                posts = new ArrayList<>();
                list_addition = "bottom";
                String[] searchMoreKeys = {"userID", "searchQuery", "numberOfItems", "sortType"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.SEARCH_POSTS, searchMoreKeys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
            case "PENDING":
                list_addition = "top";
                posts = new ArrayList<>();
                getStickyPosts(url, params);

                // Pending posts are requested with the userID key only, after the sticky posts
                // have been added.
                String[] pendingKeys = {"userID"};
                myHTTP = new HttpURLConnection();
                connectionResponse = myHTTP.openPOSTConnection(url.GET_POSTS_PENDING, pendingKeys, params);
                decodePosts(connectionResponse, url.GET_POST_CARD_IMAGES);

                return posts;
        }

        // An unrecognised type returns null.
        return null;
    }

    /**
     * Decodes a JSON array of posts into the shared posts list, fetching image records for each
     * post that has images. It records the last post's id in Constants.LAST_POST_ID.
     */
    private void decodePosts(String connectionResponse, String imageURL) {
        if (posts == null) {
            posts = new ArrayList<>();
        }

        try {
            // If the response is not a JSON array, control goes to the outer catch and the task is
            // cancelled, so the adapter receives nothing.
            JSONArray jsonArray = new JSONArray(connectionResponse);
            Log.i("--- ", "doInBackground: start posts :" + System.currentTimeMillis());

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is re-parsed from its string form before Post.decryptDBMessage
                // fills the post.
                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                Post p = new Post(con);
                Log.i("--- ", "doInBackground: decryptTook :" + System.currentTimeMillis());
                p.decryptDBMessage(jsonObject);
                Log.i("--- ", "doInBackground: decryptTook :" + System.currentTimeMillis());
                p.attachments = new ArrayList<>();
                Log.i("--- ", "doInBackground: image :" + System.currentTimeMillis());

                // The image request is only made when numberOfImages is above zero; otherwise
                // attachments stays an empty list.
                if (p.numberOfImages > 0) {
                    String[] keys = {"postID", "userID"};
                    // The "FETCH_IMAGES" tag leads the values, so the two keys pair with the post
                    // id and the poster id.
                    String[] parameters = {"FETCH_IMAGES", String.valueOf(p._id), String.valueOf(p.op_Id)};

                    Log.i("--- ", "doInBackground:  starting decode images" + System.currentTimeMillis());

                    HttpURLConnection imageHTTP = new HttpURLConnection();
                    String imageConnectionResponse = imageHTTP.openPOSTConnection(imageURL, keys, parameters);

                    // An image decoding failure is caught here, so the post is still added with
                    // the attachments parsed before the failure.
                    try {
                        JSONArray imagesPaths = new JSONArray(imageConnectionResponse);
                        for (int j = 0; j < imagesPaths.length(); j++) {
                            JSONObject imagePath = imagesPaths.getJSONObject(j);
                            String path = imagePath.getString("imageURL");
                            String ext = imagePath.getString("fileExt");
                            String thmnl = imagePath.getString("thumbnail");

                            // URLs are built under a per-poster folder. For example, op_Id 7,
                            // imageURL "a1", fileExt ".png" and thumbnail "a1_t" give
                            // ".../user7/a1.png" and ".../user7/a1_t".
                            String fullPath = "http://postimages.example/app/publicImages/user" + p.op_Id + "/" + path + ext;
                            String thumbnail = "http://postimages.example/app/publicImages/user" + p.op_Id + "/" + thmnl;
                            int width = imagePath.getInt("width");
                            int height = imagePath.getInt("height");
                            int orientation = imagePath.getInt("orientation");

                            PostAttachment attachment = new PostAttachment();
                            attachment.filePath = path;
                            attachment.fileExt = ext;
                            attachment.fullURL = fullPath;
                            attachment.width = width;
                            attachment.height = height;
                            attachment.orientation = orientation;

                            // A non-image attachment always gets a ".jpg" thumbnail; with ".mp4"
                            // the thumbnail above becomes ".../user7/a1_t.jpg". An image uses its
                            // own extension instead.
                            if (!attachment.isImage()) {
                                attachment.thumnail = thumbnail + ".jpg";
                            } else {
                                attachment.thumnail = thumbnail + ext;
                            }
                            p.attachments.add(attachment);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("--- ", "doInBackground:  finish decode images" + System.currentTimeMillis());

                }
                posts.add(p);
            }
            Log.i("--- ", "doInBackground: finish posts :" + System.currentTimeMillis());

            if (posts != null && !posts.isEmpty()) {
                // Takes the last post in the whole list, which includes sticky posts and, for
                // GET_POST_MORE, earlier pages too. An empty list leaves the value unchanged.
                Constants.LAST_POST_ID = posts.get(posts.size() - 1)._id;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // adapter is not updated.
            this.cancel(true);
        }
    }

    /**
     * Fetches the user's sticky posts and decodes them and their images the same way decodePosts
     * does. Only posts with STATUS of zero or more are appended to posts.
     */
    private void getStickyPosts(AppURL url, String[] params) {
    /*======= Getting Sticky messages =======*/
        String[] keys = {"userID"};
        HttpURLConnection myHTTP = new HttpURLConnection();
        String connectionResponse = myHTTP.openPOSTConnection(url.GET_POST_STICKY, keys, params);
        try {
            JSONArray jsonArray = new JSONArray(connectionResponse);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                Post p = new Post(con);
                p.decryptDBMessage(jsonObject);
                p.attachments = new ArrayList<>();
                if (p.numberOfImages > 0) {
                    String[] keys2 = {"postID", "userID"};
                    String[] parameters2 = {"FETCH_IMAGES", String.valueOf(p._id), String.valueOf(p.op_Id)};

                    HttpURLConnection myHTTP2 = new HttpURLConnection();
                    String connectionResponse2 = myHTTP2.openPOSTConnection(url.GET_POST_CARD_IMAGES, keys2, parameters2);
                    try {
                        JSONArray imagesPaths = new JSONArray(connectionResponse2);
                        for (int j = 0; j < imagesPaths.length(); j++) {
                            JSONObject imagePath = imagesPaths.getJSONObject(j);
                            String path = imagePath.getString("imageURL");
                            String ext = imagePath.getString("fileExt");
                            String fullPath = "http://postimages.example/app/publicImages/user" + p.op_Id + "/" + path + ext;
                            String thmnl = imagePath.getString("thumbnail");
                            int width = imagePath.getInt("width");
                            int height = imagePath.getInt("height");
                            int orientation = imagePath.getInt("orientation");

                            String thumbnail = "http://postimages.example/app/publicImages/user" + p.op_Id + "/" + thmnl;
                            PostAttachment attachment = new PostAttachment();
                            attachment.filePath = path;
                            attachment.fileExt = ext;
                            attachment.fullURL = fullPath;
                            attachment.width = width;
                            attachment.height = height;
                            attachment.orientation = orientation;
                            // as on the feed: non-image attachments have a ".jpg" thumbnail
                            attachment.thumnail = thumbnail + (attachment.isImage() ? ext : ".jpg");

                            p.attachments.add(attachment);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (p.STATUS >= 0) {
                    // dateSubmitted is overwritten with "STICKY" to mark these posts; posts with a
                    // negative STATUS are dropped.
                    p.dateSubmitted = "STICKY";
                    posts.add(p);
                }
            }

        } catch (JSONException e) {
            // The adapter is told of the failure directly. Cancelling does not stop
            // doInBackground, so the caller's feed request still runs, but its result is not
            // delivered to onPostExecute.
            adapter.loadingFailed();
            this.cancel(true);
            e.printStackTrace();
        }
        /*======= End Of Sticky messages =======*/
    }
}
