package com.torsabex.diyonabudget.Controller.Server;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Poll;
import com.torsabex.diyonabudget.Model.PostAttachment;

import java.util.ArrayList;

/**
 * Submits the data to the server. Optionally shows a progress dialogue.
 * Submits pools if there are any. 
 *
 */
public class PostSubmit_ServerTask extends AsyncTask<String, Integer, Integer> {

    //whether a progress dialogue is being shown
    boolean hasProgressDiaglog = false;
    ProgressDialog pd;

    public onTaskCompleted listener;
    public Poll poll;
    public ArrayList<PostAttachment> atts;
    boolean isApproval;


    /**
     * Constructor.
     * Sends it in to be uploaded with a poll.
     *
     * @param atts      arraylist of attachments
     * @param poll      teh poll to be posted with it
     * @param listener  listener for once completed.
     */
    public PostSubmit_ServerTask(ArrayList<PostAttachment> atts, Poll poll, onTaskCompleted listener) {
        this.atts = atts;
        this.poll = poll;
        this.listener = listener;
        isApproval = false;
    }

    public PostSubmit_ServerTask(boolean approve) {
        isApproval = approve;
    }

    public void setupProgressDialogue(Context con) {
        hasProgressDiaglog = true;
        pd = new ProgressDialog(con);
        pd.setMessage("Your post is being uploaded");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer id) {
        //sends it back to the lsitener so it can progress
        if(!isApproval){
            listener.postUploadComplete(id);
            //gets rid of the progress dialogue
            if (hasProgressDiaglog) {
                pd.dismiss();
            }
        }

        super.onPostExecute(id);
    }

    @Override
    protected Integer doInBackground(String... params) {
        //Assumes param 0 is server to go to
        String type = params[0];
        AppURL url = new AppURL();
        String result;
        int id = -1;

        switch (type) {
            case "SUMBIT_POST":
                //submits the post
                String[] temp = {"userID", "title", "message", "posttype", "status", "backdrop"};
                HttpURLConnection myHTTP = new HttpURLConnection();
                result = myHTTP.openPOSTConnection(url.SUBMIT_POST, temp, params);
                try {
                    id = Integer.parseInt(result);
                } catch (NumberFormatException e) {
                    // the server took no post (id stays -1): nothing to attach to it
                    break;
                }

                //if there is a poll submits that to teh database
                if(params[4].equals("4") && poll != null){
                    poll.submitPollToDB(id);
                }

                //uploads the attachment data to teh database as it should now have a post id
                sendAttachmentData(url,id, atts);

                break;
            case "EDIT_POST":
                //TODO needs to check if it is a poll and if the poll data was changed
                String[] temp2 = {"userID", "postID", "title", "message", "postType", "backdrop"};
                HttpURLConnection myHTTP2 = new HttpURLConnection();
                myHTTP2.openPOSTConnection(url.EDIT_POST, temp2, params);
                id = Integer.parseInt(params[2]);
                ArrayList<PostAttachment> attachments = new ArrayList<PostAttachment>();
                //checks if the attachemnt has ebeen uploaded or not, if not uploads it
                for(int i = 0; i < atts.size(); i++){
                    if(!atts.get(i).isDataUploaded){
                        attachments.add(atts.get(i));
                        atts.get(i).isDataUploaded = true;
                    }
                }
                sendAttachmentData(url, id, attachments);
                break;
            case "APPROVE_POST":
                String[] temp3 = {"postID"};
                HttpURLConnection myHTTP3 = new HttpURLConnection();
                myHTTP3.openPOSTConnection(url.APPROVE_POST, temp3, params);
                id = Integer.parseInt(params[1]);
                break;

        }

        return id;
    }

    /**
     * Send attchament data to teh server
     */
    private void sendAttachmentData(AppURL url, int id, ArrayList<PostAttachment> attachments) {
        String[] temp = {"postID", "userID", "urlpath", "fileExt", "thumbnail", "width", "height", "orientation"};
        String[] params;
        for(int i = 0; i<attachments.size(); i++){
            if (!attachments.get(i).filePath.equals("FAILED")) {
                //cycles through the arraylist
                params = new String[9];
                params[0] = "SUMBIT_ATT_DATA";
                params[1] = String.valueOf(id);
                params[2] = String.valueOf(Constants.USER_ID);
                params[3] = attachments.get(i).getFilePath();
                params[4] = attachments.get(i).fileExt;
                params[5] = attachments.get(i).thumnail;
                params[6] = String.valueOf(attachments.get(i).width);
                params[7] = String.valueOf(attachments.get(i).height);
                params[8] = String.valueOf(attachments.get(i).orientation);

                HttpURLConnection myHTTP = new HttpURLConnection();
                myHTTP.openPOSTConnection(url.SUBMIT_PHOTO_DATA, temp, params);
            }
        }
    }


}
