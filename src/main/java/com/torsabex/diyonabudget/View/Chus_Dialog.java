/*
 * Inflates the change-user layout, shows the user list saved under the "prevUsers_" preference,
 * and reacts to the button in one of three ways: it switches to a listed numeric id, refuses an
 * unlisted one, or registers a new admin account when the text is not a number. changeUser adds
 * the current user to that list before checking, so after any press the current id can be chosen.
 */
package com.torsabex.diyonabudget.View;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Server.Register_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.R;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Chus_Dialog extends RelativeLayout {

    EditText changeUserTxt;
    Button changeUserBtn;

    Context con;
    String user;

    Registration_Listener listener;
    TextView prevChanges;

    public Chus_Dialog(Context context) {
        super(context);
    }

    public Chus_Dialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chus_Dialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor stores the context and listener and inflates the layout; the other
     * three leave the view empty.
     */
    public Chus_Dialog(Context con, Registration_Listener listener){
        super(con);
        this.con = con;
        this.listener = listener;
        initUI();
    }

    public void initUI(){

        LayoutInflater vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.dialog_chus, this);

        changeUserTxt = (EditText) findViewById(R.id.uhcange_user_text);
        changeUserBtn = (Button) findViewById(R.id.cahnge_user_btn);
        prevChanges = (TextView) findViewById(R.id.users_prev);

        String prevString = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("prevUsers_", "Previous users\n");
        prevChanges.setText(prevString);

        changeUserBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUser();
            }
        });
    }

    public void changeUser(){

        String prevString = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("prevUsers_", "Previous users\n");

        // Entries have the form name(id). With USER_ID 42 and ADMIN_USERNAME sam, an empty list
        // becomes "Previous users\nsam(42)" and is saved with a trailing newline so the next entry
        // starts a new line.
        if(!prevString.contains("("+ Constants.USER_ID+")")) {
            prevString = prevString + Constants.ADMIN_USERNAME + "(" + Constants.USER_ID + ")";
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("prevUsers_", prevString+"\n").apply();
        }
        user = changeUserTxt.getText().toString();

        try{
            int userId = Integer.parseInt(user);
            // Typing "42" finds "(42)" and switches user, while "7" with no "(7)" entry gets the
            // denial dialog. parseInt drops leading zeros, so "042" also matches "(42)".
            if( prevString.contains("("+userId+")")) {
                UserData userData = new UserData(getContext());
                userData.changeUser(userId);
            } else {
                showAccessDenied();
            }

        } catch (Exception e){
            // not a numeric id: register a new admin account with this name
            if(user.length()>=4) {
                // Any exception from the try lands here, not only a failed parse. Names shorter
                // than four characters are ignored without feedback; longer ones are stored in
                // Constants and sent to the task along with a random 130-bit number written in
                // base 32.
                Constants.ADMIN_NEW_USERNAME = user;
                new Register_Task(listener).execute("REGISTER_ADMIN", user, "newuser@app.example",new BigInteger(130, new SecureRandom()).toString(32), String.valueOf(Constants.ADMIN_USERCODE), "xNoNoti", "ADMIN ", "");
            }
        }
    }

    private void showAccessDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Access Denied")
                .setMessage("You do not have access to this account")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
