/*
 * Asks the user, through a three-button dialog, whether to watch a post. It also keeps a boolean
 * preference, true until saved otherwise, that records whether this hint should keep appearing.
 * "Watch" passes the button on to the post, "Don't show again" turns the hint off both for this
 * process and in the stored preference, and "Not now" changes nothing.
 */
package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.torsabex.diyonabudget.Controller.Utils.Constants;

/**
 * Hint shown after commenting on a post that is not watched: offers to watch it.
 */
public class WatchHint {

    public WatchHint() {
    }

    /**
     * Returns true when the key has never been written, so the hint is on for a fresh install
     * until saveCommentWatchHint stores false.
     */
    public boolean getCommentWatchHint(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("commentWatchHint", true);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this call already sees the new value.
     */
    public void saveCommentWatchHint(Context context, boolean showHint) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("commentWatchHint", showHint).apply();
    }

    public void showWatchHint(final Context context, final Post post, final Button watchButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Watch this post?")
                .setMessage("Watch this post to be notified when someone else comments on it")
                .setPositiveButton("Watch", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The watch button is handed to the post together with the toggle request.
                        post.changeWatchedStatus(watchButton);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The static flag covers the running process, and the saved preference
                        // makes getCommentWatchHint return false on later starts.
                        Constants.showWatchHint = false;
                        saveCommentWatchHint(context, false);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss() marks the dialog as cancelled. Nothing is
                        // saved here, so the hint can appear again next time.
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
