package com.torsabex.diyonabudget.Model;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * The image of a comment, with what the full screen viewer shows next to it. Has its own
 * CREATOR, so a parcelled list comes back as CommentAttachments.
 */
public class CommentAttachment extends PostAttachment {

    public String imageURL;
    public String username;
    public String message;
    public int postID;

    public CommentAttachment() {
    }

    protected CommentAttachment(Parcel in) {
        super(in);
        imageURL = in.readString();
        username = in.readString();
        message = in.readString();
        postID = in.readInt();
    }

    /**
     * The attachments of the comments that have an image, in list order.
     */
    public ArrayList<CommentAttachment> getCommentImages(ArrayList<Comment> comments) {
        ArrayList<CommentAttachment> images = new ArrayList<>();
        for (int i = 0; i < comments.size(); i++) {
            Comment c = comments.get(i);
            if (c.hasAttachment) {
                CommentAttachment a = c.commentAttachment;
                a.username = c.username;
                a.message = c.message;
                a.postID = c.postID;
                a.imageURL = a.fullURL;
                images.add(a);
            }
        }
        return images;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(imageURL);
        dest.writeString(username);
        dest.writeString(message);
        dest.writeInt(postID);
    }

    public static final Creator<CommentAttachment> CREATOR = new Creator<CommentAttachment>() {
        @Override
        public CommentAttachment createFromParcel(Parcel in) {
            return new CommentAttachment(in);
        }

        @Override
        public CommentAttachment[] newArray(int size) {
            return new CommentAttachment[size];
        }
    };
}
