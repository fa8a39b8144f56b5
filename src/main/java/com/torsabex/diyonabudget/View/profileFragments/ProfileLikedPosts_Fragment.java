/*
 * Shows, page by page, the posts liked by the user whose id is in Constants.PROFILE_OF_USER,
 * filled from the server by ProfileLoader_Task through a Post_List_Adapter. onCreateView binds the
 * views and builds the adapter and scroll listener, then setUserVisibleHint sends the first query
 * once the fragment is shown. Reaching the bottom of the NestedScrollView asks for the next page.
 * The loading flag blocks overlapping page requests until one of the listener callbacks clears it,
 * and the shared Constants.reachedEndOfList stops paging. onGotoPost shows a loading card that
 * onResume hides again.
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

public class ProfileLikedPosts_Fragment extends Fragment implements Profile_List_Listener {

    private FlingRecyclerView postList_View;
    private NestedScrollView nestedScrollview;
    private Post_List_Adapter post_adapter;
    /**
     * Set true by the scroll listener just before getMoreContent and cleared only by the three
     * loading callbacks, so further bottom scrolls send nothing while a page is in flight.
     */
    private boolean loading = false;
    public ArrayList<Post> postList;
    private SwipeRefreshLayout swipeRefresh;
    private TextView listInfoTxt;
    /**
     * Reset to false in onCreateView and set true by the first visible hint, so each new view
     * sends exactly one first-page query.
     */
    private boolean _hasLoadedOnce= false;
    public CardView loadingCard;

    public ProfileLikedPosts_Fragment() {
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
        // Unlike the hearted and comment lists, the adapter is built here on every view creation,
        // before any load. Each time, this gives a new empty list, so the next visible hint loads
        // it again.
        setListViewType();
        _hasLoadedOnce = false;
        return v;
    }

    private void setListViewType() {
        postList = new ArrayList<>();
        post_adapter = new Post_List_Adapter(postList, false, this );
        nestedScrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // True only at the exact bottom: with content 3000 px tall in a 1000 px viewport,
                // this fires when scrollY is 2000.
                if (scrollY == ( v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() )) {
                    if (!loading ) {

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
        // With its own nested scrolling off, the list moves with the enclosing NestedScrollView,
        // whose scroll position is what the listener above checks.
        postList_View.setNestedScrollingEnabled(false);
        postList_View.setAdapter(post_adapter);

    }

    private void populatePostList() {
        if(!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        listInfoTxt.setVisibility(View.VISIBLE);
        listInfoTxt.setText("Loading");

        String type = "PROFILE_LIKE_POSTS";
        ProfileLoader_Task populator = new ProfileLoader_Task(getContext(), post_adapter);
        // The last argument is the offset, so "0" asks for the first page.
        populator.execute(type, String.valueOf(Constants.PROFILE_OF_USER), "0");

    }

    public void getMoreContent() {
        if(!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        ProfileLoader_Task populator = new ProfileLoader_Task(getContext(), post_adapter);
        // The offset is the number of posts now in postList, so after 20 posts it sends "20" and
        // the server continues from there.
        populator.execute("PROFILE_LIKE_POSTS", String.valueOf(Constants.PROFILE_OF_USER), String.valueOf(postList.size()));
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        // Only the first query runs here, because the list was already set up in onCreateView. It
        // runs once per view, and only when the view is shown and the hint is true.
        if (this.isVisible()) {
            if (isFragmentVisible_) {
                if(!_hasLoadedOnce ){
                    _hasLoadedOnce= true;

                    populatePostList();
                }
            }
        }
    }

    @Override
    public void onLoadingComplete() {
        // Each callback acts only while the refresh spinner is on; both queries turn it on first,
        // so a normal result finds it on and clears loading for the next page.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            listInfoTxt.setVisibility(View.GONE);
            loading = false;
        }
    }

    @Override
    public void onLoadingFailed() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            // The info text stays visible here and shows the error instead of "Loading".
            listInfoTxt.setText("Unable to Connect");
            loading = false;
        }

    }

    @Override
    public void onLoadingEmpty() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            listInfoTxt.setText("You haven't Liked any posts yet");
            loading = false;
        }
    }

    @Override
    public void onResume() {
        // Hides the card that onGotoPost showed, once the user comes back to this fragment.
        if(loadingCard.getVisibility()== View.VISIBLE){
            loadingCard.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onGotoPost() {
        // Covers the list while another screen opens for the chosen post.
        loadingCard.setVisibility(View.VISIBLE);
    }
}
