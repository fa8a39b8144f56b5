/*
 * Dialog for reporting a post with one or more reason toggles and a typed message. A valid submit
 * starts a chain of three background tasks. ReportToServer files the report, and when it completes
 * it starts ReportRemoveCheck to fetch the post's report total. A total above three then starts
 * RemovePostToApproval. The dialog closes at the end of whichever path finishes the chain. The
 * admin notification is sent at submit time alongside the first request, not after it. All three
 * tasks read the postID field set through setPostID.
 */
package com.torsabex.diyonabudget.View;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.torsabex.diyonabudget.Controller.Server.AppURL;
import com.torsabex.diyonabudget.Controller.Server.HttpURLConnection;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.NotificationController;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for reporting a post. Without a positive ID from setPostID, the submit button sends
 * nothing.
 */
public class Report_Window extends DialogFragment {
    /**
     * Holds the combined reason text, rebuilt on every tap of submit.
     */
    String type = "";
    int postID = 0;

    EditText reportText;

    public void setPostID(int postID) {
        this.postID = postID;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.report_window, null);

        // Init check boxes
        final ToggleButton report_1 = (ToggleButton) v.findViewById(R.id.report_not_rel_btn);
        final ToggleButton report_2 = (ToggleButton) v.findViewById(R.id.report_break_rules_btn);
        final ToggleButton report_3 = (ToggleButton) v.findViewById(R.id.report_offensive_btn);
        final ToggleButton report_4 = (ToggleButton) v.findViewById(R.id.report_rude_btn);
        final ToggleButton report_5 = (ToggleButton) v.findViewById(R.id.report_spam_btn);
        reportText = (EditText) v.findViewById(R.id.report_message_txt);

        // Init Button
        final Button submit_btn = (Button) v.findViewById(R.id.report_submit_btn);
        Button cancel_btn = (Button) v.findViewById(R.id.report_submit_cancel);

        // Set all button listeners
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Build the report type from the toggled reasons
                String message = reportText.getText().toString();
                // Clearing it first stops reasons from piling up across taps that fail validation,
                // for example an empty message followed by a second try.
                type = "";

                // Each checked toggle appends a fixed phrase with its own trailing separator.
                // Checking offensive and spam gives "OFFENSIVE. SPAM ADVERTISING. ". Checking none
                // leaves the type empty, which still passes validation.
                if (report_1.isChecked()){
                    type += "NOT RELEVANT TO DIY. ";
                }
                if (report_2.isChecked()){
                    type += "BREAKS THE APP RULES. ";
                }
                if (report_3.isChecked()){
                    type += "OFFENSIVE. ";
                }
                if (report_4.isChecked()){
                    type += "RUDE OR INAPPROPRIATE. ";
                }
                if (report_5.isChecked()){
                    type += "SPAM ADVERTISING. ";
                }

                // make sure there is a reason for the report
                if (postID > 0 && message.length() > 0){
                    // The button stays disabled until the dialog is dismissed, so one dialog files
                    // at most one report.
                    submit_btn.setText("Submitting...");
                    submit_btn.setEnabled(false);
                    // Send reported post to server
                    new ReportToServer().execute("reportPost", String.valueOf(postID),
                            String.valueOf(Constants.USER_ID),
                            type,
                            message);

                    // Called right away from the click handler, without waiting for the server
                    // request to finish.
                    NotificationController.sendReportToAdmin(postID, Constants.USER_ID,
                            UserData.username, message);
                }
                else if (message.length() == 0){
                    // Only an empty message gets on-screen feedback.
                    Toast.makeText(v.getContext(), "Please add a message", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFromView();
            }
        });

        builder.setView(v);

        return builder.create();
    }

    private void removeFromView(){
        // Remove dialog from parent
        dismiss();
    }

    // Worker to check if to send post to admin panel, or just remove popup
    private class ReportRemoveCheck extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPostExecute(String s) {
            // Expects a JSON array whose first object holds "total". If parsing throws
            // JSONException, the error is printed and the dialog closes, as the report was sent.
            Log.i("--- ", "TOTAL POST REPORTS " + s);

            try {
                JSONArray jArray = new JSONArray(s);
                JSONObject json_data = jArray.getJSONObject(0);
                // The test is strictly greater than three. A total of 3 just closes the popup,
                // while a total of 4 or more moves the post to approval before closing.
                if(json_data.getInt("total") > 3){
                    // move to admin panel
                    new RemovePostToApproval().execute("POST_TO_APPROVAL", String.valueOf(postID));
                }
                else{
                    // bin popup
                    removeFromView();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                removeFromView();
            }
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... params) {
            AppURL url = new AppURL();
            // The params are the action label followed by the post id, which matches this single
            // key.
            String[] temp = {"postID"};
            HttpURLConnection myHTTP = new HttpURLConnection();
            String jsonString = myHTTP.openPOSTConnection(url.reportPostCheck_url, temp, params);
            return jsonString;
        }
    }

    // Worker to move post to admin approval...
    private class RemovePostToApproval extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPostExecute(String s) {
            Log.i("--- ", "STATUS UPDATED: " + s);
            // Closes the dialog whatever status came back.
            removeFromView();
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... params) {
            AppURL url = new AppURL();
            String[] temp = {"postID"};
            HttpURLConnection myHTTP = new HttpURLConnection();
            String jsonString = myHTTP.openPOSTConnection(url.reportToApproval_url, temp, params);
            return jsonString;
        }
    }

    // Worker to report to server...
    private class ReportToServer extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPostExecute(String s) {
            Log.i("--- ", "POST REPORTED " + s);
            // The confirmation shows before the threshold check runs, so it appears even if that
            // check later fails to parse.
            Toast.makeText(reportText.getContext(), "Post Reported!", Toast.LENGTH_SHORT).show();

            // check if post should be moved to approval/admin panel
            new ReportRemoveCheck().execute("REPORT_REMOVE_CHECK", String.valueOf(postID));

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... params) {
            AppURL url = new AppURL();
            // The values after the "reportPost" label follow this key order: post id, reporting
            // user id, combined reason text, message.
            String[] temp = {"postID", "userID", "type", "message"};
            HttpURLConnection myHTTP = new HttpURLConnection();
            String jsonString = myHTTP.openPOSTConnection(url.reportPost_url, temp, params);
            return jsonString;

        }
    }
}
