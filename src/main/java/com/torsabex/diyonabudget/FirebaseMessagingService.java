/*
 * Turns each incoming Firebase data message into a status-bar notification, parsing the payload's
 * "message" field with Notification. Messages whose userID equals the current user's produce
 * nothing. Tapping the notification opens AppLaunch_Activity with "search" set to "-1".
 */
package com.torsabex.diyonabudget;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Notification;
import com.torsabex.diyonabudget.View.AppLaunch_Activity;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage.getData().get("message"));
    }

    private void showNotification(String message)
    {
        Notification notification=new Notification(message);

        // Only notifications whose userID differs from Constants.USER_ID are shown.
        if(notification.userID!= Constants.USER_ID)
        {
            Intent i = new Intent(this, AppLaunch_Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("search","-1");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setContentTitle("DIY on a Budget")
                    .setContentText(notification.getMessage())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setStyle(new NotificationCompat.InboxStyle()
                            .addLine(notification.getMessage())
                            .setSummaryText("x")
                            .addLine(notification.getMessage()));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed ID 0 makes each new notification replace the one before instead of
            // stacking.
            notificationManager.notify(0, builder.build());
        }
    }
}
