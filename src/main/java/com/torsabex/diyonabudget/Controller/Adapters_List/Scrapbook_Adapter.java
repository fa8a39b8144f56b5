/*
 * Shows Scrapbook_Item cards in a RecyclerView, each with its image and optional text; tapping a
 * card loads the linked post from the local database and opens it, or shows a toast if it can't be
 * loaded. When the viewed profile is the current user, each card also gets an options panel to
 * edit the scrap in Draw_Activity or delete it. Deleting asks for confirmation, removes the item
 * from the local list, then runs ScrapDeleter, which sends the delete request in the background
 * and, once it returns, removes any remaining entry with that scrap id and redraws. updateList
 * replaces the whole list.
 */
package com.torsabex.diyonabudget.Controller.Adapters_List;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.AppURL;
import com.torsabex.diyonabudget.Controller.Server.HttpURLConnection;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.ViewAnimator;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.Draw_Activity;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import java.util.ArrayList;

public class Scrapbook_Adapter extends RecyclerView.Adapter<Scrapbook_Adapter.ScrapbookHolder> {
    /**
     * Read by position in getItemId, onBindViewHolder and getItemCount; updateList swaps in a new
     * list, after which the list passed to the constructor is no longer used.
     */
    ArrayList<Scrapbook_Item> scrap_list;

    public Scrapbook_Adapter(ArrayList<Scrapbook_Item> scrap_list) {

        this.scrap_list = scrap_list;
    }


