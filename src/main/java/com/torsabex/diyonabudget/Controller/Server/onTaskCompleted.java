package com.torsabex.diyonabudget.Controller.Server;

public interface onTaskCompleted {

    //activated when a post has finished uploading
    public void postUploadComplete(int id);

    //when the post file attachment is uploaded
    public void onAttachmentUploaded(int attachmentNumber);

    //when all attachments are uploaded
    public void onAllAttchmentsUploaded();

    //when it can upload data to the database
    public void onClearToPost();

    public void onUserBanned();

}
