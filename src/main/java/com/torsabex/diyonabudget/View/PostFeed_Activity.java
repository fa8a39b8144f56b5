/*
 * Shows a scrolling feed of post cards. The feed is either the main feed or a search, category,
 * pending or post-type feed, chosen by the "search" extra of the starting intent. onCreate reads
 * that extra, builds the toolbar, notification list, list view and sort panel, then logs the user
 * in. onLoginSuccessful then calls populatePostList, which picks a request type and runs a
 * PostCard_ServerTask that fills the shared adapter. Reaching the bottom loads more posts and
 * pull-to-refresh loads newer ones; the task reports back through the listener methods, which hide
 * the spinner and clear the loading flag. Rewarded video ads gate the love action: showVideoAd
 * stores the post and button, and onRewarded uses them.
 */
package com.torsabex.diyonabudget.View;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Adapters_List.PostCard_List_Adapter3;
import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Controller.Server.LoggedInListener;
import com.torsabex.diyonabudget.Controller.Server.PostCard_ServerTask;
import com.torsabex.diyonabudget.Controller.Server.PostOptions_ServerTask;
import com.torsabex.diyonabudget.Controller.Server.onNewNoots;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.FontSetter;
import com.torsabex.diyonabudget.Controller.Utils.Usage_Log;
import com.torsabex.diyonabudget.DIY_Exception_Handler;
import com.torsabex.diyonabudget.Model.Ads;
import com.torsabex.diyonabudget.Model.ContactUs;
import com.torsabex.diyonabudget.Model.FlingRecyclerView;
import com.torsabex.diyonabudget.Model.FontManager;
import com.torsabex.diyonabudget.Model.NootList_Layout;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.PostListRefreshView;
import com.torsabex.diyonabudget.Model.PostListScrollView;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.Model.VersionMessage;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.tutorialFragments.DIY_Tutorial;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class PostFeed_Activity extends AppCompatActivity
        implements LoggedInListener, onNewNoots,
        PostFeed_List_Listener,RewardedVideoAdListener {

    /**
     * Owns the banner and rewarded video ads; its video ad is paused, resumed and destroyed along
     * with the activity lifecycle.
     */
    Ads ads;
    private ProgressBar progress;

    Toolbar myToolBar;

    /**
     * Stays true until populatePostList creates and attaches the adapter; every later load reuses
     * that adapter instead of building a new one.
     */
    public boolean isFirstLoad = true;

    String postFeedType = "1";

    String searchQuery = "";
    LinearLayout sort_layout;
    /**
     * Decides whether requests send the search query or postFeedType. getPopulateListType turns it
     * off for the question, tip and poll prefixes, so those feeds then load like the main feed.
     */
    boolean displaySearchResults = false;

    ArrayList<Post> postList;

    private TextView retryLoad_txt;
    /**
     * Set when a load starts at the bottom of the list and cleared in onFinishedLoading, so
     * repeated scroll events at the bottom send only one request.
     */
    private boolean loading = false;

    private Button loveButton;
    /**
     * Post and button saved by showVideoAd so that onRewarded knows which post to love once the ad
     * pays out; both are null until an ad has been requested.
     */
    private Post lovePost;

    private boolean comeFromNotification = false;

    /**
     * One-shot switch: getPopulateListType reads it, resets it and swaps the request type for its
     * refresh variant.
     */
    private boolean refreshFlag = false;

    private PostListScrollView nestedScrollview;
    private NootList_Layout nootLayout ;

    TextView searched;

    PostCard_List_Adapter3 fullview_adapter;
    private FlingRecyclerView recyclerView;
    private LinearLayoutManager recyclerView_layoutManager;

    private PostListRefreshView swipeRefresh;

    private FirebaseAnalytics analytics;

    /**
     * Holds 1 to 4 as set by onSortButtonPress, and is sent as the last request argument of every
     * list load.
     */
    public int selectedSort = 1; //byDate

    UserData userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every view lookup returns null.
        setContentView(R.layout.activity_post_feed);

        DIY_Exception_Handler.deploy(this, CrashReport_Activity.class);
        Constants.CURRENT_ACTIVITY = "feed";
        Constants.CURRENT_POST = 0; // a new feed has no opened card to update in onResume

        Usage_Log.addLog("Loading PostFeed_Activity");

        AdView adBanner = (AdView) findViewById(R.id.adView);
        ads = new Ads();
        ads.initVideoAds(this,this);
        ads.initBannerAd(adBanner);

        analytics = FirebaseAnalytics.getInstance(this);

        // Must run before initToolBar and initNoots, because both read the flags this sets
        // (displaySearchResults and comeFromNotification).
        determineFeedType();
        generateKeyHash();
        initToolBar();

        initNoots();
        initListView();
        initSortView();
        initProgressBar();

        // Login comes last because onLoginSuccessful populates the list and uses the refresh view,
        // list view and noot layout built above.
        userData = new UserData(getApplicationContext());
        logUserIn();

    }

    private void logUserIn(){
        userData.logUserIn(this,true);
    }
    
    private void showTutorial(){

        // The overflow menu view is looked up by position (child 3 inside toolbar child 1); if the
        // toolbar is laid out differently it stays null and is passed to the tutorial as null.
        View menu3dots = null;
        if(myToolBar != null) {
            View menuLayout = myToolBar.getChildAt(1);
            if (menuLayout instanceof ViewGroup) {
                menu3dots = ((ViewGroup) menuLayout).getChildAt(3);
            }
        }

        // Needs at least one post card laid out, because the tutorial targets views inside the
        // first child of the list; while the list is loading or empty there is none to show.
        if (recyclerView.getChildAt(0) == null) {
            return;
        }
        View[] views = {menu3dots,
                recyclerView.getChildAt(0).findViewById(R.id.post_card),
                recyclerView.getChildAt(0).findViewById(R.id.post_like_button),
                recyclerView.getChildAt(0).findViewById(R.id.post_comments_button)};


        DIY_Tutorial tut = new DIY_Tutorial();
        tut.showPostFeedTutorial(this,myToolBar,views);
    }

    private void determineFeedType(){
        try {
            // When the intent has no extras, getExtras() returns null, and the exception is caught
            // below, leaving the plain feed.
            searchQuery =  this.getIntent().getExtras().getString("search","");

            if(searchQuery.equals("-1")){//We want to display myNoots
                comeFromNotification = true;
                displaySearchResults = false;
            }else if(searchQuery.equals("")){
                comeFromNotification = false;
                displaySearchResults = false;
            }else{//we want to display search results
                // Any other non-empty value is treated as a search. The header text set here is
                // overwritten later by getPopulateListType once the kind of search is known.
                searched = (TextView) findViewById(R.id.pf_searched_txt);
                FontSetter.setFont(this,searched,FontSetter.FONT_MAINLIGHT);
                searched.setText("Search: " + searchQuery);
                searched.setVisibility(View.VISIBLE);
                displaySearchResults = true;
            }
        }catch (Exception e) {
            displaySearchResults = false;
        }
    }

    private void generateKeyHash(){
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo("com.torsabex.diyonabudget", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    //callback from nootlayout
    @Override
    public void getNootInformation(int newNoots) {

        nootLayout.refreshNootInfo(myToolBar);

        if(nootLayout.list_adapter.nootifyList.size()>0 && newNoots>0) {
            nootLayout.showNoots();
        } else {
            nootLayout.hideNoots();
        }

    }

    private String getPopulateListType(){
        // The refresh spinner is posted to the UI thread, so this method may be called from a
        // thread other than the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.showRefresh();
            }
        });

        String type;

        if(displaySearchResults) {
            if (searchQuery.startsWith("_QUESTION_")) {
                type = "GET_POSTS_QUESTIONS";
                // These prefix branches switch displaySearchResults off. For example, a query of
                // "_TIP_" gives type GET_POSTS_TIPS and postFeedType "3", and populatePostList
                // then sends (type, user id, "3", sort) instead of the query.
                postFeedType = "2"; //Questions

                searched.setText(" Questions ");
                displaySearchResults = false;
            } else if (searchQuery.startsWith("_TIP_")) {
                type = "GET_POSTS_TIPS";
                postFeedType = "3"; //Tips

                searched.setText(" Before and After ");
                displaySearchResults = false;
            } else if (searchQuery.startsWith("_POLL_")) {
                type = "GET_POSTS_POLLS";
                postFeedType = "4"; //Polls

                searched.setText(" Poll ");
                displaySearchResults = false;
            } else if (searchQuery.startsWith("searchCat")) {
                type = "search";
                postFeedType = "0"; //Search

                // For "searchCat, Wood, more" the prefix is removed to give "Wood, more", and the
                // text up to the first comma gives "Wood". The query must contain a comma after
                // the category, or substring(0, -1) throws.
                String categorySerch = searchQuery.replace("searchCat, ", "");
                categorySerch = categorySerch.substring(0, categorySerch.indexOf(","));

                searched.setText("Category: " + categorySerch);
            } else if (searchQuery.startsWith("PENDING POSTS")){
                type = "PENDING";
                postFeedType = "0"; //PendingPosts

                searched.setText("Category: " + searchQuery);
            } else {//Search term
                type = "search";
                postFeedType = "0"; //Search

                searched.setText(searchQuery);
            }
        }else {
            type = "GET_POST_ALL";
        }

        // A refresh keeps the kind of feed but asks for the refresh variant. After a type-prefix
        // feed has turned displaySearchResults off, this becomes GET_POST_REFRESH, not
        // SEARCH_REFRESH.
        if(refreshFlag) {
            refreshFlag = false;
            if (displaySearchResults) {
                type = "SEARCH_REFRESH";
            } else {
                type = "GET_POST_REFRESH";
            }
        }

        return type;
    }

    public void populatePostList(){
        // The type is worked out before the adapter check because it can clear
        // displaySearchResults, and the branch below depends on that flag.
        String type = getPopulateListType();

        Usage_Log.addLog("Loading PostFeed_Activity - populating list");

        if(isFirstLoad) {
            // Resets the shared end-of-list flag so that the scroll listener can request more
            // pages for this new feed.
            Constants.reachedEndOfList = false;
            FontManager manager = new FontManager(getAssets());
            fullview_adapter = new PostCard_List_Adapter3(postList, recyclerView, this, manager);
            fullview_adapter.hasStableIds();
            recyclerView.setAdapter(fullview_adapter);


            isFirstLoad = false;
        }

        PostCard_ServerTask populator = new PostCard_ServerTask(this, fullview_adapter);

        if(displaySearchResults) {

            // Both branches send the same arguments; only an admin viewing pending posts also
            // turns on the approval controls in the adapter.
            if(Constants.ADMIN && searchQuery.equals("PENDING POSTS")){
                fullview_adapter.showPostApprovalLayout = true;
                // Search requests send the query and an offset of "0"; the feed request below
                // sends postFeedType instead and no offset.
                populator.execute(type, String.valueOf(Constants.USER_ID), searchQuery, "0", String.valueOf(selectedSort));
            }else {
                populator.execute(type, String.valueOf(Constants.USER_ID), searchQuery, "0", String.valueOf(selectedSort));
            }
        }else {
            populator.execute(type, String.valueOf(Constants.USER_ID), postFeedType,  String.valueOf(selectedSort));
        }
    }

    private void getMoreContent(){
        Usage_Log.addLog("Loading PostFeed_Activity - more content");

        swipeRefresh.showRefresh();

        PostCard_ServerTask populator = new PostCard_ServerTask(this, fullview_adapter);

        // Logged before loading, so the event is recorded whether posts come from the device cache
        // or the server.
        onListAction("loadMore", 1);

        // The adapter first tries posts it already holds. Only when it has none does the server
        // get asked, using the cache size as the offset, so a cache of 20 posts requests from
        // offset "20".
        if(!fullview_adapter.loadMore()) {//if no more posts were found on the device pull now

            if (displaySearchResults) {
                populator.execute("SEARCH_MORE", String.valueOf(Constants.USER_ID), searchQuery, String.valueOf(fullview_adapter.POST_CACHE.getCacheSize()), String.valueOf(selectedSort));
            } else {
                populator.execute("GET_POST_MORE", String.valueOf(Constants.USER_ID), postFeedType, String.valueOf(fullview_adapter.POST_CACHE.getCacheSize()), String.valueOf(selectedSort));
            }
        }
    }

    public void onSortButtonPress(View v){
        // Scrolls up first so that the reloaded list starts at its top.
        nestedScrollview.scrollToTop();

        switch (v.getId()){
            case R.id.sort_newest_btn:
                // Reloads only when the choice changes; pressing the active sort just closes the
                // panel.
                if(selectedSort!=1) {
                    selectedSort = 1;
                    populatePostList();
                }
                break;
            case R.id.sort_best_btn:
                if(selectedSort!=2) {
                    selectedSort = 2;
                    populatePostList();
                }
                break;
            case R.id.sort_trending_btn:
                if(selectedSort!=3) {
                    selectedSort = 3;
                    populatePostList();
                }
                break;
            case R.id.sort_comments_btn:
                if(selectedSort!=4) {
                    selectedSort = 4;
                    populatePostList();
                }
                break;
            default:

                break;
        }

        // The sort panel closes for every button, including an unchanged choice or an unknown id.
        sort_layout.setVisibility(View.GONE);
    }

    // sort layout
    private void initSortView(){
        sort_layout =  (LinearLayout)findViewById(R.id.sort_layout);
        sort_layout.setVisibility(View.GONE);
    }

    // noots
    private void initNoots(){
        nootLayout =  (NootList_Layout)findViewById(R.id.noot_layout);
        nootLayout.initNoots(this, comeFromNotification);
    }

    // toolbar
    private void initToolBar(){
        // Find our Toolbar
        myToolBar = (Toolbar) findViewById(R.id.diy_toolbar);
        setSupportActionBar(myToolBar);
        // Search feeds get an up arrow and no logo; the main feed gets a logo that opens and
        // closes the notification list.
        if(displaySearchResults){

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(null);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }else{
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setLogo(R.mipmap._logo_nomessage);
            // The logo is taken as toolbar child 0 right after setLogo; the listener is attached
            // to whatever view sits at that index.
            View logoView = myToolBar.getChildAt(0);
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(nootLayout.shown) {
                        nootLayout.hideNoots();
                    }else{
                        nootLayout.showNoots();
                        nootLayout.getNoots();
                    }
                }
            });
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    // listview
    private void initListView(){

        retryLoad_txt = (TextView)findViewById(R.id.failed_retry_txt);
        retryLoad_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying rebuilds the whole activity, which repeats login and the first load.
                recreate();
            }
        });
        retryLoad_txt.setVisibility(View.GONE);

        swipeRefresh = (PostListRefreshView) findViewById(R.id.pf_swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh first shows newer posts the adapter already holds; only when it
                // has none does refreshContent ask the server.
                onListAction("loadPrev",1);

                if(!fullview_adapter.loadPrev()) {//if no prev posts were found on the device pull now
                    refreshContent();
                }

            }
        });
        swipeRefresh.showRefresh();

        nestedScrollview = (PostListScrollView) findViewById(R.id.pf_scroll_view);
        recyclerView =  (FlingRecyclerView)findViewById(R.id.post_feed_list);

        initScrollView();

        postList = new ArrayList<>();
        recyclerView_layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerView_layoutManager);

        // The list sits inside the nested scroll view, so that view, not the list, handles
        // scrolling and reports the bottom edge.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(fullview_adapter);

        recyclerView_layoutManager.setAutoMeasureEnabled(true);

        nestedScrollview.registerRecyclerView(recyclerView_layoutManager);

    }

    private void initScrollView(){
        nestedScrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // True only when the scroll offset equals the content height minus the viewport
                // height. For example, content 3000 px tall in a 1800 px view is at the bottom at
                // scrollY 1200.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())){
                    // Needs both no load in progress and no end-of-list signal, so each bottom
                    // visit triggers at most one request until onFinishedLoading clears loading.
                    if(!loading && !Constants.reachedEndOfList) {
                        loading = true;
                        getMoreContent();
                    }
                }
            }
        });
    }

    private void initProgressBar(){
        progress = (ProgressBar) findViewById(R.id.pf_progressbar);
        progress.setVisibility(View.GONE);
    }

    // --- menu ---
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.postfeed_main_menu, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_help:
                showTutorial();
                break;
            case R.id.profile: //When profile is pressed
                showLoading();
                // The same assignment happens again inside showProfile.
                Constants.PROFILE_OF_USER = Constants.USER_ID;
                showProfile();
                break;
            case R.id.new_post: //When new post is pressed
                Constants.setNewActivity("submit");
                Intent newPostActivity = new Intent(PostFeed_Activity.this,
                        Submit_Activity.class);
                startActivity(newPostActivity);
                break;
            case R.id.search:

                Constants.setNewActivity("search");
                // From a search feed, search closes this screen to go back instead of opening
                // another search screen on top.
                if(displaySearchResults){
                    onBackPressed();
                    finish();
                }else {
                    showLoading();
                    Intent searchActivity = new Intent(PostFeed_Activity.this,
                            Search_Activity.class);
                    startActivity(searchActivity);
                }
                break;
            case R.id.action_sort:
                sort_layout.setVisibility(View.VISIBLE);
                break;
            case R.id.action_refresh:
                swipeRefresh.showRefresh();
                // Sets the one-shot flag before populatePostList so that getPopulateListType picks
                // the refresh request type.
                refreshFlag = true;
                populatePostList();
                break;
            case R.id.action_shop:
                String url = "https://www.store.example/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.action_share:
                try {
                    Intent i2 = new Intent(Intent.ACTION_SEND);
                    i2.setType("text/plain");
                    i2.putExtra(Intent.EXTRA_SUBJECT, "DIY on a Budget");
                    String sAux = "\nDownload now on Android\n\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=com.torsabex.diyonabudget \n\n";
                    i2.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i2, "choose one"));
                } catch(Exception e) {
                }
                break;

            case R.id.action_contact:
                Intent contactActivity = new Intent(PostFeed_Activity.this,
                        Contact_Activity.class);
                startActivity(contactActivity);
                break;
        }
        return true;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Loads the next ad first, then loves the post saved by showVideoAd. onRewarded must
        // therefore follow a showVideoAd call, or lovePost is null.
        ads.loadVideoAd(); //load add for next request

        PostOptions_ServerTask loveTask = new PostOptions_ServerTask(lovePost, loveButton,PostOptions_ServerTask.LOVE_BUTTON,true);
        loveTask.execute("POST_ACTION_LOVE", String.valueOf(Constants.USER_ID), String.valueOf(lovePost._id));
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        ads.loadVideoAd(); //load add for next request
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    protected void onDestroy() {
        // The video ad must be told about destroy and pause before the activity handles them.
        ads.adVideo.destroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ads.adVideo.pause(this);
        super.onPause();
    }

    // ---- onResume ----
    protected void onResume(){
        Usage_Log.addLog("Loading PostFeed_Activity - Resume");
        // A negative user id means the session was lost. If refreshUser cannot restore it, the
        // login failure dialog offers a retry or exit.
        if(Constants.USER_ID < 0){//We were logged out
            if(!userData.refreshUser()){//user has never been logged in on this Device
               onLoginFailed();
            }
        }

        ads.adVideo.resume(this);
        updateVisiblePost();
        // Reloads the last-seen notification date from preferences, using "" when none is stored.
        Constants.LAST_NOOT_DATE = PreferenceManager.getDefaultSharedPreferences(this).getString("lastNootSeen","");
        getNootInformation(0);
        // Hides any spinner and the retry text and clears the loading flag, in case a load is
        // still marked as running from before the pause.
        onFinishedLoading(); //hide refresh
        super.onResume();
    }

    private void updateVisiblePost(){
        // Positive only after a card was opened elsewhere; onCreate resets it to 0, so a fresh
        // feed sends no single-post update.
        if(Constants.CURRENT_POST>0) {
            PostCard_ServerTask singleUpdater = new PostCard_ServerTask(this, fullview_adapter);
            singleUpdater.execute("GET_POST_SINGLE", String.valueOf(Constants.USER_ID),String.valueOf(Constants.CURRENT_POST));
        }
    }

    // --- BACK Button Confirm exit when at root activity

    public void onBackPressed() {

        // An open notification list takes the back press first; only a second press leaves.
        if(nootLayout.shown) {
            nootLayout.hideNoots();
        }else {
            if (isTaskRoot()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Closing!")
                        .setMessage("Are you sure you want to exit?")
                        .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                PostFeed_Activity.super.onBackPressed();
                            }
                        })
                        .setNeutralButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    // -------------------- PROFILE --------------------
    private void showProfile(){
        Intent profileIntent = new Intent(PostFeed_Activity.this,
                Profile_Activity.class);
        Constants.PROFILE_OF_USER = Constants.USER_ID;
        Constants.setNewActivity("profile");
        startActivity(profileIntent);
    }

    // -------------------- REFRESH --------------------

    private void refreshContent(){
        Usage_Log.addLog("Loading PostFeed_Activity - refresh content");
        // Sets the flag before populatePostList so that the request becomes GET_POST_REFRESH or
        // SEARCH_REFRESH.
        refreshFlag = true;
        onListAction("refresh",1);
        populatePostList();
    }

    @Override
    public void onFinishedLoading(){
        swipeRefresh.hideRefresh();
        if(progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.GONE);
        }
        retryLoad_txt.setVisibility(View.GONE);
        loading = false;
    }

    @Override
    public void onPostAction(String name, int value) {
        Bundle params = new Bundle();
        params.putString("PostFeedAction", name);
        analytics.logEvent("Posts",params);
    }

    public void onListAction(String name, int value) {
        Bundle params = new Bundle();
        params.putString("ListAction", name);
        analytics.logEvent("List",params);
    }

    @Override
    public void showLoading(){
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void showVideoAd(Post post, Button loveButton) {
        lovePost = post;
        this.loveButton = loveButton;
        ads.showVideoAd(this,post,loveButton);
    }

    @Override
    public void onLoadFailed(){
        // The loading flag is left set here, so further bottom scrolls do nothing until the retry
        // text recreates the activity.
        runOnUiThread(new Runnable() { // reported from the loading task's background thread
            @Override
            public void run() {
                swipeRefresh.hideRefresh();
                if(progress.getVisibility() == View.VISIBLE) {
                    progress.setVisibility(View.GONE);
                }
                retryLoad_txt.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void snapToLastPostUP(int snapTo) {
        nestedScrollview.scrollUpper(snapTo);
    }

    @Override
    public void snapToLastPostDOWN(int snapTo) {
        nestedScrollview.scrollLower(snapTo);
    }

    @Override
    public void onLoginSuccessful() {

        // When opened from a notification, the noot list is shown and loaded; otherwise the layout
        // is hidden but still takes up space.
        if(comeFromNotification){
            nootLayout.shown = true;
            nootLayout.getNoots();
        }else {
            nootLayout.setVisibility(View.INVISIBLE);
        }

        populatePostList();

        // The update check runs only for the main feed, not for search feeds.
        if(!displaySearchResults) {
            VersionMessage versionMessage = new VersionMessage(this);
            versionMessage.checkForUpdate(userData);
        }

        ContactUs contactUs = new ContactUs(this);
        contactUs.checkForResponse();

        // Checks the stored token against "xnull" before asking Firebase for a token.
        if(userData.token.equals("xnull")){ // user has not seen a new firebase token.
            requestNewFirebaseToken();
        }

    }


    private void requestNewFirebaseToken(){
       FirebaseInstanceId.getInstance().getToken();
    }

    private void registerToken(String token){
        BackgroundWorker worker = new BackgroundWorker();
        if(token == null || token.equals("xnull")){
            token = FirebaseInstanceId.getInstance().getToken();
        }
        worker.execute("registerToken", String.valueOf(Constants.USER_ID), token);
    }

    @Override
    public void onLoginFailed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("We had trouble Logging you in")
                .setMessage("Please try again, " +
                        "If the problem persists please check your internet connection, " +
                        "close and re-open the app")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry calls the same login path as onCreate, so success again leads to
                        // onLoginSuccessful and the first list load.
                        logUserIn();
                        dialog.cancel();
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Logging in...", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PostFeed_Activity.this.finish();
                        dialog.cancel();
                        dialog.dismiss();

                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onUserRefreshed() {
        // After a session is restored in onResume, notifications are fetched again and the loading
        // bar is hidden.
        nootLayout.getNoots();
        progress.setVisibility(View.GONE);
    }

}
