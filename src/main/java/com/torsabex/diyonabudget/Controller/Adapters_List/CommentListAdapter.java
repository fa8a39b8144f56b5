/*
 * Shows a post's comments in a RecyclerView, with one extra footer row after the last comment.
 * Each CommentHolder fills in a comment's text, like state and optional image, and wires taps that
 * open the post, a profile, a full-screen gallery, the options panel or a delete animation.
 * Comment_Server_Task is handed this adapter to fetch comments: updateList appends a page and
 * loadList replaces the list, and these report completion, emptiness or failure to a
 * Profile_List_Listener when one was given. The footer compares the list size with commentCount to
 * decide whether a load-more button shows.
 */
package com.torsabex.diyonabudget.Controller.Adapters_List;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Controller.Server.Comment_Server_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.FontSetter;
import com.torsabex.diyonabudget.Controller.Utils.TimeAgo;
import com.torsabex.diyonabudget.Model.Comment;
import com.torsabex.diyonabudget.Model.CommentAttachment;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.CommentOptions;
import com.torsabex.diyonabudget.View.FullScreenImage_Activity;
import com.torsabex.diyonabudget.View.Profile_Activity;
import com.torsabex.diyonabudget.View.Profile_List_Listener;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CommentListAdapter extends RecyclerView.Adapter<CommentListAdapter.CommentHolder>
{
    /**
     * Set only by the listener constructor; every listener call checks it first, so the
     * three-argument constructor, which leaves listener null, never reaches the listener.
     */
    private boolean fromProfile=false;

    private ArrayList<Comment> comment_list;
    /**
     * Total comment count the footer compares against: 0 and -1 hide the footer, and any other
     * value shows load more while fewer comments are held.
     */
    private int commentCount;

    /**
     * Rebuilt from comment_list each time a comment image is opened full screen.
     */
    private ArrayList<CommentAttachment> comment_images;
    private RecyclerView listView;

    private Profile_List_Listener listener;

    /**
     * Variant with no listener, so the data functions skip all loading callbacks.
     */
    public CommentListAdapter(ArrayList<Comment> data, RecyclerView listView, int commentCount)
    {
        this.comment_list = data;
        this.listView=listView;
        this.comment_images=new ArrayList<>();
        this.commentCount=commentCount;

    }

    public CommentListAdapter(ArrayList<Comment> data, RecyclerView listView, int commentCount, Profile_List_Listener listener)
    {
        this.comment_list = data;
        this.listView=listView;
        this.comment_images=new ArrayList<>();
        this.commentCount=commentCount;
        this.listener=listener;

        // Marks the profile variant so that updateList, loadList and listLoadFailed notify the
        // listener.
        fromProfile=true;

    }

    @Override
    public CommentListAdapter.CommentHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment, parent, false);
        CommentHolder vh = new CommentHolder(inflatedView);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so the IDs of later rows shift when a comment is
        // removed.
        return position;
    }

    @Override
    public void onBindViewHolder(final CommentListAdapter.CommentHolder holder, int position)
    {
        try
        {
            // The position one past the last comment is the footer row that getItemCount adds;
            // with 5 comments, position 5 is the footer.
            if(position==comment_list.size())
            {
                //bind footer
                holder.bindFooter();
            }
            else
            {
                final Comment c=comment_list.get(position);
                holder.bindComment(c);
                // Comment rows are kept out of the recycled pool, so a holder with another
                // comment's listeners is never reused for this row.
                holder.setIsRecyclable(false);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On the profile screen a tap opens the comment's post from the local
                        // database; on any other screen it opens the options panel.
                        if(Constants.CURRENT_ACTIVITY.equals("profile"))
                        {
                            Post p=new Post(holder.card_view.getContext());
                            // A false result from loadPostFromDB is treated as a deleted post, so
                            // a toast is shown instead of opening it.
                            if(!p.loadPostFromDB(c.postID))
                            {
                                Toast.makeText(holder.card_view.getContext(),"This post has been deleted",Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                viewPost(holder.itemView, p);
                            }
                        }
                        else
                        {
                            holder.commentOptions.showOptions();
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public int getItemCount() {
        // One more than the comments for the footer, so an empty list still has one row.
        return comment_list.size()+1;
    }

    //region DATA FUNCTIONS
    public void updateList(ArrayList<Comment> data)
    {
        // Appends a further page. An empty page changes nothing, but the profile listener still
        // hears that loading is complete.
        if(data.size()>0) {
            comment_list.addAll(data);
            // Posting to the list view runs the notify and the listener callback on the UI
            // thread's message queue.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    if (fromProfile) {
                        listener.onLoadingComplete();
                    }
                }
            });
        }
        else
        {
            if(fromProfile) {
                listener.onLoadingComplete();
            }
        }
    }

    /**
     * Replaces the whole list and notifies directly, so it has to be called on the UI thread. An
     * empty result keeps the old rows and reports onLoadingEmpty instead of onLoadingComplete.
     */
    public void loadList(ArrayList<Comment> data)
    {
        if(data.size()>0) {
            comment_list.clear();
            comment_list.addAll(data);
            notifyDataSetChanged();

            if(fromProfile)
            {
                listener.onLoadingComplete();
            }
        }
        else{
            if(fromProfile)
            {
                listener.onLoadingEmpty();
            }
        }
    }

    /**
     * Only the profile variant reacts to a failed load.
     */
    public void listLoadFailed()
    {
        if(fromProfile)
        {
            listener.onLoadingFailed();
        }
    }


    //endregion

    private void viewPost(View v, Post p)
    {
        //display post
        Intent i=new Intent(v.getContext(),ViewPost_Activity.class);
        Bundle b=new Bundle();
        b.putInt("pID",0);
        // The Post goes to ViewPost_Activity as the "post" extra.
        i.putExtra("post",p);
        Log.i("--- ","viewPost: "+System.currentTimeMillis());
        v.getContext().startActivity(i);
    }

    private void loadMoreComments()
    {
        Comment_Server_Task populator=new Comment_Server_Task(this);
        populator.isLoadMore=true;
        // The offset is the number of comments already held, so with 10 shown the request asks for
        // comments from offset 10. isLoadMore is set on the task before it runs.
        populator.execute("GET_MORE_COMMENTS", String.valueOf(Constants.CURRENT_POST),String.valueOf(Constants.USER_ID),String.valueOf(comment_list.size()));

    }

    public void refreshComments()
    {
        Comment_Server_Task populator=new Comment_Server_Task(this);
        // Asks for the first page of Constants.CURRENT_POST again, with no offset.
        populator.execute("GET_COMMENTS",String.valueOf(Constants.CURRENT_POST),String.valueOf(Constants.USER_ID));

    }

    //region VIEW HOLDER
    class CommentHolder extends RecyclerView.ViewHolder {

        CardView card_view;
        ImageView comment_image;
        TextView username_txt;
        TextView message_txt;
        TextView likeCount_txt;
        TextView dateTime_txt;

        /**
         * com_layout holds the comment body and com_more_layout the footer; each bind makes one of
         * them visible and hides the other.
         */
        LinearLayout com_more_layout,com_layout;
        TextView com_noMore_txt;
        Button com_more_btn;

        Button like_button;
        CardView comment_image_layout;


        CommentOptions commentOptions;

        CommentHolder(View v) {
            super(v);

            card_view=(CardView)v.findViewById(R.id.commentholder);

            username_txt=(TextView)v.findViewById(R.id.comment_username_txt);
            message_txt=(TextView)v.findViewById(R.id.comment_message_txt);
            likeCount_txt=(TextView)v.findViewById(R.id.comment_like_count);
            dateTime_txt=(TextView)v.findViewById(R.id.comment_date_txt);
            like_button=(Button)v.findViewById(R.id.comment_like_btn);

            comment_image=(ImageView)v.findViewById(R.id.comment_image);
            comment_image_layout=(CardView)v.findViewById(R.id.com_im_layout);

            // The options panel is built over the same row view.
            commentOptions=new CommentOptions(v);

            com_layout=(LinearLayout)v.findViewById(R.id.com_layout);
            com_more_layout=(LinearLayout)v.findViewById(R.id.com_more_layout);
            com_noMore_txt=(TextView)v.findViewById(R.id.com_nomore_txt);
            com_more_btn=(Button)v.findViewById(R.id.com_more_btn);
        }

        /**
         * Comment rows and the footer share one layout, so binding a comment hides the footer
         * parts and closes the options panel.
         */
        void bindComment(final Comment comment)
        {
            setCommentData(comment);
            registerButtonListeners(comment);
            setCommentImage(comment);
            com_layout.setVisibility(View.VISIBLE);
            com_more_layout.setVisibility(View.GONE);

            commentOptions.opt_layout.setVisibility(View.INVISIBLE);
            commentOptions.hideOptions();

        }

        private void setCommentData(Comment comment)
        {
            // A username that is the literal text "null" is shown as "User".
            if(comment.username.equals("null"))
            {
                username_txt.setText("User");
            }
            else {
                username_txt.setText(comment.username);
            }
            message_txt.setText(comment.message);
            // Any run of lowercase letters followed by :// and then everything up to a space or
            // newline becomes a link; the empty scheme prefix keeps the matched text as the URL.
            Pattern httpPattern=Pattern.compile("[a-z]+:\\/\\/[^ \\n]*");
            Linkify.addLinks(message_txt, httpPattern,"");
            dateTime_txt.setText(TimeAgo.getTimeAgo(comment.dateTime));
            likeCount_txt.setText(String.valueOf(comment.likeCount));

            FontSetter.setFont(username_txt.getContext(),username_txt,FontSetter.FONT_DARK);
            // The typeface is loaded from the assets on every bind.
            message_txt.setTypeface(Typeface.createFromAsset(message_txt.getContext().getAssets(), "fonts/app_font2.otf"));
            dateTime_txt.setTypeface(Typeface.createFromAsset(dateTime_txt.getContext().getAssets(), "fonts/app_font2.otf"));
        }

        private void registerButtonListeners(final Comment comment)
        {
            // Both like buttons, in the row and in the options panel, are set to match the
            // comment's like state.
            comment.getLikeBackgroundResource(like_button);
            comment.getLikeBackgroundResource(commentOptions.opt_like_button);
            commentOptions.opt_profile_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(card_view.getContext(), Profile_Activity.class);
                    // The profile to show is passed through Constants and not the intent, so these
                    // values must be set before startActivity.
                    Constants.PROFILE_OF_USER = comment.postUserID;
                    Constants.SELF_PROFILE = false;
                    card_view.getContext().startActivity(profileIntent);
                }
            });

            like_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLikeStatus(comment);
                }
            });

            commentOptions.opt_like_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLikeStatus(comment);
                }
            });
            commentOptions.opt_back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentOptions.hideOptions();
                }
            });
            message_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Constants.CURRENT_ACTIVITY != "profile") {
                        commentOptions.showOptions();
                    }
                }
            });
            //SHOW DELETE BUTTON
            if(Constants.hasOPPrivileges(comment.postUserID))
            {
                // The delete button shows only when hasOPPrivileges passes for the comment's
                // poster, and is hidden otherwise.
                commentOptions.opt_delete_button.setVisibility(View.VISIBLE);
                commentOptions.opt_delete_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteComment(comment);
                    }
                });
            }
            else
            {
                commentOptions.opt_delete_button.setVisibility(View.GONE);
            }
        }

        private void setCommentImage(final Comment comment)
        {
            if(comment.hasAttachment)
            {
                comment_image_layout.setVisibility(View.VISIBLE);
                // The full image URL is built from the poster's user ID and the attachment's file
                // path plus ".jpg", and stored on the attachment before the thumbnail loads.
                comment.commentAttachment.fullURL="http://images.example/app/publicImages/user"+comment.postUserID+"/"+
                        comment.commentAttachment.filePath+".jpg";

                comment.commentAttachment.loadAttachmentThumnailToImageView(comment_image);
                comment_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(Constants.CURRENT_ACTIVITY.equals("profile"))
                        {
                            Post p=new Post(card_view.getContext());
                            if(!p.loadPostFromDB(comment.postID))
                            {
                                Toast.makeText(card_view.getContext(),"This post has been deleted",Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                viewPost(comment_image, p);
                            }
                        }
                        else
                        {
                            commentOptions.showOptions();
                        }
                        // The gallery opens after either branch, so on the profile screen both the
                        // post and the gallery are started.
                        showFullScreenImages(view);
                    }
                });
            }
            else
            {
                comment_image_layout.setVisibility(View.GONE);
            }
        }

        private void changeLikeStatus(Comment comment)
        {
            // addLike updates the comment, the count is read back afterwards, and both buttons are
            // refreshed so the row and the panel agree.
            comment.addLike(like_button);
            likeCount_txt.setText(String.valueOf(comment.likeCount));

            comment.getLikeBackgroundResource(like_button);
            comment.getLikeBackgroundResource(commentOptions.opt_like_button);
        }

        private void deleteComment(final Comment comment)
        {
            // The row slides out first; the server delete and the local removal wait for
            // onAnimationEnd, 800 ms later.
            Animation animation = AnimationUtils.loadAnimation(card_view.getContext(), R.anim.push_left_in);
            animation.setDuration(800);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    BackgroundWorker b=new BackgroundWorker();
                    // The server delete is started without waiting for its result before the
                    // comment is removed from the list.
                    b.execute("deleteComment",String.valueOf(comment._id));

                    // Removed by object and not by position, then every row is rebound.
                    comment_list.remove(comment);
                    notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            card_view.startAnimation(animation);

        }

        private void showFullScreenImages(View v)
        {
            CommentAttachment commentAttachment=new CommentAttachment();
            comment_images = new ArrayList<>();
            // The gallery gets the attachments of every loaded comment and always opens at page 0,
            // not at the tapped image.
            comment_images = commentAttachment.getCommentImages(comment_list);
            Intent i = new Intent(v.getContext(), FullScreenImage_Activity.class);
            i.putExtra("LIST_TYPE","comment");
            i.putExtra("page", 0);
            i.putExtra("imageList", comment_images);
            v.getContext().startActivity(i);
        }

        /**
         * The footer is hidden when commentCount is 0 or -1 or when every comment is loaded; with
         * a count of 25 and 10 held, it shows "Load more comments".
         */
        void bindFooter()
        {
            com_more_layout.setVisibility(View.VISIBLE);
            com_layout.setVisibility(View.GONE);

            if(commentCount==0)
            {
                com_more_layout.setVisibility(View.GONE);
            }
            else if(commentCount==-1)
            {
                com_more_btn.setVisibility(View.GONE);
                com_more_layout.setVisibility(View.GONE);
            }
            else if(comment_list.size()<commentCount)
            {
                com_noMore_txt.setVisibility(View.GONE);
                com_more_btn.setVisibility(View.VISIBLE);
                com_more_btn.setText("Load more comments");
                com_more_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMoreComments();
                        // The text set here lasts until the footer is bound again after the list
                        // changes, and that bind sets it back to "Load more comments".
                        com_more_btn.setText("loading...");
                    }
                });
            }
            else
            {
                com_more_btn.setVisibility(View.GONE);
                com_more_layout.setVisibility(View.GONE);
            }
        }
    }
    //endregion
}
