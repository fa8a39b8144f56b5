/*
 * Callbacks the feed's list adapter and loading tasks use to report load results, log post
 * actions, request ads, and scroll the feed.
 */
package com.torsabex.diyonabudget.View;

import android.widget.Button;

import com.torsabex.diyonabudget.Model.Post;

public interface PostFeed_List_Listener {
    void onPostAction(String name, int size);
    void onFinishedLoading();
    void onLoadFailed();
    void showLoading();
    void showVideoAd(Post post, Button view);
    void snapToLastPostUP(int snapTo);
    void snapToLastPostDOWN(int snapTo);
}
