/*
 * Shown with a crash's details in intent extras. When the user closes it, the details are sent to
 * the server and the app is relaunched in a fresh process.
 */
package com.torsabex.diyonabudget.View;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Server.CrashLog_ServerTask;
import com.torsabex.diyonabudget.Controller.Utils.Usage_Log;
import com.torsabex.diyonabudget.R;

public class CrashReport_Activity extends AppCompatActivity {

    private TextView _report;
    private Button _btnclose;

    String id, log, cl, l;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_report);

        Intent intent = getIntent();

        _btnclose = (Button) findViewById(R.id.btnclose);
        // The stored user id is sent as text, or -5 when none is saved.
        id = String.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getInt("id", -5));

        // The usage log is appended after a blank line. A missing extra becomes the text "null"
        // through string concatenation.
        log = intent.getStringExtra("log")+"\n\n"+ Usage_Log.getUsageLog();
        cl = intent.getStringExtra("cl");
        l = intent.getStringExtra("l")+" - 2.1";

        //send the report, wait for it, then restart
        _btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CrashLog_ServerTask report = new CrashLog_ServerTask();
                report.execute( "SUBMIT_CRASH", id, log, cl, l);
                try{
                    // get blocks the UI thread until the report task finishes, so the process is
                    // not ended before the report is sent. The task's result and any failure are
                    // ignored.
                    int result = report.get();
                } catch (Exception e){

                }
                restartApp();
            }
        });
    }

    private void restartApp() {
        if(this != null) {
            try {
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code. The alarm fires 100 ms later and starts the launcher
                        // activity after System.exit has ended this process. When there is no
                        // launch intent, nothing is scheduled and the activity stays open.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
