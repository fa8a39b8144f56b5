package com.torsabex.diyonabudget.Model;

import android.widget.Button;

import com.torsabex.diyonabudget.Controller.Server.CommentOptions_ServerTask;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.R;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a post, parsed from the comment lists of _commget/_commmore/_commusermore.
 * postUserID is the id of the comment's author.
 */
public class Comment {

    public int _id;
    public int postID;
    public int postUserID;
    public int likeCount;
    public String username;
    public String message;
    public String dateTime;
    public boolean hasAttachment = false;
    public CommentAttachment commentAttachment;

    private boolean liked = false;
    private int likeID = 0;

    public Comment() {
    }

    /**
     * Keys: id, postID, userID, username, comment, datePosted, likeCount, liked (id of the
     * viewer's like or null), commentImage, fileExt, thumbnail, width, height, orientation
     * ("0" for the image keys when there is no image).
     */
    public void decryptDBMessage(JSONObject result) throws JSONException {
        _id = result.getInt("id");
        postID = result.getInt("postID");
        postUserID = result.getInt("userID");
        username = result.getString("username");
        message = result.getString("comment");
        dateTime = result.getString("datePosted");
        likeCount = result.getInt("likeCount");

        likeID = getIDForExtras(result.getString("liked"));
        liked = likeID >= 1;

        String image = result.getString("commentImage");
        String ext = result.getString("fileExt");
        String thumbnail = result.getString("thumbnail");

        commentAttachment = new CommentAttachment();
        commentAttachment.filePath = image;
        commentAttachment.fileExt = ext;
        commentAttachment.width = result.getInt("width");
        commentAttachment.height = result.getInt("height");
        commentAttachment.orientation = result.getInt("orientation");

        hasAttachment = !image.isEmpty() && !image.equals("0") && !image.equals("null");
        if (hasAttachment) {
            String folder = "http://images.example/app/publicImages/user" + postUserID + "/";
            commentAttachment.fullURL = folder + image + ext;
            if (thumbnail.equals("0")) {
                commentAttachment.thumnail = thumbnail;
            } else {
                // videos have a .jpg thumbnail, images one with their own extension
                commentAttachment.thumnail = folder + thumbnail + (commentAttachment.isImage() ? ext : ".jpg");
            }
        }
    }

    private int getIDForExtras(String id) {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            // null, "null" or text: not liked
            return 0;
        }
    }

    public void getLikeBackgroundResource(Button button) {
        if (liked) {
            button.setBackgroundResource(R.mipmap._like_selected);
        } else {
            button.setBackgroundResource(R.mipmap._like_unselected);
        }
    }

    /**
     * Likes or unlikes the comment. A like waits for the server's like id, which an unlike
     * needs later; without one the comment stays unliked.
     */
    public void addLike(Button likeButton) {
        if (!liked) {
            CommentOptions_ServerTask likeTask = new CommentOptions_ServerTask(this);
            likeTask.execute("COMMENT_ACTION_LIKE", String.valueOf(Constants.USER_ID), String.valueOf(_id));
            try {
                likeID = likeTask.get();
                if (likeID >= 1) { // 0: the server stored no like
                    liked = true;
                    likeCount++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            CommentOptions_ServerTask unlikeTask = new CommentOptions_ServerTask(this);
            unlikeTask.execute("COMMENT_ACTION_UNLIKE", String.valueOf(likeID));
            liked = false;
            likeID = 0;
            likeCount--;
        }
        getLikeBackgroundResource(likeButton);
    }
}
