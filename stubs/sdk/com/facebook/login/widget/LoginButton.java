// Stand-in for the Facebook SDK's LoginButton (not the SDK): a click logs in a fixed local account
// (no Facebook contact) and reports it through the fragment's onActivityResult, as the real login does.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    /** The local account every click logs in. */
    public static final String LOCAL_USER_ID = "100000000000001";
    public static final String LOCAL_USER_NAME = "LocalFBUser1";
    public static final String LOCAL_TOKEN = "local-fb-token";

    /** The SDK's login request code (0xface). */
    static final int LOGIN_REQUEST_CODE = 0xface;

    private String[] readPermissions = new String[0];
    private Fragment fragment;
    private CallbackManager callbackManager;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) setText("Log in with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /**
     * Stored but never read by logIn here, whereas the SDK's button requests these permissions
     * when it logs in.
     */
    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * Every click logs in again, even while a token is current, whereas the SDK's button offers to
     * log out in that case.
     */
    private void logIn() {
        AccessToken.setCurrentAccessToken(new AccessToken(LOCAL_TOKEN, LOCAL_USER_ID));
        Profile.setCurrentProfile(new Profile(LOCAL_USER_ID, LOCAL_USER_NAME));
        Intent result = new Intent();
        if (fragment != null) {
            fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, result);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, result);
        }
    }
}
