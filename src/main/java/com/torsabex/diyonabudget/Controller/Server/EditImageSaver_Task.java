/*
 * Uploads an edited scrapbook image over SFTP on a background thread, then records it with the
 * server through a form POST. doInBackground picks the action from params[0], and both actions
 * first call uploadImagesToFTPServer. That method connects, enters the per-user folder and hands
 * off to uploadScrap. The resulting public image URL, or "ERROR", is written back into params so
 * HttpURLConnection.openPOSTConnection sends it as the scrapURL field, and the server's reply text
 * becomes the task result.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.Properties;

public class EditImageSaver_Task  extends AsyncTask<String, Integer, String> {

    File overlay;
    Scrapbook_Item scrap;

    public EditImageSaver_Task(File overlay, Scrapbook_Item scrap)
    {
        this.overlay = overlay;
        this.scrap = scrap;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    @Override
    protected String doInBackground(String... params) {
        // The POST pairs postNames[i] with params[i + 1], so params[0] only selects the action and
        // is never sent.
        String type = params[0];
        AppURL url = new AppURL();
        switch (type) {
            case "SAVE_NEW":
                // SAVE_NEW needs at least eight params: postID, scrapText, userID, scrapURL,
                // width, height and rotation fill params[1] to params[7]. The uploaded URL
                // overwrites params[4] so it lands in the scrapURL slot.
                params[4] = uploadImagesToFTPServer();
                if(params[4]!= "ERROR") {
                    String[] temp = {"postID", "scrapText", "userID", "scrapURL", "width", "height", "rotation"};
                    HttpURLConnection myHTTP = new HttpURLConnection();
                    return myHTTP.openPOSTConnection(url.POST_ACTION_SAVE, temp, params);
                }
                else return params[4];
            case "OVERWRITE":
                // OVERWRITE expects params[1], which is replaced by the URL, and params[2] for the
                // scrap id.
                params[1] = uploadImagesToFTPServer();
                if (params[1].equals("ERROR")) {
                    return params[1];
                }
                String[] temp = {"scrapURL", "id"};
                HttpURLConnection myHTTP = new HttpURLConnection();
                return  myHTTP.openPOSTConnection(url.OVERWRITE_SCRAP, temp , params);

            default:
                return null;
        }
    }

    private String uploadImagesToFTPServer() {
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
            return uploadScrap(overlay, channelSftp, ftpDir);
        } catch (SftpException e) {
            e.printStackTrace();
            return "ERROR";
        } catch (JSchException e) {
            e.printStackTrace();
            return "ERROR";
        } finally {
            // Disconnecting the session in finally also closes its SFTP channel, on success and on
            // error alike.
            if (session != null) {
                session.disconnect();
            }
        }
    }

    private String uploadScrap(File file, ChannelSftp con, String ftpDir) {
        // The current time in ms becomes the remote name, e.g. 1234567890123.jpg, whatever the
        // local file's extension.
        String filename = String.valueOf(System.currentTimeMillis());
        try {

                // When the target is a directory, put keeps the local file name, so a rename
                // follows. path keeps its leading slash, e.g. "/edit.png", so ftpDir + path is
                // /user42/edit.png.
                con.put(file.getAbsolutePath(), ftpDir);
                String path = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/"));
                con.rename(ftpDir + path, ftpDir + "/" + filename + ".jpg");
            // The returned URL points at the renamed file in the same per-user folder; an
            // SftpException returns "ERROR" instead.
            filename = "http://images.example/app/publicImages/user" + String.valueOf(Constants.USER_ID) + "/" + filename + ".jpg";

        } catch (SftpException e) {
            e.printStackTrace();
            return "ERROR";
        }

        return filename;

    }
}