    @Override
    public ScrapbookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.scrap, parent, false);
        ScrapbookHolder vh = new ScrapbookHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the scrap's own id.
        return scrap_list.get(position).getScrapID();
    }


    @Override
    public void onBindViewHolder(final ScrapbookHolder holder, int position) {
        Scrapbook_Item item = scrap_list.get(position);
        holder.bindScrap(item);
        // The holder is kept out of reuse so the per-item listeners and visibility set in
        // bindScrap stay with this scrap.
        holder.setIsRecyclable(false);

    }

    @Override
    public int getItemCount() {
        return scrap_list.size();
    }

    /**
     * Replaces rather than appends: the adapter ends up holding exactly the given items, copied
     * into a fresh list, so a call with 4 scraps shows 4 whatever was there before.
     */
    public void updateList(ArrayList<Scrapbook_Item> scraps) {


        scrap_list = new ArrayList<>();
        scrap_list.addAll(scraps);
        notifyDataSetChanged();
    }

    /**
     * doInBackground sends the request off the main thread; onPostExecute then updates the list on
     * the main thread. Expected params: a type tag, the scrap id and the user id, all as text.
     */
    private class ScrapDeleter extends AsyncTask<String, Integer, String> {
        String scrapID;

        /**
         * Runs on the main thread after the delete request returns, so the list is changed where
         * RecyclerView reads it.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The scan keeps the last matching index, and only that one entry is removed. If
            // proceedToDelete already took the item out, nothing matches, index stays -1 and only
            // the redraw runs. The server's reply is not checked, so this runs whatever the
            // response says.
            int index = -1;
            for (int i = 0; i < scrap_list.size(); i++) {
                if (String.valueOf(scrap_list.get(i).getScrapID()).equals(scrapID))
                    index = i;

            }

            if (index > -1)
                scrap_list.remove(index);
            notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(String... params) {
            AppURL url = new AppURL();
            String[] temp = new String[]{"scrapID", "userID"};
            HttpURLConnection myHTTP = new HttpURLConnection();
            String jsonString = myHTTP.openPOSTConnection(url.DELETE_SCRAP, temp, params);
            // Stored here for onPostExecute, which runs only after doInBackground returns, so the
            // id is always set by then.
            scrapID = params[1];
            return jsonString;
        }
    }

    public class ScrapbookHolder extends RecyclerView.ViewHolder {

        ImageView scrap_image;
        TextView scrap_txt;
        CardView scrap_card;
        LinearLayout scrap_layout;
        Button options_btn;
        LinearLayout options, delete_btn, edit_btn;


        public ScrapbookHolder(View v) {
            super(v);
            scrap_card = (CardView) v.findViewById(R.id.scrap_card);
            scrap_txt = (TextView) v.findViewById(R.id.scrap_txt);
            scrap_layout = (LinearLayout) v.findViewById(R.id.scrap_text_layout);
            scrap_image = (ImageView) v.findViewById(R.id.scrap_image);
            options_btn = (Button) v.findViewById(R.id.scrap_options_btn);
            options = (LinearLayout) v.findViewById(R.id.scrap_options);
            delete_btn = (LinearLayout) v.findViewById(R.id.scrap_delete);
            edit_btn = (LinearLayout) v.findViewById(R.id.scrap_edit);

        }

        public void bindScrap(final Scrapbook_Item item) {

            // The text block is hidden when the scrap text is empty, so image-only scraps show no
            // empty caption area.
            item.loadImageIntoView(scrap_image);
            if (item.getScrap_text().length() < 1) {
                scrap_layout.setVisibility(View.GONE);
            } else {
                scrap_layout.setVisibility(View.VISIBLE);
                scrap_txt.setText(item.getScrap_text());
            }

            scrap_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Post p = new Post(scrap_card.getContext());
                    // A false result from loadPostFromDB means the linked post could not be loaded
                    // locally; the user gets a toast and nothing opens.
                    if(!p.loadPostFromDB(item.getPostID())){
                        Toast.makeText(scrap_card.getContext(), "This post has been deleted", Toast.LENGTH_SHORT).show();
                    }else loadViewPost(p);
                }
            });

            // Options are wired only when the viewed profile matches the logged-in user; for
            // anyone else the options button is hidden and its listeners are never set.
            if (Constants.PROFILE_OF_USER == Constants.USER_ID) {
                options_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewAnimator.fadeViewVisibility(options);
                    }
                });

                delete_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteScrap(item);
                    }
                });
                edit_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadDrawActivity(item);
                    }
                });
            } else {
                options_btn.setVisibility(View.GONE);
            }


        }

        /**
         * Only shows the confirmation dialog; nothing is deleted unless "yes" is pressed.
         */
        private void deleteScrap(final Scrapbook_Item item) {
            AlertDialog.Builder builder = new AlertDialog.Builder(scrap_card.getContext());
            builder.setTitle("Delete!")
                    .setMessage("Are you sure you want delete this Scrapbook image?")
                    .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            proceedToDelete(item);
                            dialog.cancel();
                            dialog.dismiss();

                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });


            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }

        /**
         * The item is removed from the local list by equality, and the display told so, before the
         * server request starts.
         */
        private void proceedToDelete(Scrapbook_Item item) {
            // The item is removed from the local list by equality, and the display told so,
            // before the server request starts.
            if (scrap_list.contains(item)) {
                scrap_list.remove(scrap_list.indexOf(item));
                notifyDataSetChanged();
            }
            // The request is sent even when the item was not found in the local list.
            new ScrapDeleter().execute("DELETE_SCRAP", String.valueOf(item.getScrapID()), String.valueOf(Constants.USER_ID));
        }


        private void loadDrawActivity(final Scrapbook_Item scrap) {
            Intent intent = new Intent(scrap_card.getContext(), Draw_Activity.class);
            // The scrap itself is passed to the drawing screen under the "scrap" extra.
            intent.putExtra("scrap", scrap);
            scrap_card.getContext().startActivity(intent);
        }

        private void loadViewPost(Post p) {
            Intent i = new Intent(scrap_card.getContext(), ViewPost_Activity.class);

            Bundle b = new Bundle();
            b.putInt("pID", 0);

            // The post is sent under the "post" extra, the same key Post_List_Adapter uses.
            i.putExtra("post", p);

            scrap_card.getContext().startActivity(i);

        }


    }
}
