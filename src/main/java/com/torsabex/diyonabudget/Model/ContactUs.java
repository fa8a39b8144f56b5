/*
 * Asks the server for an admin reply to this user. When a reply arrives through messageReceived,
 * it is shown in a dialog that only the ok button closes, and pressing ok asks the server to mark
 * that message read.
 */
package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.torsabex.diyonabudget.Controller.Server.Contact_Us_ServerTask;
import com.torsabex.diyonabudget.Controller.Utils.Constants;

/**
 * Shows the admin's reply to a message sent from Contact_Activity, once.
 */
public class ContactUs implements Contact_Listener {

    private Context context;

    public ContactUs(Context context) {
        this.context = context;
    }

    public void checkForResponse() {
        // The task gets this object as its listener for the reply.
        Contact_Us_ServerTask task = new Contact_Us_ServerTask(this);
        // The user id from Constants picks whose replies are checked.
        task.execute("GET_ADMIN_RESPONSE", String.valueOf(Constants.USER_ID));
    }

    @Override
    public void messageReceived(final int messageId, String response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("A reply from the DIY team")
                .setMessage(response)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //mark as read so it only pops up once
                        Contact_Us_ServerTask markRead = new Contact_Us_ServerTask();
                        markRead.execute("MARK_MESSAGE_READ", String.valueOf(messageId));
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        // The back key and outside taps cannot close the dialog, so the mark-read request is only
        // sent from ok.
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
