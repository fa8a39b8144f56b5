/*
 * Pages a post's attachments three at a time in a ViewPager. Each page inflates the collage
 * layout, gathers its three image slots and three play-button overlays in order, and hands them
 * with the page position to ImageCollageFormatter.alterFullLayout, which decides how many slots
 * show and which attachments fill them. The page count here and the formatter's last-page test
 * must agree on grouping, because the formatter reads attachments from position * 3 onward.
 */
package com.torsabex.diyonabudget.Controller.Adapters_PagerView;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.PostAttachment;
import com.torsabex.diyonabudget.R;

import java.util.ArrayList;

public class ImageCollageAdapter extends PagerAdapter {
    private Context context;
    /**
     * Holds the post's own attachments list rather than a copy, so changes to post.attachments are
     * seen here; the pager only rereads getCount after notifyDataSetChanged.
     */
    public ArrayList<PostAttachment> images = new ArrayList<>();
    Post post;

    public ImageCollageAdapter(Context con, Post post) {
        context = con;
        this.post = post;
        this.images = post.attachments;
    }

    @Override
    public int getCount() {
        // One page per group of up to three attachments
        return (int) Math.ceil((images.size() + 2) / 3);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the inflated root view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.image_collage_fragment, container, false);
        LinearLayout exImages = v.findViewById(R.id.f_ex_image_layout);
        RelativeLayout image3Layout = v.findViewById(R.id.f_image3_layout);

        ImageView image = v.findViewById(R.id.f_image_view);
        ImageView image2 = v.findViewById(R.id.f_image_view2);
        ImageView image3 = v.findViewById(R.id.f_image_view3);
        ImageView play1 = v.findViewById(R.id.f_play_btn1);
        ImageView play2 = v.findViewById(R.id.f_play_btn2);
        ImageView play3 = v.findViewById(R.id.f_play_btn3);
        final RelativeLayout parentLayout = v.findViewById(R.id.parent_layout);

        // Slot order matters: index i here pairs with buttons index i and with attachment position
        // * 3 + i in the formatter.
        ArrayList<ImageView> imageViews = new ArrayList<>();
        imageViews.add(image);
        imageViews.add(image2);
        imageViews.add(image3);

        ArrayList<ImageView> buttons = new ArrayList<>();
        buttons.add(play1);
        buttons.add(play2);
        buttons.add(play3);

        ImageCollageFormatter formatter = new ImageCollageFormatter();
        formatter.alterFullLayout(imageViews, buttons, post, exImages, image3Layout, position, parentLayout);

        // inflate was called with attachToRoot false, so the page must be added here exactly once.
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }
}
