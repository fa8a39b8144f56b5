/*
 * Feeds a RecyclerView of post cards from post_list, which holds only the current window of a
 * larger CachePostList. loadInitList fills the window from the start of the cache; loadMore,
 * loadPrev and addToCache run an AsyncUpdate that swaps in the next, previous or newly extended
 * segment and then tells the PostFeed_List_Listener where to scroll. Each PostHolder binds one
 * Post: text, images, type banner and click handlers that open the post, its comments, the
 * author's profile or toggle a like. Opening a post records its ID and adapter position in
 * Constants, which updatePostInList later uses to replace that card with a refreshed copy.
 */
package com.torsabex.diyonabudget.Controller.Adapters_List;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Adapters_PagerView.ImageCollageFormatter;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.TimeAgo;
import com.torsabex.diyonabudget.Model.CachePostList;
import com.torsabex.diyonabudget.Model.FontManager;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.FullScreenImage_Activity;
import com.torsabex.diyonabudget.View.PostFeed_List_Listener;
import com.torsabex.diyonabudget.View.Profile_Activity;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import java.util.ArrayList;

public class PostCard_List_Adapter extends RecyclerView.Adapter<PostCard_List_Adapter.PostHolder> {
    /**
     * Source of every segment shown; sectionBounds.numbers holds the start and end of the window
     * currently copied into post_list.
     */
    public CachePostList POST_CACHE;
    public boolean showPostApprovalLayout = false;
    private ArrayList<Post> post_list;
    private PostFeed_List_Listener listener;
    private RecyclerView recyclerView;
    /**
     * Counts views attached since the last reset; used only to detect when every card of the
     * current list has been attached once.
     */
    private int loadedViewCount = 0;
    private FontManager fontManager;

