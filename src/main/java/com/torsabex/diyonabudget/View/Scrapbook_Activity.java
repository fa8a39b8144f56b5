/*
 * Shows the profile's saved posts in a two-column staggered grid. onCreate sets up the toolbar
 * first. It then binds an empty list and adapter to the RecyclerView, and only after that starts
 * ScrapLoader_Task with that adapter. The task therefore depends on initListAdapters having run
 * first. Up and Back both end the activity.
 */
package com.torsabex.diyonabudget.View;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.torsabex.diyonabudget.Controller.Adapters_List.Scrapbook_Adapter;
import com.torsabex.diyonabudget.Controller.Server.ScrapLoader_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.torsabex.diyonabudget.R;

import java.util.ArrayList;

public class Scrapbook_Activity extends AppCompatActivity {

    /**
     * Created in initListAdapters and handed to the loader task; it is null until then.
     */
    Scrapbook_Adapter adapter;
    private ArrayList<Scrapbook_Item> scrapList;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrapbook);

        initToolbar();
        // Must run before populatePostList, which passes adapter to the task; in the reverse order
        // the task would receive null.
        initListAdapters();
        populatePostList();

    }
    private void initListAdapters(){
        RecyclerView scrap_recycler=(RecyclerView) findViewById(R.id.scrap_recycler);
        scrapList=new ArrayList<Scrapbook_Item>();
        adapter=new Scrapbook_Adapter(scrapList);

        // Two spans laid out vertically, so items of different heights pack into the columns
        // unevenly.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        scrap_recycler.setLayoutManager(layoutManager);
        // The list does not take part in nested scrolling with any scrolling parent.
        scrap_recycler.setNestedScrollingEnabled(false);
        scrap_recycler.hasFixedSize();
        adapter.hasStableIds();

        scrap_recycler.setAdapter(adapter);
    }
    private void initToolbar(){
        Toolbar toolbar=(Toolbar)findViewById(R.id.scrap_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }
    private void populatePostList(){
        String type="PROFILE_SAVED_POSTS";
        ScrapLoader_Task populator=new ScrapLoader_Task(adapter);
        // The task gets two execute arguments: the request type and the user id from Constants,
        // converted to a string.
        populator.execute(type, String.valueOf(Constants.PROFILE_OF_USER));
    }


    /**
     * Returns true for every item, so all menu items count as handled, but only Up has an action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
    @Override
    public void onBackPressed() {
        // Ends the activity directly instead of using the default back handling.
        finish();
    }
}
