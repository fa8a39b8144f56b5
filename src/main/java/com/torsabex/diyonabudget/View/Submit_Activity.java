/*
 * Builds and sends a post from a form with message text, a post type chosen by four toggle
 * buttons, optional poll options, and image attachments from the camera, the gallery picker or
 * images shared in from another app. Two nested AsyncTasks turn picked or captured images into
 * PostAttachment objects off the main thread. The results are appended to the shared attachments
 * list, shown in a horizontal RecyclerView, and the whole list is handed to ImageSubmit_Task2,
 * with progress and the end of the batch handled in onAttachmentUploaded and
 * onAllAttchmentsUploaded. Sending validates the form and runs a banned-user check, and uploadPost
 * passes message, type, backdrop id, attachments and poll to PostSubmit_ServerTask. An "edit"
 * extra above zero fills the form from a Post in the intent and sends an edit instead.
 */
package com.torsabex.diyonabudget.View;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.torsabex.diyonabudget.Controller.Adapters_List.ImageSub_Adapter;
import com.torsabex.diyonabudget.Controller.Server.AppStatsLoader_Task;
import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Controller.Server.ImageSubmit_Task2;
import com.torsabex.diyonabudget.Controller.Server.PostSubmit_ServerTask;
import com.torsabex.diyonabudget.Controller.Server.onTaskCompleted;
import com.torsabex.diyonabudget.Controller.Utils.AttachmentController;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.Usage_Log;
import com.torsabex.diyonabudget.DIY_Exception_Handler;
import com.torsabex.diyonabudget.Model.Poll;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.PostAttachment;
import com.torsabex.diyonabudget.Model.Submit_Validator;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.tutorialFragments.DIY_Tutorial;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * The activity passes itself as the listener to ImageSub_Adapter and to the server tasks, and
 * handles their callbacks in the overridden methods below.
 */
public class Submit_Activity extends AppCompatActivity implements onTaskCompleted, onImageSelectedListener {

    /**
     * Shown only while the attachments list is non-empty; updateAdapter toggles it.
     */
    private RelativeLayout imagelist_layout;
    private RecyclerView imageRecycler;

    private ImageSub_Adapter adapter2;
    UserData userdata;
    TextView poll_allOptions_txt;
    CardView pollCard;

    Button submit_btn;

    LinearLayout uploadingView, uploadStatus;
    TextView uploadPercentage;
    /**
     * uploadBarWidth is recomputed from the track width on every progress callback.
     */
    int uploadBarInc, uploadBarWidth;
    private int uploadBarMaxWidth;

    /**
     * Holds the MediaStore entry created for a camera shot, but the share handler and the gallery
     * task also overwrite it, so it reflects the latest image touched.
     */
    private Uri imageUri;
    /**
     * The adapter is built on this same list instance, so adds and removes show up after a notify;
     * in edit mode it is replaced by the edited post's list.
     */
    public  ArrayList<PostAttachment> attachments;


    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private final int CAMERA_REQUEST = 1;
    private final int PICK_IMAGE_REQUEST = 2;

    EditText message, pollOption_txt;
    /**
     * Null until the poll type is chosen; every switch to the poll type replaces it with a new,
     * empty Poll.
     */
    private Poll poll;
    private FirebaseAnalytics analytics;

