/*
 * Holds one scrapbook entry, an image URL with text tied to a post, filled from server JSON by
 * decodeScrapItem or from a Parcel. loadImageIntoView uses the stored width, height and rotation
 * to ask Picasso for a size whose longer side is at most 2000 pixels. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.torsabex.diyonabudget.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.torsabex.diyonabudget.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class Scrapbook_Item implements Parcelable {

    /**
     * Has no setter; it is set only by decodeScrapItem or the Parcel constructor.
     */
    private int scrapID;
    private String scrap_image_url;
    private String scrap_text;
    private int postID;

    /**
     * Pixel size and rotation in degrees as read from the JSON; a width or height of 0 means the
     * size is unknown.
     */
    public int width;
    public int height;
    public int rotation;

    public Scrapbook_Item(){

    }

    /**
     * Reads in the exact order writeToParcel writes: the two ids, the text, the URL, then the
     * three ints.
     */
    public Scrapbook_Item(Parcel in) {
        scrapID = in.readInt();
        postID = in.readInt();
        scrap_text = in.readString();
        scrap_image_url = in.readString();
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
    }

    public static final Creator<Scrapbook_Item> CREATOR = new Creator<Scrapbook_Item>() {
        @Override
        public Scrapbook_Item createFromParcel(Parcel in) {
            return new Scrapbook_Item(in);
        }

        @Override
        public Scrapbook_Item[] newArray(int size) {
            return new Scrapbook_Item[size];
        }
    };

    public void decodeScrapItem(JSONObject json_scrap){

        try{
            // Every key is required. The first missing or mistyped one throws, leaving the fields
            // read before it updated and the rest at their old values.
            scrapID = json_scrap.getInt("id");
            scrap_image_url = json_scrap.getString("scrapURL");
            scrap_text = json_scrap.getString("scrapText");
            postID = json_scrap.getInt("postID");
            width = json_scrap.getInt("width");
            height = json_scrap.getInt("height");
            rotation = json_scrap.getInt("rotation");

        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void loadImageIntoView(ImageView imageView) {
        /**MAX SIZE**/
        int _MAX = 2000;
        // Without a size, Picasso loads the image at its natural size, with no placeholder.
        if(width==0||height==0){
            Picasso.with(imageView.getContext())
                    .load(scrap_image_url)
                    .rotate(rotation)
                    .into(imageView);
        }else{
            // Within 2000 on both sides, the stored size is used as it is.
            if(width<=_MAX && height<=_MAX){
                //load with default values
                Picasso.with(imageView.getContext())
                        .load(scrap_image_url)
                        .resize(width,height)
                        .rotate(rotation)
                        .placeholder(R.drawable.progress_animation)
                        .into(imageView);
            }else{
                int resx;
                int resy;
                // The longer side is scaled to 2000 and rounded up, so 4000x3000 gives a ratio of
                // 0.5 and a size of 2000x1500. A square uses the height branch with the same
                // result.
                if(width > height){
                    //landscape
                    final float _RATIO = ((float)_MAX)/((float)width);
                    resx = (int)Math.ceil(((float)width)*_RATIO);
                    resy = (int)Math.ceil(((float)height)*_RATIO);
                }else{
                    //portrait
                    final float _RATIO = ((float)_MAX)/((float)height);
                    resx = (int)Math.ceil(((float)width)*_RATIO);
                    resy = (int)Math.ceil(((float)height)*_RATIO);
                }
                //picasso.
                Picasso.with(imageView.getContext())
                        .load(scrap_image_url)
                        .resize(resx,resy)
                        .rotate(rotation)
                        .placeholder(R.drawable.progress_animation)
                        .into(imageView);
            }
        }
    }

    public int getScrapID() {
        return scrapID;
    }

    public String getScrap_image_url() {
        return scrap_image_url;
    }

    public void setScrap_image_url(String scrap_image_url) {
        this.scrap_image_url = scrap_image_url;
    }

    public String getScrap_text() {
        return scrap_text;
    }

    public void setScrap_text(String scrap_text) {
        this.scrap_text = scrap_text;
    }

    public int getPostID() {
        return postID;
    }

    public void setPostID(int postID) {
        this.postID = postID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the Parcel constructor.
        parcel.writeInt(scrapID);
        parcel.writeInt(postID);
        parcel.writeString(scrap_text);
        parcel.writeString(scrap_image_url);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(rotation);
    }
}
