/*
 * Builds a profile summary screen from a UserData instance. It shows the name, the join date,
 * counts for posts, comments, love and watching, and a reputation label derived from those counts.
 * When Constants.PROFILE_OF_USER names someone other than the signed-in user, onCreateView loads
 * that user's data and builds the UI at once. Otherwise it calls logUserIn with this fragment as
 * listener, and the UI is built later in onUserRefreshed. Each build runs initUI, setFonts and
 * setUI in that order, because the last two use the views that initUI binds. Flags in Constants
 * decide whether the last-online time, the auto-watch toggle and the admin ban button appear.
 */
package com.torsabex.diyonabudget.View.profileFragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Controller.Server.LoggedInListener;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.TimeAgo;
import com.torsabex.diyonabudget.Model.FontManager;
import com.torsabex.diyonabudget.Model.Reputation;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.Scrapbook_Activity;

public class ProfileMain_Fragment extends Fragment implements LoggedInListener {

    private TextView
            username,dateJoined,
            reputation,
            postTitle,postCount,postLikeCount,
            commentTitle,commentCount,commentLikeCount,
            loveTitle,loveGiven,loveRecieved,
            watchingTitle,watchingCount,
            scrapbookText;
    /**
     * lastOnline is bound only when Constants.ADMIN_FULL_CONTROL is set, and setUI touches it only
     * under the same flag, so the two checks must stay in step.
     */
    public TextView lastOnline,loadingText;

    private CardView autowatch_card;
    private Button scrapbook_btn, autoWatch_btn,banUser_btn;

