/*
 * Callbacks for registration, login and logon, each passing the user's id.
 */
package com.torsabex.diyonabudget.View;

public interface Registration_Listener {
    void onRegistrationComplete(int userID);
    void onFBUserLogin(int userID);
    void onLoggedOn(int userID);
}
