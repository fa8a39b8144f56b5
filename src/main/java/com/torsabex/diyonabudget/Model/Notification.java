/*
 * Splits a "--"-separated notification string into a type, username, message text and optional
 * post and user IDs, and turns the type into a display sentence. The constructor does all of the
 * parsing, and getPostID and getUserID return any non-positive ID as 0.
 */
package com.torsabex.diyonabudget.Model;

public class Notification {

    public String type;
    public String message;
    public String username;
    public int postID;
    public int userID;

    public Notification(String message) {

        // At least three parts are needed, or indexing parts 0 to 2 throws. For example,
        // "postop--user1--hi--12" gives type "postop", username "user1", message "hi" and postID
        // 12. With no fifth part, userID is set to 0.
        String[] messageParts = message.split("--");

        this.type = messageParts[0];
        this.username = messageParts[1];
        this.message = messageParts[2];
        try {
            this.postID = Integer.parseInt(messageParts[3]);
        }
        catch (Exception e){
            this.postID = 0;
        }

        try {
            this.userID = Integer.parseInt(messageParts[4]);
        }
        catch (Exception e){
            this.userID = 0;
        }

    }

    public String getMessage() {
        String text;

        // Only the type and username are used here, not the stored message text. Any unknown type
        // falls back to the generic text.
        switch (this.type){
            case "watchcom":
                text = this.username + " commented on a post you are watching";
                break;
            case "postop":
                text = this.username + " commented on your post";
                break;
            case "report":
                text = this.username + " has reported a post";
                break;
            default:
                text = "new comment";
                break;
        }
        return text;
    }

    public int getPostID(){
        int result = 0;

        try{
            if(this.postID > 0){
                result = this.postID;
            }
        }catch(Exception e){
            result = 0;
        }

        return  result;
    }

    public int getUserID(){
        int result = 0;

        try{
            if(this.userID > 0){
                result = this.userID;
            }
        }catch(Exception e){
            result = 0;
        }

        return  result;
    }
}
