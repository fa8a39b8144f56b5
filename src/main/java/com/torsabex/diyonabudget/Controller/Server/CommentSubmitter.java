/*
 * Builds a comment from the text box and an optional attachment and starts a Comment_Server_Task
 * that submits it and reloads the post's comments. It then sends notifications and resets the box.
 * The task runs asynchronously, so the notifications go out without waiting for the server to
 * store the comment.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Adapters_List.CommentListAdapter;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.NotificationController;
import com.torsabex.diyonabudget.Model.Noot;
import com.torsabex.diyonabudget.Model.PostAttachment;
import com.torsabex.diyonabudget.Model.UserData;

public class CommentSubmitter {

    int post_id;
    String postMessage;

    public CommentSubmitter (int post_id, String postMessage){
        this.post_id = post_id;
        this.postMessage = postMessage;
    }

    public void submitComment(final EditText customCommentEditText, PostAttachment pA, final CommentListAdapter adapter, TextView commentCount){
        String cText = customCommentEditText.getText().toString();

        String type = "SUBMIT_COMMENT";

        if (pA == null) {
            if (cText.length() > 0) {
                Comment_Server_Task commentLoader_task = new Comment_Server_Task(adapter);
                commentLoader_task.alsoUpdateCommentCount(commentCount);
                // Without an attachment the six attachment fields (path, extension, thumbnail,
                // width, height, orientation) are sent as "0".
                commentLoader_task.execute(type, String.valueOf(Constants.USER_ID), String.valueOf(post_id), cText, 0+"", 0+"", 0+"", 0+"", 0+"", 0+"");
            } else {
                // Empty text with no attachment ends here, so no notification is sent, the box is
                // not cleared and the listener is not reinstalled.
                return; // nothing to post, so nobody to notify
            }
        } else {

            // With an attachment the comment is submitted even when the text is empty.
            Comment_Server_Task commentLoader_task = new Comment_Server_Task(adapter);
            commentLoader_task.alsoUpdateCommentCount(commentCount);
            commentLoader_task.execute(type, String.valueOf(Constants.USER_ID), String.valueOf(post_id), cText, pA.filePath, pA.fileExt, pA.thumnail, String.valueOf(pA.width), String.valueOf(pA.height), String.valueOf(pA.orientation));
        }

        NotificationController.sendNotifications(post_id, Constants.USER_ID, UserData.username, cText);
        NotificationController.sendNoot(new Noot(-1, post_id, Constants.USER_ID, postMessage, UserData.username + " commented on a post you are watching"));

        customCommentEditText.setText("");
        // A new listener replaces the previous one on every submit. On the Done action it clears
        // focus but still returns false, so the default handling of that action still runs.
        customCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    customCommentEditText.clearFocus();
                    handled = false;
                }
                return handled;
            }
        });

    }
}
