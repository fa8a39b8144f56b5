/*
 * Lets the user draw over a scrapbook image passed in the intent and save the result. The
 * background ImageView shows the scrap, a DrawingView is added over it once layout has run, and
 * two dialogs change that view's paint colour and stroke size. Saving goes through saveImage, then
 * saveNew, which grabs drawing caches of the background and the drawing layer and hands them to
 * ImageBlender. The blended file is then either uploaded as a new scrap or used to overwrite the
 * original through EditImageSaver_Task, and back asks whether to save or exit.
 */
package com.torsabex.diyonabudget.View;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.EditImageSaver_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.torsabex.diyonabudget.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Draw_Activity extends AppCompatActivity {

    private Paint mPaint;
    private ImageView bgImage;
    Dialog colorChooser, sizeChooser;
    Scrapbook_Item scrap;
    private LinearLayout drawingParent;
    private Button colorChooser_btn, sizeChooser_btn;
    DrawingView mDrawingView;
    ProgressBar progress;
    /**
     * Only set by the Exit choice in onBackPressed; while it is false, back presses show the
     * dialog instead of leaving.
     */
    boolean changesSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);

        // The intent must carry a Scrapbook_Item under "scrap"; without it the next call fails.
        scrap = getIntent().getParcelableExtra("scrap");
        bgImage = (ImageView) findViewById(R.id.draw_bg);
        scrap.loadImageIntoView(bgImage);

        colorChooser_btn = (Button) findViewById(R.id.draw_cc);
        colorChooser_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    colorChooser.show();
            }
        });
        sizeChooser_btn = (Button) findViewById(R.id.draw_sc);
        sizeChooser_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sizeChooser.show();
            }
        });

        progress = (ProgressBar) findViewById(R.id.ei_progress);

        Button backButton = (Button) findViewById(R.id.ei_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //set paint options
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // Fully opaque green with round joins and caps and a 12 px stroke. The colour and size
        // dialogs change mDrawingView.mPaint rather than this object.
        mPaint.setColor(0xFF00FF00);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        // Posted so the drawing view is created after the background has been laid out. Until this
        // runs, mDrawingView and drawingParent are null, so the size and colour handlers and
        // saveNew depend on it having run.
        bgImage.post(new Runnable() {
            @Override
            public void run() {
                //initialise canvas view
                mDrawingView = new DrawingView(getBaseContext());
                drawingParent = (LinearLayout) findViewById(R.id.canvas_layout);
                drawingParent.addView(mDrawingView);

            }
        });

        // Both chooser dialogs are built once here and reused for every button press; their cancel
        // buttons only close them.
        colorChooser = new Dialog(Draw_Activity.this);
        colorChooser.setContentView(R.layout.draw_change_color);

        Button cancle_btn = (Button) colorChooser.findViewById(R.id.cc_sub_cancel);
        colorChooser.setTitle("Choose colour");

        cancle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorChooser.cancel();
                colorChooser.dismiss();
            }
        });

        sizeChooser = new Dialog(Draw_Activity.this);
        sizeChooser.setContentView(R.layout.draw_change_size);

        Button cancles_btn = (Button) sizeChooser.findViewById(R.id.cc_size_cancel);
        sizeChooser.setTitle("Choose Size");

        cancles_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sizeChooser.cancel();
                sizeChooser.dismiss();
            }
        });

        Button saveScrap = (Button) findViewById(R.id.save_btn);
        saveScrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveImage();
            }
        });
    }


    private void saveImage(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Save Image")
                .setMessage("Would you like to save as a new image, or overwrite the original")
                .setPositiveButton("Save new", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // The toast appears as soon as blending starts; writing and uploading
                        // finish later in the background.
                        saveNew(true);
                        dialog.cancel();
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Scrapbook image saved", Toast.LENGTH_SHORT).show();

                    }
                })
                .setNeutralButton("Overwrite", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveNew(false);
                        dialog.cancel();
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Scrapbook image saved", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                dialog.dismiss();
            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private void saveNew(boolean save){

        // The progress bar stays visible until uploadFile or overwriteImage runs, which only
        // happens when ImageBlender produced a file.
        progress.setVisibility(View.VISIBLE);

        //convert background and drawing to bitmaps
        bgImage.setDrawingCacheEnabled(true);
        drawingParent.setDrawingCacheEnabled(true);

        // Drawing caches give bitmaps of what each view currently shows. The background is passed
        // first and the drawing layer second, the order ImageBlender expects.
        Bitmap backgroundImage = bgImage.getDrawingCache();
        Bitmap overlayImage = drawingParent.getDrawingCache();


        new ImageBlender(save).execute(backgroundImage, overlayImage);
    }


    private class ImageBlender extends AsyncTask<Bitmap, Integer, File> {

        /**
         * true uploads the result as a new scrap; false overwrites the original.
         */
        boolean saveNew = true;

        public ImageBlender(boolean saveNew){
            this.saveNew = saveNew;
        }
        //returns when task completes
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            // A null file means writing failed, so neither save path runs and the progress bar is
            // left showing.
            if(file != null) {
                if(saveNew)
                uploadFile(file);
                else overwriteImage(file);
            }
        }

        //receives 2 bitmaps: background and overlay
        @Override
        protected File doInBackground(Bitmap... bitmaps) {
            File file;
            try {

                // bitmaps[0] is the background and bitmaps[1] the drawing. The two file exceptions
                // turn into a null result instead of failing the task.
                Bitmap finalImage = combineImages(bitmaps[0], bitmaps[1]);

                // Every save writes to the same file in the external storage root, replacing the
                // previous one. The bytes are PNG despite the .jpg name, and PNG ignores the
                // quality value of 85.
                String path = Environment.getExternalStorageDirectory().toString();
                file = new File(path, "scrap.jpg");
                OutputStream fOut = new FileOutputStream(file);

                finalImage.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                fOut.flush();
                fOut.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                file = null;
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
            return file;
        }

        private Bitmap combineImages(Bitmap bmap, Bitmap b) {
            // The result takes the background's size and config, and the overlay is drawn at the
            // top-left, so any part of it outside that size is cut off. A 1080x720 background with
            // a 1080x900 overlay keeps only the top 720 rows of the drawing.
            Bitmap bmOverlay = Bitmap.createBitmap(bmap.getWidth(), bmap.getHeight(), bmap.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmap, new Matrix(), null);
            canvas.drawBitmap(b, 0, 0, null);
            return bmOverlay;
        }
    }

    private void uploadFile(File file){
        if(file != null) {
            EditImageSaver_Task imageSaver = new EditImageSaver_Task(file, scrap);
            // Arguments are the action, post id, scrap text, user id, an empty string, then the
            // scrap's width, height and rotation as strings.
            imageSaver.execute("SAVE_NEW", String.valueOf(scrap.getPostID()), scrap.getScrap_text(), String.valueOf(Constants.USER_ID), "",
                    String.valueOf(scrap.width), String.valueOf(scrap.height), String.valueOf(scrap.rotation));
        }
        // Hidden as soon as the upload task starts, not when it ends.
        progress.setVisibility(View.GONE);
    }

    private void overwriteImage(File file){
        if(file != null) {
            EditImageSaver_Task imageSaver = new EditImageSaver_Task(file, scrap);
            // Overwrite sends the action, an empty string and the scrap id.
            imageSaver.execute("OVERWRITE", "", String.valueOf(scrap.getScrapID()));
        }
        progress.setVisibility(View.GONE);
    }

    public void onSelectedSize(View v){
        mDrawingView.mPaint.setStrokeWidth(getSelectedSize(v));
        sizeChooser.cancel();
        sizeChooser.dismiss();
    }

    private int  getSelectedSize(View v){
        // 30 is kept when the view id matches none of the three sizes, and the button background
        // is then left unchanged. Small, medium and large give 15, 30 and 50.
        int strokesize = 30;
        switch(v.getId()){
            case R.id.cc_small:{ strokesize = 15; sizeChooser_btn.setBackgroundResource(R.mipmap._cc_small); break;}
            case R.id.cc_medium:{ strokesize = 30; sizeChooser_btn.setBackgroundResource(R.mipmap._cc_medium); break;}
            case R.id.cc_large:{ strokesize = 50; sizeChooser_btn.setBackgroundResource(R.mipmap._cc_large); break;}
        }

        return strokesize;
    }


    public void onColorPicked(View v){
        mDrawingView.mPaint.setColor(getColorSelected(v));
        colorChooser.cancel();
        colorChooser.dismiss();
    }

    /**
     * Maps each swatch id to a colour resource; an unknown id gets the same colour as the green
     * swatch.
     */
    public int getColorSelected(View v) {
        int chosenColor;
        switch (v.getId()) {
            case R.id.cc_blue: {
                chosenColor = ContextCompat.getColor(this, R.color.diy_date);
                break;
            }
            case R.id.cc_blue_light: {
                chosenColor = ContextCompat.getColor(this, R.color.blue_light);
                break;
            }
            case R.id.cc_green: {
                chosenColor = ContextCompat.getColor(this, R.color.answered_bg);
                break;
            }
            case R.id.cc_grey: {
                chosenColor = ContextCompat.getColor(this, R.color.options_bg);
                break;
            }
            case R.id.cc_orange: {
                chosenColor = ContextCompat.getColor(this, R.color.orange);
                break;
            }
            case R.id.cc_purple_dark: {
                chosenColor = ContextCompat.getColor(this, R.color.reg_bg_bg);
                break;
            }
            case R.id.cc_purple_light: {
                chosenColor = ContextCompat.getColor(this, R.color.noot_unseen);
                break;
            }
            case R.id.cc_pink: {
                chosenColor = ContextCompat.getColor(this, R.color.colorAccent);
                break;
            }
            case R.id.cc_red: {
                chosenColor = ContextCompat.getColor(this, R.color.unanswered_bg);
                break;
            }
            case R.id.cc_white: {
                chosenColor = ContextCompat.getColor(this, R.color.cardview_light_background);
                break;
            }case R.id.cc_black: {
                chosenColor = ContextCompat.getColor(this, R.color.black);
                break;
            }
            default: {
                chosenColor = ContextCompat.getColor(this, R.color.answered_bg);
                break;
            }
        }
        return chosenColor;
    }

    @Override
    public void onBackPressed() {
        // show returns at once, so the check below sees only clicks from earlier dialogs. On the
        // first press changesSaved is false, and the activity stays until the user picks Exit,
        // which finishes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit without save?")
                .setMessage("Any unsaved changes will be lost")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // Save opens the save dialog and leaves the activity open.
                    saveImage();
                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changesSaved = true;
                        dialog.cancel();
                        dialog.dismiss();
                        finish();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        if (changesSaved) super.onBackPressed();
    }
}
