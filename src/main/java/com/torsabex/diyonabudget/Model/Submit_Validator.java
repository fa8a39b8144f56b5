/*
 * Checks and messages used before a post is submitted. They cover a background ban check for the
 * current user, fixed alert dialogs that each go through displayAlertDialog, and a random submit
 * backdrop stored in a shared constant.
 */
package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.torsabex.diyonabudget.Controller.Server.onTaskCompleted;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.bannedChecker;

import java.util.Random;

public class Submit_Validator {

    public void preSubmitBannedCheck(UserData userData, onTaskCompleted listener){
        bannedChecker bc = new bannedChecker(userData, listener);
        // The id sent comes from the static UserData._id rather than from the userData argument;
        // that argument goes to the checker along with the listener.
        bc.execute("BANNED_CHECK",String.valueOf(UserData._id));
    }

    public void displayAlertDialog(Context con, String title, String message){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(con);
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setNeutralButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The single ok button only closes the dialog and takes no other action.
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    public void showBeforAfterError(Context con){
        displayAlertDialog(con,"Before and After posts needs 2 images!","Please add a before and after image, or change the type of your post");
    }

    public void showEmptyTitleAndMessageError(Context con){
        displayAlertDialog(con,"Nothing to submit!", "Both title and message and blank. Please add a title/description about your post");
    }

    public void showEmptyTitleError(Context con){
        displayAlertDialog(con,"Message is empty!","Message can not be left empty");
    }

    public void selectRandomBackdrop(){
        int min = 0;
        int max_size = 9;
        Random rand = new Random();
        // nextInt(9) plus 0 yields a backdrop index from 0 to 8 inclusive.
        Constants.SUBMIT_BACKDROP_ID = rand.nextInt(max_size - min) + min;
    }

    public void showPollTooSmall(Context con) {
        displayAlertDialog(con,"Not enough options!","A Poll must consist of 2 or more options");
    }
}
