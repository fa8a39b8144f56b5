/*
 * Lets the user search posts by free text or by tapping a category or post-type tile, and passes
 * the resulting query string to PostFeed_Activity. Each entry point writes textToSearch and then
 * calls searchDatabase, which sends the query as the "search" extra. Category taps also log a
 * Firebase "Search" event with a Category parameter. Question, poll and tip tiles log the same
 * event with a Type parameter. onCreate also records "search" in the shared
 * Constants.CURRENT_ACTIVITY.
 */
package com.torsabex.diyonabudget.View;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.Usage_Log;
import com.torsabex.diyonabudget.DIY_Exception_Handler;
import com.torsabex.diyonabudget.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Search_Activity extends AppCompatActivity {

    /**
     * Query shared between the click handlers and searchDatabase; it keeps its last value between
     * taps.
     */
    String textToSearch;
    private FirebaseAnalytics analytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Usage_Log.addLog("Loading Search_Activity");
        setContentView(R.layout.activity_search_);

        // Sets up the app's crash handling, with CrashReport_Activity passed as its activity
        // class.
        DIY_Exception_Handler.deploy(this, CrashReport_Activity.class);

        analytics= FirebaseAnalytics.getInstance(this);

        // Shared static field; this activity writes "search" into it each time it is created.
        Constants.CURRENT_ACTIVITY="search";

        Toolbar my_toolbar=(Toolbar)findViewById(R.id.s_view_toolbar);
        setSupportActionBar(my_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * Returns true for every item, so no menu item is passed on to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Reads the box exactly as typed, with no trimming, so an empty box sends an empty query.
     */
    public void onSearchButton(View v){
        EditText text=(EditText)findViewById(R.id.s_search_txt);
        textToSearch=text.getText().toString();

        searchDatabase();
    }

    /**
     * Each tile has a button id and a text id, and both ids of a pair share one case, so tapping
     * either gives the same query. A category query is the "searchCat" marker followed by
     * comma-separated keywords; for example, Storage gives "searchCat, Storage,  cupboard,  store,
     * container,  box". Question, poll and tip tiles instead send a single marker such as
     * "_POLL_".
     */
    public void categoryClicked(View v){

        switch(v.getId()){

            case R.id.s_livingroom_btn:
            case R.id.s_livingroom_txt:
                textToSearch="searchCat, Living room,  fireplace,  lounge,  sofa,  front room";
                postSearchStats("Living room");
                break;
            case R.id.s_bedroom_btn:
            case R.id.s_bedroom_txt:
                textToSearch="searchCat, Bedroom,  bed,  beds,  dressing table,  wardrobe,  sleep";
                postSearchStats("Bedroom");
                break;
            case R.id.s_kitchen_btn:
            case R.id.s_kitchen_txt:
                textToSearch="searchCat, Kitchen,  cupboard,  worktop,  dining,  cook,  cooker,  fridge,  freezer";
                postSearchStats("Kitchen");
                break;
            case R.id.s_bathroom_btn:
            case R.id.s_bathroom_txt:
                textToSearch="searchCat,  Bathroom,  bath,  sink,  shower,  toilet,  wash,  towel,  basin";
                postSearchStats("Bathroom");
                break;
            case R.id.s_garden_btn:
            case R.id.s_garden_txt:
                textToSearch="searchCat, Garden,  decking,  deck,  shed,  patio,  grass,  outside,  plant,  tree,  bbq";
                postSearchStats("Garden");
                break;
            case R.id.s_flooring_btn:
            case R.id.s_flooring_txt:
                textToSearch="searchCat,  Flooring,  carpet,  laminate,  floor,  cement,  concrete";
                postSearchStats("Flooring");
                break;
            case R.id.s_walls_btn:
            case R.id.s_walls_txt:
                textToSearch="searchCat,  Walls,  wallpaper,  paint,  fireplace,  pictures,  frog tape";
                postSearchStats("Walls");
                break;
            case R.id.s_storage_btn:
            case R.id.s_strorage_txt:
                textToSearch="searchCat, Storage,  cupboard,  store,  container,  box";
                postSearchStats("Storage");
                break;
            case R.id.s_lighting_btn:
            case R.id.s_lighting_txt:
                textToSearch="searchCat, Lighting,  lamp,  dimmer,  bulb,  shades,  LED,  spotlight,  light";
                postSearchStats("Lighting");
                break;
            case R.id.s_crafts_btn:
            case R.id.s_crafts_txt:
                textToSearch="searchCat, Arts and Crafts,  arts,  craft,  cushion,  pillow,  picture,  frame,  decorations,  mosaic";
                postSearchStats("Arts");
                break;
            case R.id.s_kids_btn:
            case R.id.s_kids_txt:
                textToSearch="searchCat, Kids,  son,  daughter,  grandson,  granddaughter,  nursery,  play";
                postSearchStats("Kids");
                break;
            case R.id.s_seasonal_btn:
            case R.id.s_seasonal_txt:
                textToSearch="searchCat,  Seasonal,  christmas,  xmas,  easter,  haloween,  fireworks,  valentines,  summer,  winter,  autumn,  spring";
                postSearchStats("Seasonal");
                break;
            case R.id.s_questions_btn:
            case R.id.s_question_txt:
                textToSearch="_QUESTION_";
                postSearchTypeStats("Questions");
                break;
            case R.id.s_polls_btn:
            case R.id.s_polls_txt:
                textToSearch="_POLL_";
                postSearchTypeStats("Poll");
                break;
            case R.id.s_tips_btn:
            case R.id.s_tips_txt:
                textToSearch="_TIP_";
                postSearchTypeStats("BeforeAfter");
                break;

        }

        // An id that matches no case leaves textToSearch unchanged, so the previous query is sent
        // again, or null if nothing has been searched yet.
        searchDatabase();

    }

    /**
     * Logs the category name under the "Category" key of a "Search" event. The post-type variant
     * below uses the same event name with a "Type" key, so both kinds of tap land in one event.
     */
    public void postSearchStats(String name){
        Bundle category=new Bundle();
        category.putString("Category", name);
        analytics.logEvent("Search", category);
    }
    public void postSearchTypeStats(String name){
        Bundle category=new Bundle();
        category.putString("Type", name);
        analytics.logEvent("Search", category);
    }

    /**
     * Starts a new PostFeed_Activity on every call and keeps this screen on the back stack, so
     * Back returns here.
     */
    private void searchDatabase(){
        Intent search_result=new Intent(this, PostFeed_Activity.class);
        search_result.putExtra("search", textToSearch);

        startActivity(search_result);

    }


}
