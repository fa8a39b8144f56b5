/*
 * Connects a Facebook login button to a listener: it initializes the SDK, asks for the public
 * profile, ties the button to the given fragment and callback manager, and on success passes the
 * user id and profile name on. Button setup needs the view, so call it once the page layout is
 * inflated.
 */
package com.torsabex.diyonabudget.Controller.Utils;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.FBLogin_Listener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

/**
 * Wires the Facebook login button of the registration page to an FBLogin_Listener.
 */
public class FBLogin {

    private FBLogin_Listener listener;

    public FBLogin(FBLogin_Listener listener) {
        this.listener = listener;
    }

    public void initFacebookLoginOption(View v, Fragment fragment, LoginButton loginButton, CallbackManager callbackManager) {
        FacebookSdk.sdkInitialize(v.getContext().getApplicationContext());

        // the caller's button is not assigned, use the one in the page's layout
        if (loginButton == null) {
            loginButton = (LoginButton) v.findViewById(R.id.fb_login_button);
        }

        loginButton.setReadPermissions("public_profile");
        // results come back through the fragment's onActivityResult
        loginButton.setFragment(fragment);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The id comes from the login's access token, and the display name from the SDK's
                // current profile.
                Profile profile = Profile.getCurrentProfile();
                listener.onLoginSuccesful(loginResult.getAccessToken().getUserId(), profile.getName());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // Errors are only logged; as with a cancel, the listener is not told.
                Log.i("--- ", "Facebook login failed: " + error.getMessage());
            }
        });
    }
}