    private int postType = 1; // 1 regular - 2 question - 3 beforeAfter - 4 poll
    /**
     * Display text for the options, built as "| " and then "option | " per option, e.g. "| Red |
     * Blue | ".
     */
    StringBuilder allOptions;
    public boolean editMode = false;
    public Post editPost;
    /**
     * Stays at the -1 default unless the launching intent carries a positive "edit" extra.
     */
    private int editPostID;
    /**
     * Set by uploadImage and cleared only when a batch ends with no failures or the user picks
     * Back; uploadPost refuses to send while it is true.
     */
    boolean isUploadingImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit);
        DIY_Exception_Handler.deploy(this,CrashReport_Activity.class);
        analytics = FirebaseAnalytics.getInstance(this);
        Usage_Log.addLog("Loading Submit_Activity");
        // The backdrop id is reset so a value from an earlier form does not carry over; edit mode
        // overwrites it later with the post's own backdrop.
        Constants.CURRENT_ACTIVITY = "submit";
        Constants.SUBMIT_BACKDROP_ID = 0;
        userdata = new UserData(this);
        loadAppStats();
        // initUI must run before determinePreviousState, because populatePost and the share
        // handlers use the adapter, the message field and the attachments list it sets up.
        initUI();
        checkPermission();
        determinePreviousState();
    }

    private void showBannedDialog() {
        Usage_Log.addLog("Loading Submit_Activity - user banned dialog");
        // Takes the text after the last "-" in the note, e.g. "a-b" gives "b"; with no "-",
        // lastIndexOf returns -1 and the whole note is used.
        String reason = userdata.note.substring(userdata.note.lastIndexOf("-") + 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Your Account has been suspended! - " + reason)
                .setMessage("Our team are looking into this," +
                        "\nYou can still browse like and save posts, but you currently can not create posts or comments")
                .setNeutralButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                        // The dialog cannot be cancelled, so this button is the only way out, and
                        // it leaves the screen.
                        onBackPressed();
                    }
                });
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_help:
                showTutorial();
                break;
        }
        // Returns true for every item, including ids not handled here.
        return true;
    }

    private void showTutorial() {

        DIY_Tutorial tut = new DIY_Tutorial();
        //views
        View typeBg = findViewById(R.id.typebg);
        View cameraBtn = findViewById(R.id.sp_open_camera_btn);
        View messageTxt = findViewById(R.id.sp_message_txt);
        View submitBtn = findViewById(R.id.sp_submit_btn);

        // The tutorial receives the views in this order: type bar, camera button, message field,
        // submit button.
        View[] views = {typeBg, cameraBtn, messageTxt, submitBtn};
        tut.showSubmitTotorial(this, views);
    }

    private void loadAppStats() {
        AppStatsLoader_Task appStatsLoader = new AppStatsLoader_Task();
        // Starts a stats load with fixed arguments; this class does not use its result.
        appStatsLoader.execute("APP_STATS", "default");
    }

    private void determinePreviousState() {
        // getExtras() is null when the intent has no extras, which throws here and falls into the
        // catch, leaving editMode false; only a positive id turns edit mode on.
        try { editPostID = getIntent().getExtras().getInt("edit", -1); if (editPostID > 0) editMode = true; } catch (Exception e) { editMode = false; }
        if (editMode) {
            populatePost();
        }else{
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            // Shares count only when their MIME type starts with "image/"; any other shared
            // content is ignored and the form opens empty.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    postSubmitMediaStats("External");
                    handleImageRevieved(intent); // Handle single image being sent
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    postSubmitMediaStats("External");
                    handleImagesRecieved(intent); // Handle multiple images being sent
                }
            }
        }
    }

    private void handleImagesRecieved(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A multi-share without an EXTRA_STREAM list builds no attachments.
        if (imageUris != null) {
            new GalleryAttachmentGenerator_Task().execute(imageUris);
        }
    }

    private void handleImageRevieved(Intent intent) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A single share is wrapped in a one-element list so the same gallery task handles both
        // share forms.
        imageUris.add(imageUri);
        new GalleryAttachmentGenerator_Task().execute(imageUris);
    }

    private void initUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.submit_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        attachments = new ArrayList<>();

        message = (EditText)findViewById(R.id.sp_message_txt);
        submit_btn = (Button)findViewById(R.id.sp_submit_btn);
        uploadingView = (LinearLayout)findViewById(R.id.sp_uploading_view);
        uploadStatus = (LinearLayout)findViewById(R.id.sp_upload_status);
        uploadPercentage = (TextView)findViewById(R.id.sp_upload_percentage);
        imagelist_layout = (RelativeLayout) findViewById(R.id.imagelist_layout);
        imageRecycler = (RecyclerView)findViewById(R.id.images_recycler);

        adapter2 = new ImageSub_Adapter(attachments, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecycler.setLayoutManager(layoutManager);
        adapter2.hasStableIds();
        // The layout manager is horizontal, so attachments scroll as one row of thumbnails.
        imageRecycler.setAdapter(adapter2);
    }

    public void showPollOptions(boolean state) {
        if(state){
            // Each switch to the poll type starts a new poll and a new options text, so options
            // added before switching away are dropped.
            poll = new Poll(-1);
            pollCard = (CardView) findViewById(R.id.poll_card);
            pollOption_txt = (EditText) findViewById(R.id.poll_option_txt);
            poll_allOptions_txt = (TextView) findViewById(R.id.all_options_txt);
            pollCard.setVisibility(View.VISIBLE);
            allOptions = new StringBuilder();
            allOptions.append("| ");
        }else{
            // pollCard is looked up only when the poll is first shown, so hiding before that is a
            // no-op.
            if (pollCard != null) {
                pollCard.setVisibility(View.GONE);
            }
        }
    }

    public void onAddPollOption(View v) {
        String option = pollOption_txt.getText().toString();
        // The field is cleared before the check; an empty entry adds nothing and just moves focus
        // back to the field.
        pollOption_txt.setText("");
        if (!option.isEmpty()) {
            poll.addOptionToPoll(option);
            allOptions.append(option + " | ");
            poll_allOptions_txt.setText(allOptions.toString());
        }else{
            pollOption_txt.requestFocus();
        }
    }

    private void resetUploadingView() {
        // Changing the layout params alone does not redraw; requestLayout makes the width of 0
        // take effect.
        uploadStatus.getLayoutParams().width = 0;
        uploadStatus.requestLayout();
        uploadPercentage.setText("");
        uploadingView.setVisibility(View.GONE);
    }
    public void onCameraButton(View v){

        Usage_Log.addLog("Loading Submit_Activity - camera launch");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The display name is the current time in milliseconds followed by ".jpg".
        String filename = System.currentTimeMillis()+".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        // Inserting an empty MediaStore row first gives the camera app a URI to write the
        // full-size photo into.
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        postSubmitMediaStats("Camera");
        // The result comes back to onActivityResult under CAMERA_REQUEST.
        startActivityForResult(intent, CAMERA_REQUEST);

    }
    public void onGalleryButton(View v){
        Usage_Log.addLog("Loading Submit_Activity - gallery launch");

        // From KitKat on, the document picker allows several images at once; the older GET_CONTENT
        // path sets no multiple-selection flag, so its result arrives only through getData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE_REQUEST);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE_REQUEST);
        }
    }

    public void onSubmit(View v){
        Usage_Log.addLog("Loading Submit_Activity - submit start");
        // An empty attachments list leaves this true.
        boolean allUploaded = true;

        for (int i = 0; i < attachments.size() ; i++) {
            if (!attachments.get(i).isUploaded) {
                allUploaded = false;
            }
        }

        if (ValidateAndSubmit(allUploaded)) {
            // Only with Constants.VERIFY_POSTS set does this method show the pending notice and
            // call uploadPost itself, after the user presses ok.
            if (Constants.VERIFY_POSTS) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Pending post")
                        .setMessage("Your post will be available when approved by admin")
                        .setCancelable(false)
                        .setNeutralButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                uploadPost();
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    public void OnTypeChange(View v){
        TextView beforeAfter_inst = (TextView)findViewById(R.id.sp_befre_after_txt);
        // A view id not listed here leaves postType unchanged, but the toggles are still re-synced
        // below.
        switch (v.getId()) {
            case R.id.sp_t_reg_btn:
                postType = 1;
                beforeAfter_inst.setVisibility(View.GONE);
                break;
            case R.id.sp_t_question_btn:
                postType = 2;
                beforeAfter_inst.setVisibility(View.GONE);
                break;
            case R.id.sp_t_tip_btn:
                postType = 3;
                // The before/after hint is shown only for type 3.
                beforeAfter_inst.setVisibility(View.VISIBLE);
                break;
            case R.id.sp_t_poll_btn:
                postType = 4;
                beforeAfter_inst.setVisibility(View.GONE);
                break;
        }
        Usage_Log.addLog("Loading Submit_Activity - posttype change "+postType );

        changePostTypeTo(postType);
    }

    private void changePostTypeTo(int index) {
        ToggleButton type_regular_btn = (ToggleButton)findViewById(R.id.sp_t_reg_btn);
        ToggleButton type_question_btn = (ToggleButton)findViewById(R.id.sp_t_question_btn);
        ToggleButton type_beforeAfter_btn = (ToggleButton)findViewById(R.id.sp_t_tip_btn);
        ToggleButton type_poll_btn = (ToggleButton)findViewById(R.id.sp_t_poll_btn);

        // All four toggles are unchecked first and one is checked after, so they act as a
        // single-choice group; an index outside 1 to 4 leaves none checked.
        type_regular_btn.setChecked(false);
        type_question_btn.setChecked(false);
        type_beforeAfter_btn.setChecked(false);
        type_poll_btn.setChecked(false);

        switch (index) {
            case 1:
                type_regular_btn.setChecked(true);
                showPollOptions(false);
                break;
            case 2:
                type_question_btn.setChecked(true);
                showPollOptions(false);
                break;
            case 3:
                type_beforeAfter_btn.setChecked(true);
                showPollOptions(false);
                break;
            case 4:
                type_poll_btn.setChecked(true);
                // Only the poll type shows the poll card; every other type hides it.
                showPollOptions(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onImageDelete(int pos) {
        // Only in edit mode does an image already on the server also get a server-side delete;
        // new, unsent images are only dropped from the list.
        if(editMode){
            if (attachments.get(pos).isUploaded) {
                String fullUrl = attachments.get(pos).fullURL;
                int filepathSize = fullUrl.length();

                // Takes the 13 characters that end four before the end of the URL, e.g. for a
                // 40-character URL, substring(23, 36); the URL must be at least 17 characters long
                // or substring throws.
                String editedPath = fullUrl.substring(filepathSize - 17, filepathSize - 4);
                BackgroundWorker worker = new BackgroundWorker();
                worker.execute("deleteImage", String.valueOf(editPost._id), editedPath);
            }
        }
        // pos is a list position. Removing it shifts every later attachment down by one.
        attachments.remove(pos);
        adapter2.notifyDataSetChanged();
    }

    @Override
    public void onImageEdit(int pos) {

    }

    private boolean checkPermission() {
        // Above API 22 the GET_ACCOUNTS grant is checked and, if missing, camera and storage
        // permissions are requested; every path returns true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!checkIfAlreadyHavePermission()) {
                requestForSpecificPermission();
            } else {
                return true;
            }
        } else {
            return true;
        }
        return true;
    }

    private boolean checkIfAlreadyHavePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSpecificPermission() {
        // The request code 777 is the value a permission result would carry back.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                777);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            // A multiple selection arrives as ClipData and can leave getData null, so ClipData is
            // read first, one URI per item.
            if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri tempUri = item.getUri();

                    uris.add(tempUri);
                }

            } else if (data.getData() != null) {
               uris.add(data.getData());
            }
            // Nothing is generated when the result holds no URIs.
            if (!uris.isEmpty()) {
                new GalleryAttachmentGenerator_Task().execute(uris);
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            new CameraAttachmentGenerator_Task().execute();
        } else  {
            postSubmitMediaStats("Nothing");
        }
    }

    private void onAttachmentsGenerated(ArrayList<PostAttachment> atts) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        // New attachments are appended to any already present; the whole list, not only the new
        // items, then goes to the uploader.
        attachments.addAll(atts);
        updateAdapter();
        uploadImage();
    }

    private void updateAdapter() {
        Usage_Log.addLog("Loading Submit_Activity - updating adapter");
        if (attachments.size() > 0) {
            // Rebinds the adapter to the current list, needed after populatePost swaps in the
            // edited post's list.
            adapter2.images = attachments;
            adapter2.notifyDataSetChanged();
            imagelist_layout.setVisibility(View.VISIBLE);
        } else {
            // With no attachments the adapter gets a fresh empty list and the thumbnail row is
            // hidden.
            adapter2.images =  new ArrayList<>();
            imagelist_layout.setVisibility(View.GONE);
        }
    }

    private void uploadImage() {
        resetUploadingView();
        // The half-transparent submit button is the visual cue that sending is blocked while
        // isUploadingImage is true.
        submit_btn.setAlpha(0.5f);
        uploadingView.setVisibility(View.VISIBLE);
        uploadBarInc = 0;
        isUploadingImage = true;
        // The uploader receives the activity's own list, so changes it makes to each attachment's
        // upload state are what onSubmit and onAllAttchmentsUploaded read.
        ImageSubmit_Task2 imageSubmitter = new ImageSubmit_Task2(attachments, this);
        imageSubmitter.execute("SUBMIT_ATTACHMENT");
    }

    @Override
    public void onAttachmentUploaded(int percent) {
        // The track width is measured on every call, so the bar follows the current layout width.
        uploadBarMaxWidth = uploadingView.getWidth();
        uploadBarWidth = uploadStatus.getWidth();
        // Rounds to the nearest pixel. With a 720 px track and percent = 33, 7.2 * 33 = 237.6,
        // plus 0.5 gives 238 px. percent runs from 0 to 100.
        uploadBarWidth = (int) (0.5 + (uploadBarMaxWidth / 100.0) * percent);
        uploadPercentage.setText(String.valueOf(percent)+"%");

        // Setting the width on the layout params and then calling requestLayout is what resizes
        // the bar.
        uploadStatus.getLayoutParams().width = uploadBarWidth;
        uploadStatus.requestLayout();
    }

    @Override
    public void onAllAttchmentsUploaded() {
        updateAdapter();
        int unsuccessfulCount = 0;

        // Counts attachments still not marked uploaded, e.g. 3 attachments with 1 failed gives a
        // count of 1.
        for (int i = 0; i < attachments.size(); i++) {
            if (!attachments.get(i).isUploaded){
                unsuccessfulCount++;
            }
        }
        if (unsuccessfulCount > 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sorry!")
                    .setMessage("Something went wrong while uploading " + unsuccessfulCount + " of your attachments")
                    .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            // Retry uploads the whole list again while isUploadingImage stays
                            // true.
                            uploadImage();
                            dialog.cancel();
                        }
                    })
                    .setNeutralButton("Back", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            // Back lets the user send again, but failed attachments stay in the
                            // list, so the next onSubmit finds them not uploaded and starts
                            // another upload instead of sending.
                            isUploadingImage = false;
                            submit_btn.setAlpha(1);
                            resetUploadingView();
                            dialog.cancel();
                        }
                    });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }else{
            isUploadingImage = false;
            submit_btn.setAlpha(1);
            resetUploadingView();
        }
    }

    private void uploadPost() {
        if (isUploadingImage) {
            Toast.makeText(this, "Please wait untill your media has been uploaded", Toast.LENGTH_SHORT).show();
        }else {

            String str_message = message.getText().toString();
            String str_type = String.valueOf(postType);
            String str_backdrop = String.valueOf(Constants.SUBMIT_BACKDROP_ID);

            for (int i = 0; i < attachments.size(); i++) {
                // Each attachment is validated before the list goes to the server task.
                attachments.get(i).validateAttachment();
            }
            if (editMode) {
                PostSubmit_ServerTask postSubmit_serverTask = new PostSubmit_ServerTask(attachments, poll, this);
                postSubmit_serverTask.setupProgressDialogue(this);

                // The argument order is positional: an edit passes the post id after the user id,
                // while a new post passes no id and adds the permission string before the
                // backdrop.
                postSubmit_serverTask.execute("EDIT_POST", String.valueOf(Constants.USER_ID), String.valueOf(editPost._id),
                        "Click to see message",
                        str_message,
                        str_type,
                        str_backdrop);
            } else {
                PostSubmit_ServerTask postSubmit_serverTask = new PostSubmit_ServerTask(attachments, poll, this);
                postSubmit_serverTask.setupProgressDialogue(this);

                postSubmit_serverTask.execute("SUMBIT_POST", String.valueOf(Constants.USER_ID),
                        "Click to see message",
                        str_message,
                        str_type,
                        Constants.getPostSubmitPermission(),
                        str_backdrop);
            }
        }
    }

    private Post setUpPost(int id, String str_message, int postType, ArrayList<PostAttachment> attachments) {
        // Builds a Post with the same fixed title that uploadPost sends.
        Post p = new Post(id, "Click to see message",str_message, postType, attachments);
        return p;
    }

    private void populatePost(){
        // The edit extra is expected to come with a "post" parcelable.
        editPost = getIntent().getParcelableExtra("post");
        editPost.loadPostAttachments();
        postType = editPost.type; // an edit keeps the post's type and backdrop
        Constants.SUBMIT_BACKDROP_ID = editPost.backdrop;
        changePostTypeTo(editPost.type);
        // The list created in initUI is replaced by the edited post's own list, which the adapter
        // is rebound to below.
        attachments = editPost.attachments;

        for (int i = 0 ; i < attachments.size(); i++){
            // Existing attachments are already on the server, so marking them uploaded lets
            // onSubmit pass and makes a delete reach the server.
            attachments.get(i).isUploaded = true;
            attachments.get(i).isDataUploaded = true;
        }
        adapter2.images = attachments;
        updateAdapter();
        message.setText(editPost.message);
    }

    @Override
    public void postUploadComplete(int postid) {
        // Only a negative id counts as failure; zero or above opens the feed.
        if (postid < 0) {
            // the server took no post: the form stays for another try
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this,PostFeed_Activity.class);
        // Clearing the task makes the feed the only screen, so Back cannot return to the sent
        // form.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
    private class CameraAttachmentGenerator_Task extends AsyncTask<Void, Integer, ArrayList<PostAttachment>> {

        @Override
        protected void onPostExecute(ArrayList<PostAttachment> attachments) {
            // A null or empty result starts no upload.
            if(attachments!=null && !attachments.isEmpty()) {
                onAttachmentsGenerated(attachments);
            }
            super.onPostExecute(attachments);
        }

        @Override
        protected ArrayList<PostAttachment> doInBackground(Void... voids) {
            // Saving the camera image and building its bitmap both run on a background thread;
            // onPostExecute hands the result to the main thread.
            ArrayList<PostAttachment> atts = new ArrayList<>();
            PostAttachment attachment = new PostAttachment();
            AttachmentController attCon = new AttachmentController(getApplicationContext());
            attachment = attCon.saveImageFromCamera();
            attCon.generateBitmap(attachment);
            atts.add(attachment);
           return atts;
        }
    }
    private class GalleryAttachmentGenerator_Task extends AsyncTask<ArrayList<Uri>, Integer, ArrayList<PostAttachment>> {

        @Override
        protected void onPostExecute(ArrayList<PostAttachment> postAttachment) {
            if(postAttachment!=null && !postAttachment.isEmpty()) {
                onAttachmentsGenerated(postAttachment);
            }
            super.onPostExecute(postAttachment);
        }

        @Override
        protected ArrayList<PostAttachment> doInBackground(ArrayList<Uri>... uris) {
            ArrayList<PostAttachment> atts = new ArrayList<>();
            // Only the first list passed to execute is read; each URI is resolved to a file path,
            // loaded into its own attachment and given a bitmap.
            for (int i = 0; i < uris[0].size(); i++) {
                // This field write happens on the background thread.
                imageUri = uris[0].get(i);

                PostAttachment attatchment = new PostAttachment();
                AttachmentController attCon = new AttachmentController(getApplicationContext());
                String realFilePath = attCon.getRealPathFromURI(imageUri);

                attatchment.loadDataFromPath(realFilePath);
                attCon.generateBitmap(attatchment);
                atts.add(attatchment);
            }
           return atts;
        }
    }
    private boolean ValidateAndSubmit(boolean allUploaded) {
        boolean submitReady = false;
        Submit_Validator validator = new Submit_Validator();
        // The first matching check wins, in this order: empty message, before/after with fewer
        // than two images, unadded poll text, too few poll options, no media and no backdrop, then
        // all uploaded; only the last two return true.
        if (message.getText().length() == 0) {
            validator.showEmptyTitleError(this);
        }  else if (postType == 3 && attachments.size() < 2) {
            validator.showBeforAfterError(this);
        } else if (postType == 4 && !pollOption_txt.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("'add options text is not empty")
                    .setMessage("Did you mean to add '"+pollOption_txt.getText().toString()+"'? ")
                    .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            poll.addOptionToPoll(pollOption_txt.getText().toString());
                            allOptions.append(pollOption_txt.getText().toString() + " | ");
                            poll_allOptions_txt.setText(allOptions.toString());
                            pollOption_txt.setText("");
                            dialog.cancel();
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "please review and submit", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("no", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            pollOption_txt.setText("");
                            dialog.cancel();
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "please review and submit", Toast.LENGTH_SHORT).show();
                        }});
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else if (postType == 4 && poll.options.size() <=1 ) {
            validator.showPollTooSmall(this);
        } else if (attachments.isEmpty() && Constants.SUBMIT_BACKDROP_ID == 0) {
            validator.selectRandomBackdrop();
            validator.preSubmitBannedCheck(userdata, this);
            submitReady = true;
        } else if (allUploaded) {
            validator.preSubmitBannedCheck(userdata, this);
            submitReady = true;
        }else{
            // Reached when some attachments are not uploaded; the whole list is sent again and
            // nothing is submitted this time.
            Toast.makeText(this, "some files are not uploaded.. Retrying now", Toast.LENGTH_SHORT).show();
            uploadImage();
        }
        return submitReady;
    }

    @Override
    protected void onResume() {
        // User data is reloaded before super.onResume on every resume, including the first one
        // after onCreate.
        userdata.loadUserData();
        super.onResume();
    }
    @Override
    public void onClearToPost() {
        uploadPost();
    }

    @Override
    public void onUserBanned() {
        showBannedDialog();
    }

    @Override
    public void onBackPressed() {
        // finish() runs after the default back handling.
        super.onBackPressed();
        finish();
    }

    public void postSubmitMediaStats(String name){
        Bundle eventParams = new Bundle();
        // In this class the media source is logged as "External", "Camera" or "Nothing" under the
        // "Submit" event.
        eventParams.putString("MediaPickedFrom", name);
        analytics.logEvent("Submit", eventParams);
    }

    public void postAttachmentStats(String header, int value){
        Bundle eventParams = new Bundle();
        // Logs one integer under the given header as a "SubmitStats" event.
        eventParams.putInt(header, value);
        analytics.logEvent("SubmitStats", eventParams);
    }
}
