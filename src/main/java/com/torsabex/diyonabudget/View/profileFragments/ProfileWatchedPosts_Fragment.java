/*
 * Lists the posts that the user in Constants.PROFILE_OF_USER is watching. The list is fed page by
 * page from the server by ProfileLoader_Task through a Post_List_Adapter built on postList. The
 * first visible hint after onCreateView creates the list and adapter and requests offset 0.
 * Scrolling to the very bottom requests the next page at offset postList.size() unless a load is
 * running or Constants.reachedEndOfList is set. The Profile_List_Listener callbacks end the
 * spinner, set the status text and clear the loading flag, while onGotoPost and onResume toggle a
 * loading card.
 */
package com.torsabex.diyonabudget.View.profileFragments;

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

import java.util.ArrayList;

public class ProfileWatchedPosts_Fragment extends Fragment implements Profile_List_Listener
{
    private NestedScrollView nestedScrollview;
    private SwipeRefreshLayout swipeRefresh;

    private FlingRecyclerView postList_View;
    private Post_List_Adapter post_adapter;

    /**
     * Owned jointly with the adapter built around it; its size gives the start offset of the next
     * page.
     */
    public ArrayList<Post> postList;

    /**
     * Set when a bottom-of-scroll request starts and cleared by a listener callback, so repeated
     * scroll events at the bottom start at most one request.
     */
    private boolean loading = false;
    private TextView listInfoTxt;
    /**
     * Ensures setup and the first load run once per view; onCreateView clears it.
     */
    private boolean _hasLoadedOnce = false;
    private CardView loadingCard;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState)
    {
        // Views are bound here. postList and the adapter are created in setListViewType on
        // the first visible hint, so they stay null until then.
        View v = inflater.inflate(R.layout.fragment_post, container, false);

        //find the list view and its scroll container
        postList_View = (FlingRecyclerView) v.findViewById(R.id.postListView);
        nestedScrollview = (NestedScrollView)v.findViewById(R.id.p_scroll_view);

        swipeRefresh = (SwipeRefreshLayout)v.findViewById(R.id.pf_swiperefresh);
        listInfoTxt = (TextView)v.findViewById(R.id.p_emptylist_txt);

        loadingCard = (CardView)v.findViewById(R.id.profile_loading_card);
        // A new view has no list yet, so the next visible hint sets it up and loads it.
        _hasLoadedOnce = false;
        return v;
    }

    private void setListViewType()
    {
        postList = new ArrayList<Post>();
        // Passing this fragment as the adapter's listener is how the loading callbacks below get
        // called.
        post_adapter = new Post_List_Adapter(postList,false, this);
        //Check if the nested scroll is at the bottom of its list
        nestedScrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // The bottom test compares scrollY with child height minus viewport height.
                // Example: 2500 px of content in a 1000 px viewport triggers only at scrollY 1500
                // exactly.
                if(scrollY == ( v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() ))
                {
                    // reachedEndOfList lives in Constants and is global, not tied to this list.
                    if(!loading && !Constants.reachedEndOfList)
                    {
                        loading = true;
                        getMoreContent();
                    }
                }
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        postList_View.setLayoutManager(mLayoutManager);
        postList_View.hasFixedSize();
        // Nested scrolling is disabled so that the enclosing NestedScrollView scrolls and its
        // listener above fires.
        postList_View.setNestedScrollingEnabled(false);
        postList_View.setAdapter(post_adapter);
    }

    //Run at the start to populate the recycler view
    private void populatePostList()
    {
        // The callbacks only act while the spinner is refreshing, so turning it on is what lets
        // them reset the text and the flag.
        if(!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        listInfoTxt.setVisibility(View.VISIBLE);
        listInfoTxt.setText("Loading");

        String type = "PROFILE_WATCHING_POSTS";
        ProfileLoader_Task populator = new ProfileLoader_Task(getContext(),post_adapter);
        // The arguments are the request type, the viewed user's id and start offset 0.
        populator.execute(type, String.valueOf(Constants.PROFILE_OF_USER), String.valueOf(0));

    }
    //Used to load more content from server when scrolling
    public void getMoreContent()
    {
        if(!swipeRefresh.isRefreshing())swipeRefresh.setRefreshing(true);
        ProfileLoader_Task populator = new ProfileLoader_Task(getContext(),post_adapter);
        // Same request type as the first page, with the count already held as offset; with 15
        // posts loaded, it sends "15".
        populator.execute("PROFILE_WATCHING_POSTS", String.valueOf(Constants.PROFILE_OF_USER),String.valueOf(postList.size()) );
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_)
    {

        super.setUserVisibleHint(isFragmentVisible_);

        // Before the view is attached, isVisible is false, so an early hint does nothing and
        // leaves _hasLoadedOnce false for a later one.
        if (this.isVisible())
        {
            // we check that the fragment is becoming visible
            if (isFragmentVisible_ && !_hasLoadedOnce)
            {
                _hasLoadedOnce = true;
                setListViewType();
                populatePostList();
            }
        }
    }

    @Override
    public void onLoadingComplete()
    {
        // Acts only while refreshing, so a repeated or late callback has no effect.
        if(swipeRefresh.isRefreshing())
        {
            swipeRefresh.setRefreshing(false);
            listInfoTxt.setVisibility(View.GONE);
            loading = false;
        }
    }

    @Override
    public void onLoadingFailed()
    {
        if(swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            // The status text remains visible, now showing the failure.
            listInfoTxt.setText("Loading failed");
            loading = false;
        }
    }

    @Override
    public void onLoadingEmpty()
    {
        if(swipeRefresh.isRefreshing())
        {
            swipeRefresh.setRefreshing(false);
            // The status text remains visible with the empty-list message.
            listInfoTxt.setText("You are not Watching any posts");
            loading = false;
        }
    }

    @Override
    public void onResume() {
        // Hides the card that onGotoPost showed whenever the fragment resumes, such as after
        // returning before the post opened.
        if(loadingCard.getVisibility() == View.VISIBLE) loadingCard.setVisibility(View.GONE); //for if we cancel loading
        super.onResume();
    }

    @Override
    public void onGotoPost() {
        // Covers the list while a post is being opened; onResume hides it again.
        loadingCard.setVisibility(View.VISIBLE);
    }


}
