/*
 * Uploads a list of post attachments to the user's SFTP folder on a background thread, sending
 * each thumbnail before its full image. Each attachment is updated in place with its remote name
 * and upload flag. For every full-image upload, a new FileUploadProgressMonitor calls
 * updateProgress, which publishes the percent so onProgressUpdate can pass it to the listener on
 * the UI thread. When the work ends, onAllAttchmentsUploaded fires and the same list object is
 * returned. Items already marked uploaded, such as those built by PostAttachmentFill_Task, are
 * left alone.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.PostAttachment;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class ImageSubmit_Task2 extends AsyncTask<String, Integer, ArrayList<PostAttachment>> {


    private ArrayList<PostAttachment> attachments;
    private onTaskCompleted listener;


    public ImageSubmit_Task2(ArrayList<PostAttachment> attachments, onTaskCompleted listener) {

        this.attachments = attachments;
        this.listener = listener;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percent of the current full image, 0 to 100; thumbnail uploads publish
        // no progress.
        listener.onAttachmentUploaded(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(ArrayList<PostAttachment> att) {
        // This runs whatever the outcome, even after a failed connection or an unknown action, so
        // the listener must read each attachment's isUploaded flag to learn what was sent.
        listener.onAllAttchmentsUploaded();
        super.onPostExecute(att);
    }



    @Override
    protected ArrayList<PostAttachment> doInBackground(String... params) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        String type = params[0];
        switch (type) {

            case "SUBMIT_ATTACHMENT":
                // The list is changed in place, so the returned list is the one given to the
                // constructor.
                uploadImagesToFTPServer(attachments);
                return attachments;



            default:
                return null;
        }

    }


    // ----- FTP -----<.>
    private boolean uploadImagesToFTPServer(ArrayList<PostAttachment> attachment) {

        String userID = String.valueOf(Constants.USER_ID);
        Session session = null;
        try {
        // setup
            JSch jsch = new JSch();
            // the server's host key must match the one in the known hosts file
            jsch.setKnownHosts(System.getProperty("diy.sftp.knownHosts", "known_hosts"));

            session = jsch.getSession("sftp-user", System.getProperty("diy.sftp.host", "sftp.example"), Integer.getInteger("diy.sftp.port", 22));


            session.setPassword("SFTP_PASSWORD");
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            // connection
            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp channelSftp = (ChannelSftp) channel;
            // set directory
            String ftpDir = "/user" + userID;
            try {
                channelSftp.cd(ftpDir);
            }
            catch (SftpException exception) {
                // Directory doesn't exist yet, so create it
                channelSftp.mkdir(ftpDir);
                channelSftp.cd(ftpDir);
            }


            // Attachments whose filePath is "FAILED" are skipped and keep isUploaded false.
            for (int i = 0; i < attachment.size(); i++) {
                if (attachment.get(i).isUploaded == false)
                    if (!attachment.get(i).filePath.equals("FAILED")) {
                        // upload the thumbnail for the file first
                        uploadThumbnail(attachments.get(i), channelSftp, ftpDir);

                        // upload the full image file
                        uploadFile(attachments.get(i), channelSftp, ftpDir);
                    }
            }

            // The result is true only when every attachment, skipped ones included, ends with
            // isUploaded set. For example, three items with one marked FAILED give false.
            boolean finalCheck = true;
            for (int i = 0; i < attachments.size(); i++) {
                if (!attachments.get(i).isUploaded){
                    finalCheck = false;
                }
            }
            return finalCheck;

        // catching
        } catch (SftpException e) {
            e.printStackTrace();
        } catch (JSchException e) {
            e.printStackTrace();
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }

        // if we get here somthing went wrong
        return false;
    }

    public void updateProgress(int progress)
    {
        // Called from FileUploadProgressMonitor on this background thread; publishProgress hands
        // the value to onProgressUpdate on the UI thread.
        publishProgress(progress);// update progress
    }

    private void uploadFile(PostAttachment attachment, ChannelSftp con, String ftpDir) {

        try {

            if (attachment.isUploaded == false) {

                // The remote name is the current time in ms plus fileExt, e.g. 1234567890123.jpg;
                // filePath later keeps only the part without the extension.
                String filename = String.valueOf(System.currentTimeMillis());
                FileUploadProgressMonitor monitor = new FileUploadProgressMonitor(this);
                // Here fullURL holds the local file path. put keeps that file's name inside
                // ftpDir, so the rename below uses the last path segment, leading slash included.
                con.put(attachment.fullURL, ftpDir, monitor); // put
                String path = attachment.fullURL.substring(attachment.fullURL.lastIndexOf("/"));
                con.rename(ftpDir + path, ftpDir + "/" + filename + attachment.fileExt);
                attachment.filePath = filename;

                // The flag is set only after both put and rename succeed. On SftpException it
                // stays false, so running the task again on the same list retries this attachment.
                attachment.isUploaded = true;
            }

        } catch (SftpException e) {
            e.printStackTrace();
        }
    }

    private void uploadThumbnail(PostAttachment attachment, ChannelSftp con, String ftpDir) {

        try {

            if (attachment.isUploaded == false) {
                // A File in thm takes precedence over the thumnail path string; when neither is
                // given, no thumbnail is sent.
                if (attachment.thm != null || !attachment.thumnail.equals("")) {
                    String filename = String.valueOf(System.currentTimeMillis());
                    File finalFile;
                    if (attachment.thm != null) {
                        finalFile = attachment.thm;
                    } else {
                        finalFile = new File(attachment.thumnail);
                    }
                    con.put(finalFile.getAbsolutePath(), ftpDir); // put
                    String path = finalFile.getAbsolutePath().substring(finalFile.getAbsolutePath().lastIndexOf("/"));
                    // The thumbnail also gets the full image's fileExt, and thumnail then holds
                    // only the name without the extension. Any exception here is printed and
                    // ignored, so the full image is still attempted.
                    con.rename(ftpDir + path, ftpDir + "/" + filename + attachment.fileExt);
                    attachment.thumnail = filename;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -----<.>

}