    private boolean _hasLoadedOnce = false;
    /**
     * Root view kept from onCreateView so that onUserRefreshed can bind and fill the views when
     * the login callback arrives later.
     */
    private View v;
    /**
     * Holds the counts shown on screen; it is created once per onCreateView and reused by
     * onUserRefreshed.
     */
    private UserData userData;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_profile, container, false);

        userData = new UserData(getActivity());
        // Another user's profile needs an id that is positive and differs from USER_ID. Any other
        // value, such as PROFILE_OF_USER = 0 or PROFILE_OF_USER equal to USER_ID, shows the
        // signed-in user and waits for onUserRefreshed to build the UI.
        if (Constants.PROFILE_OF_USER > 0 && Constants.PROFILE_OF_USER != Constants.USER_ID)
        {
            userData.populateExternalUserDataFromDB(Constants.PROFILE_OF_USER);
            initUI(v);
            setFonts();
            // setUI reads userData right after populateExternalUserDataFromDB returns, so it shows
            // whatever fields that call has filled by then.
            setUI(userData);
        }
        else userData.logUserIn(this,false);
        return v;
    }

    private void initUI(View v)
    {
        username = (TextView) v.findViewById(R.id.up_name);
        dateJoined = (TextView) v.findViewById(R.id.up_dateJoined);
        reputation = (TextView) v.findViewById(R.id.up_reptutation_txt);

        postTitle = (TextView) v.findViewById(R.id.posts_title_txt);
        postCount = (TextView) v.findViewById(R.id.up_totalPostCount);
        postLikeCount = (TextView) v.findViewById(R.id.up_totalPostLikeCount);

        commentTitle = (TextView) v.findViewById(R.id.comments_title_txt);
        commentCount = (TextView) v.findViewById(R.id.up_totalCommentCount);
        commentLikeCount = (TextView) v.findViewById(R.id.up_totalCommentLikeCount);

        loveGiven = (TextView) v.findViewById(R.id.up_lovegiven);
        loveRecieved = (TextView) v.findViewById(R.id.up_love_recieved);
        loveTitle = (TextView) v.findViewById(R.id.love_title_txt);

        watchingTitle = (TextView) v.findViewById(R.id.watching_title_txt);
        watchingCount = (TextView) v.findViewById(R.id.up_watching);

        scrapbookText = (TextView) v.findViewById(R.id.scrapbook_txt);

        banUser_btn = (Button) v.findViewById(R.id.profile_ban_user_btn);
        scrapbook_btn = (Button) v.findViewById(R.id.scrapbook_btn);
        autoWatch_btn = (Button) v.findViewById(R.id.autowatch_btn);
        autowatch_card = (CardView) v.findViewById(R.id.autowatch_card);
        loadingText = (TextView)v.findViewById(R.id.loading_txt);

        // Matches the ADMIN_FULL_CONTROL check in setUI; without this binding, that check would
        // reach a null lastOnline.
        if(Constants.ADMIN_FULL_CONTROL) lastOnline = (TextView)v.findViewById(R.id.lastonline_txt);


        // Flips the global Constants.autoWatch through toggleAutoWatch, then reads it back to pick
        // the icon, so the icon shows the new state; reading before the toggle would show the old
        // one.
        autoWatch_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Constants.toggleAutoWatch(getContext());
                if(Constants.autoWatch) autoWatch_btn.setBackgroundResource(R.mipmap._watch_selected);
                else autoWatch_btn.setBackgroundResource(R.mipmap._watch_unselected);
            }
        });
    }
    private void setUI(UserData userData)
    {
        // Another user's name comes from the userData instance passed in; the own one from the
        // static UserData.username.
        username.setText(userData.viewedUsername != null ? userData.viewedUsername : UserData.username);
        dateJoined.setText("Member since: " + TimeAgo.getTimeAgo(userData.dateJoined));

        postCount.setText("Posts submitted: " + userData.totalPosts);
        postLikeCount.setText("likes from posts: " + userData.totalPostLikes);

        commentCount.setText("Comments made: " + userData.totalComments);
        commentLikeCount.setText("Likes from comments: " + userData.totalCommentLikes);

        loveGiven.setText("Showed Love: " + userData.totalHeartGiven);
        loveRecieved.setText("Recieved Love: " + userData.totalHearts);

        watchingCount.setText("Watching: " + userData.totalWatching);

        // The label comes from the weighted score worked out in getReputation.
        reputation.setText("Reputation = " + getReputation(userData));

        scrapbook_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadScrapBook();
            }
        });
        if(Constants.ADMIN_FULL_CONTROL) {
            lastOnline.setVisibility(View.VISIBLE);
            lastOnline.setText(TimeAgo.getTimeAgo(userData.lastLoggedIn));
        }

        //load the user's preferences
        if (Constants.PROFILE_OF_USER == Constants.USER_ID)
        {
            // The auto-watch toggle changes the viewer's own global setting, so its card is shown
            // only on the signed-in user's profile and is set to GONE on anyone else's.
            if (Constants.autoWatch) autoWatch_btn.setBackgroundResource(R.mipmap._watch_selected);
            else autoWatch_btn.setBackgroundResource(R.mipmap._watch_unselected);
        }
        else autowatch_card.setVisibility(View.GONE);

        // check if admin, if so then you get the option to ban a user
        if (Constants.ADMIN)
        {
            // Only admins see the ban button; for everyone else it is GONE and gets no listener.
            banUser_btn.setVisibility(View.VISIBLE);
            banUser_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    showBanUserDialog();
                }
            });
        }
        else banUser_btn.setVisibility(View.GONE);

        getReputation(userData);
    }

    private void banUser(String reason)
    {
        // The target is PROFILE_OF_USER, and the banning admin's own id is appended to the reason.
        // Example: reason "spam" with USER_ID 12 gives "BANNED - spam(12)", with no space before
        // the bracket.
        String finalReason = "BANNED - " + reason + "(" + Constants.USER_ID + ")";
        BackgroundWorker b = new BackgroundWorker();
        // Sends the action name, the banned user's id as text and the reason to BackgroundWorker;
        // nothing here reads a result back.
        b.execute("BAN_USER", String.valueOf(Constants.PROFILE_OF_USER),finalReason);
    }

    private void showBanUserDialog()
    {
        final EditText reason_txt = new EditText(getContext());
        reason_txt.setHint("Reason");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Ban user!").setMessage("Please enter a reason why the user has banned")
               .setView(reason_txt)
               .setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A blank reason sends nothing, so any ban request carries some reason text.
                if (reason_txt.getText().length() > 0) {
                    banUser(reason_txt.getText().toString());
                    dialog.cancel();
                    dialog.dismiss();
                }
            }
        }).setNegativeButton("Back", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.cancel();
                dialogInterface.dismiss();
            }
        });
        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    private void setFonts()
    {
        // Styles only the title and count views, using typefaces from a FontManager built on the
        // app's assets.
        FontManager fontManager = new FontManager(getContext().getAssets());
        username.setTypeface(fontManager.FONT_DARK);
        dateJoined.setTypeface(fontManager.FONT_MAINLIGHT);
        reputation.setTypeface(fontManager.FONT_MAIN);

        postTitle.setTypeface(fontManager.FONT_DARK);
        postCount.setTypeface(fontManager.FONT_MAINLIGHT);
        postLikeCount.setTypeface(fontManager.FONT_MAINLIGHT);

        commentTitle.setTypeface(fontManager.FONT_DARK);
        commentCount.setTypeface(fontManager.FONT_MAINLIGHT);
        commentLikeCount.setTypeface(fontManager.FONT_MAINLIGHT);

        loveTitle.setTypeface(fontManager.FONT_DARK);
        loveGiven.setTypeface(fontManager.FONT_MAINLIGHT);
        loveRecieved.setTypeface(fontManager.FONT_MAINLIGHT);

        watchingTitle.setTypeface(fontManager.FONT_DARK);
        watchingCount.setTypeface(fontManager.FONT_MAINLIGHT);
    }

    /**
     * Weights are post 5, post like 3, comment 1, comment like 2, love given 3 and love received
     * 5, and the sum goes to Reputation.getReputation for the label. Example: 2 posts, 10 post
     * likes, 4 comments, 3 comment likes, 1 given and 2 received give 40 + 10 + 13 = 63.
     */
    private String getReputation(UserData userData)
    {
        int postScore = (5 * userData.totalPosts) + (3 * userData.totalPostLikes);
        int commentScore = (1 * userData.totalComments) + (2 * userData.totalCommentLikes);
        int loveScore = (3 * userData.totalHeartGiven) + (5 * userData.totalHearts);

        int reputationScore = postScore + commentScore + loveScore;

        return Reputation.getReputation(reputationScore);
    }

    private void loadScrapBook()
    {
        // Opens Scrapbook_Activity with no extras, so the intent carries no profile id.
        Intent intent = new Intent(getContext(), Scrapbook_Activity.class);
        startActivity(intent);
    }

    /**
     * Left empty; the UI for the signed-in user is built only in onUserRefreshed.
     */
    @Override
    public void onLoginSuccessful()
    {

    }

    @Override
    public void onLoginFailed()
    {

    }

    /**
     * Login path for the signed-in user: views are bound from the stored root view v, then styled
     * and filled from userData, in the same order as the other path in onCreateView.
     */
    @Override
    public void onUserRefreshed()
    {
        initUI(v);
        setFonts();
        setUI(userData);
    }

    /**
     * Only records the first time the fragment becomes visible; this screen loads its data in
     * onCreateView and onUserRefreshed instead.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_)
    {

        super.setUserVisibleHint(isFragmentVisible_);

        if (this.isVisible())
        {
            // we check that the fragment is becoming visible
            if (isFragmentVisible_ && !_hasLoadedOnce)
            {
                _hasLoadedOnce = true;
            }
        }
    }


}
