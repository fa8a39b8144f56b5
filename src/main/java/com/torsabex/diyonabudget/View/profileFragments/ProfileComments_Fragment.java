package com.torsabex.diyonabudget.View.profileFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Adapters_List.CommentListAdapter;
import com.torsabex.diyonabudget.Controller.Server.Comment_Server_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Comment;
import com.torsabex.diyonabudget.Model.FlingRecyclerView;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.Profile_List_Listener;

import java.util.ArrayList;

/**
 *Class Name: ProfileComments_Fragment.java
 *Purpose: Used to display user comment info
 *
 **/

public class ProfileComments_Fragment extends Fragment implements Profile_List_Listener {

    private FlingRecyclerView commentList_View;
    private NestedScrollView nestedScrollview;
    private CommentListAdapter comment_adapter;
    /**
     * Set when a next-page request starts, so repeated scroll events at the bottom send only one
     * request. It is cleared only by the loading callbacks.
     */
    private boolean loading = false;
    public ArrayList<Comment> commentList;
    private SwipeRefreshLayout swipeRefresh;
    private TextView listInfoTxt;
    private LinearLayoutManager layoutManager;
    /**
     * Ensures the list setup and the first query run once per view of the fragment.
     */
    private boolean _hasLoadedOnce= false;
    public CardView loadingCard;

    public ProfileComments_Fragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comments, container, false);
        commentList_View = v.findViewById(R.id.comment_list_view);
        nestedScrollview = v.findViewById(R.id.p_scroll_view);
        swipeRefresh = v.findViewById(R.id.pf_swiperefresh);
        listInfoTxt = v.findViewById(R.id.p_emptylist_txt);
        loadingCard  = v.findViewById(R.id.profile_loading_card);

        // A new view has no list yet, so the next visible hint sets it up and loads it.
        _hasLoadedOnce = false;
        return v;
    }
    /**
     * Method Name: setListViewType
     * Purpose: Used to initialize member fields
     * */
    private void setListViewType() {
        // Creates a fresh empty list and an adapter bound to it. This must run before
        // populateCommentList, because the server task is given this adapter.
        commentList = new ArrayList<>();
        comment_adapter = new CommentListAdapter(commentList, commentList_View, -1, this );
        nestedScrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is reached when scrollY equals the content height minus the viewport
                // height. For example, 2400px of content in a 1600px viewport triggers at exactly
                // scrollY 800.
                if (scrollY == ( v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() )) {
                    if (!loading ) {

                        // reachedEndOfList is a static flag on Constants, so every list that reads
                        // it stops or resumes paging together.
                        if (Constants.reachedEndOfList == false) {
                            loading = true;
                            getMoreContent();
                        }
                    }
                }
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        commentList_View.setLayoutManager(layoutManager);
        // With its own nested scrolling off, the list scrolls through the outer NestedScrollView,
        // whose listener drives paging.
        commentList_View.setNestedScrollingEnabled(false);
        commentList_View.setAdapter(comment_adapter);

    }
    /**
     * Method Name: populateCommentList
     * Purpose: Used to query server for the first batch of a user's comments
     * */
    private void populateCommentList() {
        if(!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        listInfoTxt.setVisibility(View.VISIBLE);
        listInfoTxt.setText("Loading");
        String type = "GET_PROFILE_COMMENTS";
        Comment_Server_Task populator = new Comment_Server_Task(comment_adapter);
        // Offset "0" requests the first batch.
        populator.execute(type, String.valueOf(Constants.PROFILE_OF_USER), "0");
    }
    /**
     * Method Name: getMoreContent
     * Purpose: Used to query server for additional comments
     * */
    public void getMoreContent() {
        if(!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        Comment_Server_Task populator = new Comment_Server_Task(comment_adapter);
        populator.isLoadMore = true;
        // The offset is the number of comments already held; with 20 loaded, the next batch starts
        // at 20. isLoadMore is set before execute so the task runs in load-more mode.
        populator.execute("GET_PROFILE_COMMENTS_MORE", String.valueOf(Constants.PROFILE_OF_USER), String.valueOf(commentList.size()));
    }

    /**
     * Method Name: setUserVisibleHint
     * Purpose: Used to determine when fragment has loaded
     * */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        // Loads only when the view is shown and this page is the visible one. If either is false,
        // nothing loads until a later call.
        if (this.isVisible() && isFragmentVisible_) {

            if (!_hasLoadedOnce) {
                _hasLoadedOnce = true;
                setListViewType();
                populateCommentList();
            }
        }
    }
    /**
     * Method Name: onLoadingComplete
     * Purpose: Used as callback for async task completion
     * */
    @Override
    public void onLoadingComplete() {
        // These callbacks act only while the refresh spinner is showing. Otherwise loading is left
        // unchanged.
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
            listInfoTxt.setText("You haven't made any Comments yet");
            loading = false;
        }
    }

    /**
     * Method Name: onResume
     * Purpose: used to dismiss loading card as user returns from item detail view
     * */
    @Override
    public void onResume() {
        // Hides the card shown by onGotoPost when the user comes back from a post.
        if(loadingCard.getVisibility()== View.VISIBLE){
            loadingCard.setVisibility(View.GONE);
        }
        super.onResume();
    }
    @Override
    public void onGotoPost() {
        // Shown while the selected comment's post opens; hidden again in onResume.
        loadingCard.setVisibility(View.VISIBLE);

    }
}
