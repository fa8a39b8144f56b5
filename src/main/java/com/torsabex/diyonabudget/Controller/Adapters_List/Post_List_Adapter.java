/*
 * Shows Post objects as cards in a RecyclerView, with a PostHolder filling each card from one
 * post: text, counts, a type banner, a love counter, an image and, when showReportStatus is set,
 * report details. Posts arrive through updateList, which appends them and tells the
 * Profile_List_Listener whether loading completed or came back empty; loadingFailed passes
 * failures on the same way. reloadReportedList empties the list and starts a ProfileLoader_Task
 * that is handed this adapter. Tapping a card notifies the listener and then opens
 * ViewPost_Activity with the post.
 */
package com.torsabex.diyonabudget.Controller.Adapters_List;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Server.ProfileLoader_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.FontSetter;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.Profile_List_Listener;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import java.util.ArrayList;

public class Post_List_Adapter extends RecyclerView.Adapter<Post_List_Adapter.PostHolder> {
    /**
     * Backing list, read by position in getItemId, onBindViewHolder and getItemCount; it is the
     * same object the caller passed in, so the clear in reloadReportedList also empties the
     * caller's list.
     */
    public ArrayList<Post> post_list;
    /**
     * When true, cards whose post has reportValues show the report type and message, and opening a
     * post adds the REPORTED extra.
     */
    private boolean showReportStatus;
    Profile_List_Listener listener;

