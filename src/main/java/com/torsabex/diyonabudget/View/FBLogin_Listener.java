/*
 * Callback interface whose single method receives a user ID and username.
 */
package com.torsabex.diyonabudget.View;

public interface FBLogin_Listener {
    void onLoginSuccesful(String userID, String username);
}
