/*
 * A SwipeRefreshLayout with the app's spinner colours set in both constructors, plus helpers that
 * switch the refresh indicator on or off only when its state differs from the one requested.
 */
package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.torsabex.diyonabudget.R;

public class PostListRefreshView extends SwipeRefreshLayout {
    public PostListRefreshView(@NonNull Context context) {
        super(context);

        //set colour scheme
        setColorSchemeColors(getResources().getColor(R.color.cardview_light_background));
        // The spinner arrow uses the light card colour, and its circular background uses the
        // primary colour.
        setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));
    }

    public PostListRefreshView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        //set colour scheme
        setColorSchemeColors(getResources().getColor(R.color.cardview_light_background));
        setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));
    }

    public void showRefresh() {
        // Checking first avoids calling setRefreshing again when the indicator is already in the
        // wanted state.
        if(!isRefreshing()){
            setRefreshing(true);
        }
    }
    public void hideRefresh() {
        if(isRefreshing()){
            setRefreshing(false);
        }
    }
}
