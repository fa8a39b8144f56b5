/*
 * Shows one attachment per ViewPager page on the submit screen, marking the ones already uploaded
 * and loading each picture with Picasso. Local files load at their recorded size, or through
 * Constants.getResolution when a side exceeds 2048. A path containing "http" is fetched from the
 * network at a fixed size instead.
 */
package com.torsabex.diyonabudget.Controller.Adapters_PagerView;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.PostAttachment;
import com.torsabex.diyonabudget.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ImageSubmit_Adapter extends PagerAdapter {
    /**
     * Holds the caller's list, not a copy; the page count follows it, so the pager needs
     * notifyDataSetChanged after the list changes.
     */
    public ArrayList<PostAttachment> images = new ArrayList<>();
    private Context context;

    public ImageSubmit_Adapter(Context con, ArrayList<PostAttachment> images) {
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
        View v = inflater.inflate(R.layout.image_submitfragment, container, false);
        ImageView image = v.findViewById(R.id.f_image_view_submit);
        TextView uploadStatus = v.findViewById(R.id.f_upload_status);
        // The status label is shown only for attachments already marked uploaded.
        if(images.get(position).isUploaded) {
            uploadStatus.setVisibility(View.VISIBLE);
        } else {
            uploadStatus.setVisibility(View.GONE);
        }
        image.setVisibility(View.VISIBLE);

        int resx = images.get(position).width;
        int resy = images.get(position).height;
        // If either side exceeds 2048, both sides go through Constants.getResolution, not just the
        // larger one; a 3000 x 1500 image passes both 3000 and 1500 to it.
        if (resx > 2048 || resy > 2048) {
            resx = Constants.getResolution(images.get(position).width);
            resy = Constants.getResolution(images.get(position).height);
        }

        // A path without "http" is treated as a file on the device and loaded through a file Uri.
        if(!images.get(position).fullURL.contains("http")) {
            Uri uri = Uri.fromFile(new File(images.get(position).fullURL));
            // A zero width or height means no usable size, so the image is fitted to the view
            // instead; Picasso's fit() waits until the view has been measured.
            if(resx != 0 && resy != 0) {
                Picasso.with(context.getApplicationContext()).load(uri).resize(resx, resy).error(R.drawable.reg_topbg).into(image);
            } else {
                Picasso.with(context.getApplicationContext()).load(uri).fit().error(R.drawable.reg_topbg).into(image);
            }

        } else {
            // Remote images are always resized to 1200 x 1600, and this request sets no error
            // drawable.
            Picasso.with(context.getApplicationContext()).load(images.get(position).fullURL).resize(1200, 1600).into(image);
        }
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
    }
}
