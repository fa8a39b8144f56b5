package com.torsabex.diyonabudget.View.profileFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsabex.diyonabudget.Controller.Server.AppStatsLoader_Task;
import com.torsabex.diyonabudget.Controller.Server.AppStatsLogger;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.Chus_Dialog;
import com.torsabex.diyonabudget.View.PostFeed_Activity;
import com.torsabex.diyonabudget.View.Registration_Listener;
import com.torsabex.diyonabudget.View.Statistics_Activity;

/**
 *Class Name: Admin_Fragment.java
 *Purpose: Class is used as an access center for admin features, to switch users, view pending posts,
 *          see app stats and verify new posts.
 *
 **/

public class Admin_Fragment extends Fragment implements Registration_Listener {

    LinearLayout chus_parent;
    Button changeUserBtn;
    private Button reportedPosts;
    String user;
    private Button verifyPost_btn;
    private Button stat_btn;

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public Admin_Fragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_admin_options, container, false);
        initUI(v);
        return v;
    }
    /**
     * Method name: updatePostApprovalRestriction
     * Purpose: Used to change the app-wide variable for automatic approval of new posts from other users
     * */
    private void updatePostApprovalRestriction() {
        // The button is handed to the task before it runs. The request carries the opposite of the
        // current Constants.VERIFY_POSTS: true sends "false", false sends "true". This method does
        // not change Constants itself.
        AppStatsLoader_Task loader_task = new AppStatsLoader_Task();
        loader_task.updateButtons(verifyPost_btn);
        loader_task.execute("VERFIFY_POST_TOGGLE", String.valueOf(!Constants.VERIFY_POSTS));
    }
    /**
     * Method name: initUI
     * Purpose: Used to set up UI controls
     * */
    private void initUI(View v) {
        chus_parent = v.findViewById(R.id.chus_parent);
        changeUserBtn = v.findViewById(R.id.cahnge_user_btn);
        changeUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeUser();
            }
        });

        reportedPosts = v.findViewById(R.id.admin_reported_posts);
        reportedPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPendingPosts();
            }
        });

        verifyPost_btn = v.findViewById(R.id.admin_verify_btn);

        stat_btn = v.findViewById(R.id.stat_btn);
        stat_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStats();
            }
        });

        // The label shows the setting as "true" or "false". It is set once when the UI is built,
        // so it reflects the value at that moment.
        verifyPost_btn.setText(String.valueOf(Constants.VERIFY_POSTS));
        verifyPost_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePostApprovalRestriction();
            }
        });


    }
    /**
     * Method name: changeUser
     * Purpose: Shows the change user dialog
     * */
    private void changeUser(){
        Chus_Dialog chus = new Chus_Dialog(getContext(), this);
        // The container is shown before the dialog is added. Each call adds a further dialog view
        // to the same container.
        chus_parent.setVisibility(View.VISIBLE);
        chus_parent.addView(chus);

    }
    /**
     * Method: loadStats
     * Purpose: Used to open the app usage statistics screen
     * */
    public void loadStats(){
        Intent i = new Intent(getContext(), Statistics_Activity.class);
        getContext().startActivity(i);

    }
    /**
     * Opens the post feed with its "search" extra set to the pending-posts value.
     */
    private void showPendingPosts() {
        Intent intent = new Intent(getActivity(), PostFeed_Activity.class );
        intent.putExtra("search", "PENDING POSTS");
        startActivity(intent);

    }

    /**
     * Required by Registration_Listener; this fragment takes no action on log-on.
     */
    @Override
    public void onLoggedOn(int uid) {

    }

    /**
     * Required by Registration_Listener; no action on a Facebook login.
     */
    @Override
    public void onFBUserLogin(int uid) {

    }

    /**
     * Method Name: onRegistrationComplete
     * Purpose: Used as callback for registration completion
     * */
    @Override
    public void onRegistrationComplete(int uid) {
        // The new admin is logged first, with the new uid and both usernames from Constants. Only
        // then is the current user switched to that uid.
        new AppStatsLogger().execute("NEW_ADMIN", String.valueOf(uid), Constants.ADMIN_NEW_USERNAME, Constants.ADMIN_USERNAME);
        UserData u = new UserData(getContext());
        u.changeUser(uid);

    }

}
