/*
 * Sends one form-encoded POST and returns the whole response body as one string; the background
 * tasks use it to talk to the server. openPOSTConnection stores the target URL in a field, calls
 * openHTTPConnection to build a connection from it, writes the body, reads the reply and
 * disconnects. Any IOException yields the string "ERROR", which callers receive in place of a
 * reply.
 */
package com.torsabex.diyonabudget.Controller.Server;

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

public class HttpURLConnection {

    URL url;
    java.net.HttpURLConnection httpCon;

    public HttpURLConnection() {

    }

    /**
     * postNames[i] pairs with params[i + 1], because params[0] carries the caller's action name.
     * For example, names {"userID","from"} with params {"getNoots","42","0"} give the body
     * userID=42&from=0. Fewer than postNames.length + 1 params throws
     * ArrayIndexOutOfBoundsException, which is not caught here; with no params, the body is empty.
     */
    public String openPOSTConnection(String adress, String[] postNames, String... params) {

        long startTime = System.currentTimeMillis();

        String data = "";

        try {
            url = new URL(adress);

            // A connection left from an earlier call on this instance is released first, so each
            // request runs on a newly opened connection.
            if(httpCon != null){
                try{
                    httpCon.disconnect();
                } catch (Exception e){}
                httpCon = null;
            }

            if (httpCon == null) {
                // openHTTPConnection reads the url field, so the URL must be set before this call.
                openHTTPConnection();
            }



            OutputStream outputStream = httpCon.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            StringBuilder pd = new StringBuilder();

            if (params.length > 0) {
                pd.append(URLEncoder.encode(postNames[0], "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8"));

                if (postNames.length > 1) {
                    for (int i = 1; i < postNames.length; i++) {
                        pd.append("&" + URLEncoder.encode(postNames[i], "UTF-8") + "=" + URLEncoder.encode(params[i + 1], "UTF-8"));
                    }
                }
            }
            String post_data = pd.toString();
            bufferedWriter.write(post_data);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            // get server data
            InputStream inputStream = httpCon.getInputStream();
            // The reply is decoded as ISO-8859-1, and its lines are joined with no separator, so
            // line breaks are lost.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,"iso-8859-1"));
            data = "";

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                data += line;
            }
            bufferedReader.close();
            inputStream.close();
            httpCon.disconnect();


            // The elapsed time covers opening, sending and reading the whole request.
            Log.i("--- ", " - Network call took: " + String.valueOf(System.currentTimeMillis() - startTime));
            return data;
        } catch (IOException e) {
            Log.i("--- ", "openPOSTConnection: CATCH IT HERE");
            e.printStackTrace();
            if (httpCon != null) {
                httpCon.disconnect(); // releases the connection and its streams
            }
            return "ERROR";
        }


    }

    // HTTP Connection
    private void openHTTPConnection() {

        try {
            httpCon = (java.net.HttpURLConnection) url.openConnection();
            // setDoOutput(true) is required before getOutputStream can be used to write the
            // request body.
            httpCon.setRequestProperty("connection", "close");
            httpCon.setRequestMethod("POST");
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);


        } catch (IOException e) {
            Log.i("--- ", "openPOSTConnection: CATCH IT HERE");
            e.printStackTrace();
        }
    }

}
