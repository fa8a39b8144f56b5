/*
 * Models one post: its author, text, dates, counts, image details and the current user's like,
 * love, watch and save state. A post is filled from server JSON by decryptDBMessage, built locally
 * from attachments, or rebuilt from a Parcel whose read order must match writeToParcel. Each flag
 * is paired with the ID of the user's server record for that action. The change*Status methods
 * send the add request when the flag is false, or the remove request carrying that ID when it is
 * true, and give this post and its button to PostOptions_ServerTask.
 */
package com.torsabex.diyonabudget.Model;

import android.app.Dialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Controller.Server.PostAttachmentFill_Task;
import com.torsabex.diyonabudget.Controller.Server.PostOptions_ServerTask;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.TimeAgo;
import com.torsabex.diyonabudget.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Parcelable {

	public int _id, op_Id;
	public String username, dateSubmitted, originalDate, title, message, scrapMessage, thumbnail_fileExt, thumbnail_imageURL;
	public int type;

	public int likeCount = 0, commentCount = 0, loveCount = 0;
	public boolean liked = false, watched = false, loved = false, saved = false;
	/**
	 * Server record IDs of the user's like, watch, love and save; 0 means there is none. The
	 * remove requests send these IDs.
	 */
	public int likedID = 0, watchedID = 0, loveID = 0, savedID = 0;

	public PostReportValues reportValues;
	public int backdrop;

	public boolean imagesLoaded = false;
	public int STATUS = 0, numberOfImages;
	public ArrayList<PostAttachment> attachments;
	/**
	 * Context passed to the attachment task. Only the Context constructor sets it, so it is null
	 * otherwise.
	 */
	public Context c;

	public boolean loadedToView = false;

	public Post() {
		attachments = new ArrayList<>();
	}

	/**
	 * Builds a post the current user just created. The author comes from Constants.USER_ID and
	 * UserData, and both dates read "Just now". numberOfImages is taken from attachments, which
	 * must be non-null.
	 */
	public Post(int _id, String title, String message, int type, ArrayList<PostAttachment> attachments) {
		this._id = _id;
		this.op_Id = Constants.USER_ID;
		this.username = UserData.username;
		this.dateSubmitted = "Just now";
		this.originalDate = "Just now";
		this.title = title;
		this.message = message;
		this.type = type;
		this.attachments = attachments;
		this.numberOfImages = attachments.size();
	}

	public Post(Context c) {
		this.c = c;
		attachments = new ArrayList<>();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. The four booleans are rebuilt
	 * from their IDs, where any non-zero ID means true. Attachments, context, report values and
	 * scrap text are not carried, so attachments is null afterwards.
	 */
	protected Post(Parcel in) {
		_id = in.readInt();
		op_Id = in.readInt();
		username = in.readString();
		dateSubmitted = in.readString();
		originalDate = in.readString();
		title = in.readString();
		message = in.readString();
		type = in.readInt();


		likedID = in.readInt();
		watchedID = in.readInt();
		loveID = in.readInt();
		savedID = in.readInt();

		likeCount = in.readInt();
		commentCount = in.readInt();
		loveCount = in.readInt();

		liked = likedID != 0;
		watched = watchedID != 0;
		loved = loveID != 0;
		saved = savedID != 0;

		numberOfImages = in.readInt();
		thumbnail_imageURL = in.readString();
		thumbnail_fileExt = in.readString();

		imagesLoaded = false;
		STATUS = in.readInt();
		backdrop = in.readInt();
	}

	public static final Creator<Post> CREATOR = new Creator<Post>() {
		@Override
		public Post createFromParcel(Parcel in) {
			return new Post(in);
		}

		@Override
		public Post[] newArray(int size) {
			return new Post[size];
		}
	};

	/**
	 * Sends GET_SINGLE_POST with the user and post IDs and decodes the first object in the
	 * returned array. It returns true once that object is obtained, even if decoding then skips
	 * fields. An empty array throws at index 0 and the method returns false.
	 */
	public boolean loadPostFromDB(int postID) {
		boolean result = false;

		BackgroundWorker b = new BackgroundWorker();
		b.execute("GET_SINGLE_POST", String.valueOf(Constants.USER_ID), String.valueOf(postID));
		try {
			JSONArray jResultArray = new JSONArray(b.get());
			JSONObject j = jResultArray.getJSONObject(0);
			result = true;

			decryptDBMessage(j);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public void decryptDBMessage(JSONObject result) {
		try {
			this._id = result.getInt("id");
			this.op_Id = result.getInt("userID");
			this.username = result.getString("username");
			this.dateSubmitted = result.getString("datePosted");

			// originalDate falls back to dateSubmitted when it is empty or reads "NULL" or "null",
			// and is then formatted by TimeAgo. dateSubmitted itself stays exactly as the server
			// sent it.
			try {
				this.originalDate = result.getString("originalDate");

				if (this.originalDate.isEmpty() || this.originalDate.equals("NULL") || this.originalDate.equals("null")) {
					this.originalDate = this.dateSubmitted;
				}

				this.originalDate = TimeAgo.getTimeAgo(this.originalDate);
			} catch (Exception e) {
				this.originalDate = this.dateSubmitted;
				this.originalDate = TimeAgo.getTimeAgo(this.originalDate);
			}

			this.title = result.getString("title");
			this.message = result.getString("message");
			this.type = result.getInt("postType");

			this.thumbnail_imageURL = result.getString("imageURL");
			this.thumbnail_fileExt = result.getString("fileExt");

			this.likeCount = result.getInt("likeCount");
			this.commentCount = result.getInt("commentCount");
			this.loveCount = result.getInt("heartCount");

			// Each flag is only ever set to true here and never cleared. Decoding into a post
			// whose flag is already true keeps it true even when the new ID is 0.
			String temp = result.getString("liked");
			this.likedID = getIDForExtras(temp);

			if (this.likedID >= 1) {
				this.liked = true;
			}

			temp = result.getString("heartID");
			this.loveID = getIDForExtras(temp);

			if (this.loveID >= 1) {
				this.loved = true;
			}

			temp = result.getString("watchID");
			this.watchedID = getIDForExtras(temp);

			if (this.watchedID >= 1) {
				this.watched = true;
			}

			temp = result.getString("savedID");
			this.savedID = getIDForExtras(temp);

			if (this.savedID >= 1) {
				this.saved = true;
			}

			this.numberOfImages = result.getInt("numberOfImages");
			this.STATUS = result.getInt("status");
			this.backdrop = result.getInt("backdrop");

			// Report values and scrap text are optional keys. When they are absent, the fields
			// keep their previous values, which are null on a new post.
			try {
				reportValues = new PostReportValues(result.getString("reportMessage"), result.getString("reportType"));
			} catch (Exception e) {
			}

			try {
				scrapMessage = result.getString("scrapText");
			} catch (Exception e) {
			}
		} catch (JSONException e) {
			// A missing required key ends decoding at that point, and every later field keeps its
			// previous value.
			e.printStackTrace();
		}
	}

	public void loadPostAttachments() {

		// The task receives the context, this post and the current list, and its result then
		// replaces the list. If waiting fails, the old list stays, but imagesLoaded is still set
		// to true.
		PostAttachmentFill_Task populator = new PostAttachmentFill_Task(c, this, attachments);
		populator.execute("postImages", String.valueOf(this._id), String.valueOf(this.op_Id));

		try {
			attachments = populator.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		imagesLoaded = true;
	}

	private Integer getIDForExtras(String id)
	{
		try
		{
			// Null or "null" becomes "0", and text that does not parse also gives 0. For example,
			// "17" gives 17 and "abc" gives 0.
			id = id != null && !id.equals(null) && !id.equals("null") && id != "null" ? id : "0";
			return Integer.parseInt(id);
		} catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Likes with the user and post IDs when liked is false, and otherwise unlikes by sending
	 * likedID. The likeCount parameter is an optional TextView given to the task, and it hides the
	 * int field of the same name.
	 */
	public void changeLikeStatus(Button likeButton, @Nullable View extraButton, @Nullable TextView likeCount)
	{
		if (!liked) //not liked yet, like the post
		{
			PostOptions_ServerTask likeTask = new PostOptions_ServerTask(this, likeButton, extraButton, PostOptions_ServerTask.LIKE_BUTTON, true);

			if(likeCount != null){
				likeTask.addTextUpdater(likeCount);
			}
			likeTask.execute("POST_ACTION_LIKE", String.valueOf(Constants.USER_ID), String.valueOf(_id));
		} else //POST Already Liked
		{
			PostOptions_ServerTask likeTask = new PostOptions_ServerTask(this, likeButton, extraButton, PostOptions_ServerTask.LIKE_BUTTON, false);

			if(likeCount != null){
				likeTask.addTextUpdater(likeCount);
			}
			likeTask.execute("POST_ACTION_UNLIKE", String.valueOf(likedID));
		}
	}

	public void changeSaveStatus(Button saveButton, int index)
	{
	 	if(!saved) //post has not been saved
		{
			// The dialog shows the thumbnail of attachments.get(index), so the list must hold that
			// index. The save request with the user ID, the typed text and the post ID is sent
			// only when the dialog button is pressed. Unsaving sends savedID at once.
			PostOptions_ServerTask saveTask = new PostOptions_ServerTask(this, saveButton, PostOptions_ServerTask.SAVE_BUTTON, true);

			final Dialog dialog = new Dialog(saveButton.getContext());
			dialog.setContentView(R.layout.dialog_save_to_scrap);

			Button dialogButton = (Button) dialog.findViewById(R.id.scrap_sub_btn);
			final EditText reason_txt = (EditText) dialog.findViewById(R.id.dialog_scrap_text);
			ImageView dialogImage = (ImageView) dialog.findViewById(R.id.scrap_sub_image);

			attachments.get(index).loadAttachmentThumnailToImageView(dialogImage);

			dialog.setTitle("Save to scrapbook");

			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					saveTask.execute("POST_ACTION_SAVE", String.valueOf(Constants.USER_ID), reason_txt.getText().toString(), String.valueOf(_id));
					dialog.cancel();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else { //post has already been saved
			PostOptions_ServerTask saveTask = new PostOptions_ServerTask(this, saveButton, PostOptions_ServerTask.SAVE_BUTTON, false);
			saveTask.execute("POST_ACTION_UNSAVE", String.valueOf(savedID));
		}
	}

	public void changeLoveStatus(Button loveButton)
	{
		// Follows the same toggle pattern as liking, without a count view. A remove request sends
		// loveID here and watchedID in the watch method below.
		if (!loved) //not loved yet, love the post
		{

			PostOptions_ServerTask loveTask = new PostOptions_ServerTask(this, loveButton, PostOptions_ServerTask.LOVE_BUTTON, true);
			loveTask.execute("POST_ACTION_LOVE", String.valueOf(Constants.USER_ID), String.valueOf(_id));

		} else //POST Already Loved
		{
			PostOptions_ServerTask loveTask = new PostOptions_ServerTask(this, loveButton, PostOptions_ServerTask.LOVE_BUTTON, false);
			loveTask.execute("POST_ACTION_UNLOVE", String.valueOf(loveID));
		}
	}

    public void changeWatchedStatus(Button watchButton)
	{
		if (!watched) //not watched yet, watch the post
		{
			PostOptions_ServerTask watchTask = new PostOptions_ServerTask(this, watchButton, PostOptions_ServerTask.WATCH_BUTTON, true);
			watchTask.execute("POST_ACTION_WATCH", String.valueOf(Constants.USER_ID), String.valueOf(_id));

		} else //POST Already Watched
		{
			PostOptions_ServerTask watchTask = new PostOptions_ServerTask(this, watchButton, PostOptions_ServerTask.WATCH_BUTTON, false);
			watchTask.execute("POST_ACTION_UNWATCH", String.valueOf(watchedID));

		}
	}

	public void getLikeBackgroundResource(Button button)
	{
		// Picks the selected or unselected icon from the flag; the next three methods do the same
		// for save, watch and love.
		if (liked) {
			button.setBackgroundResource(R.mipmap._like_selected);
		}
		else {
			button.setBackgroundResource(R.mipmap._like_unselected);
		}
	}

	public void getSavedBackgroundResource(Button button)
	{
		if (saved) {
			button.setBackgroundResource(R.mipmap._scrapbook_selected);
		}
		else {
			button.setBackgroundResource(R.mipmap._scrapbook_icon);
		}
	}

	public void getWatchedBackgroundResource(Button button)
	{
		if (watched) {
			button.setBackgroundResource(R.mipmap._watch_selected);
		}
		else {
            button.setBackgroundResource(R.mipmap._watch_unselected);
		}
	}

	public void getLoveBackgroundResource(Button button)
	{
		if (loved) {
			button.setBackgroundResource(R.mipmap._love_selected);
		}
		else {
			button.setBackgroundResource(R.mipmap._love_unselected);
		}
	}

	//loads the backdrop matching this post's backdrop value
	public void setBackdropImage(final ImageView image) {

		// Cases 0, 3, 4, 7 and 8 load a string source and show the colour as placeholder and error
		// image. Cases 1, 2, 5 and 6 load the colour resource itself. Any other value leaves the
		// image untouched.
		switch (this.backdrop) {
			case 0:
				Picasso.with(image.getContext()).load("URL").placeholder(R.color.options_bg).error(R.color.options_bg).fit().into(image);
				break;
			case 1:
				Picasso.with(image.getContext()).load(R.color.noot_unseen).error(R.color.noot_unseen).fit().into(image);
				break;
			case 2:
				Picasso.with(image.getContext()).load(R.color.unanswered_bg).error(R.color.unanswered_bg).fit().into(image);
				break;
			case 3:
				Picasso.with(image.getContext()).load("URL").placeholder(R.color.noot_report).error(R.color.noot_report).fit().into(image);
				break;
			case 4:
				Picasso.with(image.getContext()).load("URL").placeholder(R.color.options_bg).error(R.color.options_bg).fit().into(image);
				break;
			case 5:
				Picasso.with(image.getContext()).load(R.color.answered_bg).error(R.color.answered_bg).fit().into(image);
				break;
			case 6:
				Picasso.with(image.getContext()).load(R.color.colorAccent).error(R.color.colorAccent).fit().into(image);
				break;
			case 7:
				Picasso.with(image.getContext()).load("URL").placeholder(R.color.diy_date).error(R.color.diy_date).fit().into(image);
				break;
			case 8:
				Picasso.with(image.getContext()).load("URL").placeholder(R.color.reg_bg_bg).error(R.color.reg_bg_bg).fit().into(image);
				break;
		}
	}

	public boolean removeFromDatabase(int postID) {

		boolean result = false;

		// Only the author or an admin may delete. The method returns true as soon as the request
		// starts, not on server confirmation, and it sends the parameter rather than _id.
		if (Constants.USER_ID == op_Id || Constants.ADMIN) {
			BackgroundWorker b = new BackgroundWorker();
			b.execute("DELETE_POST", String.valueOf(postID));
			result = true;
		}

		return result;
	}

	public String getThumnailPath() {
		// The image name and extension are joined with no separator under the author's folder. For
		// example, op_Id 5, image "abc" and extension ".jpg" give a path ending in
		// "user5/abc.jpg".
		return "http://budgetcrafts.example/app/publicImages/user" + op_Id + "/" + this.thumbnail_imageURL + thumbnail_fileExt;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor's read order, so a new field goes in the
		// same position in both.
		dest.writeInt(_id);
		dest.writeInt(op_Id);
		dest.writeString(username);
		dest.writeString(dateSubmitted);
		dest.writeString(originalDate);
		dest.writeString(title);
		dest.writeString(message);
		dest.writeInt(type);

		dest.writeInt(likedID);
		dest.writeInt(watchedID);
		dest.writeInt(loveID);
		dest.writeInt(savedID);

		dest.writeInt(likeCount);
		dest.writeInt(commentCount);
		dest.writeInt(loveCount);

		dest.writeInt(numberOfImages);
		dest.writeString(thumbnail_imageURL);
		dest.writeString(thumbnail_fileExt);
		dest.writeInt(this.STATUS);
		dest.writeInt(this.backdrop);
	}
}
