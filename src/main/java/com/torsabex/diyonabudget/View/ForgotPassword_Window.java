/*
 * A dialog takes a username, posts it to the server on a background task, and reads an id and
 * email from the JSON reply. It then makes a random six-digit password, encrypts it and hands it
 * to ChangePassword_Task with the id. Only when that task reports success is the plain password
 * mailed to the email through SendMailTask. The outcome is forwarded to the
 * PasswordChange_Listener set by registerListener. That listener is used in the result callbacks,
 * so it must be registered before the server replies.
 */
package com.torsabex.diyonabudget.View;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torsabex.diyonabudget.Controller.Server.AppURL;
import com.torsabex.diyonabudget.Controller.Server.ChangePassword_Task;
import com.torsabex.diyonabudget.Controller.Server.HttpURLConnection;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.SendMailTask;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.simbio.encryption.Encryption;

public class ForgotPassword_Window extends DialogFragment {

    private EditText username;
    private Button submit;

    /**
     * Receives the final success or failure. It is set only through registerListener and used
     * after the dialog has already been dismissed.
     */
    private PasswordChange_Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.forgotpassword_dialog, null);

        username = (EditText) v.findViewById(R.id.fp_username);
        submit = (Button) v.findViewById(R.id.fp_submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The params array carries both "GetID" and the typed username. doInBackground
                // passes it whole as the values next to the single "username" key.
                new recoverID_Task().execute("GetID", username.getText().toString());
            }
        });


        builder.setView(v);
        return builder.create();
    }

    public void registerListener( PasswordChange_Listener listener) {
        this.listener = listener;
    }

    private void removeFromView() {
        dismiss();
    }

    public class recoverID_Task extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            AppURL url = new AppURL();

            String[] temp = {"username"};
            HttpURLConnection myHTTP = new HttpURLConnection();

            // The raw response text is returned as is, and all parsing happens on the main thread
            // in changePasswordAndSendEmail.
            String jsonString = myHTTP.openPOSTConnection(url.guid, temp, params);

            return jsonString;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.i("--- ", "recoverID Email: " + s);
            // onPostExecute runs on the main thread, so the dismiss and listener calls that follow
            // happen there too.
            changePasswordAndSendEmail(s);
            super.onPostExecute(s);
        }
    }

    public void changePasswordAndSendEmail(String result) {
        try {
            String key = "ENCRYPTION_KEY_PLACEHOLDER";
            String salt = "ENCRYPTION_SALT_PLACEHOLDER";

            // The reply must be a JSON array whose first object has "id" and "email". A non-array
            // reply, an empty array or a missing key throws JSONException and takes the failure
            // branch below.
            JSONObject jsonObject = new JSONArray(result).getJSONObject(0);
            int id = jsonObject.getInt("id");
            String email = jsonObject.getString("email");

            //Create a random six-digit integer to be new password
            SecureRandom r = new SecureRandom();
            // nextInt(900000) yields 0 to 899999, so the result lies in 100000 to 999999 and
            // always has six digits. For example, a draw of 42 gives 100042.
            int random = 100000 + r.nextInt(900000);

            //Create new password
            String newPassword = String.valueOf(random);
            // With six characters this check always passes here.
            if (newPassword.length() > 5) {

                byte[] iv = new byte[16];
                Encryption encryption = Encryption.getDefault(key, salt, iv);
                String enPassword = encryption.encryptOrNull(newPassword);

                //Send the new password by email once the server has changed it
                final SendMailTask task = new SendMailTask();
                final String mailTo = email, mailMessage = getEmailMessage(newPassword);
                // The mail is queued inside the success callback, so a password the server did not
                // accept is never sent. mailTo and mailMessage are final so the anonymous listener
                // can capture them.
                new ChangePassword_Task(new PasswordChange_Listener() {
                    @Override
                    public void onPasswordChangeSuccessful() {
                        task.execute("support@app-mail.example",
                                "YOUR_EMAIL_PASSWORD",
                                mailTo,
                                "Password Changed",
                                mailMessage);
                        listener.onPasswordChangeSuccessful();
                    }

                    @Override
                    public void onPasswordChangeFailed() {
                        listener.onPasswordChangeFailed();
                    }
                }).execute("ChangePassword", enPassword, String.valueOf(id));
                // The dialog closes right after the task starts, without waiting for it. Its
                // callbacks use only the outer listener field, not the dialog's views.
                removeFromView();
            }

        } catch (JSONException e) {
            // A reply that can't be parsed is reported as a failed change, and the dialog closes
            // without any request being sent.
            listener.onPasswordChangeFailed();
            removeFromView();
        }
    }

    /**
     * Appends the plain, unencrypted password to a fixed explanatory text that forms the mail
     * body.
     */
    public String getEmailMessage(String password) {
        String emailMessage = "Your password has been changed, please log into the app using the password below and change the password by going to your profile and finding the options menu on the top right of the screen \n\nYour new password is: " + password;
        return emailMessage;
    }

}
