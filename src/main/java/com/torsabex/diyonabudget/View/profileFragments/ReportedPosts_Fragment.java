/*
 * Shows the reported posts of the profile in Constants.PROFILE_OF_USER as a paged list inside a
 * nested scroll view. Nothing is built or loaded until a true visible hint arrives while the
 * fragment is visible. Then setListViewType creates the list, the adapter and the bottom-of-scroll
 * listener, and populatePostList asks ProfileLoader_Task for the first page at offset 0. Reaching
 * the bottom asks for the next page, with the current list size as the offset. The adapter is
 * given this fragment as its listener, and the loading callbacks stop the spinner, update the info
 * text and clear the loading flag.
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

public class ReportedPosts_Fragment extends Fragment implements Profile_List_Listener {
    /**
     * Backing list shared with post_adapter. Its size is the offset for the next page, so it is
     * only replaced together with the adapter in setListViewType.
     */
    public ArrayList<Post> postList;
    private FlingRecyclerView postList_View;
    private SwipeRefreshLayout swipeRefresh;
    private CardView loadingCard;
    private Post_List_Adapter post_adapter;
    private NestedScrollView nestedScrollview;
    private TextView listInfoTxt;
    /**
     * Set when a bottom-of-scroll request starts and cleared by a loading callback, so repeated
     * scroll events at the bottom don't start parallel page requests.
     */
    private boolean loading = false;
    /**
     * Limits list setup and the first load to one run for each created view.
     */
    private boolean _hasLoadedOnce = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        View v = inflater.inflate(R.layout.fragment_post, container, false);

        nestedScrollview = (NestedScrollView) v.findViewById(R.id.p_scroll_view);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.pf_swiperefresh);
        postList_View = (FlingRecyclerView) v.findViewById(R.id.postListView);
        listInfoTxt = (TextView) v.findViewById(R.id.p_emptylist_txt);
        loadingCard = (CardView) v.findViewById(R.id.profile_loading_card);

        // A new view has no list yet, so the next visible hint sets it up and loads it.
        _hasLoadedOnce = false;
        return v;
    }

    /**
     * Builds a new list and adapter each time it runs, so a second call would drop every post
     * already loaded; the _hasLoadedOnce guard keeps it to one run per view.
     */
    private void setListViewType() {
        postList = new ArrayList<>();
        post_adapter = new Post_List_Adapter(postList, true, this);
        //setting listener
        nestedScrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is reached when scrollY equals the child's height minus the
                // viewport's height. For example, with a 3000 px child and a 1200 px viewport,
                // this fires only at exactly 1800.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    //bottom of scroll view
                    if (!loading) {
                        if (!Constants.reachedEndOfList) {
                            loading = true;
                            getMoreContent();
                        }
                    }
                }
            }
        });
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        postList_View.setLayoutManager(mLayoutManager);
        postList_View.hasFixedSize();
        // With nested scrolling off, the list moves as part of the outer NestedScrollView, whose
        // scroll listener above is what detects the bottom.
        postList_View.setNestedScrollingEnabled(false);
        postList_View.setAdapter(post_adapter);
    }

    private void populatePostList() {
        if(!swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(true);
        }
        listInfoTxt.setVisibility(View.VISIBLE);
        listInfoTxt.setText("Loading");
        String type = "REPORTED_POSTS";
        ProfileLoader_Task populator = new ProfileLoader_Task(getContext(), post_adapter);
        // The arguments are the list type, the profile id as text and the offset; "0" asks for the
        // first page.
        populator.execute(type, String.valueOf(Constants.PROFILE_OF_USER), "0");
    }

    public void getMoreContent() {
        if(!swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(true);
        }
        ProfileLoader_Task populator = new ProfileLoader_Task(getContext(), post_adapter);
        // The offset is the number of posts already held; for example, 20 loaded posts request the
        // next page starting at "20".
        populator.execute("REPORTED_POSTS", String.valueOf(Constants.PROFILE_OF_USER), String.valueOf(postList.size()));
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        // If the hint arrives before the view is shown, isVisible() is false and nothing happens,
        // so a later true hint has to start the first load.
        if (this.isVisible() && isFragmentVisible_) {
            if (_hasLoadedOnce == false) {
                _hasLoadedOnce = true;
                setListViewType();
                populatePostList();
            }
        }
    }

    @Override
    public void onLoadingComplete() {
        // Each callback acts only while the refresh indicator is on. Both loaders switch it on, so
        // each request is finished once and the loading flag is reset with it.
        if(swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
            listInfoTxt.setVisibility(View.GONE);
            loading = false;
        }
    }

    @Override
    public void onLoadingFailed() {
        if(swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
            // On failure the info text stays up, showing the failure message instead of being
            // hidden.
            listInfoTxt.setText("Loading failed");
            loading = false;
        }
    }

    @Override
    public void onLoadingEmpty() {
        if(swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
            listInfoTxt.setText("There are no reported posts");
            loading = false;
        }
    }
    @Override
    public void onResume(){
        // Hides the overlay that onGotoPost showed, once the user comes back to this fragment.
        if(loadingCard.getVisibility() == View.VISIBLE){
            loadingCard.setVisibility(View.GONE);
        }
        super.onResume();
    }
    @Override
    public void onGotoPost() {
        loadingCard.setVisibility(View.VISIBLE);
    }
}
