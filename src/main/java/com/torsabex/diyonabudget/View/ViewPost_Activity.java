/*
 * Shows one post in full: its header, a message with clickable links, paged images, like, love and
 * watch counts, a banner for questions and polls, and the comment list. It also lets the user add
 * a comment with an optional photo. onCreate reads the intent extras first, then loads the post
 * from the parcel or from the local database. Only after that does it build the views and start
 * fetching comments, since nearly every later method reads post and the views found in initView.
 * onComment starts a ban check, and the onClearToPost callback does the sending; a photo goes from
 * the camera or gallery through onActivityResult to a cached thumbnail and a background upload,
 * and isUploadingAttachment holds back sending until onAllAttchmentsUploaded clears it. Loving an
 * unloved post plays a rewarded video, and onRewarded applies the love; state shared between
 * screens lives in static Constants fields such as USER_ID, ADMIN, BANNED and PREVIOUS_ACTIVITY.
 */
package com.torsabex.diyonabudget.View;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Adapters_List.CommentListAdapter;
import com.torsabex.diyonabudget.Controller.Adapters_PagerView.ImageCollageAdapter;
import com.torsabex.diyonabudget.Controller.Loaders.PollLoader;
import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Controller.Server.CommentSubmitter;
import com.torsabex.diyonabudget.Controller.Server.Comment_Server_Task;
import com.torsabex.diyonabudget.Controller.Server.ImageSubmit_Task2;
import com.torsabex.diyonabudget.Controller.Server.onTaskCompleted;
import com.torsabex.diyonabudget.Controller.Utils.AttachmentController;
import com.torsabex.diyonabudget.Controller.Utils.BumpPostController;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.FontSetter;
import com.torsabex.diyonabudget.Controller.Utils.bannedChecker;
import com.torsabex.diyonabudget.DIY_Exception_Handler;
import com.torsabex.diyonabudget.Model.Ads;
import com.torsabex.diyonabudget.Model.Comment;
import com.torsabex.diyonabudget.Model.MultiInt;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.PostAttachment;
import com.torsabex.diyonabudget.Model.Question;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.Model.WatchHint;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.tutorialFragments.DIY_Tutorial;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The ban checker and the image uploader are both built with this activity, so their results come
 * back through the onTaskCompleted methods further down. The activity is also passed to the ad
 * setup, which is where the rewarded-video callbacks come from.
 */
