/*
 * Pager adapter that turns each attachment in a list into one full screen page, built on demand
 * and removed when the pager drops it. Images load with a MAX_SIZE bound, other attachments show
 * their thumbnail, and each page's root view is also the key object the pager tracks.
 */
package com.torsabex.diyonabudget.Controller.Adapters_PagerView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsabex.diyonabudget.Model.PostAttachment;
import com.torsabex.diyonabudget.R;

import java.util.ArrayList;

/**
 * Full screen pages of a post's images. The page image calls the activity's toggleOverlay on a
 * tap, so the context must be FullScreenImage_Activity.
 */
public class FullscreenImage_Adapter extends PagerAdapter {
    /**
     * Size bound handed to the attachment's image loader for full screen pages.
     */
    private static final int MAX_SIZE = 2048;

    private ArrayList<PostAttachment> images;
    private Context context;

    public FullscreenImage_Adapter(Context con, ArrayList<PostAttachment> images) {
        context = con;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so layout params come from the container; the page is added
        // to the container explicitly below.
        View v = inflater.inflate(R.layout.fullscreen_image_page, container, false);
        ImageView image = (ImageView) v.findViewById(R.id.fs_page_image);
        PostAttachment attachment = images.get(position);
        // a video shows its thumbnail frame
        if (attachment.isImage()) {
            attachment.loadAttachmentToImageView(image, MAX_SIZE);
        } else {
            attachment.loadAttachmentThumnailToImageView(image);
        }
        container.addView(v);
        // The returned view is the page's key object, which is why isViewFromObject compares by
        // identity and destroyItem casts it back to a View.
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
