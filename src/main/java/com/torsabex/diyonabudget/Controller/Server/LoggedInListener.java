package com.torsabex.diyonabudget.Controller.Server;

public interface LoggedInListener {

    // to be used these are implemented in class that needs to know when user is logged in

    void onLoginSuccessful();
    void onLoginFailed();
    void onUserRefreshed();
}
