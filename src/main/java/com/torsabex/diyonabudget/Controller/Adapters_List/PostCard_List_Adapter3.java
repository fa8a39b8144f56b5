/*
 * Shows a feed of posts as cards in a RecyclerView, with only one window of a larger post cache in
 * the list at a time. loadInitList fills the cache and the first window. loadMore, loadPrev and
 * addToCache start an AsyncUpdate, which reads the next or previous segment on a background thread
 * and then swaps post_list on the main thread. Each PostHolder binds one Post into its card, wires
 * the card's buttons to like, watch, love, report, profile, edit, delete and approval actions, and
 * reports those actions to the PostFeed_List_Listener. Global state in Constants carries the
 * current user, admin flag, open post and profile target between this adapter and the activities
 * it starts.
 */
package com.torsabex.diyonabudget.Controller.Adapters_List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Adapters_PagerView.ImageCollageFormatter;
import com.torsabex.diyonabudget.Controller.Server.PostSubmit_ServerTask;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.TimeAgo;
import com.torsabex.diyonabudget.Controller.Utils.ViewAnimator;
import com.torsabex.diyonabudget.Model.CachePostList;
import com.torsabex.diyonabudget.Model.FontManager;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.FullScreenImage_Activity;
import com.torsabex.diyonabudget.View.PostFeed_List_Listener;
import com.torsabex.diyonabudget.View.Profile_Activity;
import com.torsabex.diyonabudget.View.Report_Window;
import com.torsabex.diyonabudget.View.Submit_Activity;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import java.util.ArrayList;

public class PostCard_List_Adapter3 extends  RecyclerView.Adapter<PostCard_List_Adapter3.PostHolder>  {
    /**
     * Rows the adapter shows. loadInitList refills this same object, while AsyncUpdate replaces
     * the reference with a new segment list.
     */
    private ArrayList<Post> post_list;
    private RecyclerView recyclerView;
    private PostFeed_List_Listener listener;
    /**
     * Number of card attachments counted since the last onFinishedLoading call; it goes back to 0
     * each time it reaches post_list.size().
     */
    private int loadedViewCount = 0;
    /**
     * Read only in the PostHolder constructor, so a change reaches only holders created after it.
     */
    public boolean showPostApprovalLayout = false;

    /**
     * Holds all loaded posts; post_list is the section of it between sectionBounds.numbers[0] and
     * numbers[1].
     */
    public CachePostList POST_CACHE;
    private FontManager fontManager;



    public PostCard_List_Adapter3(ArrayList<Post> post_list, RecyclerView recyclerView, PostFeed_List_Listener listner, FontManager manager) {
        this.post_list = post_list;
        this.recyclerView = recyclerView;
        this.listener = listner;

        POST_CACHE = new CachePostList();
        fontManager = manager;
    }

