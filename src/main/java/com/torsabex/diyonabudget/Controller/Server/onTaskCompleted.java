package com.torsabex.diyonabudget.Controller.Server;

public interface onTaskCompleted {

    //activated when a post has finished uploading
    public void postUploadComplete(int id);

    //while the post file attachment uploads, with the percent sent so far
    public void onAttachmentUploaded(int percent);

    //when all attachments are uploaded
    public void onAllAttchmentsUploaded();

    //when it can upload data to the database
    public void onClearToPost();

    public void onUserBanned();

}
