/*
 * Turns picked or camera images into PostAttachment objects and writes scaled thumbnail files for
 * them. getRealPathFromURI resolves a content URI in three steps: a document-provider query, then
 * a CursorLoader query of the media DATA column, then the URI's own path. saveImageFromCamera
 * builds an attachment from the newest image in external storage. generateBitmap then decodes that
 * attachment's full image, scales it and saves a compressed copy in the cache. The Context given
 * to the constructor supplies the content resolver and the cache directory.
 */
package com.torsabex.diyonabudget.Controller.Utils;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;

import com.torsabex.diyonabudget.Model.MultiInt;
import com.torsabex.diyonabudget.Model.PostAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to help with manipulation/creation of attachemnts
 */
public class AttachmentController {

    /**
     * Public, so callers can replace it after construction; every non-static helper reads it at
     * call time.
     */
    public Context con;

    public AttachmentController(Context con){
        this.con = con;
    }

    /**
     * Reterive path to file from URI
     * @param contentUri
     * @return
     */
    public String getRealPathFromURI(Uri contentUri) {
        String filePath = null;

        // Use the documents provider if SDK version is >= 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            filePath = getRealPathFromURI_API19(con.getApplicationContext(), contentUri);
        }

        // Null here means either the SDK is below 19 or the document query failed, and both cases
        // take the loader route. If that also yields null, the raw URI path is returned.
        if(filePath == null){

            filePath = getRealPathFromURI_API11to18(con.getApplicationContext(), contentUri);
            filePath = filePath != null ? filePath : contentUri.getPath();
        }

        return filePath;
    }


    /**
     * Method for retrieving real path from android API 19+
     * @param context
     * @param uri
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public String getRealPathFromURI_API19(Context context, Uri uri){
        String filePath = null;
        String wholeID;
        // getDocumentId throws for URIs that are not document URIs, which returns null and sends
        // the caller to the fallback.
        try {
        wholeID = DocumentsContract.getDocumentId(uri);}
                catch (Exception e){
                    return null;
                }

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = null;
        // A document ID such as "image:42" splits into "image" and "42", and the second part is
        // matched against the media _ID column. An ID without a colon throws here and the method
        // returns null.
        try {
            // Using the ":" character on a split and taking a second element of the
            // {@code Array}. created after. (" : ")
            String id = wholeID.split(":")[1];

            cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{ id }, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }

            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return filePath;
    }

    /**
     * Method for retrieving real path from android API 11+ < 19
     * @param context
     * @param contentUri
     * @return
     */
    public String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String result = null;
        // Looper.prepare throws if the thread already has a looper, so it is called only when none
        // exists.
        if (Looper.myLooper() == null) Looper.prepare(); // a reused worker thread already has one
        CursorLoader cursorLoader = new CursorLoader(
                context,
                contentUri, proj, null, null, null);

        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null) {
            try {
                // A missing DATA column or an empty cursor is swallowed here, leaving result null.
                // The cursor is still closed because close sits after the catch.
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }
            catch (Exception e) {

            }
            cursor.close();
        }
        return result;
    }

    /**
     * The following methods fosucses on retrieving file apth from Camera user input
     */

    /**
     * Method to save attachment from camera
     */
    public PostAttachment saveImageFromCamera() {

        PostAttachment attachment;

        try {

            // Set up the projection
            String[] projection = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.DATA };

            // Request image related to the last one taken
            String selection = MediaStore.Images.Thumbnails.KIND + "=1";
            // Sorting by _ID descending puts the highest ID first, so moveToFirst reads the most
            // recently added row.
            String sort = MediaStore.Images.Thumbnails._ID + " DESC";

            // Retrieve the last taken picture
            Cursor myCursor = con.getContentResolver()
                    .query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, sort);

            myCursor.moveToFirst();

            int hold = myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID);
            long lastImageId = myCursor.getLong(hold);
            hold = myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID);
            long lastThumbnailId = myCursor.getLong(hold);
            hold = myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
            String lastThumbnailPath = myCursor.getString(hold);


            // Request the latest full size image
            projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
            // This second query is independent of the thumbnail query: it takes the full-size
            // image with the highest _ID in the whole external store, not the one matching
            // lastImageId.
            sort = MediaStore.Images.Media._ID + " DESC";
            myCursor = con.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sort);
            myCursor.moveToFirst();

            hold = myCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The thumbnail path read above is overwritten, so the attachment is loaded from the
            // newest full-size image's file path.
            lastThumbnailPath = myCursor.getString(hold);

            // Construct the two URIs
            Uri fullPhotoUri =
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(lastImageId));

            Uri thumbnailPhotoUri =
                    Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                            String.valueOf(lastThumbnailId));

            // Create the attachment object and return it
            attachment = new PostAttachment();
            attachment.loadDataFromPath(lastThumbnailPath);

            myCursor.close();

            return attachment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty cursor, a missing column or a failure in loadDataFromPath all end here with
        // null, so callers must check the result.
        return null;
    }

    /**
     * generate the bitmap file
     * @return true/false
     */
    public boolean generateBitmap(PostAttachment attachment){
        // An attachment whose filePath is the marker "FAILED" is rejected without touching the
        // file system.
        if(!attachment.filePath.equals("FAILED")) {
            try {
                BitmapFactory.Options bmOptions;
                Bitmap thumnail;
                bmOptions = new BitmapFactory.Options();
                // The image is decoded from fullURL, not filePath. If decoding returns null,
                // createScaledBitmap throws and the Throwable catch returns false.
                thumnail = BitmapFactory.decodeFile(attachment.fullURL, bmOptions);
                MultiInt res = attachment.getThumnailDimensions();
                // numbers[0] and numbers[1] become the target width and height, in that order,
                // with filtering on.
                thumnail = Bitmap.createScaledBitmap(thumnail, res.numbers[0], res.numbers[1], true);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if(attachment.isJPG()) {
                    thumnail.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                } else {
                    // The quality 80 only affects JPEG; PNG output is lossless and ignores it.
                    thumnail.compress(Bitmap.CompressFormat.PNG, 80, bytes);
                }
                // The file name is the current time in milliseconds followed by fileExt, so a time
                // of 1234 and ".jpg" give "1234.jpg" in the cache directory.
                long filename = System.currentTimeMillis();

                attachment.thm= new File(con.getCacheDir(), String.valueOf(filename)+attachment.fileExt);

                FileOutputStream fo = new FileOutputStream(attachment.thm);
                fo.write(bytes.toByteArray());
                fo.flush();
                fo.close();


            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return false;
            }

            return true;
        } else {
            return false;
        }

    }

}