    @Override
    public void onViewAttachedToWindow(PostHolder holder) {
        super.onViewAttachedToWindow(holder);
        loadedViewCount++;
        if (loadedViewCount == post_list.size()){
            loadedViewCount = 0;
            listener.onFinishedLoading();
        }
    }

    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.post_card, parent, false);
        return new PostHolder(v);
    }

    @Override
    public int getItemViewType(int position){
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public void onBindViewHolder(final PostHolder holder, int position) {
        Post p = post_list.get(position);
        holder.bindPost(p);

        // Holders are never handed back to the recycled pool. bindPost turns several views on or
        // off without setting them back, for example the type banner and the image counter, so a
        // reused holder would keep them from an earlier post.
        holder.setIsRecyclable(false);

    }

    @Override
    public int getItemCount() {
        return post_list.size();
    }

    /**
     * Deletes the post through Post.removeFromDatabase, then drops the first row with the same _id
     * and redraws every row. The approval decline button and the edit-menu delete button both use
     * it.
     */
    private void removePost(Post p){
        p.removeFromDatabase(p._id);
        for (int i = 0; i < post_list.size(); i++){
            if (post_list.get(i)._id == p._id){
                post_list.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the cache from posts and fills post_list with the cache's first posts. The existing
     * list object is cleared and reused; a new one is made only if it is null.
     */
    public void loadInitList(ArrayList<Post> posts){
        POST_CACHE.createPostCache(posts);
        if (post_list == null){
            post_list = new ArrayList<>();
        }
        post_list.clear();

        post_list.addAll(POST_CACHE.loadFirstsPosts());


        notifyDataSetChanged();
    }

    /**
     * Starts a "DOWN" load only while the cache holds more posts than the current section's upper
     * bound. For example, with 50 cached posts and an upper bound of 30 it returns true, but at an
     * upper bound of 50 it returns false and starts nothing.
     */
    public boolean loadMore(){
        if (POST_CACHE.getCacheSize() > POST_CACHE.sectionBounds.numbers[1]) {
            new AsyncUpdate().execute("DOWN");
            return true;
        } else {
            return false;
        }

    }

    /**
     * Starts an "UP" load only when the current section does not begin at cache index 0. The
     * return value tells the caller whether a load began.
     */
    public boolean loadPrev(){

        if (POST_CACHE.sectionBounds.numbers[0] > 0) {
            new AsyncUpdate().execute("UP");
            return true;
        }
        return false;
    }

    /**
     * An empty batch starts no task. It sets snapTo to -1 and still calls onFinishedLoading, so
     * the caller's loading state ends either way.
     */
    public void addToCache(ArrayList<Post> posts){
        if (!posts.isEmpty()) {

            new AsyncUpdate().loadPostsAndExecute(posts);
        } else {
            POST_CACHE.snapTo = -1;
            listener.onFinishedLoading();
        }
    }

    /**
     * Reports a failure to the listener only when no posts are on screen; with rows already shown,
     * the failure is ignored.
     */
    public void loadingFailed(){
        if (post_list.isEmpty()){
            listener.onLoadFailed();
        }
    }

    /**
     * Refreshes the post opened in ViewPost_Activity. Only posts.get(0) is used, and only when its
     * _id equals Constants.CURRENT_POST and CURRENT_POST_POSITION is not -1; both values are set
     * by viewPostLoader. Every row with that id is replaced and given a partial change payload.
     */
    public void updatePostInList(ArrayList<Post> posts){
        if (posts.size() > 0) {
            if (Constants.CURRENT_POST == posts.get(0)._id) {
                if (Constants.CURRENT_POST_POSITION > -1) {
                    for (int i = 0; i < post_list.size(); i++){
                        if (post_list.get(i)._id == posts.get(0)._id){
                            post_list.set(i, posts.get(0));
                            notifyItemChanged(i, posts.get(0));
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one card's views and its bound post. The click handlers read the post from post2, so
     * they act on the post bound most recently.
     */
    public class PostHolder extends RecyclerView.ViewHolder{
        TextView username_txt;
        TextView date_txt;
        TextView message_txt;
        TextView noImage_message_Txt;
        TextView likeCount_txt;
        TextView comments_txt;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        private final LinearLayout menuOP_layout;

        TextView love_overlay_count;
        TextView numberOfImages_txt;
        Button optionsBtn;
        private Button optionsHideBtn;
        private final CardView optionsMenu;
        private final Button commentsView;
        public Post post2;
        private Button like_button;
        private final Button menu_like_btn;
        private final Button menu_watch_button;

        private final Button menu_love_btn;
        private final Button menu_report_btn;
        private final Button menu_profile_btn;

        private final Button menu_edit_btn;
        private final Button menu_delete_btn;


        CardView card_view;

        private final LinearLayout postTypeBanner_layout;
        private final TextView questionStatus;
        private final LinearLayout pollOverlay;
        LinearLayout extraImages;
        RelativeLayout image3_layout;
        private final RelativeLayout baOverlay;
        private final ImageView imageAfter;
        private final TextView textAfter;

        /**
         * Looks up all card views once. The approval buttons are wired here rather than in
         * bindPost, since they act through post2 and getAdapterPosition at click time.
         */
        PostHolder(View v) {
            super(v);
            card_view = (CardView) v.findViewById(R.id.post_card);

            username_txt = (TextView) v.findViewById(R.id.post_username);
            date_txt = (TextView) v.findViewById(R.id.post_dateposted);
            message_txt = (TextView) v.findViewById(R.id.post_message);
            noImage_message_Txt = (TextView) v.findViewById(R.id.post_noImageMessage_txt);
            likeCount_txt = (TextView) v.findViewById(R.id.post_likes);
            comments_txt = (TextView) v.findViewById(R.id.post_comments);
            image1 = (ImageView) v.findViewById(R.id.post_image1);

            image2 = (ImageView)v.findViewById(R.id.post_image2);
            image3 = (ImageView)v.findViewById(R.id.post_image3);

            menuOP_layout = (LinearLayout)v.findViewById(R.id.post_extra_options_layout);

            love_overlay_count = (TextView)v.findViewById(R.id.pc_love_icon_count);
            numberOfImages_txt = (TextView)v.findViewById(R.id.post_ex_images);

            optionsBtn = (Button) v.findViewById(R.id.post_menu_button);
            optionsHideBtn = (Button) v.findViewById(R.id.post_menu_button_hide);
            optionsMenu = (CardView) v.findViewById(R.id.options_menu);
            commentsView = (Button) v.findViewById(R.id.post_comments_button);

            like_button = (Button) v.findViewById(R.id.post_like_button);
            menu_like_btn = (Button) v.findViewById(R.id.post_menu_like_button);
            menu_watch_button = (Button) v.findViewById(R.id.post_menu_watch_button);

            menu_love_btn = (Button)v.findViewById(R.id.post_menu_love_button);

            menu_report_btn = (Button)v.findViewById(R.id.post_menu_report_button);
            menu_profile_btn = (Button)v.findViewById(R.id.post_menu_profile_button);

            menu_edit_btn = (Button)v.findViewById(R.id.post_menu_edit_button);
            menu_delete_btn = (Button)v.findViewById(R.id.post_menu_delete_button);


            postTypeBanner_layout = (LinearLayout)v.findViewById(R.id.postTypeLayout);
            questionStatus = (TextView)v.findViewById(R.id.post_question_status);
            pollOverlay = (LinearLayout)v.findViewById(R.id.post_poll_layout);

            extraImages = (LinearLayout) card_view.findViewById(R.id.post_ex_image_layout);
            image3_layout = (RelativeLayout) card_view.findViewById(R.id.post_image3_layout);

            baOverlay = (RelativeLayout)card_view.findViewById(R.id.post_ba_layout);
            imageAfter = (ImageView)card_view.findViewById(R.id.post_image_after);
            textAfter = (TextView)card_view.findViewById(R.id.post_ba_a);

            // When this is true, the approval bar is shown. Accept approves the post on the server
            // and removes its row, and decline deletes it through removePost.
            if (showPostApprovalLayout){
                final ConstraintLayout postApproval_Layout = (ConstraintLayout) card_view.findViewById(R.id.post_menu_approval_layout);
                Button approvaAcceptBtn = (Button) card_view.findViewById(R.id.post_menu_accept_button);
                Button approvaDeclineBtn = (Button) card_view.findViewById(R.id.post_menu_decline_button);

                postApproval_Layout.setVisibility(View.VISIBLE);
                approvaAcceptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        approvePost();

                    }
                });
                approvaDeclineBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removePost(post2);
                    }
                });


            }

        }



        /**
         * post2 has to be set first because every helper reads it. displayMedia runs after
         * displayPostInfo because displayBackdrop overwrites message_txt and shows
         * noImage_message_Txt, which displayPostInfo hid.
         */
        void bindPost(final Post p){
            post2 = p;
            registerButtonListeners();
            setFonts();
            displayPostInfo();
            displayMedia();

            displayPostTypeOverlay();
            setLoveCounter();

        }

        /**
         * Fills the header text and counters. The no-image title is hidden here and shown again
         * only by displayBackdrop.
         */
        private void displayPostInfo() {
            //POST MAIN INFO
            username_txt.setText(post2.username);
            date_txt.setText(TimeAgo.getTimeAgo(post2.dateSubmitted));
            message_txt.setText(post2.title);
            noImage_message_Txt.setVisibility(View.GONE);

            likeCount_txt.setText(String.valueOf(post2.likeCount));
            comments_txt.setText(String.valueOf(post2.commentCount));
        }

        /**
         * The counter is hidden at 0 and shown from 1 up. Text is written only from 2 up, so a
         * count of exactly 1 keeps whatever text the view already holds.
         */
        private void setLoveCounter() {
            //simple number never animate
            if (post2.loveCount > 0){
                love_overlay_count.setVisibility(View.VISIBLE);
                if (post2.loveCount > 1) {
                    love_overlay_count.setText(String.valueOf(post2.loveCount));
                }
            } else {
                love_overlay_count.setVisibility(View.GONE);
            }
        }


        /**
         * Picks the media layout: no images gives a backdrop, type 3 gives a before/after montage,
         * and all other posts get the image collage.
         */
        private void displayMedia(){
            if (post2.numberOfImages == 0){
                displayBackdrop();
            } else {
                if (post2.type == 3){
                    displayMontage();
                } else {
                    displayPostImages();
                }
            }
        }

        /**
         * Both branches load the backdrop into image1. In this layout the title moves into the
         * no-image message and message_txt shows the post's message instead.
         */
        private void displayBackdrop(){
            if (post2.backdrop == 0){
                post2.setBackdropImage(image1);
            } else {
                post2.setBackdropImage(image1);
            }

            numberOfImages_txt.setVisibility(View.GONE);
            noImage_message_Txt.setVisibility(View.VISIBLE);
            noImage_message_Txt.setText(post2.title);
            message_txt.setText(post2.message);
        }

        /**
         * Needs at least two attachments: index 0 fills image1 (before) and index 1 fills
         * imageAfter. The "after" image and label loop a fade animation over it.
         */
        private void displayMontage(){
            post2.attachments.get(1).loadAttachmentThumnailToImageView(imageAfter);
            post2.attachments.get(0).loadAttachmentThumnailToImageView(image1);

            image1.setVisibility(View.VISIBLE);
            imageAfter.setVisibility(View.VISIBLE);
            textAfter.setVisibility(View.VISIBLE);

            Animation anim = AnimationUtils.loadAnimation(imageAfter.getContext(), R.anim.fadeloop_anim);
            imageAfter.startAnimation(anim);

            Animation anim2 = AnimationUtils.loadAnimation(textAfter.getContext(), R.anim.fadeloop_anim);
            textAfter.startAnimation(anim2);
        }

        /**
         * ImageCollageFormatter lays out up to three image views from the attachments. With 4 or
         * more images the counter reads "+N images"; for example, 5 images gives "+2 images".
         * Below 4 the counter is hidden.
         */
        private void displayPostImages(){
            ImageCollageFormatter imageFormatter = new ImageCollageFormatter();
            final ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
            imageViews.add(image1);
            imageViews.add(image2);
            imageViews.add(image3);

            registerImageListeners(image1);
            registerImageListeners(image2);
            registerImageListeners(image3);

            imageFormatter.alterPostCardLayout(imageViews, extraImages, image3_layout, post2.attachments);

            if (post2.numberOfImages < 4){
                numberOfImages_txt.setVisibility(View.GONE);
            } else {
                numberOfImages_txt.setText("+" + (post2.numberOfImages - 3) + " images");
            }
        }

        /**
         * Builds a listener that switches on the clicked view's id. The captured view v only
         * supplies a Context for the profile and report cases, so the same factory serves every
         * card button.
         */
        private View.OnClickListener postItemClick(final View v){
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()){
                        case R.id.post_card:
                            loadViewPost(false);
                            break;
                        case R.id.post_username:
                            Constants.PROFILE_OF_USER = post2.op_Id;
                            goToProfile(v.getContext(), post2);
                            break;
                        case R.id.post_like_button:
                            // Updates both like buttons and the count, then repaints the menu
                            // copy. The sign sent to the listener comes from post2.liked as read
                            // after changeLikeStatus: false sends +1, true sends -1.
                            post2.changeLikeStatus(like_button, menu_like_btn, likeCount_txt);
                            post2.getLikeBackgroundResource(menu_like_btn);
                            if (!post2.liked){
                                listener.onPostAction("like", 1);
                            } else {
                                listener.onPostAction("like", -1);
                            }
                            break;
                        case R.id.post_menu_like_button:
                            // Same as the card like button, with the two buttons in swapped roles
                            // so both stay in step whichever one was pressed.
                            post2.changeLikeStatus(menu_like_btn, like_button, likeCount_txt);
                            post2.getLikeBackgroundResource(like_button);
                            if (!post2.liked) {
                                listener.onPostAction("like", 1);
                            } else {
                                listener.onPostAction("like", -1);
                            }

                            break;
                        case R.id.post_menu_watch_button:
                            // As with likes, the sign comes from post2.watched after
                            // changeWatchedStatus runs.
                            post2.changeWatchedStatus(menu_watch_button);
                            if (!post2.watched) {
                                listener.onPostAction("watch", 1);
                            } else {
                                listener.onPostAction("watch", -1);
                            }

                            break;

                        case R.id.post_comments_button:
                            loadViewPost(true);
                            break;
                        case R.id.post_menu_button:
                            ViewAnimator.animateViewVisibility(optionsMenu, View.VISIBLE);
                            break;
                        case R.id.post_menu_button_hide:
                            ViewAnimator.animateViewVisibility(optionsMenu, View.GONE);
                            break;

                        case R.id.post_menu_love_button:
                            // Only un-loving changes the status here, and it reports -1. Loving
                            // reports +1 and hands the post and button to showVideoAd, with no
                            // status change in this method.
                            if (post2.loved == true){
                                post2.changeLoveStatus(menu_love_btn);
                                listener.onPostAction("love", -1);
                            } else {
                                listener.onPostAction("love", 1);
                                listener.showVideoAd(post2, menu_love_btn);
                            }

                            break;

                        case R.id.post_menu_report_button:
                            reportPost(v.getContext(), post2);
                            break;
                        case R.id.post_menu_profile_button:
                            goToProfile(v.getContext(), post2);
                            break;

                        default:
                            break;

                    }
                }
            };
            return click;
        }

        /**
         * Wires the card's buttons and paints their liked, watched and loved states from post2.
         */
        private void registerButtonListeners() {
            // Posted so it runs after layout, when the menu's width is known; before layout
            // getWidth returns 0. It moves the options menu right by three times its width.
            optionsMenu.post(new Runnable() {
                @Override
                public void run() {
                    int width = optionsMenu.getWidth() * 3;
                    optionsMenu.setTranslationX(width);
                }
            });
            commentsView.setOnClickListener(postItemClick(commentsView));
            // The hide button is dispatched by its own id, so passing commentsView only sets which
            // view supplies the Context.
            optionsHideBtn.setOnClickListener(postItemClick(commentsView));
            optionsBtn.setOnClickListener(postItemClick(optionsBtn));
            username_txt.setOnClickListener(postItemClick(username_txt));
            card_view.setOnClickListener(postItemClick(card_view));
            like_button.setOnClickListener(postItemClick(like_button));
            menu_like_btn.setOnClickListener(postItemClick(menu_like_btn));
            menu_watch_button.setOnClickListener(postItemClick(menu_watch_button));

            post2.getLikeBackgroundResource(like_button);
            post2.getLikeBackgroundResource(menu_like_btn);
            post2.getWatchedBackgroundResource(menu_watch_button);
            post2.getLoveBackgroundResource(menu_love_btn);

            menu_love_btn.setOnClickListener(postItemClick(menu_love_btn));
            menu_report_btn.setOnClickListener(postItemClick(menu_report_btn));
            menu_profile_btn.setOnClickListener(postItemClick(menu_profile_btn));

            //check if the op is viewing and unhide the edit button
            if (Constants.USER_ID == post2.op_Id){
                //User is the OP of the post now make the buttons editable
                menuOP_layout.setVisibility(View.VISIBLE);

                menu_edit_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        editPost();

                    }
                });

                menu_delete_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removePost(post2);
                        Toast.makeText(card_view.getContext(), "Deleted", Toast.LENGTH_SHORT).show();

                    }
                });
            } else {
                menuOP_layout.setVisibility(View.GONE);
            }

            // Admins get edit and delete on every post, even when the author check above hid the
            // row. For an author who is also an admin, the same listeners are set a second time.
            if (Constants.ADMIN){
                menuOP_layout.setVisibility(View.VISIBLE);

                menu_edit_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        editPost();

                    }
                });

                menu_delete_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removePost(post2);
                        Toast.makeText(card_view.getContext(), "Deleted", Toast.LENGTH_SHORT).show();

                    }
                });
            }


        }

        /**
         * Opens Submit_Activity in edit mode with the post and its _id, and records the feed as
         * the previous activity in Constants.
         */
        private void editPost(){
            Intent i = new Intent(card_view.getContext(), Submit_Activity.class);
            i.putExtra("post", post2);
            i.putExtra("edit", post2._id);
            Constants.PREVIOUS_ACTIVITY = "post feed";
            card_view.getContext().startActivity(i);

        }

        /**
         * Uses the shared FontManager typefaces; FONT_DARK is used for the counters and the
         * no-image title.
         */
        private void setFonts(){
            username_txt.setTypeface(fontManager.FONT_MAIN);
            date_txt.setTypeface(fontManager.FONT_LIGHT);
            message_txt.setTypeface(fontManager.FONT_MAIN);
            noImage_message_Txt.setTypeface(fontManager.FONT_DARK);
            likeCount_txt.setTypeface(fontManager.FONT_DARK);
            comments_txt.setTypeface(fontManager.FONT_DARK);

        }

        /**
         * Shows a banner for type 2 (unanswered question), 22 (answered question), 3
         * (before/after) and 4 (poll). Any other type leaves the banner and overlays as the layout
         * defines them. Type 3 sets no banner colour.
         */
        private void displayPostTypeOverlay() {
            if (post2.type == 2){
                postTypeBanner_layout.setVisibility(View.VISIBLE);
                questionStatus.setVisibility(View.VISIBLE);
                questionStatus.setTypeface(fontManager.FONT_DARK);
                questionStatus.setText(R.string.unanswered);
                postTypeBanner_layout.setBackgroundResource(R.color.unanswered_bg);
            } else if (post2.type == 22){
                postTypeBanner_layout.setVisibility(View.VISIBLE);
                questionStatus.setVisibility(View.VISIBLE);
                questionStatus.setTypeface(fontManager.FONT_DARK);
                questionStatus.setText(R.string.answered);
                postTypeBanner_layout.setBackgroundResource(R.color.answered_bg);
            } else if (post2.type == 3){
                postTypeBanner_layout.setVisibility(View.VISIBLE);
                baOverlay.setVisibility(View.VISIBLE);
            } else if (post2.type == 4){
                postTypeBanner_layout.setVisibility(View.VISIBLE);
                postTypeBanner_layout.setBackgroundResource(R.color.pollbg);
                pollOverlay.setVisibility(View.VISIBLE);
            }
        }

        //NAVIGATION
        private void loadViewPost(boolean goToComments){
            // Shows the loading state before the activity starts. The post is added to the intent
            // later, inside viewPostLoader.
            listener.showLoading();
            Intent intent = new Intent(card_view.getContext(), ViewPost_Activity.class);


            if (goToComments){
                intent.putExtra("GO_TO_COMMENTS", true);
            } else {
                intent.putExtra("GO_TO_COMMENTS", false);
            }
            new viewPostLoader().execute(intent);
        }

        /**
         * Adds the post to the intent and records the open post's id and row in Constants on a
         * worker thread, then starts the activity on the main thread. updatePostInList uses those
         * two Constants later to find the row to refresh.
         */
        private class viewPostLoader extends AsyncTask<Intent, Void, Intent> {
            @Override
            protected Intent doInBackground(Intent... intents) {
                intents[0].putExtra("post", post2);
                Constants.CURRENT_POST = post2._id;
                // getAdapterPosition gives NO_POSITION (-1) if the row is no longer bound, and
                // updatePostInList then does nothing.
                Constants.CURRENT_POST_POSITION = getAdapterPosition();
                return intents[0];
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                startIntent(intent);
            }
        }

        public void startIntent(Intent intent){
            card_view.getContext().startActivity(intent);
        }

        /**
         * Hides the options menu, sends "APPROVE_POST" with the post id to the server task, and
         * removes the row at once, without waiting for the server reply.
         */
        private void approvePost() {
            ViewAnimator.animateViewVisibility(optionsMenu, View.GONE);
            PostSubmit_ServerTask postApprover = new PostSubmit_ServerTask(true);
            postApprover.execute("APPROVE_POST", String.valueOf(post2._id));

            // Read once: after notifyItemRemoved the holder's adapter position is NO_POSITION.
            int position = getAdapterPosition();
            post_list.remove(position);
            notifyItemRemoved(position);
            // Rebinds rows from the removed position on so that positions after it are up to date;
            // for example, removing row 2 from 6 rows leaves 5 and marks rows 2 to 6.
            notifyItemRangeChanged(position, post_list.size());
        }

        /**
         * A tap on any collage image opens the post, as a tap on the card does. Returning true
         * from the long-click listener consumes the long press, so it does not also count as a
         * click.
         */
        private void registerImageListeners(ImageView v){

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadViewPost(false);

                }
            });

        }
    }

    /**
     * Builds an intent for FullScreenImage_Activity with list type "post", the page index to open,
     * and the post.
     */
    private void loadFullScreen(Context con, Post post, int page){
        Intent i = new Intent(con, FullScreenImage_Activity.class);
        i.putExtra("LIST_TYPE", "post");
        i.putExtra("page", page);
        i.putExtra("post", post);
        con.startActivity(i);
    }

    /**
     * Passes the profile target through Constants rather than the intent, which carries no extras.
     * It also marks the profile as not the viewer's own and shows the loading state first.
     */
    private void goToProfile(Context con, Post post){
        listener.showLoading();
        Intent profileIntent = new Intent(con, Profile_Activity.class);
        Constants.PROFILE_OF_USER = post.op_Id;
        Constants.SELF_PROFILE = false;
        con.startActivity(profileIntent);
    }

    /**
     * Casts the context to Activity to reach its fragment manager, so con has to be an Activity
     * context. The dialog is given the post id before it is shown under the tag "REPORT".
     */
    private void reportPost(Context con, Post post){
        Report_Window reporter = new Report_Window();
        reporter.setPostID(post._id);
        reporter.show(((Activity) con).getFragmentManager(), "REPORT");
    }

    /**
     * The task runs with "UP", "DOWN" or "ADD". doInBackground gets the segment from the cache, and
     * onPostExecute points post_list at it on the main thread, where the list is read.
     */
    private class AsyncUpdate extends AsyncTask<String, Integer, Boolean>{
        /**
         * Batch to add to the cache; set only by loadPostsAndExecute and used only by "ADD".
         */
        ArrayList<Post> posts;
        ArrayList<Post> segment;
        /**
         * Set in doInBackground and read in onPostExecute to choose which snap method to call.
         */
        String type;

        /**
         * Stores the batch before execute so that doInBackground can read it.
         */
        public void loadPostsAndExecute(ArrayList<Post> posts){
            this.posts = posts;
            this.execute("ADD");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (segment != null) {
                post_list.clear();
                post_list = segment;
            }
            notifyDataSetChanged();
            listener.onFinishedLoading();
            if (type.equals("DOWN")){
                listener.snapToLastPostUP(POST_CACHE.snapTo);
            } else if (type.equals("UP")){
                listener.snapToLastPostDOWN(POST_CACHE.snapTo);
            } else if (type.equals("ADD")){
                listener.snapToLastPostUP(POST_CACHE.snapTo);
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            type = strings[0];
            if (type.equals("UP")) {
                segment = POST_CACHE.loadPrevSegment();


                return true;

            } else if (type.equals("DOWN")){
                segment = POST_CACHE.loadNextSegment();


                return true;

            } else if (type.equals("ADD") && !posts.isEmpty()){
                POST_CACHE.addToCache(posts);
                segment = POST_CACHE.loadNextSegment();

            }
            return null;
        }
    }
}
