/*
 * Inline panel that lets the user add a caption to a scrapbook item and save it to the server. The
 * constructor that takes the item stores the context and the item. initView then inflates the
 * layout into this view, loads the item's image and wires the two buttons. Saving copies the typed
 * caption into the item and posts the item's id, caption, user id, image url, size and rotation
 * through the saveScrap task. That task parses the reply as a number and removes the panel only
 * when the number is positive.
 */
package com.torsabex.diyonabudget.View;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.AppURL;
import com.torsabex.diyonabudget.Controller.Server.HttpURLConnection;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Model.Scrapbook_Item;
import com.torsabex.diyonabudget.R;

/**
 * An inline view placed in a parent layout that removes itself on a successful save or on
 * cancel. Only the constructor taking a Scrapbook_Item inflates the layout and sets con and scrap.
 */
public class Scrap_Dialog extends RelativeLayout {
    Context con;
    public Button saveButton;
    public Button cancelButton;
    TextView title_txt;
    EditText message_txt;
    Scrapbook_Item scrap;

    public Scrap_Dialog(Context context) {
        super(context);
    }

    public Scrap_Dialog(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Scrap_Dialog(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Scrap_Dialog(Context context, Scrapbook_Item scrap) {
        super(context);
        this.con = context;
        this.scrap = scrap;
        // Must come after both assignments, since initView reads con for the inflater and scrap
        // for the image.
        this.initView();
    }

    public void initView() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) con.getSystemService(infService);
        // Attaching the layout to this view makes the inflated children its own, so the
        // findViewById calls below search them directly.
        li.inflate(R.layout.dialog_save_to_scrap, this);

        saveButton = (Button) findViewById(R.id.scrap_sub_btn);
        cancelButton = (Button) findViewById(R.id.scrap_sub_cancel);
        title_txt = (TextView) findViewById(R.id.scrap_sub_title);
        message_txt = (EditText) findViewById(R.id.dialog_scrap_text);
        ImageView imageView = (ImageView)findViewById(R.id.scrap_sub_image);
        scrap.loadImageIntoView(imageView);

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save post to scrapbook db
                scrap.setScrap_text(message_txt.getText().toString());
                // The caption is written into the item first and then read back through
                // getScrap_text for the request. The leading "SAVE_SCRAP" is an action label, and
                // the seven values after it follow the key order in doInBackground.
                new saveScrap().execute("SAVE_SCRAP", String.valueOf(scrap.getPostID()), scrap.getScrap_text(),
                        String.valueOf(Constants.USER_ID),
                        scrap.getScrap_image_url(),
                        String.valueOf(scrap.width),
                        String.valueOf(scrap.height),
                        String.valueOf(scrap.rotation));
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove dialog
                removeScrapDialog();
            }
        });
    }

    /**
     * Does nothing once the view has been removed (a save finishing after cancel, or a second save).
     */
    private void removeScrapDialog() {
        if (this.getParent() != null) {
            ((ViewGroup)this.getParent()).removeView(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The result is the new scrap's id, or null when the server did not answer with one; then the
     * dialog stays open so the save can be tried again.
     */
    private class saveScrap extends AsyncTask<String, Integer, Integer> {
        AppURL url;
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Besides null, a zero or negative id also counts as failure.
            if (integer == null || integer <= 0) {
                Toast.makeText(getContext(), "Could not save to your Scrapbook", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getContext(), "Saved to your Scrapbook", Toast.LENGTH_SHORT).show();
            removeScrapDialog();
        }

        @Override
        protected Integer doInBackground(String... params) {
            url = new AppURL();
            // Width, height and rotation are sent as their string forms, in this order after the
            // image url.
            String[] temp = {"postID", "scrapText", "userID","scrapURL","width","height","rotation"};
            HttpURLConnection myHTTP = new HttpURLConnection();
            String result = myHTTP.openPOSTConnection(url.POST_ACTION_SAVE, temp, params);
            try {
                // Trimming removes surrounding whitespace such as a trailing newline, so a reply
                // of " 42\n" yields 42. A reply like "error" throws and becomes null.
                return Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
