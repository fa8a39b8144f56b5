/*
 * Dialog for reporting a user with a typed reason. setReportUser must be called before the dialog
 * is shown, because the submit handler reads the stored id and name. Submitting a non-empty
 * message disables the button and posts the report in the background. When the request finishes, a
 * toast confirms the report and the dialog closes, whatever the server replied.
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

import com.torsabex.diyonabudget.Controller.Server.AppURL;
import com.torsabex.diyonabudget.Controller.Server.HttpURLConnection;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.R;

public class Report_User_Window extends DialogFragment{
    private int userID;

    int postID = 0;
    EditText reportText;
    private String username = "unknown";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.reportuser_window, null);

        // Init view elements
        reportText = (EditText) v.findViewById(R.id.report_message_txt);
        final Button submit_btn = (Button) v.findViewById(R.id.report_submit_btn);
        Button cancel_btn = (Button) v.findViewById(R.id.report_submit_cancel);

        // Set all button listeners
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = reportText.getText().toString();
                // An empty message sends nothing and leaves the button enabled so the user can
                // type and retry. Because a length is never negative, the else branch covers the
                // only other case.
                if (message.length() > 0){
                    submit_btn.setText("Submitting...");
                    // The button is never re-enabled, so taps made while the request runs cannot
                    // send duplicate reports.
                    submit_btn.setEnabled(false);
                    // "reportUser" is an action label. The four values after it follow the key
                    // order in doInBackground: reporter id, reported user id, username, message.
                    new ReportToServer().execute("reportUser", String.valueOf(Constants.USER_ID),
                            String.valueOf(userID),
                            username,
                            message);
                }
                else if (message.length() == 0){
                    Toast.makeText(v.getContext(), "Please add a message", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close without reporting
                dismiss();
            }
        });

        builder.setView(v);

        return builder.create();
    }

    /**
     * The username starts as "unknown" but is replaced by whatever is passed here, including an
     * empty string.
     */
    public void setReportUser(int id, String username) {
        this.userID = id;
        this.username = username;
    }

    private void removeFromView(){
        Toast.makeText(reportText.getContext(), "User Reported!", Toast.LENGTH_SHORT).show();
        dismiss();
    }


    private class ReportToServer extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPostExecute(String s) {
            Log.i("--- ", "POST REPORTED " + s);
            removeFromView();
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread. It posts to reportUser_url and hands the raw reply string to
            // onPostExecute, which only logs it.
            AppURL url = new AppURL();
            String[] temp = {"userID", "reportedUserID", "username", "reason"};
            HttpURLConnection myHTTP = new HttpURLConnection();
            String jsonString = myHTTP.openPOSTConnection(url.reportUser_url, temp, params);
            return jsonString;
        }
    }
}
