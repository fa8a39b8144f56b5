package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView used for the post and comment lists. The lists sit in a NestedScrollView with
 * nested scrolling off, so the outer view does the scrolling and flinging.
 */
public class FlingRecyclerView extends RecyclerView {

    public FlingRecyclerView(@NonNull Context context) {
        super(context);
    }

    public FlingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