public class ViewPost_Activity extends AppCompatActivity
        implements onTaskCompleted,
        RewardedVideoAdListener {

    /**
     * Used only by onPostViewAction.
     */
    private FirebaseAnalytics analytics;

    TextView likeCountTxt, loveCountTxt, commentCount, questionStatus,
            watchLbl;
    ViewPager viewPager;
    EditText submit_comment_txt;

    /**
     * Set by loadPost before initView runs; the view setup, the menus and every handler below read
     * it without checking for null.
     */
    Post post;
    Ads ads;
    UserData userdata;
    Button likeBtn, loveBtn, watchBtn;
    LinearLayout noCommentLayout, postTypeOverlay;
    /**
     * Starts empty and is handed to the comment adapter, which Comment_Server_Task fills in the
     * background.
     */
    ArrayList<Comment> comments;
    CardView viewCommentCard;
    CommentListAdapter commnet_adapter;
    Question question;
    /**
     * True from a successful camera or gallery result until the image is removed or sent.
     * startSubmit uses it to allow a comment with empty text.
     */
    boolean commentHasImage = false;
    LinearLayout commentImageLayout;
    ImageView commentImage;
    /**
     * For the camera, this is set before launch to the new MediaStore row the photo is written
     * into; for the gallery, it comes from the result. showCommentImage loads the preview from it
     * in both cases.
     */
    Uri commentImageUri;
    PostAttachment commentAttachment;
    /**
     * Request codes that onActivityResult uses to tell camera results from gallery results.
     */
    int CAMERA_REQUEST = 1111, GALLERY_REQUEST = 3333;
    /**
     * Set before an upload starts and cleared only by onAllAttchmentsUploaded; while it is true,
     * startSubmit refuses to send an image comment.
     */
    private boolean isUploadingAttachment = false;
    private TextView commentImageUpladingTxt;
    private Button commmentImageRemoveBtn;
    private CardView commImmCard;
    /**
     * Comes from the GO_TO_COMMENTS extra; when true, onCreate scrolls down to the comments once
     * the views exist.
     */
    boolean autoScroll = false;
    /**
     * True only when the intent carries REPORTED and the current user is an admin; it turns on the
     * keep/delete panel in initView.
     */
    boolean POST_REPORTED = false;
    /**
     * Comes from the "wtch" extra; onCreate toggles the watch state once after the watch button
     * has been found.
     */
    private boolean posteeWatch = false;
    private Button comment_refresh_btn;
    private NestedScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_post);

        DIY_Exception_Handler.deploy(this, CrashReport_Activity.class);

        // Obtain the FirebaseAnalytics instance
        analytics = FirebaseAnalytics.getInstance(this);


        ads = new Ads();
        ads.initVideoAds(this, this);
        Constants.CURRENT_ACTIVITY = "view post";
        userdata = new UserData(this);
        userdata.loadUserData();

        // Must run before loadPost and initView: it returns the post ID and sets autoScroll,
        // posteeWatch and POST_REPORTED, which the steps after it read.
        int postLoadID = determinePreviousState();
        loadPost(postLoadID);

        initView();
        getComments();
        // Runs after initView because it needs scrollView and viewCommentCard, which are looked up
        // there.
        if (autoScroll) focusOnView();
        // Needs watchBtn from initView, so it has to come after it.
        if (posteeWatch) {
            post.changeWatchedStatus(watchBtn);
        }
    }

    private void showTutorial() {
        // Passes the image pager, like, love and watch buttons and the comment box in that order,
        // so the tutorial steps follow the same sequence.
        DIY_Tutorial tut = new DIY_Tutorial();
        View v1 = findViewById(R.id.view_image_pager);
        View v2 = findViewById(R.id.view_like_btn);
        View v3 = findViewById(R.id.view_love_btn);
        View v4 = findViewById(R.id.post_watch_button);
        View v5 = findViewById(R.id.submit_comment_txt);

        View[] views = new View[]{v1, v2, v3, v4, v5};
        tut.showViewTutorial(this, views);
    }

    private void loadPost(int postLoadID) {
        // An ID of 0, the default when no pID extra is given, means the post came parceled under
        // "post"; any other ID loads it from the local database. Both paths give attachments a
        // fresh list before loading them, and only when the post has images.
        if (postLoadID == 0) {
            post = getIntent().getParcelableExtra("post");
            if (post.numberOfImages > 0) {
                post.attachments = new ArrayList<>();
                post.loadPostAttachments();
            }
        } else {
            post = new Post(this);
            post.loadPostFromDB(postLoadID);
            if (post.numberOfImages > 0) {
                post.attachments = new ArrayList<>();
                post.loadPostAttachments();
            }
        }
    }

    private int determinePreviousState() {

        Bundle bundle = getIntent().getExtras();
        // getInt falls back to 0, which picks the parcel path in loadPost; getBoolean with no
        // default falls back to false when GO_TO_COMMENTS is missing.
        int pid = bundle.getInt("pID", 0);
        autoScroll = bundle.getBoolean("GO_TO_COMMENTS");
        posteeWatch = bundle.getBoolean("wtch", false);
        if (getIntent().getExtras().getBoolean("REPORTED") && Constants.ADMIN) {
            POST_REPORTED = true;
        }
        return pid;
    }

    /**
     * Finds and fills every view that later handlers use, so it has to run after the post is
     * loaded and before getComments or focusOnView.
     */
    private void initView() {
        Toolbar toolbar = findViewById(R.id.view_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(post.username + "'s Post");


        TextView usernameTxt = findViewById(R.id.view_username_txt);
        TextView dateTxt = findViewById(R.id.view_date_txt);
        viewPager = findViewById(R.id.view_image_pager);
        TextView messageTxt = findViewById(R.id.view_message_txt);
        likeCountTxt = findViewById(R.id.view_like_count);
        watchLbl = findViewById(R.id.post_watch_label);
        loveCountTxt = findViewById(R.id.view_love_count);
        commentCount = findViewById(R.id.post_comments);
        comment_refresh_btn = findViewById(R.id.refresh_comments_button);
        scrollView = findViewById(R.id.vp_scroll_view);

        submit_comment_txt = findViewById(R.id.submit_comment_txt);
        // For banned users, the comment box opens an explanation dialog when tapped. It is made
        // unfocusable so the tap reaches the listener and no keyboard appears.
        if (Constants.BANNED) {

            submit_comment_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Takes the part of the note after the last dash, so "x-spam" gives "spam";
                    // with no dash, lastIndexOf returns -1 and the whole note is used.
                    String reason = userdata.note.substring(userdata.note.lastIndexOf("-") + 1);
                    // build alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewPost_Activity.this);
                    // set title
                    builder.setTitle("Your Account has been suspended! - " + reason)
                            .setMessage("Our team are looking into this,\n" +
                                    "You can still browse like and save posts, but you currently can not create posts or comments")
                            .setNeutralButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { // User clicked OK button
                                    dialog.cancel();
                                    dialog.dismiss();

                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
            submit_comment_txt.setFocusable(false);
        }
        likeBtn = findViewById(R.id.view_like_btn);
        loveBtn = findViewById(R.id.view_love_btn);
        watchBtn = findViewById(R.id.post_watch_button);
        viewCommentCard = findViewById(R.id.view_comment_card);
        commentImage = findViewById(R.id.view_comment_image);
        commentImageLayout = findViewById(R.id.comm_im_popup);
        commentImageUpladingTxt = findViewById(R.id.vp_uploading_message);
        commmentImageRemoveBtn = findViewById(R.id.comment_image_delete_btn);
        commImmCard = findViewById(R.id.comm_im_card);
        // The attachment preview, its card, the picker popup, the uploading label and the remove
        // button stay hidden until an image is picked.
        commentImage.setVisibility(View.GONE);
        commImmCard.setVisibility(View.GONE);
        commentImageLayout.setVisibility(View.GONE);
        commentImageUpladingTxt.setVisibility(View.GONE);
        commmentImageRemoveBtn.setVisibility(View.GONE);
        // The Post methods choose each button's background from the post's current like, love and
        // watch state.
        post.getLikeBackgroundResource(likeBtn);
        post.getLoveBackgroundResource(loveBtn);
        post.getWatchedBackgroundResource(watchBtn);

        //SET FONTs
        FontSetter.setFont(this, usernameTxt, FontSetter.FONT_REGULAR);
        FontSetter.setFont(this, dateTxt, FontSetter.FONT_LIGHT);
        FontSetter.setFont(this, messageTxt, FontSetter.FONT_REGULAR);
        FontSetter.setFont(this, commentCount, FontSetter.FONT_MAINLIGHT);
        FontSetter.setFont(this, likeCountTxt, FontSetter.FONT_LIGHT);
        FontSetter.setFont(this, loveCountTxt, FontSetter.FONT_LIGHT);
        FontSetter.setFont(this, submit_comment_txt, FontSetter.FONT_DARKEST);
        FontSetter.setFont(this, watchLbl, FontSetter.FONT_LIGHT);
        //USERNAME
        usernameTxt.setText(post.username);
        usernameTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToProfile();
            }
        });


        //DATE
        dateTxt.setText(post.originalDate);
        //MESSAGE
        if (post.message.length() > 0) {
            messageTxt.setVisibility(View.VISIBLE);
            messageTxt.setText(post.message);
            Pattern httpPattern = Pattern.compile("[a-z]+:\\/\\/[^ \\n]*");
            Linkify.addLinks(messageTxt, httpPattern, "");
        }
        //LIKE Count
        String likeText = String.valueOf(post.likeCount);
        likeCountTxt.setText(likeText);
        //LOVE COUNT
        String loveText = String.valueOf(post.loveCount);
        loveCountTxt.setText(loveText);
        //WATCH LABEL
        String watchText;
        // A post that is already watched shows a single space in place of the label.
        if (post.watched) {
            watchText = " ";
        } else {
            watchText = "Watch";
        }
        watchLbl.setText(watchText);


        postTypeOverlay = findViewById(R.id.questionStatus_layout);
        questionStatus = findViewById(R.id.questionStatus_txt);
        FontSetter.setFont(this, questionStatus, FontSetter.FONT_DARK);
        // displayType needs postTypeOverlay and questionStatus, which are looked up just above.
        displayType();


        // With no images, the pager is hidden and post.attachments is never read; loadPost only
        // fills it when there are images.
        if (post.numberOfImages == 0) {
            viewPager.setVisibility(View.GONE);

        } else {
            viewPager.setVisibility(View.VISIBLE);
            ImageCollageAdapter adapter = new ImageCollageAdapter(
                    this, post);

            viewPager.setAdapter(adapter);

            // three images per page, rounded up
            int viewPager_pages = (int) Math.ceil((post.attachments.size() + 2) / 3);
            // The previous and next controls and the page label appear only when there is more
            // than one page.
            if (viewPager_pages > 1) {
                ConstraintLayout imageController_layout = findViewById(R.id.vp_imagecontroller);
                Button prevBtn = findViewById(R.id.vp_previous_btn);
                Button nextBtn = findViewById(R.id.vp_next_btn);

                imageController_layout.setVisibility(View.VISIBLE);
                final TextView imagecount_txt = findViewById(R.id.vp_imagecount_text);
                imagecount_txt.setText("Page 1 of " + viewPager_pages);

                prevBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ViewPager limits setCurrentItem to its valid range, so pressing previous
                        // on the first page or next on the last does nothing.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    }
                });
                nextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                });

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        // position counts from zero, so the second page reads "Page 2 of N".
                        imagecount_txt.setText("Page " + (position + 1) + " of " + viewPager_pages);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });


            }


        }


        // Admin review of a reported post: keeping it sends report status "1", deleting removes
        // the post and sends "2", and both then leave the screen.
        if (POST_REPORTED) {
            final ConstraintLayout reportAction_layout = findViewById(R.id.report_action_layout);
            reportAction_layout.setVisibility(View.VISIBLE);

            Button okButton = findViewById(R.id.report_ok_button);
            Button deleteButton = findViewById(R.id.report_delete_button);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    BackgroundWorker b = new BackgroundWorker();
                    b.execute("UPDATE_REPORT_STATUS", String.valueOf(post._id), "1");
                    onBackPressed();
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    post.removeFromDatabase(post._id);
                    BackgroundWorker b = new BackgroundWorker();
                    b.execute("UPDATE_REPORT_STATUS", String.valueOf(post._id), "2");
                    onBackPressed();
                }
            });


        }

    }

    private void goToProfile() {
        // The profile to show is passed through static Constants rather than intent extras, so
        // they must be set before startActivity.
        Intent profileIntent = new Intent(this, Profile_Activity.class);
        Constants.PROFILE_OF_USER = post.op_Id;
        Constants.SELF_PROFILE = false;
        startActivity(profileIntent);
    }

    private void displayType() {
        // Type 1 hides the banner. Types 2 and 22 show question status, and types 4 show the poll;
        // any other type leaves the banner as the layout has it.
        switch (post.type) {
            case 1:
                postTypeOverlay.setVisibility(View.GONE);
                break;
            case 2:
                // The last Question argument is true only when the viewer wrote the post.
                if (Constants.USER_ID == post.op_Id)
                    question = new Question(post._id, post.type, true);
                else question = new Question(post._id, post.type, false);
                setQuestionStatus();
                break;
            case 22:
                if (Constants.USER_ID == post.op_Id)
                    question = new Question(post._id, post.type, true);
                else question = new Question(post._id, post.type, false);
                setQuestionStatus();
                break;
            case 4:
                // This looks up the same view initView already stored, and then gives it the poll
                // colour.
                postTypeOverlay = findViewById(R.id.questionStatus_layout);
                LinearLayout polloverlay = findViewById(R.id.post_poll_layout);
                TextView pollOverlay_txt = findViewById(R.id.vp_poll_txt);
                polloverlay.setVisibility(View.VISIBLE);
                FontSetter.setFont(this, pollOverlay_txt, FontSetter.FONT_DARK);
                postTypeOverlay.setBackgroundResource(R.color.pollbg);
                postTypeOverlay.setVisibility(View.VISIBLE);
                showPoll();
                break;
        }
    }

    /**
     * Relies on question having been built, which only happens for types 2 and 22 in displayType.
     */
    private void setQuestionStatus() {
        questionStatus.setVisibility(View.VISIBLE);
        postTypeOverlay.setVisibility(View.VISIBLE);

        // Answered questions get the answered text and background; all others get the unanswered
        // ones.
        if (question.questionAnswered) {
            questionStatus.setText(R.string.answered);
            postTypeOverlay.setBackgroundResource(R.color.answered_bg);
        } else {
            questionStatus.setText(R.string.unanswered);
            postTypeOverlay.setBackgroundResource(R.color.unanswered_bg);
        }
    }

    private void showPoll() {
        // The type check repeats the caller's case, so it is also safe to call from other places.
        if (post.type == 4) {
            CardView pollCard = findViewById(R.id.vp_poll_card);
            PollLoader pollLayoutAdapter = new PollLoader();
            pollLayoutAdapter.getNewPoll(pollCard, post, userdata);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The post's author and admins get the owner menu, and for question types (2 or 22) its
        // variant with the status-change item; everyone else gets the plain menu.
        if ((Constants.USER_ID == post.op_Id) || Constants.ADMIN) {

            if (post.type == 2 || post.type == 22) {
                inflater.inflate(R.menu.post_main_menu_question_op, menu);
            } else inflater.inflate(R.menu.post_main_menu_op, menu);
        } else inflater.inflate(R.menu.post_main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // After arriving from the submit screen, going up opens the feed rather than going
                // back into the form. PREVIOUS_ACTIVITY is reset so that the next up or back press
                // behaves normally.
                if (Constants.PREVIOUS_ACTIVITY.equals("submit")) {
                    Constants.PREVIOUS_ACTIVITY = "view post";
                    Intent i = new Intent(this, PostFeed_Activity.class);
                    startActivity(i);
                    break;
                }
                onBackPressed();
                break;


            case R.id.action_report:
                reportPost();
                break;
            case R.id.action_userprofile:
                goToProfile();
                break;
            case R.id.vp_help:
                showTutorial();
                break;
            case R.id.action_bump:
                bumpPost();
                break;
            case R.id.vp_delete_post:
                // The post is removed first, then the screen closes so the deleted post is not
                // left on view.
                post.removeFromDatabase(post._id);
                onBackPressed();
                break;
            case R.id.vp_edit_post:
                editPost();
                break;
            case R.id.vp_change_status:
                changeQuestionStatus();
                break;
        }
        return true;
    }

    /**
     * The server request is sent whatever happens locally; the toast reports only the result of
     * the local tryAndBump.
     */
    private void bumpPost() {
        //send request to server
        BackgroundWorker b = new BackgroundWorker();
        b.execute("BUMP_POST", String.valueOf(post.op_Id), String.valueOf(post._id));

        BumpPostController controller = new BumpPostController(this);
        //send request to local adapter
        if (controller.tryAndBump(post._id)) {
            Toast.makeText(ViewPost_Activity.this, "Your post has been bumped to the top of the feed", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ViewPost_Activity.this, "Unable to bump post", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reached only from the question owner menu, which is inflated only for types 2 and 22, so
     * question is set at this point.
     */
    private void changeQuestionStatus() {
        question.changeQuestionStatus();
        // Example: once the question is marked answered, questionAnswered is true and the type
        // becomes 22; marking it back gives 2.
        post.type = question.questionAnswered ? 22 : 2; // an edit from here sends the new status
        setQuestionStatus();
    }

    private void editPost() {
        // Repeats the menu's owner-or-admin check, so a direct call by someone else only shows a
        // toast.
        if ((Constants.USER_ID == post.op_Id) || Constants.ADMIN) {

            Intent i = new Intent(this, Submit_Activity.class);
            i.putExtra("post", post);
            i.putExtra("edit", post._id);
            Constants.PREVIOUS_ACTIVITY = "view post";
            startActivity(i);
        } else {
            Toast.makeText(ViewPost_Activity.this, "You cannot edit this post", Toast.LENGTH_SHORT).show();
        }
    }

    public void changeLikeButton(View v) {
        // The analytics value is chosen from post.liked as it is before changeLikeStatus runs: +1
        // when it was not liked, -1 when it was.
        if (!post.liked) {
            onPostViewAction("like", 1);
        } else {
            onPostViewAction("like", -1);
        }
        post.changeLikeStatus(likeBtn, null, likeCountTxt);
    }

    public void changeWatchedButton(View v) {
        if (!post.watched) {
            onPostViewAction("watch", 1);
        } else {
            onPostViewAction("watch", -1);
        }
        post.changeWatchedStatus(watchBtn);
    }

    public void changeLovedButton(View v) {
        // Adding a love plays a rewarded video ad, and onRewarded then calls addLoveToPost; taking
        // a love away happens at once with no ad.
        if (!post.loved) {
            ads.showVideoAd(this, post, loveBtn);
        } else addLoveToPost();
    }

    private void addLoveToPost() {
        // The event value comes from post.loved as read before changeLoveStatus.
        if (post.loved) onPostViewAction("love", -1);
        else onPostViewAction("love", 1);

        post.changeLoveStatus(loveBtn);
        // post.loved is read again after changeLoveStatus: with loveCount 5 and loved now false,
        // the label reads "Love: 6"; with loved true, it reads "Love: 4".
        loveCountTxt.setText("Love: " + String.valueOf(post.loveCount + (post.loved ? -1 : 1)));
    }


    public void reportPost() {
        // The report dialog only needs the post's ID.
        Report_Window reportDialog = new Report_Window();
        reportDialog.setPostID(post._id);
        reportDialog.show(getFragmentManager(), "REPORT");
    }

    public void getComments() {
        // The adapter gets the empty list, the RecyclerView and the post's comment count.
        // Comment_Server_Task then fetches the comments in the background using the post ID and
        // the current user ID.
        RecyclerView comment_listView = findViewById(R.id.view_comment_list_view);
        comments = new ArrayList<>();
        commnet_adapter = new CommentListAdapter(comments, comment_listView, post.commentCount);
        // Nested scrolling is turned off so the list scrolls together with the outer
        // NestedScrollView instead of on its own.
        commnet_adapter.hasStableIds();
        comment_listView.hasFixedSize();
        comment_listView.setNestedScrollingEnabled(false);
        Comment_Server_Task populator = new Comment_Server_Task(commnet_adapter);
        populator.execute("GET_COMMENTS", String.valueOf(post._id), String.valueOf(Constants.USER_ID));


        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setAutoMeasureEnabled(true);
        comment_listView.setLayoutManager(layoutManager);
        comment_listView.setAdapter(commnet_adapter);
        commnet_adapter.notifyDataSetChanged();

        // The empty-state message depends on post.commentCount, not on what the fetch returns.
        checkForEmptyList();


    }

    private void checkForEmptyList() {
        noCommentLayout = findViewById(R.id.comment_zeroc);

        // With zero comments, the placeholder is shown in its own fonts; otherwise it is hidden.
        if (post.commentCount == 0) {
            TextView ncLabel1 = findViewById(R.id.comment_zeroc_1);
            TextView ncLabel2 = findViewById(R.id.comment_zeroc_2);
            FontSetter.setFont(this, ncLabel1, FontSetter.FONT_MAINDARK);
            FontSetter.setFont(this, ncLabel2, FontSetter.FONT_MAINLIGHT);
            noCommentLayout.setVisibility(View.VISIBLE);
        } else {
            noCommentLayout.setVisibility(View.GONE);
        }
    }

    public void onComment(View v) {
        // Users not already known to be banned get a server ban check. Sending happens only in the
        // onClearToPost callback, so a banned user never reaches startSubmit from here.
        if (!Constants.BANNED) {
            //check server for ban status!
            bannedChecker checker = new bannedChecker(userdata, this);
            checker.execute("BANNED_CHECK", String.valueOf(UserData._id));
        }


        // The keyboard is hidden whatever the ban status.
        InputMethodManager inm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onClearToPost() {
        startSubmit();
        onPostViewAction("Comment", 1);

    }

    private void startSubmit() {
        // A negative USER_ID means the user data is not loaded yet, so it is reloaded before the
        // comment is built.
        if (Constants.USER_ID < 0) userdata.loadUserData();
        // Nothing happens unless there is some text or an attached image, so an image-only comment
        // is allowed.
        if ((submit_comment_txt.getText().length() > 0) || commentHasImage) {
            noCommentLayout.setVisibility(View.GONE);
            CommentSubmitter cc = new CommentSubmitter(post._id, post.message);
            if (commentHasImage) {
                // While the upload is still running, the comment is not sent and the text and
                // image stay in place so the user can try again.
                if (isUploadingAttachment) {
                    Toast.makeText(ViewPost_Activity.this, "Please wait for your image to be uploaded", Toast.LENGTH_SHORT).show();
                } else {
                    cc.submitComment(submit_comment_txt, commentAttachment, commnet_adapter, commentCount);
                    // After an image comment is sent, the attachment, preview and text are cleared
                    // so the next comment starts empty.
                    commentAttachment = null;
                    commentImage.setImageResource(R.color.diy_main_font);
                    commentImage.setVisibility(View.GONE);
                    commImmCard.setVisibility(View.GONE);
                    commentHasImage = false;
                    submit_comment_txt.setText("");
                    commentImage.setImageDrawable(null);
                }


            } else {

                // Text-only path: the comment is sent without an attachment and the box is
                // cleared.
                cc.submitComment(submit_comment_txt, null, commnet_adapter, commentCount);
                submit_comment_txt.setText("");
            }

            // After commenting on an unwatched post, autoWatch watches it straight away; otherwise
            // a hint may be shown, depending on getCommentWatchHint.
            if (!post.watched) {
                WatchHint watchHint = new WatchHint();
                Constants.showWatchHint = watchHint.getCommentWatchHint(this);

                if (!Constants.autoWatch) {
                    if (Constants.showWatchHint) {
                        watchHint.showWatchHint(this, post, watchBtn);
                    }

                } else {
                    post.changeWatchedStatus(watchBtn);
                }
            }

        }
    }


    public void loadFullScreen(View v) {

        Intent i = new Intent(getApplicationContext(), FullScreenImage_Activity.class);

        int page = 0;

        // Each pager page holds three image views, and this picks the slot within the page; any
        // other view counts as slot 0.
        if (v.getId() == R.id.f_image_view) page = 0;
        else if (v.getId() == R.id.f_image_view2) page = 1;
        else if (v.getId() == R.id.f_image_view3) page = 2;

        // Example: the third image on the second page gives 2 + 1 × 3 = 5 as the full-screen start
        // index.
        page += (viewPager.getCurrentItem() * 3);

        i.putExtra("LIST_TYPE", "post");
        i.putExtra("page", page);
        i.putExtra("post", post);
        startActivity(i);
    }

    public void onRefreshButton(View v) {
        // Reloading the comments is left entirely to the adapter.
        commnet_adapter.refreshComments();
    }

    public void showAttachmentPopUp(View v) {
        // Permission is requested before the ban check. The picker popup opens only for users who
        // are not banned and have no image attached yet.
        checkPermission();
        if (!Constants.BANNED) {
            if (!commentHasImage) {
                commentImageLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    public void onCameraButton(View v) {
        commentImageLayout.setVisibility(View.GONE);
        commentImage.setVisibility(View.VISIBLE);
        commImmCard.setVisibility(View.VISIBLE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A new MediaStore row titled with the current time is created, and its URI is passed as
        // EXTRA_OUTPUT so the camera writes the full image there; showCommentImage later loads the
        // same URI.
        String filename = System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        commentImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, commentImageUri);

        startActivityForResult(intent, CAMERA_REQUEST);
    }

    public void onGalleryButton(View v) {
        commentImageLayout.setVisibility(View.GONE);
        commImmCard.setVisibility(View.VISIBLE);
        commentImage.setVisibility(View.VISIBLE);
        // From KitKat on, the document picker is used; on older devices, ACTION_GET_CONTENT is
        // used. Both are limited to images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Multiple selection is allowed here, but onActivityResult reads only data.getData(),
            // so just one image is used.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result needs RESULT_OK and a single data URI. Its attachment is built from the
        // file's real path.
        if ((requestCode == GALLERY_REQUEST) && (resultCode == Activity.RESULT_OK) && data != null && data.getData() != null) {
            if (data.getData() != null) {
                commentImageUri = data.getData();
                commentAttachment = new PostAttachment();
                commentAttachment = generateAttachmentFromUri(commentImageUri);
                commentImage.setVisibility(View.VISIBLE);
                commImmCard.setVisibility(View.VISIBLE);
                commentHasImage = true;
                generateBitmap(commentAttachment);
                uploadCommentAttachment(commentAttachment);
                showCommentImage();
            }

        } else if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            commentAttachment = new PostAttachment();
            AttachmentController attCon = new AttachmentController(this);
            commentAttachment = attCon.saveImageFromCamera();
            commentImage.setVisibility(View.VISIBLE);
            commImmCard.setVisibility(View.VISIBLE);
            commentHasImage = true;
            generateBitmap(commentAttachment);
            uploadCommentAttachment(commentAttachment);
            showCommentImage();
        } else {
            commentHasImage = false;
            commentImage.setVisibility(View.GONE);
            commImmCard.setVisibility(View.GONE);
        }

    }

    private void generateBitmap(PostAttachment attachment) {
        // Attachments whose filePath is "FAILED" are skipped, so no thumbnail file is made for
        // them.
        if (!attachment.filePath.equals("FAILED")) {
            Bitmap thumnail = null;

            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                thumnail = BitmapFactory.decodeFile(attachment.fullURL, bmOptions);

            } catch (Throwable e) {
                // retry at half resolution
                try {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // inSampleSize 2 halves both sides, so a 4000×3000 image decodes as 2000×1500,
                    // a quarter of the pixels.
                    bmOptions.inSampleSize = 2;
                    thumnail = BitmapFactory.decodeFile(attachment.fullURL, bmOptions);
                } catch (Exception e2) {
                    attachment.setImageErrorInfo();
                    return;
                }

            }
            // decodeFile returns null rather than throwing when it cannot read the file.
            if (thumnail == null) { // the file could not be decoded
                attachment.setImageErrorInfo();
                return;
            }

            MultiInt res = attachment.getThumnailDimensions();
            // Scales the decoded image to the width and height given by the attachment in
            // numbers[0] and numbers[1].
            thumnail = Bitmap.createScaledBitmap(thumnail, res.numbers[0], res.numbers[1], true);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Android ignores the quality value for PNG, which is lossless, so 60 affects only
            // JPEG output.
            if (attachment.isJPG()) thumnail.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
            else thumnail.compress(Bitmap.CompressFormat.PNG, 60, bytes);

            long filename = System.currentTimeMillis();
            // The thumbnail goes into the app cache under the current time in milliseconds plus
            // the file extension, and attachment.thm points to that file.
            attachment.thm = new File(getCacheDir(), String.valueOf(filename) + attachment.fileExt);

            try {
                FileOutputStream fo = new FileOutputStream(attachment.thm);
                fo.write(bytes.toByteArray());
                fo.flush();
                fo.close();
            } catch (IOException e) {
                attachment.setImageErrorInfo();
                e.printStackTrace();
            }

        }
    }

    private void uploadCommentAttachment(PostAttachment commentAttachment) {
        // The flag is set before the task starts, so a send attempt right after picking is already
        // held back; the ImageSubmit_Task2 is given this activity for its callbacks.
        commentImageUpladingTxt.setVisibility(View.VISIBLE);
        commmentImageRemoveBtn.setVisibility(View.VISIBLE);
        ArrayList<PostAttachment> attachments = new ArrayList<>();
        isUploadingAttachment = true;
        attachments.add(commentAttachment);
        ImageSubmit_Task2 uploader = new ImageSubmit_Task2(attachments, this);
        uploader.execute("SUBMIT_ATTACHMENT");

    }

    public void removeCommentImage(View v) {
        // The attachment is replaced with a new empty PostAttachment rather than null, and the
        // flag is cleared so startSubmit sends text only. isUploadingAttachment is not changed;
        // only the upload callback clears it.
        commentImage.setImageBitmap(null);
        commentAttachment = new PostAttachment();
        commentHasImage = false;
        commentImage.setVisibility(View.GONE);
        commImmCard.setVisibility(View.GONE);
        commentImageUpladingTxt.setVisibility(View.GONE);
        commmentImageRemoveBtn.setVisibility(View.GONE);
    }

    private void showCommentImage() {
        // Portrait images get a 450×600 px preview and others 600×450; the image, its card and the
        // uploading label are all sized the same.
        if (commentAttachment.isPortrait()) {
            commentImage.getLayoutParams().width = 450;
            commentImage.getLayoutParams().height = 600;
            commImmCard.getLayoutParams().width = 450;
            commImmCard.getLayoutParams().height = 600;
            commentImageUpladingTxt.getLayoutParams().width = 450;
            commentImageUpladingTxt.getLayoutParams().height = 600;
            // Picasso's fit() waits until the view has been measured and then resizes the image to
            // its bounds.
            Picasso.with(this).load(commentImageUri).fit().into(commentImage);
        } else {
            commentImage.getLayoutParams().width = 600;
            commentImage.getLayoutParams().height = 450;
            commImmCard.getLayoutParams().width = 600;
            commImmCard.getLayoutParams().height = 450;
            commentImageUpladingTxt.getLayoutParams().width = 600;
            commentImageUpladingTxt.getLayoutParams().height = 450;
            Picasso.with(this).load(commentImageUri).fit().into(commentImage);

        }

        // The layout params were changed in place, so requestLayout is needed for the new sizes to
        // take effect.
        commentImageUpladingTxt.requestLayout();
        commImmCard.requestLayout();
        commentImage.requestLayout();
    }

    private PostAttachment generateAttachmentFromUri(Uri imageUri) {
        // Resolves the content URI to a file path with AttachmentController and fills the
        // attachment from that path.
        PostAttachment attatchment = new PostAttachment();
        AttachmentController attCon = new AttachmentController(this);
        String realPath = attCon.getRealPathFromURI(imageUri);
        attatchment.loadDataFromPath(realPath);
        return attatchment;
    }

    @Override
    public void onAttachmentUploaded(int percent) {

    }

    @Override
    public void onAllAttchmentsUploaded() {
        commentImageUpladingTxt.setVisibility(View.GONE);
        isUploadingAttachment = false;


    }

    @Override
    public void postUploadComplete(int newPostId) {

    }

    @Override
    public void onUserBanned() {
        userdata.showBannedDialog();
    }

    /**
     * Hides the picker popup without choosing an image.
     */
    public void hideAttachmentPopUp(View v) {
        commentImageLayout.setVisibility(View.GONE);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Coming from the submit screen, back opens the feed instead of returning to the form; in
        // every other case the activity finishes.
        if (!Constants.PREVIOUS_ACTIVITY.equals("submit")) {
            finish();
            super.onBackPressed();
        } else {
            Intent i = new Intent(this, PostFeed_Activity.class);
            startActivity(i);
        }

    }

    /**
     * Called when an ad closes, so a new ad is already loading for the next love.
     */
    private void loadRewardedVideoAd() {
        ads.adVideo.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());

    }

    //REWARDED VIDEO AD
    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The love is recorded only once the reward is granted, so closing the ad early adds
        // nothing.
        addLoveToPost();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onResume() {
        // Reloads user data if USER_ID is still negative, then forwards the resume to the rewarded
        // video ad.
        if (Constants.USER_ID < 0) userdata.loadUserData();
        ads.adVideo.resume(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        // The ad's pause and destroy are forwarded before the superclass calls, in step with the
        // activity lifecycle.
        ads.adVideo.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ads.adVideo.destroy(this);
        super.onDestroy();
    }

    private final void focusOnView() {
        // The scroll is posted so it runs after layout; before layout, getBottom would still be 0
        // and the view would not move.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, viewCommentCard.getBottom());
            }
        });
    }


    //ANALYTICS
    public void onPostViewAction(String name, int value) {
        Bundle params;
        params = new Bundle();
        params.putString("PostViewAction", name);
        analytics.logEvent("Posts", params);
    }

    //PERMISSION STUFF
    private boolean checkPermission() {
        // Runtime permissions exist from API 23, the first level above LOLLIPOP_MR1; on older
        // devices nothing is requested. Every path returns true, and any request made here runs
        // asynchronously.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkIfAlreadyHavePermission()) {
                return true;
            } else {
                requestForSpecificPermission();
            }
        } else {
            return true;
        }
        return true;
    }

    private boolean checkIfAlreadyHavePermission() {
        // This checks only whether GET_ACCOUNTS has been granted.
        int result = ContextCompat.checkSelfPermission(ViewPost_Activity.this, Manifest.permission.GET_ACCOUNTS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSpecificPermission() {
        // Asks for camera and storage access in one request with code 777; the user's answer
        // arrives later, not in this method.
        ActivityCompat.requestPermissions(ViewPost_Activity.this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);

    }
}
