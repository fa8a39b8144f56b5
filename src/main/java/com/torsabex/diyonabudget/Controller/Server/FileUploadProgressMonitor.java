package com.torsabex.diyonabudget.Controller.Server;

import com.jcraft.jsch.SftpProgressMonitor;

public class FileUploadProgressMonitor implements SftpProgressMonitor {

    private long max = 0;
    private long count = 0;
    private long percent = 0;
    private ImageSubmit_Task2 listener;

    public FileUploadProgressMonitor(ImageSubmit_Task2 listener) {
        this.listener = listener;
    }

    @Override
    public void init(int op, String src, String dest, long max) {

        this.max = max; // max is total filesize of to upload file
    }

    @Override
    public boolean count(long bytes) {
        this.count += bytes;                       // bytes is number of bytes transfered since the last call
        long percentNow = this.count*100/max;      // calculate the percent

        if(percentNow>this.percent){              // only update when the percentage has increased
            this.percent = percentNow;
            listener.updateProgress((int) percentNow);// update progress
        }
        return true;
    }

    @Override
    public void end() {

    }
}
