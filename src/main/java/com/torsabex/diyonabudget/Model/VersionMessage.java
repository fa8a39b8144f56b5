/*
 * Decides whether to show the server's version notes. It keeps the last announced version and a
 * seen flag in UserData, so each announcement pops up once.
 */
package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.torsabex.diyonabudget.Controller.Utils.Constants;

/**
 * Shows the server's version message once per announced version.
 * Needs the app stats (Constants.LATEST_VERSION, versionMessage) loaded first.
 */
public class VersionMessage {

    private Context context;

    public VersionMessage(Context context) {
        this.context = context;
    }

    public void checkForUpdate(UserData userData) {
        // With no message loaded there is nothing to show, and the stored state is left unchanged.
        if (Constants.versionMessage == null) return;

        //a new version was announced, its message is unseen
        if (!Constants.LATEST_VERSION.equals(userData.getLastSeenVersionMessage())) {
            userData.saveLastSeenVersionMessage(Constants.LATEST_VERSION);
            userData.updateMessageSeen(false);
        }

        if (!userData.hasSeenUpdateMessage()) {
            showMessage();
            // Marked seen right after the dialog opens, not when ok is tapped. For example, with
            // stored "1.2" and latest "1.3", the version is saved as "1.3", the flag cleared, the
            // dialog shown and the flag set; the next call finds both matching and shows nothing.
            userData.updateMessageSeen(true);
        }
    }

    private void showMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("What's new - version " + Constants.LATEST_VERSION)
                .setMessage(Constants.versionMessage)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
