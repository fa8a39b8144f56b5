/*
 * A dialog asks for a new password twice and checks it locally. When it is valid, the dialog
 * encrypts the password and starts ChangePassword_Task for Constants.USER_ID, passing on the
 * listener given to registerListener. The task's success or failure reaches that listener after
 * the dialog has already closed. An invalid entry keeps the dialog open and shows the reason in
 * the warning text.
 */
package com.torsabex.diyonabudget.View;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Server.ChangePassword_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.R;

import se.simbio.encryption.Encryption;

public class PasswordChange_Window extends DialogFragment {

    EditText newPass, confirm_newPass;
    TextView warning_txt;
    Button submit, cancel;
    PasswordChange_Listener listener;

    String key = "ENCRYPTION_KEY_PLACEHOLDER";
    String salt = "ENCRYPTION_SALT_PLACEHOLDER";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.changepassword_window, null);

        //Initialise Views
        newPass = (EditText) v.findViewById(R.id.cpass_newpass_txt);
        confirm_newPass = (EditText) v.findViewById(R.id.cpass_c_newpass_txt);
        warning_txt = (TextView) v.findViewById(R.id.cpass_warning_txt);
        submit = (Button) v.findViewById(R.id.cpass_submit_btn);
        cancel = (Button) v.findViewById(R.id.cpass_cancel_btn);

        //Create onClick events
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validatePasswords signals success with the literal string "true". Any other
                // return value is the message to display.
                String validCheck = validatePasswords();
                if (validCheck.equals("true")) {

                    byte[] iv = new byte[16];
                    Encryption encryption = Encryption.getDefault(key, salt, iv);
                    String enPassword = encryption.encryptOrNull(newPass.getText().toString().toString());

                    // The task gets the action name, the encrypted password and the user id as a
                    // string, and reports through the registered listener.
                    new ChangePassword_Task(listener).execute("ChangePassword",enPassword, String.valueOf(Constants.USER_ID));
                    // The dialog closes right away without waiting for the server, so the outcome
                    // is visible only through the listener.
                    removeFromView();
                } else {
                    warning_txt.setText(validCheck);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFromView();
            }
        });

        builder.setView(v);
        return builder.create();
    }

    public void registerListener( PasswordChange_Listener listener) {
        this.listener = listener;
    }

    /**
     * The length test runs first. So "abc" with "xyz" reports "Password too small", while "abcd"
     * with "abce" reports "Passwords do not match".
     */
    private String validatePasswords() {
        if (newPass.getText().length() < 4)
            return "Password too small";
        else if (!confirm_newPass.getText().toString().equals(newPass.getText().toString()))
            return "Passwords do not match";
        return "true";
    }

    private void removeFromView() {
        dismiss();
    }
}
