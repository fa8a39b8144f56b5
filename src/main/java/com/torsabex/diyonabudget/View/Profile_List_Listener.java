/*
 * Callbacks for list loading outcomes and for opening a post.
 */
package com.torsabex.diyonabudget.View;

public interface Profile_List_Listener {
    void onLoadingComplete();
    void onLoadingFailed();
    void onLoadingEmpty();

    void onGotoPost();
}
