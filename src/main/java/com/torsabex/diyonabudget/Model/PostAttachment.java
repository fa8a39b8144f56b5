/*
 * Describes one image or video attached to a post: where it lives, its extension, its pixel size
 * and its EXIF-based rotation, and loads it into an ImageView. loadDataFromPath fills the location
 * fields from a path and then measures the file through setDimensions. That method reads decode
 * bounds, EXIF tags, a downloaded bitmap or a video frame, and any failure there swaps in
 * placeholder values via setImageErrorInfo. The load methods use width and height to pick a target
 * no larger than a bound, and getImageRotation turns the stored EXIF orientation into degrees for
 * Picasso. As a Parcelable it carries only the four String fields and the four int size fields.
 */
package com.torsabex.diyonabudget.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torsabex.diyonabudget.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class PostAttachment implements Parcelable {

    /**
     * Local path or name. getFilePath returns only the part after its last slash, and
     * loadDataFromPath stores the full path minus its extension here.
     */
    public String filePath;
    /**
     * Extension including its leading dot, such as ".jpg". isImage and isJPG call equals on it, so
     * it must not be null when they run.
     */
    public String fileExt;
    /**
     * Either a local file path or a remote URL. setDimensions opens it with
     * BitmapFactory.decodeFile or ExifInterface unless isUploaded is set, in which case it is
     * fetched as a URL.
     */
    public String fullURL;

    /**
     * Not written to the Parcel, so it is null on an unparcelled copy.
     */
    public File thm;

    //for picasso use to load images in the correct rotation
    public int width;
    public int height;
    /**
     * Raw EXIF orientation tag value, 0 when unknown; getImageRotation maps it to degrees.
     */
    public int orientation;
    /**
     * Degrees for Picasso's rotate. getImageRotation sets it to 0, 90, 180 or -90, or leaves it
     * unchanged for flipped orientations.
     */
    public int rotation;

    /**
     * Makes setDimensions fetch fullURL over the network instead of reading a local file. Neither
     * flag is parcelled, so both are false after unparcelling.
     */
    public boolean isUploaded = false;
    public boolean isDataUploaded = false;

    /**
     * Thumbnail location. "0", or a value ending in "/" plus the extension, makes
     * loadAttachmentThumnailToImageView load the full image instead.
     */
    public String thumnail;

    public PostAttachment(){
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected PostAttachment(Parcel in) {
        filePath = in.readString();
        fileExt = in.readString();
        fullURL = in.readString();
        width = in.readInt();
        height = in.readInt();
        orientation = in.readInt();
        rotation = in.readInt();
        thumnail = in.readString();
    }

    /**
     * Replaces null strings with empty ones so later contains and equals calls don't throw. With
     * fullURL empty, getImageURL falls back to filePath plus fileExt.
     */
    public void validateAttachment(){
        if(filePath==null){
            filePath = "";
        }
        if(fullURL==null){
            fullURL = "";
        }
        if(fileExt==null){
            fileExt = "";
        }
        if(thumnail==null){
            thumnail = "";
        }
    }

    /**returns the concatenated file url */
    public String getImageURL(){
        // Example: filePath "abc", fileExt ".jpg" and fullURL null give "abc.jpg". A value that
        // already holds a dot is returned as is, and a fullURL without a dot falls back to
        // filePath plus fileExt.
        if(fullURL==null){
            return ((filePath.contains("."))?filePath:filePath+fileExt);
        }else{
            return ((fullURL.contains("."))? fullURL: filePath +fileExt);
        }
    }

    /**returns the file name only */
    public String getFilePath(){
        // With no filePath, the name comes from fullURL cut at its last dot, keeping directories:
        // "/sdcard/a/b.jpg" gives "/sdcard/a/b". Otherwise only the text after the last slash is
        // returned.
        if(filePath==null){
            if(fullURL!=null){
                return ((fullURL.contains(".") ? fullURL.substring(0,fullURL.lastIndexOf(".")) : fullURL));
            }else{
                return null;
            }
        }else{
            if(filePath.contains("/")){
                String path = filePath.substring(filePath.lastIndexOf("/") +1 );
                return path;
            }else{
                return filePath;
            }
        }
    }

    public String getFileExt(){
        // A cached value starting with a dot wins. Otherwise the extension is taken from fullURL's
        // last dot onward and cached, so "x/y.png" gives ".png". A fullURL without any dot
        // switches the whole object to placeholder values, so the result is ".jpg".
        if (fileExt!=null && fileExt.startsWith(".")) {
            return fileExt;
        }else{
            if(fullURL!=null){
                if(fullURL.contains(".")){
                    fileExt = fullURL.substring(fullURL.lastIndexOf("."), fullURL.length());
                    return fileExt;
                }else{
                    setImageErrorInfo();
                    return fileExt;
                }

            }else{
                return null;
            }
        }
    }

    /**Called when an error has occured giving a proper placeholder image & dummy info.*/
    public void setImageErrorInfo(){
        fileExt = ".jpg";
        filePath = "FAILED";
        fullURL = "http://images.example/app/publicImages/app/locationerror.jpg";
        width = 500;
        height = 500;
        orientation = 0;
        rotation = 0;
        // Marking it uploaded makes a later setDimensions download the placeholder instead of
        // opening it as a local file.
        isUploaded = true;
    }

    /**Either Image or Video. .3gp and .mp4 are treated as video.*/
    public boolean isImage(){
        // Only the exact lowercase strings ".3gp" and ".mp4" count as video; any other extension,
        // including an empty one, is treated as an image.
        return !(fileExt.equals(".3gp")||fileExt.equals(".mp4"));
    }

    /**Sets the dimensions, rotation, etc of the current picture. */
    private void setDimensions(){
        // Each branch sets width, height, orientation and rotation together. An exception from any
        // branch replaces all of them with the placeholder values.
        try {
            if(isImage()){
                if(fileExt.equals(".png") && !isUploaded){
                    //png/image
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels;
                    // if the file can't be decoded, both are set to -1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fullURL,options);
                    height = options.outHeight;
                    width = options.outWidth;
                    orientation = 0;
                    rotation = 0;
                } else if(isUploaded){
                    // An uploaded file is fetched in full and decoded only to read its size. A
                    // failed decode returns null, and the getHeight call then throws into the
                    // catch.
                    InputStream is = new URL(fullURL).openStream();
                    Bitmap mBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    height = mBitmap.getHeight();
                    width = mBitmap.getWidth();
                    orientation = 0;
                    rotation = 0;
                }
                else{
                    //jpg/image
                    ExifInterface exif = new ExifInterface(fullURL);
                    // The EXIF width and length default to 0 when the tags are absent, which later
                    // sends the load methods down their fit branch.
                    width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH,0);
                    height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH,0);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    rotation = getImageRotation();
                }
            }else{
                //video
                MediaMetadataRetriever dataRetrievver = new MediaMetadataRetriever();
                // Videos are read from filePath rather than fullURL, and are measured by a
                // representative frame that the retriever returns.
                dataRetrievver.setDataSource(filePath);
                Bitmap bp = dataRetrievver.getFrameAtTime();
                width = bp.getWidth();
                height = bp.getHeight();
                orientation = 0;
                rotation = 0;
            }

        } catch (Exception e) {
            setImageErrorInfo();
        }
    }

    /**
     * Used to load thumnail images. aspect ration is the same as the larger image.
     * If the thumnail is missing it'll load the large size.
     */
    public void loadAttachmentThumnailToImageView(ImageView imageView){
        // The thumbnail is used only if it is set, isn't just "/" plus the extension, and isn't
        // "0". Otherwise the full image is loaded with a 600 bound.
        if(thumnail !=null &&
                !thumnail.endsWith("/"+fileExt) &&
                !thumnail.equals("0")){
            MultiInt res = getThumnailDimensions();
            try{
                // A zero dimension falls back to fit(), which sizes the image to the ImageView.
                // Otherwise the target is the scaled size from getThumnailDimensions.
                if(res.numbers[0]==0 ||
                        res.numbers[1]==0){
                    Picasso.with(imageView.getContext())
                            .load(thumnail)
                            .fit()
                            .rotate(getImageRotation())
                            .placeholder(R.drawable.progress_animation)
                            .into(imageView);
                }else{
                    Picasso.with(imageView.getContext())
                            .load(thumnail)
                            .resize(res.numbers[0],res.numbers[1])
                            .rotate(getImageRotation())
                            .placeholder(R.drawable.progress_animation)
                            .error(R.color.answered_bg)
                            .into(imageView);
                }
            }catch(Exception e){
                // If building the Picasso request throws, the full image is loaded with the same
                // 600 bound instead.
                loadAttachmentToImageView(imageView,600);
            }
        }else{
            loadAttachmentToImageView(imageView,600);
        }
    }

    /**Returns the values, x and y for the intial thumnail size.
     * used to set maximum size of the thumnail with placeholder etc.*/
    public MultiInt getThumnailDimensions(){
        //max thumnail size, used to calculate the dimensions
        int _MAX = 600;
        // An unknown size yields a 600x600 box, and sizes within 600 on both sides are kept as
        // they are.
        if(width==0||height==0){
            return new MultiInt(new int[]{_MAX,_MAX});
        }else{
            if(width<=_MAX && height<=_MAX){
                return new MultiInt(new int[]{width,height});
            }else{
                // The longer side is scaled to 600 and the other side by the same ratio, rounded
                // up: 1200x800 gives 600x400, and 800x1600 gives 300x600. A square goes through
                // the portrait branch with the same result.
                if(width > height){
                    //landscape
                    final float _RATIO = ((float)_MAX)/((float)width);
                    int resx = (int)Math.ceil(((float)width)*_RATIO);
                    int resy = (int)Math.ceil(((float)height)*_RATIO);
                    return new MultiInt(new int[]{resx,resy});
                }else{
                    //portrait
                    final float _RATIO = ((float)_MAX)/((float)height);
                    int resx = (int)Math.ceil(((float)width)*_RATIO);
                    int resy = (int)Math.ceil(((float)height)*_RATIO);
                    return new MultiInt(new int[]{resx,resy});
                }
            }
        }
    }

    /**Loads up the images (ex: fullsize: initial post image for viewing or camera)
     * Sizes the image correctly by the imageview scale values*/
    public void loadAttachmentToImageView(ImageView imageView,int maxSize){
        // Recomputes rotation from the stored EXIF orientation first; non-JPG files get 0.
        this.rotation = getImageRotation();

        // Without a known size, Picasso fits the image to the view. Otherwise Glide loads it at
        // the stored size, or scaled so the longer side equals maxSize.
        if(width==0||height==0){
            Picasso.with(imageView.getContext())
                    .load(fullURL)
                    .fit()
                    .rotate(rotation)
                    .into(imageView);
        }else{
            if(width<=maxSize && height<=maxSize){
                //load with default values
                Glide.with(imageView.getContext())
                        .load(fullURL)
                        .override(width,height)
                        .placeholder(R.drawable.progress_animation)
                        .into(imageView);
            }else{
                int resx;
                int resy;
                // Example with maxSize 1000: 4000x3000 gives a ratio of 0.25, so the target is
                // 1000x750.
                if(width > height){
                    //landscape
                    final float _RATIO = ((float)maxSize)/((float)width);
                    resx = (int)Math.ceil(((float)width)*_RATIO);
                    resy = (int)Math.ceil(((float)height)*_RATIO);
                }else{
                    //portrait
                    final float _RATIO = ((float)maxSize)/((float)height);
                    resx = (int)Math.ceil(((float)width)*_RATIO);
                    resy = (int)Math.ceil(((float)height)*_RATIO);
                }

                //Glide.
                Glide.with(imageView.getContext())
                        .load(fullURL)
                        .override(resx,resy)
                        .placeholder(R.drawable.progress_animation)
                        .into(imageView);
            }
        }
    }

    private int getImageRotation(){
        //set the rotation of pictures: called in loadAttachmentToImageView
        if(isJPG()){
            // Runs only for JPG files. ORIENTATION_UNDEFINED (0) or any unlisted value gives 0,
            // and the result is also stored in the rotation field.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Rotate-270 is expressed as -90, the same turn in the opposite direction.
                    rotation = -90;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    //flipped orientations keep the current rotation
                    break;
                default:
                    rotation = 0;
                    break;
            }
            return rotation;
        }
        return 0;
    }

    public boolean isPortrait(){
        // A square image counts as landscape.
        return (height>width);
    }

    public boolean isJPG(){
        // Matches only these three exact spellings; the comparison is case-sensitive.
        return (fileExt.equals(".jpg")||fileExt.equals(".JPG")||fileExt.equals(".JPEG"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay in step with the Parcel constructor.
        dest.writeString(filePath);
        dest.writeString(fileExt);
        dest.writeString(fullURL);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(orientation);
        dest.writeInt(rotation);
        dest.writeString(thumnail);
    }

    public static final Creator<PostAttachment> CREATOR = new Creator<PostAttachment>() {
        @Override
        public PostAttachment createFromParcel(Parcel in) {
            return new PostAttachment(in);
        }

        @Override
        public PostAttachment[] newArray(int size) {
            return new PostAttachment[size];
        }
    };

    /**
     * Loads up the image/video from the path passed. used in setting up the edit
     * post info.
     * **/
    public void loadDataFromPath(String pth) {
        // fullURL is set first because getFileExt and getFilePath derive from it, once the old
        // extension and name are cleared. Only images are measured, so a video keeps its earlier
        // size. A failure is logged and can leave some fields updated.
        if(pth!=null){
            try{
                fullURL = pth;
                fileExt = null;
                filePath = null;
                // If pth has no dot, getFileExt switches to placeholder values, so the next line
                // returns "FAILED" and setDimensions measures the placeholder.
                fileExt = getFileExt();
                filePath = getFilePath();

                //now set the dimensions using the fileURL.
                if(isImage()){
                    setDimensions();
                }
            }catch (Exception e){
                Log.e("", "loadImageFromPath: ",e );
            }
        }
    }


}
