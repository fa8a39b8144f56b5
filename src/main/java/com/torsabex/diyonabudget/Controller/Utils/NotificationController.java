package com.torsabex.diyonabudget.Controller.Utils;

import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Model.Noot;

public class NotificationController {

    /**
     * Sends notifications upon saving post
     * @param postID postID of post
     * @param userID
     * @param username
     * @param comment
     */
    public static void sendNotifications(int postID, int userID, String username, String comment){
        if (Constants.DEV_MODE.equals("php")) {
            /** Notify watchers **/
            BackgroundWorker bgw = new BackgroundWorker();
            bgw.execute("pushNotification", String.valueOf(postID), String.valueOf(userID), username, comment);

            /**Notify user that made the post **/
            BackgroundWorker bgw2 = new BackgroundWorker();
            bgw2.execute("pushNotificationOP", String.valueOf(postID), String.valueOf(userID), username, comment);
        }

    }


    /**
     * Sends an alert to admin when post is reported
     * @param pID
     * @param userID
     * @param user
     * @param title
     */
    public static void sendReportToAdmin(int pID, int userID, String user, String title){
        if (Constants.DEV_MODE.equals("php")) {
            BackgroundWorker bgw = new BackgroundWorker();
            bgw.execute("pushNotificationReport", String.valueOf(pID), String.valueOf(userID), user, title);

        }
    }

    /**
     * Sends a noot push notification
     * @param noot
     */
    public static void sendNoot(Noot noot){
        if (Constants.DEV_MODE.equals("php")) {
            BackgroundWorker bgw = new BackgroundWorker();
            bgw.execute("sendNoot", String.valueOf(noot.getPostID()), String.valueOf(noot.getUserID()),
                    noot.getPostTitle(), noot.getMessage());

        }
    }

}
