/*
 * Downloads the attachment list of one post on a background thread and turns each JSON entry into
 * a PostAttachment with public image and thumbnail URLs. Every entry is marked as already
 * uploaded, so ImageSubmit_Task2 leaves them alone if the list is submitted again. The parsed list
 * is stored in this task's att field when the task finishes.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.content.Context;
import android.os.AsyncTask;

import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.PostAttachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAttachmentFill_Task extends AsyncTask<String, Integer, ArrayList<PostAttachment>> {

    Context con;
    ArrayList<PostAttachment> att;
    Post post;


    public PostAttachmentFill_Task(Context con, Post post, ArrayList<PostAttachment> att) {

        this.con = con;
        this.post = post;
        this.att = att;


    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onPostExecute(ArrayList<PostAttachment> loadedAttachments) {

        att = loadedAttachments;


        super.onPostExecute(loadedAttachments);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected ArrayList<PostAttachment> doInBackground(String... params) {
        // load the post's attachments from the server
        String type = params[0];
        AppURL url = new AppURL();
        switch (type) {

            case "postImages":
                String[] temp = {"postID", "userID"};
                HttpURLConnection myHTTP = new HttpURLConnection();
                // params[1] is sent as postID and params[2] as userID.
                String jsonString = myHTTP.openPOSTConnection(url.getImages_url, temp, params);
                // A new list is built on each run, so anything held in att before is dropped.
                att = new ArrayList<PostAttachment>();

                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                        String path = jsonObject.getString("imageURL");
                        String ext = jsonObject.getString("fileExt");
                        // URLs point into the post owner's folder. For example, imageURL "abc",
                        // fileExt ".jpg" and op_Id 7 give a path ending in user7/abc.jpg. The
                        // thumbnail URL below gets no extension appended.
                        String fullPath ="http://images.example/app/publicImages/user" + post.op_Id  + "/"+path+ext;
                        int width = jsonObject.getInt("width");
                        int height = jsonObject.getInt("height");
                        int orientation = jsonObject.getInt("orientation");
                        String t = jsonObject.getString("thumbnail");
                        String thumbnail = "http://images.example/app/publicImages/user" + post.op_Id  + "/"+t;


                        PostAttachment attachment = new PostAttachment();
                        attachment.filePath = path;
                        attachment.fileExt = ext;
                        attachment.fullURL = fullPath;
                        attachment.width = width ;
                        attachment.height = height;
                        attachment.orientation = orientation;
                        attachment.thumnail = thumbnail;
                        // Both flags are set, since ImageSubmit_Task2 only sends attachments whose
                        // isUploaded is false.
                        attachment.isUploaded = true;
                        attachment.isDataUploaded = true;
                        att.add(attachment);
                    }

                    return att;

                } catch (JSONException e) {
                    // If the reply is "ERROR", the JSONArray constructor fails first and the list
                    // stays empty.
                    e.printStackTrace();
                }
                // on an error, the images read before it: the post keeps a list
                return att;
            default:
                break;

        }
        // Unknown actions return null.
        return null;
    }

}
