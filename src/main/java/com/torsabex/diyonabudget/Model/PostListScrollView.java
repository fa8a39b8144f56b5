/*
 * A NestedScrollView that scrolls vertically to the top edge of a child held by a registered
 * LinearLayoutManager. registerRecyclerView must run before scrollUpper or scrollLower, since both
 * read that manager.
 */
package com.torsabex.diyonabudget.Model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class PostListScrollView extends NestedScrollView {
    LinearLayoutManager recyclerView_layoutManager;

    public PostListScrollView(@NonNull Context context) {
        super(context);
    }

    public PostListScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PostListScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void registerRecyclerView(LinearLayoutManager recyclerView_layoutManager){
        this.recyclerView_layoutManager = recyclerView_layoutManager;
    }

    /**
     * snapTo is an index among the child views the layout manager currently has attached. A value
     * of -1 means no target and leaves the scroll position unchanged.
     */
    public void scrollUpper(int snapTo) {
        if(snapTo!=-1){
            // Scrolls so the child's top y offset becomes the scroll position.
            scrollTo(0, (int) recyclerView_layoutManager.getChildAt(snapTo).getY());
        }
    }

    public void scrollLower(int snapTo) {
        scrollTo(0, (int) recyclerView_layoutManager.getChildAt(snapTo).getY());
    }

    public void scrollToTop() {
        scrollTo(0, 0);
    }
}