    public PostCard_List_Adapter(ArrayList<Post> post_list, RecyclerView recyclerView, PostFeed_List_Listener listner, FontManager manager) {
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
        // With 10 posts, the tenth attach resets the counter to 0 and fires onFinishedLoading
        // once; attaches beyond that start a new count.
        if (loadedViewCount == post_list.size()) {
            loadedViewCount = 0;
            listener.onFinishedLoading();
        }
    }

    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_card2, parent, false);
        return new PostHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id does not follow a post when the list is reordered or
        // replaced.
        return position;
    }

    @Override
    public void onBindViewHolder(PostHolder holder, int position) {
        Post p = post_list.get(position);
        holder.bindPost(p);
        // Holders are never recycled, so each bind starts from freshly inflated views; bindPost
        // depends on this because it hides views with GONE and never makes them visible again.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return post_list.size();
    }

    /**
     * Deletes the post from the local database, then removes only the first list entry with the
     * same _id before refreshing every row.
     */
    private void removePost(Post p) {
        p.removeFromDatabase(p._id);
        for (int i = 0; i < post_list.size(); i++) {
            if (post_list.get(i)._id == p._id) {
                post_list.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The cache is rebuilt from posts and the window reset to its first segment; a null post_list
     * is replaced so the rest can run.
     */
    public void loadInitList(ArrayList<Post> posts) {
        POST_CACHE.createPostCache(posts);
        if (post_list == null) post_list = new ArrayList<>();
        post_list.clear();
        post_list.addAll(POST_CACHE.loadFirstsPosts());
        notifyDataSetChanged();
    }

    public boolean loadMore() {
        boolean asyncHaneded = false;
        // A next segment exists only when the cache holds more posts than the window's upper
        // bound, e.g. a cache of 60 with bounds ending at 40 loads more; with bounds ending at 60
        // it returns false and nothing runs.
        if (POST_CACHE.getCacheSize() > POST_CACHE.sectionBounds.numbers[1]) {
            AsyncUpdate a = new AsyncUpdate();
            a.execute("DOWN");
            asyncHaneded = true;
        }
        return asyncHaneded;
    }

    public boolean loadPrev() {
        boolean asyncHaneded = false;
        // A previous segment exists only when the window does not start at index 0.
        if (POST_CACHE.sectionBounds.numbers[0] > 0) {
            AsyncUpdate a = new AsyncUpdate();
            a.execute("UP");
            asyncHaneded = true;
        }
        return asyncHaneded;
    }

    public void addToCache(ArrayList<Post> posts) {
        if (!posts.isEmpty()) {
            AsyncUpdate a = new AsyncUpdate();
            a.loadPostsAndExecute(posts);
        } else {
            // With nothing new, snapTo of -1 is left on the cache and the listener is told loading
            // ended, without any list change.
            POST_CACHE.snapTo = -1;
            listener.onFinishedLoading();
        }
    }

    public void loadingFailed() {
        // A failure is reported only while no posts are shown, so a failed later page leaves the
        // visible list in place.
        if (post_list.isEmpty()) listener.onLoadFailed();
    }

    public void updatePostInList(ArrayList<Post> posts) {
        if (posts != null && posts.size() > 0) {
            // Only the first post of the argument is considered, and it replaces cards only when
            // it is the post last opened through loadViewPost, which set CURRENT_POST and
            // CURRENT_POST_POSITION; every card with a matching _id is replaced and its row
            // changed with the new post as payload.
            if (Constants.CURRENT_POST == posts.get(0)._id) {
                if (Constants.CURRENT_POST_POSITION > -1) {
                    for (int i = 0; i < post_list.size(); i++) {
                        if (post_list.get(i)._id == posts.get(0)._id) {
                            post_list.set(i, posts.get(0));
                            notifyItemChanged(i, posts.get(0));
                        }
                    }
                }
            }
        }

    }

    /**
     * Opens the full-screen image viewer for this post at the given image page, with "post" as the
     * list type.
     */
    private void loadFullScreen(Context con, Post post, int page) {
        Intent i = new Intent(con, FullScreenImage_Activity.class);
        i.putExtra("LIST_TYPE", "post");
        i.putExtra("page", page);
        i.putExtra("post", post);
        con.startActivity(i);
    }

    private void goToProfile(Context con, Post post) {
        listener.showLoading();
        Intent profileIntent = new Intent(con, Profile_Activity.class);
        // The intent carries no extras; the user to show is handed over through these static
        // Constants fields, with SELF_PROFILE cleared so it is treated as another user's profile.
        Constants.PROFILE_OF_USER = post.op_Id;
        Constants.SELF_PROFILE = false;
        con.startActivity(profileIntent);
    }

    /**
     * Holds the views of one post card; bindPost fills them from post2, which click handlers and
     * viewPostLoader read later.
     */
    public class PostHolder extends RecyclerView.ViewHolder {
        CardView card_view;
        TextView username_txt, date_txt, message_txt, likeCount_txt, comments_txt, numberOfImages_txt;
        private TextView message_txt2;
        ImageView image1, image2, image3;
        TextView love_overlay_count;
        public Post post2;
        private final LinearLayout shadowLayout;
        private final Button commentsView;
        private final LinearLayout postTypeBanner_layout;
        private final TextView questionStatus;
        private final LinearLayout pollOverlay;
        private final ImageView imageAfter;
        private final TextView textAfter;
        private Button like_button;
        LinearLayout extraImages;
        RelativeLayout image3_layout;
        private final RelativeLayout baOverlay;


        PostHolder(View v) {
            super(v);
            card_view = (CardView) v.findViewById(R.id.post_card);
            username_txt = (TextView) v.findViewById(R.id.post_username);
            date_txt = (TextView) v.findViewById(R.id.post_dateposted);
            message_txt = (TextView) v.findViewById(R.id.post_message);
            message_txt2 = (TextView) v.findViewById(R.id.post_message2);
            likeCount_txt = (TextView) v.findViewById(R.id.post_likes);
            comments_txt = (TextView) v.findViewById(R.id.post_comments);
            image1 = (ImageView) v.findViewById(R.id.post_image1);
            image2 = (ImageView) v.findViewById(R.id.post_image2);
            image3 = (ImageView) v.findViewById(R.id.post_image3);
            love_overlay_count = (TextView) v.findViewById(R.id.pc_love_icon_count);
            numberOfImages_txt = (TextView) v.findViewById(R.id.post_ex_images);
            shadowLayout = (LinearLayout) v.findViewById(R.id.shadow_layout);
            commentsView = (Button) v.findViewById(R.id.post_comments_button);
            like_button = (Button) v.findViewById(R.id.post_like_button);
            postTypeBanner_layout = (LinearLayout) v.findViewById(R.id.postTypeLayout);
            questionStatus = (TextView) v.findViewById(R.id.post_question_status);
            pollOverlay = (LinearLayout) v.findViewById(R.id.post_poll_layout);

            extraImages = (LinearLayout) card_view.findViewById(R.id.post_ex_image_layout);
            image3_layout = (RelativeLayout) card_view.findViewById(R.id.post_image3_layout);
            baOverlay = (RelativeLayout) card_view.findViewById(R.id.post_ba_layout);
            imageAfter = (ImageView) card_view.findViewById(R.id.post_image_after);
            textAfter = (TextView) card_view.findViewById(R.id.post_ba_a);

        }

        /**
         * Order matters only in that post2 is set first, since every later step reads it.
         */
        void bindPost(Post p) {

            post2 = p;
            registerButtonListeners();
            setFonts();
            displayPostInfo();
            displayMedia();
            displayPostTypeOverlay();
            setLoveCounter();
        }

        private void displayPostInfo() {
            // A username of the literal text "null" is shown as "User".
            if (post2.username.equals("null")) {
                username_txt.setText("User");
            } else {
                username_txt.setText(post2.username);
            }
            date_txt.setText(TimeAgo.getTimeAgo(post2.dateSubmitted));
            // Falls back to the title when the message is empty.
            String message = (post2.message != "" && !post2.message.isEmpty()) ? post2.message : post2.title;
            Log.i("--- ", "displayPostInfo:  TITLE + " + post2.title);

            // Posts with images show the message in the overlay text beside the shadow; posts
            // without images hide that shadow and show the message in the second text view
            // instead.
            if (post2.numberOfImages > 0) {
                message_txt.setText(message);
                message_txt2.setVisibility(View.GONE);
            } else {
                shadowLayout.setVisibility(View.GONE);
                message_txt2.setText(message);
                message_txt.setVisibility(View.GONE);
            }
            likeCount_txt.setText(String.valueOf(post2.likeCount));
            comments_txt.setText(String.valueOf(post2.commentCount));
        }

        private void setLoveCounter() {
            // One love shows the overlay without setting its text, so the layout's own text stays;
            // two or more replace it with the count, e.g. 5 shows "5".
            if (post2.loveCount > 0) {
                love_overlay_count.setVisibility(View.VISIBLE);
                if (post2.loveCount > 1) {
                    love_overlay_count.setText(String.valueOf(post2.loveCount));
                }
            } else {
                love_overlay_count.setVisibility(View.GONE);
            }
        }

        private void displayMedia() {
            // Posts without images get a backdrop, type 3 posts a before/after pair, and all
            // others the image collage.
            if (post2.numberOfImages == 0) {
                displayBackdrop();
            } else if (post2.type == 3) {
                displayMontage();
            } else {
                displayPostImages();
            }
        }

        private void displayBackdrop() {
            if (post2.backdrop == 0) {
                post2.setBackdropImage(image1);
            } else {
                post2.setBackdropImage(image1);
            }
            numberOfImages_txt.setVisibility(View.GONE);
            // Overwrites the message text set in displayPostInfo with post2.message, which for an
            // empty message differs from the title chosen there.
            message_txt.setText(post2.message);
        }

        private void displayMontage() {
            // With two or more attachments, attachment 0 goes to image1 and attachment 1 to the
            // after image, whose image and label fade in a loop over it; with one, only image1 is
            // filled.
            if (post2.attachments.size() > 1) {
                post2.attachments.get(1).loadAttachmentThumnailToImageView(imageAfter);
                post2.attachments.get(0).loadAttachmentThumnailToImageView(image1);
                image1.setVisibility(View.VISIBLE);
                imageAfter.setVisibility(View.VISIBLE);
                textAfter.setVisibility(View.VISIBLE);
                imageAfter.startAnimation(AnimationUtils.loadAnimation(imageAfter.getContext(), R.anim.fadeloop_anim));
                textAfter.startAnimation(AnimationUtils.loadAnimation(textAfter.getContext(), R.anim.fadeloop_anim));
            } else {
                // Any exception while loading the single image, such as an empty attachment list,
                // is dropped and image1 keeps its layout state.
                try {
                    post2.attachments.get(0).loadAttachmentThumnailToImageView(image1);
                    image1.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        }

        private void displayPostImages() {
            ImageCollageFormatter imageFormatter = new ImageCollageFormatter();
            ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
            imageViews.add(image1);
            imageViews.add(image2);
            imageViews.add(image3);
            registerImageListeners(image1);
            registerImageListeners(image2);
            registerImageListeners(image3);
            // The three image views are passed with the extra-images row and the third image's
            // container, so the formatter can lay them out from the attachment list.
            imageFormatter.alterPostCardLayout(imageViews, extraImages, image3_layout, post2.attachments);

            // Up to three images need no counter; beyond that the remainder is shown, e.g. 7
            // images reads "+4 images".
            if (post2.numberOfImages < 4) {
                numberOfImages_txt.setVisibility(View.GONE);
            } else {
                numberOfImages_txt.setText("+" + (post2.numberOfImages - 3) + " images");
            }

        }

        private void registerImageListeners(ImageView v) {

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Consume long clicks so they don't trigger anything else
                    return true;
                }
            });

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Tapping any collage image opens the post without jumping to comments.
                    loadViewPost(false);
                }
            });

        }

        /**
         * One factory serves all card buttons and dispatches on the clicked view's id; v is kept
         * only for its context when opening a profile.
         */
        private View.OnClickListener postItemClick(final View v) {
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.post_username:
                            Constants.PROFILE_OF_USER = post2.op_Id;
                            goToProfile(v.getContext(), post2);
                            break;
                        case R.id.post_card:
                            loadViewPost(false);
                            break;
                        case R.id.post_comments_button:
                            loadViewPost(true);
                            break;
                        case R.id.post_like_button:
                            // The like delta sent to the listener is chosen from post2.liked as it
                            // stands after changeLikeStatus returns.
                            post2.changeLikeStatus(like_button, null, likeCount_txt);
                            if (!post2.liked) {
                                listener.onPostAction("like", +1);
                            } else {
                                listener.onPostAction("like", -1);
                            }

                            break;
                    }
                }
            };
            return click;
        }

        private void registerButtonListeners() {
            commentsView.setOnClickListener(postItemClick(commentsView));
            username_txt.setOnClickListener(postItemClick(username_txt));
            card_view.setOnClickListener(postItemClick(card_view));
            like_button.setOnClickListener(postItemClick(like_button));
            // Sets the like button's background from the post's current like state, which binding
            // needs because the button is not otherwise reset.
            post2.getLikeBackgroundResource(like_button);
        }

        private void setFonts() {
            username_txt.setTypeface(fontManager.FONT_MAIN);
            date_txt.setTypeface(fontManager.FONT_LIGHT);
            message_txt.setTypeface(fontManager.FONT_MAIN);
            likeCount_txt.setTypeface(fontManager.FONT_DARK);
            comments_txt.setTypeface(fontManager.FONT_DARK);
        }

        private void displayPostTypeOverlay() {
            // Type 2 shows an unanswered banner, 22 an answered one, 3 the before/after overlay
            // and 4 the poll overlay; other types leave the banner as the layout defines it.
            if (post2.type == 2) {
                postTypeBanner_layout.setVisibility(View.VISIBLE);
                questionStatus.setVisibility(View.VISIBLE);
                questionStatus.setTypeface(fontManager.FONT_DARK);
                questionStatus.setText(R.string.unanswered);
                postTypeBanner_layout.setBackgroundResource(R.color.unanswered_bg);
            } else if (post2.type == 22) {
                postTypeBanner_layout.setVisibility(View.VISIBLE);
                questionStatus.setVisibility(View.VISIBLE);
                questionStatus.setTypeface(fontManager.FONT_DARK);
                questionStatus.setText(R.string.answered);
                postTypeBanner_layout.setBackgroundResource(R.color.answered_bg);
            } else if (post2.type == 3) {
                postTypeBanner_layout.setVisibility(View.VISIBLE);
                baOverlay.setVisibility(View.VISIBLE);
            } else if (post2.type == 4) {
                postTypeBanner_layout.setVisibility(View.VISIBLE);
                postTypeBanner_layout.setBackgroundResource(R.color.pollbg);
                pollOverlay.setVisibility(View.VISIBLE);
            }
        }

        private void loadViewPost(boolean goToComments) {
            // The loading indicator is shown before the background task, so it is visible until
            // the listener hides it after the activity starts.
            listener.showLoading();
            Intent intent = new Intent(card_view.getContext(), ViewPost_Activity.class);
            if (goToComments) {
                intent.putExtra("GO_TO_COMMENTS", true);
            } else {
                intent.putExtra("GO_TO_COMMENTS", false);
            }
            viewPostLoader viewPost = new viewPostLoader();
            viewPost.execute(intent);
        }

        /**
         * Attaches the post and records which post and adapter position were opened, then starts
         * the activity from onPostExecute on the main thread.
         */
        private class viewPostLoader extends AsyncTask<Intent, Void, Intent> {

            @Override
            protected Intent doInBackground(Intent... params) {
                params[0].putExtra("post", post2);
                Constants.CURRENT_POST = post2._id;
                // getAdapterPosition can return -1 for a card no longer in the adapter, which
                // makes updatePostInList skip replacing it later.
                Constants.CURRENT_POST_POSITION = getAdapterPosition();
                return params[0];
            }

            @Override
            protected void onPostExecute(Intent result) {
                super.onPostExecute(result);
                startIntent(result);
            }
        }

        public void startIntent(Intent intent) {
            card_view.getContext().startActivity(intent);
        }
    }

    /**
     * Loads a cache segment off the main thread. The type is "UP", "DOWN" or "ADD". post_list is
     * replaced with the new segment on the main thread, and then the list is refreshed and
     * scrolled.
     */
    private class AsyncUpdate extends AsyncTask<String, Integer, Boolean> {
        /**
         * Set in doInBackground from the first argument and read in onPostExecute to choose the
         * scroll direction.
         */
        String type;
        ArrayList<Post> posts;
        /**
         * Stays null unless a segment was loaded, so an "ADD" with no posts leaves post_list as it
         * was.
         */
        ArrayList<Post> segment;

        public void loadPostsAndExecute(ArrayList<Post> posts) {
            this.posts = posts;
            execute("ADD");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (segment != null) {
                // The old list is cleared before the field is pointed at the segment, so a list
                // first handed in by the caller is emptied too.
                post_list.clear();
                post_list = segment;
            }
            notifyDataSetChanged();
            listener.onFinishedLoading();
            // "DOWN" and "ADD" both scroll with snapToLastPostUP, "UP" with snapToLastPostDOWN,
            // each using the cache's snapTo index.
            if (type.equals("DOWN")) {
                listener.snapToLastPostUP(POST_CACHE.snapTo);
            } else if (type.equals("UP")) {
                listener.snapToLastPostDOWN(POST_CACHE.snapTo);
            } else if (type.equals("ADD")) {
                listener.snapToLastPostUP(POST_CACHE.snapTo);
            }

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            type = strings[0];
            // Only "UP" and "DOWN" return true; "ADD" returns null.
            Boolean b = null;
            if (type.equals("UP")) {
                segment = POST_CACHE.loadPrevSegment();
                b = true;
            } else if (type.equals("DOWN")) {
                segment = POST_CACHE.loadNextSegment();
                b = true;
            } else if (type.equals("ADD")) {
                if (!posts.isEmpty()) {
                    // New posts are appended to the cache first, so the following next-segment
                    // load can include them.
                    POST_CACHE.addToCache(posts);
                    segment = POST_CACHE.loadNextSegment();
                }
            }
            return b;
        }
    }

}
