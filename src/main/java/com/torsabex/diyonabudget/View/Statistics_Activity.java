/*
 * Shows usage statistics from the server in two parts: a totals panel and a per-type breakdown of
 * counts for today, yesterday, this and last week, and this and last month. Two inner AsyncTasks
 * do the network work. usageFetcher fills the totals panel. statFetcher picks an endpoint from a
 * type string, decodes the first JSON object of the reply into a Statistics_Holder and passes it
 * to refreshUI. onCreate loads both parts for "USER", while tapping a stat tile reloads only the
 * breakdown. Both tasks are inner classes, so their onPostExecute writes this activity's views
 * directly on the UI thread.
 */
package com.torsabex.diyonabudget.View;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Server.AppURL;
import com.torsabex.diyonabudget.Controller.Server.HttpURLConnection;
import com.torsabex.diyonabudget.Model.Statistics_Holder;
import com.torsabex.diyonabudget.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics_Activity extends AppCompatActivity {


    /**
     * Breakdown views, filled by refreshUI from a Statistics_Holder.
     */
    TextView title;
    TextView today, yesterday, this_week,last_week, this_month,last_month;

    /**
     * Totals panel, written only by usageFetcher.
     */
    private TextView tot_users,tot_hour,tot_day,tot_actions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // Must run before fetchStats, because its tasks write to these fields when they finish.
        initUI(); //Initialise UI elements

        fetchStats("USER");
    }

    private void initUI(){

        title=(TextView)findViewById(R.id.stat_title);
        today=(TextView) findViewById(R.id.stat_today);
        yesterday=(TextView)findViewById(R.id.stat_yesterday);
        this_week=(TextView)findViewById(R.id.stat_thisweek);
        last_week=(TextView)findViewById(R.id.stat_lastweek);
        this_month=(TextView)findViewById(R.id.stat_thismonth);
        last_month=(TextView)findViewById(R.id.stat_lastmonth);

        tot_users=(TextView)findViewById(R.id.stat_tot_user);
        tot_actions=(TextView)findViewById(R.id.stat_tot_action);
        tot_hour=(TextView)findViewById(R.id.stat_tot_hour);
        tot_day=(TextView)findViewById(R.id.stst_tot_today);

        Toolbar toolbar=(Toolbar)findViewById(R.id.stat_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Every type starts a statFetcher, but only the exact string "USER" also starts usageFetcher.
     * So "USER" from onCreate refreshes both panels, while "USERS" from the Users tile refreshes
     * only the breakdown. Both strings still reach the user endpoint through statFetcher's
     * fallback branch. Each call builds a new task because an AsyncTask can run only once.
     */
    private void fetchStats(String type){
        if(type.equals("USER")) {
            usageFetcher uf=new usageFetcher();
            uf.execute();
        }

        statFetcher fetcher=new statFetcher(type);
        fetcher.execute();

    }

    /**
     * Adds labels around the raw strings: a TODAY of "12" shows as "12\nToday" and a THIS_WEEK of
     * "5" as "This week: 5", while YESTERDAY is shown with no label. The title becomes the type
     * string, so after tapping Posts it changes from "Posts" to "POST" once the data arrives.
     */
    private void refreshUI(Statistics_Holder stat){
        title.setText(stat.TYPE);
        today.setText(stat.TODAY+"\nToday");
        yesterday.setText(stat.YESTERDAY);
        this_week.setText("This week: "+stat.THIS_WEEK);
        last_week.setText("last week: " + stat.LAST_WEEK);
        this_month.setText("This month: " + stat.THIS_MONTH);
        last_month.setText("Last month: " + stat.LAST_MONTH);

    }

    /**
     * Each tile maps to a type string that statFetcher turns into an endpoint; an id with no case
     * does nothing.
     */
    public void onStatSelected(View v){
        switch(v.getId()){
            case R.id.stat_post:
                title.setText("Posts");
                fetchStats("POST");
                break;
            case R.id.stat_love:
                title.setText("Loves");
                fetchStats("LOVE");
                break;
            case R.id.stat_user:
                title.setText("Users");
                fetchStats("USERS");
                break;
            case R.id.stat_comment:
                title.setText("Comments");
                fetchStats("COMMENTS");
                break;
            case R.id.stat_like:
                title.setText("Likes");
                fetchStats("LIKE");
                break;
            case R.id.stat_scrap:
                title.setText("Scrapbook");
                fetchStats("SCRAP");
                break;

        }

    }


    /**
     * Fetches the totals panel from the first object of the reply's JSON array, which supplies the
     * user, day and hour totals. The action total is the sum of seven counters; for example, likes
     * 3, loves 2, watch 0, scrap 1, comments 4, commLike 0 and posts 5 show 15.
     */
    private class usageFetcher extends AsyncTask<Void, Integer, String>{

        @Override
        protected void onPostExecute(String s) {
            try {
                // A missing key or a reply that is not an array throws JSONException, which is
                // only logged. Views set before the failing key keep their new text.
                JSONObject obj=new JSONArray(s).getJSONObject(0);

                tot_users.setText(String.valueOf(obj.getInt("totUser")));
                tot_day.setText(String.valueOf(obj.getInt("totday")));
                tot_hour.setText(String.valueOf(obj.getInt("tothour")));


                int actLike=obj.getInt("likes");
                int actLove=obj.getInt("loves");
                int actWatch=obj.getInt("watch");
                int actScrap=obj.getInt("scrap");
                int actComment=obj.getInt("comments");
                int actCommLike=obj.getInt("commLike");
                int actPosts=obj.getInt("posts");

                tot_actions.setText(String.valueOf(actLike+actLove+actWatch+actScrap+actComment+actCommLike+actPosts));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {

            AppURL appURL=new AppURL();
            String URL=appURL.getUsage;

            // Fixed argument arrays, the same ones statFetcher sends.
            String[] temp={"default"};
            String[] params={"default", "asd"};

            HttpURLConnection myHTTP=new HttpURLConnection();
            String response=myHTTP.openPOSTConnection(URL, temp,params);

            return response;
        }
    }

    /**
     * Carries the type chosen in fetchStats onto the background thread, where it selects the URL
     * and is stored in the holder.
     */
    private class statFetcher extends AsyncTask<Void, Integer, Statistics_Holder>{

        String type;
        public statFetcher(String type){
            this.type=type;
        }

        @Override
        protected void onPostExecute(Statistics_Holder statistics_holder) {
            super.onPostExecute(statistics_holder);
            // Holder is null when the response could not be decoded
            if (statistics_holder != null) {
                refreshUI(statistics_holder);
            }
        }

        @Override
        protected Statistics_Holder doInBackground(Void... voids) {
            AppURL appURL=new AppURL();
            String URL;

            // Any type not listed here, including "USER" and "USERS", falls through to the user
            // statistics endpoint.
            if(type.equals("POST")){URL=appURL.postStats;}
            else if(type.equals("COMMENTS")){URL=appURL.commStats;}
            else if(type.equals("LIKE")){URL=appURL.likeStats;}
            else if(type.equals("LOVE")){URL=appURL.loveStats;}
            else if(type.equals("SCRAP")){URL=appURL.scrapStats;}
            else {URL=appURL.userStats;}

            String[] temp={"default"};
            String[] params={"default", "asd"};

            HttpURLConnection myHTTP = new HttpURLConnection();
            String response=myHTTP.openPOSTConnection(URL, temp,params);

            Statistics_Holder statistics_holder=decodeStatistics(type, response);

            return statistics_holder;
        }

        /**
         * Returns null on any JSONException, so a partly filled holder never reaches refreshUI.
         */
        private Statistics_Holder decodeStatistics(String type, String response){

            Statistics_Holder statistics_holder=null;
            JSONObject obj;

            try {
                obj=new JSONArray(response).getJSONObject(0);

                statistics_holder=new Statistics_Holder();
                statistics_holder.TYPE=type;
                // TOTAL is set through the class, so it is a static field shared by every holder,
                // and refreshUI does not display it.
                Statistics_Holder.TOTAL=obj.getString("total");
                statistics_holder.TODAY=obj.getString("today");
                statistics_holder.YESTERDAY=obj.getString("yesterday");
                statistics_holder.THIS_WEEK=obj.getString("thisWeek");
                statistics_holder.LAST_WEEK=obj.getString("lastWeek");
                statistics_holder.THIS_MONTH=obj.getString("month");
                statistics_holder.LAST_MONTH=obj.getString("lastMonth");

            } catch (JSONException e) {
                e.printStackTrace();
                statistics_holder=null;
            }

            return statistics_holder;
        }
    }

}
