package com.torsabex.diyonabudget.View;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torsabex.diyonabudget.Controller.Server.AppStatsLoader_Task;
import com.torsabex.diyonabudget.Controller.Server.ConnectionListener;
import com.torsabex.diyonabudget.DIY_Exception_Handler;
import com.torsabex.diyonabudget.Model.UserData;

/**
 * Launcher: loads the app stats, then opens the feed for a saved user or the
 * welcome/registration pages for a new one.
 */
public class AppLaunch_Activity extends AppCompatActivity implements ConnectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DIY_Exception_Handler.deploy(this, CrashReport_Activity.class);

        //banner, post verification and version message go into Constants before the feed reads them
        AppStatsLoader_Task statsLoader = new AppStatsLoader_Task(this);
        statsLoader.execute("APP_STATS", "default");
    }

    private void startApp() {
        UserData userData = new UserData(this);
        Intent i;
        if (userData.getSavedID() > 0) {
            i = new Intent(this, PostFeed_Activity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("search")) {
                i.putExtra("search", extras.getString("search"));
            }
        } else {
            //new user: welcome, registration and T&C pages
            i = new Intent(this, Register_Activity.class);
            i.putExtra("showReg", true);
        }
        startActivity(i);
        finish();
    }

    @Override
    public void onConnectionSucceded() {
        startApp();
    }

    @Override
    public void onFailedConnection() {
        startApp();
    }

    @Override
    public void onNotConnected() {
        startApp();
    }
}
