/*
 * Shows a user's profile as swipeable tabs under a toolbar, and lets the viewer either report that
 * user or change their own password from the action bar. Three shared Constants fields,
 * PROFILE_OF_USER, USER_ID and ADMIN, decide which tabs are built, which page opens first and
 * which menu is inflated. onCreate builds the pager through setUpPageAdater before linking the
 * tabs to it, and starts a background stats load without waiting for it. Outcomes of the password
 * dialog come back through the two PasswordChange_Listener methods and appear as short toasts.
 */
package com.torsabex.diyonabudget.View;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Adapters_PagerView.Profile_PagerAdapter;
import com.torsabex.diyonabudget.Controller.Server.AppStatsLoader_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.DIY_Exception_Handler;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.profileFragments.Admin_Fragment;
import com.torsabex.diyonabudget.View.profileFragments.ProfileComments_Fragment;
import com.torsabex.diyonabudget.View.profileFragments.ProfileHeartPosts_Fragment;
import com.torsabex.diyonabudget.View.profileFragments.ProfileLikedPosts_Fragment;
import com.torsabex.diyonabudget.View.profileFragments.ProfileMain_Fragment;
import com.torsabex.diyonabudget.View.profileFragments.ProfilePosts_Fragment;
import com.torsabex.diyonabudget.View.profileFragments.ProfileWatchedPosts_Fragment;
import com.torsabex.diyonabudget.View.profileFragments.ReportedPosts_Fragment;

public class Profile_Activity extends AppCompatActivity implements PasswordChange_Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Installs the app's crash handler for this activity, passing CrashReport_Activity as its
        // target.
        DIY_Exception_Handler.deploy(this, CrashReport_Activity.class);
        // Marks this screen in the shared CURRENT_ACTIVITY field, which other screens such as
        // Register_Activity also overwrite.
        Constants.CURRENT_ACTIVITY = "profile";

        //--- Start loading app stats at the start of activity
        loadAppStats();

        Toolbar toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);

        // Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        setUpPageAdater(viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Both branches land on the Overview tab. An admin viewing their own profile has Admin and
        // Reported at indices 0 and 1, which pushes Overview to index 2. Every other viewer has
        // Overview at index 0.
        if (Constants.ADMIN && Constants.PROFILE_OF_USER == Constants.USER_ID){
            viewPager.setCurrentItem(2);
        }else {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * The first argument is an action label and the second a default value; the task runs in the
     * background and nothing here waits for its result.
     */
    private void loadAppStats() {
        AppStatsLoader_Task statsTask = new AppStatsLoader_Task();
        statsTask.execute("APP_STATS", "default");
    }

    /**
     * Returns true for the three items handled here and leaves every other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves the same as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_report:
                // Show report dialog window...
                Report_User_Window reportDialog = new Report_User_Window();
                // Reports the user whose profile is open. The empty string replaces the dialog's
                // default username, so an empty name is sent.
                reportDialog.setReportUser(Constants.PROFILE_OF_USER, "");
                reportDialog.show(this.getFragmentManager(), "REPORT");
                break;

            case R.id.action_change_password:
                PasswordChange_Window passwordChange = new PasswordChange_Window();
                // Registering this activity gives the dialog a way to reach the two
                // PasswordChange_Listener callbacks at the end of this class.
                passwordChange.registerListener(this);
                passwordChange.show(this.getFragmentManager(), "Change Password");
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create ActionBar Menu...
        MenuInflater inflater = getMenuInflater();
        // Only the ids are compared, so an admin viewing someone else's profile gets the report
        // menu like any other viewer.
        if (Constants.USER_ID == Constants.PROFILE_OF_USER) {
            // Add profile options to menu (change password)
            inflater.inflate(R.menu.menu_profile_op, menu);
        }
        else{
            // Add other users options (report user)
            inflater.inflate(R.menu.menu_profile, menu);
        }
        return true;
    }

    private void setUpPageAdater(ViewPager vp) {
        // Setup the view pager with profile pages
        Profile_PagerAdapter adapter = new Profile_PagerAdapter(this.getSupportFragmentManager());

        // Admin pages are added first, which is why onCreate opens at index 2 in this case.
        if (Constants.ADMIN && Constants.PROFILE_OF_USER == Constants.USER_ID){
            adapter.addFragment(new Admin_Fragment(), "Admin");
            adapter.addFragment(new ReportedPosts_Fragment(), "Reported");
        }

        ProfileMain_Fragment main_fragment = new ProfileMain_Fragment();
        adapter.addFragment(main_fragment, "Overview");

        adapter.addFragment(new ProfilePosts_Fragment(), "Posts");
        adapter.addFragment(new ProfileComments_Fragment(), "Comments");
        adapter.addFragment(new ProfileLikedPosts_Fragment(), "Liked");
        adapter.addFragment(new ProfileWatchedPosts_Fragment(), "Watching");
        adapter.addFragment(new ProfileHeartPosts_Fragment(), "Loved");

        vp.setAdapter(adapter);

        // The limit is one less than the page count: 8 pages for an admin on their own profile, 6
        // otherwise. So every tab stays alive while the user swipes between them.
        if (Constants.ADMIN && Constants.PROFILE_OF_USER == Constants.USER_ID) {
            vp.setOffscreenPageLimit(7);
        }else {
            vp.setOffscreenPageLimit(5);
        }
    }

    @Override
    protected void onPostResume() {
        // Restores the shared marker each time the activity returns to the foreground, because
        // another screen may have replaced it in the meantime.
        Constants.CURRENT_ACTIVITY = "profile";
        super.onPostResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onPasswordChangeSuccessful() {
        Toast.makeText(this, "Password changed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPasswordChangeFailed() {
        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
    }
}
