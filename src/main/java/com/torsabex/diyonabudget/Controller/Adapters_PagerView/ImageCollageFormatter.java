/*
 * Fills the image-collage layouts of a post, either for one pager page or for a post card. Both
 * paths size the visible area with setImageViewVisibility from the number of attachments shown,
 * then make each used slot visible and load that attachment's thumbnail into it. The pager path
 * also offsets into the attachment list by page and, for image attachments, wires the overlay
 * button to open a Scrap_Dialog on the page's parent layout.
 */
package com.torsabex.diyonabudget.Controller.Adapters_PagerView;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.PostAttachment;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.torsabex.diyonabudget.View.Scrap_Dialog;

import java.util.ArrayList;

public class ImageCollageFormatter {
    void alterFullLayout(ArrayList<ImageView> imageViews, ArrayList<ImageView> playButtons, Post post, LinearLayout exImages, RelativeLayout image3_layout, int position, RelativeLayout parent) {
        ArrayList<PostAttachment> attachments = post.attachments;
        int imageCount = attachments.size();
        // Index of the first attachment on this page; for example, page 2 starts at attachment 6.
        int loopAdder = position * 3;
        int imageRemainder = imageCount % 3;
        int loopImages;
        // Integer division makes this floor(count / 3), the index of a partial last page: with 7
        // attachments, page 2 shows 7 % 3 = 1 image. When the count is a multiple of three, that
        // index lies past the last page, so every real page takes three.
        if(position == (int) Math.ceil(attachments.size() / 3)) {
            loopImages = imageRemainder;
        } else {
            loopImages = 3;
        }
        setImageViewVisibility(exImages, image3_layout, loopImages);

        for(int i = 0; i < loopImages;i++) {
            imageViews.get(i).setVisibility(View.VISIBLE);
            // Both kinds show the button overlay; only image attachments also get a click listener
            // on it, built for attachment i + loopAdder.
            if(!attachments.get(i + loopAdder).isImage()) {
                attachments.get(i + loopAdder).loadAttachmentThumnailToImageView(imageViews.get(i));
                playButtons.get(i).setVisibility(View.VISIBLE);
            } else {
                attachments.get(i + loopAdder).loadAttachmentThumnailToImageView(imageViews.get(i));
                playButtons.get(i).setVisibility(View.VISIBLE);
                playButtons.get(i).setOnClickListener(showScrapListener(post, i + loopAdder, parent));

            }
        }
    }

    /**
     * The Scrapbook_Item is filled once, when the listener is made, from the attachment's
     * thumbnail, size and rotation; each click adds to parent a new dialog built on that same
     * item.
     */
    private View.OnClickListener showScrapListener(Post post, final int i, final RelativeLayout parent) {
        final Scrapbook_Item scrap_item = new Scrapbook_Item();
        scrap_item.setPostID(post._id);
        scrap_item.setScrap_image_url(post.attachments.get(i).thumnail);
        scrap_item.width = post.attachments.get(i).width;
        scrap_item.height = post.attachments.get(i).height;
        scrap_item.rotation = post.attachments.get(i).rotation;
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Scrap_Dialog scrap_dialog = new Scrap_Dialog(v.getContext(), scrap_item);
                parent.addView(scrap_dialog);
            }
        };
    }

    public void alterPostCardLayout(ArrayList<ImageView> imageViews, LinearLayout exImages, RelativeLayout image3_layout, ArrayList<PostAttachment> attachments) {
        int totalImages = attachments.size();
        // A card previews at most the first three attachments, whatever the total.
        if(totalImages > 3) totalImages = 3;
        setImageViewVisibility(exImages, image3_layout, totalImages);

        for(int i = 0; i < totalImages; i++) {
            imageViews.get(i).setVisibility(View.VISIBLE);
            attachments.get(i).loadAttachmentThumnailToImageView(imageViews.get(i));
        }
    }

    /**
     * Any count other than 1 or 2, including 0 and 3, leaves both extra areas visible.
     */
    private void setImageViewVisibility(LinearLayout image2_Layout, RelativeLayout image3_Layout, int imageCount) {
        if(imageCount == 1) {
            image2_Layout.setVisibility(View.GONE);
            image3_Layout.setVisibility(View.GONE);
        } else if(imageCount == 2) {
            image2_Layout.setVisibility(View.VISIBLE);
            image3_Layout.setVisibility(View.GONE);
        } else {
            image2_Layout.setVisibility(View.VISIBLE);
            image3_Layout.setVisibility(View.VISIBLE);
        }
    }
}
