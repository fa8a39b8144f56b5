/*
 * Shows a swipeable full-screen pager of images, chosen by the "LIST_TYPE" extra. In post mode the
 * images are the attachments of a parcelled Post; in comment mode they are a parcelled list of
 * CommentAttachment. The fields imageURL, width, height and orientation always describe the page
 * on screen. Page-change listeners keep them current, so onSave stores whichever image is visible.
 * Like, love and save act on the Post p, which exists only in post mode. A rewarded video ad is
 * loaded at start; loving a post that isn't yet loved requires watching it, and onRewarded then
 * applies the love. The ad's resume, pause and destroy follow the activity's lifecycle.
 */
package com.torsabex.diyonabudget.View;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Adapters_PagerView.FullscreenCommentImage_Adapter;
import com.torsabex.diyonabudget.Controller.Adapters_PagerView.FullscreenImage_Adapter;
import com.torsabex.diyonabudget.Controller.Utils.FontSetter;
import com.torsabex.diyonabudget.Controller.Utils.ViewAnimator;
import com.torsabex.diyonabudget.DIY_Exception_Handler;
import com.torsabex.diyonabudget.Model.CommentAttachment;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.tutorialFragments.DIY_Tutorial;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class FullScreenImage_Activity extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * Starting page index from the "page" extra. Both modes use it to pick the first image, so it
     * must be within the list's range.
     */
    private int page = 0;
    private FirebaseAnalytics analytics;
    private RewardedVideoAd mAd;
    private RelativeLayout parentLayout;
    private Button like_Btn, love_Btn;

    /**
     * This field, postID and the three below describe the currently shown image. They are
     * rewritten on every page selection and read by onSave.
     */
    String imageURL;
    int postID;
    int width;
    int height;
    int orientation;
    /**
     * Set only in loadPostFullScreen. The like, love and save-colour logic depends on it being
     * non-null.
     */
    Post p;

    /**
     * Filled only in comment mode, from the "imageList" extra.
     */
    ArrayList<CommentAttachment> commentImages;

    //Header views
    ImageView back_Btn;
    Button scrap_btn;
    ConstraintLayout overlayHeader;

    //Footer
    LinearLayout overlayFooter;

    //Pager
    ViewPager imagePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        //Enable crash reporter
        DIY_Exception_Handler.deploy(this, CrashReport_Activity.class);

        analytics = FirebaseAnalytics.getInstance(this);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);
        // The ad starts loading at creation so that mAd.isLoaded() can already be true when the
        // user taps love.
        loadRewardedVideoAd();


        //Get fields
        Bundle b = getIntent().getExtras();
        // An absent type falls back to "empty". That matches neither branch below, so the pager
        // gets no adapter and both overlays keep their layout visibility.
        String listType = b.getString("LIST_TYPE", "empty");
        page = b.getInt("page", 0);

        //Find views
        imagePager = (ViewPager) findViewById(R.id.imageslide_pager);
        parentLayout = (RelativeLayout) findViewById(R.id.fs_parent_view);
        scrap_btn = (Button) findViewById(R.id.fs_scrap_btn);

        LinearLayout postLayout = (LinearLayout) findViewById(R.id.fs_post_overlay_layout);
        LinearLayout commentLayout = (LinearLayout) findViewById(R.id.fs_comm_overlay_layout);

        if(listType.equals("post")) {
            loadPostFullScreen();
            commentLayout.setVisibility(View.GONE);
            postLayout.setVisibility(View.VISIBLE);
        } else if(listType.equals("comment")) {
            loadCommentFullScreen(b);
            commentLayout.setVisibility(View.VISIBLE);
            postLayout.setVisibility(View.GONE);
        }
    }

    public void showFullScreenTutorial() {
        DIY_Tutorial tut = new DIY_Tutorial();
        View scrapView = findViewById(R.id.fs_scrap_btn);
        View pagerView = findViewById(R.id.imageslide_pager);
        // The array holds the pager, the scrap button and the pager again, in that order, and
        // DIY_Tutorial receives it as given.
        View[] views = {  pagerView, scrapView, pagerView };
        tut.showFullScreenTutorial(this, views);
    }

    private void loadRewardedVideoAd() {
        mAd.loadAd("ca-app-pub-3940256099942544/5224354917", new AdRequest.Builder().build());
    }

    private void loadCommentFullScreen(Bundle b) {
        // The list is read from the intent extras again rather than from b. If the list is missing
        // or page is outside it, the get(page) calls below throw.
        commentImages = getIntent().getExtras().getParcelableArrayList("imageList");

        FullscreenCommentImage_Adapter adapter = new FullscreenCommentImage_Adapter(this, commentImages);
        imagePager.setAdapter(adapter);
        // Passing false jumps straight to the starting page without a scroll animation.
        imagePager.setCurrentItem(page, false);
        imageURL = commentImages.get(page).imageURL;
        width = commentImages.get(page).width;
        height = commentImages.get(page).height;
        orientation = commentImages.get(page).rotation;
        // postID comes from the first image, not the current one, so every image in the list is
        // taken to belong to one post.
        postID = commentImages.get(0).postID;

        // initCommentView adds a second listener, so both fire on each swipe. This one and that
        // one write the same four fields.
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                imageURL = commentImages.get(position).imageURL;
                width = commentImages.get(position).width;
                height = commentImages.get(position).height;
                orientation = commentImages.get(position).rotation;
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        initCommentView();
    }



    private void loadPostFullScreen() {
        p =  getIntent().getParcelableExtra("post");
        // Attachments are loaded before the adapter is built, because the adapter and the
        // get(page) calls read p.attachments.
        p.loadPostAttachments();

        postID = p._id;

        FullscreenImage_Adapter adapter = new FullscreenImage_Adapter(this, p.attachments);
        imagePager.setAdapter(adapter);
        imagePager.setCurrentItem(page, false);
        // The thumnail field is what gets stored as the image URL when this page is saved.
        imageURL = p.attachments.get(page).thumnail;
        width = p.attachments.get(page).width;
        height = p.attachments.get(page).height;
        orientation = p.attachments.get(page).rotation;
        initView();

        //Set this as shown
        SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written every time a post opens full screen, whether or not
        // showFullScreenTutorial has run.
        appPref.edit().putBoolean("seeFullScreenTut", false).apply();
    }

    private void initCommentView() {
        back_Btn = (ImageView) findViewById(R.id.fs_back_button);
        // These locals are captured by the page listener below, which updates the username and
        // message text as the user swipes.
        TextView username_txt = (TextView) findViewById(R.id.fs_com_username);
        TextView message_txt = (TextView) findViewById(R.id.fs_com_text);
        overlayFooter = (LinearLayout) findViewById(R.id.fs_comm_overlay_layout);
        overlayHeader = (ConstraintLayout) findViewById(R.id.fs_header);

        // The texts start at the entry for the starting page, matching the image the pager first
        // shows.
        username_txt.setText(commentImages.get(page).username);
        message_txt.setText(commentImages.get(page).message);
        FontSetter.setFont(this, username_txt, FontSetter.FONT_MAINDARK);
        FontSetter.setFont(this, message_txt, FontSetter.FONT_REGULAR);

        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                imageURL = commentImages.get(position).imageURL;
                width = commentImages.get(position).width;
                height = commentImages.get(position).height;
                orientation = commentImages.get(position).rotation;
                username_txt.setText(commentImages.get(position).username);
                message_txt.setText(commentImages.get(position).message);
                imageURL = commentImages.get(position).imageURL;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initView() {

        like_Btn = (Button) findViewById(R.id.fs_like_btn);
        love_Btn = (Button) findViewById(R.id.fs_love_btn);
        back_Btn = (ImageView) findViewById(R.id.fs_back_button);
        // In post mode the footer that toggleOverlay fades is the post overlay. initCommentView
        // points the same field at the comment overlay instead.
        overlayFooter = (LinearLayout) findViewById(R.id.fs_post_overlay_layout);
        overlayHeader = (ConstraintLayout) findViewById(R.id.fs_header);

        //Add OnPageChange event
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                imageURL = p.attachments.get(position).thumnail;
                width = p.attachments.get(position).width;
                height = p.attachments.get(position).height;
                orientation = p.attachments.get(position).rotation;
                // All pages share one Post, so re-applying the backgrounds on each swipe shows the
                // same post-wide like, love and saved state.
                p.getLikeBackgroundResource(like_Btn);
                p.getLoveBackgroundResource(love_Btn);
                p.getSavedBackgroundResource(scrap_btn);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //Colour Buttons
        p.getLikeBackgroundResource(like_Btn);
        p.getSavedBackgroundResource(scrap_btn);
        p.getLoveBackgroundResource(love_Btn);
    }

    /**
     * Header and footer fade independently, so each one flips its own current visibility.
     */
    public void toggleOverlay(View v) {
        ViewAnimator.fadeViewVisibility(overlayHeader);
        ViewAnimator.fadeViewVisibility(overlayFooter);
    }

    /**
     * Valid only in post mode, since p is null otherwise. The like change is delegated entirely to
     * the post, with two null arguments.
     */
    public void onAddLike(View v) {
        Button likeBtn = (Button) v;
        p.changeLikeStatus(likeBtn, null,null);
    }

    /**
     * The item is built from the current-page fields. For example, after swiping to page 2 it
     * stores that page's URL, size and rotation with the shared postID.
     */
    public void onSave(View v) {
        Scrapbook_Item scrap_item = new Scrapbook_Item();
        scrap_item.setPostID(postID);
        scrap_item.setScrap_image_url(imageURL);
        scrap_item.width = width;
        scrap_item.height = height;
        scrap_item.rotation = orientation;

        //Reveal layout
        final Scrap_Dialog scrap_dialog = new Scrap_Dialog(this, scrap_item);
        // The save dialog is a view added on top of the full-screen layout rather than a separate
        // window.
        parentLayout.addView(scrap_dialog);
    }

    public void onLove(View v) {
        // Love for a post that isn't yet loved is granted only after the ad: Continue shows the
        // video, and love is added later in onRewarded. An already-loved post goes straight to
        // addLoveToPost.
        if (!p.loved) {
            if (mAd.isLoaded()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Showing some love").setIcon(R.mipmap._love_selected)
                        .setMessage("Please watch this short video to reward this post with some love")
                        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAd.show();
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                Toast.makeText(this, "'Love' in currently unavailable", Toast.LENGTH_SHORT).show();
            }
        } else {
            addLoveToPost();
        }
    }

    /**
     * Both branches log the same "love" action. changeLoveStatus then updates the post and its
     * button.
     */
    private void addLoveToPost() {
        if (p.loved) {
            onFullscreenAction("love");
        } else {
            onFullscreenAction("love");
        }
        p.changeLoveStatus(love_Btn);
    }

    private void onFullscreenAction(String action) {
        Bundle params = new Bundle();
        params.putString("FullscreenAction", action);
        // Each full-screen action is logged as a "Posts" analytics event with the action name
        // under "FullscreenAction".
        analytics.logEvent("Posts", params);
    }

    public void onReturn(View v) {
        onBackPressed();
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
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // This is the only path that loves a post that wasn't loved: closing the video early
        // without a reward leaves the post unchanged.
        addLoveToPost();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onResume() {
        // The ad instance is resumed, paused and destroyed together with the activity.
        mAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAd.destroy(this);
        super.onDestroy();
    }
}
