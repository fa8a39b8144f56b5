/*
 * Runs one server request off the main thread and returns the raw reply text; the first string
 * passed to execute chooses the request. doInBackground maps that type to a list of form-field
 * names and an endpoint from AppURL. It then hands both, with the full argument array, to the
 * inner MyHTTPConnection. openPOSTConnection pairs each field name with the argument one place
 * further along, because index 0 holds the type, URL-encodes the pairs into a form body, POSTs it
 * and reads the whole reply. A failed request yields "ERROR" and an unrecognised type yields null.
 */
package com.torsabex.diyonabudget.Controller.Server;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

public class BackgroundWorker extends AsyncTask<String,Void,String> {
    @Override
    protected String doInBackground(String... params) {
        // Stays null when the type matches no case, so callers get null rather than "ERROR" for an
        // unknown request.
        String result = null;

        // The type selects the endpoint, but the same array is passed on whole, so every caller
        // must put the field values right after the type, in the order of that case's name list.
        String type = params[0];

        AppURL url = new AppURL();

        switch(type) {
            case "REGISTER":
                // temp and myHTTP are declared in this first case and only reassigned in the later
                // ones, since all cases of a switch share one scope. Six names means params must
                // hold at least seven entries: the type plus one value per name.
                String[] temp = {"username", "email", "password", "token", "dID", "note"};
                MyHTTPConnection myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.REGISTER_USER, temp, params);
                break;
            case "LOGIN":
                // Example: execute("LOGIN", "ann", "pw1") posts the body
                // username=ann&userpassword=pw1.
                temp = new String[]{"username", "userpassword"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.LOGIN, temp, params);
                break;
            case "checkUser":
                temp = new String[]{"username"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.checkUser_url, temp, params);
                break;
            case "getPoll":
                temp = new String[]{"postID"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.getPoll_url, temp, params);
                break;
            case "submitPoll":
                temp = new String[]{"postID", "pollOption"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.submitPoll_url, temp, params);
                break;
            case "postVote":
                temp = new String[]{"voteID", "addremove"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.postVote_url, temp, params);
                break;
            case "SAVE_SCRAP":
                temp = new String[]{"postID", "scrapText", "userID", "scrapURL"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.POST_ACTION_SAVE, temp, params);
                break;
            case "SUBMIT_CRASH":
                temp = new String[]{"userID", "model", "log", "class", "line"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.SUBMIT_CRASH, temp, params);
                break;
            case "GET_USER_DATA":
                temp = new String[]{"userID"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.GET_USER_DATA, temp, params);
                break;
            case "DELETE_POST":
                temp = new String[]{"postID"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.DELETE_POST, temp, params);
                break;
            case "deleteComment":
                temp = new String[]{"commentID"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.DEL_COMMENT, temp, params);
                break;
            case "markQuestion":
                temp = new String[]{"postID", "postType"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.markQuestion_url, temp, params);
                break;
            case "deleteImage":
                temp = new String[]{"postID", "imageURL"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.deleteImage_url, temp, params);
                break;
            case "reportPost":
                temp = new String[]{"postID", "userID", "type", "message"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.reportPost_url, temp, params);
                break;
            case "UPDATE_REPORT_STATUS":
                temp = new String[]{"postID", "status"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.UPDATE_REPORT_STATUS, temp, params);
                break;
            case "BAN_USER":
                temp = new String[]{"userID", "reason"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.BAN_USER, temp, params);
                break;
            case "GET_SINGLE_POST":
                temp = new String[]{"userID", "postID"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.GET_POST_SINGLE, temp, params);
                break;
            case "registerToken":
                temp = new String[]{"userID", "token"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.registerNotificationToken_url, temp, params);
                break;
            // The three pushNotification variants send the same four fields and differ only in the
            // endpoint.
            case "pushNotification":
                temp = new String[]{"postID", "userID", "username", "comment"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.pushNotification_url, temp, params);
                break;
            case "pushNotificationOP":
                temp = new String[]{"postID", "userID", "username", "comment"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.pushNotificationOP_url, temp, params);
                break;
            case "UPDATE_LASTONLINE":
                temp = new String[]{"userID"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.UPDATE_LASTONLINE, temp, params);
                break;
            case "BUMP_POST":
                temp = new String[]{"userID", "postID"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.BUMP_POST, temp, params);
                break;
            case "pushNotificationReport":
                temp = new String[]{"postID", "userID", "username", "comment"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.pushNotificationReport_url, temp, params);
                break;
            case "sendNoot":
                temp = new String[]{"postID", "userID", "title", "message"};
                myHTTP = new MyHTTPConnection();
                result = myHTTP.openPOSTConnection(url.sendNoot_url, temp, params);
                break;
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    /**
     * Holds the URL and connection for one request; each switch case above builds a new instance,
     * so httpCon is null on its first call and a fresh connection is opened.
     */
    private class MyHTTPConnection {
        URL url;

        java.net.HttpURLConnection httpCon;

        /**
         * postNames[i] is paired with params[i + 1], so params needs at least postNames.length + 1
         * entries; a shorter array throws ArrayIndexOutOfBoundsException, which is not an
         * IOException and so is not turned into "ERROR".
         */
        public String openPOSTConnection(String adress, String[] postNames,  String... params) {
            String result;
            try {
                // url must be set before openHTTPConnection runs, because that method opens the
                // connection from this field.
                url = new URL(adress);

                if (httpCon == null) {
                    openHTTPConnection();
                } else {
                    try {
                        httpCon.disconnect();
                    } catch (Exception e) {
                        //Already dropped
                    }

                }

                // Asking for the output stream starts the request; with setDoOutput set, what is
                // written becomes the POST body.
                OutputStream outputStream = httpCon.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                StringBuilder pd = new StringBuilder();
                if (params.length > 0) {
                    // The first pair has no leading ampersand and each later pair gets one.
                    // URLEncoder turns spaces into + and escapes & and =, so a value containing
                    // them cannot split the body into extra fields.
                    pd.append(URLEncoder.encode(postNames[0], "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8"));
                    if (postNames.length > 1) {
                        for (int i = 1; i < postNames.length; i++) {
                            pd.append("&" + URLEncoder.encode(postNames[i], "UTF-8") + "=" + URLEncoder.encode(params[i + 1], "UTF-8"));
                        }
                    }
                }

                String post_data = pd.toString();
                bufferedWriter.write(post_data);
                // Flushing and closing the writer pushes the buffered body out before the reply is
                // requested.
                bufferedWriter.flush();
                bufferedWriter.close();

                outputStream.close();



                // Reading the input stream waits for the server's reply; an IOException here, such
                // as one raised for an error status, lands in the catch below.
                InputStream inputStream = httpCon.getInputStream();
                // The reply is decoded as ISO-8859-1 while the body is sent as UTF-8, so a
                // multibyte character in the reply reaches the caller as several single-byte
                // characters.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                result = "";
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line reply is joined into one line.
                    result += line;
                }

                bufferedReader.close();
                inputStream.close();
                httpCon.disconnect();


                return result;
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("--- ", "openPOSTConnection: heree");
                // The sentinel text that callers compare against to detect a failed request.
                result = "ERROR";
                if (httpCon != null) {
                    httpCon.disconnect(); // releases the connection and its streams
                }
            }

            return result;

        }

        /**
         * Method sets up the HTTP connection
         */
        private void openHTTPConnection() {
            try {

                // Only setup happens here; nothing is sent until a stream is requested. If opening
                // fails the exception is only printed.
                httpCon = (java.net.HttpURLConnection) url.openConnection();
                httpCon.setRequestMethod("POST");
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }
}