    public Post_List_Adapter(ArrayList<Post> post_list, boolean showReportStatus, Profile_List_Listener listener) {
        this.post_list = post_list;
        this.showReportStatus = showReportStatus;
        this.listener = listener;

    }


    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_list, parent, false);

        PostHolder vh = new PostHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its post's _id.
        return post_list.get(position)._id;
    }


    @Override
    public void onBindViewHolder(final PostHolder holder, int position) {
        Post p = post_list.get(position);
        holder.bindPost(p);
        // Marking the holder non-recyclable keeps RecyclerView from reusing it for another post,
        // so a view made visible for one post, such as report_layout, which bindPost never hides
        // again, does not show on a different post.
        holder.setIsRecyclable(false);


    }

    /**
     * Deletes the post through Post.removeFromDatabase, then removes only the first list entry
     * with the same _id; a post not in the list leaves the list unchanged but still triggers a
     * full redraw.
     */
    private void removePost(Post p){
        p.removeFromDatabase(p._id);

        for(int i=0;i<post_list.size();i++){
            if(post_list.get(i)._id == p._id){
                post_list.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The list is emptied, and the display told so, before the reported-posts load starts, so
     * whatever updateList later appends begins from an empty list.
     */
    public void reloadReportedList(Context con){
        post_list.clear();
        notifyDataSetChanged();

        String type = "REPORTED_POSTS";
        ProfileLoader_Task populator = new ProfileLoader_Task(con, this);
        // The task gets the load type, the viewed profile's user id as text and "0", and holds
        // this adapter.
        populator.execute(type, String.valueOf(Constants.PROFILE_OF_USER), "0");
    }

    /**
     * Appends rather than replaces: with 10 posts shown and 5 new ones, the list grows to 15 and
     * onLoadingComplete fires once. A null or empty batch leaves the list and display untouched
     * and only calls onLoadingEmpty.
     */
    public void updateList(ArrayList<Post> posts) {
        if (posts != null && !posts.isEmpty()) {
            // Recreates the list if it was set to null, so addAll has a target.
            if (post_list == null) post_list = new ArrayList<>();
            post_list.addAll(posts);

            notifyDataSetChanged();
            listener.onLoadingComplete();
        }else listener.onLoadingEmpty();



    }

    /**
     * Only forwards the failure to the listener; the list is left as it was.
     */
    public void loadingFailed(){
        listener.onLoadingFailed();
    }



    @Override
    public int getItemCount() {
        return post_list.size();
    }


    /**
     * Inner, non-static class, so each holder reads the adapter's showReportStatus and listener
     * directly.
     */
    public class PostHolder extends RecyclerView.ViewHolder {

        public CardView card_view;
        public Button like_button;
        TextView username_txt, message_txt, comments_txt, likeCount_txt, date_txt, questionStatus_txt, reportType_txt, reportMessage_txt, numberOfImages_txt, love_overlay_count;

        ImageView image_view;
        LinearLayout question_layout, poll_layout, love_overlay, report_layout;

        public PostHolder(View v) {
            super(v);
            card_view = (CardView) v.findViewById(R.id.cardView);
            image_view = (ImageView) v.findViewById(R.id.imageView6);
            username_txt = (TextView) v.findViewById(R.id.pf_username_txt);
            message_txt = (TextView) v.findViewById(R.id.pf_title_txt);
            comments_txt = (TextView) v.findViewById(R.id.pf_comments_txt);
            likeCount_txt = (TextView) v.findViewById(R.id.pf_likes_txt);
            date_txt = (TextView) v.findViewById(R.id.pf_date_txt);
            question_layout = (LinearLayout) v.findViewById(R.id.pf_type_overlay);
            poll_layout = (LinearLayout) v.findViewById(R.id.pf_poll_layout);
            questionStatus_txt = (TextView) v.findViewById(R.id.pf_questionStatus_txt);
            love_overlay = (LinearLayout) v.findViewById(R.id.pf_love_overlay);
            love_overlay_count = (TextView) v.findViewById(R.id.pf_love_icon_count);
            numberOfImages_txt = (TextView) v.findViewById(R.id.pf_numberofimages_txt);
            report_layout = (LinearLayout) v.findViewById(R.id.post_list_report_layout);
            reportType_txt = (TextView) v.findViewById(R.id.report_type_txt);
            reportMessage_txt = (TextView) v.findViewById(R.id.report_message_txt);
            like_button = (Button) v.findViewById(R.id.pf_like_button);

        }

        /**
         * Fonts are applied on every bind, before the content is filled in.
         */
        public void bindPost(Post p) {
            setFont();
            setView(p);

        }


        private void setView(final Post p) {
            username_txt.setText(p.username);
            // An empty message falls back to the post's title, so the card still shows some text.
            if (p.message.length() > 0) {
                message_txt.setText(p.message);
            } else {
                message_txt.setText(p.title);
            }
            // Concatenating with "" makes setText receive a string; a plain int would be taken as
            // a resource id.
            comments_txt.setText("" + p.commentCount);
            likeCount_txt.setText("" + p.likeCount);
            date_txt.setText(p.originalDate);

            loadPostBanner(p);
            loadLoveCounter(p);
            loadPostImage(p);



            card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPost(p);
                }
            });


            // Both conditions must hold; otherwise report_layout keeps the visibility it was
            // inflated with.
            if (showReportStatus) {
                if (p.reportValues != null) {
                    report_layout.setVisibility(View.VISIBLE);
                    reportType_txt.setText(p.reportValues.type);
                    reportMessage_txt.setText(p.reportValues.message);

                }
            }

        }

        /**
         * Chooses by image count: above 1 shows the first attachment's thumbnail plus a label, so
         * 3 gives "3 images"; exactly 1 shows the thumbnail without a label; 0 or less falls back
         * to Post.setBackdropImage. Only the first attachment is ever loaded here.
         */
        private void loadPostImage(Post p){
            if(p.numberOfImages > 1) {
                image_view.setVisibility(View.VISIBLE);
                numberOfImages_txt.setVisibility(View.VISIBLE);
                numberOfImages_txt.setText(p.numberOfImages + " images");

                p.attachments.get(0).loadAttachmentThumnailToImageView(image_view);
            }else if(p.numberOfImages > 0){
                image_view.setVisibility(View.VISIBLE);
                numberOfImages_txt.setVisibility(View.GONE);
                p.attachments.get(0).loadAttachmentThumnailToImageView(image_view);
            }else{
                p.setBackdropImage(image_view);
                numberOfImages_txt.setVisibility(View.GONE);
            }
        }


        /**
         * Type 2 gets the question banner styled as unanswered, type 22 the same banner styled as
         * answered, type 4 the poll background with poll_layout shown, and any other type hides
         * the banner.
         */
        private void loadPostBanner(Post p){
            if (p.type == 2) {
                question_layout.setVisibility(View.VISIBLE);
                questionStatus_txt.setVisibility(View.VISIBLE);

                setupPostQuestion(question_layout, questionStatus_txt, p.type);
            } else if (p.type == 22) {
                question_layout.setVisibility(View.VISIBLE);
                questionStatus_txt.setVisibility(View.VISIBLE);

                setupPostQuestion(question_layout, questionStatus_txt, p.type);

            } else if (p.type == 4) {
                question_layout.setVisibility(View.VISIBLE);
                question_layout.setBackgroundResource(R.color.pollbg);
                poll_layout.setVisibility(View.VISIBLE);

            } else {
                question_layout.setVisibility(View.GONE);

            }
        }

        private void loadLoveCounter(Post p){
            if (p.loveCount > 0) {
                love_overlay.setVisibility(View.VISIBLE);
                love_overlay_count.setVisibility(View.VISIBLE);
                // The number is only written when loveCount is above 1; with exactly 1 the overlay
                // shows whatever text the layout already holds. For loveCount 3 the text becomes
                // "3".
                if(p.loveCount > 1)
                    love_overlay_count.setText(String.valueOf(p.loveCount));
            } else {
                love_overlay.setVisibility(View.GONE);
                love_overlay_count.setVisibility(View.GONE);

            }
        }

        private void setFont() {
            FontSetter.setFont(card_view.getContext(), message_txt, FontSetter.FONT_REGULAR);
            FontSetter.setFont(card_view.getContext(), comments_txt, FontSetter.FONT_REGULAR);
            FontSetter.setFont(card_view.getContext(), likeCount_txt, FontSetter.FONT_REGULAR);
            FontSetter.setFont(card_view.getContext(), username_txt, FontSetter.FONT_MAINLIGHT);
            FontSetter.setFont(card_view.getContext(), date_txt, FontSetter.FONT_LIGHT);
            FontSetter.setFont(card_view.getContext(), numberOfImages_txt, FontSetter.FONT_DARK);
            FontSetter.setFont(card_view.getContext(), love_overlay_count, FontSetter.FONT_DARK);

        }

        /**
         * Only type 2 counts as unanswered; any other value, in practice 22 from loadPostBanner,
         * gets the answered colour and text.
         */
        private void setupPostQuestion(LinearLayout questionLayout, TextView questionStatus, int type) {
            if (type == 2) {
                questionLayout.setBackgroundResource(R.color.unanswered_bg);
                questionStatus.setText("Unanswered");
            } else {
                questionLayout.setBackgroundResource(R.color.answered_bg);
                questionStatus.setText("Answered");

            }

        }



        /**
         * The listener is told before the activity starts. The post travels in the "post" extra,
         * the same key Scrapbook_Adapter uses when it opens ViewPost_Activity.
         */
        private void viewPost(final Post p) {
            listener.onGotoPost();
            Intent intent = new Intent(card_view.getContext(), ViewPost_Activity.class);

            if(showReportStatus){
                intent.putExtra("REPORTED", true);
            }
            intent.putExtra("post", p);
            card_view.getContext().startActivity(intent);
        }


    }
}
