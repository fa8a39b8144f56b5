/*
 * Runs the tutorial pager, which can include a registration page between the welcome page and the
 * terms page. When that page is included, the registration fragment calls onRegistrationComplete
 * on this activity. That method logs the user in and passes this activity as the LoggedInListener.
 * A successful login jumps to the terms page, and so does a failed login for a user who already
 * has an id.
 */
package com.torsabex.diyonabudget.View;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torsabex.diyonabudget.Controller.Adapters_PagerView.Tutorial_PagerAdapter;
import com.torsabex.diyonabudget.Controller.Server.LoggedInListener;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.CustomViewPager;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.tutorialFragments.Tutorial_A_Welcome;
import com.torsabex.diyonabudget.View.tutorialFragments.Tutorial_B_Registration;
import com.torsabex.diyonabudget.View.tutorialFragments.Tutorial_C_TandC;

public class Register_Activity extends AppCompatActivity implements RegisterListener, LoggedInListener {

    private boolean showRegistration;
    private CustomViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // The launching intent must carry an extras bundle, since getExtras() returns null without
        // one. If the showReg key is missing, registration is shown.
        showRegistration = getIntent().getExtras().getBoolean("showReg", true);
        Constants.CURRENT_ACTIVITY = "tutorial";

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.container);
        if (showRegistration){
            // The swipe restriction is applied only when the registration page is part of the
            // pager.
            mViewPager.addPageSwipeRestriction();
        }

        setUpRegisterPageAdater();
    }

    private void setUpRegisterPageAdater() {
        // Setup the view pager with tutorial pages
        Tutorial_PagerAdapter adapter = new Tutorial_PagerAdapter(this.getSupportFragmentManager());

        adapter.addFragment(new Tutorial_A_Welcome());
        if(showRegistration) {
            Tutorial_B_Registration tutorial_b_registration = new Tutorial_B_Registration();
            // Set directly so the fragment can call onRegistrationComplete on this activity.
            tutorial_b_registration.listener = this;
            adapter.addFragment(tutorial_b_registration);
        }

        adapter.addFragment(new Tutorial_C_TandC());

        mViewPager.setAdapter(adapter);
    }

    @Override
    public void onRegistrationComplete() {
        // User has completed registration...
        // Log them in
        UserData userData = new UserData(this);
        userData.logUserIn(this, true);
    }

    @Override
    public void onUserRefreshed() {

    }

    /**
     * Index 2 is the terms page only in the three-page layout that includes registration; without
     * registration the pager has just indices 0 and 1.
     */
    @Override
    public void onLoginSuccessful() {
        // User logged in, switch to the T&C page
        mViewPager.setCurrentItem(2);
    }

    @Override
    public void onLoginFailed() {
        // A positive USER_ID is treated as an existing account, so the user still moves on;
        // otherwise the pager stays where it is.
        if (Constants.USER_ID > 0) {
            // User already has an ID, switch to T&C
            mViewPager.setCurrentItem(2);
        }
    }
}
