/*
 * A contact screen where the user types a message and submits it. Submitting sends the message to
 * the server with the current user id and then closes the screen; the toolbar's up button and the
 * back button also end the activity.
 */
package com.torsabex.diyonabudget.View;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.Contact_Us_ServerTask;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.FontSetter;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.SendMailTask;

public class Contact_Activity extends AppCompatActivity{

    private EditText message;

    UserData userdata;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        initToolbar();
        message = (EditText) findViewById(R.id.con_message);
        TextView title = (TextView) findViewById(R.id.con_title);
        TextView instruction = (TextView) findViewById(R.id.con_ins);

        FontSetter.setFont(this, message, FontSetter.FONT_REGULAR);
        FontSetter.setFont(this, title, FontSetter.FONT_MAINDARK);
        FontSetter.setFont(this, instruction, FontSetter.FONT_REGULAR);

        registerSubmitListener();
    }

    private void initToolbar(){
        //set up toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.con_toolbar);
        // The toolbar must be set as the support action bar first, or getSupportActionBar has no
        // bar for the next two calls.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void registerSubmitListener() {
        Button submit = (Button) findViewById(R.id.con_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMessage();
            }
        });
    }


    public void submitMessage(){

        // An empty message does nothing and gives no feedback, while any non-empty text, even
        // whitespace only, is sent.
        if(message.getText().length()>0) {

            Contact_Us_ServerTask messageSubmitter = new Contact_Us_ServerTask();
            // The task gets the action name, the user id as text and the message, in that order.
            // It runs asynchronously, so the toast and the closing of the screen happen before the
            // server replies.
            messageSubmitter.execute("SEND_ADMIN_MESSAGE", String.valueOf(Constants.USER_ID), message.getText().toString());
            Toast.makeText(this, "Thank you for your message, A pop up will appear when/if we respond", Toast.LENGTH_SHORT).show();
            onBackPressed();

        }

    }

    private void sendMail(){
        String fromEmail = "contact@app.example";
        String fromPassword = "MAIL_PASSWORD_PLACEHOLDER";
        String toEmailList = "support@app.example";
        String emailSubject="" , emailBody = "";

        emailSubject = "In app Contact from "+ UserData.username+"("+Constants.USER_ID+")";
        emailBody = "Message from "+ UserData.username+" ("+ Constants.USER_ID+")\nEmail address - "+userdata.emailAdd
                +"\nMember since - "+userdata.dateJoined+"\nMessage - \n"+message.getText().toString();
        SendMailTask mailTask = new SendMailTask();
        mailTask.execute(fromEmail,
                fromPassword, toEmailList, emailSubject, emailBody);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returning true marks every menu selection as handled here, including items other than
        // home.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Up and back both route here, so both close the screen the same way.
        finish();
        super.onBackPressed();
    }
}
