/*
 * Shows notifications for posts in a list, each row naming a post and a message, with the row
 * colour set by whether it has been seen. Rows are read from the shared
 * SeenNootList.loadedNootList. Tapping a row marks every notification for that post as seen, asks
 * SeenNootList to drop it, and opens the post at its comments. updateList prunes seen entries,
 * reports the remaining count to the onNewNoots listener and stores the list back as
 * SeenNootList.loadedNootList; clearList empties and saves it.
 */
package com.torsabex.diyonabudget.Controller.Adapters_List;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.onNewNoots;
import com.torsabex.diyonabudget.Controller.Utils.FontSetter;
import com.torsabex.diyonabudget.Controller.Utils.SeenNootList;
import com.torsabex.diyonabudget.Model.Noot;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.ViewPost_Activity;

import java.util.ArrayList;

import org.json.JSONException;

public class NootifyList_Adapter extends ArrayAdapter<Noot> {

    /**
     * The constructor binds this to SeenNootList.loadedNootList and updateList assigns it back
     * there, so the field and the static list normally refer to the same ArrayList.
     */
    public ArrayList<Noot> nootifyList;
    private Context c;
    private onNewNoots nootListener;

    /**
     * ArrayAdapter takes its row count from the list passed to super, while getView and the click
     * handler read from SeenNootList.loadedNootList; callers keep them consistent by passing that
     * same list.
     */
    public NootifyList_Adapter(Context c, ArrayList<Noot> nootifyList, onNewNoots nootListener) {
        super(c, R.layout.comment, nootifyList);
        this.c = c;
        this.nootifyList = SeenNootList.loadedNootList;
        this.nootListener = nootListener;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cView = convertView;
        // A recycled row is reused as is; every field it shows, including the background, is
        // overwritten below, so no stale state carries over.
        if (cView == null) {
            cView = inflater.inflate(R.layout.noot_list_item, parent, false);
        }
        final Noot currentNoot = SeenNootList.loadedNootList.get(position);
        TextView title = (TextView) cView.findViewById(R.id.noot_header);
        TextView message = (TextView) cView.findViewById(R.id.noot_footer);
        final LinearLayout nootBG = (LinearLayout) cView.findViewById(R.id.noot_bg);
        FontSetter.setFont(c, title, FontSetter.FONT_LIGHT);
        FontSetter.setFont(c, message, FontSetter.FONT_REGULAR);
        title.setText(currentNoot.getPostTitle());
        message.setText(currentNoot.getMessage());
        nootBG.setBackgroundResource((currentNoot.seen) ? R.color.noot_seen : R.color.noot_unseen);

        cView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Several notifications can point at one post, so all entries sharing this post ID
                // are marked seen, not just the tapped one.
                int id = currentNoot.getPostID();
                for (int i = 0; i < nootifyList.size(); i++) {
                    if (nootifyList.get(i).getPostID() == id) {
                        nootifyList.get(i).seen = true;
                    }
                }
                currentNoot.seen = true;
                nootBG.setBackgroundResource((currentNoot.seen) ? R.color.noot_seen : R.color.noot_unseen);


                // If removeNoot throws, the notification stays in the list but is already marked
                // seen, and the post is still opened below.
                try {
                    SeenNootList.removeNoot(c, id);
                    nootifyList.remove(currentNoot);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                gotoPost(v, id);
            }
        });

        return cView;
    }

    /**
     * If the post can't be loaded from the local database, only a toast is shown. Otherwise
     * ViewPost_Activity starts with the post in the "post" extra, scrolled to its comments.
     */
    private void gotoPost(View v, int id) {
        Post p = new Post(c);
        if (p.loadPostFromDB(id) == false) {
            Toast.makeText(c, "This post has been deleted", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(c, ViewPost_Activity.class);
            Bundle b = new Bundle();
            b.putInt("pID", id);
            b.putBoolean("GO_TO_COMMENTS", true);
            i.putExtras(b);
            i.putExtra("post", p);
            v.getContext().startActivity(i);
        }
    }

    public void updateList() {
        ArrayList<Noot> removalNoots = new ArrayList<>();
        if (!SeenNootList.loadedNootList.isEmpty()) {
            // For each current item, this scans the loaded list for an entry with the same post
            // ID; noot ends up holding the last loaded entry scanned, and that entry is appended
            // when no ID matched. When both names refer to the same list, every item matches
            // itself and only the pruning below takes effect.
            for (int i = 0; i < nootifyList.size(); i++) {
                boolean exsists = false;
                Noot noot = null;
                for (int j = 0; j < SeenNootList.loadedNootList.size(); j++) {
                    noot = SeenNootList.loadedNootList.get(j);
                    if (SeenNootList.loadedNootList.get(j).getPostID() == nootifyList.get(i).getPostID()) {
                        exsists = true;
                    }
                }
                if (!exsists && noot != null) {
                    nootifyList.add(noot);
                }

                // Seen items are collected and removed after the loop, so the loop's indices are
                // not shifted mid-scan.
                if (nootifyList.get(i).seen) {
                    removalNoots.add(nootifyList.get(i));
                }
            }
            nootifyList.removeAll(removalNoots);
        }

        notifyDataSetChanged();
        // The listener gets the count left after pruning, e.g. 5 entries with 2 seen reports 3.
        nootListener.getNootInformation(nootifyList.size());
        SeenNootList.loadedNootList = nootifyList;
    }

    public void clearList() {
        SeenNootList.loadedNootList.clear();
        try {
            // Persists the now empty list; if saving fails the in-memory lists are still cleared
            // and the listener still gets 0.
            SeenNootList.saveNootList(c);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        nootifyList.clear();

        nootListener.getNootInformation(SeenNootList.loadedNootList.size());
        notifyDataSetChanged();
    }

}
