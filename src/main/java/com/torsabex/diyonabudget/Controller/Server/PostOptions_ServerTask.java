/*
 * Sends one like, love, watch or save action, or its removal, for a post, and shows the outcome on
 * the button that triggered it. The int type passed to the constructor picks the button images and
 * which Post fields change. The string in params[0] picks the server request. The caller must pass
 * a matching pair of these, and an isAdding flag that agrees with the request. onPreExecute
 * disables the button and shows a loading image, doInBackground returns the new row id, null or 0,
 * and onPostExecute updates the post's counts, ids and optional text before re-enabling the
 * buttons.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.R;

public class PostOptions_ServerTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Values for type. They choose the loading image in onPreExecute and the branch in
     * onPostExecute.
     */
    public static final int LIKE_BUTTON = 1;
    public static final int SAVE_BUTTON = 2;
    public static final int LOVE_BUTTON = 3;
    public static final int WATCH_BUTTON = 4;

    /**
     * True for an add request and false for a removal. It decides which onPostExecute branch runs
     * when the result is not null.
     */
    boolean isAdding;
    private int type;
    Button button;
    boolean hasText = false;
    TextView textView;
    Post post;

    /**
     * A second view whose background is only mirrored for likes. It is disabled while the request
     * runs.
     */
    View extraButton;
    boolean hasExtraButton = false;

    public PostOptions_ServerTask(Post post, Button button, int type, boolean addingAction){
        this.post = post;
        this.button = button;
        this.type = type;
        this.isAdding = addingAction;
    }

    /**
     * Use this if there is another button to disable
     */
    public PostOptions_ServerTask(Post post, Button button, @Nullable View extraButton, int type, boolean addingAction){
        this.post = post;
        this.button = button;
        this.type = type;
        this.isAdding = addingAction;
        this.extraButton = extraButton;
        if(this.extraButton != null){
            hasExtraButton = true;
            extraButton.setEnabled(false);
        }
    }

    /**
     * Call this before execute so that onPostExecute writes the new count or label into the given
     * TextView.
     */
    public void addTextUpdater(TextView text){
        textView = text;
        hasText = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Disabled until onPostExecute, so a second tap cannot start another request while this
        // one runs.
        button.setEnabled(false);
        try {
            // SAVE_BUTTON shows its selected image as the loading state. An unknown type leaves
            // the background as it was.
            switch (type) {
                case LIKE_BUTTON:
                    button.setBackgroundResource(R.mipmap._like_button_loading);
                    break;
                case SAVE_BUTTON:
                    button.setBackgroundResource(R.mipmap._scrapbook_selected);
                    break;
                case LOVE_BUTTON:
                    button.setBackgroundResource(R.mipmap._love_button_loading);
                    break;
                case WATCH_BUTTON:
                    button.setBackgroundResource(R.mipmap._watch_button_loading);
            }
        } catch (Exception e) {
            // the loading background is optional
        }
    }

    @Override
    protected void onPostExecute(Integer id) {
        // Only add requests can produce null, through toId. Removals and unknown types return 0,
        // so a removal always reaches the isAdding == false branch.
        if (id == null) {
            // the add request failed: the post keeps its state
            button.setBackgroundResource(type == LIKE_BUTTON ? R.mipmap._like_unselected : type == LOVE_BUTTON
                    ? R.mipmap._love_unselected : type == WATCH_BUTTON ? R.mipmap._watch_unselected : R.mipmap._scrapbook_icon);
            Toast.makeText(button.getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        } else if(isAdding) {
            if (type == LIKE_BUTTON) {
                button.setBackgroundResource(R.mipmap._like_selected);
                // The count is changed locally rather than read from the server, so a likeCount of
                // 4 becomes 5 and "5" is shown. The returned id is kept on the post.
                post.likeCount += 1;
                if (hasText) {
                    textView.setText(post.likeCount + "");
                }
                post.liked = true;
                post.likedID = id;
                // Only the like action mirrors its state onto the extra view.
                if(hasExtraButton){
                    extraButton.setBackgroundResource(R.mipmap._like_selected);
                }
                Toast.makeText(button.getContext(), "Liked", Toast.LENGTH_SHORT).show();
            } else if (type == SAVE_BUTTON) {
                button.setBackgroundResource(R.mipmap._scrapbook_selected);
                if (hasText) {
                    // Save and watch have no count, so the label is blanked to a space; removal
                    // restores "Save" or "Watch".
                    textView.setText(" ");
                }
                post.saved = true;
                post.savedID = id;
                Toast.makeText(button.getContext(), "Saved to scrapbook", Toast.LENGTH_SHORT).show();
            } else if (type == LOVE_BUTTON) {
                button.setBackgroundResource(R.mipmap._love_selected);
                post.loveCount += 1;
                if (hasText) {
                    textView.setText(post.loveCount + "");
                }
                post.loved = true;
                post.loveID = id;
                Toast.makeText(button.getContext(), "Loved", Toast.LENGTH_SHORT).show();
            } else if (type == WATCH_BUTTON) {
                button.setBackgroundResource(R.mipmap._watch_selected);
                if (hasText) {
                    textView.setText(" ");
                }
                post.watched = true;
                post.watchedID = id;
                Toast.makeText(button.getContext(), "Watching", Toast.LENGTH_SHORT).show();
            }
        }else{
            // The removal branch runs whatever the server answered, because removal responses are
            // ignored. Counts drop by one (5 becomes 4) and stored ids are reset to -1.
            if (type == LIKE_BUTTON) {
                button.setBackgroundResource(R.mipmap._like_unselected);
                post.likeCount -= 1;
                if (hasText) {
                    textView.setText(post.likeCount + "");
                }
                post.liked = false;
                post.likedID = -1;
                if(hasExtraButton){
                    extraButton.setBackgroundResource(R.mipmap._like_unselected);
                }
                Toast.makeText(button.getContext(), "Unliked", Toast.LENGTH_SHORT).show();
            } else if (type == SAVE_BUTTON) {
                button.setBackgroundResource(R.mipmap._scrapbook_icon);
                if (hasText) {
                    textView.setText("Save");
                }
                post.saved = false;
                post.savedID = -1;
                Toast.makeText(button.getContext(), "Removed from scrapbook", Toast.LENGTH_SHORT).show();
            } else if (type == LOVE_BUTTON) {
                button.setBackgroundResource(R.mipmap._love_unselected);
                post.loveCount -= 1;
                if (hasText) {
                    textView.setText(post.loveCount + "");
                }
                post.loved = false;
                post.loveID = -1;
                Toast.makeText(button.getContext(), "Removed Love", Toast.LENGTH_SHORT).show();
            } else if (type == WATCH_BUTTON) {
                button.setBackgroundResource(R.mipmap._watch_unselected);
                if (hasText) {
                    textView.setText("Watch");
                }
                post.watched = false;
                post.watchedID = -1;
                Toast.makeText(button.getContext(), "Stopped watching", Toast.LENGTH_SHORT).show();
            }
        }

        // Runs on every path, including a failed add, so neither view stays disabled.
        if(hasExtraButton){
            extraButton.setEnabled(true);
        }
        button.setEnabled(true);
        super.onPostExecute(id);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Add requests answer with a plain integer id; any other answer (or a network failure) gives
     * null. Removal requests ignore the response and return 0.
     */
    @Override
    protected Integer doInBackground(String... params) {
        String type = params[0];
        AppURL url = new AppURL();
        HttpURLConnection myHTTP;
        // Starts at 0, which removal requests and unknown types return unchanged.
        Integer result = 0;

        switch (type){
            case "POST_ACTION_LIKE":
                String[] keys = {"userID", "postID"};
                myHTTP = new HttpURLConnection();
                String response = myHTTP.openPOSTConnection(url.POST_ACTION_LIKE, keys, params);
                // Add requests return toId's result, so an answer that is not an integer becomes
                // null.
                result = toId(response);
                return result;
            case "POST_ACTION_UNLIKE":
                String[] keys2 = {"likeID"};
                myHTTP = new HttpURLConnection();
                // The response is discarded; the removal is treated as done.
                myHTTP.openPOSTConnection(url.POST_ACTION_UNLIKE, keys2, params);
                return result;
            case "POST_ACTION_LOVE":
                String[] keys3 = {"userID", "postID"};
                myHTTP = new HttpURLConnection();
                String response3 = myHTTP.openPOSTConnection(url.POST_ACTION_LOVE, keys3, params);
                result = toId(response3);
                return result;
            case "POST_ACTION_UNLOVE":
                String[] keys4 = {"heartID"};
                myHTTP = new HttpURLConnection();
                myHTTP.openPOSTConnection(url.POST_ACTION_UNLOVE, keys4, params);
                return result;
            case "POST_ACTION_WATCH":
                String[] keys5 = {"userID", "postID"};
                myHTTP = new HttpURLConnection();
                String response5 = myHTTP.openPOSTConnection(url.POST_ACTION_WATCH, keys5, params);
                result = toId(response5);
                return result;
            case "POST_ACTION_UNWATCH":
                String[] keys6 = {"watchID"};
                myHTTP = new HttpURLConnection();
                myHTTP.openPOSTConnection(url.POST_ACTION_UNWATCH, keys6, params);
                return result;
            case "POST_ACTION_SAVE":
                // Saving sends four values after the type tag, in this key order.
                String[] keys7 = {"userID", "scrapURL", "scrapText", "postID"};
                myHTTP = new HttpURLConnection();
                String response7 = myHTTP.openPOSTConnection(url.POST_ACTION_SAVE, keys7, params);
                result = toId(response7);
                return result;
            case "POST_ACTION_UNSAVE":
                String[] keys8 = {"saveID"};
                myHTTP = new HttpURLConnection();
                myHTTP.openPOSTConnection(url.POST_ACTION_UNSAVE, keys8, params);
                return result;
        }
        return result;
    }

    /** The row id an add request answered, or null when the request failed. */
    private static Integer toId(String response) {
        // Integer.parseInt does not trim, so "42" gives 42, while "42\n", "error" or null give
        // null.
        try {
            return Integer.parseInt(response);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
