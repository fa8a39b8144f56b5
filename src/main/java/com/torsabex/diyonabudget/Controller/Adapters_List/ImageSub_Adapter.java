/*
 * Lists the images attached to a post in cards, each with an options panel that starts hidden.
 * Tapping the card or its options button fades the panel in or out. The delete entry asks for
 * confirmation and then hands the row position to the onImageSelectedListener, which does the
 * actual removal. The adapter keeps the list reference it was given, so it shows whatever the
 * caller changes after calling a notify method.
 */
package com.torsabex.diyonabudget.Controller.Adapters_List;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsabex.diyonabudget.Controller.Utils.ViewAnimator;
import com.torsabex.diyonabudget.Model.PostAttachment;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.Draw_Activity;
import com.torsabex.diyonabudget.View.onImageSelectedListener;

import java.util.ArrayList;

public class ImageSub_Adapter extends RecyclerView.Adapter<ImageSub_Adapter.imageHolder>
{
    /**
     * Public and shared with the caller, who edits it on delete and must notify this adapter
     * afterwards.
     */
    public ArrayList<PostAttachment> images;
    onImageSelectedListener listener;

    public ImageSub_Adapter(ArrayList<PostAttachment> images,onImageSelectedListener listener)
    {
        this.images = images;
        this.listener=listener;
    }

    @Override
    public ImageSub_Adapter.imageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_options, parent, false);
        imageHolder vh = new imageHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final imageHolder holder, int position) {
        final PostAttachment s = images.get(position);
        holder.bindImage(s,position);
        // Rows are kept out of the recycled pool, so each bind gets its own listeners.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount()
    {
        return images.size();
    }

    public class imageHolder extends RecyclerView.ViewHolder
    {
        /**
         * The position captured at bind time; the delete callback reports this value, so after a
         * removal the rows need rebinding before the stored positions match again.
         */
        int position;
        CardView image_card;
        LinearLayout image_layout;
        ImageView image;

        Button options_btn;
        LinearLayout options;
        LinearLayout delete_btn;

        public imageHolder(View v)
        {
            super(v);

            image_card=(CardView)v.findViewById(R.id.scrap_card);
            image_layout=(LinearLayout)v.findViewById(R.id.scrap_text_layout);
            image=(ImageView)v.findViewById(R.id.scrap_image);
            options_btn=(Button)v.findViewById(R.id.scrap_options_btn);
            options=(LinearLayout)v.findViewById(R.id.scrap_options);
            delete_btn=(LinearLayout)v.findViewById(R.id.scrap_delete);
        }

        public void bindImage(final PostAttachment item, int position)
        {
            this.position=position;
            item.loadAttachmentToImageView(image, 500);
            // The card and the options button toggle the same panel.
            image_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewAnimator.fadeViewVisibility(options);
                }
            });

            options_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewAnimator.fadeViewVisibility(options);
                }
            });

            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteImage(item);
                }
            });
            // The panel is hidden again on every bind.
            options.setVisibility(View.GONE);
        }

        /**
         * Only the yes button reaches the listener, and the panel fades back as soon as the dialog
         * opens, whatever the answer.
         */
        private void deleteImage(final PostAttachment image)
        {
            AlertDialog.Builder builder=new AlertDialog.Builder(image_card.getContext());
            builder.setTitle("Delete!")
                    .setMessage("Are you sure you want to remove this image?")
                    .setPositiveButton("yes",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            listener.onImageDelete(position);
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            ViewAnimator.fadeViewVisibility(options);
        }

        private void loadDrawActivity(Scrapbook_Item scrap)
        {
            Intent intent = new Intent(image_card.getContext(), Draw_Activity.class);

            // The scrapbook item goes to Draw_Activity as the "scrap" extra.
            intent.putExtra("scrap",scrap);

            image_card.getContext().startActivity(intent);
        }
    }
}
