package com.torsabex.diyonabudget.View.profileFragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Adapters_List.Post_List_Adapter;
import com.torsabex.diyonabudget.Controller.Server.ProfileLoader_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.FlingRecyclerView;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.Profile_List_Listener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 *Class Name: ProfileHeartPosts_Fragment
 *Purpose: Used to display posts hearted by a particular user in a list view.
 *          When user scrolls to bottom of list view, more posts are loaded until all
 *          of a user's hearted posts are on screen.
 *
 **/


public class ProfileHeartPosts_Fragment extends Fragment implements Profile_List_Listener{

    private FlingRecyclerView postList_View;
    private NestedScrollView nestedScrollview;
    private Post_List_Adapter post_adapter;
    private boolean loading = false;
    public ArrayList<Post> postList;
    private SwipeRefreshLayout swipeRefresh;
    private TextView listInfoTxt;
    private LinearLayoutManager layoutManager;
    private boolean _hasLoadedOnce= false;
    public CardView loadingCard;



    public ProfileHeartPosts_Fragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_post, container, false);
        postList_View = v.findViewById(R.id.postListView);
        nestedScrollview = v.findViewById(R.id.p_scroll_view);
        swipeRefresh = v.findViewById(R.id.pf_swiperefresh);
        listInfoTxt = v.findViewById(R.id.p_emptylist_txt);
        loadingCard  = v.findViewById(R.id.profile_loading_card);
        // A new view has no list yet, so the next visible hint sets it up and loads it.
        _hasLoadedOnce = false;
        return v;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
    }

    /**
     * Creates a fresh empty list and an adapter bound to it. This must run before
     * populatePostList, because the loader task is given this adapter.
     */
    private void setListViewType() {
        postList = new ArrayList<>();
        post_adapter = new Post_List_Adapter(postList, false, this );
        nestedScrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Fires only when scrollY exactly equals the content height minus the viewport
                // height. For example, 3000px of content in a 1800px viewport fires at 1200.
                if (scrollY == ( v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() )) {
                    // Blocks a second request while one is in flight. The flag is cleared only by
                    // the loading callbacks.
                    if (!loading ) {

                        // This static flag on Constants is shared with the other profile lists.
                        if (Constants.reachedEndOfList == false) {
                            loading = true;
                            getMoreContent();
                        }
                    }
                }
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        postList_View.setLayoutManager(mLayoutManager);
        postList_View.hasFixedSize();
        // Scrolling is left to the outer NestedScrollView, so its bottom-detection listener
        // receives the events.
        postList_View.setNestedScrollingEnabled(false);
        postList_View.setAdapter(post_adapter);

    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    /**
     * Method Name: populatePostList
     * Purpose: Used to query server for first batch of posts
     * */
    private void populatePostList() {
        if(!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        listInfoTxt.setVisibility(View.VISIBLE);
        listInfoTxt.setText("Loading");
        String type = "PROFILE_LOVE_POSTS";
        ProfileLoader_Task populator = new ProfileLoader_Task(getContext(), post_adapter);
        // Offset "0" fetches the first batch of hearted posts for Constants.PROFILE_OF_USER.
        populator.execute(type, String.valueOf(Constants.PROFILE_OF_USER), "0");
    }
    /**
     * Method Name: getMoreContent
     * Purpose: Used to query server for the next batch of hearted posts
     * */
    public void getMoreContent() {
        if(!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        ProfileLoader_Task populator = new ProfileLoader_Task(getContext(), post_adapter);
        // The same request type is used as for the first batch; only the offset differs. It is the
        // current list size: with 10 posts shown, the next request starts at 10.
        populator.execute("PROFILE_LOVE_POSTS", String.valueOf(Constants.PROFILE_OF_USER), String.valueOf(postList.size()));
    }
    /**
     * Method Name: setUserVisibleHint
     * Purpose: Used to determine when fragment has loaded
     * */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        // Setup and the first load happen only once per view, and only when it is shown and the hint
        // is true. A hint arriving before the view exists loads nothing.
        if (this.isVisible()) {
            if (isFragmentVisible_) {
                if(!_hasLoadedOnce ){
                    _hasLoadedOnce= true;
                    setListViewType();
                    populatePostList();
                }
            }
        }
    }
    /**
     * Method Name: onLoadingComplete
     * Purpose: Used as callback for async task completion
     * */
    @Override
    public void onLoadingComplete() {
        // State is reset only while the spinner is showing; if it was already stopped, loading
        // keeps its value.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            listInfoTxt.setVisibility(View.GONE);
            loading = false;
        }
    }
    /**
     * Method Name: onLoadingFailed
     * Purpose: Used as callback for async task completion
     * */
    @Override
    public void onLoadingFailed() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            listInfoTxt.setText("Unable to Connect");
            loading = false;
        }

    }
    /**
     * Method Name: onLoadingEmpty
     * Purpose: Used as callback for async task completion
     * */
    @Override
    public void onLoadingEmpty() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            listInfoTxt.setText("You haven't Loved any posts yet");
            loading = false;
        }
    }

    @Override
    public void onResume() {
        // Dismisses the loading card left visible by onGotoPost after returning from a post.
        if(loadingCard.getVisibility()== View.VISIBLE){
            loadingCard.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onGotoPost() {
        // Shown while a post opens; onResume hides it again.
        loadingCard.setVisibility(View.VISIBLE);
    }
}
